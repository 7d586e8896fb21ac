package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.Messages;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.ext.KeyHandler;
import de.dorrevia.mtext.format.ext.OCLHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MTextFormattingDocumentReader implements PageBreakListener,
		DocumentContentBuilder.HeaderContentProvider, NoteInstanceProvider,
		DocumentContentBuilder.ProtectedForeachHandler {

	private final HashMap mAliasMap = new HashMap<>();
	private final CommandHandler mCommandHandler = new CommandHandler();
	private IResourceProvider mProvider;
	private final OCLHandler mOclHandler;
	private OCLHandlerWrapper mOclHandlerWrapper = null;
	private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(mCommandHandler);
	private DocumentContentBuilder mDocumentContentBuilder;
	private MTextReaderStack mStacks;
	private CurrentLogicState mState;
	private Document mDocument;
	private DocumentName mDocumentName;
	private TopBotStack mTopBotStack;
	private CommandInline mInlineModelContent;
	private int mMleEditingPosition = -1;
	private String mExitModel;
	private final boolean mEditorFormat;
	private IInternalDebugger mDebugger;
	private PositionsMap mPositionsMap;
	private AbstractDebugContext mDebugContext;
	private boolean mSgnEndAdded;
	private boolean mDocumentDefaultsAdded;
	private EojFormattingData mNextEojFormattingData;
	private boolean mIgnoreValidationErrors;
	private boolean mResolveStaticSections;
	private final StaticSectionViewProvider mStaticSectionViewProvider;
	private boolean mAllConditionalGraphics = false;

	/**
	 * Reads lines until the content at startLevel is exhausted, descending into nested levels as
	 * commands open them. When called at a nested level (startLevel > 0), it returns as soon as
	 * the level drops below startLevel. At the first level it appends the implicit #SGNEND model
	 * once, then possibly restarts for the next EOJ formatting.
	 */
	private void loadCurrentContent() throws IOException {
		boolean doContinue = true;
		int startLevel = mState.getCurrentLevel();
		int mleEditingPosition = mMleEditingPosition;
		boolean needsDebugCall = mDebugger != null || mPositionsMap != null;
		while (doContinue) {
			while (true) {
				readLine: {
					String line;
					if ((line = mState.getCurrentContent().readLine()) != null) {
						boolean isIgnore = mState.isIgnoreInput();
						mIgnoreValidationErrors = line.length() > 0 && line.startsWith(".DSC");
						if (mDebugContext != null) {
							mDebugContext.update();
						}
						if (needsDebugCall && (mAllConditionalGraphics || !isIgnore)) {
							if (mDebugger != null) {
								mDebugger.waitForResume(mDebugContext);
								if (mDebugger.isTerminated()) {
									doContinue = false;
									// Falls through to end-of-content handling with doContinue
									// false, so the outer loop ends after this pass.
									break readLine;
								}
							}
							recordPosition();
						}
						if (mleEditingPosition > -1 && mState.isFirstLevel()
								&& !mDocumentContentBuilder.isInsideHeaderFooter()) {
							int currentLineNumber = mState.getCurrentContent().getCurrentLineNumber();
							// The marker goes in before appending the line whose number is
							// position + 1. For position 4, it lands in front of line 5. If the
							// content ends first, it is inserted at the end of the content.
							if (currentLineNumber == mleEditingPosition + 1) {
								getBuilderState().insertMleMarker();
								mleEditingPosition = -1;
							}
						}
						doContinue = checkedAppendLine(line);
						checkDocumentDefaultsAdded();
						// input became visible again after an ignored section
						if (needsDebugCall && isIgnore && !mState.isIgnoreInput()) {
							if (mDebugger != null) {
								mDebugger.waitForResume(mDebugContext);
								if (mDebugger.isTerminated()) {
									doContinue = false;
									break readLine;
								}
							}
							recordPosition();
						}
						if (doContinue) {
							// A command on this line may have closed levels. Returning here hands
							// control back to the caller that opened startLevel.
							if (startLevel > 0 && mState.getCurrentLevel() < startLevel) {
								return;
							}
							continue;
						}
					}
				}
				// end of the current content reached or reading stopped
				if (mState.isFirstLevel()) {
					if (mleEditingPosition > -1 && !mDocumentContentBuilder.isInsideHeaderFooter()) {
						getBuilderState().insertMleMarker();
						mleEditingPosition = -1;
					}
					if (!mDocumentContentBuilder.isInsideHeaderFooter() && !mSgnEndAdded) {
						mSgnEndAdded = true;
						// The break leaves the current content on the stack, so the next outer
						// pass reads the lines of the implicit model. mSgnEndAdded makes sure this
						// happens only once per formatting pass.
						addImplicitModel("#SGNEND", ElementPosition.LAST);
						break;
					}
					mDocumentContentBuilder.checkLastInvisibleParagraph();
					if (mNextEojFormattingData != null
							&& (!mNextEojFormattingData.isKeepPrintResult() || !mEditorFormat)) {
						// Resetting both flags lets the next pass add its own #SGNEND and document
						// defaults. The MLE marker is rearmed only when the print result is not
						// kept.
						startNextEojFormatting();
						mSgnEndAdded = false;
						mDocumentDefaultsAdded = false;
						if (!mNextEojFormattingData.isKeepPrintResult()) {
							mleEditingPosition = mMleEditingPosition;
						}
						mNextEojFormattingData = null;
						break;
					}
				}
				if (mState.getCurrentLevel() <= startLevel) {
					return;
				}
				prevLevel();
				break;
			}
		}
	}

	private void recordPosition() {
		// Positions are not recorded inside headers and footers. Runtime failures are turned into
		// UNKNOWN format errors so formatting continues.
		if (mPositionsMap != null && !mDocumentContentBuilder.isInsideHeaderFooter()) {
			try {
				mPositionsMap.recordPosition(mDebugContext);
			} catch (MTextFormatException e) {
				handleFormatException(e);
			} catch (RuntimeException ex) {
				if (isProgrammingError(ex)) {
					Debug.reportException("Unexpected exception during formatting. ", ex);
				}
				handleFormatException(new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ex.getMessage(),
						ex.getLocalizedMessage(), ex));
			}
		}
	}

	private void handleFormatException(MTextFormatException ex) {
		handleFormatException(ex, true);
	}

	private void handleFormatException(MTextFormatException ex, boolean callErrorModel) {
		ex.setDocumentStackTrace(mState.getStackTrace());
		Debug.message("MTextFormattingDocumentReader: error reading " + mDocumentName + " :" + ex.toString(), 3);
		addError(ex, callErrorModel);
	}

	private void addImplicitModel(String modelName, ElementPosition requiredPosition) {
		// Without a provider no implicit model can be loaded. A missing one is silently skipped.
		if (mProvider == null) {
			return;
		}
		try {
			parseModelLine(modelName, modelName, true, requiredPosition);
		} catch (MTextFormatResourceNotFoundException e) {
			// a missing implicit model is not an error
		}
	}

	private boolean prevLevel() {
		return prevLevel(false);
	}

	private boolean prevLevel(boolean keepConditions) {
		// Open conditions are closed before the uses and script of the level. Each close advances
		// the builder position by the number of elements it added.
		while (mState.getCurrentCondition() != null) {
			mCommandHandler.handleEnd();
		}
		CommandFactory commandFactory = mDocument.getCommandFactory();
		FontData currentFont = mDocumentContentBuilder.getState().getCurrentFont();
		int added = mState.closeUses(mDocumentContentBuilder.currentPosition(), commandFactory, currentFont);
		mDocumentContentBuilder.getState().incCurrentPosition(added);
		added = mState.closeScript(mDocumentContentBuilder.currentPosition(), commandFactory, currentFont);
		mDocumentContentBuilder.getState().incCurrentPosition(added);
		switch (mState.getLevelType()) {
		case 1:
			mDocumentContentBuilder.endModel();
			break;
		case 2:
			mDocumentContentBuilder.endIncludeDocument();
			break;
		default:
			break;
		}
		boolean result = mState.prevLevel(mDocumentContentBuilder.currentPosition(), keepConditions);
		// In editor format, an open stack is closed once no outer level remains, unless a
		// protected section is being built.
		if (mEditorFormat && !result && mStacks.isInsideStack()
				&& !mDocumentContentBuilder.getState().isInProtectedSection()) {
			mStacks.closeStack();
		}
		return result;
	}

	private void topLevel() {
		// prevLevel returns false once the top level is reached.
		while (prevLevel()) {
			// go back to the top level
		}
	}

	public Document loadDocument(Document result, MTextDocumentReaderConfiguration configuration,
			GlobalSettings aGlobalSettings, DocumentName name, SourceContent input, List<MTextFormatException> errors,
			ModelVisitor modelVisitor) throws IOException {
		return loadDocument(result, configuration, aGlobalSettings, name, input, errors, -1, modelVisitor);
	}

	public Document loadDocument(Document result, MTextDocumentReaderConfiguration configuration,
			GlobalSettings aGlobalSettings, DocumentName name, SourceContent input, List<MTextFormatException> errors,
			int mleEditingPosition, ModelVisitor modelVisitor) throws IOException {
		if (configuration.getDebugger() != null) {
			mDebugger = wrapDebugger(configuration.getDebugger());
			result.setDebugger(mDebugger);
		}
		if (mPositionsMap != null) {
			mPositionsMap.clear();
		}
		IncrementalVisitorHandler visitorHandler = null;
		mDocumentContentBuilder = new DocumentContentBuilder(mProvider, mStaticSectionViewProvider);
		mDocumentContentBuilder.setHeaderContentProvider(this);
		mDocumentContentBuilder.setProtectedForeachHandler(this);
		handleOclDocumentStart();
		result.beginLoad();
		try {
			if (modelVisitor != null) {
				visitorHandler = new IncrementalVisitorHandler(modelVisitor);
				result.setVisitorHandler(visitorHandler);
				visitorHandler.startDocument(result);
				visitorHandler.addPageBreakListener(this);
				visitorHandler.setNoteSource(this);
			}
			try {
				loadDocument(result, configuration, aGlobalSettings, name, input, errors, mleEditingPosition);
				if (mEditorFormat) {
					result.ensureEditable();
				}
			} finally {
				// Errors from ending the visitor go to the errors list only when one was passed;
				// otherwise they are dropped. The listener and note provider are detached in any
				// case.
				if (visitorHandler != null) {
					try {
						visitorHandler.endDocument(result);
						if (mEditorFormat) {
							checkHeaderInstanceCreated();
							checkFooterInstanceCreated();
							checkWatermarkInstanceCreated();
						}
					} catch (MTextFormatException e) {
						if (errors != null) {
							errors.add(e);
						}
					} catch (RuntimeException ex) {
						if (isProgrammingError(ex)) {
							Debug.reportException("Unexpected exception during formatting. ", ex);
						}
						if (errors != null) {
							errors.add(new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ex.getMessage(),
									ex.getLocalizedMessage(), ex));
						}
					}
					visitorHandler.removePageBreakListener(this);
					visitorHandler.clearNoteInstanceProvider();
					result.setVisitorHandler(null);
				}
			}
		} finally {
			// Runs even when loading fails, so the document never keeps the debugger, debug
			// context or page number provider of this load.
			result.endLoad();
			handleOclDocumentEnd(true);
			result.setDebugger(null);
			result.setDebugContext(null);
			result.setPageNumberProvider(null);
		}
		return result;
	}

	private void handleOclDocumentEnd(boolean documentEnd) {
		if (mOclHandlerWrapper != null) {
			try {
				mOclHandlerWrapper.pageEnded(mDocumentContentBuilder.currentPosition(), true);
				// pageEnded always closes the last page; documentEnded is sent only at the real
				// end of the document.
				if (documentEnd) {
					mOclHandlerWrapper.documentEnded();
				}
			} catch (ExtensionException e) {
				Debug.reportException("MTextFormattingDocumentReader: error from OCL handler: " + e.toString()
						+ ", document :" + mDocumentName, e);
				handleFormatException(new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
						e.getMessage(), e.getLocalizedMessage(), e), false);
			}
		}
	}

	private void handleOclDocumentStart() {
		// No OCL handler is started while resolving static sections. The first page starts at
		// position 0.
		if (mOclHandler != null && !mResolveStaticSections) {
			mOclHandlerWrapper = new OCLHandlerWrapper(mDocumentContentBuilder, mOclHandler);
			try {
				mOclHandlerWrapper.documentStarted();
				mOclHandlerWrapper.pageStarted(0, true, null);
			} catch (ExtensionException e) {
				Debug.message("MTextFormattingDocumentReader: error from OCL handler: " + e.toString() + ", document :"
						+ mDocumentName, 3);
				handleFormatException(new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
						e.getMessage(), e.getLocalizedMessage(), e), false);
			}
		}
	}

	private KeyHandler getKeyHandler() {
		KeyHandler keyHandler = null;
		// Null unless the OCL handler also implements KeyHandler.
		if (mOclHandler instanceof KeyHandler) {
			keyHandler = (KeyHandler) mOclHandler;
		}
		return keyHandler;
	}

	private MTextCommand parseCommand(MTextCommand cmd, String line) throws MTextFormatException {
		if (cmd == null) {
			// the command name itself may contain variables
			int length = line.length();
			boolean hasVariable = false;
			// Only the command name, from index 1 up to the first blank, is scanned for '*'. For
			// ".X*a* rest", only ".X*a*" is resolved and " rest" is appended unchanged. The
			// resolved line replaces the input only if it names a known command.
			int blank = length;
			for (int i = 1; i < length; i++) {
				char c = line.charAt(i);
				if (c == '*') {
					hasVariable = true;
				} else if (c == ' ') {
					blank = i;
					break;
				}
			}
			String cmdLine = line;
			if (hasVariable) {
				cmdLine = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, line.substring(0, blank));
				if (blank < length) {
					cmdLine = cmdLine + line.substring(blank);
				}
			}
			cmd = MTextCommand.getCommand(cmdLine);
			if (!MTextCommand.UNKNOWN.equals(cmd)) {
				line = cmdLine;
			}
		}
		if (isIMGCommand(cmd)) {
			mDocumentContentBuilder.resolveVariables(cmd, line);
		}
		if (isIgnoredCommand(cmd)) {
			return cmd;
		}
		// Dispatch order matters. An open stack wins over top/bottom content, then note
		// definitions, then inline model content, and only then normal handling.
		if (mStacks.isInsideStack()) {
			switch (cmd.getIdent()) {
			case 91:
				break;
			case 101:
				mCommandParser.parseCommand(cmd, line);
				break;
			default:
				if (isHandledCommand(cmd)) {
					mCommandParser.parseCommand(cmd, line);
					break;
				}
				if (DocumentContentBuilder.shouldExecuteInStk(cmd.getIdent())) {
					mDocumentContentBuilder.appendLine(line);
					break;
				}
				line = mDocumentContentBuilder.resolveVariables(cmd, line);
				mStacks.addStackLine(line);
				break;
			}
		} else if (mTopBotStack.isInsideTopBot()) {
			mExitModel = null;
			switch (cmd.getIdent()) {
			case 8:
				mCommandParser.parseCommand(cmd, line);
				break;
			case 106:
				mCommandParser.parseCommand(cmd, line);
				break;
			default:
				mTopBotStack.appendLine(line);
				break;
			}
			// If parsing set mExitModel, the line is also kept in the top/bottom content.
			if (mExitModel != null) {
				mTopBotStack.appendLine(line);
				mExitModel = null;
			}
		} else if (getBuilderState().isInsideNoteDefinition()) {
			if (cmd.getIdent() == 157) {
				mDocumentContentBuilder.appendLine(line);
			} else {
				getBuilderState().appendNoteDefinitionLine(line);
			}
		} else if (mInlineModelContent != null) {
			switch (cmd.getIdent()) {
			case 140:
			case 141:
				mCommandParser.parseCommand(cmd, line);
				break;
			default:
				// During a secondary loop pass the inline content already holds these lines, so
				// they are not appended again.
				if (!mState.isSecondaryLoopPass()) {
					mInlineModelContent.appendLine(line);
				}
				break;
			}
		} else if (isHandledCommand(cmd)) {
			mCommandParser.parseCommand(cmd, line);
		} else {
			mDocumentContentBuilder.appendLine(line);
		}
		return cmd;
	}

	private void checkModelExists(String modelName) throws MTextFormatException {
		try {
			// A null resolution is reported as not found, the same as an invalid folder name.
			// Other provider failures become KERNEL_FAILURE.
			DocumentName result = mProvider.resolveResourceName(mDocument.getBase(), DocumentName.fromPath(modelName),
					ResourceType.MODEL);
			if (result == null) {
				throw new ResourceNotFoundException("Resource " + modelName + " has not been found.",
						MessageFormat.format(Messages.getString("AbstractResourceProvider.RESOURCE_NOT_FOUND"),
								modelName));
			}
			return;
		} catch (ResourceNotFoundException e) {
			throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, modelName);
		} catch (InvalidFolderNameException e) {
			throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, modelName);
		} catch (ProviderException e) {
			throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
					e.getLocalizedMessage());
		}
	}

	private IDocumentResource getModelResource(String modelName) throws MTextFormatException {
		try {
			return (IDocumentResource) mProvider.loadResource(mDocument.getBase(), DocumentName.fromPath(modelName),
					ResourceType.MODEL, null, null, null);
		} catch (ResourceNotFoundException e) {
			throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, modelName);
		} catch (ProviderException e) {
			throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
					e.getLocalizedMessage());
		} catch (InvalidFolderNameException e) {
			throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, modelName);
		}
	}

	private class ModelParameters {
		private final Map<String, String> mMap;
		private final int mDocumentOffset;
		private int mLastVariable = 1;

		public ModelParameters(int documentOffset) {
			mMap = new LinkedHashMap<>();
			mDocumentOffset = documentOffset;
		}

		int add(StringBuffer value) throws MTextFormatException {
			int result = add(value.toString());
			// The buffer is emptied so the caller can collect the next parameter in it.
			value.setLength(0);
			return result;
		}

		int add(String value) throws MTextFormatException {
			// Values containing '*' or '$' are resolved relative to mDocumentOffset before they
			// are stored.
			if (value.indexOf('*') > -1 || value.indexOf('$') > -1) {
				value = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, value, mDocumentOffset);
			}
			String varNameStr = VariableName.formatLocalVariableName(mLastVariable);
			mMap.put(varNameStr, value);
			mLastVariable++;
			// Returns the index the next value will get, not the index just used. The first value
			// goes to local variable 1.
			return mLastVariable;
		}

		void putToDocument() {
			for (Map.Entry<String, String> e : mMap.entrySet()) {
				String varNameStr = e.getKey();
				String value = e.getValue();
				mDocumentContentBuilder.insertLocalVariableValue(VariableName.newVariableName(varNameStr, ""), value,
						false);
			}
			// clear the remaining local variables
			for (int i = mLastVariable; i <= 20; i++) {
				mDocumentContentBuilder.insertLocalVariableValue(VariableName.newVariableName(i), "", true);
			}
		}
	}

	@Override
	public DocumentContent getModelContent(String line) {
		// Only lines that start a model call, either '#' or ".TOP EXIT #", are looked up. Special
		// models are excluded. Any load failure yields null.
		if (line.length() > 0 && (line.charAt(0) == '#'
				|| MTextCommand.getCommand(line) == MTextCommand.TOP && line.startsWith(".TOP EXIT #"))
				&& !mDocumentContentBuilder.isSpecialModel(line)) {
			String modelName = resolveModelName(line);
			try {
				IDocumentResource modelResource = getModelResource(modelName);
				Reader content = modelResource.getTextContent();
				return new DocumentContent(modelResource.getName().getFullName(), content);
			} catch (MTextFormatException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	private String resolveModelName(String line) {
		int pos = line.indexOf(';');
		int startIdx = line.indexOf('#');
		// The name runs from '#' to the first ';' or to the end. "#A;x" yields "#A", and ".TOP
		// EXIT #M" yields "#M". The alias is applied after variables are resolved, and only once.
		String modelName = pos > -1 ? line.substring(startIdx, pos) : line.substring(startIdx);
		modelName = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, modelName);
		String alias = (String) mAliasMap.get(modelName);
		if (alias != null) {
			modelName = alias;
		}
		return modelName;
	}
}
