/*
 * Base for SWT dialogs that show a DialogUI in a Shell. The style bits are worked out once in the
 * constructor from the DialogUI's modal, resizable and closable flags, which is why the matching
 * apply methods do nothing. show builds the shell lazily: build creates it, hooks disposal to the
 * hide event and calls initUI; init centres it; then it is opened and the show event fires. hide
 * disposes the shell, so the next show builds a fresh one.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import de.dorrevia.mtext.tonic.swt.controls.IconManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractDialogAdapter;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

abstract class AbstractDialogWidgetAdapter extends AbstractDialogAdapter {

    private final Class mResourceAccessor;
    private final Shell mParent;
    private final int mStyle;
    private Shell mDialog;

    protected AbstractDialogWidgetAdapter(DialogUI dialogUI, Shell parent, int style, Class resourceAccessor) {
        super(dialogUI);
        mParent = parent;
        // The style is fixed here; later changes to these DialogUI flags do not affect a shell
        // already built or rebuilt.
        mStyle = computeStyle(getDialogUI(), style);
        mResourceAccessor = resourceAccessor;
    }

    private int computeStyle(DialogUI dialogUI, int style) {
        if (dialogUI.isModal())
            style |= SWT.APPLICATION_MODAL;
        if (dialogUI.isResizable())
            style |= SWT.RESIZE;
        if (dialogUI.isClosable())
            style |= SWT.CLOSE;
        return style;
    }

    protected Shell getDialog() {
        return mDialog;
    }

    protected Shell getParent() {
        return mParent;
    }

    protected Class getResourceAccessor() {
        return mResourceAccessor;
    }

    Image getImageResource(String path) {
        // A null path returns null without asking the icon manager.
        return path == null ? null : IconManager.getInstance().getImage(mResourceAccessor, path);
    }

    @Override
    protected void applyTitle(String title) {
        // Valid only after build has created the shell.
        mDialog.setText(title);
    }

    @Override
    protected void applyModal(boolean modal) {
    }

    @Override
    protected void applyResizable(boolean resizable) {
    }

    @Override
    protected void applyClosable(boolean closable) {
    }

    protected void applyParameter(Object parameter) {
    }

    @Override
    protected void build() {
        mDialog = new Shell(getParent(), mStyle);

        // Fires the hide event on every disposal, whether from hide or from the user closing the
        // window.
        mDialog.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                fireDialogHide();
            }
        });

        initUI();
    }

    @Override
    protected void init() {
        setLocation();
    }

    protected void setLocation() {
        // center the dialog over its parent
        Rectangle parentBounds = getParent().getBounds();
        Rectangle shellBounds = mDialog.getBounds();
        // Example: parent at x = 100 with width 800 and shell width 400 gives x = 100 + 200 = 300.
        mDialog.setLocation(parentBounds.x + (parentBounds.width - shellBounds.width) / 2, parentBounds.y + (parentBounds.height - shellBounds.height) / 2);
    }

    @Override
    protected void show() {
        // Builds anew when the dialog was never shown or was disposed by hide or close. Otherwise
        // it re-runs init and brings the open shell to the front without a new show event.
        if (mDialog == null || mDialog.isDisposed()) {
            build();
            init();
            mDialog.open();
            fireDialogShow();
        } else {
            init();
            mDialog.forceActive();
        }
    }

    @Override
    protected void hide() {
        if (mDialog != null && !mDialog.isDisposed()) {
            mDialog.setVisible(false);
            // Disposing triggers the dispose listener, which fires the hide event.
            mDialog.dispose();
        }
    }
}
