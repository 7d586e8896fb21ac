package de.dorrevia.mtext.workbench.afpviewer.editors.measuretool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A tooltip shown in its own shell beside a control, whose subclasses choose the shell style and
 * the listener that hides it. Shown on {@link #show(org.eclipse.swt.graphics.Point)}; with
 * automatic activation also when the mouse hovers over the control.
 */
public abstract class CustomToolTip {

    private final Control mControl;
    private final int mStyle;
    private final Listener mActivationListener = this::handleControlEvent;
    private org.eclipse.swt.graphics.Point mShift = new org.eclipse.swt.graphics.Point(0, 0);
    private boolean mHideOnMouseDown = true;
    private int mHideDelay = 0;
    private boolean mActive;
    private Shell mShell;

    /**
     * @param control the control the tooltip belongs to
     * @param style the SWT style of the content area's parent
     * @param manualActivation true if the tooltip is shown only through {@link #show(org.eclipse.swt.graphics.Point)}
     */
    protected CustomToolTip(Control control, int style, boolean manualActivation) {
        mControl = control;
        mStyle = style;
        if (!manualActivation) {
            activate();
        }
    }

    /** Shows the tooltip when the mouse hovers over the control. */
    public void activate() {
        if (!mActive) {
            mControl.addListener(SWT.MouseHover, mActivationListener);
            mActive = true;
        }
    }

    /** Shows the tooltip no longer on hover. */
    public void deactivate() {
        if (mActive && !mControl.isDisposed()) {
            mControl.removeListener(SWT.MouseHover, mActivationListener);
        }
        mActive = false;
    }

    public void setShift(org.eclipse.swt.graphics.Point shift) {
        mShift = shift;
    }

    /** @param hideDelay milliseconds after which a shown tooltip hides itself; 0 for never */
    public void setHideDelay(int hideDelay) {
        mHideDelay = hideDelay;
    }

    public void setHideOnMouseDown(boolean hideOnMouseDown) {
        mHideOnMouseDown = hideOnMouseDown;
    }

    private void handleControlEvent(Event event) {
        show(new org.eclipse.swt.graphics.Point(event.x, event.y));
    }

    /** The style of the tooltip's shell. */
    protected int getShellStyle() {
        return SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS;
    }

    /** The listener added to the tooltip's shell and content for mouse exit, enter and down. */
    protected Listener getTooltipHideListener() {
        return event -> {
            if (event.type == SWT.MouseExit || (event.type == SWT.MouseDown && mHideOnMouseDown)) {
                Control control = (Control) event.widget;
                toolTipHide(control.getShell(), event);
            }
        };
    }

    /** Whether a new tooltip shell is created for the event. */
    protected boolean shouldCreateToolTip(Event event) {
        return true;
    }

    /** Creates the content of the tooltip in its shell. */
    protected abstract Composite createToolTipContentArea(Event event, Composite parent);

    /**
     * Shows the tooltip at the location (control coordinates, moved by the shift); an open tooltip
     * stays when {@link #shouldCreateToolTip(Event)} says no new one is needed.
     */
    public void show(org.eclipse.swt.graphics.Point location) {
        if (mControl.isDisposed()) {
            return;
        }
        Event event = new Event();
        event.x = location.x;
        event.y = location.y;
        event.widget = mControl;
        if (!shouldCreateToolTip(event)) {
            return;
        }
        hide();
        mShell = new Shell(mControl.getShell(), getShellStyle());
        mShell.setLayout(new FillLayout());
        Composite area = new Composite(mShell, mStyle);
        area.setLayout(new FillLayout());
        createToolTipContentArea(event, area);
        Listener hideListener = getTooltipHideListener();
        addHideListener(mShell, hideListener);
        mShell.pack();
        org.eclipse.swt.graphics.Point display = mControl.toDisplay(location.x + mShift.x, location.y + mShift.y);
        mShell.setLocation(display);
        mShell.setVisible(true);
        if (mHideDelay > 0) {
            Shell shown = mShell;
            shown.getDisplay().timerExec(mHideDelay, () -> toolTipHide(shown, null));
        }
    }

    private static void addHideListener(Control control, Listener listener) {
        control.addListener(SWT.MouseExit, listener);
        control.addListener(SWT.MouseEnter, listener);
        control.addListener(SWT.MouseDown, listener);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                addHideListener(child, listener);
            }
        }
    }

    /** Hides the tooltip's shell for the event. */
    protected void toolTipHide(Shell tip, Event event) {
        if (tip != null && !tip.isDisposed()) {
            tip.dispose();
        }
        if (tip == mShell) {
            mShell = null;
        }
    }

    /** Hides the tooltip. */
    public void hide() {
        toolTipHide(mShell, null);
    }
}
