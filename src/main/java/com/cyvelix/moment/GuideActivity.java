/*
 * Runs a guide of three images that fade in turn in an ImageSwitcher, advancing every five
 * seconds. Once the last image is reached, a tap or the back key starts MainActivity and closes
 * this screen. onCreate also marks the guide as shown in SettingInfo and asks the launcher for a
 * home-screen shortcut if none is recorded. MyHandler keeps the timing: onResume schedules the
 * first step, and each step schedules the next until the images run out.
 */
package com.cyvelix.moment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cyvelix.moment.util.SettingInfo;
import com.cyvelix.moment.util.UiUtilities;

public class GuideActivity extends BaseActivity implements
	View.OnClickListener,
	ViewSwitcher.ViewFactory {

	/**
	 * Starts the guide from any Context; no extras are needed.
	 */
	public static void actionGuideActivity(Context context) {
		Intent intent = new Intent(context, GuideActivity.class);
		context.startActivity(intent);
	}

	private static final int HANDLER_SHOW_NEXT = 1;
	
	private ImageSwitcher mImageSwitcher;
	private int[] guide_resource;
	
	private int position = 0;
	
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	
	/**
	 * While true, MyHandler neither schedules nor handles further steps.
	 */
	private boolean destoryGuide = false;
	
	/**
	 * Set by MyHandler after the last image; the tap and back-key exits act only once it is true.
	 */
	private boolean canDestory = false;
	
	/**
	 * Hides BaseActivity's mHandler of the same name, so code in this class uses this MyHandler.
	 */
	private MyHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_guide);
		mHandler = new MyHandler();
		
		guide_resource = new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};
		
		mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
		mImageSwitcher = (ImageSwitcher) UiUtilities.getView(this, R.id.image_switcher);
		mImageSwitcher.setOnClickListener(this);
		mImageSwitcher.setFactory(this);
		// The first image shows at once as position 0, and the handler advances from there.
		mImageSwitcher.setImageResource(guide_resource[0]);
		mImageSwitcher.setInAnimation(mFadeInAnimation);
		mImageSwitcher.setOutAnimation(mFadeOutAnimation);
		
		addShortcut();
		
		// Recorded as shown when the screen is created, before the user has seen all images.
		SettingInfo.getInstance().isShowGuide = true;
		SettingInfo.getInstance().save();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    mHandler.showNext();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_switcher:
				if (canDestory) {
					MainActivity.actionMain(this);
					finish();
				}
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
    			// Until the last image is reached, the back key is still consumed and does
    			// nothing; other keys go to the default handling.
    			if (canDestory) {
    				MainActivity.actionMain(this);
    				finish();
    			}
                break;
            
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
	
	/**
	 * Runs only while the shortcut is not recorded in SettingInfo. If the launcher already has
	 * one, the flag is saved. Otherwise an install broadcast is sent for a shortcut to
	 * WelcomeActivity with the app name and icon, and the flag stays unset, so the next onCreate
	 * checks the launcher again.
	 */
	private void addShortcut() {
		boolean isAddedShortCut = SettingInfo.getInstance().isAddedShortcut;
		
		if (!isAddedShortCut) {
			if (shortCutIsExist()) {
				SettingInfo.getInstance().isAddedShortcut = true;
				SettingInfo.getInstance().save();
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(getPackageName(), WelcomeActivity.class.getName()));
				Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
				shortcut.putExtra("duplicate", false);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
				sendBroadcast(shortcut);
			}
		}	
	}
	
	/**
	 * Looks for a favorites row titled with the app name in the launcher settings provider. The
	 * second authority is tried only when the first query returns no cursor. Gives true only for a
	 * cursor with at least one row, and closes the cursor on every path.
	 */
	private boolean shortCutIsExist() {
		String AUTHORITY = "com.android.launcher.settings";
		String AUTHORITY2 = "com.android.launcher2.settings";
		String TABLE_FAVORITES = "favorites";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES + "?notify=true");
		Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY2 + "/" + TABLE_FAVORITES + "?notify=true");
		Cursor mCursor = getContentResolver().query(CONTENT_URI, null, "title=?", new String[]{getString(R.string.app_name)}, null);
		if (mCursor == null) {
			mCursor = getContentResolver().query(CONTENT_URI2, null, "title=?", new String[]{getString(R.string.app_name)}, null);
		}
		
		if (mCursor ==null || mCursor.getCount()<=0) {
			if (mCursor != null) {
				mCursor.close();
			}
		    return false;
		} else {
			mCursor.close(); 
		    return true;
		}
	}
	
	
	class MyHandler extends Handler {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Trace: the first image is position 0. Five seconds after resume, position
				// becomes 1, then 2. At the third step, position 3 equals the array length, so
				// canDestory is set, no message is scheduled and the last image stays on screen.
				case HANDLER_SHOW_NEXT:
					if (!destoryGuide) {
						position++;
						if (position >= guide_resource.length) {
							canDestory = true;
							return;
						}
						mImageSwitcher.setImageResource(guide_resource[position]);
						showNext();
					}
					break;
			}
		}
		
		public void showNext() {
			if (!destoryGuide) {
				// A resume restarts the wait for the current image instead of starting a second chain.
				removeMessages(HANDLER_SHOW_NEXT);
				sendEmptyMessageDelayed(HANDLER_SHOW_NEXT, 5000);
			}
		}
	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}
}
