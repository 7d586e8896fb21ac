package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentModelWriter;
import de.dorrevia.mtext.editor.model.FormattingObjectsWriter;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.OpenDocumentWriter;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.ui.dialog.IChangeUserPasswordDialog;
import de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFavouritesDialogListener;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent,
		IFavouritesLoadedListener {

	private ICuaInfoDialog mCuaInfoDialog;

	private Recorder mRecorder;

	File mEditedFile;

	private IEditorExtension mEditorExtension;

	EditorOptions mOptions;

	protected FavouriteRootFolder getFavourites() {
		UI ui = getUI();
		try {
			if (ui.isFavouritesLoaded()) {
				return ui.getFavourites(getUserInformation().getCurrent(), getResourceProvider());
			} else {
				// Favourites are not loaded yet, so loading starts on a background thread and the
				// caller gets an empty root right away. Failures on that thread are shown through
				// EventQueue.invokeLater so the message dialog runs on the event dispatch thread.
				Runnable loadFavo = new Runnable() {

					@Override
					public void run() {
						try {
							getUI().getFavourites(getUserInformation().getCurrent(), getResourceProvider());
						} catch (final OperationFailedException e) {
							Debug.reportException(e.getMessage(), e);
							Runnable errorMessage = new Runnable() {

								@Override
								public void run() {
									errorMessage(e.getLocalizedMessage(), "errorloadingfavourites.htm",
											e.getMessageType());
								}
							};
							EventQueue.invokeLater(errorMessage);
						}
					}

				};
				Thread t = new Thread(loadFavo);
				t.setName("Load favourites");
				t.start();

				return new FavouriteRootFolder();
			}
		} catch (OperationFailedException e) {
			Debug.reportException(e.getMessage(), e);
			errorMessage(e.getLocalizedMessage(), "errorloadingfavourites.htm", e.getMessageType());
			return new FavouriteRootFolder();
		}
	}

	private IFavouritesDialogListener createFavouritesDialogListener() {
		return new IFavouritesDialogListener() {

			@Override
			public void applyChanges(FavouriteRootFolder root) throws OperationFailedException {
				UI ui = getUI();
				ui.setFavourites(root);
				ui.storeFavourites(getResourceProvider(), getUserInformation().getCurrent());
			}

			@Override
			public int getFavouritesLimit() {
				return getConfiguration().getFavouritesLimit();
			}

			@Override
			public boolean isConfirmAddModelToFavourites() {
				EditorOptions options = internalGetOptions();
				return options.isConfirmAddModelToFavourites();
			}

			@Override
			public void errorMessage(String message, String helpId) {
				Editor.this.errorMessage(message, helpId);
			}

		};
	}

	private void performOrganizeFavouritesDialog(boolean createFromClipboard) {
		getDialogFactory().showOrganizeFavouritesDialog(getWindow(), getOptionStorage(), getResourceProvider(),
				getFavourites(), createFromClipboard, createFavouritesDialogListener(),
				getUserInformation().getCurrent());
	}

	private void performInsertFavourite(Favourite favourite) {
		// A null favourite opens the favourites popup instead. A favourite with null or empty
		// contents inserts nothing.
		if (favourite == null) {
			showFavouritePopup();
		} else {
			byte[] bytes = favourite.getContents(getResourceProvider());
			if (bytes != null && bytes.length > 0) {
				ByteArrayInputStream data = new ByteArrayInputStream(bytes);
				getEditorInput().paste(data, favourite.getContentType(getResourceProvider()), true);
			}
		}
	}

	private void performInsertFavouriteDialog() {
		Favourite fav = getDialogFactory().showInsertFavouriteDialog(getWindow(), getOptionStorage(),
				getResourceProvider(), getFavourites(), createFavouritesDialogListener(),
				getUserInformation().getCurrent());

		if (fav != null) {
			performInsertFavourite(fav);
		}
	}

	private void performChangeUserPassword() throws OperationFailedException {
		boolean supported = getServerSideProvider().isChangeUserPasswordSupported();
		if (supported) {
			boolean cont = true;
			// The dialog is shown again after every failed change, so the user can correct the
			// input. The loop ends only on a successful change or when the dialog is not
			// confirmed.
			while (cont) {
				try {
					final IChangeUserPasswordDialog mPasswdDialog;
					mPasswdDialog = getDialogFactory().newChangeUserPasswordDialog(getWindow(),
							getServerSideProvider());

					// 1 means the dialog was confirmed
					if (mPasswdDialog.execute() == 1) {
						final char[] oldPassword = mPasswdDialog.getOldPassword();
						final char[] newPassword = mPasswdDialog.getNewPassword();
						getServerSideProvider().changeUserPassword(String.valueOf(oldPassword),
								String.valueOf(newPassword));
						cont = false;
					} else {
						cont = false;
					}
				} catch (final OperationFailedException ex) {
					Debug.message("Operation failed. (ChangeUserPassword)", 2);
					Debug.message(ex.getLocalizedMessage(), 2);
					errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
					cont = true;
				}
			}
		}
	}

	abstract void appendAdditionalCuaInfo(List list);

	private void performCuaInfoDialog() {
		List list = AbstractCuaMap.getCuaInfoList(0, this);
		appendAdditionalCuaInfo(list);
		// The dialog is created once and reused, while its data is rebuilt on every call.
		if (mCuaInfoDialog == null) {
			mCuaInfoDialog = getDialogFactory().newCuaInfoDialog(getWindow());
		}
		mCuaInfoDialog.setData(list);
		mCuaInfoDialog.execute();
	}

	/**
	 * Gets the source contents stream <b>including</b> embedded objects of
	 * document being edited by this window.
	 * 
	 * @return Source contents stream <b>including</b> embedded objects of
	 *         document being edited by this window.
	 * @throws OperationFailedException
	 *             if writing source contents to an internal memory data buffer
	 *             fails.
	 */
	public SourceContent getDocumentSourceContent() throws OperationFailedException {
		// The text is written to memory first, then the embedded objects are added, so image names
		// referenced in the source can be resolved.
		CharArrayReaderWriter text = new CharArrayReaderWriter();
		saveDocument(text);
		SourceContent documentContent = new SourceContent(text.toReader());
		getDocument().writeEmbeddedObjects(documentContent);
		return documentContent;
	}

	/**
	 * Exports this window's document to a specified output stream.
	 * 
	 * @param exportInfo
	 *            information concerning export type and destination.
	 * @throws OperationFailedException
	 *             if export fails.
	 */
	void performExport(final OutputStream stream, ExportFileInformation exportInfo) throws OperationFailedException {
		// A missing format or one without a MIME type falls back to the format derived from the
		// file name, and then to the raw document format. After this block, format is never null.
		ExportFileFormat format = exportInfo.getFormat();
		File file = exportInfo.getFile();
		if (format == null || StringUtilities.isEmpty(format.getMimeType())) {
			format = null;
			if (file != null) {
				format = ExportFileFormat.fromFileName(file.getName());
			}
			if (format == null) {
				format = ExportFileFormat.MTEXT_RAW_DOCUMENT;
			}
		}

		Document document = getDocument();
		try {
			switch (format.getIdent()) {
			case -1:
			case 6: {
				/*
				 * Document must be saved together with embedded objects,
				 * otherwise references image names in source may not be found.
				 */
				SourceContent documentContent = getDocumentSourceContent();
				ProcedureExecutionEnvironment executionEnvironment = getExecutionEnvironment();
				String targetFormat = exportInfo.getDestination();
				if (targetFormat == null) {
					targetFormat = format.getMimeType();
				}
				getServerSideProvider().exportDocumentContent(document.getName(),
						executionEnvironment.getPrintParams(), document.getDocumentMetadata(), documentContent,
						targetFormat, stream, exportInfo.getPages(),
						exportInfo.getTestDocumentFontMetricsDestination()/*
																		 * Printing
																		 * or
																		 * export
																		 * for
																		 * font
																		 * metrics
																		 * test.
																		 */);

			}
				break;
			case 1:
			case 7:
			case 8:
			case 9: {
				// The format's own default encoding wins, and the configured encoding is used only
				// when the format has none.
				String encoding = format.getDefaultEncoding();
				if (encoding == null) {
					// Derive encoding from configuration.
					encoding = getConfiguration().getEncoding();
				}
				MTextRawDocumentWriter rawWriter = createRawWriter();
				rawWriter.saveDocument(document, CharsetHelper.newOutputStreamWriter(stream, encoding));
			}
				break;
			case 2: {
				OpenDocumentWriter odtWriter = new OpenDocumentWriter();
				odtWriter.write(document, getEditorView(), stream);
			}
				break;
			case 3: {
				FormattingObjectsWriter writer = new FormattingObjectsWriter();
				writer.write(document, getEditorView(), stream);
			}
				break;
			case 4: {
				// The print list comes from the current print view and uses the configured
				// encoding, not the format default.
				String lstEncoding = getConfiguration().getEncoding();
				/*
				 * Retrieve printlist locally from current print view in
				 * document editor.
				 */
				getEditorView().writePrintLst(stream, lstEncoding);
			}
				break;
			case 5: {
				DocumentModelWriter domWriter = new DocumentModelWriter();
				domWriter.write(document, stream);
			}
				break;
			// Writes the compressed content form in UTF-8, including embedded objects.
			case 11:
				saveDocument(stream, "UTF-8", true);
				break;
			default: {
				if (format.isExternalFormat()) {
					// Only the first provider that supports the MIME type converts the document.
					// If no provider matches, nothing is written to the stream.
					final Iterator<ExportFilterProvider> providers = getUI().getExportFilterProviders();
					while (providers.hasNext()) {
						final ExportFilterProvider provider = providers.next();
						if (provider.isFormatSupported(format.getMimeType())) {
							provider.convert(format.getMimeType(), document, stream);
							break;
						}
					}
				}
			}
				break;
			}
			// Opening runs only after the switch has written the export. Both checked and runtime
			// failures from the desktop call, such as a platform without desktop support, become
			// the same OperationFailedException.
			if (exportInfo.isOpen()) {
				try {
					Desktop.getDesktop().open(file);
				} catch (final IOException e) {
					throw new OperationFailedException("File " + file + " exported, but attempt to open it in viewer failed.",
							formatMessage("ERROR_PDF_SHELLEXEC", file), e);
				} catch (RuntimeException e) {
					throw new OperationFailedException("File " + file + " exported, but attempt to open it in viewer failed.",
							formatMessage("ERROR_PDF_SHELLEXEC", file), e);
				}
			}
		} catch (final DocumentExportException e) {
			// When the export collected reasons, they are shown in a dialog and the operation is
			// reported as aborted rather than failed, so the caller does not report them again.
			// With no reasons the original exception propagates unchanged.
			Exception[] reasons = e.getReasons();
			if (reasons.length != 0) {
				getDialogFactory().showErrorsDialog(getWindow(),
						formatMessage("MESSAGE_EXPORT_ERRORS", document.getName()), reasons);
				throw new OperationAbortedException(e);
			} else {
				throw e;
			}
		} catch (final ViewVisitorException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		} catch (final ModelVisitorException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		} catch (final UnsupportedEncodingException ex) {
			errorMessage(ex.getMessage(), "exportfailedunsupportedencoding.htm");
			String what = file == null ? "Stream" : file.getAbsolutePath();
			String msg = "Cannot write file " + what;
			Debug.reportException(msg, ex);
			throw new OperationFailedException(ex.toString(),
					formatMessage("ERROR_WRITE_FILE_ENCODING_NOT_FOUND", what), ex, false);
		} catch (final IOException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	private void performSetZoom(Double value) {
		setZoom(value);
	}

	private void performSaveMacro(OutputStream stream) throws OperationFailedException {
		try {
			// A null stream means ask the user. A null from the dialog means the user cancelled,
			// so nothing is written.
			if (stream == null) {
				stream = showSaveMacroDialog();
			}
			if (stream == null) {
				return;
			}
			mRecorder.writeTo(1, stream);
		} catch (final IOException e) {
			throw new OperationFailedException(e.getMessage(),
					formatMessage("ERROR_WRITE_FILE", e.getMessage()), e);
		}
	}

	abstract InputStream showOpenMacroDialog() throws IOException;

	abstract OutputStream showSaveMacroDialog() throws IOException;

	abstract void showFavouritePopup();

	private void performLoadMacro(InputStream stream) throws OperationFailedException {
		try {
			// A null stream means ask the user, and a null from the dialog ends the load quietly.
			// The loaded data goes into the shared recorder, which is created on first use.
			if (stream == null) {
				stream = showOpenMacroDialog();
			}
			if (stream == null) {
				return;
			}
			createRecorder();
			mRecorder.readFrom(1, stream);
			// Replay and save become available only if the loaded data is ready.
			enableRecording(false, mRecorder.isDataReady());
		} catch (final IOException e) {
			Debug.reportException(e.getMessage(), e);
			throw new OperationFailedException(e.getMessage(),
					formatMessage("ERROR_READING_FILE", e.getMessage()), e);
		}
	}

	private void performReplayMacro() {
		if (mRecorder != null) {
			mRecorder.replay(this);
		}
	}

	private void createRecorder() {
		if (mRecorder == null) {
			mRecorder = new Recorder();
		}
	}

	private void performRecordMacro() {
		EditorInput editorInput = getEditorInput();
		if (editorInput instanceof RecordingEditorInput) {
			createRecorder();
			RecordingEditorInput recordingInput = (RecordingEditorInput) editorInput;
			// A recorder already attached to the input is kept, so recording continues into it
			// rather than into mRecorder.
			if (recordingInput.getRecorder() == null) {
				recordingInput.setRecorder(mRecorder);
			}
			enableRecording(true, false);
			mRecorder.startRecording();
		}
	}

	void setFavouritesEnabled(boolean enabled) {
		// The caller's flag is narrowed by the user's permission to use favourites. Organizing and
		// creating from a selection also need the modify permission.
		enabled &= getUserInformation().getCurrent().getPrincipalAttributes().isUseFavouritesAllowed();
		boolean modify = getUserInformation().getCurrent().getPrincipalAttributes().isModifyFavouritesAllowed();
		enableAction(EditorAction.ORGANIZE_FAVOURITES_DIALOG, null, enabled && modify);
		showAction(EditorAction.FAVOURITE_FROM_SELECTION_DIALOG, null, ActionDependentComponents.ALL, enabled && modify);
		showAction(EditorAction.INSERT_FAVOURITE, null, ActionDependentComponents.ALL, enabled);
		showAction(EditorAction.INSERT_FAVOURITE_DIALOG, null, ActionDependentComponents.ALL, enabled);
		showAction(EditorAction.ORGANIZE_FAVOURITES_DIALOG, null, ActionDependentComponents.ALL, enabled && modify);
	}

	/**
	 * Replay and save need recorded data and are blocked while recording. Record and stop are
	 * mutually exclusive in both visibility and enablement.
	 */
	private void enableRecording(boolean isRecording, boolean hasRecordedData) {
		showAction(EditorAction.RECORD_MACRO, null, ActionDependentComponents.ALL, !isRecording);
		showAction(EditorAction.STOP_RECORD_MACRO, null, ActionDependentComponents.ALL, isRecording);
		enableAction(EditorAction.RECORD_MACRO, null, !isRecording);
		enableAction(EditorAction.REPLAY_MACRO, null, !isRecording && hasRecordedData);
		enableAction(EditorAction.STOP_RECORD_MACRO, null, isRecording);
		enableAction(EditorAction.LOAD_MACRO, null, !isRecording);
		enableAction(EditorAction.SAVE_MACRO, null, !isRecording && hasRecordedData);
	}

	private void performStopRecordMacro() {
		EditorInput editorInput = getEditorInput();
		if (editorInput instanceof RecordingEditorInput) {
			if (mRecorder != null) {
				mRecorder.finishRecording();
				enableRecording(false, mRecorder.isDataReady());
			}
		}
	}

	/**
	 * Without a recorder this is always false.
	 */
	boolean isRecording() {
		if (mRecorder != null && mRecorder.isRecording()) {
			return true;
		}
		
		return false;
	}

	private void performSpellReplaceWord(SuggestionData suggestionData) {
		Document document = getDocument();
		document.replaceWord(suggestionData.getStartFrom(), suggestionData.getLength(),
				suggestionData.getSuggestion(), true);
	}

	private void performLocatePosition(LocatePosition position) {
		// Only identifiers 0 to 3 move the caret. Any other position is ignored.
		switch (position.getIdent()) {
		case 0: {
			getEditorInput().moveDocumentStart(false);
		}
			break;
		case 1: {
			getEditorInput().moveDocumentEnd(false);
		}
			break;
		case 2: {
			getEditorInput().moveToEditablePosition(false);
		}
			break;
		case 3: {
			getEditorInput().moveToBlankLinePosition(false);
		}
			break;
		}
	}

	private void performToggleFullDocumentStructure() {
		// The action's selected state is updated before the structure view changes, so both show
		// the same value.
		boolean value = !isFullDocumentStructure();
		selectAction(EditorAction.TOGGLE_FULL_DOCUMENT_STRUCTURE, null, value);
		setFullDocumentStructure(value);
	}

	private void performToggleDocumentStructure() {
		boolean nextState = !isDocumentStructureVisible();
		setDocumentStructureVisible(nextState);
		// The new visibility is also stored in the options, so it is kept when the options are
		// saved.
		mOptions.setShowDocumentStructure(nextState);
	}

	private void performToggleBookmarkList() {
		boolean nextState = !isBookmarkListVisible();
		setBookmarkListVisible(nextState);
		mOptions.setShowBookmarkList(nextState);
	}

	private void performToggleShowDocumentStructureTooltip() {
		setDocumentStructureTooltipVisible(!isDocumentStructureTooltipVisible());
	}

	void setDocumentStructureTooltipVisible(boolean value) {
		setActionProperty(false, EditorAction.TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP, null,
				ActionDependentComponents.ALL, "selected", value);
	}

	boolean isDocumentStructureTooltipVisible() {
		return internalGetOptions().isShowDocumentStructureTooltip();
	}

	abstract void showDocumentStructure(boolean visible);

	abstract void showBookmarkList(boolean visible);

	abstract boolean isFullDocumentStructure();

	abstract void setFullDocumentStructure(boolean value);

	private void performNewDocument() throws OperationFailedException {
		if (getDocument() != null) {
			// The close-done model runs and unsaved changes are checked before mEditedFile is
			// cleared. The new document's data mapping uses the folder of the current document and
			// that folder's access rights.
			performExecuteOnCloseDoneModel();
			performCheckSaveChanges();
		}
		mEditedFile = null;
		DocumentName oldName = getDocument().getName();
		FolderName folderName = oldName.getFolderName();
		IDocumentFolder folder = getServerSideProvider().getRootDocumentFolder().getFolderByName(folderName);
		FolderAccessRights rights = folder.getAccessRights();
		getUI().runDatamappingFromEditor(this, folderName, rights);
	}

	private void performSave(EditorActionSaveData output) throws OperationFailedException {
		saveDocument(output.getWriter());
	}

	@Override
	void performSaveOptions() {
		// The options object is first brought up to date from the window, so the stored values
		// match what is shown.
		updateOptions();
		OptionStorage stg = getOptionStorage();
		mOptions.store(stg);
		getUI().storeOptions();
	}

	abstract void updateOptions();

	/**
	 * Saves this window's document to the specified output.
	 * 
	 * @param output
	 *            Output where document will be written to. <b>This is compiled
	 *            source code.</b> If you intend to save raw data <b>without
	 *            interpreting styles</b>, you must use {@link Writer} version
	 *            of this method.
	 * @param encoding
	 *            encoding to use for writing document.
	 * @throws OperationFailedException
	 *             if I/O error occurs.
	 */
	public void saveDocument(OutputStream output, String encoding) throws OperationFailedException {
		MTextRawDocumentWriter writer = createRawWriter();
		try {
			writer.saveDocument(getDocument(), output, encoding);
		} catch (final IOException ex) {
			throw new OperationFailedException(ex);
		}
	}

	/**
	 * Only the compressed form bundles the embedded objects. The uncompressed form writes the raw
	 * document text alone.
	 */
	public void saveDocument(OutputStream output, String encoding, boolean compressed)
			throws OperationFailedException {
		if (compressed) {
			MTextRawDocumentWriter writer = createRawWriter();
			try {
				// The document is buffered in memory first because Content takes the main text as
				// a complete byte array before the embedded objects are added.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				Document document = getDocument();
				writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, encoding));
				Content content = new Content();
				content.setMainContentBytes(data.toByteArray());
				document.getEmbeddedObjects().saveToContent(content);
				content.saveContent(output);
			} catch (final IOException ex) {
				throw new OperationFailedException(ex);
			} catch (Content.ContentCompressionException e) {
				throw new OperationFailedException(e);
			}

		} else {
			saveDocument(output, encoding);
		}

	}

	/**
	 * Saves this window's document and including <b>embedded objects.</b> Only
	 * use this method to save compiled source contents. If you intend to save
	 * raw data <b>without interpreting styles</b>, you must use {@link Writer}
	 * version of this method.
	 * 
	 * @param output
	 *            None compressed output.
	 * @throws OperationFailedException
	 *             if I/O writing to <i>output</i> failed, or an exception
	 *             occurred, when embedded objects where added to output.
	 */
	public void saveDocumentWithEmbeddedObjects(OutputStream output, String encoding) throws OperationFailedException {
		try {
			// Data models are refreshed before the text is written, so the saved source reflects
			// current data. The text is buffered because Content reads it back as an input stream.
			performRefreshDataModels(false);
			ByteArrayInputOutputStream documentOuput = new ByteArrayInputOutputStream();
			saveDocument(documentOuput, encoding);
			Content content = new Content(documentOuput.toInputStream());
			getDocument().getEmbeddedObjects().saveToContent(content);
			content.saveContent(output);
		} catch (final IOException e) {
			throw new OperationFailedException(e);
		} catch (Content.ContentCompressionException e) {
			throw new OperationFailedException(e);
		}
	}

	public void saveDocument(Writer output) throws OperationFailedException {
		saveDocument(output, true);
	}

	/**
	 * Only the Writer overloads refresh data models. The OutputStream overloads write the document
	 * as it stands.
	 */
	private void saveDocument(Writer output, boolean refreshDataModels) throws OperationFailedException {
		if (refreshDataModels) {
			performRefreshDataModels(false);
		}
		MTextRawDocumentWriter writer = createRawWriter();
		try {
			writer.saveDocument(getDocument(), output);
		} catch (final IOException ex) {
			throw new OperationFailedException(ex);
		}
	}

	protected IPreview preparePreview() throws OperationFailedException {
		return preparePreview(null, null);
	}

	/**
	 * 
	 * @param mfdDestination
	 *            only print block of given MFD
	 * @param additionalDestinationsNames
	 *            only print block of given additional destinations.
	 * @return the prepared preview
	 * @throws OperationFailedException
	 */
	protected IPreview preparePreview(String mfdDestination, String[] additionalDestinationsNames)
			throws OperationFailedException {
		// The document is written and read back in the same encoding, UTF-8, so the source content
		// the server receives matches the saved text.
		performRefreshDataModels(false);
		ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
		String encoding = "UTF-8";
		saveDocument(output, encoding);

		ByteArrayInputStream content = output.toInputStream();
		RetrievePrintLstResult lst;
		try {
			output.close();
			InputStreamReader contentReader = CharsetHelper.newInputStreamReader(content, encoding);
			Document doc = getDocument();
			SourceContent documentContent = new SourceContent(contentReader);

			doc.writeEmbeddedObjects(documentContent);
			IServerSideProvider serverSideProvider = getServerSideProvider();
			lst = serverSideProvider.retrievePrintLst(doc.getName(), mfdDestination, additionalDestinationsNames,
					doc.getUserDefinedProperties(), documentContent, getExecutionEnvironment().getPrintParams(),
					getDebugger());

		} catch (final IOException e) {
			Debug.reportException("Error retrieving formatted document. ", e);
			throw new OperationFailedException(e);
		} finally {
			try {
				content.close();
			} catch (IOException e) {
				// ignored
			}
		}
		// lst is always assigned here, because every failure in the block above leaves the method
		// by throwing.
		try {
			IPreview preview = getUI().preparePreview(getMTextClient(), lst.getLstStream(), lst.getErrors());
			return preview;
		} catch (final IOException e) {
			Debug.reportException("Error reading formatted document. ", e);
			throw new OperationFailedException(e);
		} catch (final PreviewReaderException e) {
			Debug.reportException("Error reading formatted document. ", e);
			throw new OperationFailedException(e);
		}
	}

	private void performPreview() throws OperationFailedException {
		IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try {
			progress.start();
			boolean doPreview = true;
			// An applet extension may show the preview itself. When showDocumentPreview returns
			// true, the built-in preview is skipped.
			if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
				IAppletEditorExtension applet = (IAppletEditorExtension) mEditorExtension;
				doPreview = !applet.showDocumentPreview(this);
			}
			if (doPreview) {
				IPreview preview = preparePreview();
				if (preview != null) {
					showPreviewWindow(getDocument().getName(), preview);

				}
			}
		} finally {
			progress.stop();
		}

	}

}
