/*
 * Shared base for the editor's windows. It binds a window to its UI, dialog factory, user
 * information and client, and supplies the messaging, procedure execution, format filtering,
 * folder and print-parameter helpers that its subclasses build on. Message and confirmation
 * dialogs are wrapped in runnables handed to SwingUIUpdate.modifyUI and are suppressed once
 * closing() has set the closing flag. Procedures run through the UI, and each successful run
 * refreshes the cloned import/export format snapshots that the format queries filter against.
 * Caption and closing listeners share one list and are notified from a copy; dispose() clears the
 * UI reference, after which isDisposed() reports true.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IDisposableResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.model.PgmExecutionHelper;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.ProgramExecutionResult;
import de.dorrevia.mtext.editor.model.ResourceInfoList;
import de.dorrevia.mtext.editor.model.ScriptDocumentUser;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinSearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.IDocumentVersionListCallback;
import de.dorrevia.mtext.editor.ui.dialog.IFileFormatDialog;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.util.ExtendedEventQueue;
import de.dorrevia.mtext.editor.util.SecondaryLoop;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.RuntimeExecutor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.mtext.util.options.BooleanArrayOption;
import de.dorrevia.mtext.util.options.OptionStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWindow implements IEditorWindow, IProgressParent
{
	/**
	 * Used as the report text whenever performActiveHelp fails, both for IO errors and for
	 * OperationFailedExceptions.
	 */
	private static final String ACTIVE_HELP_FAILED = "Active help failed.";

	private UI                             mUI;
	private DialogFactory                  mDialogFactory;
	private DocumentUserInformationProvider  mUserInformation;
	private boolean                        mClosing;
	/**
	 * Holds both IAbstractWindowCaptionListener and IClosingListener instances in one list; each
	 * fire method picks out its own kind with instanceof. The list is created lazily on the first
	 * registration, so null means nothing has been registered yet.
	 */
	private ArrayList                      mAbstractWindowListeners;
	private String                         mWindowCaption;
	/**
	 * Private clones of the UI's "ExportFileFormats" and "ImportFileFormats" options, taken at
	 * construction and after every finished procedure; the format queries read these snapshots
	 * rather than the live options.
	 */
	private BooleanArrayOption             mExportFileFormats;
	private BooleanArrayOption             mImportFileFormats;
	/**
	 * When null, getResourceProvider falls back to the UI's provider for the current client;
	 * dispose() disposes it if it is disposable.
	 */
	protected IResourceProvider            mResourceProvider;
	private String                         mPermanentStatusMessage = "";
    /**
     * The last autoexec procedure name and parameters passed to executeAutoexec.
     * performShowDocumentList hands them on to the new document list window, and the preview
     * getters fall back to them.
     */
    private String                         mAutoexecProcedure = null;
    private Object []                      mAutoexecParameters = null;
    /**
     * Preview-specific autoexec values. When the procedure name is null, the preview getters
     * return the main autoexec values instead.
     */
    private String                         mPreviewAutoexecProcedure = null;
    private Object []                      mPreviewAutoexecParameters = null;
	private boolean                        mExternalFrame = false;
	/**
	 * Cached search dialog, reused by prepareModelSearchDialog until a different search tree root
	 * is requested.
	 */
	IBausteinSearchDialog 				   mBausteinSearchDialog;
	private final ProcedureExecutionEnvironment mExecutionEnvironment = new ProcedureExecutionEnvironment();
	private IInternalDebugger              mDebugger;
	/**
	 * Passed to the explain reader in performActiveHelp only when it is not null; null leaves the
	 * reader's own limit in place.
	 */
	protected Integer                      mMaxIterationCount;


    private MTextClient                    mText;
    /**
     * Optional API configuration. performShowDocumentList copies its "editorOpenerUserData" entry
     * into the document list's configuration only when both this and the client are set.
     */
    private Configuration                  mApiConfiguration;

	/**
	 * mUI is assigned before updateExportFileFormats runs, because that call reads the UI options
	 * to take the initial format snapshots.
	 */
	AbstractWindow(DialogFactory dialogFactory, UI ui, DocumentUserInformationProvider userInformation, MTextClient client)
	{
		mUI = ui;
		mDialogFactory = dialogFactory;
		mUserInformation = userInformation;
		mText = client;
		updateExportFileFormats();
	}

	/**
	 * Releases the references to the UI, dialog factory, client and user information, and disposes
	 * the resource provider when it is an IDisposableResourceProvider. Once this has run,
	 * isDisposed() returns true, and methods that go through getUI() or getDialogFactory() have
	 * nothing to work with.
	 */
	void dispose() throws OperationFailedException
	{
		mUI = null;
		mDialogFactory = null;
		if ((mResourceProvider != null) && (mResourceProvider instanceof IDisposableResourceProvider))
			((IDisposableResourceProvider)mResourceProvider).dispose();
		mResourceProvider = null;
		mText = null;
		mUserInformation = null;
	}

	/**
	 * Disposal is detected solely by the UI reference being null, which dispose() sets.
	 */
	public boolean isDisposed()
	{
		if (mUI == null)
			return true;
		else
			return false;
	}

	public UI getUI()
	{
		return mUI;
	}

	public DialogFactory getDialogFactory()
	{
		return mDialogFactory;
	}

	public void setDialogFactory(DialogFactory dialogFactory)
	{
		mDialogFactory = dialogFactory;
	}

	UIOptions getUIOptions()
	{
		return mUI.getUIOptions();
	}

	UIOptions internalGetUIOptions()
	{
		return mUI.internalGetUIOptions();
	}

	public DocumentUserInformationProvider getUserInformation()
	{
		return mUserInformation;
	}

	/**
	 * Collects the database name, description and server version from the server side provider and
	 * shows them in the about box together with the editor's implementation version.
	 */
	void performAbout()
	{
		IServerSideProvider provider = getServerSideProvider();
		getDialogFactory().showAboutBox(getWindow(), Editor.getImplementationVersion(), provider.getServerDatabaseName(),
				 provider.getServerDatabaseDescription(), provider.getServerVersion());
	}

	void performExit(UI ui, boolean showDialog)
	{
		ui.closeAllWindows(this, showDialog);
	}

	abstract public void requestFocus();

	/**
	 * Opens the document list window for showFolder under a wait-cursor progress. The progress is
	 * stopped in the finally block even when opening fails.
	 */
	DocumentListWindow performShowDocumentList(FolderName showFolder) throws OperationFailedException
	{
		EditorProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try
		{
			progress.start();
			ShowWindowConfiguration config = new ShowWindowConfiguration();
			config.setDocumentUserInformation(getUserInformation());
			// The API configuration is only built when this window has both its own API
			// configuration and a client; otherwise the document list gets only the user
			// information.
			if (mApiConfiguration != null && mText != null)
			{
				Configuration apiConfig = ((ClientConfigurationFactory) mText.getConfigurationFactory()).newShowDocumentListUIConfiguration();
				apiConfig.put("editorOpenerUserData", mApiConfiguration.get("editorOpenerUserData"));
				config.setApiConfiguration(apiConfig);
			}
			DocumentListWindow result = getUI().showDocumentListWindow(config, showFolder, mText);
			if (result != null)
			{
				try
				{
					// The new window runs this window's stored autoexec procedure against the
					// folder it shows. Interpretation errors are only logged at level 3, so the
					// window is returned even when its autoexec fails.
					result.executeAutoexec(showFolder, mAutoexecProcedure, mAutoexecParameters);
				}
				catch(ProcedureInterpretException e)
				{
					Debug.message(e.getMessage(), 3);
				}
			}
			return result;
		}
		finally
		{
			progress.stop();
		}
	}

	/**
	 * Sets the closing flag before anything else, so that the message and procedure methods become
	 * no-ops while options are saved and the closing listeners run.
	 */
	void closing()
	{
		mClosing = true;
		// Options are saved only when the UI options request saving on exit.
		if (internalGetUIOptions().isSaveOptionsOnExit())
			performSaveOptions();
		fireWindowClosed();
	}

	abstract void performSaveOptions();

	public boolean isClosing()
	{
		return mClosing;
	}

	abstract Localizator getLocalizator();

	/**
	 * Without a localizator the message id itself is returned unchanged.
	 */
	String formatMessage(String messageId)
	{
		Localizator localizator = getLocalizator();
		return (localizator == null) ? messageId : localizator.getString(messageId);
	}

	/**
	 * Fallback without a localizator appends the parameter in brackets, so ("ID", 5) yields "ID
	 * (5)".
	 */
	String formatMessage(String messageId, Object param)
	{
		Localizator localizator = getLocalizator();
		if (localizator == null)
		{
			StringBuffer result = new StringBuffer(messageId);
			result.append(" (");
			result.append(param);
			result.append(")");
			return result.toString();
		}
		return localizator.formatString(messageId, param);
	}

	/**
	 * Fallback without a localizator joins the parameters with ", " in brackets, so ("ID", {"a",
	 * 2}) yields "ID (a, 2)"; a null array yields "ID ()".
	 */
	String formatMessage(String messageId, Object [] params)
	{
		Localizator localizator = getLocalizator();
		if (localizator == null)
		{
			StringBuffer result = new StringBuffer(messageId);
			result.append(" (");
			if (params != null)
			{
				for (int i = 0; i < params.length; i++)
				{
					if (i > 0)
						result.append(", ");
					result.append(params[i]);
				}
			}
			result.append(")");
			return result.toString();
		}
		return localizator.formatString(messageId, params);
	}

	/**
	 * Nothing is shown once the window is closing. The dialog factory is re-read inside the
	 * runnable, because it can be null by the time the runnable runs after dispose().
	 */
	public void errorMessages(final Exception [] errors)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					DialogFactory dialogFactory = AbstractWindow.this.getDialogFactory();
					if (dialogFactory != null)
						dialogFactory.showErrorsDialog(AbstractWindow.this.getWindow(), errors);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	/**
	 * Same pattern as errorMessages: suppressed while closing, and the factory is checked for null
	 * when the runnable runs.
	 */
	public void errorMessage(final String message, final String helpId)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					DialogFactory dialogFactory = AbstractWindow.this.getDialogFactory();
					if (dialogFactory != null)
						dialogFactory.errorMessage(helpId, AbstractWindow.this.getWindow(), message);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	public void errorMessage(final String message, final String helpId, final OperationFailedException.MessageType messageType)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					DialogFactory dialogFactory = AbstractWindow.this.getDialogFactory();
					if (dialogFactory != null)
						dialogFactory.errorMessage(helpId, AbstractWindow.this.getWindow(), message, messageType);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	/**
	 * This variant and the two showMessage variants below call getDialogFactory() directly inside
	 * the runnable.
	 */
	public void errorMessage(final String message, final String caption, final String helpId, final boolean wordWrap)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					getDialogFactory().errorMessage(helpId, AbstractWindow.this.getWindow(), message, caption, wordWrap);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	public void showMessage(final String message, final String helpId)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					getDialogFactory().showMessage(helpId, AbstractWindow.this.getWindow(), message);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	public void showMessage(final String message, final String caption, final String helpId)
	{
		if (!isClosing())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					getDialogFactory().showMessage(helpId, AbstractWindow.this.getWindow(), message, caption);
				}
			};
			SwingUIUpdate.modifyUI(r, true);
		}
	}

	/**
	 * Returns false without asking when the window is closing.
	 */
	public boolean okCancel(final String message, final String caption, final String helpId)
	{
		if (!isClosing())
		{
			OKCancelRunnable r = new OKCancelRunnable(caption, message, helpId);
			SwingUIUpdate.modifyUI(r, true);
			// The result is read directly after modifyUI returns, so it reflects the user's answer
			// only if the runnable has completed by then; otherwise the field's default of false
			// is returned.
			return r.isResult();
		}
		else
			return false;
	}

	/**
	 * Carries the dialog's answer out of the runnable, because a Runnable cannot return a value.
	 */
	private class OKCancelRunnable implements Runnable
	{
		private final String mCaption;
		private final String mMessage;
		private final String mHelpId;
		private boolean mResult;
		OKCancelRunnable(String caption, String message, String helpId)
		{
			mCaption = caption;
			mMessage = message;
			mHelpId = helpId;
		}

		public void run()
		{
			mResult = getDialogFactory().okCancel(mHelpId, AbstractWindow.this.getWindow(), mMessage, mCaption);
		}

		public boolean isResult()
		{
			return mResult;
		}
	}

	/**
	 * Unlike okCancel, this asks even while the window is closing. It reads the result in the same
	 * way, directly after modifyUI returns.
	 */
	public boolean yesNoConfirm(String message, String helpId, int defaultButton)
	{
		YesNoConfirm r = new YesNoConfirm(message, helpId, defaultButton);
		SwingUIUpdate.modifyUI(r, true);
		return r.isResult();
	}

	private class YesNoConfirm implements Runnable
	{
		private final String mMessage;
		private final String mHelpId;
		private final int mDefaultButton;
		private boolean mResult;
		YesNoConfirm(String message, String helpId, int defaultButton)
		{
			mMessage = message;
			mHelpId = helpId;
			mDefaultButton = defaultButton;
		}

		public void run()
		{
			// No caption is passed, so the dialog factory's default caption applies.
			mResult = getDialogFactory().yesNoConfirm(mHelpId, AbstractWindow.this.getWindow(), mMessage, null, mDefaultButton);
		}

		public boolean isResult()
		{
			return mResult;
		}
	}

	abstract EditorActionProperties getActionValues(AbstractUIAction action, Object data, ActionDependentComponents dependentComponents);

	abstract void resetCua();

	abstract void setCuaProperty(String cuaName, String propertyName, Object value);

	abstract void showCuaItem(String cuaItem, boolean visible);

	abstract void showAction(boolean visible, AbstractUIAction action, Object data, ActionDependentComponents dependentComponents,
		boolean showParameters);

	abstract void showUIElement(String elementName, boolean visible);

	abstract boolean isUIElementVisible(String elementName);

	abstract void setUIElementProperty(String elementName, String propertyName, Object value);

	abstract String getUIElementLabel(String elementName);

	abstract boolean isActionVisible(AbstractUIAction action, Object data, ActionDependentComponents dependentComponents);

	abstract void setActionProperty(boolean visible, AbstractUIAction action, Object data,
		ActionDependentComponents dependentComponents, String itemProperty, Object value);

	/**
	 *
	 * @param args
	 * @return null if no procedure name was specified
	 * @throws FileNotFoundException
	 */
	@SuppressFBWarnings("SECPTI")
	static Reader getStartProcedure(String [] args) throws FileNotFoundException
	{
		// Scans every argument for a /P: or -P: switch (in either letter case); if several are
		// present, the last one wins. For example, "-p:start.proc" yields the file name
		// "start.proc".
		String fileName = null;
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			// Requires more than three characters, so a bare "/P:" with no file name is ignored.
			if (arg.length() > 3)
			{
				char c0 = arg.charAt(0);
				char c2 = arg.charAt(2);
				if (((c0 == '/') || (c0 == '-')) && (c2 == ':'))
				{
					switch (arg.charAt(1))
					{
						case 'P':
						case 'p':
							fileName = arg.substring(3);
							break;
						default:
								break;
					}
				}
			}
		}
		if (fileName != null)
		{
			// The file is read as UTF-8. The returned reader owns the open stream, so the caller
			// has to close it.
			InputStream stream = new FileInputStream(fileName);
			return new InputStreamReader(stream, StandardCharsets.UTF_8);
		}
		else
			return null;
	}

	/**
	 * Ignores the arguments and always returns null.
	 */
	static Object [] getStartProcedureArguments(String [] args)
	{
		return null;
	}

	/**
	 * Unlike getStartProcedure, this returns the first /A: or -A: value found, so later autoexec
	 * switches are ignored. Returns null when none is present.
	 */
	static String getAutoexec(String [] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.length() > 3)
			{
				char c0 = arg.charAt(0);
				char c2 = arg.charAt(2);
				if (((c0 == '/') || (c0 == '-')) && (c2 == ':'))
				{
					switch (arg.charAt(1))
					{
						case 'A':
						case 'a':
							return arg.substring(3);
						default:
								break;
					}
				}
			}
		}
		return null;
	}

	static Object [] getAutoexecArguments(String [] args)
	{
		return null;
	}

	/**
	 * The fallback provider is fetched from the UI on each call and is not stored in
	 * mResourceProvider.
	 */
	public IResourceProvider getResourceProvider()
	{
		if (mResourceProvider == null)
			return getUI().getResourceProvider(getMTextClient());
		else
			return mResourceProvider;
	}

	public void setResourceProvider(IResourceProvider provider)
	{
		mResourceProvider = provider;
	}

	/**
	 * Runs the autoexec procedures with no preview-specific procedure, so the preview getters will
	 * return the main values.
	 */
	public void executeAutoexec(FolderName currentFolder, String procedureName, Object [] parameters) throws ProcedureInterpretException
	{
		executeAutoexec(currentFolder, procedureName, parameters, null, null);
	}

	public void executeAutoexec(FolderName currentFolder, String procedureName, Object [] parameters,
			 String previewProcedure, Object [] previewParameters) throws ProcedureInterpretException
	{
		// The Cua state is reset before the folder check, so even a call that fails with a null
		// folder has already reset it.
		resetCua();
		if (currentFolder == null)
			throw new ProcedureInterpretException("No base folder for autoexec procedures search defined.", "");
		/**
		*	Attention: the attributes do not contain the base directory.
		*/
		mAutoexecProcedure = procedureName;
		mAutoexecParameters = parameters;
		mPreviewAutoexecProcedure = previewProcedure;
		mPreviewAutoexecParameters = previewParameters;

		IDocumentResource[] procedures;
		try
		{
			// Provider failures are wrapped, so callers only have to handle
			// ProcedureInterpretException.
			procedures = getServerSideProvider().getAutoexecProcedures(currentFolder, procedureName, getAutoexecProcedureTargetType());
		}
		catch (OperationFailedException except)
		{
			throw new ProcedureInterpretException("Error during autoexec procedures", "", except);
		}

		// Finding nothing is not an error; it is only logged, and only when a name was asked for.
		if (procedures.length == 0 && procedureName != null)
		{
			Debug.message("No autoexec procedures named '" + procedureName + "' could be for '" + currentFolder + "'.", 3);
		}

		ExecuteParameters execParams = new ExecuteParameters(parameters, null);
		// All procedures share one ExecuteParameters instance and run in the order the provider
		// returned them. An exception from one of them stops the remaining ones.
		for (IDocumentResource procedure : procedures)
		{
			executeMTextProcedure(procedure, execParams);
		}
	}

	protected abstract AutoexecProcedureTargetType getAutoexecProcedureTargetType();

	/**
	 * Wraps the raw parameters with a null extra parameter.
	 */
	public void executeMTextProcedure(DocumentName procedureName, Object [] parameters) throws ProcedureInterpretException
	{
		executeMTextProcedure(procedureName, new ExecuteParameters(parameters, null));
	}

	/**
	 * Does nothing while the window is closing. Failures are logged and rethrown unchanged, and
	 * the format snapshots are refreshed only after a successful run.
	 */
	public void executeMTextProcedure(DocumentName procedureName, ExecuteParameters parameters) throws ProcedureInterpretException
	{
		if (!isClosing())
		{
			try
			{
				getUI().executeMTextProcedure(getProcedureTarget(), procedureName, parameters);
				procedureExecutionFinished();
			}
			catch (ProcedureNotFoundException ex)
			{
				Debug.message("Error executing procedure " + procedureName + "(" +
					ex.getMessage() + ")", 3);
				throw ex;
			}
			catch (ProcedureInterpretException ex)
			{
				Debug.message("Error executing procedure " + procedureName + "(" +
					ex.getMessage() + ")", 3);
				throw ex;
			}
		}
	}

	/**
	 * Same as the name-based variant, but the UI call is bracketed by beginUpdate/endUpdate.
	 * endUpdate sits in a finally block, so it runs even when the procedure throws.
	 */
	public void executeMTextProcedure(IDocumentResource procedure, ExecuteParameters parameters) throws ProcedureInterpretException
	{
		if (!isClosing())
		{
			try
			{
				beginUpdate();
				try
				{
					getUI().executeMTextProcedure(getProcedureTarget(), procedure, parameters);
				}
				finally
				{
					endUpdate();
				}
				// Reached only when the procedure succeeded, after endUpdate has already run.
				procedureExecutionFinished();
			}
			catch (ProcedureNotFoundException ex)
			{
				Debug.message("Error executing procedure " + procedure.getName() + "(" + ex.getMessage() + ")", 3);
				throw ex;
			}
			catch (ProcedureInterpretException ex)
			{
				Debug.message("Error executing procedure " + procedure.getName() + "(" + ex.getMessage() + ")", 3);
				throw ex;
			}
		}
	}

	/**
	 * The only follow-up work after a procedure is re-reading the format options, because a
	 * procedure may have changed them.
	 */
	void procedureExecutionFinished()
	{
		updateExportFileFormats();
	}

	/**
	 * Skipped while closing. Cloning decouples the snapshots from later changes to the UI options
	 * until the next refresh.
	 */
	private void updateExportFileFormats()
	{
		if (!isClosing())
		{
			UIOptions uiOptions = getUI().internalGetUIOptions();
			mExportFileFormats = (BooleanArrayOption)uiOptions.getBooleanArrayOption("ExportFileFormats").clone();
			mImportFileFormats = (BooleanArrayOption)uiOptions.getBooleanArrayOption("ImportFileFormats").clone();
		}
	}

	/**
	 * Runs procedure text from a reader of the given type. The mtext command paths in this class
	 * use it with the type "mtext".
	 */
	public void executeProcedure(String type, FolderName base, DocumentName procedureName, Reader procedure, ExecuteParameters parameters)
		 throws ProcedureInterpretException
	{
		if (!isClosing())
		{
			getUI().executeProcedure(getProcedureTarget(), type, base, procedureName, procedure, parameters);
			procedureExecutionFinished();
		}
	}

	public String getAutoexecProcedure()
	{
		return mAutoexecProcedure;
	}

	public Object [] getAutoexecParameters()
	{
		return mAutoexecParameters;
	}

	/**
	 * Falls back to the main autoexec procedure when no preview procedure was given.
	 */
	public String getPreviewAutoexecProcedure()
	{
		return (mPreviewAutoexecProcedure == null) ? getAutoexecProcedure() : mPreviewAutoexecProcedure;
	}

	/**
	 * The fallback is decided by the preview procedure name, not by the parameters: if a preview
	 * procedure was given with null parameters, null is returned rather than the main parameters.
	 */
	public Object [] getPreviewAutoexecParameters()
	{
		return (mPreviewAutoexecProcedure == null) ? getAutoexecParameters() : mPreviewAutoexecParameters;
	}

	/**
	 * With showDialog, the user is asked for a document name first, with the extra parameter as
	 * the default. Cancelling throws OperationAbortedException.
	 */
	void performExecuteProcedure(ExecuteProcedureActionData data, boolean showDialog) throws OperationFailedException
	{
		String [] parameters = data.getParameters();
		if (showDialog)
		{
			String defaultName = data.getExtraParam();
			if (defaultName == null)
				defaultName = "";
			StringBuffer documentName = new StringBuffer(defaultName);

			DialogFactory dialogFactory = getDialogFactory();
			if (!dialogFactory.inputQuery("newdocumentnamedialog.htm", getWindow(),
				formatMessage("NEW_DOCUMENT_DLG_TITLE"), formatMessage("NEW_DOCUMENT_DLG_MESSAGE"), documentName,
				NameInputFieldValidator.createDocumentNameInputFieldValidator()))
				throw new OperationAbortedException();
			// The entered name is put in front of the existing parameters: {"x", "y"} with the
			// name "Doc" becomes {"Doc", "x", "y"}.
			String [] newParameters = new String[parameters.length + 1];
			newParameters[0] = documentName.toString();
			System.arraycopy(parameters, 0, newParameters, 1, parameters.length);
			parameters = newParameters;
		}
		try
		{
			String procedureName = data.getProcedureName();
			ExecuteParameters executeParameters = new ExecuteParameters(parameters, data.getExtraParam());
			if (procedureName != null)
			{
				String resourceName = procedureName;
				// A name without a known extension gets ".proc" appended, so "init" loads
				// "init.proc", while "init.mtxm" is used as given.
				if (!resourceName.endsWith(".proc") && !resourceName.endsWith(".mtxm"))
				{
					resourceName = resourceName + ".proc";
				}
				DocumentName procedureResourceName = new DocumentName(resourceName);
				try
				{
					IDocumentResource procedureResource = (IDocumentResource) getResourceProvider().loadResource(
							data.getProcedureBase(), procedureResourceName, ResourceType.PROCEDURE);
					executeMTextProcedure(procedureResource, executeParameters);
				}
				catch (ProviderException e)
				{
					// Provider errors while loading the procedure are handed to the UI and not
					// rethrown, so the method then returns normally.
					getUI().handleProcedureProviderException(procedureResourceName, e);
				}
			}
			else
				performExecuteCommand(data.getProcedureBase(), data.getMTextCommand(), executeParameters);
		}
		catch (ProcedureInterpretException e)
		{
			throw handleProcedureInterpretException(e);
		}
	}

	/**
	 * If the interpreter wrapped an OperationFailedException, that exception is returned as it is,
	 * so its messages and settings survive; any other error is wrapped in a new one.
	 */
	OperationFailedException handleProcedureInterpretException(ProcedureInterpretException e)
	{
		if (e.getCause() instanceof OperationFailedException)
			return (OperationFailedException)e.getCause();
		else
			return new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
	}

	/**
	 * Splits the string at commas and runs each trimmed entry, either as mtext procedure text or
	 * as a "category.key" UI action. For example, "file.save, OPEN x" performs action save of
	 * category file, then runs "OPEN x" as a command.
	 */
	void performExecuteCommand(FolderName base, String commands, ExecuteParameters executeParameters) throws OperationFailedException
	{
		if (commands != null && commands.length() > 0)
		{
			int next = -1;
			do
			{
				// prev points just past the previous comma. When a trailing comma leaves nothing
				// after it, the loop stops here instead of running an empty entry.
				int prev = next + 1;
				if (prev >= commands.length())
					break;
				next = commands.indexOf(',', prev);
				String command = (next > -1) ? commands.substring(prev, next).trim() : commands.substring(prev).trim();
				int blank = command.indexOf(' ');
				int idx = command.indexOf('.');
				// An entry counts as a command when it has no dot past its first character, or
				// when a blank comes before the dot. So "PRINT a.b" is a command (blank at 5, dot
				// at 7), while "edit.undo" is an action.
				if ((idx <= 0) || ((blank >= 0) && (blank <= idx)))
				{
					// this is an MTEXT command
					// expand special characters like "\032"
					StringBuffer lines = new StringBuffer();
					for (int i = 0; i < command.length(); i++)
					{
						char c = command.charAt(i);
						// A backslash followed by one to three decimal digits becomes the
						// character with that code. In "\65x", the digits 6 and 5 give code 65,
						// and scanning stops at 'x'.
						if (c == '\\')
						{
							int code = 0;
							int j;
							for (j = i + 1; j < Math.min(command.length(), i+4); j++)
							{
								char digit = command.charAt(j);
								if ((digit < '0') || (digit > '9'))
									break;
								code = 10 * code + (digit - '0');
							}
							// A code of 0, or a backslash without digits, keeps the backslash, and
							// any following digits are then copied as ordinary characters.
							if (code > 0)
							{
								lines.append((char)code);
								// Skips the consumed digits; the loop's i++ then lands on the
								// first character after them.
								i = j - 1;
							}
							else
							{
								lines.append(c);
							}
						}
						else
							lines.append(c);
					}
					// Each command entry runs as its own "mtext" procedure. A failure is converted
					// and thrown, which stops the remaining entries.
					CharArrayReader rdr = new CharArrayReader(lines.toString().toCharArray());
					try
					{
					    executeProcedure("mtext", base, null, rdr, executeParameters);
					}
					catch (ProcedureInterpretException e)
					{
						throw handleProcedureInterpretException(e);
					}
				}
				else
				{
					// <category> + "." + <key>
					AbstractUIAction action = actionByName(command.substring(0, idx), command.substring(idx + 1));
					// An unknown action name is skipped silently and the remaining entries still
					// run.
					if (action != null)
						safePerformAction(action, null);
				}
			}
			while (next > -1);
		}
	}

	abstract void safePerformAction(AbstractUIAction action, Object data);

	abstract AbstractUIAction actionByName(String category, String name);

	/**
	 * Dispatches on the concrete data type; data of any other type is ignored without error.
	 */
	void performExecuteProgram(FolderName currentFolder, ProgramExecutionData data) throws OperationFailedException
	{
		if (data instanceof ProgramExecutionData.KernelPgmExecutionData)
			performExecuteKernelProgram(currentFolder, data);
		else if (data instanceof ProgramExecutionData.JavaPgmExecutionData)
			performExecuteJavaProgram(currentFolder, (ProgramExecutionData.JavaPgmExecutionData)data);
	}

	/**
	 * Writes an edit hash into a temporary file, runs the program against it, and turns a non-zero
	 * return code or a reported error message into an OperationFailedException. The temporary file
	 * is deleted in every case.
	 */
	void performExecuteKernelProgram(FolderName currentFolder, ProgramExecutionData data) throws OperationFailedException
	{
		if (data instanceof ProgramExecutionData.KernelPgmExecutionData)
		{
			ProgramExecutionData.KernelPgmExecutionData pgmParams = (ProgramExecutionData.KernelPgmExecutionData) data;
			File editHashFile = null;
			try
			{
				// The temporary file is created before anything else, so the finally block can
				// always remove it.
				editHashFile = File.createTempFile("edit", ".###");
				String encoding = mUI.getConfiguration().getEncoding();
				String userName = mUserInformation.getCurrent().getLoginName();
				EditHash editHash = new EditHash(editHashFile, null, encoding, userName);
				String program = pgmParams.getExecutable();
				PgmExecutionHelper helper = new PgmExecutionHelper();
				// The PgmHost path takes its error text from the execution result. The other path
				// runs the program directly and then also checks the edit hash for an error
				// message.
				if (pgmParams.isPgmHost())
				{
					ProgramExecutionResult result = helper.executePgmHostNoFactory(editHash, program, pgmParams.getParameters(),
																				   pgmParams.isForceOverwrite());
					int rc = result.getReturnCode();
					if (rc != 0)
					{
						throw new OperationFailedException("Execution of " + program + " returned " + rc,
							result.getErrorMessage());
					}
				}
				else
				{
					int rc = RuntimeExecutor.executePgm(editHash, program, pgmParams.getParameters());
					if (rc != 0)
					{
						throw new OperationFailedException("Execution of " + program + " returned " + rc,
							formatMessage("ERROR_RC_FROM_PGM_EXECUTION", new Object [] {program, Integer.valueOf(rc)}));
					}
					// Even with return code 0, a non-empty error message in the edit hash counts
					// as a failure.
					String errorMessage = editHash.getErrorMessage();
					if (errorMessage != null && errorMessage.length() > 0)
					{
						throw new OperationFailedException("Execution of " + program +
														   " returned with message " + errorMessage,
						   formatMessage("ERROR_REMOTE_PGM_EXECUTION_FAILED", new Object [] {program, errorMessage}));
					}
				}
			}
			catch (IOException e)
			{
				throw new OperationFailedException(e.getMessage(), e);
			}
			catch (InterruptedException e)
			{
				throw new OperationFailedException(e.getMessage(), e);
			}
			finally
			{
				// delete() is called on a best-effort basis, and its result is not checked.
				if (editHashFile != null)
					editHashFile.delete();
			}
		}
	}


	/**
	 * Loads the class through a loader built from the resource provider and folder, with the
	 * thread's context class loader as its parent, and instantiates it with its no-argument
	 * constructor.
	 */
	public static Object getProcedureScriptInstance(String className, IResourceProvider resourceProvider, FolderName currentFolder) throws
			ClassNotFoundException, InstantiationException, IllegalAccessException, IOException
	{
		ClassLoader loader = ResourceClassLoaderFactory.getInstance(resourceProvider, currentFolder,
																	Thread.currentThread().getContextClassLoader());
		// initialize=false defers static initialisation until newInstance needs it.
		Class clazz = Class.forName(className, false, loader);
		return clazz.newInstance();
	}

	/**
	 * Executes a Java procedure from a data storage.
	 * @param currentFolder
	 * @param data JavaPgmExecutionData
	 * @throws OperationFailedException
	 */
	@SuppressWarnings("unchecked")
	public void performExecuteJavaProgram(FolderName currentFolder, ProgramExecutionData.JavaPgmExecutionData data) throws OperationFailedException
	{

		// load class
		try
		{
			// The class is looked up in the data's project folder, while currentFolder is only
			// passed on to the script.
			Object script = getProcedureScriptInstance(data.getClassName(), getResourceProvider(), data.getProjectFolder());
			// The API scripting interface is checked first; it receives the procedure context, a
			// script wrapper of the current user, the folder as an mtext string (or null), and the
			// "apos" parameters. The internal IProcedureScript receives the raw target, user
			// information, folder and parameters instead.
			if (script instanceof de.dorrevia.mtext.api.scripting.IProcedureScript)
			{
				((de.dorrevia.mtext.api.scripting.IProcedureScript)script).execute(getProcedureContext(), new ScriptDocumentUser(mUserInformation.getCurrent()),
													currentFolder == null ? null : currentFolder.toMTextString(true), data.getAposParameters());
			}
			else if (script instanceof IProcedureScript)
			{
				((IProcedureScript)script).execute(getProcedureTarget(), mUserInformation.getCurrent(), currentFolder,
												   data.getParameters());
			}
			else
			{
				// A class that implements neither interface is rejected after it has been
				// instantiated.
				throw new OperationFailedException("Class called via pgm java from a procedure must implement the interface de.dorrevia.mtext.api.scripting.IProcedureScript",
												   "Class called via pgm java from a procedure must implement the interface de.dorrevia.mtext.api.scripting.IProcedureScript");
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each failure is mapped to a localized message that takes the class name and the
			// cause's message. Only a missing class and a failed cast get their own message keys.
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_CLASS_NOT_FOUND", new String [] {data.getClassName(), e.getMessage()}), e);
		}
		catch (ClassCastException e)
		{
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_CLASS_CAST_EXCEPTION", new String [] {data.getClassName(), e.getMessage()}), e);
		}
		catch (InstantiationException e)
		{
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_UNEXPECTED_EXCEPTION", new String [] {data.getClassName(), e.getMessage()}), e);
		}
		catch (IllegalAccessException e)
		{
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_UNEXPECTED_EXCEPTION", new String [] {data.getClassName(), e.getMessage()}), e);
		}
		catch (RuntimeException e)
		{
			// Also catches runtime exceptions thrown by the script itself during execute.
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_UNEXPECTED_EXCEPTION", new String [] {data.getClassName(), e.getMessage()}), e);
		}
		catch (IOException e)
		{
			throw new OperationFailedException(e.toString(), getUI().formatMessage("JAVA_EXEC_UNEXPECTED_EXCEPTION", new String [] {data.getClassName(), e.getMessage()}), e);
		}
	}

	public boolean isInsideApplet()
	{
		return getUI().isInsideApplet();
	}

	/**
	 * Keeps every known format that passes three filters: an external format needs at least one
	 * export filter provider that supports its MIME type; an experimental format needs
	 * extraFormats; and the format must be enabled in the export snapshot. If nothing passes, the
	 * set holds only ALL_FILES, so it is never empty.
	 */
	Set<ExportFileFormat> getConfiguredExportFormats(boolean extraFormats)
	{
		HashSet<ExportFileFormat> result = new HashSet<>();
		l1: for (int i = 0; i < ExportFileFormat.ALL_KNOWN_FORMATS.length; i++)
		{
			ExportFileFormat fmt = ExportFileFormat.ALL_KNOWN_FORMATS[i];
			// The provider check runs only for external formats; internal formats go straight to
			// the option and experimental checks.
			if (fmt.isExternalFormat())
			{
				// check if an export provider supporting the given format exists
				boolean supported = false;
				Iterator<ExportFilterProvider> it = getUI().getExportFilterProviders();
				while (it.hasNext())
				{
					ExportFilterProvider next = it.next();
					if (next.isFormatSupported(fmt.getMimeType()))
					{
						supported = true;
					}
				}
				if (!supported)
					continue l1;
			}
			if ((!fmt.isExperimental() || extraFormats) && mExportFileFormats.isValue(fmt.getIdent()))
				result.add(fmt);
		}
		if (result.isEmpty())
			result.add(ExportFileFormat.ALL_FILES);

		return result;
	}

	/**
	 * Same filtering as the export variant, but checked against the import filter providers and
	 * the import snapshot. A format must also report isExportFormat to be offered here.
	 */
	Set<ExportFileFormat> getConfiguredImportFormats(boolean extraFormats)
	{
		HashSet<ExportFileFormat> result = new HashSet<>();
		l1:
		for (int i = 0; i < ExportFileFormat.ALL_KNOWN_FORMATS.length; i++)
		{
			ExportFileFormat fmt = ExportFileFormat.ALL_KNOWN_FORMATS[i];
			if (fmt.isExternalFormat())
			{
				// check if an import provider supporting the given format exists
				boolean supported = false;
				Iterator<ImportFilterProvider> it = getUI().getImportFilterProviders();
				while (it.hasNext())
				{
					ImportFilterProvider next = it.next();
					if (next.isFormatSupported(fmt.getMimeType()))
					{
						supported = true;
					}
				}
				if (!supported)
					continue l1; // nothing can be imported for such a format therefore ignore it
			}
			if (fmt.isExportFormat() && (!fmt.isExperimental() || extraFormats) && mImportFileFormats.isValue(fmt.getIdent()))
				result.add(fmt);
		}
		if (result.isEmpty())
			result.add(ExportFileFormat.ALL_FILES);

		return result;
	}

	/**
	 * An empty or missing MIME setting, or one that fromMimeType cannot resolve, gives
	 * MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING.
	 */
	ExportFileFormat getDefaultImportFormat()
	{
		String importMime = getUI().getUIOptions().getDefaultImportFileFormat();
		ExportFileFormat result = null;
		if (importMime != null && importMime.length() > 0)
			result = ExportFileFormat.fromMimeType(importMime);
		return (result == null) ? ExportFileFormat.MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING : result;
	}

	/**
	 * Unlike the import default, the fallback comes from the overridable getImplicitExportFormat.
	 */
	ExportFileFormat getDefaultExportFormat()
	{
		String exportMime = getUI().getUIOptions().getDefaultExportFileFormat();
		ExportFileFormat result = null;
		if (exportMime != null && exportMime.length() > 0)
			result = ExportFileFormat.fromMimeType(exportMime);
		return (result == null) ? getImplicitExportFormat() : result;
	}

	protected ExportFileFormat getImplicitExportFormat()
	{
		return ExportFileFormat.MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING;
	}

	/**
	 * Stores the choice by MIME type in the internal UI options; a null format leaves the setting
	 * unchanged.
	 */
	void setDefaultExportFormat(ExportFileFormat format)
	{
		if (format != null)
			getUI().internalGetUIOptions().setDefaultExportFileFormat(format.getMimeType());
	}

	void setDefaultImportFormat(ExportFileFormat format)
	{
		if (format != null)
			getUI().internalGetUIOptions().setDefaultImportFileFormat(format.getMimeType());
	}

	/**
	 * A new caption listener is told the current caption at once, which may still be null if no
	 * caption has been set yet. A null listener is ignored.
	 */
	public void addAbstractWindowCaptionListener(IAbstractWindowCaptionListener listener)
	{
		if (listener == null)
			return;
		addListener(listener);
		listener.captionChanged(mWindowCaption);
	}

	/**
	 * Adds without a duplicate check, so a listener registered twice is notified twice.
	 */
	private void addListener(Object listener)
	{
		if (mAbstractWindowListeners == null)
			mAbstractWindowListeners = new ArrayList<>();
		mAbstractWindowListeners.add(listener);
	}

	private void removeListener(Object listener)
	{
		if (mAbstractWindowListeners == null)
			return;
		mAbstractWindowListeners.remove(listener);
    }

	public void removeEditorListener(IAbstractWindowCaptionListener listener)
	{
		removeListener(listener);
	}

	private void fireCaptionChanged(String newCaption)
	{
		if (mAbstractWindowListeners != null)
		{
			// The list is copied first, so listeners can add or remove registrations during
			// notification without disturbing this loop.
			ArrayList listeners = (ArrayList) mAbstractWindowListeners.clone();
			int count = listeners.size();
			for (int i = 0; i < count; i++)
			{
				Object l = listeners.get(i);
				if (l instanceof IAbstractWindowCaptionListener)
				{
					IAbstractWindowCaptionListener listener = (IAbstractWindowCaptionListener) l;
					listener.captionChanged(newCaption);
				}
			}
		}
	}

	public void addClosingListener(IClosingListener listener)
	{
		addListener(listener);
	}

	public void removeClosingListener(IClosingListener listener)
	{
		removeListener(listener);
	}

	/**
	 * Passes this window to every registered closing listener, working on a copy of the list just
	 * as fireCaptionChanged does.
	 */
	private void fireWindowClosed()
	{
		if (mAbstractWindowListeners != null)
		{
			ArrayList listeners = (ArrayList) mAbstractWindowListeners.clone();
			int count = listeners.size();
			for (int i = 0; i < count; i++)
			{
				Object l = listeners.get(i);
				if (l instanceof IClosingListener)
				{
					IClosingListener listener = (IClosingListener) l;
					listener.windowClosed(this);
				}
			}
		}
	}

	/**
	 * The caption is stored even when there is no native window yet, so later caption listeners
	 * still receive it through addAbstractWindowCaptionListener.
	 */
	void setCaption(String title)
	{
		mWindowCaption = title;
		IWindow window = getWindow();
		if (window != null)
			window.setCaption(mWindowCaption);
		fireCaptionChanged(mWindowCaption);
	}

	abstract void updateActions();

	/**
	 * Applies an explain result: it sets the document description, then runs the head command as
	 * an mtext procedure. On the event dispatch thread the procedure runs on a new thread, while a
	 * secondary loop keeps dispatching events, so the UI stays responsive and the call still waits
	 * for the result.
	 */
	void processExplainResult(FolderName base, Document document, ExplainResult explainResult) throws OperationFailedException
	{
		if (explainResult == null)
			return;

		// The description is skipped when no document is given; performActiveHelp passes null
		// here.
		if ((document != null) && (explainResult.getDescription() != null))
			document.setDescription(explainResult.getDescription(), true);

		String headCommand = explainResult.getHeadCommand();
		// Without a head command there is nothing more to do.
		if ((headCommand == null) || (headCommand.length() == 0))
			return;
		// A confirmed head command is run with "PF4 " in front of it.
		if (explainResult.isHeadCommandConfirmed())
			headCommand = "PF4 " + headCommand;

		SecondaryLoop loop = null;
		if (EventQueue.isDispatchThread())
		{
			// The editor window may be closed while the procedure is running.
			// In this case the window may be null;
			IWindow window = getWindow();
			Component c = null;
			if (window != null)
			{
				Object nc = window.getNativeControl();
				if (nc instanceof Component)
					c = (Component) nc;
			}
			// The loop is created with the window's native component, or with null when the window
			// has already gone or has no AWT component.
			loop = ExtendedEventQueue.createSecondaryLoop(c);
		}

		ExecuteProcedureRunnable r = new ExecuteProcedureRunnable(headCommand, base, loop);

		if (loop != null)
		{
			// The worker thread has to start before enter(), because enter() blocks until the
			// runnable's finally block calls exit().
			new Thread(r).start();

			loop.enter();
		}
		else
		{
			// Off the dispatch thread the procedure runs inline on the calling thread.
			r.run();
		}

		// Errors are collected by the runnable and rethrown here on the caller's thread, after the
		// procedure has finished.
		if (r.getError() != null)
			throw r.getError();
	}

	/**
	 * Runs the head command and stores any failure instead of throwing it, because its run() may
	 * execute on a separate thread.
	 */
	private class ExecuteProcedureRunnable implements Runnable
	{
		private final String mHeadCommand;
		private final FolderName mBase;
		private final SecondaryLoop mLoop;
		private OperationFailedException mError;
		public ExecuteProcedureRunnable(String headCommand, FolderName base, SecondaryLoop loop)
		{
			mHeadCommand = headCommand;
			mBase = base;
			mLoop = loop;
		}

		public void run()
		{
			// Actions are updated before the command runs.
			updateActions();
			try
			{
				executeProcedure("mtext", mBase, null, new CharArrayReader(mHeadCommand.toCharArray()),
					new ExecuteParameters(new Object [0], null));
			}
			catch (ProcedureInterpretException e)
			{
				// Both interpreter and runtime failures are kept as OperationFailedException and
				// logged at level 3.
				mError = handleProcedureInterpretException(e);
				Debug.message(e.getMessage(), 3);
			}
			catch (RuntimeException e)
			{
				mError = new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
				Debug.message(e.getMessage(), 3);
			}
			finally
			{
				// exit() is in the finally block, so the waiting secondary loop is always
				// released, whatever the procedure does.
				if (mLoop != null)
					mLoop.exit();
			}
		}

		public OperationFailedException getError()
		{
			return mError;
		}
	}

	abstract ModelDialogSetupFactory createDialogSetupFactory();

	/**
	 * Builds an in-memory document containing a ".BASE" line and the model name, explains it, and
	 * processes the result's head command. For example, the model "Letter" in project P gives
	 * ".BASE P\nLetter\n"; an empty model name writes "#??" instead.
	 */
	EditorExplainResult performActiveHelp(FolderName base, DocumentName currentDocument, String modelName) throws OperationFailedException
	{
		IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try
		{
			progress.start();
			UI ui = getUI();
			FontData font = ui.getFontManager().getFont(ui.getDefaultFont());
			Document document = new Document(getUserInformation(), currentDocument, font,
				ui.getGlobalSettings(getMTextClient()), ui.getConfiguration().getEncoding());
			document.setBase(base);
			CharArrayReaderWriter content = new CharArrayReaderWriter();
			// Only the base's project name goes into the .BASE line.
			content.write(".BASE " + base.getProjectName());
			content.write("\n");
			if (modelName.length() > 0)
			{
				content.write(modelName);
			}
			else
			{
				content.write("#??");
			}
			content.write("\n");
			MTextDocumentExplainReader explainReader = new MTextDocumentExplainReader(getMTextClient());
			// Escaping of special characters is switched off by passing the string "false".
			explainReader.setEscapeSpecialCharacters(Boolean.FALSE.toString());
			if (mMaxIterationCount != null)
				explainReader.setMaxIterationCount(mMaxIterationCount);
			ArrayList<MTextFormatException> errors = new ArrayList<>();
			// The document receives the execution environment's current explain-90 value before it
			// is explained.
			String variable90Value = getExecutionEnvironment().getExplain90Value();
			document.setVariable90Value(variable90Value);

			ExplainResult result = explainReader.explainDocument(document, ui.newReaderConfiguration(getMTextClient()), false,
				getResourceProvider(), createDialogSetupFactory(), content.toReader(), errors, getDebugger());
			// All collected errors are shown in one dialog; then the first one is thrown, created
			// with false as its last argument.
			if (errors.size() > 0)
			{
				mDialogFactory.showErrorsDialog(getWindow(), formatMessage("ERROR_ACTIVE_HELP_FAILED"),
					errors.toArray(new Exception [errors.size()]));
				Exception e = (Exception) errors.get(0);
				throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e, false);
			}

			// No document is passed, so the result's description is not stored anywhere, and only
			// its head command is executed.
			processExplainResult(base, null, result);
			return new EditorExplainResult(result);
		}
		catch (IOException ex)
		{
			Debug.reportException(ACTIVE_HELP_FAILED, ex);
			throw new OperationFailedException(ex.getMessage(), formatMessage("ERROR_ACTIVE_HELP_FAILED"), ex);
		}
		catch (OperationFailedException ex)
		{
			// This branch also catches the exception thrown above for explain errors, so that case
			// is reported as well before it propagates.
			Debug.reportException(ACTIVE_HELP_FAILED, ex);
			throw ex;
		}
		finally
		{
			progress.stop();
		}
	}

	/**
	 * Checks if the given data parameter is null or an instance of the expected class.
	 * @param action
	 * @param data
	 * @param expectedClass
	 * @throws OperationFailedException if the data parameter is not valid for the given action.
	 */
	void checkParamType(AbstractUIAction action, Object data, Class expectedClass) throws OperationFailedException
	{
		// A null data parameter is accepted for any action. A mismatch is reported with a
		// ClassCastException as its cause but thrown as an OperationFailedException.
		if (data == null)
			return;
		if (!expectedClass.isInstance(data))
		{
			String msg = "Action " + action + " executed with invalid parameter " + data;
			ClassCastException ex = new ClassCastException("Expected " + expectedClass.getName() +
														   " but the class of the actual parameter is " +
														   data.getClass().getName());
			Debug.reportException(msg, ex);
			throw new OperationFailedException(msg, formatMessage("ERROR_INVALID_PARAM_IN_PERFORM_ACTION",
				new Object [] {action.toString(), data}), ex);
		}
	}

	/**
	 * Returns true, if the document list or document window is shown in a separate frame.
	 * @return true, if the document list or document window is shown in a separate frame.
	 */
	public boolean isExternalFrame()
	{
		return mExternalFrame;
	}

	/**
	 * Sets the attribute externalFrame.
	 * @param value set this attribute to true, if the document list or document window
	 *     should be shown in a separate frame or false, if the document list or document
	 *     window should be shown as main window.
	 */
	public void setExternalFrame(boolean value)
	{
		mExternalFrame = value;
	}

	/**
	 * Lists resources of the given type.
	 * @param base
	 * @param resourceType
	 * @param locale
	 * @return ResourceInfoList of resources
	 * @throws OperationFailedException
	 */
	IResourceInfoList listResources(FolderName base, ResourceType resourceType, Locale locale) throws OperationFailedException
	{
		// The list is filled in place by the provider and returned; provider failures are wrapped
		// in OperationFailedException.
		ResourceInfoList resources = new ResourceInfoList(base, false);
		IResourceProvider resourceProvider = getResourceProvider();
		try
		{
			resourceProvider.listResources(resources, base, null, resourceType, null, true, locale);
			return resources;
		}
		catch (ProviderException ex)
		{
			throw new OperationFailedException(ex);
		}
	}

	/**
	 * Lists models.
	 * @param base
	 * @param locale
	 * @return ResourceInfoList of models
	 * @throws OperationFailedException
	 */
	IResourceInfoList listModels(FolderName base, Locale locale) throws OperationFailedException
	{
		return listResources(base, ResourceType.MODEL, locale);
	}

	abstract IBausteinDialogListener createBausteinDialogListener();

	EditorConfiguration getConfiguration()
	{
		return getUI().getConfiguration();
	}

	/**
	 * Checks if a new model search dialog has to be created (if the delivered parameter are different from
	 * the parameters for the previously created dialog.
	 * @param searchTreeRoot
	 * @return returns true, if the model search dialog has to be reset
	 */
	protected boolean checkResetBausteinSearchDialog(String[] searchTreeRoot)
	{
		// check search tree root
		String[] current = mBausteinSearchDialog.getSearchTreeRoot();
		// Arrays.equals treats two null arrays as equal and compares element by element, so an
		// equal but separately built root keeps the cached dialog. Requires mBausteinSearchDialog
		// to be non-null.
		if(!Arrays.equals(searchTreeRoot, current))
		{
			return true;
		}

		return false;
	}


	protected void modelSearchDialogCreated()
	{
		// Hook for subclasses; does nothing by default.
	}


	/**
	 * Creates the search dialog only when none is cached or its search tree root differs, and then
	 * refreshes the per-call state on whichever dialog is current: preview locale, insertion
	 * rules, a freshly listed model list with the singletons, a cleared selection, and the filter.
	 */
	void prepareModelSearchDialog(FolderName base, Locale locale, boolean enableFavourites, String filter,
									String[] searchTreeRoot, String[] searchTreeSelection, InsertionPointRules insertionPoint, HashSet<DocumentName> singletons)
								throws OperationFailedException
	{
	    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try
		{
	        progress.start();

	        if (mBausteinSearchDialog != null && checkResetBausteinSearchDialog(searchTreeRoot))
			{
	        	mBausteinSearchDialog = null;
			}

			if(mBausteinSearchDialog == null)
			{
				DocumentUserInformation userInfo = mUserInformation.getCurrent();
				UI ui = getUI();
				mBausteinSearchDialog = getDialogFactory().newBausteinSearchDialog(
					getWindow(), createBausteinDialogListener(),
					ui.getOptionStorage(),
					ui.getGlobalSettings(getMTextClient()),
					getConfiguration(),
					base, getResourceProvider(), ui.getModelSearchTreeFactory(userInfo.getUserRoles(), locale, getMTextClient()),
					searchTreeRoot, searchTreeSelection);

				PrincipalAttributes attrs = getUserInformation().getCurrent().getPrincipalAttributes();
				if (attrs != null)
				{
					// Favourites stay enabled only if both the caller and the current user's
					// principal attributes allow it; when the user has no attributes, the caller's
					// flag is used as it is.
					enableFavourites = enableFavourites & attrs.isModifyFavouritesAllowed();
				}
				mBausteinSearchDialog.setFavouritesEnabled(enableFavourites);

				// The refresh callback lists models with the locale of the call that created the
				// dialog, even if later calls pass another locale.
				mBausteinSearchDialog.setRefreshCallback(new IBausteinSearchDialog.IRefreshCallback()
				{
					public IResourceInfoList reloadInfoList(FolderName base) throws OperationFailedException
					{
						return listModels(base, locale);
					}
				});

				modelSearchDialogCreated();
			}
			mBausteinSearchDialog.setPreviewLocale(locale);
			mBausteinSearchDialog.setInsertionPointRules(insertionPoint);
			mBausteinSearchDialog.setModelList(listModels(base, locale), base, singletons);
			mBausteinSearchDialog.clearSelectedModelList();

			// A null filter leaves the dialog's previous filter in place.
			if(filter!=null)
				mBausteinSearchDialog.setFilter(filter);
		}
         finally
          {
            progress.stop();
          }
	}

	public ProcedureExecutionEnvironment getExecutionEnvironment()
	{
		return mExecutionEnvironment;
	}

	/**
	 * Returns true, if no server side provider is set or the server side provider is supported.
	 * @return true, if no server side provider is set or the server side provider is supported.
	 */
	protected boolean isServerSideSupport()
	{
		UI ui = getUI();
        // When no server side provider is set, the provider is not queried at all and support is
        // assumed.
        boolean serverSideSupport = !ui.isServerSiderProviderSet() || getServerSideProvider().isSupported();
		return  serverSideSupport;
	}

	public IInternalDebugger getDebugger()
	{
		return mDebugger;
	}

	public void setDebugger(IInternalDebugger debugger)
	{
		mDebugger = debugger;
	}

	abstract void setOptionValue(String optionName, OptionStorage storage, Object value);

	public String getPermanentStatusMessage()
	{
		return mPermanentStatusMessage;
	}

	void setPermanentStatusMessage(String permanentStatusMessage)
	{
		this.mPermanentStatusMessage = permanentStatusMessage;
	}

	/**
	 * Fixes the document name.
	 * @param documentName Name of the file; an extension is removed.
	 * @return The name without extension, characters not allowed in document names are replaced by "_".
	 */
	public String validateDocumentName(String documentName)
	{
		// Only the last extension is removed, and only when the dot is not the first character:
		// "report.v2.txt" becomes "report.v2", while ".hidden" is left as it is.
		int pos = documentName.lastIndexOf('.');

		if (pos > 0)
			documentName = documentName.substring(0, pos);

		StringBuffer validatedName = new StringBuffer(documentName);

		// illegal DocName - Characters are replaced by "_"
		for (int i=0; i<validatedName.length(); i++)
		{
			// Each character that DocumentName rejects is replaced by one "_", so the length of
			// the name stays the same.
			if (!DocumentName.isAllowedCharacter(false,false,validatedName.charAt(i)))
				validatedName.replace(i,i+1,"_");
		}
		documentName = validatedName.toString();
		return documentName;
	}

	public void performRemoveFolder(Object data) throws OperationFailedException
	{
	    // Any data other than FolderActionData aborts the operation silently.
	    if (!(data instanceof FolderActionData))
			throw new OperationAbortedException();
		FolderActionData actionData = (FolderActionData) data;
		IDocumentFolder fldrNode = actionData.getFolder();
		// A filtered tree node is unwrapped, so that the underlying folder is deleted and looked
		// up in its parent.
		if (fldrNode instanceof SwingDocumentListTreePanel.FilteredDocumentFolder)
			fldrNode = ((SwingDocumentListTreePanel.FilteredDocumentFolder) fldrNode).getFolder();
		SwingDocumentListTreePanel treePanel = actionData.getPanel();
		if (!yesNoConfirm(formatMessage("DELETE_FOLDER_CONFIRM_MESSAGE", fldrNode.getName()), "confirmdeleteselecteddocuments.htm",
				8))
			return;
		IDocumentFolder parent = fldrNode.getParent();
		// The folder's position among its parent's subfolders is found before deletion, so the
		// tree panel can be told which index disappeared. It stays -1 when there is no parent or
		// the folder is not found.
		int deleteIndex = -1;
		if (parent != null)
		{
			int size = parent.getSubfolderCount();
			for (int i = 0; i < size; i++)
			{
				if (fldrNode.equals(parent.getSubfolder(i)))
				{
					deleteIndex = i;
					break;
				}
			}
		}
		// The panel is notified only after the UI reports a successful deletion; a failure
		// propagates before the notification.
		getUI().deleteFolder(getServerSideProvider(), fldrNode);
		fireFolderDeleted(treePanel, parent, deleteIndex);
	}

	public void performNewFolder(Object data) throws OperationFailedException
	{
	    if (!(data instanceof FolderActionData))
			throw new OperationAbortedException();
		FolderActionData actionData = (FolderActionData) data;
		IDocumentFolder fldrNode = actionData.getFolder();
		if (fldrNode instanceof SwingDocumentListTreePanel.FilteredDocumentFolder)
			fldrNode = ((SwingDocumentListTreePanel.FilteredDocumentFolder) fldrNode).getFolder();
		SwingDocumentListTreePanel treePanel = actionData.getPanel();
		StringBuffer folderName = new StringBuffer();
		// The dialog writes the entered name into the buffer, and cancelling aborts the operation.
		if (!showNewFolderDialog(folderName))
			throw new OperationAbortedException();
		getUI().createFolder(getServerSideProvider(), fldrNode, folderName.toString());
		fireFolderCreated(treePanel, fldrNode, folderName.toString());
	}

	/**
	 * Returns whether the user confirmed; the name comes back in the folderName buffer.
	 */
	boolean showNewFolderDialog(StringBuffer folderName)
	{
		return getDialogFactory().inputQuery("newfolderdialog.htm", getWindow(), formatMessage("NEW_FOLDER_DLG_TITLE"),
				 formatMessage("NEW_FOLDER_DLG_MESSAGE"), folderName, NameInputFieldValidator.createFolderNameInputFieldValidator());
	}

	public IServerSideProvider getServerSideProvider()
	{
		return getUI().getServerSideProvider(getMTextClient());
	}

	void fireFolderCreated(SwingDocumentListTreePanel panel, IDocumentFolder folder, String name)
	{
		panel.fireFolderCreated(folder, name);
	}

	void fireFolderDeleted(SwingDocumentListTreePanel panel, IDocumentFolder parent, int deletedIndex)
	{
		panel.fireFolderDeleted(parent, deletedIndex);
	}

	public void setMaxIterationCount(Integer maxIterationCount)
	{
		mMaxIterationCount = maxIterationCount;
	}

	/**
	 * Assigns the document properties, the user defined properties and the document metadata
	 * from an open command to a document.
	 *
	 * @param data EditorActionOpenData The data of an open command.
	 * @param document Document The opened document.
	 */
	void assignDocumentProperties(EditorActionOpenData data, Document document)
	{
		// assign the document properties
		for (Iterator it = data.getDocumentProperties(); it.hasNext();)
		{
			DocumentProperty prop = (DocumentProperty) it.next();
			// Each property is set with false as the third argument, and then the user-defined
			// properties are assigned.
			document.setProperty(prop, data.getDocumentPropertyValue(prop), false);
		}

		// assign the user defined properties
		document.setUserDefinedProperties(data.getUserDefinedProperties());

		// The metadata is built from the document's current name and the same user-defined
		// properties.
		document.setDocumentMetadata(new DocumentMetadata(document.getName(), data.getUserDefinedProperties()));
	}

	/**
	 * Splits the extra parameter into tokens with EditSet.extractNextParameter. A "?" token
	 * anywhere turns on the dialog, the first other token names the destination, and the rest
	 * become additional destinations. For example, the tokens "?", "PRN1", "PRN2" give destination
	 * PRN1, additional PRN2, and showDialog true.
	 */
	RemotePrintConfiguration extractPrintRemoteCommandParameters(String extraParam)
	{
		// extract print parameters
		RemotePrintConfiguration printParam = null;
		List<String> additional = new ArrayList<>();
		String line = extraParam;
		boolean showDialog = false;
		if (line != null && line.length() > 0)
		{
			StringBuilder elem = new StringBuilder();
			int pos = 0;
			while (pos < line.length())
			{
				elem.setLength(0);
				pos = EditSet.extractNextParameter(line, pos, true, elem);
				// "?" is consumed as a flag and never taken as a destination name.
				if ("?".equals(elem.toString()))
				{
					showDialog = true;
					continue;
				}
				if (printParam == null)
				{
					printParam = new RemotePrintConfiguration(elem.toString());
				}
				else
				{
					additional.add(elem.toString());
				}
			}
		}
		// Without any destination token a configuration with a null destination is still returned,
		// so callers always receive an object.
		if (printParam == null)
			printParam = new RemotePrintConfiguration(null);
		if (!additional.isEmpty())
			printParam.setAdditionalDestinationsNames(additional.toArray(new String [additional.size()]));
		printParam.setShowDialog(showDialog);
		return printParam;
	}

	/**
	 * The first token always becomes the MFD destination, and every later token is an additional
	 * destination. With no additional tokens, or no extra parameter at all, the single additional
	 * destination "OMS" is used.
	 */
	PrintCommandParameters extractPrintLocalOmsCommandParameters(String extraParam)
	{
		PrintCommandParameters printParam = new PrintCommandParameters();
		List<String> additionalDestinationsNames = new ArrayList<>();
		String line = extraParam;
		if (line != null && line.length() > 0)
		{
			StringBuilder elem = new StringBuilder();
			int pos = 0;
			// The first token is taken before the loop, so even a lone token becomes the MFD
			// destination. Without an extra parameter, no MFD destination is set.
			pos = EditSet.extractNextParameter(line, pos, true, elem);
			printParam.setMfdDestinationName(elem.toString());
			while (pos < line.length())
			{
				elem.setLength(0);
				pos = EditSet.extractNextParameter(line, pos, true, elem);
				additionalDestinationsNames.add(elem.toString());
			}
		}
		if (additionalDestinationsNames.isEmpty())
			additionalDestinationsNames.add("OMS");
		printParam.setAdditionalDestinationsNames(additionalDestinationsNames.toArray(new String [0]));
		return printParam;
	}

	/**
	 * Lets the user select an export file format.
	 * @return the selected format or null if the dialog was not confirmed.
	 */
	ExportFileFormat selectFileFormat()
	{
		ExportFileFormat result = null;
		IFileFormatDialog dlg = getDialogFactory().newFileFormatDialog(getWindow());
		// Only a dialog result of 1 returns the chosen format; any other result returns null.
		if (dlg.execute() == 1)
			result = dlg.getFileFormat();
		return result;
	}

	protected PreviewWindow showPreviewWindow(DocumentName documentName, IPreview preview, boolean standaloneUI) throws OperationFailedException
	{
		ShowWindowConfiguration swconfig = new ShowWindowConfiguration();
		swconfig.setDocumentUserInformation(getUserInformation());
		// The preview window is always opened with false as the fourth argument and with this
		// window's client.
		PreviewWindow window = getUI().showPreviewWindow(swconfig, documentName, preview, false, mText);
		window.setOpenFromStandaloneUI(standaloneUI);
		try
		{
			// The preview runs the autoexec procedures of the preview's original project with no
			// procedure name. Failures are only logged, so the window is still returned.
			window.executeAutoexec(preview.getOriginalProject(), null, null);
		}
		catch(ProcedureInterpretException e)
		{
			Debug.message(e.getMessage(), 3);
		}
		return window;
	}

	/**
	 * Returns a callback whose preview and diff actions open a preview window. Failures are shown
	 * as error messages only when the exception asks for that.
	 */
	IDocumentVersionListCallback getVersionListCallback()
	{
		return new IDocumentVersionListCallback()
		{
			@Override
			public void showPreview(DocumentName documentName, DocumentVersion version)
			{
				try
				{
					IPreview preview = getUI().prepareDocumentPreview(AbstractWindow.this, documentName, version, null, null, null, mDebugger);
					showPreviewWindow(documentName, preview, false);
				}
				catch (OperationFailedException e)
				{
					if (e.isShowError())
						errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e.getMessageType());
				}
			}

			@Override
			public void showDiff(DocumentName documentName, DocumentVersion versionOld, DocumentVersion versionNew)
			{
				try
				{
					IPreview preview = getUI().prepareDocumentDiff(AbstractWindow.this, documentName, versionOld, versionNew, getUserInformation(), getMTextClient());
					showPreviewWindow(documentName, preview, false);
				}
				catch (OperationFailedException e)
				{
					if (e.isShowError())
						errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e.getMessageType());
				}
			}

		};

	}

	@Override
	public MTextClient getMTextClient()
	{
		return mText;
	}

	public void setMTextClient(MTextClient client)
	{
		mText = client;
	}

	abstract void modelDialogOpened(IDialog dialog);

	abstract void modelDialogClosed(IDialog dialog);

    /**
     * Reads a file into Content in one of three ways: compound documents as ZIP content, external
     * formats through the first import filter provider that supports the MIME type, and all other
     * formats as text decoded with the format's or the configured encoding. The input stream is
     * closed in every case.
     */
    protected Content importFile(File file, ExportFileFormat fmt) throws FileNotFoundException, IOException, OperationFailedException, UnsupportedEncodingException
    {
        UI ui = getUI();
        Content content = null;
        FileInputStream input = new FileInputStream(file);
        try
        {
            // The compound check runs first, so this format never reaches the external-format
            // check.
            if (ExportFileFormat.MTEXT_COMPOUND_DOCUMENT.equals(fmt))
            {
                content = new Content(input, Compression.ZIP);
            }
            else if (fmt.isExternalFormat())
            {
                Map fontNameAliases = ui.getFontNameAliases(getMTextClient());
                FontData defaultFont = ui.getNonProportionalFont(fontNameAliases, ui.getFontManager());
                FolderName base = FolderName.fromProjectName("Configuration");
                // Providers are tried in the order the UI returns them, and the first one that
                // supports the MIME type does the conversion; the rest are not asked.
                Iterator<ImportFilterProvider> providers = ui.getImportFilterProviders();
                while (providers.hasNext())
                {
                    ImportFilterProvider provider = providers.next();
                    if (provider.isFormatSupported(fmt.getMimeType()))
                    {
                        content = provider.convertCompress(input, fmt.getMimeType(), base, getUserInformation(),
                            defaultFont, ui.getGlobalSettings(getMTextClient()), fontNameAliases);
                        break;
                    }
                }
                if (content == null)
                {
                    throw new OperationFailedException("Do not know how to convert " + fmt.getMimeType(),
                        MessageFormat.format("Installation problem: Converter for the type {0} is not installed.", fmt.getMimeType()));
                }
                // Returning from inside the try block still closes the input through the finally
                // block.
                return content;
            }
            else
            {
                // A format without its own default encoding is decoded with the editor
                // configuration's encoding.
                String encoding = fmt.getDefaultEncoding();
                if (encoding == null)
                    encoding = ui.getConfiguration().getEncoding();
                Reader rdr = CharsetHelper.newInputStreamReader(input, encoding);
                content = new Content();
                content.setMainContent(rdr, "UTF-8");
            }

        }
        finally
        {
            input.close();
        }
        return content;
    }

    public void setApiConfiguration(Configuration configuration)
    {
        mApiConfiguration = configuration;
    }

    public Configuration getApiConfiguration()
    {
        return mApiConfiguration;
    }

    /**
     * Returns a new window context implementation for this abstract window.
     * @return The new window context object.
     */
    protected abstract UIWindowContext createWindowContext();

    /**
     * Chooses the success message key from the destination type the UI reports for the configured
     * destination name: OMS and file output have their own texts, and all other types share a
     * generic one. Each message receives the document name and the destination name.
     */
    String formatPrintSuccessMessage(DocumentName documentName, RemotePrintConfiguration config)
    {
        switch (getUI().getDestinationType(getMTextClient(), config.getDestinationName()))
        {
            case OMS:
                return formatMessage("MESSAGE_REMOTE_PRINT_OMS_SUCCESS", new String[] { documentName.getName(), config.getDestinationName() });
            case FILE_OUTPUT:
                return formatMessage("MESSAGE_REMOTE_PRINT_FILE_SUCCESS", new String[] { documentName.getName(), config.getDestinationName() });
            default:
                return formatMessage("MESSAGE_REMOTE_PRINT_SUCCESS", new String[] { documentName.getName(), config.getDestinationName() });
        }
    }

    /**
     * Base for window contexts handed out through createWindowContext. Focus and client queries go
     * to the enclosing window, and subclasses decide through canClose whether closing is allowed.
     */
    protected abstract class WindowContext implements UIWindowContext
    {
        public MTextClient getMTextClient()
        {
            return AbstractWindow.this.getMTextClient();
        }

        public void focusWindow()
        {
            AbstractWindow.this.setFocus();
        }

        protected abstract boolean canClose();

        /**
         * Closes the window only when canClose permits it, and returns whether it did. The close
         * itself may throw, and then nothing is returned.
         */
        public boolean closeWindow(boolean checkSaveChanges) throws OperationFailedException
        {
            if (canClose())
            {
                AbstractWindow.this.close(checkSaveChanges);
                return true;
            }
            else
                return false;
        }
    }
}
