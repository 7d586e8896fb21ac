/*
 * Runs one procedure script against the editor window that started it. execute captures the
 * starting window, folder and document, then passes the script to an MTextProcedureParser with
 * this object as its MTextProcedureHandler, so each statement arrives as a handle call. The
 * handlers share mutable state: the current, source (FROM) and target (TO) folders, the document
 * password, the force-overwrite flag and the project base. Most of them delegate to the base
 * class's document operations or to performAction on the current target window, and turn an
 * OperationFailedException into a ProcedureInterpretException. The explain and print variables
 * live in an inner environment that is mirrored to whichever window is the current target.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.MTextDateFormat;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Collection;

/**
 * Procedure interpreter supporting MTEXT procedure statements
 */
class MTextProcedureInterpret extends AbstractProcedureInterpret implements MTextProcedureHandler
{
	/**
	 * Lines starting with this prefix are not copied into the content GET merges; readInput keeps
	 * only the first one seen, and handleGet writes it back as the first line of the result.
	 */
	private static final String BASE_PREFIX = ".BASE ";

	static final String SYSTEM_ENCODING_PROPERTY = "file.encoding";

	/**
	 * Appended after every line readInput copies, because readLine strips line terminators; merged
	 * content therefore always uses "\n" whatever the source used.
	 */
	private static final String NEW_LINE = "\n";

	/**
	 * Empty until a PASSWORD statement sets it, then passed to every later create, delete, open,
	 * load, import, save-as and next/previous open.
	 */
	private String mCurrentDocumentPassword = "";
	/**
	 * Relative folder and document names are resolved against this; change it only through
	 * setCurrentFolder, which also resets the source and target folders.
	 */
	private FolderName mCurrentFolder;
	/**
	 * Folder GET loads from; null after setCurrentFolder, in which case GET uses the given name
	 * unchanged until a FROM statement sets it again.
	 */
	private FolderName mSourceFolder;

	/**
	 * Folder SAVE AS writes into; setCurrentFolder resets it to the current folder, and TO
	 * resolves relative names against its previous value.
	 */
	private FolderName mTargetFolder;

	/**
	 * Folder of the target window when execute started; compared with mCurrentFolder after parsing
	 * to decide whether the starting window must switch folders.
	 */
	private FolderName mInitialFolder;

	/**
	 * Window that was the target when execute started; UPIP falls back to it when it closes the
	 * active target window.
	 */
	private IProcedureTargetWindow mInitialWindow;

	/**
	 * Document of the starting window; a document name of "*" resolves to it, and it may be null.
	 */
	private DocumentName mInitialDocument;

	/**
	 * Besides being passed to create, delete, import, host programs and save-as, this flag makes a
	 * negative result of EXPLAIN or active help abort the whole procedure.
	 */
	private boolean mForceOverwrite;

	/**
	 * Extra parameter of this execution; forwarded unchanged to procedures started by EXEC and
	 * used to prefill its name dialog.
	 */
	private String mExtraParameters;

	/**
	 * Project folder of the procedure's base, used as the base for every resource load, document
	 * creation, active help, CUA command and Java program.
	 */
	private FolderName mBase;

	/**
	 * Own copy of the explain and print variables, seeded from the starting window in the
	 * constructor and copied to every new target window in targetWindowChanged.
	 */
	private final ExecutionEnvironment mExecutionEnvironment = new ExecutionEnvironment();

	/**
	 * Built on the first "%" lookup and reused; EXEC sets it back to null so the next lookup reads
	 * the bundle again.
	 */
	private LocalizedStringResolver mBundleResolver;

	/**
	 * Stays null until execute runs, and resolveResourceBundleString does no bundle lookup while
	 * it is null.
	 */
	private DocumentName mProcedureName;

	/**
	 * {@link ProcedureExecutionEnvironment} that forwards Explain90 and Print90 value updates to the current target
	 * window.
	 */
	private class ExecutionEnvironment extends ProcedureExecutionEnvironment
	{
		@Override
		public void setExplain90Value(String explain90Value)
		{
			// The own copy is updated first so that targetWindowChanged can later copy the value
			// to another window; the current window, when there is one, gets the same value at
			// once.
			super.setExplain90Value(explain90Value);
			IProcedureTargetWindow targetWindow = MTextProcedureInterpret.this.getTargetWindow();
			if (targetWindow != null)
				targetWindow.getExecutionEnvironment().setExplain90Value(explain90Value);
		}

