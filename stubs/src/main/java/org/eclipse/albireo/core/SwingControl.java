package org.eclipse.albireo.core;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JComponent;

import org.eclipse.albireo.internal.FocusHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * STAND-IN for SwingControl of the Albireo SWT/AWT bridge, which no registry serves (see
 * shared/DEPENDENCIES.md), written from the workbench's callers. It shows a Swing component in
 * SWT: an EMBEDDED child composite fills this control and carries an AWT frame (SWT_AWT). The
 * component is created on the AWT event thread, where afterComponentCreatedAWTThread then runs;
 * afterwards the layout ancestor is laid out again. SWT focus given to this control goes to the
 * embedded composite and from there into the Swing component (see FocusHandler).
 */
public abstract class SwingControl extends Composite {

    private final Composite mEmbedded;

    private final Frame mFrame;

    public SwingControl(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        mEmbedded = new Composite(this, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        mFrame = SWT_AWT.new_Frame(mEmbedded);
        final Display display = getDisplay();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JComponent component = createSwingComponent();
                if (component == null) {
                    return;
                }
                mFrame.setLayout(new BorderLayout());
                mFrame.add(component, BorderLayout.CENTER);
                mFrame.validate();
                afterComponentCreatedAWTThread();
                if (!display.isDisposed()) {
                    display.asyncExec(new Runnable() {
                        public void run() {
                            if (!isDisposed()) {
                                new FocusHandler(mEmbedded, mFrame);
                                getLayoutAncestor().layout(true, true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the Swing component to show; called on the AWT event thread. Null shows nothing.
     */
    protected abstract JComponent createSwingComponent();

    /**
     * The composite that is laid out again once the Swing component exists.
     */
    public abstract Composite getLayoutAncestor();

    /**
     * Called on the AWT event thread right after the Swing component has been added.
     */
    protected void afterComponentCreatedAWTThread() {
    }

    /**
     * Gives SWT focus to the embedded composite, which passes it on to the Swing component.
     */
    @Override
    public boolean forceFocus() {
        checkWidget();
        return mEmbedded.isDisposed() ? super.forceFocus() : mEmbedded.forceFocus();
    }

    /**
     * Goes through forceFocus, so a subclass that refuses focus there refuses it here too.
     */
    @Override
    public boolean setFocus() {
        checkWidget();
        return forceFocus();
    }
}
