/*
 * Shows a paged, two-column list of hot videos under a scrolling banner, fetching pages from the
 * shared HttpController. onActivityCreated builds the list and asks for the first page. Each later
 * page is asked for when scrolling nears the end. Results come back through HttpListenerImpl and
 * are moved onto mHandler before the adapter or banner is touched. The loading flag and the
 * adapter's hideMoreButton flag together stop duplicate requests and end paging. The adapter keeps
 * a flat list of videos but shows them two per row, so list positions and video indexes differ.
 */
package com.cyvelix.moment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.VideoInfo;
import com.cyvelix.moment.net.HttpController;
import com.cyvelix.moment.net.NetworkStatus;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HotVideoListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    private ListView mListView;
    private MyHandler mHandler;
    /**
     * Set when a page request starts; cleared only after its result has been applied or has
     * failed, so onScroll starts one request at a time.
     */
    private boolean loading = false;
    private ScrollingBannerView mScrollingBannerView;

    private HttpListenerImpl mHttpListenerImpl;

    private VideoListAdapter mListAdapter;
    private View mLayoutLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is registered here and removed in onDestroyView, so callbacks arrive only
        // while the view exists.
        mHttpListenerImpl = new HttpListenerImpl();
        HttpController.getInstance().addListener(mHttpListenerImpl);

        return inflater.inflate(R.layout.layout_hot_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created on the thread running onActivityCreated, which is the main thread, so work
        // posted to it can touch views.
        mHandler = new MyHandler();

        mListView = (ListView) getView().findViewById(R.id.list_video);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // Added as a header, so ListView positions are shifted by one against adapter rows.
        mScrollingBannerView = new ScrollingBannerView(getActivity());
        mListView.addHeaderView(mScrollingBannerView);

        mListAdapter = new VideoListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);

        mLayoutLoading = getView().findViewById(R.id.progress_view);

        loadNextPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        HttpController.getInstance().removeListener(mHttpListenerImpl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoInfo sVideoInfo = mListAdapter.getItem(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Starts the next page once the visible range reaches the adapter's row count. The header
     * takes position 0, so with 10 rows the sum first reaches 10 when row 8 is the last one shown.
     * An empty adapter has 0 rows and always passes the check. Nothing is asked for while offline.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!NetworkStatus.getInstance().isConnected()) {
            return;
        }
        if (!loading && null != mListAdapter && (firstVisibleItem + visibleItemCount) >= mListAdapter.getCount()) {
            loadNextPage();
        }
    }

    /**
     * Pages are chained by the id of the last loaded video; an empty list gives getItem(-1), which
     * returns null, so the first request sends 0. Once hideMoreButton is set, no more requests are
     * made.
     */
    private synchronized void loadNextPage() {
        if (mListAdapter == null || mListAdapter.hideMoreButton) {
            return;
        }

        loading = true;

        long lastId = 0;
        VideoInfo lastVideoInfo = mListAdapter.getItem(mListAdapter.getAllCount() - 1);
        if (lastVideoInfo != null) {
            lastId = lastVideoInfo.contentId;
        }

        HttpController.getInstance().getHotVideoList(lastId);
    }

    /**
     * Runs on mHandler so adapter and banner changes happen on the main thread. A page with fewer
     * than 20 videos is taken as the last one.
     */
    private void loadSubjectList(final ArrayList<VideoInfo> infos) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (infos.size() == 0) {
                    loadNextPage();
                } else {

                    if (infos.size() < 20) {
                        mListAdapter.hideMoreButton();
                    }

                    // Only the first non-empty page fills the banner, and only when it has more
                    // than four videos. For example, a first page of 20 sends items 0 to 3 to the
                    // banner and the other 16, eight rows, to the list. Removing from infos
                    // changes the list passed in by the callback.
                    if (mListAdapter.getAllCount() == 0 && infos.size() > 4
                            && mScrollingBannerView.getItemCount() == 0) {
                        ArrayList<VideoInfo> bannerList = new ArrayList<VideoInfo>();
                        for (int i = 0; i < 4; i++) {
                            bannerList.add(infos.get(0));
                            infos.remove(0);
                        }
                        mScrollingBannerView.addItems(bannerList);
                    }

                    mListAdapter.addList(infos);

                    loading = false;
                }

                // The full-screen progress view goes away after the first page that brings videos.
                if (mLayoutLoading.getVisibility() == View.VISIBLE && infos.size() > 0) {
                    mLayoutLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    class HttpListenerImpl extends HttpController.HttpListener {

        @Override
        public void getHotVideoListCallBack(ArrayList<VideoInfo> videoInfos, int progress, boolean success) {

            // Only a progress of 100 is treated as a finished request; other values are ignored.
            if (progress == 100) {
                if (success) {
                    if (videoInfos != null && videoInfos.size() > 0) {
                        loadSubjectList(videoInfos);
                        // loading stays set until the page is in the list, so a scroll
                        // meanwhile asks for no page twice.
                        return;
                    } else {
                        // A successful but empty or null page ends paging.
                        mHandler.hideMoreButton();
                    }
                } else {
                    mHandler.hideMoreButton();
                }
                // Reached only on failure or an empty page; a non-empty page clears loading later,
                // inside loadSubjectList.
                loading = false;
            }
        }

    }

    /**
     * Moves UI work from the HTTP callbacks onto the main thread.
     */
    class MyHandler extends Handler {
        private static final int MSG_HIDE_MORE_BUTTON = 1;
        private static final int MSG_FINISH_LOAD_DATA = 2;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_HIDE_MORE_BUTTON:
                mListAdapter.hideMoreButton();
                // Paging has ended, so a failed or empty first page leaves no loading view up.
                mLayoutLoading.setVisibility(View.GONE);
                break;
            case MSG_FINISH_LOAD_DATA:

                ArrayList<VideoInfo> data = (ArrayList<VideoInfo>) msg.obj;
                loading = false;

                if (data == null) {
                    mHandler.hideMoreButton();
                } else if (data.size() == 0) {
                    loadNextPage();
                } else {

                    mListAdapter.addList(data);
                }

                break;

            default:
                break;
            }
        }

        /**
         * Any still-queued hide request is removed first, so at most one waits in the queue.
         */
        public void hideMoreButton() {
            this.removeMessages(MSG_HIDE_MORE_BUTTON);
            this.sendEmptyMessage(MSG_HIDE_MORE_BUTTON);
        }

        // 根据返回结果；刷新数据列表
        public void finishLoadData(ArrayList data) {
            // A newer result replaces one not yet handled, so only the latest list is applied. On
            // handling, a null list ends paging, an empty one asks for the next page, and anything
            // else is appended.
            this.removeMessages(MSG_FINISH_LOAD_DATA);
            Message sMessage = this.obtainMessage(MSG_FINISH_LOAD_DATA);
            sMessage.obj = data;
            this.sendMessage(sMessage);
        }
    }

    /**
     * Holds every loaded video in one list and shows them in pairs. Row r shows items 2r and 2r+1.
     */
    class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        private ArrayList<VideoInfo> mList = new ArrayList<VideoInfo>();

        private boolean hideMoreButton = false;

        private int mWidth;
        private int mHeight;

        public VideoListAdapter(Context ctx) {
            mContext = ctx;
            mLayoutInflater = LayoutInflater.from(mContext);

            // A throwaway row is inflated only to read its paddings and margins, so thumbnails can
            // be sized before any row is shown.
            View contentView = mLayoutInflater.inflate(R.layout.list_video_item, null);
            View itemLeft = contentView.findViewById(R.id.layout_video_left);

            int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            LinearLayout.LayoutParams sLayoutParams2 = (LinearLayout.LayoutParams) itemLeft.getLayoutParams();

            // Half the screen's usable width, less the cell's padding and margins, with a 3:2
            // width-to-height ratio. For example, 1080 px wide, row padding 10+10, cell padding
            // 5+5, margins 5+5 gives (1080−20)/2−20 = 510, and a height of 510*2/3 = 340.
            mWidth = (displayWidth - contentView.getPaddingLeft() - contentView.getPaddingRight()) / 2
                    - itemLeft.getPaddingLeft() - itemLeft.getPaddingRight() - sLayoutParams2.leftMargin
                    - sLayoutParams2.rightMargin;
            mHeight = mWidth * 2 / 3;
        }

        public void hideMoreButton() {
            hideMoreButton = true;
            notifyDataSetChanged();
        }

        public void addList(ArrayList<VideoInfo> list) {
            mList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so callers cannot change the adapter's list.
         */
        public ArrayList<VideoInfo> getAllItems() {
            ArrayList<VideoInfo> tempList = new ArrayList<VideoInfo>();
            tempList.addAll(mList);
            return tempList;
        }

        public int getAllCount() {
            return mList == null ? 0 : mList.size();
        }

        /**
         * Counts rows, not videos, rounding up. 7 videos give 4 rows, and the last row has only a
         * left cell.
         */
        @Override
        public int getCount() {
            if (mList == null) {
                return 0;
            } else {
                int count = mList.size();
                return (count % 2 == 0 ? count / 2 : count / 2 + 1);
            }
        }

        /**
         * Takes a flat video index, not a row. It returns null for any index out of range, which
         * callers use for the missing right cell and for an empty list.
         */
        @Override
        public VideoInfo getItem(int position) {
            return (mList != null && position >= 0 && position < mList.size() ? mList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup root) {
            ViewHolder sViewHolder;
            if (contentView == null) {
                contentView = mLayoutInflater.inflate(R.layout.list_video_item, null);

                sViewHolder = new ViewHolder();
                sViewHolder.layoutProgress = contentView.findViewById(R.id.layout_progress);

                sViewHolder.layoutVideoLeft = contentView.findViewById(R.id.layout_video_left);

                sViewHolder.layoutImageLeft = contentView.findViewById(R.id.layout_image_left);
                sViewHolder.tvTitleLeft = (TextView) contentView.findViewById(R.id.tv_title_left);
                sViewHolder.ivImageLeft = (ImageView) contentView.findViewById(R.id.iv_image_left);
                sViewHolder.btnPlayLeft = (Button) contentView.findViewById(R.id.btn_play_left);

                sViewHolder.layoutVideoRight = contentView.findViewById(R.id.layout_video_right);

                sViewHolder.layoutImageRight = contentView.findViewById(R.id.layout_image_right);
                sViewHolder.tvTitleRight = (TextView) contentView.findViewById(R.id.tv_title_right);
                sViewHolder.ivImageRight = (ImageView) contentView.findViewById(R.id.iv_image_right);
                sViewHolder.btnPlayRight = (Button) contentView.findViewById(R.id.btn_play_right);

                ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivImageLeft.getLayoutParams();
                // Sizes are set only when a row is inflated, since recycled rows keep them.
                sLayoutParams1.width = mWidth;
                sLayoutParams1.height = mHeight;

                ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivImageRight.getLayoutParams();
                sLayoutParams2.width = mWidth;
                sLayoutParams2.height = mHeight;

                contentView.setTag(sViewHolder);
            } else {
                sViewHolder = (ViewHolder) contentView.getTag();
            }

            // The progress strip shows on the last row while more pages may come.
            if (position >= getCount() - 1 && !hideMoreButton) {
                sViewHolder.layoutProgress.setVisibility(View.VISIBLE);
            } else {
                sViewHolder.layoutProgress.setVisibility(View.GONE);
            }

            VideoInfo sVideoInfo1 = getItem(position * 2);
            VideoInfo sVideoInfo2 = getItem(position * 2 + 1);

            if (sVideoInfo1 != null) {
                sViewHolder.layoutVideoLeft.setVisibility(View.VISIBLE);
                // The tag holds the flat video index that onClick reads back.
                sViewHolder.layoutVideoLeft.setTag(position * 2);
                sViewHolder.layoutVideoLeft.setOnClickListener(this);
                sViewHolder.tvTitleLeft.setText(sVideoInfo1.title);
                ImageLoader.getInstance().displayImage(sVideoInfo1.imagePath, sViewHolder.ivImageLeft,
                        MyApplication.getInstance().getDisplayImageOptions());
            } else {
                // INVISIBLE rather than GONE, so the empty cell still takes its space in the row.
                sViewHolder.layoutVideoLeft.setVisibility(View.INVISIBLE);
            }

            if (sVideoInfo2 != null) {
                sViewHolder.layoutVideoRight.setVisibility(View.VISIBLE);
                sViewHolder.layoutVideoRight.setTag(position * 2 + 1);
                sViewHolder.layoutVideoRight.setOnClickListener(this);
                sViewHolder.tvTitleRight.setText(sVideoInfo2.title);
                ImageLoader.getInstance().displayImage(sVideoInfo2.imagePath, sViewHolder.ivImageRight,
                        MyApplication.getInstance().getDisplayImageOptions());
            } else {
                sViewHolder.layoutVideoRight.setVisibility(View.INVISIBLE);
            }

            return contentView;
        }

        @Override
        public void onClick(View v) {
            // Reads the flat index stored in getView, so it needs no mapping back from the row.
            int position = (Integer) v.getTag();

            VideoInfo videoInfo = mListAdapter.getItem(position);

            if (videoInfo != null) {
                VideoPlayerActivity.actionVideoPlayerActivity(mContext, videoInfo.title, videoInfo.contentSource);
            }
        }
    }

    /**
     * Caches a row's child views once, so recycled rows skip repeated findViewById calls.
     */
    class ViewHolder {
        public View layoutProgress;
        public View layoutVideoLeft;
        public View layoutImageLeft;
        public TextView tvTitleLeft;
        public ImageView ivImageLeft;
        public Button btnPlayLeft;
        public View layoutVideoRight;
        public View layoutImageRight;
        public TextView tvTitleRight;
        public ImageView ivImageRight;
        public Button btnPlayRight;
    }
}
