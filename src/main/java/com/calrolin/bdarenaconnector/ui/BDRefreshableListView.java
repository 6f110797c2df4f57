/*
 * Turns the list into a pull-to-refresh list whose header is list position 0 and whose height
 * follows the finger. onInterceptTouchEvent records the drag origin and the header height on each
 * down event. While the list is at its top, dispatchTouchEvent resizes the header by half the drag
 * distance, and setHeaderHeight flips the arrow and label when the height crosses the full header
 * height. On release, onTouchEvent either starts a refresh, which calls the listener, or collapses
 * the header. mHandler messages shrink the header step by step to its resting height, and
 * completeRefreshing collapses it to zero.
 */
package com.calrolin.bdarenaconnector.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDRefreshableListView extends ListView {

    /**
     * Constants
     */
    private static final int HEADER_HEIGHT_DP  = 62;

    /**
     * Message codes for mHandler: NORMAL settles the header at zero height, REFRESH at the full
     * header height.
     */
    private static final int NORMAL  = 1;
    private static final int REFRESH = 0;

    /**
     * Views & Animations
     */
    private View mHeaderContainer = null;
    /**
     * Inner view inside the container; its top margin is shifted so it slides into view as the
     * container grows.
     */
    private View mHeaderView      = null;
    private ImageView mArrow        = null;
    private ProgressBar mProgress     = null;
    private TextView mText         = null;

    /**
     * Both animations run 250 ms and end at 0 degrees; each is started just before rotateArrow
     * swaps in a bitmap turned by 180 degrees, so it plays from the old arrow direction to the new
     * one.
     */
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;

    /**
     * Coordinates & Internal States
     */
    private float mY               = 0f;
    /**
     * mY is the y of the last down event and the origin of the drag; mHistoricalY is the y of the
     * previous move and is compared against to tell the drag direction.
     */
    private float mHistoricalY     = 0f;
    /**
     * Top of the first child, recorded on every move by onTouchEvent.
     */
    private int mHistoricalTop    = 0;
    /**
     * Container height at the last down event; drag offsets are added to it.
     */
    private int mInitialHeight    = 0;
    /**
     * Set once a scroll-up has rewritten a move into a down event, so that rewrite happens at most
     * once per gesture; cleared on release and when pulling down again.
     */
    private boolean mFlag            = false;

    /**
     * True once the header has been pulled past mHeaderHeight; on release it decides whether a
     * refresh starts.
     */
    private boolean mArrowUp         = false;
    private boolean mIsRefreshing    = false;

    /**
     * Variables
     */
    private int mHeaderHeight;

    /**
     * Listener
     */
    private OnRefreshListener mListener;

    /**
     * Constructor
     *
     * @param context The context for the view
     */
    public BDRefreshableListView(Context context) {
        super(context);

        initialize();
    }

    /**
     * Constructor
     *
     * @param context The context for the view
     * @param attrs The attributes for the view
     */
    public BDRefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor
     *
     * @param context The context for the view
     * @param attrs The attributes for the view
     * @param defStyleAttr Style Attributes
     */
    public BDRefreshableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Initialize the Refreshable ListView
     */
    private void initialize(){
        /**
         * Creation of the animations
         */
        mFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        /**
         * Creation of the header views
         */
        int resId = this.getResources().getIdentifier("bdarenaconnector_refreshable_list_header", "layout", getContext().getPackageName());

        // The layout, ids and strings are looked up by name in the host app's package at runtime,
        // so the app's resources must define them under these names.
        mHeaderContainer = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        resId = this.getResources().getIdentifier("refreshable_list_header", "id", getContext().getPackageName());
        mHeaderView      = (View) mHeaderContainer.findViewById(resId);
        resId = this.getResources().getIdentifier("refreshable_list_arrow", "id", getContext().getPackageName());
        mArrow           = (ImageView) mHeaderContainer.findViewById(resId);
        resId = this.getResources().getIdentifier("refreshable_list_progress", "id", getContext().getPackageName());
        mProgress        = (ProgressBar) mHeaderContainer.findViewById(resId);
        resId = this.getResources().getIdentifier("refreshable_list_text", "id", getContext().getPackageName());
        mText            = (TextView) mHeaderContainer.findViewById(resId);
        mText.setTypeface(BDArenaUISettings.getNormalTypeface());

        // Adding the container makes it list position 0, which is why performItemClick shifts
        // positions by one.
        this.addHeaderView(mHeaderContainer);

        mHeaderHeight = (int) (HEADER_HEIGHT_DP * getContext().getResources().getDisplayMetrics().density);
        // Starts collapsed; a height of 0 also hides the inner header view.
        setHeaderHeight(0);
    }

    /**
     * Rotate the arrow to 180 degrees
     */
    private void rotateArrow(){
        // Draws the current arrow drawable into a new bitmap of its intrinsic size, turned 180
        // degrees about its center, and shows that bitmap; each call flips the arrow again, so
        // calls alternate between the two directions.
        Drawable arrow = mArrow.getDrawable();

        Bitmap mutableBitmap = Bitmap.createBitmap(arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.save();
        canvas.rotate(180, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        arrow.draw(canvas);
        canvas.restore();

        mArrow.setImageBitmap(mutableBitmap);
    }

    /**
     * Set the header height
     *
     * @param height The height of the header
     */
    private void setHeaderHeight(int height){
        // Heights of 0 or 1 count as collapsed and hide the inner view.
        if(height <= 1){
            mHeaderView.setVisibility(View.GONE);
        }else{
            mHeaderView.setVisibility(View.VISIBLE);
        }

        /**
         * Set the height of the entire container
         */
        AbsListView.LayoutParams containerParams = (AbsListView.LayoutParams) mHeaderContainer.getLayoutParams();
        if(containerParams == null){
            containerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        containerParams.height = height;
        mHeaderContainer.setLayoutParams(containerParams);

        /**
         * Relocate the header view
         */
        LinearLayout.LayoutParams headerViewParams = (LinearLayout.LayoutParams)mHeaderView.getLayoutParams();
        if(headerViewParams == null){
            headerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // A negative top margin pulls the inner view up so only its bottom part shows: with
        // mHeaderHeight 124 and height 50 the margin is -74; past 124 the margin turns positive
        // and the extra space shows above the view.
        headerViewParams.topMargin = -mHeaderHeight + height;
        mHeaderView.setLayoutParams(headerViewParams);

        /**
         * Do not perform animation if already refreshing
         */
        if(mIsRefreshing == false){
            // Arrow and label change only when the height crosses mHeaderHeight, and mArrowUp
            // makes each change fire once per crossing; a height exactly equal to mHeaderHeight
            // leaves the state as it is.
            if(height > mHeaderHeight && !mArrowUp){
                mArrow.startAnimation(mFlipAnimation);

                int resId = this.getResources().getIdentifier("pull_to_refresh_release_label", "string", getContext().getPackageName());

                mText.setText(getContext().getResources().getString(resId));

                rotateArrow();

                mArrowUp = true;
            }else if(height < mHeaderHeight && mArrowUp){
                mArrow.startAnimation(mReverseFlipAnimation);

                int resId = this.getResources().getIdentifier("pull_to_refresh_pull_label", "string", getContext().getPackageName());

                mText.setText(getContext().getResources().getString(resId));

                rotateArrow();

                mArrowUp = false;
            }
        }
    }

    /**
     * Start refreshing the data
     */
    private void startRefreshing(){
        // mIsRefreshing is set before the listener runs, so setHeaderHeight stops toggling the
        // arrow and label while the header settles at full height.
        mArrow.setVisibility(INVISIBLE);
        int resId = this.getResources().getIdentifier("pull_to_refresh_refreshing_label", "string", getContext().getPackageName());
        mText.setText(getContext().getResources().getString(resId));
        mIsRefreshing = true;

        if(mListener != null){
            // The listener runs synchronously here and is expected to call completeRefreshing when
            // its work ends.
            mListener.onRefresh(this);
        }
    }

    /**
     * Finish the refresh
     */
    public void completeRefreshing(){
        mProgress.setVisibility(INVISIBLE);
        mArrow.setVisibility(VISIBLE);

        // Queues the collapse from full height to zero; the messages are handled after this method
        // returns, when mIsRefreshing is already false, so the first step below full height flips
        // the arrow back and restores the pull label.
        mHandler.sendMessage(mHandler.obtainMessage(NORMAL, mHeaderHeight, 0));

        mIsRefreshing = false;
        this.invalidateViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only moves made while the first list position is visible can resize the header.
        if(e.getAction() == MotionEvent.ACTION_MOVE){
            if(this.getFirstVisiblePosition() == 0){
                float dY  = e.getY() - mHistoricalY;
                // The header grows by half the finger distance from the down point: a 100 px drag
                // adds 50 px to mInitialHeight, and the result is clamped at 0.
                int oY  = (int) (e.getY() - mY) / 2;

                int modifiedHeight = mInitialHeight + oY;

                if(modifiedHeight < 0){
                    modifiedHeight = 0;
                }

                // Within the system touch slop, a move only updates mHistoricalY.
                if(Math.abs(mY - e.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()){
                    if(dY > 0){//scroll down
                        // Pulling down while the first child sits flush at the top resizes the
                        // header and turns the event into a cancel, so the list neither scrolls
                        // nor keeps a pressed item.
                        if(this.getChildAt(0).getTop() == 0){
                            int i = mHistoricalTop;
                            setHeaderHeight(modifiedHeight);
                            e.setAction(MotionEvent.ACTION_CANCEL);
                            mFlag = false;
                        }
                    }else if(dY < 0){//scroll up
                        // Pushing up shrinks the header; once the second child reaches the top,
                        // the move is rewritten once as a down event, so the list begins its own
                        // scroll from this point.
                        if(this.getChildAt(0).getTop() == 0){
                            setHeaderHeight(modifiedHeight);

                            if(this.getChildAt(1) != null){
                                if(this.getChildAt(1).getTop() <= 1){
                                    if(!mFlag){
                                        e.setAction(MotionEvent.ACTION_DOWN);
                                        mFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }

                mHistoricalY = e.getY();
            }
        }

        // Any exception thrown by the list's own dispatch is swallowed and the event is reported
        // as not handled.
        try{
            return super.dispatchTouchEvent(e);
        }catch (Exception exp){
            return false;
        }
    }

    /**
     * Animates the header height step by step down to its target:
     * the full header height while refreshing, zero otherwise.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // arg1 carries the current height; it is applied and the next height is queued one tenth
        // of the remaining distance closer, or 1 px closer when that tenth rounds to 0. Toward 0
        // from 100: 100, 90, 81, 73, and so on, then 1 px steps down to 0; the following message
        // holds -1, which is below the target and ends the chain. A message that starts below its
        // target does nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int targetHeight;

            if(msg.what == REFRESH){
                targetHeight = mHeaderHeight;
            }else{
                targetHeight = 0;
            }

            if(msg.arg1 >= targetHeight){
                setHeaderHeight(msg.arg1);

                int delta = (msg.arg1 - targetHeight) / 10;

                if(delta == 0){
                    mHandler.sendMessage(mHandler.obtainMessage(msg.what, msg.arg1 - 1, 0));
                }else{
                    mHandler.sendMessage(mHandler.obtainMessage(msg.what, msg.arg1 - delta, 0));
                }
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A new touch stops any running header animation and records the drag origin and the
        // current header height.
        if(e.getAction() == MotionEvent.ACTION_DOWN){
            mHandler.removeMessages(REFRESH);
            mHandler.removeMessages(NORMAL);

            mY = mHistoricalY = e.getY();

            if(mHeaderContainer.getLayoutParams() != null){
                mInitialHeight = mHeaderContainer.getLayoutParams().height;
            }
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                // On release past the threshold a refresh starts and the header settles at full
                // height; otherwise it collapses if the list is at its top. While a refresh is
                // already running it settles at full height. Each start height uses the same
                // half-distance formula as the drag.
                if(!mIsRefreshing){
                    if(mArrowUp){
                        startRefreshing();
                        mHandler.sendMessage(mHandler.obtainMessage(REFRESH, ((int) (e.getY() - mY)/2) + mInitialHeight, 0));
                    }else if(this.getChildAt(0).getTop() == 0){
                        mHandler.sendMessage(mHandler.obtainMessage(NORMAL, ((int) (e.getY() - mY)/2) + mInitialHeight, 0));
                    }
                }else{
                    mHandler.sendMessage(mHandler.obtainMessage(REFRESH, ((int) (e.getY() - mY)/2) + mInitialHeight, 0));
                }
                mFlag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Falls through to default, which does nothing more.
                mHistoricalTop = this.getChildAt(0).getTop();
            default:
                break;
        }

        return super.onTouchEvent(e);
    }

    @Override
    public boolean performItemClick(View view, int pos, long id) {
        // Position 0 is the header, so clicks on it are consumed; later positions are passed on
        // reduced by one, so they count from the first row below the header.
        if(pos == 0){
            return true;
        }else{
            return super.performItemClick(view, pos-1, id);
        }
    }

    /**
     * From here on we have the interfaces needed to provide a generic refresh method
     */
    public interface OnRefreshListener {
        /**
         * Called from startRefreshing when the user releases past the threshold.
         */
        void onRefresh(BDRefreshableListView view);
    }

    public void setOnRefreshListener(OnRefreshListener listener){
        this.mListener = listener;
    }
}
