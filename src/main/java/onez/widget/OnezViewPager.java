/*
 * A ViewPager whose swiping can be turned off, and which lets its parent intercept multi-touch
 * gestures even after a child has asked it not to.
 */
package onez.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OnezViewPager extends ViewPager {
    /**
     * When false, both touch handlers return false, so swipes neither change pages nor get
     * intercepted; child views still receive their events.
     */
    private boolean isCanScroll = true ;

    public OnezViewPager(Context context) {
        super(context);
    }

    public OnezViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isCanScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.isCanScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    public boolean isScrollble() {
        return isCanScroll;
    }

    public void setScrollble(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }


    /**
     * Last value passed to requestDisallowInterceptTouchEvent, including the calls made inside
     * dispatchTouchEvent.
     */
    private boolean mIsDisallowIntercept = false;

    /**
     * 记录当前是否禁止父容器拦截触摸事件
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * 多点触摸时临时允许拦截，分发完成后恢复禁止拦截
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The two calls below go through the override, so the flag is true again once the dispatch
        // returns.
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
