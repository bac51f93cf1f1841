/*
 * Shows a paged list of news items that loads the next page from HttpController as the user
 * scrolls to the bottom. Each page request sends the contentId of the last loaded item, or 0 when
 * the list is empty. Results come back through HttpListenerImpl and are posted to the main thread
 * before they touch the adapter. The loading flag stops duplicate requests while one is in flight.
 * The adapter's hideMoreButton flag ends paging for good: it is set once a page is short, empty or
 * failed. Each row shows one, two or three images, with a height scaled from the screen width.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.NewInfo;
import com.cyvelix.moment.net.HttpController;
import com.cyvelix.moment.net.NetworkStatus;
import com.cyvelix.moment.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NewListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private ListView mListView;
	private VideoListAdapter mListAdapter;

	private View mLayoutLoading;

	private HttpListenerImpl mHttpListenerImpl;

	private MyHandler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.layout_new_list, container,
				false);
		mHttpListenerImpl = new HttpListenerImpl();
		// Registered here and removed in onDestroyView, so that callbacks stop once the view is
		// gone.
		HttpController.getInstance().addListener(mHttpListenerImpl);
		
		// Created here on the main thread, so whatever it runs can touch the list and the loading
		// view.
		mHandler = new MyHandler();
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = (ListView) getView().findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListAdapter = new VideoListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);

		mLayoutLoading = getView().findViewById(R.id.progress_view);
		
		// Runs after the adapter exists. The list is empty at this point, so this first request is
		// sent with lastId 0.
		loadNextPage();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HttpController.getInstance().removeListener(mHttpListenerImpl);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		NewInfo sInfo = mListAdapter.getItem(position);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (NetworkStatus.getInstance().isConnected() && !loading && mListAdapter != null) {
			// Asks for more once the last visible row reaches the end of the list. For example,
			// with first 15, visible 5 and count 20, 15 + 5 >= 20, so a page is requested. The
			// loading check in the line above keeps later scroll events from sending it again.
			if (firstVisibleItem + visibleItemCount  >= mListAdapter.getCount()) {
				loadNextPage();
			}
		}
	}
	
	private boolean loading = false;

	/**
	 * Does nothing once paging has ended. For an empty list, getItem(-1) returns null, so lastId
	 * stays 0.
	 */
	private synchronized void loadNextPage() {
		if (mListAdapter != null && !mListAdapter.hideMoreButton) {
			loading = true;
			long lastId = 0;
			NewInfo info = mListAdapter.getItem(mListAdapter.getAllCount() - 1);
			if (info != null) {
				lastId = info.contentId;
			}
			HttpController.getInstance().getNewList(lastId);
		}
	}

	/**
	 * Runs on the main thread through mHandler, since the adapter and views may only be changed
	 * there.
	 */
	private void loadSubjectList(final ArrayList<NewInfo> infos) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (infos.size() == 0) {
					loadNextPage();
				} else {
					// A page with fewer than 20 items is taken as the last one. For example, 12
					// items are added, the progress footer is hidden, and no later scroll sends a
					// request.
					if(infos.size() < 20) {
						mListAdapter.hideMoreButton();
					}
					mListAdapter.addList(infos);
					loading = false;
				}
				// The loading view stays up until the first non-empty batch arrives or paging ends.
				if (mLayoutLoading.getVisibility() == View.VISIBLE && infos.size() > 0) {
					mLayoutLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	class HttpListenerImpl extends HttpController.HttpListener {

		@Override
		public void getNewListCallBack(ArrayList<NewInfo> newInfos, int progress, boolean success) {
			// Only the final callback, with progress 100, acts. A failure or an empty result ends
			// paging. loading is cleared by loadSubjectList on the main thread once a page is in,
			// else here.
			if (progress == 100) {
				if (success) {
					if (newInfos != null && newInfos.size() > 0) {
						loadSubjectList(newInfos);
						// loading stays set until the page is in the list, so a scroll
						// meanwhile asks for no page twice.
						return;
					} else {
						mHandler.hideMoreButton();
					}
				}else {
					mHandler.hideMoreButton();
				}
				loading = false;
			}
		}
	}

	/**
	 * Every message is handled on the main thread. Each send first removes any pending message of
	 * the same kind, so a burst of calls gives one update.
	 */
	class MyHandler extends Handler {

		private final static int MSG_HIDE_MORE_BUTTON = 1;
		private final static int MSG_FINISH_LOAD_DATA = 2;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_HIDE_MORE_BUTTON:
				mListAdapter.hideMoreButton();
				// Paging has ended, so a failed or empty first page leaves no loading view up.
				mLayoutLoading.setVisibility(View.GONE);
				break;
			case MSG_FINISH_LOAD_DATA:
				// This path clears loading before acting. A null list ends paging, an empty one
				// asks for the next page at once, and anything else is appended.
				ArrayList<NewInfo> data = (ArrayList<NewInfo>)msg.obj;
				loading = false;
				if (data == null) {
					mHandler.hideMoreButton();
				} else if (data.size() == 0) {
					loadNextPage();
				} else {
					mListAdapter.addList(data);
				}
				break;
			}
		}

		public void hideMoreButton() {
			removeMessages(MSG_HIDE_MORE_BUTTON);
			sendEmptyMessage(MSG_HIDE_MORE_BUTTON);
		}

		public void finishLoadData(@SuppressWarnings("rawtypes") ArrayList data) {
			removeMessages(MSG_FINISH_LOAD_DATA);
			Message sMessage = obtainMessage(MSG_FINISH_LOAD_DATA);
			sMessage.obj = data;
			sendMessage(sMessage);
		}
	}

	class ViewHolder {
		public View layoutProgress;
		public View layoutImage;
		public TextView tvTitle;
		public ImageView ivImageLeft;
		public ImageView ivImageCenter;
		public ImageView ivImageRight;
	}

	/**
	 * Keeps the list in memory and grows it only by appending. It also holds the image-area size
	 * used by every row, computed once.
	 */
	class VideoListAdapter extends BaseAdapter implements View.OnClickListener{

		private Context mContext;
		private LayoutInflater mLayoutInflater;

		private ArrayList<NewInfo> mList = new ArrayList<NewInfo>();

		private int mWidth;
		private int mHeight;

		/**
		 * Once true it is never reset. loadNextPage stops sending requests, and no row shows the
		 * progress footer.
		 */
		private boolean hideMoreButton = false;
		
		public void hideMoreButton() {
			hideMoreButton = true;
			notifyDataSetChanged();
		}

		public void addList(ArrayList<NewInfo> list) {
	        mList.addAll(list);
	        notifyDataSetChanged();
		}
		
        /**
         * Returns a copy, so a caller that changes the result does not change the adapter's data.
         */
        public ArrayList<NewInfo> getAllItems() {
            ArrayList<NewInfo> tempList = new ArrayList<NewInfo>();
            tempList.addAll(mList);
            return tempList;
        }

        public int getAllCount() {
            return mList == null ? 0 : mList.size();
        }
		
		public VideoListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
			// Inflates one row that is never shown, only to read its paddings and margins. For
			// example, a 1080 px screen, 20 + 20 row padding, 10 + 10 image-area padding and no
			// margins give mWidth 1020 and mHeight 680.
			View sView = mLayoutInflater.inflate(R.layout.list_new_item, null);
			View sLayout = sView.findViewById(R.id.layout_image);
			int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sLayout.getLayoutParams();
			mWidth = displayWidth - sView.getPaddingLeft() - sView.getPaddingRight() - sLayout.getPaddingLeft() - sLayout.getPaddingRight() 
					    - layoutParams.leftMargin - layoutParams.rightMargin;
			mHeight = (mWidth * 2) / 3;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public NewInfo getItem(int position) {
			// Out-of-range positions give null instead of throwing. loadNextPage depends on this
			// when it asks for index -1 on an empty list.
			if (mList != null && position >= 0 && position < mList.size()) {
				return mList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder sViewHolder;
			if (contentView == null) {
				contentView = mLayoutInflater.inflate(R.layout.list_new_item,
						null);
				sViewHolder = new ViewHolder();
				sViewHolder.layoutProgress = contentView
						.findViewById(R.id.layout_progress);
				sViewHolder.layoutImage = contentView.findViewById(R.id.layout_image);
				sViewHolder.tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
				sViewHolder.ivImageLeft = (ImageView) contentView.findViewById(R.id.iv_image_left);
				sViewHolder.ivImageCenter = (ImageView) contentView.findViewById(R.id.iv_image_center);
				sViewHolder.ivImageRight = (ImageView) contentView.findViewById(R.id.iv_image_right);
				
				contentView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) contentView.getTag();
			}

			// Only the last row shows the progress footer, and only while more pages may come.
			if (position >= getCount() - 1 && !hideMoreButton) {
				sViewHolder.layoutProgress.setVisibility(View.VISIBLE);
			} else {
				sViewHolder.layoutProgress.setVisibility(View.GONE);
			}

			NewInfo sInfo = getItem(position);
			if (sInfo != null) {
				// The position is stored on the view, so that the shared onClick can look up the
				// item for whichever row was tapped.
				sViewHolder.layoutImage.setTag(Integer.valueOf(position));
				sViewHolder.layoutImage.setOnClickListener(this);
				sViewHolder.tvTitle.setText(sInfo.title);
				
				// Three images use a third of mHeight, two use half, one uses all of it. With no
				// paths, the image area closes, so a recycled view shows none of its old images.
				if (sInfo.imagePath.length > 2) {
					sViewHolder.ivImageCenter.setVisibility(View.VISIBLE);
					sViewHolder.ivImageRight.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams sLayoutParams = sViewHolder.layoutImage.getLayoutParams();
					// With the example mHeight of 680, integer division gives 226 here, 340 for
					// two images and 680 for one.
					sLayoutParams.height = mHeight / 3;
					ImageLoader.getInstance().displayImage(sInfo.imagePath[0], sViewHolder.ivImageLeft, MyApplication.getInstance().getDisplayImageOptions());
					ImageLoader.getInstance().displayImage(sInfo.imagePath[1], sViewHolder.ivImageCenter, MyApplication.getInstance().getDisplayImageOptions());
					ImageLoader.getInstance().displayImage(sInfo.imagePath[2], sViewHolder.ivImageRight, MyApplication.getInstance().getDisplayImageOptions());
				} else if (sInfo.imagePath.length > 1) {
					sViewHolder.ivImageCenter.setVisibility(View.VISIBLE);
					sViewHolder.ivImageRight.setVisibility(View.GONE);
					ViewGroup.LayoutParams sLayoutParams = sViewHolder.layoutImage.getLayoutParams();
					sLayoutParams.height = mHeight / 2;
					ImageLoader.getInstance().displayImage(sInfo.imagePath[0], sViewHolder.ivImageLeft, MyApplication.getInstance().getDisplayImageOptions());
					ImageLoader.getInstance().displayImage(sInfo.imagePath[1], sViewHolder.ivImageCenter, MyApplication.getInstance().getDisplayImageOptions());
				} else if (sInfo.imagePath.length > 0) {
					sViewHolder.ivImageCenter.setVisibility(View.GONE);
					sViewHolder.ivImageRight.setVisibility(View.GONE);
					ViewGroup.LayoutParams sLayoutParams = sViewHolder.layoutImage.getLayoutParams();
					sLayoutParams.height = mHeight;
					ImageLoader.getInstance().displayImage(sInfo.imagePath[0], sViewHolder.ivImageLeft, MyApplication.getInstance().getDisplayImageOptions());
				} else {
					sViewHolder.layoutImage.getLayoutParams().height = 0;
				}
			}
			return contentView;
		}

		@Override
		public void onClick(View v) {
			// Reads the position that getView stored in the tag. It returns without action if the
			// item is no longer in range.
			int position = (Integer)v.getTag();
			NewInfo sInfo = mListAdapter.getItem(position);
			if (sInfo != null) {
				WebActivity.actionWebActivity(mContext, WebActivity.URL_TYPE_NEWS, sInfo.title, null, sInfo.content, Util.arrayToList(sInfo.imagePath));
			}
		}
	}
}
