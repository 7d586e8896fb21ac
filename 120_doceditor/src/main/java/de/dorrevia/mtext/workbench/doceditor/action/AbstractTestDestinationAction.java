package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorProgress;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.editor.ui.IProgress;
import de.dorrevia.mtext.editor.ui.ProgressOptions;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DestinationImageHelper;
import de.dorrevia.mtext.workbench.common.OpenExportedFileHelper;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import java.io.File;

import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Base class of actions exporting the edited document to a test destination.
 */
public abstract class AbstractTestDestinationAction extends Action {

    /**
     * Information about a test destination.
     */
    public interface TestDestinationInfo {
            /* Returns the display name of this test destination */
            String  getFormatName();

            /* Returns the destination of this aktion or null */
            Destination getDestination();
    }



	/*
	 * Delimiter between file name and file extension
	 */
    private static final String EXTENSION_DELIMITER = ".";

    /** The document editor containing the document actually exported */
    protected final AbstractDocumentEditor mDocumentEditor;
    /**
     * This listener is optional. It is notified after every run, whether or not the export
     * succeeded.
     */
    private TestDestinationActionHelper.ExecuteActionListener mListener;
	
    /**
	 * State variable that shows whether the last export was successful.
	 */
	private boolean mExported;

    /**
     * Special mime type denoting that only the document content is formatted (without renderer markup) and the output is
     * not written to a file but simply discarded.
     */
    protected final static String DUMMY_RENDERER_MIME_TYPE = "application/X-kw-dummy";

    /**
     * Creates the action for the specified document editor.
     *
     * @param documentEditor the document editor that should be exported
     */
    protected AbstractTestDestinationAction(
            AbstractDocumentEditor documentEditor) {
        mDocumentEditor = documentEditor;
	}
    
    

    /**
     * Returns the action name of this export action.
     * Strings are read from message*.properties
     * @param outputMimeType the mime type
     * @param destinationName name of chosen test destination
     * 
     */
    public String getActionName(String outputMimeType, String destinationName) {
                String type = null;
        // Only destinations named with the "export-" prefix and one of these four mime types get a
        // formatted caption. All others show the plain destination name.
        if (destinationName.startsWith("export-")) {
            if ("application/X-kw-pdf".equals(outputMimeType)) {
                type = "PDF";
            } else if ("application/X-kw-pcl".equals(outputMimeType)) {
                type = "PCL";
            } else if ("application/X-kw-postscript".equals(outputMimeType)) {
                type = "PostScript";
            } else if ("application/X-kw-afp".equals(outputMimeType)) {
                type = "AFP";
            }
        }
        if (type != null) {
            return Messages.formatString("TestDestinationAction.ExportTo", type, destinationName);
        }
        return destinationName;
	}

	@Override
	/** {@inheritDoc} */
	public String getText() {
                return getActionName(getMimeType(), getFormatName());
	}

