/*
 * Opens an exported file for the user. In multi-stream mode it switches to the first numbered part
 * file. Unless the destination's renderer MIME type is the dummy one, it prefers a workbench
 * editor registered for the file, found through findConfiguredViewer and opened on the UI thread
 * by showConfiguredViewer. Otherwise it launches the OS program for the extension, and failures
 * become CommonPlugin messages.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.config.Destination;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Exported datei im Arbeitsbereich anzeigen
 */
public class OpenExportedFileHelper {
	
	private static final String DUMMY_RENDERER_MIME_TYPE = "application/X-kw-dummy"; //$NON-NLS-1$

	
	private OpenExportedFileHelper() {
	}

	/**
	 * Zwei Arten des Starts: Anzeige oder externes Programm
	 */
	public static void openInProgram(Destination destination, File exportFile, boolean multiStream, String fileExtension) {
		String exportName = exportFile.getAbsolutePath();
		if (multiStream){
			// For multi-stream output the first part is opened, so /out/doc.pdf becomes
			// /out/doc.001.pdf. Both exportName and exportFile change, so the editor path and the
			// program path agree.
			exportName = getSplitFileName(new File(exportName), 1);
			exportFile = new File(exportName);
			
		}
		if (!destination.getRendererMimeType().equals(DUMMY_RENDERER_MIME_TYPE)) {
			// interner Filetype?
			IEditorDescriptor editor = findConfiguredViewer(exportFile);
			if (editor != null) {
				// anzeigen
				showConfiguredViewer(editor, exportFile);
			}
			else {
				// The OS association is looked up from the caller's fileExtension, not from
				// exportFile's name.
				Program program = Program.findProgram(fileExtension);
				if (program != null) {
					try {
						program.execute(exportName);
					}
					catch (Exception e) {
						CommonPlugin.errorMessage(OpenExportedFileHelper.class, Messages
								.getString("TestDestinationAction.ErrorTitle"), Messages //$NON-NLS-1$
								.format("TestDestinationAction.ErrorOpeningFile", exportName, //$NON-NLS-1$
										e.getMessage()));
					}
					
				}
				else {
					CommonPlugin
							.displayMessage(
									CommonPlugin.getActiveShell(),
									Messages.getString("TestDestinationAction.ErrorTitle"), Messages //$NON-NLS-1$
											.format("TestDestinationAction.NoRegisteredViewer", exportName)); //$NON-NLS-1$
				}
			}
		}
		return;
	}
	
	public static String getSplitFileName(File file, int fileNumber){
		return getSplitFileName(file.getAbsolutePath(), fileNumber);
	}
	
	/**
	 * Inserts a three-digit part number before the last dot. For example, "report.pdf" with 2
	 * gives "report.002.pdf", and a path without a dot gets the number appended, so "report" gives
	 * "report.001".
	 */
	public static String getSplitFileName(String path, int fileNumber){
		int index = path.lastIndexOf("."); //$NON-NLS-1$
		String namePrefix = index < 0 ? path : path.substring(0, index);
		String nameSuffix = index < 0 ? "" : path.substring(index);   //$NON-NLS-1$
		
		StringBuilder sb = new StringBuilder(namePrefix);
		sb.append("."); //$NON-NLS-1$
		// Pads to at least three digits; 1234 prints in full.
		sb.append(String.format("%03d", fileNumber)); //$NON-NLS-1$
		sb.append(nameSuffix);
		
		return sb.toString();
		
	}

	/**
	 * Editor fuer den Filetypen
	 */
	public static IEditorDescriptor findConfiguredViewer(File file) {
		try {
			IEditorDescriptor editorDescriptor = IDE.getEditorDescriptor(file.getAbsolutePath(),
					false, true);
			// The system in-place editor counts as no configured viewer, so openInProgram falls
			// back to the external program.
			if (!"org.eclipse.ui.systemInPlaceEditor".equals(editorDescriptor.getId())) //$NON-NLS-1$
				return editorDescriptor;
		}
		catch (PartInitException | OperationCanceledException e) {
			// Lookup failures are only logged and return null, which also leads to the
			// external-program fallback.
			CommonPlugin.logError(OpenExportedFileHelper.class, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Anzeige von internem Editor
	 */
	private static void showConfiguredViewer(final IEditorDescriptor editorTypeId, final File file) {
		// Queued with asyncExec, so openInProgram returns before the editor opens; a failure is
		// shown from inside the runnable.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage();
				try {
					IDE.openEditor(page, file.toURI(), editorTypeId.getId(), true);
				}
				catch (PartInitException pie) {
					CommonPlugin.errorMessage(getClass(), null, Messages
							.getString("TestDestinationAction.ErrorTitle"), MessageFormat.format( //$NON-NLS-1$
									Messages.getString("TestDestinationAction.ErrorOpeningInternalEditor"), file, //$NON-NLS-1$
									pie.getMessage()));
				}
			}
		});
	}

	
	
}
