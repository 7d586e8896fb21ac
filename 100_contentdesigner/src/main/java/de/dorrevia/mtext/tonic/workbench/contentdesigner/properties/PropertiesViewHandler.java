/*
 * Stands in for a deprecated view id: when this view is created or focused, it hides the view
 * registered under that id and opens the workbench Properties view. It then reactivates the part
 * that was active before. If the Properties view can't be opened, the user is asked whether to
 * reset the perspective. A busy flag makes any call that arrives while a run is in progress return
 * at once.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View handler that hides the deprecated view
 * "de.dorrevia.mtext.tonic.workbench.PropertiesView" and shows the Eclipse
 * properties view "org.eclipse.ui.views.PropertySheet" instead.
 */
public class PropertiesViewHandler extends ViewPart {

	private static final String DEPRECATED_VIEW_ID = "de.dorrevia.mtext.tonic.workbench.PropertiesView";
	public static final String PROPERTIES_VIEW_ID = "org.eclipse.ui.views.PropertySheet";

	private boolean mHandleDeprecatedViewProcessing = false; 
	
	@Override
	public void createPartControl(Composite parent) {
		handleDeprecatedView(parent.getShell());
	}

	@Override
	public void setFocus() {
		// The handling also runs on focus, not only at creation, so it repeats each time this view
		// is brought forward.
		handleDeprecatedView(getViewSite().getShell());
	}

	private void handleDeprecatedView(Composite parent) {
		if (mHandleDeprecatedViewProcessing) {
			return;
		}
		mHandleDeprecatedViewProcessing = true;
		try
		{
			IWorkbenchPage page = getViewSite().getPage();
			// Hide the deprecated view asynchronously.
			IViewPart deprecatedView = page.findView(DEPRECATED_VIEW_ID);
			Display.getDefault().asyncExec(() -> {
				try {
					// Runtime exceptions from hiding are swallowed, so a failed hide does not stop
					// anything.
					page.hideView(deprecatedView);
				} catch (RuntimeException e) {
				}
			});

			// Remembered because showView activates the Properties view; the last step hands
			// activation back to this part.
			IWorkbenchPart activePart = page.getActivePart();
			try {
				page.showView(PROPERTIES_VIEW_ID);
			} catch (PartInitException ex) {
				boolean resetPerspective = MessageDialog.open(MessageDialog.QUESTION, parent.getShell(), Messages.getString("PropertiesViewHandler.ResetPerspectiveDialog.Title"),
						Messages.getString("PropertiesViewHandler.ResetPerspectiveDialog.Message"), MessageDialog.NONE);
				// The perspective is reset only when the user answers yes.
				if (resetPerspective) {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
				}
			}
			page.activate(activePart);
		} finally {
			// Cleared in finally so that a thrown exception does not block later runs.
			mHandleDeprecatedViewProcessing = false;
		}
	}
}
