/*
 * Ties a Swing JScrollBar to the scrollbar model from AbstractScrollBar. Changes to the model's
 * range and position are pushed to the component through SwingUIUpdate.modifyUI. User adjustments
 * on the component are turned back into step, page or position calls on the model. After an
 * adjustment, focus is given back to the target component later on the event queue.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.view.ScrollBarTarget;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;
import javax.swing.UIManager;

public class SwingScrollBar extends AbstractScrollBar implements AdjustmentListener {

    JScrollBar mComponent;
    Component mTargetComponent;
    
    /**
     * The block increment is recomputed every time the scrollbar is resized.
     */
    public SwingScrollBar(Scrollbar.Orientation orientation, ScrollBarTarget target, JScrollBar component, Component targetComponent) {
        super(orientation, target);
        mTargetComponent = targetComponent;
        mComponent = component;
        mComponent.addAdjustmentListener(this);
        mComponent.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                mComponent.setBlockIncrement(getBlockIncrement());
            }            
        });
    }

    void rangeChanged() {
        Runnable r = new Runnable() {
            public void run() {
                // The maximum is the range end plus the visible amount, so the thumb can reach
                // getRangeTo. For example, range 0..900 with visible 100 gives a maximum of 1000
                // and a largest value of 900.
                mComponent.setValues(getPosition(), getVisibleAmount(), getRangeFrom(), getVisibleAmount() + getRangeTo());
                mComponent.setUnitIncrement(getLineIncrement());
                mComponent.setBlockIncrement(getBlockIncrement());
            }
        };
        SwingUIUpdate.modifyUI(r, false);
    }

    void positionChanged() {
        super.positionChanged();
        Runnable r = new Runnable() {
            public void run() {
                mComponent.setValue(getPosition());
            }
        };
        SwingUIUpdate.modifyUI(r, false);
    }

    /**
     * Increments map to stepDown and pageDown, decrements to stepUp and pageUp. Only TRACK copies
     * the component's value into the model; other types are ignored.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        switch (e.getAdjustmentType()) {
            case AdjustmentEvent.UNIT_INCREMENT:
                stepDown(1);
                break;
            case AdjustmentEvent.UNIT_DECREMENT:
                stepUp(1);
                break;
            case AdjustmentEvent.BLOCK_DECREMENT:
                pageUp(1);
                break;
            case AdjustmentEvent.BLOCK_INCREMENT:
                pageDown(1);
                break;
            case AdjustmentEvent.TRACK:
                setPosition(e.getValue());
                break;
        }
        // Deferred with invokeLater so focus moves after the current event is handled, and only if
        // focus is inside the scrollbar.
        if (SwingUtil.isFocusOwnerInHierarchy(mComponent) && mTargetComponent != null) {
            Runnable r = new Runnable() {
                public void run() {
                    mTargetComponent.requestFocusInWindow();
                }
            };
            EventQueue.invokeLater(r);
        }
    }

    public boolean isVisible() {
        return mComponent.isVisible();
    }

    public void setVisible(final boolean visible) {
        Runnable r = new Runnable() {
            public void run() {
                mComponent.setVisible(visible);
                Component c = mComponent.getParent();
                if (c != null) {
                    // Validating the parent lets the layout take back or give up the scrollbar's
                    // space.
                    c.validate();
                }
            }
        };
        SwingUIUpdate.modifyUI(r, false);
    }

    void dispose() {
        super.dispose();
        mComponent = null;
        mTargetComponent = null;
    }

    public JScrollBar getComponent() {
        return mComponent;
    }

    public int getScrollbarWidth() {
        // Width from the look and feel, with 16 pixels as the fallback when the key is missing or
        // not positive.
        int scrollBarWidth = UIManager.getInt("ScrollBar.width");
        if (scrollBarWidth <= 0) {
            scrollBarWidth = 16;
        }
        return scrollBarWidth;
    }
}
