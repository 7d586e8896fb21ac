/*
 * Lets the user choose which content hub caches to refresh and sends that request to the server
 * behind each visited descriptor. execute opens ContentHubRefreshCachesDialog and calls
 * refreshContentHubCaches only when the dialog returns OK. It passes the two checkbox choices, git
 * mirrors first and reference search second. The dialog copies its checkbox states into plain
 * fields when a button is pressed, so the handler can read them after the dialog has closed.
 * Failures are logged and rethrown as ExecutionException.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ContentHubRefreshCachesHandler extends ServerConfigHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        final ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {

            @Override
            public void visit(final boolean editorSelection, final IServerDescriptor descriptor) throws ExecutionException {
                try {
                    final Shell shell = HandlerUtil.getActiveShell(event);

                    ContentHubRefreshCachesDialog dialog = new ContentHubRefreshCachesDialog(shell);
                    int dialogResult = dialog.open();

                    // open returns the code set in buttonPressed. Refresh is created with OK_ID,
                    // which equals Dialog.OK, so Cancel or closing the window skips the server
                    // call.
                    if (dialogResult != Dialog.OK) {
                        return;
                    }

                    final MTextActivationServer mtext = (MTextActivationServer) descriptor.getMText();
                    // Only the activation server implementation provides the refresh call; other
                    // implementations are skipped without any message.
                    if (mtext instanceof MTextActivationServerImpl) {
                        final MTextActivationServerImpl mtextActivationServerImpl = (MTextActivationServerImpl) mtext;
                        // Both flags may be false, in which case the request is still sent, with
                        // both set to false.
                        mtextActivationServerImpl.refreshContentHubCaches(dialog.shouldRefreshGitMirrors(), dialog.shouldRefreshRefSearchCache());
                    }
                } catch (Exception e) {
                    // Any exception from the dialog or the server call is logged and then rethrown
                    // to the command framework.
                    ControlCenterPlugin.logError(ContentHubRefreshCachesHandler.class, "Content Hub cache refresh failed", e);
                    throw new ExecutionException("Content Hub cache refresh failed", e);
                }
            }
        };
        run(event, visitor);
        return null;
    }

    /**
     * Returns CONNECTED to the base handler, as the dump handler does.
     */
    @Override
    IServerDescriptor.ServerState getEnabledState() {
        return IServerDescriptor.ServerState.CONNECTED;
    }

    /**
     * Dialog with two checkboxes: the git mirrors box, followed by a wrapped explanatory label,
     * and then the reference search box. The checkbox widgets are only usable while the shell is
     * open, which is why their selections are mirrored into boolean fields.
     */
    public class ContentHubRefreshCachesDialog extends Dialog {

        /**
         * Fixed dialog width in pixels; getInitialSize also uses it as the wrap width when it
         * measures the mirror message.
         */
        private static final int DIALOG_WIDTH = 500;

        private Button mRefreshRefSearchCacheCheckbox;

        private Button mRefreshGitMirrorsCheckbox;

        /**
         * Copy of the checkbox state taken in buttonPressed; it stays false until a button is
         * pressed.
         */
        private boolean mRefreshRefSearchCache;

        private boolean mRefreshGitMirrors;

        /**
         * Kept as a field so that getInitialSize can measure its wrapped height.
         */
        private Label mRefreshGitMirrorsMessage;

        /**
         * Dialog asking which content hub caches to refresh.
         */
        protected ContentHubRefreshCachesDialog(final Shell parentShell) {
            super(parentShell);
        }

        /*
         * ---------------------------------------------------------------------
         * INTERFACE METHODS
         * ---------------------------------------------------------------------
         */

        @Override
        protected Control createDialogArea(final Composite aParent) {
            final Composite composite = (Composite) super.createDialogArea(aParent);
            composite.setLayoutData(new GridData(SWT.NONE, SWT.NONE, true, false));

            final Label message = new Label(composite, SWT.WRAP);
            message.setText(Messages.getString("ContentHubRefreshCachesHandler.RefreshMessage"));
            message.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            final GridData indentGridData = new GridData(GridData.FILL_HORIZONTAL);
            // Used only by the git mirrors checkbox. The reference search checkbox gets its own
            // GridData with the same indent, because SWT layout data must not be shared between
            // controls.
            indentGridData.verticalIndent = 15;

            mRefreshGitMirrorsCheckbox = new Button(composite, SWT.CHECK);
            mRefreshGitMirrorsCheckbox.setText(Messages.getString("ContentHubRefreshCachesHandler.Button.IncludeMirrors"));
            mRefreshGitMirrorsCheckbox.setLayoutData(indentGridData);

            mRefreshGitMirrorsMessage = new Label(composite, SWT.WRAP);
            mRefreshGitMirrorsMessage.setText(Messages.getString("ContentHubRefreshCachesHandler.RefreshGitMirrors"));
            GridData refreshMirrorsLayoutData = new GridData(GridData.FILL_HORIZONTAL);
            // Indents the explanation by 17 pixels so it reads as belonging to the checkbox above
            // it.
            refreshMirrorsLayoutData.horizontalIndent = 17;
            mRefreshGitMirrorsMessage.setLayoutData(refreshMirrorsLayoutData);

            mRefreshRefSearchCacheCheckbox = new Button(composite, SWT.CHECK);
            mRefreshRefSearchCacheCheckbox.setText(Messages.getString("ContentHubRefreshCachesHandler.Button.IncludeRefSearch"));
            final GridData refSearchGridData = new GridData(GridData.FILL_HORIZONTAL);
            refSearchGridData.verticalIndent = 15;
            mRefreshRefSearchCacheCheckbox.setLayoutData(refSearchGridData);

            // resize the dialog width based on the actually needed space
            composite.pack();

            return composite;
        }

        public boolean shouldRefreshRefSearchCache() {
            return mRefreshRefSearchCache;
        }

        public boolean shouldRefreshGitMirrors() {
            return mRefreshGitMirrors;
        }

        @Override
        protected void createButtonsForButtonBar(final Composite parent) {
            this.createButton(parent, IDialogConstants.OK_ID, Messages.getString("ContentHubRefreshCachesHandler.Button.Refresh"), true);
            this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        @Override
        protected void buttonPressed(final int buttonId) {
            // The states are read here, before close disposes the widgets. The null checks leave a
            // flag false if the dialog area was never created. This also runs for Cancel, but the
            // handler ignores the flags in that case.
            mRefreshRefSearchCache = mRefreshRefSearchCacheCheckbox != null && mRefreshRefSearchCacheCheckbox.getSelection();
            mRefreshGitMirrors = mRefreshGitMirrorsCheckbox != null && mRefreshGitMirrorsCheckbox.getSelection();

            // Sets the value that open returns to the handler.
            this.setReturnCode(buttonId);
            this.close();
        }

        @Override
        protected void configureShell(final Shell aNewShell) {
            super.configureShell(aNewShell);
            aNewShell.setText(Messages.getString("ContentHubRefreshCachesHandler.RefreshTitle"));
            aNewShell.setLayout(new GridLayout(1, false));
        }

        @Override
        protected Point getInitialSize() {
            // the width is fixed; the height of the wrapped mirror message at that width
            // is added to the default height
            final Point size = super.getInitialSize();

            // Height the label needs when wrapped at DIALOG_WIDTH. For example, with a default
            // size of 400 by 250 and a message that wraps to 60 pixels at width 500, the initial
            // size becomes 500 by 310.
            Point refreshMirrorsMessageSize = mRefreshGitMirrorsMessage.computeSize(DIALOG_WIDTH, SWT.DEFAULT);

            size.x = DIALOG_WIDTH;
            size.y += refreshMirrorsMessageSize.y;

            return size;
        }
    }

}
