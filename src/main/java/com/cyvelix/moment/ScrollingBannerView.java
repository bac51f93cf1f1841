/*
 * Shows up to ten videos as a swipeable 16:9 banner with a row of page markers under it. The
 * banner advances one page every five seconds and opens the video player when a page is tapped.
 * addItems keeps the list, inflates the banner layout on the first call only, refills the inner
 * pager adapter, rebuilds the markers and restarts the handler's timer. Page changes from the
 * timer and from swipes both go through refreshTabSignViewState, so the marker at the current page
 * index is the selected one. The timer is cleared on detach and posted again on attach when items
 * exist.
 */
package com.cyvelix.moment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvelix.moment.bean.VideoInfo;
import com.cyvelix.moment.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ScrollingBannerView extends FrameLayout implements
		ViewPager.OnPageChangeListener, ScrollingViewPager.OnChildViewClickListener {

	private Context mContext;
	private MyHandler mHandler;
	private LayoutInflater mLayoutInflater;
	/**
	 * Refers to the list last passed to addItems; the adapter keeps its own copy of at most ten
	 * items.
	 */
	private ArrayList<VideoInfo> mList;
	private MyPagerAdapter mPagerAdapter;
	private LinearLayout mLayoutBottom;
	private ScrollingViewPager mViewPager;
	/**
	 * Marker height in dp; each marker is three times as wide, so 3dp high and 9dp wide.
	 */
	private int pageNumWidth = 3;
	private int pageNumSpace = 3;
	private int mBannerWidth, mBannerHeight;
	/**
	 * Stays null until the first addItems, and serves as the guard that keeps inflation to one
	 * time.
	 */
	private View mBannerView;

	public ScrollingBannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollingBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ScrollingBannerView(Context context) {
		this(context, null);
	}

	/**
	 * Insets the banner by 10dp on each side and sizes it 16:9 from the screen width; if dip2px
	 * gives 30 on a 1080px screen, the width is 1080 - 60 = 1020 and the height is 1020 * 9 / 16 =
	 * 573.
	 */
	private void init(Context context) {
		mContext = context;
		mHandler = new MyHandler();
		mLayoutInflater = LayoutInflater.from(context);
		int padding = Util.dip2px(context, 10);
		setPadding(padding, padding, padding, padding);
		mBannerWidth = mContext.getResources().getDisplayMetrics().widthPixels
				- padding * 2;
		mBannerHeight = mBannerWidth * 9 / 16;
	}

	public int getItemCount() {
		// Counts the whole list, so a list of 15 gives 15 even though only ten pages are shown;
		// before addItems it gives 0.
		return mList != null ? mList.size() : 0;
	}

	/**
	 * Each call replaces all pages with the new list.
	 */
	public void addItems(ArrayList<VideoInfo> list) {
		mList = list;
		addScrollingPager();
	}

	private void addScrollingPager() {
		// Any exception during inflation or refill is printed and swallowed, and the banner is
		// left as far as it got.
		try {
			if (mBannerView == null) {
				mBannerView = mLayoutInflater.inflate(
						R.layout.list_item_subject_scrolling, null);
				addView(mBannerView);
				mLayoutBottom = (LinearLayout) mBannerView
						.findViewById(R.id.layout_index);
				mViewPager = (ScrollingViewPager) mBannerView
						.findViewById(R.id.viewpager);
				ViewGroup.LayoutParams sLayoutParams = mViewPager
						.getLayoutParams();
				// The pager gets the banner's computed size before the adapter is set, so pages
				// are laid out at that size.
				sLayoutParams.width = mBannerWidth;
				sLayoutParams.height = mBannerHeight;
				mPagerAdapter = new MyPagerAdapter(mContext);
				mViewPager.setOnPageChangeListener(this);
				mViewPager.setOnChildViewClickListener(this);
				mViewPager.setAdapter(mPagerAdapter);
			}
			// A null list leaves the pager empty and starts no timer.
			if (mList != null) {
				mPagerAdapter.addAll(mList);
				initTabSignView();
				// Restarting here resets the five-second delay after every refill.
				mHandler.changeScrollingPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initTabSignView() {
		// Old markers are cleared first so repeated addItems calls don't stack up extra markers.
		mLayoutBottom.removeAllViews();
		int width = Util.dip2px(mContext, this.pageNumWidth);
		LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(
				3 * width, width);
		int margin = Util.dip2px(mContext, this.pageNumSpace);
		// One LayoutParams object is shared by every marker: side and bottom margins of one
		// spacing unit, and twice that above.
		sLayoutParams.setMargins(margin, 2 * margin, margin, margin);
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			createTabSignViewItem(i, sLayoutParams);
		}
		// Selects the marker of the page the pager already shows, which may not be 0 after a
		// refill.
		this.refreshTabSignViewState(mViewPager.getCurrentItem());
	}

	/**
	 * Markers are appended in page order, so child i stands for page i, which
	 * refreshTabSignViewState relies on.
	 */
	private void createTabSignViewItem(int numPage,
			LinearLayout.LayoutParams layoutParams) {
		ImageView sImageView = new ImageView(mContext);
		sImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		sImageView.setLayoutParams(layoutParams);
		sImageView.setImageResource(R.drawable.iv_page_index);
		mLayoutBottom.addView(sImageView);
	}

	/**
	 * Created in init, so it posts to the looper of the thread that built the view.
	 */
	class MyHandler extends Handler {

		private static final int MSG_CHANGE_SCROLLING_PAGE = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_SCROLLING_PAGE:
				// When the pager reports it cannot auto-scroll, this tick moves nothing but still
				// schedules the next one.
				if (mViewPager.canAutoScroll()) {
					int currentPosition = mViewPager.getCurrentItem();
					int i;
					// Wraps to the first page: with 4 pages, page 3 goes to 0. With 0 pages the
					// test 0 >= -1 also gives 0.
					if (currentPosition >= mPagerAdapter.getCount() - 1) {
						i = 0;
					} else {
						i = currentPosition + 1;
					}

					mViewPager.setCurrentItem(i, true);
					refreshTabSignViewState(i);
				}

				// This reschedules on every tick, so the cycle keeps running until the banner
				// leaves its window.
				changeScrollingPage();
				break;
			default:
				break;
			}
		}

		/**
		 * 五秒后换页
		 */
		public void changeScrollingPage() {
			// Clearing any pending tick first keeps at most one queued, so repeated calls only
			// push the next change back.
			this.removeMessages(MSG_CHANGE_SCROLLING_PAGE);
			this.sendEmptyMessageDelayed(MSG_CHANGE_SCROLLING_PAGE, 5000);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The timer runs only while the banner is on a window.
		if (getItemCount() > 0) {
			mHandler.changeScrollingPage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pending ticks are dropped before detaching so none runs against a banner that is off its
		// window.
		mHandler.removeMessages(MyHandler.MSG_CHANGE_SCROLLING_PAGE);
		super.onDetachedFromWindow();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the markers in step with swipes made by hand.
		refreshTabSignViewState(position);
	}

	@Override
	public void onChildViewClick(int position) {
		// The tapped page's title and contentSource are what the player is opened with.
		VideoInfo videoInfo = mPagerAdapter.getItem(position);
		if (videoInfo != null) {
			VideoPlayerActivity.actionVideoPlayerActivity(mContext, videoInfo.title, videoInfo.contentSource);
		}
	}

	/**
	 * Selects only the child whose index equals pageIndex; an index outside the marker count
	 * leaves all of them unselected. A cast failure is printed per child and the loop goes on.
	 */
	private void refreshTabSignViewState(int pageIndex) {
		for (int i = 0; i < mLayoutBottom.getChildCount(); i++) {
			try {
				ImageView sImageView = (ImageView) mLayoutBottom.getChildAt(i);
				if (i == pageIndex) {
					sImageView.setSelected(true);
				} else {
					sImageView.setSelected(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Holds its own list, separate from the banner's mList, and builds one page view per item.
	 */
	class MyPagerAdapter extends PagerAdapter {

		private ArrayList<VideoInfo> mList;
		private Context mContext;
		private DisplayImageOptions mDisplayImageOptions;

		public MyPagerAdapter(Context context) {
			super();
			mList = new ArrayList<VideoInfo>();
			mContext = context;
			// Page images are cached both in memory and on disk.
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true).build();
		}

		public void addAll(ArrayList<VideoInfo> list) {
			mList.clear();
			// Keeps only the first ten items: 15 items give 10 pages, 7 give 7.
			mList.addAll(list.size() > 10 ? list.subList(0, 10) : list);
			notifyDataSetChanged();
		}

		public VideoInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is also its key object, since instantiateItem returns the view it
			// added.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// After addAll every page is built again from the new list.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = null;
			// A null item adds no view and returns null for that position.
			VideoInfo item = getItem(position);
			if (item != null) {
				view = mLayoutInflater.inflate(R.layout.list_video_banner_item,
						null);
				ImageView sImageView = (ImageView) view
						.findViewById(R.id.iv_image);
				sImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ViewGroup.LayoutParams sLayoutParams = sImageView
						.getLayoutParams();
				// Every page image is forced to the banner size and center-cropped to fill it.
				sLayoutParams.width = mBannerWidth;
				sLayoutParams.height = mBannerHeight;
				ImageLoader.getInstance().displayImage(item.imagePath,
						sImageView, mDisplayImageOptions);
				TextView tvTitle = (TextView) view.findViewById(R.id.tv_title); 
				tvTitle.setText(item.title);
				((ViewPager) container).addView(view);
				view.setTag(position);
			}

			return view;
		}

	}
}
