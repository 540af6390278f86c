/*
 * Shows an endless banner of advert images loaded by URL, or of local drawable ids, and advances
 * one page every 2.5 seconds. It also reports short taps. startRoll attaches the page listener and
 * adapter on its first call, then posts ViewPagerTask. The task bumps currentItem and messages the
 * handler, whose handleMessage shows that page and calls startRoll again, so the loop keeps itself
 * going. A touch pauses the loop and a release restarts it, while detaching from the window drops
 * all pending work.
 */
package com.teldaza.basehellowords.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.Advert;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

@SuppressLint({ "ViewConstructor", "HandlerLeak" })
public class AutoScrollViewPager extends ViewPager {

	private String TAG = "RollViewPager";
	private Context context;
	private List<Advert> uriList;
	private SparseArray<View> dots;
	private int[] resImageIds;
	private int currentItem = 0;
	private boolean isShowResImage = false;
	private int size = 0;
	private long start = 0;
	private OnPagerClickCallback onPagerClickCallback;
	private TextView title;
	private String[] titles;

	private ImageLoader mLoader;
	private DisplayImageOptions options;

	    // Each message shows currentItem and re-posts the task, which is what keeps the
	    // auto-scroll loop alive.
	    private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				AutoScrollViewPager.this.setCurrentItem(currentItem);
				startRoll();
			}

		};

	// The dots are looked up by index 0 to size-1, and the callback may be null. A data setter
	// must still be called before startRoll, because paging divides by size.
	public AutoScrollViewPager(Context context, SparseArray<View> dots, OnPagerClickCallback onPagerClickCallback) {
		super(context);
		this.context = context;
		this.dots = dots;
		this.onPagerClickCallback = onPagerClickCallback;
		
		mLoader = MyApplication.getInstance().getImageLoader();
		options = ImageLoderUtil.getImageOptions(R.color.tran);
		viewPagerTask = new ViewPagerTask();
		myOnTouchListener = new MyOnTouchListener();
	}

	/**
	 * 设置轮播图片地址
	 * 
	 * @param uriList
	 */
	public void setUriList(List<Advert> uriList) {
		// This also chooses the source that instantiateItem reads. A null list keeps the previous
		// size.
		isShowResImage = false;
		if (uriList != null)
			size = uriList.size();
		this.uriList = uriList;
	}

	public void setResImageIds(int[] resImageIds) {
		isShowResImage = true;
		if (resImageIds != null)
			size = resImageIds.length;
		this.resImageIds = resImageIds;
	}

	// Only the first title is set here; later ones come from onPageSelected as titles[position %
	// size], so titles needs at least size entries.
	public void setTitle(TextView title, String[] titles) {
		this.title = title;
		this.titles = titles;
		if(title != null && titles != null && titles.length > 0){
			title.setText(titles[0]);
		}
	}

	// Without this guard every restart of the loop would install a new adapter and listener; with
	// it, later calls only re-post the task.
	private boolean hasSetAdapter = false;
	
	public void startRoll() {
		if(!hasSetAdapter){
			hasSetAdapter = true;
			setOnPageChangeListener(new MyOnPageChangeListener());
			setAdapter(new ViewPagerAdapter());
		}
		handler.postDelayed(viewPagerTask, 2500);
	}

	public void stopRoll() {
		handler.removeCallbacks(viewPagerTask);
	}

	public class ViewPagerTask implements Runnable {

		@Override
		public void run() {
			// Wrapping before the increment keeps currentItem positive: at Integer.MAX_VALUE it
			// becomes 0 and then 1.
			if(currentItem == Integer.MAX_VALUE){
				currentItem = 0;
			}
			currentItem++;
			handler.obtainMessage().sendToTarget();
		}
	}

	/**
	 * 轮播展示图的适配器
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The huge count lets pages advance without end, and each position maps to a data item
			// by position % size. For example, with 3 images, position 7 shows image 1.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = View.inflate(context, R.layout.viewpager_item, null);
			((ViewPager) container).addView(view);
			view.setOnTouchListener(myOnTouchListener);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// Which source is used depends on the last setter called.
			if(isShowResImage){
				imageView.setImageResource(resImageIds[position % size]);
			}else{
				mLoader.displayImage(uriList.get(position % size).getPicture(), imageView, options);
			}
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	class MyOnPageChangeListener implements OnPageChangeListener {

		int oldPosition = 0;
		
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Syncing currentItem with manual swipes makes the next automatic step continue from
			// the page the user reached.
			currentItem = position;
			if (title != null){
				title.setText(titles[position % size]);
			}
			if (dots != null && dots.size() > 0) {
				// The old dot is cleared before the new one is selected, so when both positions map
				// to one dot it stays selected.
				dots.get(oldPosition % size).setSelected(false);
				dots.get(position % size).setSelected(true);
			}
			oldPosition = position;
		}

	}

	public class MyOnTouchListener implements OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				start = System.currentTimeMillis();
				// A press drops every pending step and message so the page holds still under the
				// finger. The press time is kept to tell a tap from a drag.
				handler.removeCallbacksAndMessages(null);
				break;

			case MotionEvent.ACTION_MOVE:
				handler.removeCallbacks(viewPagerTask);
				break;
			case MotionEvent.ACTION_UP:
				long end = System.currentTimeMillis() - start;
				// A release within 400 ms of the press counts as a tap and reports the data index
				// of the page shown.
				if (end <= 400) {
					if(onPagerClickCallback != null){
						onPagerClickCallback.onPagerClick(currentItem % size);
					}
				}
			// A release falls through to here, so both release and cancel restart the loop.
			case MotionEvent.ACTION_CANCEL:
				startRoll();
				break;

			default:

				break;
			}
			return true;

		}
	}
	
	public interface OnPagerClickCallback {
		public void onPagerClick(int position);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		// Clearing pending posts stops the loop from paging a view that is no longer on screen.
		handler.removeCallbacksAndMessages(null);
		
		super.onDetachedFromWindow();
	}
	
	MyOnTouchListener myOnTouchListener;
    ViewPagerTask viewPagerTask;
	
}
