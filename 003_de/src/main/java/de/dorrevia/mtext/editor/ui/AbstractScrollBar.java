/*
 * Holds a scroll bar's position and range. After each move it clamps the position and reports it
 * first to the ScrollBarTarget, then to the registered listeners. Line and page step sizes come
 * from the target for this bar's orientation. Subclasses supply visibility, width and the reaction
 * to range changes.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.view.ScrollBarListener;
import de.dorrevia.mtext.editor.view.ScrollBarTarget;
import de.dorrevia.mtext.editor.view.Scrollbar;

import java.util.ArrayList;

/**
 * Base implementation of a scroll bar. Position changes are forwarded to the target and the scroll listeners.
 */
public abstract class AbstractScrollBar implements Scrollbar {

    private ScrollBarTarget mTarget;
    /**
     * Raw list that is created on the first addScrollListener; null means no listener was ever
     * added.
     */
    private ArrayList mScrollListeners;
    private int mVisibleAmount;
    private int mPosition;
    private int mFrom;
    private int mTo;
    Orientation mOrientation;

    AbstractScrollBar(Orientation orientation, ScrollBarTarget target) {
        mOrientation = orientation;
        mTarget = target;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(int value) {
        // An equal value skips clamping and notification. The value is compared before clamping,
        // so with range 0..100 and position 100, setPosition(150) still notifies, with the
        // position clamped back to 100.
        if (this.mPosition != value) {
            this.mPosition = value;
            checkRange();
            positionChanged();
        }
    }

    @Override
    public void setRange(int from, int to) {
        // A range without a visible amount uses 1.
        setRange(from, to, 1);
    }

    @Override
    public void setRange(int from, int to, int visibleAmount) {
        // Changing the range does not clamp the current position; that waits until the next move.
        if (from != this.mFrom || to != this.mTo || visibleAmount != mVisibleAmount) {
            mVisibleAmount = visibleAmount;
            this.mFrom = from;
            this.mTo = to;
            rangeChanged();
        }
    }

    private void checkRange() {
        // The lower bound is applied first and the upper bound second, so if from exceeds to the
        // position ends at to.
        if (mPosition < mFrom) {
            mPosition = mFrom;
        }

        if (mPosition > mTo) {
            mPosition = mTo;
        }
    }

    protected int getLineIncrement() {
        return mTarget.getLineSize(mOrientation);
    }

    protected int getBlockIncrement() {
        int result = getPageIncrement();
        // Falls back to three lines when the target reports no page size; for example, page size 0
        // and line size 20 give 60.
        return result > 0 ? result : 3 * getLineIncrement();
    }

    protected int getPageIncrement() {
        return mTarget.getPageSize(mOrientation);
    }

    @Override
    public void stepUp(int count) {
        // Example: position 50, line size 20, count 3 gives -10, which is clamped to 0 for range
        // 0..100.
        mPosition -= (getLineIncrement() * count);
        checkRange();
        positionChanged();
    }

    @Override
    public void stepDown(int count) {
        mPosition += (getLineIncrement() * count);
        checkRange();
        positionChanged();
    }

    @Override
    public void pageUp(int count) {
        mPosition -= (getPageIncrement() * count);
        checkRange();
        positionChanged();
    }

    @Override
    public void pageDown(int count) {
        mPosition += (getPageIncrement() * count);
        checkRange();
        positionChanged();
    }

    @Override
    public void home() {
        // home and end set the bound directly without checkRange, and they notify even when the
        // position did not change.
        mPosition = mFrom;
        positionChanged();
    }

    @Override
    public void end() {
        mPosition = mTo;
        positionChanged();
    }

    void positionChanged() {
        mTarget.moveTo(mOrientation, mPosition);
        notifyScrollListeners();
    }

    abstract void rangeChanged();

    /**
     * @return The visible state.
     */
    public abstract boolean isVisible();

    /**
     * @param visible The visible state.
     */
    public abstract void setVisible(boolean visible);

    void addScrollListener(ScrollBarListener listener) {
        if (mScrollListeners == null) {
            mScrollListeners = new ArrayList();
        }
        mScrollListeners.add(listener);
    }

    void removeScrollListener(ScrollBarListener listener) {
        if (mScrollListeners != null) {
            mScrollListeners.remove(listener);
        }
    }

    private void notifyScrollListeners() {
        if (mScrollListeners != null) {
            // The size is read once, so a listener added during notification is not called in this
            // round.
            int count = mScrollListeners.size();
            for (int i = 0; i < count; i++) {
                ScrollBarListener l = (ScrollBarListener) mScrollListeners.get(i);
                l.moveTo(mOrientation, mPosition);
            }
        }
    }

    @Override
    public int getRangeFrom() {
        return mFrom;
    }

    @Override
    public int getRangeTo() {
        return mTo;
    }

    /**
     * @return Returns the visibleAmount.
     */
    public int getVisibleAmount() {
        // Values below 1, including the default 0, are reported as 1.
        return mVisibleAmount < 1 ? 1 : mVisibleAmount;
    }

    void dispose() {
        // After dispose the bar must not move or ask for step sizes, because those calls use the
        // target.
        mTarget = null;
        if (mScrollListeners != null) {
            mScrollListeners.clear();
        }
    }

    /**
     * @return The scroll bar width.
     */
    public abstract int getScrollbarWidth();

}
