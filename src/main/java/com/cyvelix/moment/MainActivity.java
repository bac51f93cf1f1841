/*
 * Hosts the app's five main pages in a ViewPager, with a bottom menu of five views that switch
 * between them. The order of addTab calls sets each page's index. Both onClick and
 * refreshMenuStatus rely on that order: 0 hot, 1 classify, 2 cartoon, 3 new, 4 setting.
 * TabsAdapter listens for page changes and calls refreshMenuStatus, so the selected menu item
 * follows swipes as well as taps. On creation it also starts the update check and push service,
 * and the back key asks for confirmation before closing.
 */
package com.cyvelix.moment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvelix.moment.util.Util;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    private View menuHotVideo;
    private View menuVideoClassify;
    private View menuSetting;
    private View menuNewList;
    private View menuCartoonList;

    public static void actionMain(Context ctx) {
        Intent sIntent = new Intent(ctx, MainActivity.class);
        ctx.startActivity(sIntent);
    }

    /**
     * pageIndex picks the page onCreate opens on.
     */
    public static void actionMain(Context ctx, int pageIndex) {
        Intent sIntent = new Intent(ctx, MainActivity.class);
        sIntent.putExtra("pageIndex", pageIndex);
        ctx.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_main);

        menuHotVideo = findViewById(R.id.menu_hot_video);
        menuVideoClassify = findViewById(R.id.menu_video_classify);
        menuSetting = findViewById(R.id.menu_setting);
        menuNewList = findViewById(R.id.menu_new_list);
        menuCartoonList = findViewById(R.id.menu_cartoon_list);

        menuHotVideo.setOnClickListener(this);
        menuVideoClassify.setOnClickListener(this);
        menuSetting.setOnClickListener(this);
        menuNewList.setOnClickListener(this);
        menuCartoonList.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With five pages, a limit of four keeps every page alive once it has been created, so the
        // lists keep their loaded data when the user switches pages.
        mViewPager.setOffscreenPageLimit(4);
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        mViewPager.setAdapter(mTabsAdapter);

        mTabsAdapter.addTab("HotVideoListFragment", HotVideoListFragment.class, null);
        mTabsAdapter.addTab("VideoClassifyFragment", VideoClassifyFragment.class, null);
        mTabsAdapter.addTab("CartoonListFragment", CartoonListFragment.class, null);
        mTabsAdapter.addTab("NewListFragment", NewListFragment.class, null);
        mTabsAdapter.addTab("MoreFragment", SettingFragment.class, null);
        // The page that actionMain asked for, else the first.
        mTabsAdapter.setCurrentPage(getIntent().getIntExtra("pageIndex", 0));

        // Called directly, so the menu shows the starting page without relying on onPageSelected.
        refreshMenuStatus();

        // false allows the update check on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        // The push channel is taken from Util.getChannel before the push agent is told the app has
        // started.
        mPushAgent.setMessageChannel(Util.getChannel(this));

        mPushAgent.onAppStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_hot_video:
                mTabsAdapter.setCurrentPage(0);
                break;
            case R.id.menu_video_classify:
                mTabsAdapter.setCurrentPage(1);
                break;
            case R.id.menu_cartoon_list:
                mTabsAdapter.setCurrentPage(2);
                break;
            case R.id.menu_new_list:
                mTabsAdapter.setCurrentPage(3);
                break;
            case R.id.menu_setting:
                mTabsAdapter.setCurrentPage(4);
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 监控/拦截/屏蔽返回键
                // Back opens a dialog instead of closing. Only the positive button calls finish();
                // the null negative listener just dismisses it.
                Dialog dialog = new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.ic_launcher)// 设置标题的图片
                        .setTitle(R.string.dialog_exist_title)// 设置对话框的标题
                        .setMessage(R.string.dialog_exist_message)// 设置对话框的内容
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        // 设置对话框的按钮
                        .setNegativeButton(R.string.btn_cancel, null).create();
                dialog.show();
                break;
            default:
                // Other keys, such as volume, keep their default handling.
                return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the back key as handled, so the activity does not close on its own.
        return true;
    }

    /**
     * Marks exactly one menu view selected, the one for the pager's current index. An index
     * outside 0 to 4 leaves every view as it was.
     */
    private void refreshMenuStatus() {
        int position = mViewPager.getCurrentItem();
        switch (position) {
            case 0:
                menuHotVideo.setSelected(true);
                menuVideoClassify.setSelected(false);
                menuSetting.setSelected(false);
                menuNewList.setSelected(false);
                menuCartoonList.setSelected(false);
                break;
            case 1:
                menuHotVideo.setSelected(false);
                menuVideoClassify.setSelected(true);
                menuSetting.setSelected(false);
                menuNewList.setSelected(false);
                menuCartoonList.setSelected(false);
                break;
            case 2:
                menuHotVideo.setSelected(false);
                menuVideoClassify.setSelected(false);
                menuSetting.setSelected(false);
                menuNewList.setSelected(false);
                menuCartoonList.setSelected(true);
                break;
            case 3:
                menuHotVideo.setSelected(false);
                menuVideoClassify.setSelected(false);
                menuNewList.setSelected(true);
                menuSetting.setSelected(false);
                menuCartoonList.setSelected(false);
                break;
            case 4:
                menuHotVideo.setSelected(false);
                menuVideoClassify.setSelected(false);
                menuNewList.setSelected(false);
                menuSetting.setSelected(true);
                menuCartoonList.setSelected(false);
                break;
            default:
                break;

        }
    }

    /**
     * Stores a page's class and arguments; fragment holds the instance the pager last returned for
     * it.
     */
    public class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    /**
     * Pager adapter for the main pages; keeps the bottom menu selection in sync with the current page.
     */
    public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final FragmentActivity mContext;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public TabsAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());

            mContext = activity;
            mViewPager = pager;
            // The adapter is also the pager's page listener, which drives refreshMenuStatus.
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Appends a page; its index is its place in the order of calls.
         */
        public void addTab(String tag, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * Called only when the FragmentManager has no fragment for that position yet; builds the
         * fragment from its class name and args.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent may return a fragment already held by the FragmentManager instead of
            // calling getItem, so the instance is recorded here.
            Object sObject = super.instantiateItem(container, position);
            TabInfo info = mTabs.get(position);
            info.fragment = (Fragment) sObject;
            return sObject;
        }

        public void setCurrentPage(int position) {
            // false jumps to the page without the smooth scroll animation.
            mViewPager.setCurrentItem(position, false);
        }

        boolean showAnimation = true;
        float lastScale1 = 1, lastScale2 = 1;
        float lastPositionOffsetPixels;
        int lastPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            refreshMenuStatus();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