    public void setExecuteActionListener(TestDestinationActionHelper.ExecuteActionListener listener) {
        mListener = listener;

    }


	
	/**
	 * Exports the current document to the desired format defined as a test destination.
	 */
	@Override
    public void run() {
        // Display.getCurrent is non-null only on the UI thread, so run must be called there.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            @Override
            public void run() {
                export();
                if (mListener != null) {
                    mListener.actionExecuted(AbstractTestDestinationAction.this.getFormatName());
                }
                    }
		});
        
	}
	
        protected void export() {
		final Display currentDisplay = Display.getCurrent();	
		final SwingEditor editor = mDocumentEditor.getEditor();
		
		// Creates a file to save the exported file
		File textWork = UI.getInstance().getConfiguration().getTextWork();
		DocumentName docName = editor.getDocument().getName();
		// Paths are built with a backslash separator.
		String folder = textWork.getAbsolutePath() + "\\";
		String name = docName.getName();
		String fileExtension = getFileExtension();
		File file = new File(folder + name + EXTENSION_DELIMITER + fileExtension);

		// Checking whether the desired name exists 
		int index = 1;
		// An existing file is deleted and its name reused. A numbered name is tried only while the
		// candidate exists and cannot be deleted, e.g. "letter.pdf", then "letter-1.pdf", then
		// "letter-2.pdf".
		while (file.exists() && ! file.delete()) {
            String freeDocName = name + "-" + String.valueOf(index++) + "." + fileExtension;
            file = new File(folder + freeDocName);			
		}
		final File exportFile = file;
		
		AwtEnvironment awtEnviroment = AwtEnvironment.getInstance(currentDisplay);
		final ExportFileInformation exportInfo = createExportFileInformation(exportFile.getAbsolutePath());
		// The export runs on the AWT thread while the SWT thread blocks. mExported is therefore
		// read only after the export has finished.
		awtEnviroment.invokeAndBlockSwt(new Runnable() {

			public void run() {
				IProgress progress = new EditorProgress(editor, ProgressOptions.OPTIONS_WAIT_CURSOR);

				// This is reset before each attempt, so an earlier success never opens the file of
				// a failed export.
				mExported = false;
				try {
					progress.start();
					try {
                        Destination destination = CommonPlugin.getInstance().getFormatterDestination();
                        exportInfo.setTestDocumentFontMetricsDestination(destination);
						UI.getInstance().getFormatterConfiguration(null);
						editor.performExport(exportInfo, true);
						mExported = true;
					} catch (OperationFailedException e) {
						// Errors not flagged to be shown are neither logged nor displayed.
						if (e.isShowError()) {
							String exMessage = e.getLocalizedMessage();
							String message = Messages.formatString("TestDestinationAction.ErrorExportingDocument", exportFile.getAbsolutePath());
							// Details are added on a new line only when the exception has a
							// message.
							if (!StringUtilities.isEmpty(exMessage)) {
								message += "\n" + exMessage;
							}
							CommonPlugin.logError(getClass(), message, e);
							editor.errorMessage(message, Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", false);
						}
					} catch (RuntimeException e) {
						String message = e.getLocalizedMessage();
						// An exception without text falls back to the generic export error naming
						// the file.
						if (StringUtilities.isEmpty(message)) {
							message = Messages.formatString("TestDestinationAction.ErrorExportingDocument", exportFile.getAbsolutePath());
						}

						CommonPlugin.logError(getClass(), "Exporting file " + exportFile.getAbsolutePath() + " failed", e);
						editor.errorMessage(message, Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", false);
					}
				} finally {
					// Progress is stopped on every path, including errors that are not caught
					// here.
					progress.stop();
				}
			}
		});

		// The file is opened only after a successful export.
		if( mExported ) {
			openExportedFile(fileExtension, exportFile, exportInfo.isMultiStreamOutput(), editor);
		}
  	}

    /** get the Destination - it is either a virtual Destination (e.g. OMS) or a destination read from configuration-files
     * @return the Destination*/
    public abstract Destination getDestination();

    protected void openExportedFile(String fileExtension, File exportFile, boolean multiStream, Editor editor) {
        String exportName = exportFile.getAbsolutePath();
        // The dummy renderer writes no file, so a confirmation message is shown instead of opening
        // one.
        if (!getMimeType().equals(DUMMY_RENDERER_MIME_TYPE)) {
                OpenExportedFileHelper.openInProgram(getDestination(), new File(exportName), multiStream, fileExtension);
		} else {
			CommonPlugin.displayMessage(CommonPlugin.getActiveShell(),
					Messages.getString("DocumentEditor.EXPORT"),
					Messages.getString("TestDestinationAction.DummyTestPrintSuccessfull"));
		}
	}
    protected abstract String getFileExtension();
        protected abstract ExportFileInformation createExportFileInformation(String exportFileName);



        protected abstract ImageDescriptor getDefaultIcon();
        @Override
        public ImageDescriptor getImageDescriptor() {
            return DestinationImageHelper.getImageDescriptor(getDestination(),
                    getDefaultIcon());
        }

	/** {@inheritDoc} */
	@Override
	public String getToolTipText() {
		// Without a format name, the action's own tooltip is used.
		String name = getFormatName();
		if (name != null) {
			return Messages.formatString("TestDestinationAction.ToolTipText", name);
		}
		return super.getToolTipText();
	}

        protected abstract String getMimeType();
        protected abstract String getFormatName();

    /**
     * Inserts a three-digit number before the extension. For example, "C:\w\letter.pdf" with 7
     * gives "C:\w\letter.007.pdf", and "C:\w\letter" gives "C:\w\letter.007". The last dot in the
     * whole path is used, so a dot in a folder name counts when the file name has none.
     */
    protected String getSplitFileName(File file, int fileNumber) {
        String path = file.getAbsolutePath();
        int index = path.lastIndexOf(".");
        String namePrefix = index < 0 ? path : path.substring(0, index);
        String nameSuffix = index < 0 ? "" : path.substring(index);
        StringBuilder sb = new StringBuilder(namePrefix);

        sb.append(EXTENSION_DELIMITER);
        sb.append(String.format("%03d", fileNumber));
        sb.append(nameSuffix);
        return sb.toString();
    }

}
