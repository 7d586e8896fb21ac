package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.ext.KeyHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.util.StringUtilities;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class MTextFormattingDocumentReader
    implements PageBreakListener, DocumentContentBuilder.HeaderContentProvider,
               NoteInstanceProvider, DocumentContentBuilder.ProtectedForeachHandler
{
    /**
     * Collects format errors in the order they arrive and skips any error equal to one already
     * added. With a null list, every error is discarded.
     */
    private static class ErrorList
    {
        private final HashSet<MTextFormatException> mSet;
        private final List<MTextFormatException> mList;

        public ErrorList(List<MTextFormatException> list)
        {
            mList = list;
            mSet = new HashSet<>();
        }

        public void add(MTextFormatException e)
        {
            if (mList != null && !mSet.contains(e))
            {
                mSet.add(e);
                mList.add(e);
            }
        }
    }

    private IResourceProvider mProvider;
    private OCLHandlerWrapper mOclHandlerWrapper;
    private DocumentContentBuilder mDocumentContentBuilder;

    private boolean mInterpretCommands = true;

    private MTextReaderStack mStacks;
    private CurrentLogicState mState;
    private Document mDocument;
    private DocumentName mDocumentName;

    private boolean mIgnoreConditional;

    private TopBotStack mTopBotStack;

    private CommandInline mInlineModelContent;

    private CommandInline mForeachContent;
    private Stack<CurrentLogicState.Condition> mForeachConditionStack;
    private int mForeachLevel;
    private int mMaxIterationCount = 65000;

    private ErrorList mErrors;
    private String mOnErrorModelName;
    private int mMaxFmtErr = -1;
    private int mMleEditingPosition = -1;

    private boolean mStkInDocument;

    private final boolean mEditorFormat;

    private IInternalDebugger mDebugger;
    private PositionsMap mPositionsMap;
    private AbstractDebugContext mDebugContext;

    private FormattingErrorContextImpl mFormattingErrorContext;

    private SerialDataProviderState mSerialState;
    private boolean mSerialFound;
    private int mSerialInitialIndex;

    private List<KeyValuePair> mHandledModelrefKeys = new ArrayList<>();
    private HashMap<KeyValuePair, Integer> mHandledModelrefKeysCount = new HashMap<>();

    private int[] mInsertedModelIndexes;

    private PreprocessLineResult mPreprocessResult;

    private boolean mAllConditionalGraphics = false;

    private class ValidationHandler implements DataModel.DataModelValidationHandler
    {
        /**
         * Validation is skipped when validation errors are ignored or input is currently ignored.
         */
        @Override
        public boolean canHandleValidation()
        {
            return !mIgnoreValidationErrors && !mState.isIgnoreInput();
        }

        @Override
        public void valueValidated(DataModelNodeInstance node, DataModelNode effectiveNode,
                                   String variableName, String errorMessage)
        {
            // Checked again here because the ignore-input state can change between the check and
            // the callback.
            if (!mState.isIgnoreInput())
            {
                // An empty message means the value passed validation. The same text is used for
                // both the message and the localized message.
                if (!StringUtilities.isEmpty(errorMessage))
                {
                    MTextFormatException ex = new DataModelNodeValidationFailedException(
                        effectiveNode, errorMessage, errorMessage);
                    mCommandHandler.handleModelError(ex, VariableName.newDataProviderName(variableName),
                        node, null);
                }
            }
        }
    }

    /**
     * Preprocessing errors are held back so the line is still processed, using the raw text in
     * place of the preprocessed one; the finally block rethrows the first error only after
     * processing ends.
     */
    private void appendLine(final String originalLine) throws MTextFormatException
    {
        String line;
        MTextFormatException exception = null;
        try
        {
            line = preprocessLine(originalLine);
        } catch (MTextFormatException e)
        {
            line = originalLine;
            exception = e;
        }
        // Lines the preprocessor marks as ignored are dropped before any foreach or table-header
        // collector records them.
        if (mPreprocessResult.isIgnoreLine())
        {
            return;
        }
        try
        {
            // The foreach body keeps the raw, unpreprocessed text, and processing does not return
            // here, so the line also takes effect in the current pass.
            if (mForeachContent != null && canAppendForeachLine())
            {
                mForeachContent.appendLine(originalLine);
            }
            // Table header/footer bodies are stored verbatim, apart from the END commands, which
            // fall through and are parsed to close the block.
            if (getTableHeaderFooterStack().isInsideTableHeaderFooter() &&
                !mDocumentContentBuilder.isProcessingTableHeaderFooter() &&
                !".TABLEHEADER END".equals(originalLine.trim().toUpperCase()) &&
                !".TABLEFOOTER END".equals(originalLine.trim().toUpperCase()))
            {
                getTableHeaderFooterStack().appendLine(originalLine);
                // The first stored line fixes the resource name and the start line, which is the
                // current line number minus one.
                if (getTableHeaderFooterStack().getResourceName() == null)
                {
                    getTableHeaderFooterStack().setResourceName(mState.getResourceName());
                    getTableHeaderFooterStack().setStartSourceLine(
                        mState.getCurrentLineNumber() - 1);
                }
                return;
            }
            // While inline model content is collected, commands are still parsed, but text is
            // stored only on the first loop pass so repeated passes do not duplicate it.
            if (mInlineModelContent != null)
            {
                char c = (char) ((line.length() == 0) ? 0 : line.charAt(0));
                if (c == '.')
                {
                    parseCommand(null, line);
                    return;
                }
                else
                {
                    if (!mState.isSecondaryLoopPass())
                    {
                        mInlineModelContent.appendLine(line);
                    }
                    return;
                }
            }

            // With command interpretation off, only command ident 15 is parsed. Every other line,
            // commands included, goes to the builder as plain text.
            if (!mInterpretCommands)
            {
                if (line.length() > 0 && line.charAt(0) == '.')
                {
                    MTextCommand cmd = MTextCommand.getCommand(line);
                    if (cmd.getIdent() == 15)
                    {
                        parseCommand(cmd, line);
                        return;
                    }
                }
                mDocumentContentBuilder.parseTextLine(line, new PreprocessLineResult(true, null));
                return;
            }
            // While input is ignored, empty lines and text are dropped. Graphics commands are kept
            // when mAllConditionalGraphics is set.
            if (mState.isIgnoreInput())
            {
                if (line.length() == 0)
                {
                    return;
                }
                if (line.charAt(0) == '.')
                {
                    MTextCommand cmd = MTextCommand.getCommand(line);
                    if (mAllConditionalGraphics && isGraphicsCommand(cmd, line))
                    {
                        mDocumentContentBuilder.appendLine(line, mPreprocessResult);
                    }
                    else
                    {
                        // only commands that affect the control flow are parsed while input is ignored
                        switch (cmd.getIdent())
                        {
                            case 5:
                            case 6:
                            case 25:
                            case 27:
                            case 42:
                            case 47:
                            case 62:
                            case 65:
                            case 66:
                            case 114:
                            case 128:
                            case 132:
                            case 133:
                            case 141:
                            case 146:
                            case 147:
                            case 148:
                                parseCommand(cmd, line);
                                break;
                        }
                    }
                }
            }
            else
            {
                if (!mIgnoreConditional)
                {
                    // An empty line goes to the innermost open collector, checked in this order:
                    // stack, top/bottom block, inline model, note definition, then the document.
                    if (line.length() == 0)
                    {
                        if (mStacks.isInsideStack())
                        {
                            mStacks.addStackLine(line);
                        }
                        else
                        {
                            if (mTopBotStack.isInsideTopBot())
                            {
                                mTopBotStack.appendLine(line);
                            }
                            else
                            {
                                if (mInlineModelContent != null)
                                {
                                    mInlineModelContent.appendLine(line);
                                }
                                else
                                {
                                    if (getBuilderState().isInsideNoteDefinition())
                                    {
                                        getBuilderState().appendNoteDefinitionLine(line);
                                    }
                                    else
                                    {
                                        mDocumentContentBuilder.appendLine(line);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    char c = line.charAt(0);
                    if (c == '.')
                    {
                        parseCommand(null, line);
                        return;
                    }
                    // Stack lines get their variables resolved now, at collection time. '#' lines
                    // never go into the stack. In editor format, first-level lines also skip it
                    // unless mStkInDocument is set.
                    if (mStacks.isInsideStack() && c != '#' &&
                        (!mEditorFormat || mStkInDocument || !mState.isFirstLevel()))
                    {
                        line = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, line);
                        mStacks.addStackLine(line);
                    }
                    else
                    {
                        if (mTopBotStack.isInsideTopBot())
                        {
                            mTopBotStack.appendLine(line);
                        }
                        else
                        {
                            if (getBuilderState().isInsideNoteDefinition())
                            {
                                getBuilderState().appendNoteDefinitionLine(line);
                            }
                            else if (c == '#')
                            {
                                // Model lines return early, so the text branch below does not also
                                // append them.
                                parseModelLine(line, originalLine, false, ElementPosition.ANY);
                                return;
                            }
                            else
                            {
                                mDocumentContentBuilder.appendLine(line, mPreprocessResult);
                            }
                        }
                    }
                }
                else
                {
                    // With conditional content ignored, text is dropped and only command ident 16
                    // and '#' model lines are processed.
                    if (line.length() == 0)
                    {
                        return;
                    }
                    char c = line.charAt(0);
                    if (c == '.')
                    {
                        MTextCommand cmd = MTextCommand.getCommand(line);
                        switch (cmd.getIdent())
                        {
                            case 16:
                                parseCommand(cmd, line);
                                break;
                        }
                    }
                    else
                    {
                        if (c == '#')
                        {
                            parseModelLine(line, originalLine, false, ElementPosition.ANY);
                        }
                    }
                }
            }
        }
        catch (MTextFormatException e)
        {
            // A later error is dropped if preprocessing already failed, so the caller sees only
            // the first one.
            if (exception == null)
            {
                exception = e;
            }
        }
        finally
        {
            if (exception != null)
            {
                throw exception;
            }
        }
    }

    /**
     * Idents 39, 142 and 153 always count as graphics. Ident 64 counts only when the text left
     * after removing ".OCL" starts with BAR, ignoring case; for example ".OCL bar x" gives true.
     */
    private boolean isGraphicsCommand(MTextCommand cmd, String line)
    {
        boolean result;
        switch (cmd.getIdent())
        {
            case 39:
            case 142:
            case 153:
                result = true;
                break;
            case 64:
                String temp = line.replace(".OCL", "");
                if (temp.trim().toUpperCase().startsWith("BAR"))
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    private static MTextFormatException invalidParameter(MTextCommand command, String commandLine,
                                                         String parameter, int position,
                                                         ParserToken expectedToken)
    {
        return new InvalidParameterValueException(command, parameter, position, commandLine,
            expectedToken);
    }

    public void addError(MTextFormatException ex)
    {
        addError(ex, true);
    }

    // escapes '$' and '*' as hex character codes so the text is not resolved as a variable
    private String replaceVariableChars(String text)
    {
        // Other characters are copied unchanged; for example "a$b" becomes "a<A24>b".
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '$':
                    result.append("<A24>");
                    break;
                case '*':
                    result.append("<A2A>");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    private boolean mInErrorModel;

    /**
     * When an error model is set, it runs before the error is recorded and can rewrite the message
     * or suppress the error.
     */
    public void addError(MTextFormatException ex, boolean callErrorModel)
    {
        // Compound errors are flattened, so each one runs the error model and is deduplicated on
        // its own.
        if (ex instanceof MultipleFormatExceptions)
        {
            for (MTextFormatException e : ((MultipleFormatExceptions) ex).getErrors())
            {
                addError(e, callErrorModel);
            }
            return;
        }
        boolean reportError = true;
        String errorModel = getBuilderState().getErrorModel();
        // mInErrorModel stops re-entry. Errors raised while the error model runs are recorded with
        // callErrorModel false, so they never start it again.
        if (errorModel != null && errorModel.length() > 0 && callErrorModel && !mInErrorModel)
        {
            boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
            mInErrorModel = true;
            try
            {
                // The .SET lines below run as temporary commands. The previous flag is restored in
                // the outer finally.
                getBuilderState().setInTemporaryCommands(true);
                try
                {
                    appendLine(".SET *MT-ERRNO," + ex.getIdent().ordinal());
                    appendLine(".SET *MT-CURLINE," + replaceVariableChars(ex.getCurrentSourceLine()));
                    appendLine(".SET *MT-ERRORMSG," + replaceVariableChars(ex.getLocalizedMessage()));
                    appendLine(".SET *MT-FMTERR,1");
                    ResourceLocation[] documentStackTrace = ex.getDocumentStackTrace();
                    if (documentStackTrace != null)
                    {
                        appendLine(".SET *MT-STKLEVEL," + documentStackTrace.length);
                        // Stack trace entries are numbered from 1, and *MT-STKLEVEL holds the
                        // number of entries.
                        for (int i = 0; i < documentStackTrace.length; i++)
                        {
                            appendLine(".SET *MT-STKTRACE(" + (i + 1) + ")," + 
                            		documentStackTrace[i].getResourceName());
                            appendLine(".SET *MT-STKLINE(" + (i + 1) + ")," + 
                            		documentStackTrace[i].getLineNumber());
                        }
                    }
                    IDocumentResource model = getModelResource(errorModel);
                    Reader content = model.getTextContent();
                    String fullName = model.getName().getFullName();
                    mDocumentContentBuilder.startModel(model.getName(), errorModel, errorModel,
                        false, ElementPosition.ANY, true);
                    mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                        new DocumentContent(fullName, content, mMaxIterationCount), 1);
                    int startLevel = mState.getCurrentLevel();
                    try
                    {
                        loadCurrentContent();
                    } finally
                    {
                        // Leaves the level only if loading did not already unwind it, so the level
                        // is never popped twice.
                        if (mState.getCurrentLevel() == startLevel)
                        {
                            prevLevel();
                        }
                    }
                    // A message the error model changed, read at the document end, replaces the
                    // original one.
                    String newErrorMsg = mDocument.getCommands()
                            .valueOf(VariableName.newVariableName("*MT-ERRORMSG", ""),
                            		 mDocument.getEndOffset(), null);
                    if (newErrorMsg != null && !newErrorMsg.equals(ex.getLocalizedMessage()))
                    {
                        ex.setLocalizedMessage(newErrorMsg);
                    }
                    String newFmtErrValueString = mDocument.getCommands()
                        .valueOf(VariableName.newVariableName("*MT-FMTERR", ""),
                        		 mDocument.getEndOffset(), null);
                    try
                    {
                        // The highest *MT-FMTERR value seen is kept in mMaxFmtErr, and a value of
                        // 0 suppresses this error. A null or non-numeric value throws
                        // NumberFormatException and leaves both unchanged.
                        int newValue = Integer.parseInt(newFmtErrValueString);
                        if (newValue > mMaxFmtErr)
                        {
                            mMaxFmtErr = newValue;
                        }
                        if (newValue == 0)
                        {
                            reportError = false;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // ok
                    }
                }
                catch (IOException e)
                {
                    addError(new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e), false);
                }
                catch (MTextFormatException e)
                {
                    addError(e, false);
                }
            }
            finally
            {
                mInErrorModel = false;
                getBuilderState().setInTemporaryCommands(inTemporaryCommands);
            }
        }
        // Nothing is recorded before loadDocument sets mErrors. The debugger is notified even when
        // ErrorList drops the error as a duplicate or has no list.
        if (reportError)
        {
            if (mErrors != null)
            {
                mErrors.add(ex);
                if (mDebugger != null)
                {
                    mDebugger.handleError(mDebugContext, ex);
                }
            }
        }
    }

    private void loadDocument(Document result, MTextDocumentReaderConfiguration configuration,
        GlobalSettings aGlobalSetttings, DocumentName name, SourceContent input,
        List<MTextFormatException> errors, int mleEditingPosition) throws IOException
    {
        // Resets all per-load state before initLoading, so a reader can load more than once.
        mSerialInitialIndex = input.getSerialInitialIndex();
        result.setProperty(DocumentProperty.BLANK_LINE_POSITION, null, false);
        mFormattingErrorContext = new FormattingErrorContextImpl();
        result.setErrorContext(mFormattingErrorContext);
        result.readEmbeddedObjects(input);
        EmbeddedObjects embeddedObjects = input.getEmbeddedObjects();
        // Embedded objects are added only around an existing provider; a null provider stays null.
        if (mProvider != null)
        {
            mProvider = ResourceProviderDecorator.decorate(
                new EmbeddedObjectsResourceProvider(embeddedObjects), mProvider,
                ResourceProviderDecorator.DecorateMode.FIRST);
        }
        mDocument = result;
        mDocumentName = name;
        mStacks = new MTextReaderStack();
        mTopBotStack = new TopBotStack();
        mForeachConditionStack = new Stack<>();
        mForeachLevel = 0;
        mDocumentContentBuilder.initLoading(result, configuration, aGlobalSetttings,
            mOclHandlerWrapper, mEditorFormat);
        mErrors = new ErrorList(errors);
        getBuilderState().setErrorModel(mOnErrorModelName);
        mMleEditingPosition = mleEditingPosition;
        installValidationHandler(result.getDataProviderManager());
        result.beginLoad();
        try
        {
            DocumentContent mainContent;
            // A serial load reuses its existing content, rewinds it to the start and clears the
            // found flag.
            if (mSerialState == null)
            {
                mainContent = new DocumentContent(name.getFullName(), input.getDocumentContent(),
                        mMaxIterationCount);
            }
            else
            {
                mainContent = mSerialState.getDocumentContent();
                mainContent.rewind();
                mSerialFound = false;
            }
            mState = new CurrentLogicState(mainContent, result.getCommands(), false, mInsertedModelIndexes);
            // A debug context is made only when positions or a debugger are in use.
            if (mPositionsMap != null || mDebugger != null)
            {
                mDebugContext = createDebugContext();
                result.setDebugContext(mDebugContext);
            }
            mDocumentContentBuilder.setConditionInfoProvider(mState);
            if (mleEditingPosition > -1)
            {
                mDocumentContentBuilder.startMleMode();
            }
            loadCurrentContent();
            // In editor format, a single empty section gets a paragraph, so the document is never
            // left without content.
            if (isEditorFormat() && mDocument.getChildCount() == 1)
            {
                AbstractDocumentSection section = mDocument.getSection(0);
                if (section.getChildCount() == 0)
                {
                    appendLine(".PAR");
                }
            }
            IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
            if (visitorHandler != null)
            {
                // Format errors from flushing and from checkBaseSet are handled here and not
                // thrown. IOException still goes to the caller.
                try
                {
                    flushCurrentSection(visitorHandler);
                }
                catch (MTextFormatException e)
                {
                    handleFormatException(e);
                }
            }
            insertMTModelRef();
            mDocumentContentBuilder.finishLoading();
            try
            {
            	mDocumentContentBuilder.checkBaseSet();
            }
            catch (MTextFormatException e)
            {
            	handleFormatException(e);
            }
        }
        finally
        {
            // These run even after a failure, so the error context and the validation handlers
            // never outlive the load.
            result.setErrorContext(null);
            result.endLoad();
            uninstallValidationHandler(result.getDataProviderManager());
        }
    }

    /**
     * Each recorded key is processed with its count added in braces, 1 when no count is stored;
     * value "X" with count 3 becomes "X{3}".
     */
    private void insertMTModelRef()
    {
        for (KeyValuePair keyValuePair : mHandledModelrefKeys)
        {
            Integer cnt = mHandledModelrefKeysCount.get(keyValuePair);
            keyValuePair = new KeyValuePair(keyValuePair.getKey(), keyValuePair.getValue()
                + String.format("{%d}", (cnt == null ? 1 : cnt)), keyValuePair.getScope());
            processKeyCommand(keyValuePair);
        }
    }

    private void processKeyCommand(KeyValuePair keyValuePair)
    {
        // The key command is inserted before the handler runs, so it stays in place even when the
        // handler fails.
        mDocumentContentBuilder.getState().insertKeyCommand(keyValuePair);
        KeyHandler keyHandler = getKeyHandler();
        if (keyHandler != null)
        {
            try
            {
                keyHandler.handleKey(keyValuePair.getKey(), keyValuePair.getValue());
            }
            catch (ExtensionException e)
            {
                // Handler failures become OCL_HANDLER_FAILURE format errors.
                throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                    e.getMessage(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Clears the handler on every data model node instance, including any that had a handler
     * before loading, and resets its validated state.
     */
    private void uninstallValidationHandler(DataProviderManager dataProviderManager)
    {
        if (dataProviderManager != null)
        {
            Iterator<DataProvider> iterator = dataProviderManager.iterator();
            while (iterator.hasNext())
            {
                DataProvider provider = iterator.next();
                if (provider instanceof DataModelNodeInstance)
                {
                    DataModelNodeInstance instance = (DataModelNodeInstance) provider;
                    instance.setValidationHandler(null);
                    instance.resetValueValidated();
                }
            }
        }
    }

    private void installValidationHandler(DataProviderManager dataProviderManager)
    {
        if (dataProviderManager != null)
        {
            Iterator<DataProvider> iterator = dataProviderManager.iterator();
            while (iterator.hasNext())
            {
                DataProvider provider = iterator.next();
                if (provider instanceof DataModelNodeInstance)
                {
                    DataModelNodeInstance instance = (DataModelNodeInstance) provider;
                    // An existing handler is kept. Only instances whose node is a DataModel get
                    // one.
                    if (instance.getValidationHandler() == null &&
                            instance.getNode() instanceof DataModel)
                    {
                        instance.setValidationHandler(new ValidationHandler());
                    }
                }
            }
        }
    }
}
