/*
 * Groups static helpers that wizards use to write workspace files, resolve folders by path, show
 * errors, open editors and ask the user whether to overwrite an existing file. Writing goes
 * through getFile, which resolves the container first and fails if it doesn't exist, then through
 * createNewFile. The overwrite questions build a dialog runnable, run it through
 * CommonPlugin.syncExec, and map the pressed button label back to a dialog constant.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Common utility methods provided in several wizards offered by the plug-in.
 */
class WizardUtils {
	/**
	 * Creates a file resource with given content.
	 * 
	 * @param containerName
	 * @param fileName
	 * @param content
	 * @param monitor
	 * @throws CoreException
	 */
	static IFile createNewFile(String containerName, String fileName, byte[] content, IProgressMonitor monitor)
			throws CoreException {
		// Fails with a RuntimeException before any write when the container can't be found.
		return createNewFile(getFile(containerName, fileName), content, monitor);
	}

	/**
	 * Creates a file resource with given content.
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	static IFile createNewFile(IFile file, byte[] content, IProgressMonitor monitor)
			throws CoreException {
		try {
			final InputStream stream = new ByteArrayInputStream(content);

			// An existing file is overwritten with force and with local history kept; a new one is
			// created with force.
			if (file.exists()) {
				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
			}

			stream.close();
		} catch (IOException e) {
			// Closing the in-memory stream declares IOException, which is rethrown unchecked.
			throw new RuntimeException(e);
		}

		return file;
	}

	/**
	 * Returns the {@link IContainer} object identifying target location within project.
	 * 
	 * @param containerName
	 *            to search for.
	 * @return container
	 */
	static IContainer getContainer(String containerName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));

		// Only an existing folder, project or workspace root is accepted; a missing path or a file
		// gives an exception with a formatted message.
		if (resource != null && resource.exists() && resource instanceof IContainer) {
			return (IContainer) resource;
		}

		String msg = Messages.format("TonicSpellCheckerWizard.MissingContainer", containerName);
		throw new RuntimeException(msg);
	}

	static IFile getFile(String containerName, String fileName) {
		IContainer container = getContainer(containerName);

		return container.getFile(new Path(fileName));
	}

	static void showException(Throwable exception, String msg, Class<?> context) {
		// An InvocationTargetException from a runnable is unwrapped so the dialog shows the real
		// failure, appended after msg on a new line.
		Throwable cause = exception instanceof InvocationTargetException
				? ((InvocationTargetException) exception).getTargetException()
				: exception;
		String title = Messages.getString("ContentDesigner.ErrorMsgTitle");

		CommonPlugin.errorMessage(context, null, title, msg + "\n" + cause, cause);
	}

	/**
	 * Opens an editor for the given file asynchronously.
	 * 
	 * @param file
	 */
	static void openInEditor(final IFile file) {
		// Runs later on the UI thread, so callers on any thread can use it; an editor that fails
		// to open surfaces as a RuntimeException inside that runnable.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public static boolean askForOverwrite(String fileName) {
		return askForOverwrite(null, fileName);
	}

	public static boolean askForOverwrite(final Shell shell, final String fileName) {
		OverwriteDialogRunnable r = new OverwriteDialogRunnable(shell, fileName, false, false);

		CommonPlugin.syncExec(r);

		// Offers only Yes and No and returns true only for Yes, so No or closing the dialog gives
		// false.
		switch (r.getResult()) {
		case IDialogConstants.YES_ID:
			return true;
		default:
			return false;
		}
	}

	public static int askForOverwrite(Shell shell, String fileName, boolean multiple, boolean cancel) {
		OverwriteDialogRunnable r = new OverwriteDialogRunnable(shell, fileName, multiple, cancel);

		CommonPlugin.syncExec(r);

		// Returns a dialog ID, such as YES_TO_ALL_ID when multiple is set, or CANCEL_ID for Cancel
		// or for a dialog closed without a button.
		return r.getResult();
	}

	/**
	 * A 'YesToAll' derivate for asking for overwriting a file.
	 */
	private static class OverwriteDialogRunnable implements Runnable {
		Shell mShell;
		String mFileName;
		int mResult;
		String[] mButtons;
		Map<String, Integer> mResultMap = new HashMap<String, Integer>();

		public OverwriteDialogRunnable(Shell shell, String fileName, boolean multiple, boolean cancel) {
			mShell = shell;
			mFileName = fileName;
			// Two buttons plus one each for multiple and cancel; with both set, the labels are
			// Yes, Yes to All, No and Cancel at indices 0 to 3.
			mButtons = new String[2 + (multiple ? 1 : 0) + (cancel ? 1 : 0)];
			mButtons[0] = IDialogConstants.YES_LABEL;
			if (multiple) {
				mButtons[1] = IDialogConstants.YES_TO_ALL_LABEL;
				mButtons[2] = IDialogConstants.NO_LABEL;
				if (cancel) {
					mButtons[3] = IDialogConstants.CANCEL_LABEL;
				}
			} else {
				mButtons[1] = IDialogConstants.NO_LABEL;
				if (cancel) {
					mButtons[2] = IDialogConstants.CANCEL_LABEL;
				}
			}
			// Results are looked up by label, so all four labels are mapped even when not all of
			// them are shown.
			mResultMap.put(IDialogConstants.YES_LABEL, IDialogConstants.YES_ID);
			mResultMap.put(IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.YES_TO_ALL_ID);
			mResultMap.put(IDialogConstants.NO_LABEL, IDialogConstants.NO_ID);
			mResultMap.put(IDialogConstants.CANCEL_LABEL, IDialogConstants.CANCEL_ID);
		}

		public void run() {
			// A missing shell is replaced by the active one when the runnable executes.
			if (mShell == null)
				mShell = CommonPlugin.getActiveShell();
			// Yes, at index 0, is the default button.
			mResult = MessageDialog.open(MessageDialog.CONFIRM, mShell,
					Messages.getString("WizardUtils.FileExistsDialogTitle"),
					Messages.format("WizardUtils.FileExistsOverwriteQuestion", mFileName), 0, mButtons);
		}

		public int getResult() {
			// A negative index means no button was pressed, and it counts as cancel.
			if (mResult < 0) {
				return IDialogConstants.CANCEL_ID;
			}
			// Maps the pressed index to its label and then to its ID; for example, index 1 with
			// multiple set is Yes to All.
			return mResultMap.get(mButtons[mResult]);
		}
	}
}
