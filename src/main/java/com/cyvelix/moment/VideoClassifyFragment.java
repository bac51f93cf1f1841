/*
 * Shows video categories in a two-column list and opens a category's video list when a cell is
 * tapped. The fragment registers an HTTP listener in onCreateView, requests the categories in
 * onActivityCreated and unregisters in onDestroyView. When a finished, successful, non-empty
 * result arrives, it is posted through the handler to be appended to the adapter, and the loading
 * view is hidden. The adapter packs two categories into each row.
 */
package com.cyvelix.moment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.VideoClassifyInfo;
import com.cyvelix.moment.net.HttpController;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class VideoClassifyFragment extends BaseFragment implements
		View.OnClickListener {

	private HttpListenerImpl mHttpListenerImpl;
	private ListView mListView;
	private MyHandler mHandler;
	private VideoListAdapter mListAdapter;
	private View layoutLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHttpListenerImpl = new HttpListenerImpl();
		// Registered here, before the request in onActivityCreated, so the result can reach the
		// fragment; removed again in onDestroyView.
		HttpController.getInstance().addListener(mHttpListenerImpl);
		return inflater.inflate(R.layout.list_video_classify, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built during onActivityCreated on the main thread; showList posts through it so list
		// changes run there.
		mHandler = new MyHandler();
		mListView = (ListView)getView().findViewById(R.id.list_video_classify);
		mListAdapter = new VideoListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		layoutLoading = getView().findViewById(R.id.progress_view);
		HttpController.getInstance().getVideoClassifyList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HttpController.getInstance().removeListener(mHttpListenerImpl);
	}

	@Override
	public void onClick(View arg0) {

	}

	/**
	 * Handles no message codes; it is used only for post.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	}
	
	private void showList(final ArrayList<VideoClassifyInfo> videoClassifyInfos) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (videoClassifyInfos != null) {
					// addList appends, so each delivered result adds to the rows already shown.
					mListAdapter.addList(videoClassifyInfos);
					layoutLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	class HttpListenerImpl extends HttpController.HttpListener {
		@Override
		public void getVideoClassifyListCallBack(ArrayList<VideoClassifyInfo> videoClassifyInfos, int progress, boolean success) {
			// Only callbacks that report progress 100 are acted on; a failed or empty result
			// leaves the loading view showing.
			if (progress == 100) {
				if (success && videoClassifyInfos != null && videoClassifyInfos.size() > 0) {
					showList(videoClassifyInfos);
				}
			}
		}
	}
	
	/**
	 * Caches the views of both halves of one row so getView can skip lookups on recycled rows.
	 */
	class ViewHolder {
		public View layoutVideoLeft;
		public TextView tvTitleLeft;
		public ImageView ivIconLeft;
		public View layoutVideoRight;
		public TextView tvTitleRight;
		public ImageView ivIconRight;
	}

	class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
		private ArrayList<VideoClassifyInfo> mList = new ArrayList<VideoClassifyInfo>();
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		
		private int mWidth, mHeight;

		/**
		 * Inflates a spare row only to read its paddings and margins. With a 1080px screen, 20px
		 * row padding per side, 10px cell padding and 5px margins per side, the cell is (1080 -
		 * 40) / 2 - 10 - 10 - 5 - 5 = 490px wide and 490 * 2 / 3 = 326px high.
		 */
		public VideoListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);

			View contentView = mLayoutInflater.inflate(
					R.layout.list_video_classify_item, null);
			View itemClassify = contentView.findViewById(R.id.layout_video_left);
			int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			
			// The left cell must sit in a LinearLayout, or this cast throws ClassCastException.
			LinearLayout.LayoutParams sLayoutParams2 = (LinearLayout.LayoutParams)itemClassify.getLayoutParams();
			mWidth = (displayWidth - contentView.getPaddingLeft() - contentView
					.getPaddingRight()) / 2 - itemClassify.getPaddingLeft() - itemClassify.getPaddingRight() - sLayoutParams2.leftMargin - sLayoutParams2.rightMargin;
			mHeight = mWidth * 2 / 3;

		}

		public void addList(ArrayList<VideoClassifyInfo> list) {
			mList.addAll(list);
			notifyDataSetChanged();
		}

		public ArrayList<VideoClassifyInfo> getAllItems() {
			// Returns a copy, so changing it leaves the adapter's list as it is.
			ArrayList<VideoClassifyInfo> tempList = new ArrayList<VideoClassifyInfo>();
			tempList.addAll(mList);
			return tempList;
		}

		@Override
		public int getCount() {
			// Rows are the item count halved and rounded up: 5 items give 3 rows, 4 give 2, 0 give
			// 0.
			return mList == null ? 0 : (mList.size() % 2 == 0 ? mList.size() / 2
					: mList.size() / 2 + 1);
		}

		@Override
		public VideoClassifyInfo getItem(int position) {

			// Indexed by item, not by row; an index out of range gives null, which getView uses to
			// hide an empty cell.
			return mList != null && position >= 0 && position < mList.size()?mList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			ViewHolder sViewHolder;
			if (contentView == null) {
				contentView = mLayoutInflater.inflate(
						R.layout.list_video_classify_item, null);
				sViewHolder = new ViewHolder();
				sViewHolder.layoutVideoLeft = contentView.findViewById(R.id.layout_video_left);
				sViewHolder.tvTitleLeft = (TextView)contentView.findViewById(R.id.tv_title_left);
				sViewHolder.ivIconLeft = (ImageView)contentView.findViewById(R.id.iv_icon_left);
				sViewHolder.layoutVideoRight = contentView.findViewById(R.id.layout_video_right);
				sViewHolder.tvTitleRight = (TextView)contentView.findViewById(R.id.tv_title_right);
				sViewHolder.ivIconRight = (ImageView)contentView.findViewById(R.id.iv_icon_right);
				
				// Image sizes are set only when a row is first inflated; recycled rows keep them.
				ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIconLeft.getLayoutParams();
				sLayoutParams1.width = mWidth;
				sLayoutParams1.height = mHeight;
				ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIconRight.getLayoutParams();
				sLayoutParams2.width = mWidth;
				sLayoutParams2.height = mHeight;
				contentView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder)contentView.getTag();
			}

			// Row r shows items 2r and 2r+1, so row 2 shows items 4 and 5.
			VideoClassifyInfo sVideoClassifyInfo1 = getItem(position*2);
			VideoClassifyInfo sVideoClassifyInfo2 = getItem(position*2+1);
			if (sVideoClassifyInfo1 != null) {
				sViewHolder.layoutVideoLeft.setVisibility(View.VISIBLE);
				// The tag holds the item index that onClick reads back.
				sViewHolder.layoutVideoLeft.setTag(position*2);
				sViewHolder.layoutVideoLeft.setOnClickListener(this);
				sViewHolder.tvTitleLeft.setText(sVideoClassifyInfo1.title);
				ImageLoader.getInstance().displayImage(sVideoClassifyInfo1.imagePath, sViewHolder.ivIconLeft, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				// INVISIBLE keeps the cell's space, so a lone left item in the last row stays half
				// width.
				sViewHolder.layoutVideoLeft.setVisibility(View.INVISIBLE);
			}
			if (sVideoClassifyInfo2 != null) {
				sViewHolder.layoutVideoRight.setVisibility(View.VISIBLE);
				sViewHolder.layoutVideoRight.setTag(position*2+1);
				sViewHolder.layoutVideoRight.setOnClickListener(this);
				sViewHolder.tvTitleRight.setText(sVideoClassifyInfo2.title);
				ImageLoader.getInstance().displayImage(sVideoClassifyInfo2.imagePath, sViewHolder.ivIconRight, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				sViewHolder.layoutVideoRight.setVisibility(View.INVISIBLE);
			}
			return contentView;
		}

		@Override
		public void onClick(View v) {
			// Only visible cells get this listener, and each of them has its item index as tag.
			int position = (Integer)v.getTag();
			VideoClassifyInfo info = mListAdapter.getItem(position);
			if (info != null) {
				// The category list opens with the category's title and sortId.
				VideoListActivity.actionVideoListActivity(mContext, info.title, info.sortId);
			}
		}
		
	}
}
