/*
 * Watches one view's visible share. startWatching hooks the watcher into the view tree observer's
 * layout, pre-draw and scroll callbacks, and each callback recomputes viewability but calls the
 * listener only when the result flips. The viewable flag is the state they share; it starts false,
 * so the first notice is always a true. stopWatching unhooks the callbacks, and the watching flag
 * makes a second start or stop do nothing.
 */
package com.pelvatix.ads.support.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Follows a view through its view tree's layout, draw and scroll events and tells its listener
 * when the view's visible share crosses the minimum percentage, either way.
 */
public class ViewabilityWatcher implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnScrollChangedListener {
    private final View view;
    private final ViewabilityListener listener;
    /**
     * Defaults to 0, which makes any shown view with a visible rect and a nonzero area viewable.
     */
    private int minViewabilityPercent;
    private boolean viewable;
    private boolean watching;

    public ViewabilityWatcher(View view, ViewabilityListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void setMinViewabilityPercent(int minViewabilityPercent) {
        this.minViewabilityPercent = minViewabilityPercent;
    }

    public void startWatching() {
        if (watching) {
            return;
        }
        watching = true;
        // A detached view's observer is merged into its window's when the view is attached
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        observer.addOnPreDrawListener(this);
        observer.addOnScrollChangedListener(this);
        // Checks at once, so a view already on screen is reported without waiting for the next
        // layout or draw.
        checkViewability();
    }

    public void stopWatching() {
        if (!watching) {
            return;
        }
        watching = false;
        ViewTreeObserver observer = view.getViewTreeObserver();
        // A dead observer throws on removal, so removal is only tried on a live one.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
            observer.removeOnPreDrawListener(this);
            observer.removeOnScrollChangedListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        checkViewability();
    }

    @Override
    public boolean onPreDraw() {
        checkViewability();
        // Returning true lets the draw go on; the watcher only observes.
        return true;
    }

    @Override
    public void onScrollChanged() {
        checkViewability();
    }

    private void checkViewability() {
        Rect visibleRect = new Rect();
        // Long math keeps width times height, and the percentage products below, from overflowing
        // int.
        long area = (long) view.getWidth() * view.getHeight();
        // Example: a 200x100 view with 200x60 visible at 50 percent gives 100*12000 = 1,200,000 >=
        // 50*20000 = 1,000,000, so it is viewable; a zero-area view is never viewable.
        boolean nowViewable = view.isShown() && view.getGlobalVisibleRect(visibleRect) && area > 0
                && 100L * visibleRect.width() * visibleRect.height() >= minViewabilityPercent * area;
        if (nowViewable != viewable) {
            viewable = nowViewable;
            listener.onViewableChanged(viewable);
        }
    }

    public interface ViewabilityListener {
        void onViewableChanged(boolean viewable);
    }
}
