package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.IClosingListener;
import de.dorrevia.mtext.editor.ui.IEditorWindow;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Handles the execution of an explain process.
 */
public class ExplainRunnable extends DebugRunnable implements Runnable
{
	/** The editor of the running explain process (null if not yet open). */
	private Editor mEditor;
	/**
	 * When not null and the process parameters ask for a template update, this file receives the
	 * editor's saved document once the editor window closes.
	 */
	private final IFile mContentFile;

	/**
	 * Constructor.
	 * 
	 * @param explainProcess
	 *            the explain process.
	 * @param documentName
	 *            the document name of the document to run the explain on.
	 * @param debugger
	 *            the debugger used to run the explain.
	 * @param initialContent
	 *            the content to open in the editor.
	 * @param contentFile
	 *            if non null this file can be updated with the saved contents of the template after the explain has
	 *            run.
	 */
	public ExplainRunnable(ExplainProcess explainProcess, DocumentName documentName, DebugProcessControl debugger, SourceContent initialContent, IFile contentFile)
	{
		super(explainProcess, documentName, debugger, initialContent);
		mContentFile = contentFile;
	}

	/**
	 * Runs the explain: opens the editor, performs the explain action and waits until the editor has been closed.
	 */
	@Override
	public void run()
	{
		try
		{
			stdout(Messages.getString("ExplainRunnable.STATUS_INITIALIZING"));
			resume();
			waitForResume();
			// Checked after the wait, so a termination during initialization ends the run before
			// any editor is opened.
			if (isTerminated())
			{
				return;
			}
			setProgress(DebugProcess.DebugProcessProgress.INIT);
			UI ui = UI.getInstance();
			ShowWindowConfiguration cfg = new ShowWindowConfiguration();
			cfg.setDocumentUserInformation(CommonPlugin.getInstance().getDocumentUserInformationProvider());
			cfg.setDebugger(getDebugger());
			List<MTextFormatException> openErrors = new ArrayList<MTextFormatException>();
			SourceContent content = getInitialContent();
			EditorActionOpenData data = new EditorActionOpenData(getDocumentName(), content, false, AccessRights.FULL_RIGHTS, null, openErrors);
			EmbeddedObjects embeddedObjects = content.getEmbeddedObjects();
			if (embeddedObjects != null)
			{
				MultiProperties props = new MultiProperties();
				Iterator<DataProvider> it = embeddedObjects.getDataProviders();
				while (it.hasNext())
				{
					MetadataBuilder.updateUserDefinedProperties(props, it.next(), true);
				}
				data.setUserDefinedProperties(props);
			}
			try
			{
				// mEditor is assigned under the same lock that terminate() reads it with, so
				// terminate sees either null or the opened editor.
				synchronized (this)
				{
					mEditor = ui.showEditorWindow(cfg, data, null);
				}
			}
			catch (OperationFailedException ex)
			{
				stderr(Messages.getString("ExplainRunnable.STATUS_FAILED"));
				stderr(ex.getMessage());
				return;
			}
			finally
			{
				// The initial content is closed whether the editor opened or failed to open.
				closeInitialContent();
			}
			// A termination while the editor was opening stops the run here, before the explain
			// action is performed.
			if (isTerminated())
			{
				return;
			}
			mEditor.setIgnoreChangesOnExit(true);
			mEditor.addClosingListener(new IClosingListener()
			{
				public void windowClosed(final IEditorWindow window)
				{
					try
					{
						// Called for every close of the window: by the user, by closeEditor or by
						// terminate. A failed save is only reported on stdout.
						checkSave(mEditor);
					}
					catch (OperationFailedException e)
					{
						stdout(e.getLocalizedMessage());
					}
				}
			});
			stdout(Messages.getString("ExplainRunnable.STATUS_OPENED"));
			setProgress(DebugProcess.DebugProcessProgress.EXECUTE);
			try
			{
				mEditor.performAction(EditorAction.EXPLAIN, null);
			}
			catch (OperationFailedException ex)
			{
				stderr(Messages.getString("ExplainRunnable.STATUS_EXPLAIN_FAILED"));
				stderr(ex.getLocalizedMessage());
			}
			ExplainProcess process = (ExplainProcess) getProcess();
			// The editor is closed at once only if terminated meanwhile or if the parameters ask
			// for it. Otherwise it stays open for the user.
			if (isTerminated() || process.getParameters().isCloseAfterExplain())
			{
				closeEditor(mEditor);
			}
			try
			{
				// Blocks until the editor is closed, so progress reaches TERMINATED only after the
				// window is gone.
				ui.waitForEditor(mEditor, getDocumentName(), false);
			}
			catch (OperationFailedException ex)
			{
				stdout(ex.getLocalizedMessage());
			}
			stdout(Messages.getString("ExplainRunnable.STATUS_DONE"));
		}
		finally
		{
			// Taken under the lock that terminate() also uses, so the final notification and
			// progress change do not interleave with super.terminate().
			synchronized (this)
			{
				// The finally block also runs on every early return, so debugging end is reported
				// exactly once per run.
				CommonPlugin.getInstance().notifyDebuggingEnded(getProcess().getDebugModelPath());
				setProgress(DebugProcess.DebugProcessProgress.TERMINATED);
			}
		}
	}

	/**
	 * Closes the given editor.
	 * 
	 * @param editor
	 *            the editor. May be null, in which case only the status is updated.
	 */
	private void closeEditor(final Editor editor)
	{
		stdout(Messages.getString("ExplainRunnable.STATUS_CLOSING"));
		setProgress(DebugProcess.DebugProcessProgress.CLOSING);
		if (editor != null)
		{
			try
			{
				editor.close(false);
			}
			catch (OperationFailedException ex)
			{
				stderr(Messages.getString("ExplainRunnable.STATUS_ERROR_CLOSING"));
				stderr(ex.getMessage());
			}
		}
	}

	/**
	 * Saves the editor's document into the content file if the template is to be updated.
	 * 
	 * @param editor
	 *            the editor.
	 * @throws OperationFailedException
	 *             if saving failed.
	 */
	private void checkSave(final Editor editor) throws OperationFailedException
	{
		ExplainProcess process = (ExplainProcess) getProcess();
		if ((mContentFile != null) && process.getParameters().isUpdateTemplate())
		{
			ByteArrayInputOutputStream result = new ByteArrayInputOutputStream();
			try
			{
				// The whole document is buffered in memory, encoded with the target file's
				// charset, and then written in a single setContents call with force and
				// keepHistory set.
				editor.saveDocument(CharsetHelper.newOutputStreamWriter(result, mContentFile.getCharset()));
				mContentFile.setContents(result.toInputStream(), true, true, new NullProgressMonitor());
			}
			catch (IOException e)
			{
				stderr(e.getMessage());
			}
			catch (CoreException e)
			{
				stderr(e.getMessage());
			}
		}
	}

	/**
	 * Terminates the runnable.
	 */
	@Override
	void terminate()
	{
		Editor editor;
		synchronized (this)
		{
			super.terminate();
			// Only the read happens under the lock. The editor is closed outside it, so the
			// closing listener and its save do not run while this runnable's monitor is held.
			editor = mEditor;
		}
		closeEditor(editor);
	}
}
