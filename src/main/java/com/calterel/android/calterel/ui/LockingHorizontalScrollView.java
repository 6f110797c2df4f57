package com.calterel.android.calterel.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * a horizontal scroll view which can only scroll horizontally and per full item/screen 
 */
public class LockingHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Direction lock for the current gesture. It is set on the first scroll event and cleared on
	 * up or cancel, and at most one of the two flags is true.
	 */
	boolean mScrollingHorizontally=false;
	private String TAG = "LockingHorizontalScrollView";
	boolean mScrollingVertically = false;
	private GestureDetector mGestureDetector;
	/**
	 * Width of one page. While it is 0, page maths is skipped.
	 */
	int mScreenWidth=0;//real screen width measured later
	private ScrollChangedListener mListener;
	private boolean mInsensitiveEdges=false;
	float mLastScrollDelta = 0;
	/**
	 * Uptime of the last handled fling. An up event within 100 ms of it does not snap again.
	 */
	long mLastFlingTimestamp =0;
	

	public LockingHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public interface ScrollChangedListener  {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}
	
	/**
	 * register a callback on the scroll changed
	 * 
	 * @param l
	 */
	public void setOnScrollChangedListener(ScrollChangedListener l)  {
		this.mListener = l;
	}
	
	/**
	 * enable/disable sensitiveness of the screen edges.<br/>
	 * 
	 * @param insensitive - when true, a touch released within 20px of the screen edges snaps to the closest item
	 */
	public void setInsensitiveEdges(boolean insensitive)  {
		this.mInsensitiveEdges = insensitive;
	}

	private void init() {
		mGestureDetector = new GestureDetector(new GestureListener());		
	}
	

	/**
	 * Does not call super, so a child taking focus does not move the scroll position.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		//we don't care if the child is focused
	}

	/**
	 * Ignored, so children can never stop this view from intercepting. The direction lock decides
	 * instead.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		//children may not prevent this view from intercepting touch events
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is taken only from the first measure pass, and later passes keep it.
		if(mScreenWidth==0){
		  final int width = MeasureSpec.getSize(widthMeasureSpec);
          mScreenWidth = width;
          if (getChildCount() > 0) {
        	  // The first child must be a WideLinearLayout, or this cast throws
        	  // ClassCastException.
        	  WideLinearLayout child = (WideLinearLayout) getChildAt(0);
        	  child.setScreenWidth(width);
          }
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Static and shared by all instances. A position requested before measuring is applied on the
	 * next layout of any instance, then reset to -1.
	 */
	public static int mScheduledPosition = -1;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(mScheduledPosition!=-1){
			setPosition(mScheduledPosition);
			mScheduledPosition=-1;
		}
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getAction();
		switch(action){
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mScrollingHorizontally=false;
			mScrollingVertically = false;
			break;
		}
		// Once the gesture is locked vertical, returns false so the touches go to the children
		// instead of scrolling this view.
		return !mScrollingVertically ? super.onInterceptTouchEvent(ev) : result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean consumed = true; //would be nice to have a parent that consumes nothing, so we can get updates without consuming anything
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getAction();
		switch(action){
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mScrollingHorizontally=false;
			mScrollingVertically = false;
			// An up event right after a fling is skipped, because onFling has already started the
			// snap.
			if(SystemClock.uptimeMillis()-mLastFlingTimestamp>100){
				float x = ev.getRawX();
				if(mInsensitiveEdges && (x<20 || x>mScreenWidth-20)){
					// Rounds to the nearest page: at width 480, offset 700 gives (700+240)/480 =
					// 1.
					int closestPosition =  (computeHorizontalScrollOffset()+mScreenWidth/2) / mScreenWidth;
					setPosition(closestPosition);
				}
				else completeScroll(-mLastScrollDelta);
			}
		}

		// Up events are reported consumed without calling super, so the base class starts no fling
		// of its own.
		return action==MotionEvent.ACTION_UP ? consumed : super.onTouchEvent(ev);
	}

	public void scrollLeft(){//basically select the previous element
		int targetPage = getPosition() - 1;
		if(targetPage >= 0) {
			int dx = ((targetPage) * mScreenWidth);
			smoothScrollTo(dx,0);
		}   
	}
	public void scrollRight(){//basically select the next element
		int targetPage = getPosition() + 1;
		int dx = ((targetPage) * mScreenWidth);
		smoothScrollTo(dx,0);
	}
	
	public int getPosition(){
		// Integer division: offset 700 at width 480 is page 1.
		return mScreenWidth==0 ? 0 : computeHorizontalScrollOffset()/mScreenWidth;
	}
	public void setPosition(int position){
		// Before the first measure, the position is stored and applied from onLayout.
		if(mScreenWidth==0)  mScheduledPosition=position;
		else
		  scrollTo(mScreenWidth*position, 0);
	}

	void completeScroll(float dx) {
		if(mScreenWidth!=0){
			int x = computeHorizontalScrollOffset();
			int page = x / mScreenWidth;
			// Positive dx keeps the page at or left of the offset, otherwise the next one. At
			// width 480 and offset 600 that gives 480 or 960.
			int targetPage =  page + (dx>0 ? 0 : 1);
			int targetX = targetPage * mScreenWidth;
			smoothScrollTo(targetX, 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(mListener!=null)
			mListener.onScrollChanged(l, t, oldl, oldt);
	}


	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			//ignore the fling if we are scrolling vertically
			if(mScreenWidth!=0 && !mScrollingVertically){
				completeScroll(velocityX);
				mLastFlingTimestamp = SystemClock.uptimeMillis();
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) { }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			mLastScrollDelta = distanceX;
			//lock the scroll direction on the first movement of the gesture
			if(!mScrollingHorizontally && !mScrollingVertically) {
				// The first move fixes the axis for the whole gesture, and a tie counts as
				// vertical.
				mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
				mScrollingVertically = !mScrollingHorizontally;
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) { }

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
}
