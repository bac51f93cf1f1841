/*
 * Shows a two-column, paged list of videos for one category and opens the player when a tile is
 * tapped. onCreate registers an HttpListenerImpl with the shared HttpController and asks for the
 * first page, and onScroll asks for later pages once the last row comes into view. Results return
 * through getVideoListCallBack, which either posts the page to the main thread for the adapter to
 * append or sends a message that ends paging. The loading flag is shared by these paths so
 * onScroll asks for nothing while a request is out, and the listener is removed again in
 * onDestroy.
 */
package com.cyvelix.moment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

public class VideoListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private HttpListenerImpl mHttpListenerImpl;
	private boolean loading = false;
	
	private MyHandler mHandler;

	private ListView mListView;
	private String title;
	private long sortId;
	private VideoListAdapter mListAdapter;
	private View mLayoutLoading;
	
	private TextView tvTitle;
	
	/**
	 * The "title" and "sortId" extras are read back in onCreate, so the keys must match there.
	 */
	public static void actionVideoListActivity(Context context, String title, long sortId) {
		Intent intent = new Intent(context, VideoListActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("sortId", sortId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.layout_activity_video_list);
		mHttpListenerImpl = new HttpListenerImpl();
		// Paired with removeListener in onDestroy so the listener does not outlive the activity.
		HttpController.getInstance().addListener(mHttpListenerImpl);
		mHandler = new VideoListActivity.MyHandler();
		
		title = getIntent().getStringExtra("title");
		// Falls back to 2 when the caller gave no sortId.
		sortId = getIntent().getLongExtra("sortId", 2);
		
		mListView = (ListView) findViewById(R.id.list_video);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListAdapter = new VideoListAdapter(this);
		mListView.setAdapter(mListAdapter);
		
		mLayoutLoading = findViewById(R.id.progress_view);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		}
		
		// The adapter is still empty here, so the first request goes out with lastId 0.
		loadNextPage();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpController.getInstance().removeListener(mHttpListenerImpl);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mListAdapter.getItem(position);
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!NetworkStatus.getInstance().isConnected() || loading) {
			return;
		}
		
		// getCount counts rows of two, not videos: with 20 videos there are 10 rows, so the next
		// page is asked for once rows up to the tenth are on screen.
		if (mListAdapter != null && firstVisibleItem + visibleItemCount >= mListAdapter.getCount()) {
			loadNextPage();
		}
	}

	/**
	 * Pages by cursor: it sends the contentId of the last video held as lastId, and hideMoreButton
	 * stops all further requests.
	 */
	private synchronized void loadNextPage() {
		if (mListAdapter == null || mListAdapter.hideMoreButton) {
			return;
		} else {
			loading = true;
			long lastId = 0;
			// On an empty list the index is -1, getItem returns null for it, and lastId stays 0.
			VideoInfo info = mListAdapter.getItem(mListAdapter.getAllCount() - 1);
			if (info != null) {
				lastId = info.contentId;
			}
			
			HttpController.getInstance().getVideoList(sortId, lastId);
		}
	}

	/**
	 * Holds a flat list of videos and shows them two per row, so row positions and video indexes
	 * differ by a factor of two.
	 */
	class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<VideoInfo> mList = new ArrayList<VideoInfo>();
		
		private int mWidth;
		private int mHeight;
		
		/**
		 * Set once the last page has arrived; it stops loadNextPage and hides the progress
		 * indicator on the last row.
		 */
		private boolean hideMoreButton = false;
		
		public VideoListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
			
			View contentView = mLayoutInflater.inflate(R.layout.list_video_item, null);
			View itemLeft = contentView.findViewById(R.id.layout_video_left);
			int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLeft.getLayoutParams();
			
			// Two items per row: half of the usable width minus the item's own padding and margins
			mWidth = (screenWidth - contentView.getPaddingLeft() - contentView.getPaddingRight()) / 2 - itemLeft.getPaddingLeft() - itemLeft.getPaddingRight() - params.leftMargin - params.rightMargin;
			// A 3:2 tile: on a 1080-pixel screen with no outer padding, 10 pixels of item padding
			// per side and 5-pixel margins, the width is 540 - 30 = 510 and the height 340.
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
		 * Returns a new list, so changes to it leave the adapter's list untouched.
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
		 * Rounds up so an odd last video still gets a row: 5 videos give 3 rows.
		 */
		@Override
		public int getCount() {
			int result = 0;
			if (mList == null) {
				result = 0;
			} else {
				int count = mList.size();
				if (count % 2 == 0) {
					result = count / 2;
				} else {
					result = count / 2 + 1;
				}
			}
			
			return result;
		}

		/**
		 * Takes a video index, not a row; out-of-range indexes give null, which getView uses to
		 * hide an empty tile.
		 */
		@Override
		public VideoInfo getItem(int position) {
			if (mList != null && position >= 0 && position < mList.size()) {
				return mList.get(position);
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row n shows videos 2n and 2n+1, so row 2 shows videos 4 and 5.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_video_item, null);
				holder = new ViewHolder();
				holder.layoutProgress = convertView.findViewById(R.id.layout_progress);
				
				holder.layoutVideoLeft = convertView.findViewById(R.id.layout_video_left);
				holder.layoutImageLeft = convertView.findViewById(R.id.layout_image_left);
				holder.tvTitleLeft = (TextView) convertView.findViewById(R.id.tv_title_left);
				holder.ivImageLeft = (ImageView) convertView.findViewById(R.id.iv_image_left);
				holder.btnPlayLeft = (Button) convertView.findViewById(R.id.btn_play_left);
				
				holder.layoutVideoRight = convertView.findViewById(R.id.layout_video_right);
				holder.layoutImageRight = convertView.findViewById(R.id.layout_image_right);
				holder.tvTitleRight = (TextView) convertView.findViewById(R.id.tv_title_right);
				holder.ivImageRight = (ImageView) convertView.findViewById(R.id.iv_image_right);
				holder.btnPlayRight = (Button) convertView.findViewById(R.id.btn_play_right);
				
				// Image sizes are set only when a row view is first inflated; recycled views keep
				// them.
				ViewGroup.LayoutParams params = holder.ivImageLeft.getLayoutParams();
				params.width = mWidth;
				params.height = mHeight;
				
				params = holder.ivImageRight.getLayoutParams();
				params.width = mWidth;
				params.height = mHeight;
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Only the last row shows the progress indicator, and only while more pages may come.
			if (position >= getCount() - 1 && !hideMoreButton) {
				holder.layoutProgress.setVisibility(View.VISIBLE);
			} else {
				holder.layoutProgress.setVisibility(View.GONE);
			}
			
			VideoInfo leftVideoInfo = getItem(position * 2);
			VideoInfo rightVideoInfo = getItem(position * 2 + 1);
			
			if (leftVideoInfo != null) {
				holder.layoutVideoLeft.setVisibility(View.VISIBLE);
				
				// The tag holds the video index that onClick reads back.
				holder.layoutVideoLeft.setTag(position * 2);
				holder.layoutVideoLeft.setOnClickListener(this);
				holder.tvTitleLeft.setText(leftVideoInfo.title);
				
				ImageLoader.getInstance().displayImage(leftVideoInfo.imagePath, holder.ivImageLeft, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				holder.layoutVideoLeft.setVisibility(View.INVISIBLE);
			}
			
			if (rightVideoInfo != null) {
				holder.layoutVideoRight.setVisibility(View.VISIBLE);
				
				holder.layoutVideoRight.setTag(position * 2 + 1);
				holder.layoutVideoRight.setOnClickListener(this);
				holder.tvTitleRight.setText(rightVideoInfo.title);
				
				ImageLoader.getInstance().displayImage(rightVideoInfo.imagePath, holder.ivImageRight, MyApplication.getInstance().getDisplayImageOptions());
			} else {
				// INVISIBLE rather than GONE keeps the empty slot, so a lone left tile keeps half
				// the width.
				holder.layoutVideoRight.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}


		@Override
		public void onClick(View view) {
			// The tag is the video index set in getView, not the row position.
			int position = (Integer)view.getTag();
			VideoInfo info = mListAdapter.getItem(position);
			if (info != null) {
				VideoPlayerActivity.actionVideoPlayerActivity(mContext, info.title, info.contentSource);
			}
		}
	}
	
	class ViewHolder {
		public View layoutProgress;
		public View layoutVideoLeft;
		public View layoutVideoRight;
		
		public View layoutImageLeft;
		public TextView tvTitleLeft;
		public ImageView ivImageLeft;
		public Button btnPlayLeft;
		
		public View layoutImageRight;
		public TextView tvTitleRight;
		public ImageView ivImageRight;
		public Button btnPlayRight;
	}
	
	/**
	 * Posts through mHandler, which was created on the main thread in onCreate, so the adapter and
	 * views change only on that thread.
	 */
	private void loadSubjectList(final ArrayList<VideoInfo> infos) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// An empty page triggers another request rather than ending paging.
				if (infos.size() == 0) {
					loadNextPage();
				} else {
					// A page of fewer than 20 videos is taken as the last one.
					if (infos.size() < 20) {
						mListAdapter.hideMoreButton();
					}
					mListAdapter.addList(infos);
					loading = false;
				}
				
				// The full-screen loading view goes away once a page with videos arrives or paging ends.
				if (mLayoutLoading.getVisibility() == View.VISIBLE && infos.size() > 0) {
					mLayoutLoading.setVisibility(View.GONE);
				}
			}
			
		});
	}
	
	/**
	 * Acts only when progress is 100; other progress reports are ignored. A failed request or an
	 * empty page ends paging.
	 */
	class HttpListenerImpl extends HttpController.HttpListener {
		@Override
		public void getVideoListCallBack(ArrayList<VideoInfo> infos, int progress, boolean success) {
			if (progress == 100) {
				if (success) {
					if (infos != null && infos.size() > 0) {
						loadSubjectList(infos);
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

	class MyHandler extends Handler {

		private static final int MSG_HIDE_MORE_BUTTON = 1;
		private static final int MSG_FINISH_LOAD_DATA = 2;
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Both cases run on the main thread; they clear loading and change the adapter.
			switch(msg.what) {
			case MSG_HIDE_MORE_BUTTON:
				mListAdapter.hideMoreButton();
				// Paging has ended, so a failed or empty first page leaves no loading view up.
				mLayoutLoading.setVisibility(View.GONE);
				break;
			case MSG_FINISH_LOAD_DATA:
				// A null list ends paging, an empty one triggers another request, and any other
				// list is appended.
				ArrayList<VideoInfo> list = (ArrayList<VideoInfo>)msg.obj;
				loading = false;
				if (list == null) {
					mHandler.hideMoreButton();
				} else if (list.size() == 0){
					loadNextPage();
				} else {
					mListAdapter.addList(list);
				}
				break;
			}
		}
		
		public void hideMoreButton() {
			// Removing a pending message first means repeated calls queue only one.
			removeMessages(MSG_HIDE_MORE_BUTTON);
			sendEmptyMessage(MSG_HIDE_MORE_BUTTON);
		}
		
		public void finishLoadData(ArrayList list) {
			// A result still waiting in the queue is replaced by the newer one.
			removeMessages(MSG_FINISH_LOAD_DATA);
			Message msg = obtainMessage(MSG_FINISH_LOAD_DATA);
			msg.obj = list;
			sendMessage(msg);
		}
	}
}
