/*
 * Shows a paged list of cartoons as a two-column grid built on a ListView, and opens an item's
 * outside link when a cell is tapped. Each page is requested from HttpController with the
 * contentId of the last loaded item. Results come back through HttpListenerImpl, are posted to
 * mHandler and are appended to VideoListAdapter. The loading flag and the adapter's hideMoreButton
 * flag gate further requests: scrolling to the end asks for a page only while no request is
 * running and paging has not ended.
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

import com.cyvelix.moment.bean.CartoonInfo;
import com.cyvelix.moment.net.HttpController;
import com.cyvelix.moment.net.NetworkStatus;
import com.cyvelix.moment.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CartoonListFragment extends BaseFragment implements
	View.OnClickListener,
	AdapterView.OnItemClickListener,
	AbsListView.OnScrollListener {
	
	private ListView mListView;
	private View mLayoutLoading;
	private VideoListAdapter mListAdapter;
	
	/**
	 * True from the moment a page is requested until its result is in the list or the request ends
	 * without one; onScroll asks for nothing while it is set.
	 */
	private boolean loading = false;
	
	private MyHandler mHandler;
	private HttpListenerImpl mHttpListenerImpl;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
		// Registered here and removed in onDestroyView, so each view creation pairs one add with
		// one remove.
		mHttpListenerImpl = new HttpListenerImpl();
		HttpController.getInstance().addListener(mHttpListenerImpl);
		
		return inflater.inflate(R.layout.layout_cartoon_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mHandler = new MyHandler();
		
		mListView = (ListView) getView().findViewById(R.id.list_cartoon);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListAdapter = new VideoListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        
        mLayoutLoading = getView().findViewById(R.id.progress_view);
        
        // Requests the first page; the adapter is still empty, so the request carries lastId 0.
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
		CartoonInfo sCartoonInfo = mListAdapter.getItem(position);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The null check covers calls made before the adapter exists, since the scroll listener is
		// attached before setAdapter.
		if (NetworkStatus.getInstance().isConnected() && !loading && mListAdapter != null) {
			// getCount counts rows of two, not items: with 20 items there are 10 rows, so showing
			// rows 6 to 9 (first 6, count 4) gives 10 >= 10 and asks for the next page.
			if ((firstVisibleItem + visibleItemCount) >= mListAdapter.getCount()) {
				loadNextPage();
			}
		}
	}
	
	/**
	 * Does nothing once the adapter has hidden its footer, which marks the end of paging. The last
	 * item is read at getAllCount() - 1, so an empty list calls getItem(-1), which returns null
	 * and leaves lastId at 0.
	 */
	private synchronized void loadNextPage() {
		if (mListAdapter != null) {
			if (!mListAdapter.hideMoreButton) {
				loading = true;
				long lastId = 0;
				CartoonInfo cartoonInfo = mListAdapter.getItem(mListAdapter.getAllCount() - 1);
				if (cartoonInfo != null) {
					lastId = cartoonInfo.contentId;
				}
				HttpController.getInstance().getCartoonList(lastId);
			}
		}
	}
	
	/**
	 * Posts to mHandler so the adapter and views change on the thread that created the handler,
	 * whatever thread the callback came on. A batch shorter than 20 is taken as the last page:
	 * with 12 items the footer is hidden before they are added, and loadNextPage then requests
	 * nothing more.
	 */
	private void loadSubjectList(final ArrayList<CartoonInfo> infos) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// An empty batch leaves the list as it is and requests again from the same last
				// item.
				if (infos.size() == 0) {
					loadNextPage();
				} else {
					if (infos.size() < 20) {
						mListAdapter.hideMoreButton();
					}
					mListAdapter.addList(infos);
					loading = false;
				}
				// The loading view is hidden once a non-empty batch arrives, or when paging ends.
				if (mLayoutLoading.getVisibility() == View.VISIBLE
						&& infos.size() > 0) {
					mLayoutLoading.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	/**
	 * Carries the end-of-paging signal onto the handler's thread so the adapter and loading view
	 * are changed there.
	 */
	class MyHandler extends Handler {
		
		private static final int MSG_HIDE_MORE_BUTTON = 1;
		private static final int MSG_FINISH_LOAD_DATA = 2;
		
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
					ArrayList<CartoonInfo> temp = (ArrayList<CartoonInfo>) msg.obj;
					loading = false;
					if (temp == null) {
						mHandler.hideMoreButton();
					} else {
						if (temp.size() == 0) {
							loadNextPage();
						} else {
							mListAdapter.addList(temp);
						}
					}
					break;
			}
		}
		
		public void hideMoreButton() {
			// Dropping a pending copy first means repeated calls before the handler runs give a
			// single message.
			removeMessages(MSG_HIDE_MORE_BUTTON);
			sendEmptyMessage(MSG_HIDE_MORE_BUTTON);
		}
		
		public void finishLoadData(ArrayList data) {
			removeMessages(MSG_FINISH_LOAD_DATA);
			Message sMessage = obtainMessage(MSG_FINISH_LOAD_DATA);
			sMessage.obj = data;
			sendMessage(sMessage);
		}
	}
	
	/**
	 * Receives page results from HttpController; it changes views only through mHandler.
	 */
	class HttpListenerImpl extends HttpController.HttpListener {
		
		@Override
		public void getCartoonListCallBack(final ArrayList<CartoonInfo> cartoonInfos, int progress, boolean success) {
			// Intermediate progress values are ignored. A failure or an empty result hides the
			// footer, which stops paging. Without a page to add, loading is cleared here.
			if (progress == 100) {
				if (success) {
					if (cartoonInfos != null && cartoonInfos.size() > 0) {
						loadSubjectList(cartoonInfos);
						// loading stays set until the page is in the list, so a scroll
						// meanwhile asks for no page twice.
						return;
					} else {
						mHandler.hideMoreButton();
					}
				} else {
					mHandler.hideMoreButton();
				}
				
				loading = false;
			}
		}

	}
	
	/**
	 * Packs the flat item list two per row: row n shows items 2n and 2n+1. So 5 items give 3 rows,
	 * and the third row's right cell is empty. The progress footer is shown inside the last row
	 * until hideMoreButton is called.
	 */
	class VideoListAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Items in arrival order; the list only grows, through addList.
		 */
		private ArrayList<CartoonInfo> mList = new ArrayList<CartoonInfo>();
		private boolean hideMoreButton = false;

		private Context mContext;
		private LayoutInflater mLayoutInflater;
		
		private int mWidth;
		private int mHeight;
		
		public VideoListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
			
			// One row is inflated here only to read its paddings and the left cell's margins for
			// the size calculation.
			View contentView = mLayoutInflater.inflate(R.layout.list_video_item, null);
			View itemLeft = contentView.findViewById(R.id.layout_video_left);
			
			int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			
			LinearLayout.LayoutParams sLayoutParams2 = (LinearLayout.LayoutParams) itemLeft.getLayoutParams();
			// Half the screen width inside the row padding, less the cell's padding and margins.
			// Example: a 1080-pixel screen, no row padding, cell padding 10 and 10 and no margins
			// give 1080 / 2 - 20 = 520. mHeight is then 520 * 2 / 3 = 346 with integer division.
			mWidth = (displayWidth - contentView.getPaddingLeft() - contentView.getPaddingRight()) / 2 - 
					 itemLeft.getPaddingLeft() - itemLeft.getPaddingRight() -
					 sLayoutParams2.leftMargin - sLayoutParams2.rightMargin;
			
			mHeight = mWidth * 2 / 3;
		}

		public void hideMoreButton() {
			hideMoreButton = true;
			
			notifyDataSetChanged();
		}

		/**
		 * notifyDataSetChanged makes the ListView call getCount and getView again, which also
		 * moves the footer to the new last row.
		 */
		public void addList(ArrayList<CartoonInfo> list) {
			mList.addAll(list);

			notifyDataSetChanged();
		}

		public ArrayList<CartoonInfo> getAllItems() {
			ArrayList<CartoonInfo> tempList = new ArrayList<CartoonInfo>();
			tempList.addAll(mList);
			
			return tempList;
		}
		
		public int getAllCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public int getCount() {
			if (mList == null) {
				return 0;
			} else {
				int count = mList.size();
				// Rounds the row count up: 4 items give 2 rows, 5 give 3.
				return (count % 2 == 0) ? (count / 2) : (count / 2 + 1);
			}
		}

		@Override
		public CartoonInfo getItem(int position) {
			// Returns null for any index outside the list; getView relies on this for an empty
			// right cell, and loadNextPage relies on it for an empty list.
			return mList != null && position >= 0 && position < mList.size() ?
				   mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			ViewHolder sViewHolder = null;
			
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
				
				// Image sizes are set only when a row is inflated; recycled rows keep them.
				ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivImageLeft.getLayoutParams();
				sLayoutParams1.width = mWidth;
				sLayoutParams1.height = mHeight;
				ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivImageRight.getLayoutParams();
				sLayoutParams2.width = mWidth;
				sLayoutParams2.height = mHeight;
				
				contentView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) contentView.getTag();
			}
			
			// The footer sits in the last row itself and shows only while more pages may come.
			if (position >= getCount() - 1 && !hideMoreButton) {
				sViewHolder.layoutProgress.setVisibility(View.VISIBLE);
			} else {
				sViewHolder.layoutProgress.setVisibility(View.GONE);
			}
			
			CartoonInfo sCartoonInfo1 = getItem(position * 2);
			CartoonInfo sCartoonInfo2 = getItem(position * 2 + 1);
			if (sCartoonInfo1 != null) {
				sViewHolder.layoutVideoLeft.setVisibility(View.VISIBLE);
				// The tag holds the item index, not the row index, and onClick uses it to find the
				// item.
				sViewHolder.layoutVideoLeft.setTag(position * 2);
				sViewHolder.layoutVideoLeft.setOnClickListener(this);
				
				sViewHolder.tvTitleLeft.setText(sCartoonInfo1.title);
				
				ImageLoader.getInstance().displayImage(sCartoonInfo1.imagePath, sViewHolder.ivImageLeft, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				// INVISIBLE keeps the empty cell's space, so the remaining cell stays half the
				// row's width.
				sViewHolder.layoutVideoLeft.setVisibility(View.INVISIBLE);
			}
			
			if (sCartoonInfo2 != null) {
				sViewHolder.layoutVideoRight.setVisibility(View.VISIBLE);
				sViewHolder.layoutVideoRight.setTag(position * 2 + 1);
				sViewHolder.layoutVideoRight.setOnClickListener(this);
				
				sViewHolder.tvTitleRight.setText(sCartoonInfo2.title);
				
				ImageLoader.getInstance().displayImage(sCartoonInfo2.imagePath, sViewHolder.ivImageRight, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				sViewHolder.layoutVideoRight.setVisibility(View.INVISIBLE);
			}
			
			return contentView;
		}

		@Override
		public void onClick(View v) {
			// Reads the item index stored in getView and opens that item's outLink; an index with
			// no item does nothing.
			int position = (Integer) v.getTag();
			CartoonInfo cartoonInfo = mListAdapter.getItem(position);
			if (cartoonInfo != null) {
				Util.openUrl(mContext, cartoonInfo.outLink);
			}
		}
		
	}
	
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