		@Override
		public void setPrint90Value(String print90Value)
		{
			// Same two-step update as setExplain90Value: own copy first, then the current target
			// window if any.
			super.setPrint90Value(print90Value);
			IProcedureTargetWindow targetWindow = MTextProcedureInterpret.this.getTargetWindow();
			if (targetWindow != null)
				targetWindow.getExecutionEnvironment().setPrint90Value(print90Value);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param target target window
	 */
	MTextProcedureInterpret(IProcedureTargetWindow target)
	{
		super(target);
		mInitialDocument = target.getDocumentName();
		// Starts from the starting window's variables, so values set there before the procedure
		// ran stay visible to it.
		mExecutionEnvironment.copyFrom(target.getExecutionEnvironment());
	}

	private GlobalSettings getGlobalSettings()
	{
		// Unlike getUI, this dereferences the target window directly, so it needs a target window
		// to be set.
		return getUI().getGlobalSettings(getTargetWindow().getMTextClient());
	}

	private UI getUI()
	{
		IProcedureTargetWindow window = getTargetWindow();
		// With no target window the UI singleton is used, so bundle lookups still work before or
		// between windows.
		return window == null ? UI.getInstance() : getTargetWindow().getUI();
	}

	private ProcedureExecutionEnvironment getExecutionEnvironment()
	{
		return mExecutionEnvironment;
	}

	@Override
	protected String resolveResourceBundleString(String value)
	{
		// Only values starting with "%" are looked up, and only after execute has recorded the
		// procedure name. The value is parsed by InternationalLabel; if that yields no resource
		// key, the value is returned unchanged, including the "%".
		if (mProcedureName != null && value != null && value.startsWith("%"))
		{
			InternationalLabel label = new InternationalLabel(value);
			if (label.getResourceKey() != null)
			{
				if (mBundleResolver == null)
				{
					UI ui = getUI();
					// read procedure bundle using the UI locale
					mBundleResolver = LocalizedStringResolver.readResourceBundle(ui.getResourceProvider(), mProcedureName.getFullName(),
							ui.getLocale());
				}
				return mBundleResolver.resolve(label);
			}
		}
		return value;
	}

	@Override
	void execute(FolderName base, DocumentName procedureName, Reader procedure, ExecuteParameters parameters)
			throws ProcedureInterpretException
	{
		// All starting state is captured before parsing: UPIP restores mInitialWindow, and the
		// check after the parser uses mInitialFolder. setCurrentFolder clears mSourceFolder, so
		// the procedure's base must be assigned to it afterwards, as done below.
		mInitialWindow = getTargetWindow();
		// current folder is initialized from current folder of target window, not from procedure's base
		setCurrentFolder(getTargetWindow().getFolderName());
		mInitialFolder = mCurrentFolder;
		mProcedureName = procedureName;
		mExtraParameters = parameters.getExtraParameter();

		// the project folder of the specified base is used as base
		mBase = base.getProjectFolder();
		// source folder starts at the procedure's base
		mSourceFolder = base;
		// When the target window has no folder, the script is not parsed at all and execute
		// returns without error.
		if (mInitialFolder != null)
		{
			// The parser receives the starting folder's name and the starting document's name, or
			// null when no document is open.
			MTextProcedureParser parser = new MTextProcedureParser(this, mInitialFolder.getName(),
					mInitialDocument == null ? null : mInitialDocument.getName());
			parser.parse(procedure, parameters.getParameters());
			// if the current folder has changed, switch the initial window to it
			if (!mInitialFolder.equals(mCurrentFolder))
			{
				try
				{
					mInitialWindow.setFolderName(mCurrentFolder);
				}
				catch (OperationFailedException e)
				{
					throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
				}
			}
		}
	}

	@Override
	public void handleActiveHelp(String modelName) throws ProcedureInterpretException
	{
		EditorExplainResult explainResult;
		try
		{
			// Active help runs against the project base; a failure is rethrown with the same
			// message as both text and localized text.
			explainResult = showActiveHelp(mBase, modelName);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
		// Without force overwrite the procedure continues whatever the dialog returned; with it, a
		// negative result stops execution through executionAborted.
		if (isForceOverwrite())
			if (!explainResult.isResult())
				throw executionAborted();
	}

	@Override
	public void handleAdd(int count) throws ProcedureInterpretException
	{
		// Fails when no document is open or it is protected. Otherwise inserts count paragraph
		// breaks at position 0, one per pass; a count of zero or less changes nothing.
		Document doc = getTargetWindow().getDocument();
		if (doc == null)
			throw new ProcedureOperationNeedsDocument();
		if (doc.isProtected())
			throw new ReadonlyDocumentModificationException();
		for (int i = 0; i < count; i++)
			doc.insertParagraphBreak(0, true, true);
	}

	@Override
	public void handleBot()
	{
		// BOT and TOP differ only in the position passed to scrollTo: -2 here and -1 in handleTop.
		getTargetWindow().scrollTo(-2);
	}

	/**
	 * "*" returns the starting document, which may be null. Otherwise the text after the last
	 * backslash is the document name and the text before it is the folder: a folder starting with
	 * a backslash is used as it is, any other is appended to the current folder's name. With the
	 * current folder named \A, "B\doc" gives folder \A\B and name doc; "\X\doc" gives \X; plain
	 * "doc" stays in the current folder.
	 */
	private DocumentName getDocumentInCurrentFolder(String name)
	{
		if ("*".equals(name))
			return mInitialDocument;
		int fldrIdx = name.lastIndexOf('\\');
		FolderName folder;
		if (fldrIdx > -1)
		{
			String folderName = name.substring(0, fldrIdx);
			if (folderName.startsWith("\\"))
				folder = new FolderName(folderName);
			else
				folder = new FolderName(getCurrentFolder().getName() + "\\" + folderName);
			name = name.substring(fldrIdx + 1);
		}
		else
		{
			folder = getCurrentFolder();
		}
		DocumentName documentName = new DocumentName(folder, name);
		return documentName;
	}

	@Override
	public void handleCreate(String name, String template, Collection<? extends IServerSideProvider.KeyValueInformation> datasources,
			Collection<? extends IServerSideProvider.KeyValueInformation> parameters, boolean versioning) throws ProcedureInterpretException
	{
		try
		{
			// The document name is resolved against the current folder, but the template is parsed
			// as a full path; an empty template string means no template.
			DocumentName documentName = getDocumentInCurrentFolder(name);
			DocumentName templateName = template.length() == 0 ? null : DocumentName.fromPath(template);
			createDocument(mBase, documentName, templateName, datasources, parameters, mCurrentDocumentPassword, mForceOverwrite, versioning);
		}
		// abort execution when the document creation was aborted
		catch (OperationAbortedException e)
		{
			// A cancelled creation ends the whole procedure, whereas any other failure is reported
			// as DOCUMENT_CREATE_ERROR with the name as written in the script.
			throw executionAborted();
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(formatError("DOCUMENT_CREATE_ERROR", name),
					e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only builds the exception; callers must throw it themselves.
	 */
	ProcedureInterpretException executionAborted()
	{
		return new ProcedureInterpretException("Execution aborted", getMessage("PROCEDURE_EXECUTION_ABORTED"));
	}

	@Override
	public void handleDelete(String name) throws ProcedureInterpretException
	{
		DocumentName document = getDocumentInCurrentFolder(name);
		try
		{
			// The force-overwrite flag is passed on, and an error names the resolved document
			// rather than the text written in the script.
			deleteDocument(document, mCurrentDocumentPassword, isForceOverwrite());
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(formatError("DOCUMENT_DELETE_ERROR", document),
					e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleDisplay(String name) throws ProcedureInterpretException
	{
		DocumentName documentName = getDocumentInCurrentFolder(name);
		try
		{
			// Same lookup and error handling as handleEdit; the call differs only in passing true
			// as the third openDocument argument and never requesting versioning.
			openDocument(documentName, mCurrentDocumentPassword, true, false);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(formatError("DOCUMENT_OPEN_ERROR", name),
					e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleExec(String procedure, String[] paramArray, boolean dollarProc, boolean showDlg) throws ProcedureInterpretException
	{
		final String[] newParamArray;
		// Drops the cached bundle so the next "%" lookup in this interpreter reads it again.
		mBundleResolver = null;
		if (showDlg)
		{
			// The dialog is prefilled with the extra parameter; cancelling it returns without
			// running the procedure. The entered name becomes the first parameter, so parameters
			// [a, b] become [name, a, b].
			StringBuffer documentName = new StringBuffer(mExtraParameters == null ? "" : mExtraParameters); //$NON-NLS-1$
			if (!getTargetWindow().getDialogFactory().inputQuery("newdocumentnamedialog.htm", getTargetWindow().getWindow(), //$NON-NLS-1$
					getMessage("NEW_DOCUMENT_DLG_TITLE"), getMessage("NEW_DOCUMENT_DLG_MESSAGE"), //$NON-NLS-1$ //$NON-NLS-2$
					documentName, NameInputFieldValidator.createDocumentNameInputFieldValidator()))
				return;
			newParamArray = new String[paramArray.length + 1];
			newParamArray[0] = documentName.toString();
			System.arraycopy(paramArray, 0, newParamArray, 1, paramArray.length);
		}
		else
		{
			newParamArray = paramArray;
		}

		UI ui = getTargetWindow().getUI();
		DocumentName procedureName = DocumentName.fromPath(procedure);
		try
		{
			// The called procedure is loaded relative to this procedure's project base and runs in
			// the current target window with the same extra parameter.
			IDocumentResource procedureResource = (IDocumentResource) ui.getResourceProvider().loadResource(mBase, procedureName,
					ResourceType.PROCEDURE);
			ui.executeMTextProcedure(getTargetWindow(), procedureResource, new ExecuteParameters(newParamArray, mExtraParameters));
		}
		catch (ProviderException e)
		{
			// A loading failure is passed to the UI's handler for procedure provider errors rather
			// than being wrapped into a ProcedureInterpretException here.
			ui.handleProcedureProviderException(procedureName, e);
		}
	}

	@Override
	public void handleExplain() throws ProcedureInterpretException
	{
		EditorExplainResult explainResult;
		try
		{
			explainResult = showModelDialogs();
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
		// Mirrors handleActiveHelp: a negative result aborts only when force overwrite is set.
		if (isForceOverwrite())
			if (!explainResult.isResult())
				throw executionAborted();
	}

	@Override
	public void handleEdit(String name, boolean versioning) throws ProcedureInterpretException
	{
		DocumentName documentName = getDocumentInCurrentFolder(name);
		try
		{
			openDocument(documentName, mCurrentDocumentPassword, false, versioning);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(formatError("DOCUMENT_OPEN_ERROR", name),
					e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleExport(String fileName, ExportFileFormat format, String destination, PageRange pageRange, boolean open)
			throws ProcedureInterpretException
	{
		try
		{
			// Export failures keep the original message in both text fields.
			exportDocument(fileName, format, destination, pageRange, open);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleFrom(FolderName name)
	{
		// A relative FROM folder is resolved against the previous source folder when there is one;
		// with none it is stored unresolved, and an absolute one replaces it.
		if (name.isRelative() && mSourceFolder != null)
			name = mSourceFolder.resolve(name);
		mSourceFolder = name;
	}

	@Override
	public void handleGet(String name, int from, int to) throws ProcedureInterpretException
	{
		// GET rebuilds the target document: a .BASE line, then the loaded resource limited to
		// lines from..to, then the full current document, including unsaved edits. The result is
		// reopened in the same window.
		checkInDocument();
		IProcedureTargetWindow targetWindow = getTargetWindow();
		IResourceProvider resourceProvider = targetWindow.getResourceProvider();
		DocumentName resourceName = DocumentName.fromPath(name);
		try
		{
			IDocumentResource content;
			try
			{
				// A relative folder in the name is appended under the source folder with
				// addSubFolder; without a source folder the name is used as given.
				if (mSourceFolder != null && resourceName.getFolderName().isRelative())
					resourceName = new DocumentName(mSourceFolder.addSubFolder(resourceName.getFolder()), resourceName.getName());
				// Model names are loaded as models and everything else as documents; both loads
				// use the current password.
				if (resourceName.isModelName())
				{
					content = (IDocumentResource) resourceProvider.loadResource(mBase, resourceName, ResourceType.MODEL,
							mCurrentDocumentPassword);
				}
				else
				{
					content = (IDocumentResource) resourceProvider.loadResource(mBase, resourceName, ResourceType.DOCUMENT,
							mCurrentDocumentPassword);
				}
			}
			catch (InvalidFolderNameException e)
			{
				// Converted so that a bad folder name is reported as DOCUMENT_READ_ERROR, like any
				// other loading failure.
				throw new ProviderException(e);
			}

			CharArrayReaderWriter current = new CharArrayReaderWriter();
			SourceContent mergedContent = new SourceContent(null);
			Editor editorWindow = targetWindow.getEditorWindow(false);
			// save current state of active document
			editorWindow.saveDocument(current);
			editorWindow.getDocument().writeEmbeddedObjects(mergedContent);
			current.flush();

			CharArrayReaderWriter merged = new CharArrayReaderWriter();
			BufferedReader getted = new BufferedReader(content.getTextContent());
			// The loaded range is read first, so its .BASE line wins. The current document is then
			// read whole (-1, -1), and its .BASE line is used only when the loaded range had none.
			String base = readInput(getted, null, from, to, merged);
			getted.close();
			base = readInput(new BufferedReader(current.toReader()), base, -1, -1, merged);
			current.close();

			// use the project as .BASE if neither content contained a .BASE line
			if (base == null)
				base = BASE_PREFIX + mBase.getProjectName();

			CharArrayReaderWriter result = new CharArrayReaderWriter();
			// Final text is the chosen .BASE line, a newline, then the merged lines with every
			// .BASE line removed.
			result.write(base);
			result.write(NEW_LINE);
			result.loadFrom(merged.toReader());
			merged.close();
			Reader data = result.toReader();
			result.close();

			IServerSideProvider ssp = targetWindow.getServerSideProvider();
			IDocumentFolder folder = ssp.getRootDocumentFolder().getFolderByName(getCurrentFolder());
			// Access rights come from the current folder in the server-side folder tree; when that
			// folder is not found, full rights are assumed.
			FolderAccessRights rights = folder == null ? AccessRights.FULL_RIGHTS : folder.getAccessRights();
			final MultiProperties printParams = targetWindow.getExecutionEnvironment().getPrintParams();

			// Embedded objects of the loaded resource are added to those of the current document
			// only when the resource carries content.
			if (content instanceof IContentDocumentResource)
				mergedContent.getEmbeddedObjects().loadFromContent(((IContentDocumentResource) content).getContent(),
						UI.getInstance().getResourceProvider());
			mergedContent.setDocumentContent(data);
			// Reopening under the window's own document name replaces its content with the merged
			// content, keeping the target window's print parameters.
			targetWindow.performAction(ProcedureAction.REOPEN, new EditorActionOpenData(targetWindow.getDocumentName(), mergedContent,
					false,
					rights, printParams), true);
			mergedContent.close();
		}
		catch (ProviderException e)
		{
			throw new ProcedureInterpretException(formatError("DOCUMENT_READ_ERROR", resourceName),
					e.getLocalizedMessage(), e);
		}
		catch (IOException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	private String readInput(BufferedReader input, String base, int from, int to,Writer result) throws IOException
	{
		String contentLine;
		int lineNr = 1;
		while ((contentLine = input.readLine()) != null)
		{
			if (lineNr >= from)
			{
				// extract and preserve .BASE information, if present
				if (contentLine.startsWith(BASE_PREFIX))
				{
					if (base == null)
						base = contentLine;
				}
				else
				{
					result.write(contentLine.toCharArray());
					result.write(NEW_LINE);
				}
			}
			if(to  > -1 && lineNr >= to )
				break;
			lineNr++;

		}
		result.flush();
		return base;
	}

	@Override
	public void handleShowHelp(String topic) throws ProcedureInterpretException
	{
		showHelp(topic);
	}

	@Override
	public void handleShowHeader() throws ProcedureInterpretException
	{
		showDocumentInformationDialog();
	}

	@SuppressFBWarnings("SECPTI")
	@Override
	public void handleImport(String name, String fileName, ExportFileFormat format, boolean versioning) throws ProcedureInterpretException
	{
		// Unlike the other document statements, the name is not split on backslashes or checked
		// for "*"; it is joined directly with the current folder. The file name is a local file
		// path.
		DocumentName documentName = new DocumentName(mCurrentFolder, name);
		try
		{
			importDocument(documentName, new File(fileName), format, mCurrentDocumentPassword, mForceOverwrite, versioning);
		}
		catch (IOException e)
		{
			throw new ProcedureInterpretException(formatError("FILE_IMPORT_ERROR", fileName),
					e.getLocalizedMessage(), e);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(formatError("FILE_IMPORT_ERROR", fileName),
					e.getLocalizedMessage(), e);
		}
	}

	@Override
	String getErrorPrefix()
	{
		return getMessage("MTEXT_PROCEDURE_ERROR_PREFIX");
	}

	@Override
	public void handleJump(FolderName folderName) throws ProcedureInterpretException
	{
		// setCurrentFolder resolves a relative folder against the old current folder and resets
		// the source and target folders; the resulting folder is then recorded as the result
		// folder.
		setCurrentFolder(folderName);
		setResultFolder(getCurrentFolder());
	}

	@Override
	public void handleList(String mapSearch) throws ProcedureInterpretException
	{
		try
		{
			// Lists the current folder, not the folder of the target window.
			showDocumentList(mCurrentFolder, mapSearch);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handlePassword(String password)
	{
		// Takes effect only for statements that follow; an empty string stores an empty password.
		mCurrentDocumentPassword = password;
	}

	@Override
	public void handlePgm(String programName, String parameters, boolean standardParams) throws ProcedureInterpretException
	{
		try
		{
			executeProgram(programName,parameters);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleHostPgm(String programName, String parameters) throws ProcedureInterpretException
	{
		try
		{
			// The force-overwrite flag is passed on to the host program call.
			executeProgramHost(programName, parameters, isForceOverwrite());
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleJavaPgm(String className, String[] parameters, String[] aposParameters) throws ProcedureInterpretException
	{
		try
		{
			// The Java program runs with the procedure's project base.
			executeJavaProgram(className, parameters, aposParameters, mBase);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handlePreview() throws ProcedureInterpretException
	{
		try
		{
			getTargetWindow().performAction(ProcedureAction.PREVIEW, null, true);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleLocalPrint(PrintCommandParameters parameters) throws ProcedureInterpretException
	{
		try
		{
			// The show-dialog flag picks the interactive print action instead of direct printing,
			// both with the same parameters.
			if (parameters.isShowDialog())
				getTargetWindow().performAction(ProcedureAction.PRINT_DIALOG, parameters, true);
			else
				getTargetWindow().performAction(ProcedureAction.PRINT, parameters, true);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleRemotePrint(String printerName, PrintCommandParameters parameters) throws ProcedureInterpretException
	{
		try
		{
			// Only the additional destinations and the show-dialog flag are copied from the print
			// parameters into the remote configuration.
			RemotePrintConfiguration data = new RemotePrintConfiguration(printerName);
			data.setAdditionalDestinationsNames(parameters.getAdditionalDestinationsNames());
			data.setShowDialog(parameters.isShowDialog());
			getTargetWindow().performAction(ProcedureAction.PRINT_REMOTE, data, true);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleQuit(boolean shutdown) throws ProcedureInterpretException
	{
		// With shutdown the whole editor exits; otherwise only the target window is closed,
		// passing true to close.
		if (shutdown)
			exitEditor();
		else
		{
			try
			{
				getTargetWindow().close(true);
			}
			catch (OperationFailedException e)
			{
				throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public void handleResume(String documentName) throws ProcedureInterpretException
	{
		UI ui = getUI();
		// An empty name moves focus to the next window. Otherwise a window already showing the
		// resolved document gets focus; if none does, the document is opened with DISPLAY when the
		// current document is protected and with EDIT when it is not.
		if (documentName.length() == 0)
			ui.focusNextWindow();
		else
		{
			DocumentName document = getDocumentInCurrentFolder(documentName);
			Editor editor = ui.findEditorWindow(document);
			if (editor != null)
			{
				editor.setFocus();
			}
			else
			{
				Document current = getTargetWindow().getDocument();
				// open document in read-only mode if current document is read-only
				if (current != null && current.isProtected())
				{
					handleDisplay(documentName);
				}
				else
				{
					handleEdit(documentName, false);
				}
			}
		}
	}

	@Override
	public void handleSave() throws ProcedureInterpretException
	{
		// A protected document is not saved; the attempt is only logged at debug level 3 and the
		// procedure continues without error.
		checkInDocument();
		try
		{
			Document document = getTargetWindow().getDocument();
			if (document.isProtected())
			{
				Debug.message("Attempt to save '" + getCurrentDocument() + "' from a procedure will be ignored as the document has been "
						+ "opened read-only.", 3);
			}
			else
			{
				getTargetWindow().performAction(ProcedureAction.SAVE, null, false);
			}
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleSaveAs(String name) throws ProcedureInterpretException
	{
		// The name is placed directly in the target folder set by TO, not resolved like other
		// names. A DocumentOpenRightsException is caught so the procedure continues.
		checkInDocument();
		try
		{
			getTargetWindow().performAction(ProcedureAction.SAVE_AS,
					new StorageOperationParameters(new DocumentName(getTargetFolder(), name), false, mCurrentDocumentPassword,
							isForceOverwrite(), true), true);
		}
		catch (DocumentOpenRightsException e)
		{
			// ignored
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleSetCuaClear() throws ProcedureInterpretException
	{
		resetCua();
	}

	@Override
	public void handleSetCuaCommand(String label, String command) throws ProcedureInterpretException
	{
		setCuaCommand(label, mBase, command);
	}

	@Override
	public void handleSetCuaExtraParameter(String label, String parameter) throws ProcedureInterpretException
	{
		setCuaExtraParameter(label, parameter);
	}

	@Override
	public void handleSetCuaVisible(String label, boolean visible) throws ProcedureInterpretException
	{
		setCuaVisible(label, visible);
	}

	@Override
	public void handleSetCuaLabel(String label, String text) throws ProcedureInterpretException
	{
		setCuaLabel(label, text);
	}

	@Override
	public void handleSignatureDialog() throws ProcedureInterpretException
	{
		checkInDocument();
		// A null type leaves the choice of signature type to the dialog.
		showSignatureDialog(null);

	}

	@Override
	public void handleSignDocument(SignatureType type, String password) throws ProcedureInterpretException
	{
		// The signature uses the current user's login and display names and the global long date
		// format. When a password is required and given, a wrong one fails the statement and a
		// right one inserts the signature; when required but empty, the dialog asks for it; when
		// not required, the given password is ignored.
		checkInDocument();
		IProcedureTargetWindow editor = getTargetWindow();
		DocumentUserInformation user = editor.getUserInformation().getCurrent();
		Signature signature = new Signature(user.getLoginName(), user.getPresentationName(), type, MTextDateFormat
				.fromDateFormat(getGlobalSettings().getDateFormat()));

		boolean passwordRequired = getGlobalSettings().isSignPasswordChecked();
		// if no password has to be entered by the user, just insert a signature into the document, else
		// display the signature dialog and let the user enter the password
		if (passwordRequired)
		{
			if (password.length() > 0)
			{
				// if password is provided, check against the user's password and throw an exception
				// when the check fails
				if (!user.verifyPassword(password))
					throw new ProcedureInterpretException("Invalid password in command sign", getMessage("ERROR_INVALID_SIGN_PASSWORD"));
				editor.getDocument().insertSignature(signature, true);
			}
			else
			{
				showSignatureDialog(type);
			}
		}
		else
		{
			editor.getDocument().insertSignature(signature, true);
		}
	}

	@Override
	public void handleUnsignDocument() throws ProcedureInterpretException
	{
		// All signatures are removed before the window is refreshed; only a refresh failure is
		// rethrown.
		checkInDocument();
		IProcedureTargetWindow editor = getTargetWindow();
		Document document = editor.getDocument();
		document.removeSignatures(true);
		try
		{
			editor.refresh();
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleSpell() throws ProcedureInterpretException
	{
		showSpellingDialog();
	}

	@Override
	public void handleTo(FolderName folderName) throws ProcedureInterpretException
	{
		// A relative TO folder is resolved against the previous target folder; an absolute one
		// replaces it.
		if (folderName.isRelative())
			folderName = mTargetFolder.resolve(folderName);
		mTargetFolder = folderName;
	}

	@Override
	public void handleTop()
	{
		getTargetWindow().scrollTo(-1);
	}

	String getCurrentDocumentPassword()
	{
		return mCurrentDocumentPassword;
	}

	public FolderName getCurrentFolder()
	{
		return mCurrentFolder;
	}

	/**
	 * Sets the current folder to the specified folder, clears the source folder and sets the target folder to the new
	 * current folder
	 * 
	 * @param currentFolder folder to set as current folder
	 */
	void setCurrentFolder(FolderName currentFolder)
	{
		// A relative folder is resolved against the previous current folder; null is stored as is
		// and also clears the target folder.
		if (currentFolder != null && currentFolder.isRelative())
			currentFolder = mCurrentFolder.resolve(currentFolder);
		mCurrentFolder = currentFolder;
		// Clearing the source folder makes GET use names as given until the next FROM.
		mSourceFolder = null;
		mTargetFolder = currentFolder;
	}

	public FolderName getSourceFolder()
	{
		return mSourceFolder;
	}

	public FolderName getTargetFolder()
	{
		return mTargetFolder;
	}

	public boolean isForceOverwrite()
	{
		return mForceOverwrite;
	}

	@Override
	public void setForceOverwrite(boolean forceOverwrite)
	{
		mForceOverwrite = forceOverwrite;
	}

	@Override
	public String getLoginName() throws ProcedureInterpretException
	{
		return getTargetWindow().getUserInformation().getCurrent().getLoginName();
	}

	@Override
	public DateFormat getLongDateFormat() throws ProcedureInterpretException
	{
		return getGlobalSettings().getDateFormat();
	}

	@Override
	public DateFormat getShortDateFormat() throws ProcedureInterpretException
	{
		return getGlobalSettings().getShortDateFormat();
	}

	@Override
	public DateFormat getTimeFormat() throws ProcedureInterpretException
	{
		return getGlobalSettings().getTimeFormat();
	}

	@Override
	public void handleArc(boolean finalFormat) throws ProcedureInterpretException
	{
		// archive command is not supported
		throw new ProcedureInterpretException("Command <cmd> is not implemented", formatError("NOT_IMPLEMENTED"));
	}

	@Override
	public void handleSearch(String what) throws ProcedureInterpretException
	{
		try
		{
			// The search text is handed to the target window's search action.
			getTargetWindow().performAction(ProcedureAction.SEARCH_STRING, what, true);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleSearchBookmark() throws ProcedureInterpretException
	{
		try
		{
			getTargetWindow().performAction(ProcedureAction.SEARCH_BOOKMARK, null, true);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleMapSearch(String searchString) throws ProcedureInterpretException
	{
		// ignored
	}

	@Override
	public void handleNext() throws ProcedureInterpretException
	{
		// Opens the document after the current one in the sorted folder list; handlePrev passes -1
		// instead.
		openNextDocument(1);
	}

	/**
	 * Uses the target window's folder and document, not mCurrentFolder. The folder's list is
	 * ordered with sort(1, true), the current document is found and the index moved by dir. There
	 * is no wrap-around: PREV on index 0 gives -1 and nothing happens. Nothing happens either when
	 * the folder is not found or the document is not in the list.
	 */
	private void openNextDocument(int dir) throws ProcedureInterpretException
	{
		FolderName folder = getTargetWindow().getFolderName();
		DocumentName document = getTargetWindow().getDocumentName();
		try
		{
			IDocumentFolder root = getTargetWindow().getServerSideProvider().getRootDocumentFolder();
			IDocumentFolder current = root.getFolderByName(folder);
			if (current == null)
				return;

			IDocumentList documents = current.getDocumentList();
			documents.sort(1, true);

			int idx = findDocument(documents, document);
			if (idx != -1)
			{
				idx += dir;
				// dont navigate beyond upper/lower limit of document list
				if (idx > -1 && idx < documents.getLoadedDocumentsCount())
					openDocument(documents.getDocument(idx).getName(), mCurrentDocumentPassword, false, false);
			}
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
		catch (MTextCommonException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	private int findDocument(IDocumentList documentList, DocumentName document) throws ProcedureInterpretException
	{
		try
		{
			// Only documents already loaded into the list are compared, so -1 is also returned for
			// a document that is simply not loaded yet.
			for (int i = 0; i < documentList.getLoadedDocumentsCount(); i++)
			{
				IDocumentInformation doc = documentList.getDocument(i);
				if (doc.getName().equals(document))
					return i;
			}
			return -1;
		}
		catch (MTextCommonException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handlePrev() throws ProcedureInterpretException
	{
		openNextDocument(-1);
	}

	@Override
	public void handleUpip(String documentName) throws ProcedureInterpretException
	{
		// A window showing the resolved document is looked up; if none is found but the name
		// equals the target window's document, the target window itself is closed.
		DocumentName document = getDocumentInCurrentFolder(documentName);
		IEditorWindow editor = getUI().findEditorWindow(document);
		if (editor == null && document.equals(getCurrentDocument()))
			editor = getTargetWindow();
		if (editor != null)
		{
			// close the window
			try
			{
				editor.close(true);
			}
			catch (OperationFailedException e)
			{
				throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
			}
			// if the closed window was the active window, set initial window as active target window
			if (getTargetWindow().getTargetWindow() == editor)
				setTargetWindow(mInitialWindow);
		}
	}

	@Override
	public void handleSort(String documentName, boolean resolveUmlauts, boolean numeric, boolean caseSensitive,
			SortDocumentLinesParam[] params)
	{
		// not implemented
	}

	@Override
	public void handleSortDialog(String documentName)
	{
		// not implemented
	}

	@Override
	public void handleShowInfo() throws ProcedureInterpretException
	{
		try
		{
			// The about dialog goes through the same action mechanism, with false as the last
			// flag.
			getTargetWindow().performAction(ProcedureAction.ABOUT, null, false);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleShowCuaInfo() throws ProcedureInterpretException
	{
		try
		{
			getTargetWindow().performAction(ProcedureAction.CUA_INFO_DIALOG, null, false);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getLocalizedMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleMessage(String message) throws ProcedureInterpretException
	{
		IProcedureTargetWindow targetWindow = getTargetWindow();
		// The text may be a "%" resource reference resolved through the procedure bundle before it
		// is shown.
		message = resolveResourceBundleString(message);
		targetWindow.getDialogFactory().showMessage("proceduremessage.htm", targetWindow.getWindow(), message);
	}

	@Override
	public void handleReset() throws ProcedureInterpretException
	{
		try
		{
			// refresh the target window
			getTargetWindow().refresh();
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleReplace(String search, String replace, int replaceCount) throws ProcedureInterpretException
	{
		checkInDocument();
		// not implemented
	}

	@Override
	public void handleRemotePgm(String programName, String parameters) throws ProcedureInterpretException
	{
		IProcedureTargetWindow targetWindow = getTargetWindow();
		IServerSideProvider serverSideProvider = targetWindow.getServerSideProvider();
		String login = targetWindow.getUserInformation().getCurrent().getLoginName();
		// The hash carries the current login and UTF-8 as its encoding; the provider returns the
		// hash with the program's results.
		EditHash editHash = new EditHash(null, "UTF-8", login); //$NON-NLS-1$
		try
		{
			editHash = serverSideProvider.executeServerSidePgm(programName, parameters, editHash);
			int rc = editHash.getReturnCode();
			// The return code is checked first; a non-zero code such as 4 fails with
			// ERROR_RC_FROM_PGM_EXECUTION naming the program and code. Only with code 0 does a
			// non-empty error message fail the statement, with that message as the localized text.
			if (rc != 0)
				throw new ProcedureInterpretException("Program " + programName + " executed with return code " + rc, formatError(
						"ERROR_RC_FROM_PGM_EXECUTION", new Object[] { programName, Integer.valueOf(rc) }));
			String error = editHash.getErrorMessage();
			if (error != null && error.length() > 0)
				throw new ProcedureInterpretException("Error message from " + programName + " " + error, error);
		}
		catch (OperationFailedException e)
		{
			throw new ProcedureInterpretException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void handleSetExplainVariable(String value)
	{
		// Going through the inner environment updates both the procedure's copy and the current
		// target window.
		getExecutionEnvironment().setExplain90Value(value);
	}

	@Override
	public void handleSetPrintVariable(String value)
	{
		getExecutionEnvironment().setPrint90Value(value);
	}

	@Override
	void targetWindowChanged(IProcedureTargetWindow newTargetWindow)
	{
		// A null window is ignored; otherwise the variables are copied so the new target sees
		// values set earlier in the procedure.
		if (newTargetWindow != null)
		{
			// copy execution environment variables to the new target window's execution environment
			ProcedureExecutionEnvironment env = newTargetWindow.getExecutionEnvironment();
			env.copyFrom(getExecutionEnvironment());
		}
	}

	@Override
	public void handleSetStatusBarMessage(String value, boolean temporary)
	{
		IProcedureTargetWindow editor = getTargetWindow();
		// The status text may be a "%" resource reference; temporary is passed through unchanged.
		editor.setStatusBarMessage(resolveResourceBundleString(value), temporary);
	}

	@Override
	public DocumentName getCurrentDocument() throws ProcedureInterpretException
	{
		return getTargetWindow().getDocumentName();
	}

	@Override
	public void handleSetApiResult(String key, String value) throws ProcedureInterpretException
	{
		IProcedureTargetWindow targetWindow = getTargetWindow();
		IServerSideProvider ssp = targetWindow.getServerSideProvider();
		// The result is stored for the target window's current document under the given key.
		ssp.setApiExecutionResult(getCurrentDocument(), key, value);
	}

	@Override
	public void handleSetCuaIcon(String label, String value) throws ProcedureInterpretException
	{
		setCuaIcon(label, value);
	}
}
