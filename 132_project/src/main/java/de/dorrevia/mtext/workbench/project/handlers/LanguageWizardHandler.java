package de.dorrevia.mtext.workbench.project.handlers;

import de.dorrevia.mtext.workbench.project.wizard.LanguageWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A handler executing the {@link LanguageWizard}
 */
public class LanguageWizardHandler extends AbstractHandler {

	/**
	 * Inital page width.
	 */
	private static final int INITIAL_PAGE_WIDTH = 600;

	/**
	 * Initial page height.
	 */
	private static final int INITIAL_PAGE_HEIGHT = 400;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException when the event carries no active workbench window.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = null;
		// if there is no active WorkbenchWindow or no structured selection (e.g. in a text
		// editor), the wizard page is intialized with an empty selection
		IStructuredSelection currentSelection = StructuredSelection.EMPTY;
		if (window != null) {
			ISelection selection = window.getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection) {
				currentSelection = (IStructuredSelection) selection;
			}
			shell = window.getShell();
		}

		// call the wizard
		openWizard(shell, currentSelection);

		return null;
	}

	/**
	 * Returns the WizardDialog return code, Window.OK or Window.CANCEL. A null parent shell falls
	 * back to the active workbench window's shell.
	 */
	public static int openWizard(Shell aParentShell, IStructuredSelection aCurrentSelection) {

		// Without a given parent shell, use the shell of the active workbench window.
		if (aParentShell == null) {
			aParentShell =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		LanguageWizard wizard = new LanguageWizard();
		wizard.init(PlatformUI.getWorkbench(), aCurrentSelection);
		WizardDialog dialog =
			new WizardDialog(aParentShell, wizard);
		// The page size must be set before create() so the initial dialog size is computed from
		// it.
		dialog.setPageSize(INITIAL_PAGE_WIDTH, INITIAL_PAGE_HEIGHT);
		dialog.create();
		// Centering needs the dialog shell, which exists only after create().
		centerDialog(dialog);
		return dialog.open();
	}

	private static void centerDialog(WizardDialog aDialog) {
		//center the wizard dialog in relation to the active workbench window
		Shell windowShell =
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Shell dialogShell = aDialog.getShell();

		if (windowShell == null || dialogShell == null) {
			return;
		}

		Rectangle windowBounds = windowShell.getBounds();
		Rectangle dialogBounds = dialogShell.getBounds();

		// The dialog is centered only when the window is larger in both dimensions; otherwise it
		// keeps its default position. Example: window x=100, width 1200, dialog width 700 gives x
		// = 100 + (1200 - 700) / 2 = 350.
		if (windowBounds.width > dialogBounds.width
				&& windowBounds.height > dialogBounds.height) {
			int x =
				windowBounds.x + (windowBounds.width - dialogBounds.width) / 2;
			int y =
				windowBounds.y + (windowBounds.height - dialogBounds.height) / 2;
			dialogShell.setLocation(x, y);
		}

	}	

}
