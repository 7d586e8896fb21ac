/*
 * Interprets a document's text line by line for editing: dot commands go through
 * MTextDocumentSyntaxParser into the inner CommandHandler, lines starting with '#' open a model
 * whose content is read as a nested level, and first-level lines are copied into a result buffer.
 * explainDocument installs a fresh CommandList and data provider manager on the document, drives
 * the read loop over CurrentLogicState, and puts the originals back in its finally block. The
 * handlers and the loop share mutable fields such as mState, mCurrentModel, mShowDialogs and
 * mNewModel. Dialog display and other UI decisions go to abstract hooks that subclasses implement.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.ExecutionResult;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.api.scripting.IDocumentScript;
import de.dorrevia.mtext.api.scripting.ScriptExecutionException;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.AlternateValueFormat;
import de.dorrevia.mtext.format.datamapping.BooleanValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.datamapping.DateValueFormat;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.SpecialCharacters;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Instances keep per-explain state in fields, so calls to explainDocument on one instance must not
 * overlap. The script execution context and the set of models without dialogs are not reset by
 * explainDocument, so they carry over from one call to the next.
 */
public abstract class AbstractMTextDocumentExplainReader {
    private static final String EXPLAIN_PRINTER_NAME = "";

    private DocumentName mDocumentName;

    /**
     * Nesting state of the explain: the current content being read, the open if/while/switch
     * sections and the model and uses levels. explainDocument replaces it on each call, rooted at
     * the input reader.
     */
    private CurrentLogicState mState;

    /**
     * Command list built during this explain. It is set on the document while explainDocument runs
     * and while handleBsm is not in MLE mode, and is swapped back for mDocumentCommands
     * afterwards.
     */
    private CommandList mCommands;

    /**
     * Factory created fresh per explain and bound to mCommands; local variables and command fields
     * created here land in that list at the given document offset.
     */
    private CommandFactory mCommandFactory;

    /**
     * Running document offset: raised by one for each non-null line the main loop reads and by the
     * count returned from closeUses. It is the position handed to variable evaluation and to every
     * command the factory creates.
     */
    private int mCurrentPosition;

    protected IResourceProvider mResourceProvider;

    /**
     * Protection state set by handlePro on the first level; handleInsertionPointEnd restores
     * mInterpretDialogs from it once an insertion point ends.
     */
    private boolean mProtectedSection;

    /**
     * Whether model lines (#) are interpreted.
     */
    private boolean mInterpretDialogs = true;

    /**
     * Current status of the dialog visibility.
     */
    private boolean mShowDialogs = true;

    /**
     * Set of model names, which don't have dialogs.
     */
    private HashSet<String> mNoDialogModels;

    /**
     * Set once an .XON/.XOF line has been handled on the first level; from then on
     * handleDscExplainMode no longer changes mShowDialogs.
     */
    private boolean mXOn = false;

    /**
     * Empty until handleHdr stores a head command; passed to the ExplainResult unchanged.
     */
    private String mHeadCommand = "";

    /**
     * If the dialog builder should continue with parsing using another model, this variable contains the model name.
     */
    private String mNewModel = null;

    /**
     * Whether the model indicates to save the document.
     * 
     */
    private boolean mDoneSave = true;

    /**
     * Whether the model indicates to close the document.
     * 
     */
    private ExplainResult.DoneOption mDoneClose = ExplainResult.DoneOption.UNDEFINED;

    /**
     * Whether the model indicates to do the validation warning.
     * 
     */
    private ExplainResult.DoneOption mDoneValidationWarning = ExplainResult.DoneOption.UNDEFINED;

    /**
     * While true, appendResultLine drops every line. The main loop refreshes it from the state
     * only on the first level, and the cancel path clears it so the rest of the document is
     * copied.
     */
    private boolean mSecondaryLoop;

    /**
     * If the dialog builder should start parsing and produce MLE contents after confirming the dialog, this variable
     * contains the temporary result.
     */
    private ArrayList<String> mMleResult;

    /**
     * With REPLACE and a pending .NEW model, closeModelDialog does not write the current model
     * line back and reports NEW as an unsupported command in the result.
     */
    private CommandNewInsertPositionOption mNewModelInsert = CommandNewInsertPositionOption.REPLACE;

    /**
     * When false, the pending .NEW model name gets the current local variables appended through
     * buildModelLine before the main loop reads it.
     */
    private boolean mNewModelClear = false;

    // the result of the explain; contains all lines except the model lines
    private CharArrayReaderWriter mResult;

    /**
     * Number of lines written to mResult. handleBsm passes this count plus one as the line at
     * which the rebuilt model line appears in MLE mode.
     */
    private int mResultLines;

    /**
     * Innermost model being explained, chained to enclosing models through getParent. It is null
     * outside any model line, and getDialogBuilder dereferences it.
     */
    private CurrentModelInfo mCurrentModel;

    private final CommandHandler mCommandHandler = new CommandHandler();

    /**
     * The parser calls back into mCommandHandler, so the handler must exist first; field
     * initializers run in textual order, which guarantees this.
     */
    private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(mCommandHandler);

    /**
     * Creates one dialog builder per model line in parseModelLine; explainDocument disposes it in
     * its finally block, even after a failure.
     */
    private ModelDialogSetupFactory mModelDialogFactory;

    private MTextDocumentReaderConfiguration mConfiguration;

    /**
     * Passed to the system info fields written by handleDialogResult and wrapped for Java program
     * calls in handlePgmJava.
     */
    private DocumentUserInformation mDocumentUser;

    /**
     * Whether the head command set by .HDR is confirmed.
     * 
     */
    public boolean mHeadCommandConfirmed;

    /**
     * Script execution context during document explain.
     */
    private DocumentExplainContext mScriptExecutionContext;

    /**
     * Folder against which model, script and resource names are resolved. .BASE replaces it and
     * .FRAGMENT extends it while the explain runs.
     */
    private FolderName mBase;

    /**
     * handleIf passes the negation of this constant to startIfSection, so it currently passes
     * true.
     */
    private static final boolean USE_NESTED_IFS = false;

    /**
     * Separator written after each result line and used to join delayed messages; taken from
     * Constants.getSystemLineSeparator.
     */
    private static final String CRLF = Constants.getSystemLineSeparator();

    /**
     * Used as a set: each key maps to itself. Filled once in the static initializer, then only
     * read through isCommandHandled.
     */
    private static final HashMap<MTextCommand, MTextCommand> HANDLED_COMMANDS = new HashMap<MTextCommand, MTextCommand>();

    /**
     * Holds NGT alone, filled in the static initializer.
     */
    private static final HashMap<MTextCommand, MTextCommand> IGNORED_COMMANDS;

    /**
     * Wrapper from wrapDebugger around the debugger passed to explainDocument. It stays null when
     * none is given, and each use is guarded by a null check.
     */
    private IInternalDebugger mDebugger;

    /**
     * Context handed to the debugger on each wait and error; created together with mDebugger.
     */
    private IInternalDebugger.IDebugContext mDebugContext;

    private Document mDocument;

    static {
        // HANDLED_COMMANDS is the union of the command lists of four handler classes plus BASE,
        // FRAGMENT and JS. parseCommand consults it, so a command missing here is never passed to
        // the parser during an explain.
        MTextCommand[] a = ModelDialogCommandHandler.HANDLED_COMMANDS;
        for (int i = 0; i < a.length; i++) {
            HANDLED_COMMANDS.put(a[i], a[i]);
        }
        a = ControlFlowCommandHandler.HANDLED_COMMANDS;
        for (int i = 0; i < a.length; i++) {
            HANDLED_COMMANDS.put(a[i], a[i]);
        }
        a = ArithmeticCommandHandler.HANDLED_COMMANDS;
        for (int i = 0; i < a.length; i++) {
            HANDLED_COMMANDS.put(a[i], a[i]);
        }
        a = MTextDocumentSyntaxHandler.HANDLED_COMMANDS;
        for (int i = 0; i < a.length; i++) {
            HANDLED_COMMANDS.put(a[i], a[i]);
        }
        HANDLED_COMMANDS.put(MTextCommand.BASE, MTextCommand.BASE);
        HANDLED_COMMANDS.put(MTextCommand.FRAGMENT, MTextCommand.FRAGMENT);
        HANDLED_COMMANDS.put(MTextCommand.JS, MTextCommand.JS);

        IGNORED_COMMANDS = new HashMap<MTextCommand, MTextCommand>();
        IGNORED_COMMANDS.put(MTextCommand.NGT, MTextCommand.NGT);
    }

    /**
     * Default constructor.
     * 
     * @param client
     *            MTextClient.
     */
    public AbstractMTextDocumentExplainReader(MTextClient client) {
        // The client is kept only for the lazily built script execution context.
        mClient = client;
    }

    /**
     * Checks whether a Command is to be handled.
     * 
     * @param cmd
     *            Command to check.
     * @return Whether command is to be handled.
     */
    static boolean isCommandHandled(MTextCommand cmd) {
        // Membership test against the static map; a command absent from it is read as plain text
        // by the explain.
        return HANDLED_COMMANDS.containsKey(cmd);
    }

    /**
     * Appends a result line to the explain result.
     * 
     * @param line
     *            Result line
     * @throws IOException
     *             Exception.
     */
    private void appendResultLine(String line) throws IOException {
        // Each written line is followed by CRLF and counted in mResultLines. During a secondary
        // loop pass the line is dropped and the count stays the same.
        if (canAppendLine()) {
            mResult.write(line);
            mResult.write(CRLF);
            mResultLines++;
        }
    }

    /**
     * Checks whether a line can be written to the result.
     * 
     * @return Status
     */
    private boolean canAppendLine() {
        // Only the secondary loop flag blocks writing.
        if (mSecondaryLoop) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether the current line is .XON or .XOF.
     * 
     * @param line
     *            Line
     * @return Status
     */
    private boolean isXOnOf(String line) {
        // Exact string matches only, so ".XOF FORCE" or a line with trailing blanks is not
        // recognized. Recognized lines are kept out of the first-level result by the main loop.
        if (".XON".equals(line) || ".XON FORCE".equals(line) || ".XOF".equals(line)) {
            return true;
        }

        return false;
    }

    /**
     * Runs the whole explain. It resets via init, swaps a fresh command list and provider manager
     * into the document, reads lines until the first level ends, and returns the collected text
     * with the flags gathered by the handlers. Format errors go into the errors list and the loop
     * goes on; a cancel copies the rest of the document unchanged. Whatever happens, the dialog
     * factory is disposed and the document's original commands and provider manager are restored
     * before returning or throwing.
     */
    public ExplainResult explainDocument(Document document, MTextDocumentReaderConfiguration configuration,
            boolean readOnly, IResourceProvider resourceProvider, ModelDialogSetupFactory modelDialogFactory,
            Reader input, List<MTextFormatException> errors, IInternalDebugger debugger) throws IOException {
        // init runs before any field is set, so a subclass reset cannot overwrite the state
        // prepared below.
        init();
        mErrors = errors;
        mReadOnly = readOnly;
        mDocumentName = document.getName();
        mBase = document.getBase();
        mCommandFactory = new ExplainCommandFactory();
        mDocumentCommands = document.getCommands();
        mDocumentDataProviderManager = document.getDataProviderManager();
        // The fresh list is built from the configuration's global settings and local encoding and
        // tied to the explain factory. All commands produced by this explain go here rather than
        // into the document's own list.
        mCommands = new CommandList(document, configuration.getGlobalSettings(), configuration.getLocalEncoding(),
                true, mCommandFactory, null);
        // The explain's provider manager starts from copyGlobalProviders of the document's
        // manager, and the system field *90 is seeded from the document's value.
        mCommands.setDataProviderManager(document.getDataProviderManager().copyGlobalProviders());
        mCommands.setSystemFieldValue("*90", document.getVariable90Value());
        // The document is pointed at the explain's list and manager so code reached through the
        // document sees the explain state. The originals saved above are put back in the finally
        // block.
        document.setCommands(mCommands);
        document.setDataProviderManager(mCommands.getDataProviderManager());
        mCommandFactory.setConfiguration(mCommands);
        mDocument = document;
        mResourceProvider = resourceProvider;
        mModelDialogFactory = modelDialogFactory;
        mConfiguration = configuration;
        mConfiguration.setConfigurationDelegate(mCommands);
        mDocumentUser = document.getDocumentUser();
        // Root content wraps the caller's reader under the document's full name;
        // mMaxIterationCount is handed over here and to every model content opened later.
        mState = new CurrentLogicState(new DocumentContent(mDocumentName.getFullName(), input, mMaxIterationCount),
                mCommands, false, null);
        mResult = new CharArrayReaderWriter();
        mResultLines = 0;
        // Without a debugger neither the wrapper nor the context exists, and the loop skips every
        // debugger step.
        if (debugger != null) {
            mDebugger = wrapDebugger(debugger);
            mDebugContext = createDebugContext();
        }

        String line;
        mDataProviderChanged = false;
        mCurrentPosition = 0;
        // doContinue ends the outer loop when the debugger terminates or when rewinding to a
        // previous model reports nothing left; canceled switches the loop to plain copying.
        boolean doContinue = true;
        boolean canceled = false;
        mNewModelLine = "";
        mUnsupportedCommand = null;
        try {
            // The outer loop is re-entered after a nested level closes; the inner loop reads lines
            // until a level ends or the explain stops.
            l1: while (doContinue) {
                while (true) {
                    // A pending .NEW model line is consumed once, and only when back on the first
                    // level, taking the place of the next line read from the document.
                    if (mNewModel != null && mState.isFirstLevel()) {
                        line = mNewModel;
                        mNewModel = null;
                    } else {
                        line = mState.getCurrentContent().readLine();
                    }
                    processLine: {
                        try {
                            if (line != null) {
                                // The debugger can pause before each line unless input is being
                                // skipped; on termination the loop stops and the line is not
                                // counted.
                                if (mDebugger != null && !mState.isIgnoreInput()) {
                                    mDebugger.waitForResume(mDebugContext);
                                    if (mDebugger.isTerminated()) {
                                        doContinue = false;
                                        break processLine;
                                    }
                                }
                                mCurrentPosition++;
                                // After a cancel every further line goes straight to the result,
                                // without interpretation or debugger pauses.
                                if (canceled) {
                                    appendResultLine(line);
                                    continue;
                                }
                                // The secondary loop flag is taken from the state only on the
                                // first level, so nested model lines inherit the value set when
                                // their model started.
                                if (mState.isFirstLevel()) {
                                    mSecondaryLoop = mState.isSecondaryLoopPass();
                                }
                                try {
                                    // appendLine returns null for a model line it consumed. The
                                    // write sits in finally: if appendLine throws, line still
                                    // holds the text read, so the line reaches the result before
                                    // the exception gets to the catch blocks below.
                                    line = appendLine(line);
                                } finally {
                                    if (line != null) {
                                        // Only first-level lines are copied, and .XON/.XOF lines
                                        // are left out because closeModelDialog writes its own
                                        // resolve markers.
                                        if (mState.isFirstLevel() && !isXOnOf(line)) {
                                            appendResultLine(line);
                                        }
                                    }
                                }
                                continue;
                            }
                            // End of content inside a dialog model: if the initial dialog was
                            // never shown, it is shown now and the loop reads again from the same
                            // state instead of leaving the level.
                            if (mCurrentModel != null && mCurrentModel.isDialog() && checkInitialShowDialog()) {
                                continue;
                            }
                        } catch (MTextExplainCanceledException ex) {
                            dialogCanceled(ex.isSaveChanges());
                            closeModelDialog();
                            DocumentContent rootContent = mState.getRootContent();
                            while ((line = rootContent.readLine()) != null) {
                                if (line.startsWith(".")) {
                                    MTextCommand cmd = MTextCommand.getCommand(line);
                                    if (MTextCommand.XON.equals(cmd) || MTextCommand.XOF.equals(cmd)) {
                                        continue;
                                    }
                                }
                                appendResultLine(line);
                            }
                            while (!mState.isFirstLevel()) {
                                mState.prevLevel(mCurrentPosition);
                            }
                            canceled = true;
                            mSecondaryLoop = false;
                        } catch (MTextFormatException ex) {
                            if (mDebugger != null) {
                                mDebugger.handleError(mDebugContext, ex);
                            }
                            if (isShowDialog()) {
                                getDialogBuilder().setMessage(null, ex.getLocalizedMessage(), true, ex.getIdent());
                                try {
                                    showDialog(mResourceProvider);
                                } catch (MTextFormatException e) {
                                    addFormatException(errors, e);
                                }
                            }
                            addFormatException(errors, ex);
                            continue;
                        }
                    }
                    // A null line on the first level means the document is fully read.
                    if (mState.isFirstLevel()) {
                        break l1;
                    }
                    // Leaving a nested level: the dialog of a first-level model is closed before
                    // its uses sections and the level itself are popped, so the model line is
                    // written while the model's variables are still current.
                    if (mState.isFirstModelLevel()) {
                        closeModelDialog();
                    }
                    mCurrentPosition += mState.closeUses(mCurrentPosition, mCommandFactory, null);
                    mState.prevLevel(mCurrentPosition);
                    // The model chain moves to the parent. When no model is current and the dialog
                    // was left with key 11, the explain rewinds instead.
                    if (mCurrentModel != null) {
                        mCurrentModel = mCurrentModel.getParent();
                    } else if (mNewModel == null && mGoBackwards) {
                        // Going back: the result so far replaces the original text up to the
                        // current position, the buffer is cleared, and rewindToPreviousModel
                        // refills it and reports whether to continue. Models recorded as having no
                        // dialog are passed so they can be skipped.
                        final DocumentContent original = mState.getCurrentContent();
                        original.replaceUntilCurrentPosition(mResult.toReader());
                        mResult.reset();
                        doContinue = original.rewindToPreviousModel(mResult,
                                mNoDialogModels == null ? Collections.EMPTY_SET : mNoDialogModels);
                    }
                    continue l1;
                }
            }
            // Data bindings are recomputed once at the end, only if a handler changed a provider;
            // a script error becomes a recorded UNKNOWN format error rather than a thrown one.
            if (mDataProviderChanged) {
                try {
                    DocumentDataBindingLoader.computeAll(document.getEmbeddedObjects(), document.getUserProvider(),
                            document.getResourceProvider());
                } catch (ScriptEvalException e) {
                    addFormatException(errors, new MTextFormatException(MTextFormattingErrorType.UNKNOWN,
                            e.getMessage(), e.getLocalizedMessage(), e.getCause()));
                }
            }
        } finally {
            // Runs on every exit, including IOExceptions, so the document never keeps the
            // explain's command list or manager.
            modelDialogFactory.dispose();
            document.setCommands(mDocumentCommands);
            document.setDataProviderManager(mDocumentDataProviderManager);
        }
        // The first flag is true unless the explain was canceled; the errors list is the same one
        // passed in.
        return new ExplainResult(!canceled, mHeadCommand, mHeadCommandConfirmed, mResult, null,
                mDataProviderChanged, mNewModelLine, mUnsupportedCommand, mDoneSave, mDoneValidationWarning,
                mDoneClose, mIrreversibleChange, mHadResolved, mErrors);
    }

    /**
     * Reports the exception and adds it to the list.
     * 
     * @param errors
     *            List
     * @param e
     *            Exception.
     */
    private void addFormatException(List<MTextFormatException> errors, MTextFormatException e) {
        // Each error is reported to the debug log; it is added to the list only when a list was
        // supplied.
        Debug.reportException(e.getMessage(), e);
        if (errors != null) {
            errors.add(e);
        }
    }

    /**
     * Ends the current model: records it as dialog-less if needed, closes its dialog, writes the
     * model line back into the result unless a replacing .NEW follows, appends MLE output,
     * prepares any pending model line and clears mCurrentModel. Nothing happens when no model is
     * current.
     */
    private void closeModelDialog() throws IOException {
        if (mCurrentModel != null) {
            if (!mCurrentModel.isDialog()) {
                // The name recorded is the model line up to its first ';', without the parameters;
                // e.g. "M;a;b" records "M".
                String unresolvedModelName = mCurrentModel.getModelLine();
                int separator = unresolvedModelName.indexOf(';');
                if (separator > -1) {
                    unresolvedModelName = unresolvedModelName.substring(0, separator);
                }
                addNoDialogModel(unresolvedModelName);
            }
            getDialogBuilder().closeDialog(mErrors);
            // With a pending .NEW in REPLACE mode the current model line is dropped, since the new
            // model takes its place.
            if (mNewModel == null || !CommandNewInsertPositionOption.REPLACE.equals(mNewModelInsert)) {
                // A model that ran .GET is wrapped in .XON FORCE and .XOF so its values get
                // resolved again on a later explain.
                if (mCurrentModel.isResolveNeeded()) {
                    appendResultLine(".XON FORCE");
                }
                // With dialogs on, an explicit model line is rebuilt from the current local
                // variables and $DPY value. Otherwise the original line is kept, with only $DPY
                // updated, and an implicit line is copied verbatim.
                if (mShowDialogs && !mCurrentModel.isImplicit()) {
                    appendResultLine(buildModelLine(mCurrentModel.getModelName(), mCommands.getLocalVariables(),
                            mCurrentModel.getModelDpy()));
                } else {
                    String modelLine = mCurrentModel.getModelLine();
                    if (!mCurrentModel.isImplicit()) {
                        modelLine = updateModelLineDpy(modelLine, mCurrentModel.getModelDpy());
                    }
                    appendResultLine(modelLine);
                }
                if (mCurrentModel.isResolveNeeded()) {
                    appendResultLine(".XOF");
                }
            }
            // Lines collected by handleBsm in MLE mode follow the model line and are consumed
            // once.
            if (mMleResult != null) {
                int cnt = mMleResult.size();
                for (int i = 0; i < cnt; i += 1) {
                    appendResultLine(mMleResult.get(i));
                }
                mMleResult = null;
            }
            // Unless .NEW asked to clear, the new model line carries the current local variables,
            // e.g. "NEXT" becomes "NEXT;a;;c".
            if (mNewModel != null && !mNewModelClear) {
                mNewModel = buildModelLine(mNewModel, mCommands.getLocalVariables(), null);
            }
            // dialogClosed runs before the callback, so a subclass sees the closed state when told
            // about the following model.
            dialogClosed();
            // mNewModel stays set here; the main loop reads it as the next line once back on the
            // first level. Only REPLACE mode reports NEW as unsupported.
            if (mNewModel != null && mNewModel.length() > 0) {
                mNewModelLine = mNewModel;
                closeModelDialogCallback(mNewModelLine);
                if (mNewModelInsert.equals(CommandNewInsertPositionOption.REPLACE)) {
                    mUnsupportedCommand = MTextCommand.NEW;
                }
            } else {
                closeModelDialogCallback("");
            }
            mCurrentModel = null;
        }
    }

    /**
     * Returns standard dialog value format for given data model node.
     * 
     * @param item
     *            Control/Item.
     * @param node
     *            Node to use.
     * @param locale
     *            Locale.
     * @return Format or null.
     */
    public static AbstractValueFormat getDialogValueFormat(Object item, DataModelNode node, Locale locale) {
        // Picks how a dialog control shows a node's value from the node's data type. Numbers get
        // an AlternateValueFormat built from two locale defaults, one without thousand separator
        // or locale settings. Dates use a date field's own format, or a time, date or date-time
        // default chosen by the node's validation type. Booleans are formatted only for
        // checkboxes, using their true and false texts. Every other case returns null; any format
        // returned gets the same escape options.
        AbstractValueFormat result = null;
        switch (node.getDataType()) {
        case NUMBER:
            NumberValueFormat withTS = NumberValueFormat.createOutputDefault(locale);
            final NumberValueFormat withoutTS = NumberValueFormat.createOutputDefault(locale);
            withoutTS.setThousandSeparator('\0');
            withoutTS.setUseLocaleSettings(false);
            result = new AlternateValueFormat(withoutTS, withoutTS, withTS);
            break;
        case DATETIME:
            if (item instanceof IDialogDateField df) {
                result = new DateValueFormat(df.getFormat(), false, 0);
            } else {
                final DataModelNodeValidation.ValidationType validationType = node.getValidation()
                        .getValidationType();
                if (DataModelNodeValidation.ValidationType.TIME.equals(validationType)) {
                    result = DateValueFormat.createOutputDefault(locale, DateValueFormat.DateValueType.TIME);
                } else if (DataModelNodeValidation.ValidationType.DATE.equals(validationType)) {
                    result = DateValueFormat.createOutputDefault(locale, DateValueFormat.DateValueType.DATE);
                } else {
                    result = DateValueFormat.createOutputDefault(locale);
                }
            }
            break;
        case BOOLEAN:
            if (item instanceof IDialogCheckbox cb) {
                result = new BooleanValueFormat(cb.getTrueText(), cb.getFalseText());
            }
            break;
        default:
        }
        if (result != null) {
            result.setEscapeOptions(-1);
        }
        return result;
    }

    /**
     * The wrapper fills in the model name and line for the three-argument writeMessage: the
     * current model's name, or the document's name outside models, and the line number of the
     * content being read when the message is written. Every other call is passed on unchanged.
     */
    private IInternalDebugger wrapDebugger(IInternalDebugger debugger) {
        return new IInternalDebugger() {
            @Override
            public void writeMessage(IDebugger.MessageLevel level, String message) {
                String modelName;
                if (mCurrentModel != null) {
                    modelName = mCurrentModel.getModelName();
                } else {
                    modelName = mDocumentName.getName();
                }
                int lineNumber = mState.getCurrentContent().getCurrentLineNumber();
                debugger.writeMessage(level, modelName, lineNumber, message);
            }

            @Override
            public void writeMessage(IDebugger.MessageLevel level, String modelName, int modelLine, String message) {
                debugger.writeMessage(level, modelName, modelLine, message);
            }

            @Override
            public boolean isTerminated() {
                return debugger.isTerminated();
            }

            @Override
            public void waitForResume(IInternalDebugger.IDebugContext context) {
                debugger.waitForResume(context);
            }

            @Override
            public void handleError(IInternalDebugger.IDebugContext context, Exception exception) {
                debugger.handleError(context, exception);
            }

            @Override
            public void partAdded(IInternalDebugger.IDebugContext context, AbstractDocumentPart part) {
                debugger.partAdded(context, part);
            }

            @Override
            public void restartFormatting(IInternalDebugger.IDebugContext context, boolean keepResult) {
                debugger.restartFormatting(context, keepResult);
            }

            @Override
            public void reset() {
                debugger.reset();
            }
        };
    }

    /**
     * Context bound to mState: variable lookups go through the command handler at the live
     * position, and values set from the debugger go through the same .SET handling as a document
     * line.
     */
    private IInternalDebugger.IDebugContext createDebugContext() {
        final IInternalDebugger.IDebugContext debugContext = new AbstractDebugContext(mState) {
            @Override
            String resolveVariables(MTextCommand cmd, String line) throws MTextFormatException {
                return mCommandHandler.resolveVariables(cmd, line);
            }

            @Override
            public int getDocumentPosition() {
                return mCurrentPosition;
            }

            @Override
            public String resolveVariable(String name) {
                return resolveVariables(MTextCommand.UNKNOWN, name);
            }

            @Override
            public void setVariableValue(IInternalDebugger.IVariableValue value) {
                AbstractMTextDocumentExplainReader.this.setVariableValue(
                        VariableName.newVariableName(value.getName(), null), value.getValue());
            }
        };
        return debugContext;
    }

    /**
     * Precondition: a model must be current, since mCurrentModel is dereferenced.
     */
    protected ModelDialogSetupBuilder getDialogBuilder() {
        return mCurrentModel.getDialogBuilder();
    }

    /**
     * Rebuilds a model line from the name, the non-empty local variables and an optional $DPY.
     * Variable names are parsed as a number after their first character, and one ';' is added per
     * number skipped, so values must come in ascending order. Example: name "M", variable 1 "a",
     * variable 2 empty, variable 3 "c", dpy "x" gives "M;a;;c;$dpy=x". Values are escaped with
     * mEscapeCharacters.
     */
    private String buildModelLine(String modelName, Iterator vars, String dpy) {
        StringBuffer modelLine = new StringBuffer();
        modelLine.append(modelName);
        int lastVar = 0;
        while (vars.hasNext()) {
            LocalVariableValue v = (LocalVariableValue) vars.next();
            final String value;
            if (v instanceof LocalVariableValueUnresolved) {
                value = ((LocalVariableValueUnresolved) v).getUnresolvedValue();
            } else {
                value = v.getValue();
            }
            // Empty variables are left out entirely; the separators for their slots come from the
            // gap count of the next non-empty variable.
            if (value.length() == 0) {
                continue;
            }
            String name = v.changesVariable().getName();
            int varNr = Integer.parseInt(name.substring(1));
            for (int i = lastVar; i < varNr; i++) {
                modelLine.append(';');
            }
            lastVar = varNr;
            modelLine.append(SpecialCharacterEscaper.escapeSpecialCharacters(value, mEscapeCharacters, true));
        }
        if (dpy != null) {
            // $DPY is resolved against the current variables before it is written.
            dpy = resolveDpyValue(dpy);
            modelLine.append(';');
            modelLine.append("$dpy=");
            modelLine.append(SpecialCharacterEscaper.escapeSpecialCharacters(dpy, mEscapeCharacters, false));
        }
        return modelLine.toString();
    }

    /**
     * Resolves current value of $DPY.
     * 
     * @param dpy
     *            $DPY value.
     * @return Value
     */
    String resolveDpyValue(String dpy) {
        // Resolution errors are ignored, so an unresolvable $DPY is returned as given.
        try {
            dpy = EditSet.resolveValue(mCommands, mCommands.getDataProviderManager(), mCurrentPosition, dpy,
                    getFirstDocumentPart());
        } catch (InvalidVariableNameException e) {
        } catch (FieldEvaluationException e) {
        }
        return dpy;
    }

    /**
     * Updates $DPY within given model line.
     * 
     * @param modelLine
     *            Model line
     * @param dpy
     *            New value.
     * @return Updated model line.
     */
    String updateModelLineDpy(String modelLine, String dpy) {
        // Replaces or removes the last "$dpy=" part of a model line. Examples: "M;a;$dpy=x" with
        // an empty dpy gives "M;a"; with dpy "y" it gives "M;a;$dpy=y" after resolving y; "M" with
        // dpy "y" gives "M;$dpy=y". Everything after "$dpy=" is cut off, so it must be the last
        // parameter.
        final int currentDpy = modelLine.lastIndexOf("$dpy=");
        if (dpy == null || dpy.length() == 0) {
            if (currentDpy < 0) {
                return modelLine;
            }
            // The separator before $dpy is removed with it, unless $dpy starts the line.
            if (currentDpy > 0 && modelLine.charAt(currentDpy - 1) == ';') {
                return modelLine.substring(0, currentDpy - 1);
            }
            return modelLine.substring(0, currentDpy);
        }
        if (currentDpy > -1) {
            modelLine = modelLine.substring(0, currentDpy);
        }
        dpy = resolveDpyValue(dpy);
        if (!modelLine.endsWith(";")) {
            modelLine += ";";
        }
        return modelLine + "$dpy=" + dpy;
    }

    /**
     * Gets the first document part, if available.
     * 
     * @return First document part (or null).
     */
    protected AbstractDocumentPart getFirstDocumentPart() {
        // Part at document position 0, used as the context for variable resolution throughout the
        // explain.
        return mDocument.getPartAtPosition(0);
    }

    /**
     * Returns the line to keep in the result, or null for a consumed model line. While input is
     * skipped, only commands whose ident is in the listed set are parsed, so section nesting stays
     * in step; every other line passes unchanged. Otherwise each dot line is parsed and '#' lines
     * open a model when model lines are interpreted.
     */
    private String appendLine(String line) throws MTextFormatException {
        if (mState.isIgnoreInput()) {
            // Empty lines cannot be inspected by charAt and are kept as empty result lines.
            if (line.length() == 0) {
                return "";
            }
            if (line.charAt(0) == '.') {
                MTextCommand cmd = MTextCommand.getCommand(line);
                switch (cmd.getIdent()) {
                case 5:
                case 6:
                case 25:
                case 27:
                case 42:
                case 47:
                case 65:
                case 66:
                case 128:
                case 132:
                case 133:
                case 146:
                case 147:
                case 148:
                    parseCommand(line);
                    break;
                default:
                    break;
                }
            }
            return line;
        } else {
            if (line.length() > 0) {
                char c = line.charAt(0);
                if (c == '.') {
                    parseCommand(line);
                } else if (c == '#' && mInterpretDialogs) {
                    // Returning null keeps the model line out of the result; closeModelDialog
                    // writes it back later in its updated form.
                    parseModelLine(line, false);
                    return null;
                }
            }
            return line;
        }
    }

    /**
     * Commands outside HANDLED_COMMANDS are ignored here, though their line is still kept in the
     * result. A FieldEvaluationException is shown on the offending field when a dialog is active;
     * otherwise it is not rethrown.
     */
    private void parseCommand(String line) throws MTextFormatException {
        MTextCommand cmd = MTextCommand.getCommand(line);
        if (isCommandHandled(cmd)) {
            try {
                mCommandParser.parseCommand(cmd, line);
            } catch (FieldEvaluationException ex) {
                if (isShowDialog()) {
                    getDialogBuilder().setMessage(ex.getField().changesVariable(), ex.getLocalizedMessage(), true,
                            ex.getIdent());
                    showDialog(mResourceProvider);
                }
            }
        }
    }

    /**
     * Sets the dialog result value.
     * 
     * @param result
     *            Result value. -1 for cancel, 0 for submittal, otherwise the number of the pressed key.
     */
    protected void handleDialogResult(int result) {
        // Turns the dialog outcome into the key system field: 0 gives "EN", -1 gives "CANCEL",
        // other values become two digits, e.g. 3 gives "03" and 12 gives "12". The value 11 also
        // sets the go-back flag read by the main loop when the model level ends.
        String key;
        if (result == 0) {
            key = "EN";
        } else if (result == -1) {
            key = "CANCEL";
        } else {
            int keyCode = result - 1 + 1;
            key = Integer.toString(keyCode);
            if (keyCode < 10) {
                key = "0" + key;
            }
        }
        mGoBackwards = result == 11;
        mCommandFactory.createSystemInfoFields(mCurrentPosition, mDocumentUser, 0, key, "", null, "E", null);
    }

    /**
     * Provider and folder errors are turned into KERNEL_FAILURE format errors, so callers only
     * handle MTextFormatException.
     */
    private Reader getModelContent(String modelName) throws MTextFormatException {
        try {
            return mResourceProvider.loadModel(mBase, DocumentName.fromResourceName(modelName));
        } catch (ProviderException e) {
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
                    e.getLocalizedMessage(), e);
        } catch (InvalidFolderNameException e) {
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
                    e.getLocalizedMessage(), e);
        }
    }

    /**
     * Resolves given model name to a resource name.
     * 
     * @param modelName
     *            Name to resolve.
     * @return Resource name, or the given name if it cannot be resolved.
     * @throws MTextFormatException
     *             Error.
     */
    private String resolveModelName(String modelName) throws MTextFormatException {
        // Any lookup failure or null result falls back to the given name; the value only names the
        // nested content.
        try {
            DocumentName result = mResourceProvider.resolveResourceName(mBase, DocumentName.fromPath(modelName),
                    ResourceType.MODEL);
            return result == null ? modelName : result.toReference();
        } catch (InvalidFolderNameException e) {
            return modelName;
        } catch (ProviderException e) {
            return modelName;
        }
    }

    /**
     * Adds a model name without dialog to the internal list.
     * 
     * @param unresolvedModelName
     *            Model name.
     */
    private void addNoDialogModel(String unresolvedModelName) {
        // The set is created on first use; adding a name twice keeps one entry.
        if (mNoDialogModels == null) {
            mNoDialogModels = new HashSet<String>();
        }
        mNoDialogModels.add(unresolvedModelName);
    }

    /**
     * Opens a model line as a nested level. It resolves the model name, loads the model, pushes
     * its content, turns the ';'-separated parameters into local variables 1..n and fills the rest
     * up to 20 with empty values. Then it starts a new dialog builder and makes the model current
     * with the enclosing model as parent. Example: "M;a;;b" sets 1="a", 2="", 3="b" and 4..20
     * empty.
     */
    private void parseModelLine(String line, boolean implicit) throws MTextFormatException {
        // A first-level model line counts as a dialog submission, so the key field reads "EN"
        // while the model runs.
        if (mState.isFirstLevel()) {
            handleDialogResult(0);
        }

        String original = line;
        // Nested lines, or any line when dialogs are off, are resolved as a whole. On the first
        // level with dialogs on only the name is resolved, so the parameters stay as written.
        if (!mState.isFirstLevel() || !mShowDialogs) {
            line = EditSet.resolveVariables(mCommands, mCommands.getDataProviderManager(), MTextCommand.UNKNOWN, line,
                    mCurrentPosition, EditSet.ResolveVariableOption.RESOLVE_ALL, getFirstDocumentPart());
        }

        int pos = line.indexOf(';');
        String modelName = pos > -1 ? line.substring(0, pos) : line;
        final String unresolvedModelName = modelName;
        if (mState.isFirstLevel() && mShowDialogs) {
            modelName = EditSet.resolveVariables(mCommands, mCommands.getDataProviderManager(), MTextCommand.UNKNOWN,
                    modelName, mCurrentPosition, EditSet.ResolveVariableOption.RESOLVE_ALL, getFirstDocumentPart());
        }
        // An implicit model (from .BASE) takes its parameters from the current line of the state
        // rather than from the synthetic name.
        if (implicit) {
            line = mState.getCurrentLine();
            original = line;
        }
        int documentOffset = mCurrentPosition;
        Reader content;
        try {
            content = getModelContent(modelName);
        } catch (MTextFormatException e) {
            // A missing implicit model is ignored silently; a missing explicit one is recorded as
            // dialog-less and the error is rethrown.
            if (implicit) {
                return;
            }
            addNoDialogModel(unresolvedModelName);
            throw e;
        }
        // Local variables are numbered from 1 and all are created at the offset captured before
        // the nested level starts.
        int varName = 1;
        int len = line.length();
        StringBuffer val = new StringBuffer();
        try {
            mState.nextLevel(mCurrentPosition, new DocumentContent(resolveModelName(modelName), content, mMaxIterationCount));
        } catch (IOException e) {
            throw unexpectedException(e);
        }
        boolean hasLocalVariables = false;
        if (pos > -1) {
            for (int i = pos + 1; i < len; i++) {
                char c = line.charAt(i);
                // Each ';' closes one value, even an empty one, so "M;;x" gives 1="" and 2="x",
                // and any separator after the name counts as passing variables.
                if (c == ';') {
                    mCommandFactory.createLocalVariable(documentOffset, null, VariableName.newVariableName(varName),
                            SpecialCharacterEscaper.unescapeSpecialCharacters(val.toString()), false);
                    val.setLength(0);
                    varName += 1;
                    hasLocalVariables = true;
                } else {
                    val.append(c);
                }
            }
        }
        // The text after the last ';' becomes a variable unless Constants.isDpy accepts it, so a
        // trailing $dpy part is never a variable.
        if (val.length() > 0) {
            String valStr = val.toString();
            if (!Constants.isDpy(valStr)) {
                mCommandFactory.createLocalVariable(documentOffset, null, VariableName.newVariableName(varName),
                        SpecialCharacterEscaper.unescapeSpecialCharacters(val.toString()), false);
                varName += 1;
                hasLocalVariables = true;
            }
        }
        // Slots up to 20 are created empty with the last flag set to true, unlike the passed
        // values.
        for (int i = varName; i <= 20; i++) {
            mCommandFactory.createLocalVariable(documentOffset, null, VariableName.newVariableName(i), "", true);
        }
        final ModelDialogSetupBuilder builder = mModelDialogFactory.newModelDialogBuilder();
        initBuilder(builder);
        builder.setFieldGroups(mFieldGroups);
        // The new model is pushed before the builder gets its name and the initial message, and
        // the variables-empty flag is set last; isExecuteDscSet and the IMG PGM commands read that
        // flag.
        mCurrentModel = new CurrentModelInfo(builder, modelName, original, mCurrentModel, implicit);
        builder.setModelName(modelName, false);
        builder.setMessage(null, Localizator.getMessage(getExplainLocale(), "INITIAL_MODEL_DIALOG_MESSAGE"),
                false, null);
        mCurrentModel.setModelVariablesEmpty(!hasLocalVariables);
    }

    /**
     * Callback method invoked when a model dialog has been closed.
     * 
     * @param modelLine
     *            Model line of the model that follows. May be empty but not null.
     */
    protected void closeModelDialogCallback(String modelLine) {

    }

    /**
     * Converts exception into exception.
     * 
     * @param ex
     *            Exception to convert.
     * @return Created exception.
     */
    protected MTextFormatException unexpectedException(Throwable ex) {
        return new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ex.getMessage(), ex.getLocalizedMessage(),
                ex);
    }

    /**
     * True while the current first-level model's dialog is being built but not yet prepared.
     * Dialog-building commands act only in this phase; checking commands act only after it.
     */
    private boolean isInitDialog() {
        if (mShowDialogs && mState.isFirstModelLevel() && mCurrentModel != null && !getDialogBuilder().isPrepared()) {
            return true;
        }
        return false;
    }

    /**
     * Whether the current explain instance should show dialogs.
     * 
     * @return Whether the current explain instance should show dialogs.
     */
    private boolean isShowDialog() {
        // Like isInitDialog without the prepared check, so it stays true after the dialog has been
        // shown once.
        if (mShowDialogs && mState.isFirstModelLevel() && mCurrentModel != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether model/dialog traversal is activated.
     * 
     * @return Status
     */
    boolean isShowingDialogs() {
        return mShowDialogs;
    }

    /**
     * Checks whether a dialog is currently visible.
     * 
     * @return Whether a dialog is currently visible.
     */
    boolean isDialogVisible() {
        if (mShowDialogs && mCurrentModel != null && getDialogBuilder().isPrepared()) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether current execution is within the model chain, but not within the explain of an using document or
     * script.
     * 
     * @return Whether current execution is within the model chain, but not within the explain of an using document or
     *         script.
     */
    boolean isFirstModelLevel() {
        return mState.isFirstModelLevel();
    }

    /**
     * Shows the initial dialog of the current model, if it is not prepared yet.
     * 
     * @return Whether the dialog has been shown.
     * @throws MTextFormatException
     *             Error.
     */
    public boolean checkInitialShowDialog() throws MTextFormatException {
        // Runs once per model: it hands ETX to the builder, attaches program messages collected
        // meanwhile to the first variable they named, clears them, and shows the dialog. A show
        // result of -1 sets the close option to FALSE; anything else resets it to UNDEFINED.
        // Returns false when the dialog is not in its build phase.
        if (isInitDialog()) {
            getDialogBuilder().handleEtx();
            if (mDelayedMessages != null) {
                String message = resolveResourceBundleString(mDelayedMessages);
                getDialogBuilder().setMessage(mDelayedMessageVariable, message, true,
                        MTextFormattingErrorType.MODEL_MESSAGE);
            }
            mDelayedMessages = null;
            mDelayedMessageVariable = null;
            int showDialogResult = showDialog(mResourceProvider);
            mDoneClose = showDialogResult == -1 ? ExplainResult.DoneOption.FALSE : ExplainResult.DoneOption.UNDEFINED;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the current model as having a dialog.
     */
    void setHasDialog() {
        // Does nothing when no model is current.
        if (mCurrentModel != null) {
            mCurrentModel.setDialog(true);
        }
    }

    protected void setProcessCancel(Boolean processCancel) {
        // empty by default; subclasses may override
    }

    /**
     * Created on first use and kept for the reader's lifetime.
     */
    DocumentExplainContext getScriptExecutionContext() {
        if (mScriptExecutionContext == null) {
            mScriptExecutionContext = new DocumentExplainContext(this, mClient, mResourceProvider);
        }
        return mScriptExecutionContext;
    }

    /**
     * Announces that the original value (i.e. the one on the document, not set from $DSC SET) of a value of a
     * writable data provider should be preserved for reverting via undo.
     * 
     * @param variableName
     *            Variable name that triggers the value change.
     * @param provider
     *            Provider, for which the $DSC SET is carried out.
     * @param originalValue
     *            Original value of the provider.
     */
    protected abstract void preserveOriginalValue(String variableName, WritableDataProvider provider,
            final String originalValue);

    /**
     * Resolves the value of a variable.
     * 
     * @param variable
     *            Variable to resolve.
     * @return Value
     * @throws FieldEvaluationException
     *             Error resolving variable
     */
    String valueOf(VariableName variable) throws FieldEvaluationException {
        // Evaluated at the current position without a document part.
        return mCommands.valueOf(variable, mCurrentPosition, null);
    }

    /**
     * Gets the current data provider by variable.
     * 
     * @param provider
     *            Name.
     * @return Provider or null.
     */
    DataProvider getDataProvider(VariableName provider) {
        return mCommands.getDataProviderManager().getDataProvider(mCurrentPosition, provider.getName(), mCommands,
                getFirstDocumentPart());
    }

    /**
     * Sets the value of a variable.
     * 
     * @param variableName
     *            Name of variable to set.
     * @param value
     *            New value.
     * @throws FieldEvaluationException
     *             Error setting value.
     */
    void setVariableValue(VariableName variableName, String value) throws FieldEvaluationException {
        // Goes through the .SET handling, so "*MT-" names become document properties and other
        // names become command fields.
        mCommandHandler.handleAstractSet(MTextCommand.SET, variableName, value);
    }

    /**
     * Ensures that local variables up to the given number (at least 20) exist.
     * 
     * @param documentOffset
     *            Value to use
     * @param number
     *            Number of variable to add.
     */
    void adjustLocalVariablesNumber(int documentOffset, int number) {
        // Example: number 25 creates any missing variables 1..25 as empty values; number 5 still
        // ensures 1..20. Existing variables keep their values.
        if (number < 20) {
            number = 20;
        }
        for (int i = 1; i <= number; i++) {
            final VariableName varName = VariableName.newVariableName(i);
            String var = varName.getName();
            if (!mCommands.isLocalVariable(var)) {
                mCommandFactory.createLocalVariable(documentOffset, null, varName, "", false);
            }
        }
    }

    /**
     * Updates the local variable values with that of the model line.
     * 
     * @param currentPosition
     *            Current position.
     * @param newValues
     *            Model line.
     */
    void updateLocalVariables(int currentPosition, Map<VariableName, String> newValues) {
        // Each entry is handled by updateLocalVariable, so unknown variables are skipped.
        for (Map.Entry<VariableName, String> entry : newValues.entrySet()) {
            updateLocalVariable(currentPosition, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Updates the local variable values with that of the model line.
     * 
     * @param currentPosition
     *            Current position.
     * @param newValues
     *            Model line.
     */
    void updateLocalVariables(int currentPosition, Iterator<LocalVariableValue> newValues) {
        while (newValues.hasNext()) {
            LocalVariableValue value = newValues.next();
            VariableName variable = value.changesVariable();
            String newValue = value.getValue();
            updateLocalVariable(currentPosition, variable, newValue);
        }
    }

    /**
     * A value is written only for an existing local variable and only when it differs; a failed
     * evaluation counts as different, so the new value is written.
     */
    private void updateLocalVariable(int currentPosition, VariableName variable, String newValue) {
        String varName = variable.getName();
        String oldValue;
        try {
            oldValue = mCommands.valueOf(variable, currentPosition, getFirstDocumentPart());
        } catch (FieldEvaluationException e) {
            oldValue = null;
        }
        if (mCommands.isLocalVariable(varName) && !newValue.equals(oldValue)) {
            mCommandFactory.createLocalVariable(currentPosition, null, variable, newValue, false);
        }
    }

    /**
     * Public entry that replaces a top-level provider through putTopLevelDataProvider.
     */
    public void setDataProvider(DataProvider provider) {
        putTopLevelDataProvider(provider);
    }

    /**
     * The provider is registered twice: on the document's own manager and on the explain's
     * manager, each updating its wrappers from the previous provider to the new one. The change
     * counts as irreversible. A DataModelNodeInstance is also mirrored into the document's
     * user-defined properties.
     */
    protected void putTopLevelDataProvider(DataProvider provider) {
        String name = provider.getName();
        DataProvider prev = mDocument.getDataProvider(name);
        DataProviderManager dpm = mDocument.getDataProviderManager();
        mDocument.addDataProvider(provider);
        dpm.updateWrappedProviders(prev, provider);
        dpm = mCommands.getDataProviderManager();
        prev = dpm.getDataProvider(0, name, mCommands, null);
        dpm.addDataProvider(name, provider);
        dpm.updateWrappedProviders(prev, provider);
        mDataProviderChanged = true;
        mIrreversibleChange = true;
        if (provider instanceof DataModelNodeInstance) {
            updateUserDefinedProperties(mDocument.getUserDefinedProperties(), (DataModelNodeInstance) provider);
        }
    }

    /**
     * Resets and recomputes the DataModelNodeInstances of the document, if any have been changed.
     */
    protected void resetComputed() {
        // When any instance is pending, every root DataModelNodeInstance is reset and recomputed,
        // not only the pending ones. Script errors are logged, not thrown. The pending set is
        // always cleared.
        if (!mToReset.isEmpty()) {
            final Iterator<DataProvider> it = getDocument().getDataProviderManager().getRoot().iterator();
            while (it.hasNext()) {
                DataProvider next = it.next();
                if (next instanceof DataModelNodeInstance) {
                    DataModelNodeInstance instance = (DataModelNodeInstance) next;
                    instance.resetComputed();
                    try {
                        instance.computeAll(getCommands().getDataProviderManager(), mResourceProvider, getDocument()
                                .getEmbeddedObjects());
                    } catch (ScriptEvalException e) {
                        Debug.reportException(e.getMessage(), e);
                    }
                }
            }
        }
        mToReset.clear();
    }

    /**
     * Reversible changes leave mIrreversibleChange alone; with recompute the root of the changed
     * instance is queued for resetComputed.
     */
    protected void dataProviderChanged(DataProvider provider, boolean undoable, boolean recompute) {
        mDataProviderChanged = true;
        if (!undoable) {
            mIrreversibleChange = true;
        }
        if (provider instanceof DataModelNodeInstance) {
            updateUserDefinedProperties(mDocument.getUserDefinedProperties(), (DataModelNodeInstance) provider);
            if (recompute) {
                DataModelNodeInstance dataNodeInstance = (DataModelNodeInstance) provider;
                mToReset.add(dataNodeInstance.getRootInstance(false));
            }
        }
    }

    /**
     * Walks the instance tree depth first, writing each node's value into the user-defined
     * properties.
     */
    private void updateUserDefinedProperties(MultiProperties userDefinedProperties, DataModelNodeInstance node) {
        mDocument.updateUserDefinedProperty(mCommands, userDefinedProperties, node, node.getNode(), node.getValue());
        for (int i = 0; i < node.count(); i++) {
            final DataProvider next = node.get(i);
            if (next instanceof DataModelNodeInstance) {
                updateUserDefinedProperties(userDefinedProperties, (DataModelNodeInstance) next);
            }
        }
    }

    public InputStream getEmbeddedImage(String name) {
        return mDocument.getEmbeddedImage(name);
    }

    public Iterator<String> getEmbeddedImageNames() {
        return mDocument.getEmbeddedImageNames();
    }

    public Iterator<String> getDataProvidersNames() {
        return mDocument.getDataProvidersNames();
    }

    /**
     * Changing or removing an embedded image marks the explain as having an irreversible data
     * change.
     */
    public void setEmbeddedImage(String name, InputStream data) throws IOException {
        mIrreversibleChange = true;
        mDataProviderChanged = true;
        mDocument.setEmbeddedImage(name, data);
    }

    public boolean removeEmbeddedImage(String name) {
        mIrreversibleChange = true;
        mDataProviderChanged = true;
        return mDocument.removeEmbeddedImage(name);
    }

    /**
     * Applies to contents created after the call: the root content in explainDocument and each
     * model content.
     */
    public void setMaxIterationCount(int maxIterationCount) {
        mMaxIterationCount = maxIterationCount;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public CommandList getCommands() {
        return mCommands;
    }

    /**
     * Informs the reader that the dataprovider has been changed, needed for recomputation.
     */
    protected void dataProviderChanged() {
        mDataProviderChanged = true;
    }

    /**
     * Returns the current model.
     * 
     * @return Model
     */
    protected CurrentModelInfo getCurrentModel() {
        return mCurrentModel;
    }

    /**
     * Rewinds the current content.
     * 
     * @throws IOException
     *             Error
     */
    protected void rewindCurrentContent() throws IOException {
        mState.getCurrentContent().rewind();
    }

    /**
     * Gets the document that is explained.
     * 
     * @return Document that is explained.
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * Sets the new dialog visibity for the document using the explain instance.
     * 
     * @param showDialogs
     *            Whether dialogs should be shown.
     */
    protected void setShowDialogs(boolean showDialogs) {
        this.mShowDialogs = showDialogs;
    }

    /**
     * Resolves the resource bundle string.
     * 
     * @param label
     *            Label.
     * @return Value if the label was %TAG.
     */
    protected String resolveResourceBundleString(String label, Locale locale) {
        // Only labels starting with '%' are looked up, in the bundle of the current content's
        // model, and the result then has its variables resolved. Anything else, including null, is
        // returned as given. Needs a current model, since the builder resolves the bundle.
        if (label != null && label.startsWith("%")) {
            InternationalLabel intl = new InternationalLabel(label);
            String modelName = mState.getCurrentContent().getResourceName();
            String result = getDialogBuilder().resolveBundleString(modelName, intl, mResourceProvider, locale);
            return mCommandHandler.resolveVariables(MTextCommand.UNKNOWN, result);
        }
        return label;
    }

    /**
     * Resolves the resource bundle string for the current explain locale.
     * 
     * @param label
     *            Label.
     * @return Value if the label was %TAG.
     */
    protected String resolveResourceBundleString(String label) {
        return resolveResourceBundleString(label, getExplainLocale());
    }

    /**
     * Gets the errors list.
     * 
     * @return List of errors.
     */
    protected List<MTextFormatException> getErrors() {
        return mErrors;
    }

    /**
     * Checks whether the explain is read-only, i.e. does not change the document.
     * 
     * @return Status.
     */
    protected boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Changes if, how and which special characters are escaped upon a variable write operation.
     * 
     * @param value
     *            Value.
     */
    public void setEscapeSpecialCharacters(String value) {
        // Builds the escape mask used for model line values. "true" or "1" gives 0. "false", "0",
        // empty or unrecognized text start from -1 and call resetRetain with flag 4, the same as
        // ';' alone. Text starting with one of the listed characters starts from -1 and calls
        // resetRetain once for each listed character it contains. Example: "#;" calls resetRetain
        // with 8 and then 4. The value must not be null.
        if (value.equalsIgnoreCase(Boolean.TRUE.toString()) || "1".equals(value)) {
            mEscapeCharacters = 0;
        } else if (value.equalsIgnoreCase(Boolean.FALSE.toString()) || "0".equals(value) || StringUtilities.isEmpty(value)) {
            mEscapeCharacters = -1;
            mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 4);
        } else if (StringUtilities.startWith(value, new char[] { '#', '^', ';', '_', '.', '\'', '<' })) {
            mEscapeCharacters = -1;
            final int sizei = value.length();
            for (int i = 0; i < sizei; i++) {
                char ch = value.charAt(i);
                switch (ch) {
                case '#':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 8);
                    break;
                case '.':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 16);
                    break;
                case ';':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 4);
                    break;
                case '<':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 64);
                    break;
                case '^':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 1);
                    break;
                case '_':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 2);
                    break;
                case '\'':
                    mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 32);
                    break;
                }
            }
        } else {
            mEscapeCharacters = -1;
            mEscapeCharacters = SpecialCharacters.resetRetain(mEscapeCharacters, 4);
        }
    }

    /**
     * Gets the current explain locale. If explain locale is not set, returns the document locale.
     * 
     * @return Current explaint locale.
     */
    protected Locale getExplainLocale() {
        // A locale set through setExplainLocale wins over the document's locale.
        return mExplainLocale == null ? mDocument.getLocale() : mExplainLocale;
    }

    /**
     * Sets the current explain locale.
     * 
     * @param locale
     *            Explain locale.
     */
    public void setExplainLocale(Locale locale) {
        this.mExplainLocale = locale;
    }

    /**
     * Gets the document locale.
     * 
     * @return Locale of the document.
     */
    protected Locale getDocumentLocale() {
        return mDocument.getLocale();
    }

    /**
     * Called first by explainDocument on each run.
     */
    protected abstract void init();

    /**
     * Called once for each builder created in parseModelLine, before field groups, model name and
     * message are set.
     */
    protected abstract void initBuilder(ModelDialogSetupBuilder builder);

    /**
     * Returns the dialog outcome; checkInitialShowDialog treats -1 as closing without done.
     */
    protected abstract int showDialog(IResourceProvider resourceProvider);

    /**
     * Receives the save flag of the cancel exception before the current model is closed.
     */
    protected abstract void dialogCanceled(boolean saveChanges);

    /**
     * Called by closeModelDialog after the dialog is closed and the model line written, before
     * closeModelDialogCallback.
     */
    protected abstract void dialogClosed();

    /**
     * Gate for $DSC SET and $DSC STG: when false they change nothing.
     */
    protected abstract boolean canModifyVariableValues();

    /**
     * Lets .HDR be stored even when no dialog is showing.
     */
    protected abstract boolean executeHeadCommand();

    /**
     * Called with false before a program or Java script runs and with true in a finally block
     * afterwards.
     */
    protected abstract void setDialogEnabled(boolean enabled);

    /**
     * The embedded objects are fetched, changed and set back on the document; the change counts as
     * irreversible.
     */
    public void setEmbeddedObjects(String name, InputStream data) throws IOException {
        mIrreversibleChange = true;
        mDataProviderChanged = true;
        EmbeddedObjects embeddedObjects = mDocument.getEmbeddedObjects();
        embeddedObjects.setEntry(name, data);
        mDocument.setEmbeddedObjects(embeddedObjects);
    }

    public InputStream getEmbeddedObject(String name) {
        return mDocument.getEmbeddedObject(name);
    }

    public Iterator<String> getEmbeddedObjectNames() {
        return mDocument.getEmbeddedObjectNames();
    }

    public void removeEmbeddedObject(String name) throws ScriptExecutionException {
        mDocument.removeEmbeddedObject(name);
    }

    /**
     * Checks whether $DSC SET must be executed.
     * 
     * @return Status
     */
    protected boolean isExecuteDscSet() {
        // $DSC SET defaults apply only while the initial dialog is being built and only when the
        // model line passed no variables.
        if (isInitDialog() && mCurrentModel.isModelVariablesEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Iteration limit handed to every DocumentContent the explain creates.
     */
    private int mMaxIterationCount = 65000;

    /**
     * Whether the data provider has been modified by the explain.
     */
    private boolean mDataProviderChanged;

    /**
     * True if the data changes are also irreversible in the document.
     */
    private boolean mIrreversibleChange;

    /**
     * Field rights per field name.
     */
    private final Map<String, FieldRights> mFieldGroups = new HashMap<String, FieldRights>();

    /**
     * Whether the dialog was left with key 11 to go back to the previous model.
     */
    private boolean mGoBackwards;

    /**
     * Model line of a model started by .NEW; empty if none.
     */
    private String mNewModelLine;

    /**
     * Unsupported command.
     */
    private MTextCommand mUnsupportedCommand;

    /**
     * Errors List.
     */
    private List<MTextFormatException> mErrors;

    /**
     * Special characters to be escaped when writing model lines.
     */
    private int mEscapeCharacters = 0;

    /**
     * DataModelNodeInstances which have been changed and need to be recomputed.
     * 
     * @see #resetComputed()
     */
    protected Set<DataModelNodeInstance> mToReset = new HashSet<DataModelNodeInstance>();

    /**
     * Passed only to the script execution context.
     */
    private final MTextClient mClient;

    /**
     * Variable of the first message collected while the initial dialog is being prepared.
     */
    private VariableName mDelayedMessageVariable;

    /**
     * Messages collected while the initial dialog is being prepared.
     */
    private String mDelayedMessages;

    /**
     * Set by .GET and returned in the ExplainResult; it is never cleared within the class.
     */
    private boolean mHadResolved = false;

    /**
     * Explain locale.
     */
    private Locale mExplainLocale;

    /**
     * Whether explain is in read-only mode.
     */
    private boolean mReadOnly;

    /**
     * Command list of the document before the explain.
     */
    private CommandList mDocumentCommands;

    /** Data provider manager of the current document. */    
    private DataProviderManager mDocumentDataProviderManager;

    /**
     * One record per nested model line: its builder, names, parameters state and flags. The main
     * loop replaces the current record with its parent when a model level closes.
     */
    protected static class CurrentModelInfo {
        private final ModelDialogSetupBuilder mDialogBuilder;

        /**
         * Resolved model name, used for the rebuilt model line and as the debugger's model name.
         */
        private final String mModelName;

        /**
         * Model line as read, or the state's current line for an implicit model; written back when
         * dialogs are off.
         */
        private final String mModelLine;

        /**
         * Set by $DSC DPY after bundle resolution; appended as $dpy when the line is written back.
         */
        private String mModelDpy;

        private boolean mModelVariablesEmpty;

        /**
         * Set by $DSC FORCE during the build phase; lets the IMG program commands run even when
         * the model line passed variables.
         */
        private boolean mModelDscForce;

        private final CurrentModelInfo mParent;

        /**
         * Set by .GET; closeModelDialog then wraps the model line in .XON FORCE/.XOF.
         */
        private boolean mResolveNeeded;

        /**
         * Set by any dialog-building command; a model left without it is recorded so rewinding can
         * skip it.
         */
        private boolean mDialog;

        /**
         * True for the #DOCUMENT_DEFAULTS model opened by .BASE; such lines are written back
         * verbatim.
         */
        private final boolean mImplicit;

        /**
         * Constructor.
         * 
         * @param dialogBuilder
         *            Dialog Builder.
         * @param modelName
         *            Model Name.
         * @param modelLine
         *            Model line.
         * @param parent
         *            Parent model info.
         * @param implicit
         *            Whether the model has been loaded implicitly.
         */
        private CurrentModelInfo(ModelDialogSetupBuilder dialogBuilder, String modelName, String modelLine,
                CurrentModelInfo parent, boolean implicit) {
            // Private, so only the outer class creates records; the parent chain is fixed at
            // creation.
            mDialogBuilder = dialogBuilder;
            mModelName = modelName;
            mModelLine = modelLine;
            mParent = parent;
            mResolveNeeded = false;
            mImplicit = implicit;
        }

        /**
         * Gets parent
         * 
         * @return Parent
         */
        CurrentModelInfo getParent() {
            return mParent;
        }

        /**
         * Gets $DPY value.
         * 
         * @return $DPY value.
         */
        String getModelDpy() {
            return mModelDpy;
        }

        /**
         * Sets $DPY value.
         * 
         * @param modelDpy
         *            Model $DPY value.
         */
        void setModelDpy(String modelDpy) {
            mModelDpy = modelDpy;
        }

        /**
         * Checks whether $DSC FORCE was called.
         * 
         * @return True, if $DSC FORCE was called. Otherwise false.
         */
        boolean isModelDscForce() {
            return mModelDscForce;
        }

        /**
         * Sets, that $DSC FORCE was called.
         * 
         * @param modelDscForce
         *            True, if $DSC FORCE was called. Otherwise false.
         */
        void setModelDscForce(boolean modelDscForce) {
            this.mModelDscForce = modelDscForce;
        }

        /**
         * Whether no model variables were passed in the model line.
         * 
         * @return Status
         */
        public boolean isModelVariablesEmpty() {
            return mModelVariablesEmpty;
        }

        /**
         * Sets whether no model variables were passed in the model line.
         * 
         * @param modelVariablesEmpty
         *            Status.
         */
        void setModelVariablesEmpty(boolean modelVariablesEmpty) {
            this.mModelVariablesEmpty = modelVariablesEmpty;
        }

        /**
         * Gets Builder
         * 
         * @return Builder
         */
        ModelDialogSetupBuilder getDialogBuilder() {
            return mDialogBuilder;
        }

        /**
         * Model line
         * 
         * @return Model line
         */
        String getModelLine() {
            return mModelLine;
        }

        /**
         * Model Reference.
         * 
         * @return Model reference.
         */
        String getModelName() {
            return mModelName;
        }

        /**
         * Whether resolve is needed for the model.
         * 
         * @return status.
         */
        public boolean isResolveNeeded() {
            return mResolveNeeded;
        }

        /**
         * Set whther resolve if neeed for model
         * 
         * @param resolveNeeded
         *            Status
         */
        public void setResolveNeeded(boolean resolveNeeded) {
            mResolveNeeded = resolveNeeded;
        }

        /**
         * Whether the model has a dialog.
         * 
         * @return Status.
         */
        public boolean isDialog() {
            return mDialog;
        }

        /**
         * Sets whether the model has a dialog.
         * 
         * @param hasDialog
         *            Status
         */
        public void setDialog(boolean hasDialog) {
            this.mDialog = hasDialog;
        }

        /**
         * Whether the model has been loaded implicitly.
         * 
         * @return Status
         */
        public boolean isImplicit() {
            return mImplicit;
        }
    }

    /**
     * Receives each parsed command from MTextDocumentSyntaxParser and works on the outer reader's
     * fields. Most IMG handlers act only while the initial dialog is being built and then mark the
     * model as having a dialog.
     */
    private class CommandHandler extends AbstractMTextDocumentSyntaxHandler {
        /**
         * Temporary label that handleBsm sets on the root content to return to the reading
         * position after reading ahead.
         */
        private static final String MLE_TEMP_LABEL = "$$$MLE LABEL$$$";

        @Override
        protected Locale getLocale() {
            // Messages and number parsing in the handler follow the explain locale, not the
            // document locale.
            return getExplainLocale();
        }

        @Override
        void notImplementedError(MTextCommand command, String method) throws NotImplementedException {
        }

        // DIALOG COMMANDS

        @Override
        public void handleImgBackground(Color color) throws MTextFormatException {
            // Dialog-building commands outside the build phase are ignored, so a model's controls
            // are built once even if its content is read again.
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgBackground(color);
            }
        }

        @Override
        public void handleImgBackground(String filename, ImagePosition imagePosition) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                filename = resolveVariables(MTextCommand.IMG, filename);
                getDialogBuilder().handleImgBackground(filename, imagePosition);
            }
        }

        @Override
        public void handleImgBevel(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                DialogUnitValue height, boolean lowered, String fieldType) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgBevel(lin, col, width, height, lowered, fieldType);
            }
        }

        @Override
        public void handleImgCheckbox(VariableName targetVariable, DialogUnitValue lin, DialogUnitValue col,
                DialogUnitValue len, String caption, String trueText, String falseText, int fontIndex,
                String fieldType, String bookmark) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                // Variables are resolved before the '%' check, so a variable whose value is a
                // bundle label still gets translated. The caption uses the explain locale; the
                // true and false texts use the document locale.
                caption = resolveVariables(MTextCommand.IMG, caption);
                caption = SpecialCharacterEscaper.unescapeSpecialCharacters(caption);
                caption = resolveResourceBundleString(caption);
                trueText = resolveResourceBundleString(trueText, getDocumentLocale());
                falseText = resolveResourceBundleString(falseText, getDocumentLocale());
                getDialogBuilder().handleImgCheckbox(targetVariable, lin, col, len, caption, trueText, falseText,
                        fontIndex, fieldType, bookmark);
            }
        }

        @Override
        public void handleImgCombobox(VariableName var, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                int dropCount, String dataSource, boolean sorted, boolean editable, int maxLength, String fieldType,
                VariableName valueNode, VariableName displayTextNode, String bookmark) throws MTextFormatException {
            // Outside the build phase the existing combobox reloads its items from the data nodes
            // instead of being rebuilt.
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgCombobox(var, lin, col, width, dropCount, dataSource, sorted, editable,
                        maxLength, fieldType, valueNode, displayTextNode, bookmark);
            } else {
                getDialogBuilder().reloadListItems(var, valueNode, displayTextNode);
            }
        }

        @Override
        public void handleImgComboitem(String item, String displayText) throws MTextFormatException {
            // Items are processed in every phase because reloadListItems needs them after the
            // dialog exists; the item value uses the document locale and the display text the
            // explain locale.
            if (isInitDialog()) {
                setHasDialog();
            }
            item = resolveVariables(MTextCommand.IMG, item);
            item = SpecialCharacterEscaper.unescapeSpecialCharacters(item);
            item = resolveResourceBundleString(item, getDocumentLocale());
            displayText = resolveVariables(MTextCommand.IMG, displayText);
            displayText = SpecialCharacterEscaper.unescapeSpecialCharacters(displayText);
            displayText = resolveResourceBundleString(displayText);
            getDialogBuilder().handleImgComboitem(item, displayText);
        }

        @Override
        public void handleImgCur(VariableName var) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgCur(var);
            }
        }

        @Override
        public void handleImgDate(VariableName var, DialogUnitValue lin, DialogUnitValue col,
                ImgEditFieldAttributes attr, DialogUnitValue len, String dateFormat, String fieldType, String bookmark)
                throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgDate(var, lin, col, attr, len, dateFormat, fieldType, bookmark);
            }
        }

        @Override
        public void handleImgDefaultOrder(boolean defaultOrder) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgDefaultOrder(defaultOrder);
            }
        }

        @Override
        public void handleImgEdit(VariableName var, DialogUnitValue lin, DialogUnitValue col,
                ImgEditFieldAttributes attr, DialogUnitValue len, String field, int maxLength, String bookmark)
                throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgEdit(var, lin, col, attr, len, field, maxLength, bookmark);
            }
        }

        @Override
        public void handleImgFont(int fontNr, String fontFace, int size, int attrs, Color color)
                throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgFont(fontNr, fontFace, size, attrs, color);
            }
        }

        @Override
        public void handleImgImage(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                DialogUnitValue height, String fileName, ImagePosition position, String fieldType)
                throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                fileName = resolveVariables(MTextCommand.IMG, fileName);
                getDialogBuilder().handleImgImage(lin, col, width, height, fileName, position, fieldType);
            }
        }

        @Override
        public void handleImgLabel(DialogUnitValue lin, DialogUnitValue col, String attr, int len, String label,
                int fontNumber, int rotation, String fieldType, VariableName focusControl) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                label = resolveVariables(MTextCommand.IMG, label);
                label = SpecialCharacterEscaper.unescapeSpecialCharacters(label);
                label = resolveResourceBundleString(label);
                getDialogBuilder().handleImgLabel(lin, col, attr, len, label, fontNumber, rotation, fieldType,
                        focusControl);
            }
        }

        @Override
        public void handleImgListbox(VariableName var, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                DialogUnitValue height, String dataSource, boolean sorted, String fieldType, VariableName valueNode,
                VariableName displayTextNode, String bookmark) throws MTextFormatException {
            // Same split as the combobox: build once, reload items afterwards.
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgListbox(var, lin, col, width, height, dataSource, sorted, fieldType,
                        valueNode, displayTextNode, bookmark);
            } else {
                getDialogBuilder().reloadListItems(var, valueNode, displayTextNode);
            }
        }

        @Override
        public void handleImgListend() throws MTextFormatException {
            // The list end is passed to the builder in every phase, closing item lists that
            // reloads refill.
            if (isInitDialog()) {
                setHasDialog();
            }
            getDialogBuilder().handleImgListend();
        }

        @Override
        public void handleImgListitem(String item, String displayText) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
            }
            item = resolveVariables(MTextCommand.IMG, item);
            item = SpecialCharacterEscaper.unescapeSpecialCharacters(item);
            item = resolveResourceBundleString(item, getDocumentLocale());
            displayText = resolveVariables(MTextCommand.IMG, displayText);
            displayText = SpecialCharacterEscaper.unescapeSpecialCharacters(displayText);
            displayText = resolveResourceBundleString(displayText);
            getDialogBuilder().handleImgListitem(item, displayText);
        }

        @Override
        public void handleImgMessage(String message, String soundfile) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                // Messages are only bundle-resolved here; variables are resolved inside
                // resolveResourceBundleString after translation.
                message = resolveResourceBundleString(message);
                getDialogBuilder().handleImgMessage(message, soundfile);
            }
        }

        @Override
        public void handleImgMle(VariableName var, DialogUnitValue lin, DialogUnitValue col,
                ImgEditFieldAttributes attr, DialogUnitValue width, DialogUnitValue height, int rows, String fieldType,
                Boolean variablePerLine, String bookmark) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgMle(var, lin, col, attr, width, height, rows, fieldType, variablePerLine,
                        bookmark);
            }
        }

        @Override
        public void handleImgPushbutton(int key, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                DialogUnitValue height, String text, String fieldType) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                text = resolveVariables(MTextCommand.IMG, text);
                text = SpecialCharacterEscaper.unescapeSpecialCharacters(text);
                text = resolveResourceBundleString(text);
                getDialogBuilder().handleImgPushbutton(key, lin, col, width, height, text, fieldType);
            }
        }

        @Override
        public void handleImgRadioButton(String label) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                label = resolveVariables(MTextCommand.IMG, label);
                label = SpecialCharacterEscaper.unescapeSpecialCharacters(label);
                label = resolveResourceBundleString(label);
                getDialogBuilder().handleImgRadioButton(label);
            }
        }

        @Override
        public void handleImgRadioEnd() throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleImgRadioEnd();
            }
        }

        @Override
        public void handleImgRadiogroup(VariableName var, DialogUnitValue lin, DialogUnitValue col,
                DialogUnitValue width, DialogUnitValue height, String title, int colNr, boolean returnIndex,
                int fontIndex, String fieldType, String bookmark) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                title = resolveVariables(MTextCommand.IMG, title);
                title = SpecialCharacterEscaper.unescapeSpecialCharacters(title);
                title = resolveResourceBundleString(title);
                getDialogBuilder().handleImgRadiogroup(var, lin, col, width, height, title, colNr, returnIndex,
                        fontIndex, fieldType, bookmark);
            }
        }

        // MTEXT SYNTAX COMMANDS

        @Override
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title,
                boolean staticModel) {
            // A title sets the dialog's model name with the title flag, only during the build
            // phase.
            if (title != null) {
                if (isInitDialog()) {
                    title = resolveResourceBundleString(title);
                    getDialogBuilder().setModelName(title, true);
                }
            }
        }

        @Override
        public void handleFieldType(String fieldName, String[] readGroups, String[] writeGroups,
                String[] denyReadGroups, String[] denyWriteGroups) {
            // Rights are kept per field name, with a later .FIELDTYPE replacing an earlier one;
            // the same map goes to each builder created later.
            mFieldGroups.put(fieldName, new FieldRights(readGroups, writeGroups, denyReadGroups, denyWriteGroups));
        }

        @Override
        public void handleDebug(IDebugger.MessageLevel level, String message) throws MTextFormatException {
            // A missing level is treated as INFO; the message goes to the debug log and, when
            // present, to the debugger with the current model and line.
            if (level == null) {
                level = IDebugger.MessageLevel.INFO;
            }
            Debug.message(message, level.getLogLevel());
            if (mDebugger != null) {
                mDebugger.writeMessage(level, message);
            }
        }

        // ARITHMETIC COMMANDS

        @Override
        public void handleCondition(MTextCommand command, VariableName variable, ComparisionType comparision,
                String value) throws MTextFormatException {
            // Compares the variable with the resolved value, either as text or as MTextNumber,
            // depending on the command's ident. The comparison idents mean: 0 equal, 1 not equal,
            // 2 less, 4 greater, 5 and 7 at least, 3 and 6 at most. The result then joins the
            // current condition by AND, starts an if section (negated for one ident) or joins by
            // OR. Example: "10" against "9" is less as text but greater as numbers.
            String variableValue = mCommands.valueOf(variable, mCurrentPosition, null);
            final String originalValue = value;
            value = resolveVariables(command, value);
            final int compareResult;
            switch (command.getIdent()) {
            case 5:
            case 42:
            case 63:
            case 65:
                compareResult = variableValue.compareTo(value);
                break;
            case 6:
            case 43:
            case 66:
                // compare as numeric
                MTextNumber varNum;
                // A non-numeric side raises an error naming the variable or the original
                // expression together with the value that failed.
                try {
                    varNum = MTextNumber.fromString(variableValue, mCurrentPosition, mCommands);
                } catch (NumberFormatException e) {
                    throw newNumericConditionEvaluationException(variable.getName(), variableValue, e);
                }
                MTextNumber valueNum;
                try {
                    valueNum = MTextNumber.fromString(value, mCurrentPosition, mCommands);
                } catch (NumberFormatException e) {
                    throw newNumericConditionEvaluationException(originalValue, value, e);
                }
                compareResult = varNum.compareTo(valueNum);
                break;
            default:
                throw notImplemented(command, "handleCondition");
            }
            boolean result;
            switch (comparision.getIdent()) {
            case 0:
                result = compareResult == 0;
                break;
            case 1:
                result = compareResult != 0;
                break;
            case 2:
                result = compareResult < 0;
                break;
            case 4:
                result = compareResult > 0;
                break;
            case 5:
            case 7:
                result = compareResult >= 0;
                break;
            case 3:
            case 6:
                result = compareResult <= 0;
                break;
            default:
                throw notImplemented(command, "handleCondition(" + comparision.toString() + ")");
            }
            switch (command.getIdent()) {
            case 5:
            case 6:
                mState.andCondition(result);
                break;
            case 42:
            case 43:
                mState.startIfSection(result, false, null);
                break;
            case 63:
                mState.startIfSection(!result, false, null);
                break;
            case 65:
            case 66:
                mState.orCondition(result);
                break;
            default:
                throw notImplemented(command, "handleCondition");
            }
        }
        
        /**
         * Builds both a fixed English message and a localized one from the same operand and value.
         */
        private NumericConditionEvaluationException newNumericConditionEvaluationException(String operand, String lvalue, Throwable cause) {
            return new NumericConditionEvaluationException(MessageFormat.format("Numeric Condition evaluation failed. Expression {0} is not numeric, its value is {1}.", operand.toString(),
                    lvalue),
                    MessageFormat.format(Localizator.getMessage(getLocale(), "NUMERIC_CONDITION_EVALUATION_FAILED"), operand, lvalue),
                    cause);
        }

        @Override
        public void handleIf(Condition condition) throws MTextFormatException {
            boolean result = false;
            try {
                // While input is skipped the condition is not evaluated; the section is still
                // opened in finally, as false, so nesting stays balanced even when evaluation
                // throws.
                if (!mState.isIgnoreInput()) {
                    result = condition.evaluate(mCommands, mCommands, getFirstDocumentPart(), mCurrentPosition);
                }
            } finally {
                mState.startIfSection(result, !USE_NESTED_IFS, null);
            }
        }

        @Override
        public void handleWhile(Condition condition) throws MTextFormatException {
            boolean result = false;
            try {
                // Same pattern as handleIf: the while section always opens, as false when skipped
                // or failed.
                if (!mState.isIgnoreInput()) {
                    result = condition.evaluate(mCommands, mCommands, getFirstDocumentPart(), mCurrentPosition);
                }
            } finally {
                mState.startWhileSection(result, null);
            }
        }

        @Override
        public void handleBreak() throws MTextFormatException {
            mState.breakWhileSection();
        }

        @Override
        public void handleContinue() throws MTextFormatException {
            try {
                mState.continueWhileSection();
            } catch (IOException e) {
                // An IOException from rereading the loop body becomes an UNKNOWN format error.
                throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e
                        .getLocalizedMessage(), e);
            }
        }

        @Override
        public void handleSwitch(SwitchCondition condition) throws MTextFormatException {
            // The evaluated text selects the case section started by the following case lines.
            final String result = condition.evaluate(mCommands, mCommands, getFirstDocumentPart(), mCurrentPosition);
            mState.startSwitchSection(result, null);
        }

        @Override
        public void handleCase(String[] value) throws MTextFormatException {
            mState.startCaseSection(value, null);
        }

        @Override
        public void handleCaseDefault() throws MTextFormatException {
            mState.startCaseDefaultSection(null);
        }

        @Override
        public void handleDscVarDsc(VariableName targetVariable, String value) throws MTextFormatException {
            // not executed during explain
        }

        @Override
        public void handleDscLib(String description) throws MTextFormatException {
            // Sets the document description with the second argument false.
            mDocument.setDescription(description, false);
        }

        @Override
        public void handleNgt() throws MTextFormatException {
        }

        @Override
        public void handleMax(VariableName max) throws MTextFormatException {
            // Only model levels, not the first level, widen their local variable range; at least
            // 20 are ensured.
            if (!mState.isFirstLevel()) {
                adjustLocalVariablesNumber(mCurrentPosition, max.getNumericName());
            }
        }

        @Override
        public void handleDscExplainMode(boolean showDialogs) throws MTextFormatException {
            // Ignored once .XON/.XOF has set the dialog mode explicitly.
            if (!mXOn) {
                mShowDialogs = showDialogs;
            }
        }

        @Override
        public void handleDscDpy(String description) throws MTextFormatException {
            // Stored on the current model even after the build phase, so a later $DSC DPY still
            // changes the written model line.
            if (mState.isFirstModelLevel() && mCurrentModel != null) {
                description = resolveResourceBundleString(description);
                mCurrentModel.setModelDpy(description);
            }
        }

        @Override
        public void handleDscForce() throws MTextFormatException {
            if (isInitDialog()) {
                mCurrentModel.setModelDscForce(true);
            }
        }

        @Override
        public void handleDescription(String description) throws MTextFormatException {
            if (isInitDialog()) {
                description = resolveResourceBundleString(description);
                getDialogBuilder().setModelDescription(description);
            }
        }

        @Override
        public void handleEck() throws MTextFormatException {
            // After the dialog is prepared, the rest of the model content is skipped; during the
            // build phase reading continues.
            if (mState.isFirstModelLevel() && mCurrentModel != null && !isInitDialog()) {
                mState.getCurrentContent().fastForward();
            }
        }

        @Override
        public void handleEtx() throws MTextFormatException {
            // ETX ends the build phase by showing the initial dialog.
            checkInitialShowDialog();
        }

        @Override
        public void handleEls() throws MTextFormatException {
            mState.startElseSection();
        }

        @Override
        public void handleEnd() throws MTextFormatException {
            try {
                mState.closeIfSection(mCurrentPosition, mCommandFactory, null);
            } catch (IOException e) {
                // An IOException while closing the section becomes an UNKNOWN format error.
                throw unexpectedException(e);
            }
        }

        @Override
        public void handleWith(final VariableName provider, final VariableName loopVariable) {
            // With, foreach and uses sections get the current offset and the explain factory for
            // the local variables they create.
            mState.startWithSection(mCurrentPosition, mCommandFactory, null, provider,
                    loopVariable, null);
        }

        @Override
        public void handleForeach(final VariableName provider, final VariableName loopVariable) {
            mState.startForeachSection(mCurrentPosition, mCommandFactory, null, provider,
                    loopVariable, null, true);
        }

        @Override
        public void handleUses(final String modelResourceName, final String modelPath,
                final VariableName provider, final UsesInstance usesInstance,
                final List<WithAlias> withAliases) {
            UsesDef usesDef = new UsesDef(modelResourceName, modelPath, provider, usesInstance, withAliases);
            mState.startUsesSection(mCurrentPosition, mCommandFactory, null, usesDef,
                    mResourceProvider);
            // Marks the uses section as not coming before the document defaults.
            mState.setUsesBeforeDocumentDefaults(false);
        }

        @Override
        public void handleEoj() throws MTextFormatException {
            // isInitDialog implies isShowDialog, so this skips the rest of the content except
            // while the initial dialog is still being built.
            if (!isInitDialog() || !isShowDialog()) {
                mState.getCurrentContent().fastForward();
            }
        }

        @Override
        public void handleEoj(boolean keepVariables, boolean keepPrintResult) throws MTextFormatException {
        }

        @Override
        public void handleEojAll() throws MTextFormatException {
            // With an active dialog the whole explain is canceled with saving, handled by the main
            // loop's cancel path; otherwise it acts like .EOJ.
            if (isShowDialog()) {
                throw new MTextExplainCanceledException("Explain canceled", Localizator.getMessage(getLocale(),
                        "EXPLAIN_CANCELED"), true);
            } else {
                handleEoj();
            }
        }

        @Override
        public void handleEojExplain() throws MTextFormatException {
            if (isShowDialog()) {
                throw new MTextExplainCanceledException("Explain canceled", Localizator.getMessage(getLocale(),
                        "EXPLAIN_CANCELED"), true);
            } else {
                handleEoj();
            }
        }

        @Override
        public void handleGet() throws MTextFormatException {
            if (mCurrentModel != null) {
                // The resolve mark is set only on a current model, but the result flag is set in
                // any case.
                mCurrentModel.setResolveNeeded(true);
            }
            mHadResolved = true;
        }

        @Override
        public void handleGot(String label) throws MTextFormatException {
            // A known label jumps directly and the open conditions are rewound to its line. An
            // unknown one is searched forward. Lines whose ident is in the first case group raise
            // a skip counter and an ident-25 line lowers it. Only an ident-25 line met with the
            // counter at zero is parsed, and ident-47 lines are parsed and the label looked up
            // again. At the end of content the search just stops.
            try {
                final DocumentContent currentContent = mState.getCurrentContent();
                if (currentContent.gotoLabel(label)) {
                    // label already known: rewind the conditions to its line
                    mState.rewindConditions(currentContent.getCurrentLineNumber());
                } else {
                    // label not known yet: read ahead, tracking nested conditions, until the label is found
                    int skippedIfs = 0;
                    boolean loop = true;
                    while (loop) {
                        String line = currentContent.readLine();
                        if (line == null) {
                            break;
                        }
                        MTextCommand command = MTextCommand.getCommand(line);
                        switch (command.getIdent()) {
                        case 42:
                        case 43:
                        case 63:
                        case 128:
                            skippedIfs += 1;
                            break;
                        case 25:
                            if (skippedIfs > 0) {
                                skippedIfs -= 1;
                            } else {
                                parseCommand(line);
                            }
                            break;
                        case 47:
                            parseCommand(line);
                            if (currentContent.gotoLabel(label)) {
                                loop = false;
                            }
                            break;
                        default:
                        }
                    }
                }
            } catch (IOException e) {
                throw unexpectedException(e);
            }
        }

        @Override
        public void handleHdr(boolean confirmed, String command) throws MTextFormatException {
            // The head command is kept when a dialog is active or the subclass asks for it; the
            // last .HDR wins.
            if (isShowDialog() || executeHeadCommand()) {
                mHeadCommand = command;
                mHeadCommandConfirmed = confirmed;
            }
        }

        @Override
        public void handleLab(String label) throws MTextFormatException {
            // Labels are kept on the content being read, so .GOT only sees labels of the same
            // content.
            mState.getCurrentContent().setLabel(label);
        }

        @Override
        public void handleNew(String modelName, boolean clear, boolean noMetadataUpdate,
                CommandNewInsertPositionOption insertOption)
                throws MTextFormatException {
            // Only after the initial dialog: the new model is remembered, the current model's
            // remaining lines are skipped through handleEoj, and unless told otherwise the
            // document is marked as having inserted models. The main loop opens the new model once
            // back on the first level.
            if (!isInitDialog() && isShowDialog()) {
                mNewModel = modelName;
                mNewModelClear = clear;
                mNewModelInsert = insertOption;
                handleEoj();
                if (!noMetadataUpdate) {
                    mDocument.setUserDefinedProperty("Metadata.Editor.Models.Inserted",
                            Boolean.TRUE.toString(), true, true, false);
                }
            }
        }

        @Override
        public void handlePro(boolean protection, AllowedOperation[] allowedOperations) throws MTextFormatException {
            // On the first level only; allowing EXPLAIN lifts the protection. While protected, '#'
            // lines are not opened as models.
            if (mState.isFirstLevel()) {
                protection = protection && !Arrays.asList(allowedOperations).contains(AllowedOperation.EXPLAIN);
                mProtectedSection = protection;
                mInterpretDialogs = !protection;
            }
        }

        @Override
        public void handleInsertionPointStart(String definition, String originalLine) {
            if (mState.isFirstLevel()) {
                try {
                    // The insertion point's rules decide whether model lines are opened inside it.
                    // Any loading error becomes a RESOURCE_NOT_FOUND format error.
                    final InsertionPointRules rules = mDocument.loadInsertionPoint(definition, getExplainLocale());
                    mInterpretDialogs = rules.isModelInsertionAllowed();
                } catch (ProviderException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, e
                            .getLocalizedMessage(), e.getMessage(), e);
                } catch (ParserConfigurationException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, e
                            .getLocalizedMessage(), e.getMessage(), e);
                } catch (SAXException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, e
                            .getLocalizedMessage(), e.getMessage(), e);
                } catch (IOException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, e
                            .getLocalizedMessage(), e.getMessage(), e);
                }
            }
        }

        @Override
        public void handleInsertionPointEnd() {
            if (mState.isFirstLevel()) {
                // Leaving an insertion point restores model interpretation from the protection
                // state.
                mInterpretDialogs = !mProtectedSection;
            }
        }

        @Override
        public void handleXpl() throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleXpl();
            }
        }

        @Override
        public void handleXOnOff(XOnOffValue xon) throws MTextFormatException {
            // First level only: ON or FORCE show dialogs and anything else hides them; the
            // explicit setting also blocks later $DSC explain mode changes.
            if (mState.isFirstLevel()) {
                mShowDialogs = XOnOffValue.ON.equals(xon) || XOnOffValue.FORCE.equals(xon);
                mXOn = true;
            }
        }

        @Override
        public void handleXCaret() throws MTextFormatException {
        }

        @Override
        public void handleAstractSet(final MTextCommand command, final VariableName targetVariable,
                String expression) throws MTextFormatException {
            final String variableName = targetVariable.getName();
            // "*MT-" names write user-defined document properties: "*MT-Title" sets key "Title" to
            // the evaluated expression. An indexed name resolves its index, which must parse as an
            // integer or an InvalidVariableNameException is thrown. The changed flag is set only
            // when the property really changes.
            if (MTextCommand.SET.equals(command) && variableName.startsWith("*MT-")) {
                // document properties
                String value = EditSet.executeSet(mCommands, mCommands.getDataProviderManager(), mCurrentPosition,
                        expression, null, null);
                final String propertyKey = variableName.substring(4);
                if (targetVariable.isIndexed()) {
                    String index = EditSet.resolveValue(mCommands, mCommands.getDataProviderManager(), mCurrentPosition,
                            targetVariable.getIndex(), null);
                    int indexValue;
                    try {
                        indexValue = Integer.parseInt(index);
                    } catch (NumberFormatException e) {
                        InvalidVariableNameException ex = new InvalidVariableNameException(targetVariable.toMTextString(),
                                targetVariable.toMTextString());
                        ex.initCause(e);
                        throw ex;
                    }
                    if (mDocument.setUserDefinedProperty(propertyKey, indexValue, value, true, true, false)) {
                        mDataProviderChanged = true;
                    }
                } else {
                    if (mDocument.setUserDefinedProperty(propertyKey, value, true, true, false)) {
                        mDataProviderChanged = true;
                    }
                }
            } else {
                // Other assignments become command fields. A local variable's value is updated
                // right away with the evaluation result, so later lines of this explain see it.
                Command cmd = mCommandFactory.createCommandField(mCurrentPosition, null, command, targetVariable,
                        expression, null);
                final int localVar = targetVariable.getNumericName();
                String name = variableName;
                if (localVar > -1 && mCommands.isLocalVariable(name)) {
                    // update local variables according to the evaluation result
                    mCommands.updateLocalVariable(name, cmd.evaluate(mCommands, name));
                }
            }
        }

        @Override
        public void handleSplit(VariableName target, String splitOn, String expression) {
            // Like a .SET on a local variable: the split command field is created and its
            // evaluation result written into the local variable at once.
            Command cmd = mCommandFactory.createCommandField(mCurrentPosition, null, MTextCommand.SPLIT, target, splitOn,
                    expression);
            final int localVar = target.getNumericName();
            final String name = target.getName();
            if (localVar > -1 && mCommands.isLocalVariable(name)) {
                // update local variables according to the evaluation result
                mCommands.updateLocalVariable(name, cmd.evaluate(mCommands, name));
            }
        }

        @Override
        public void handleDec(String expression) throws MTextFormatException {
            mCommandFactory.createCommandField(mCurrentPosition, null, MTextCommand.DEC, null, expression,
                    null);
        }

        @Override
        public void handlePan(MTextCommand command) throws MTextFormatException {
            // Numbering commands only create their field on the multilevel numbering variable.
            mCommandFactory.createCommandField(mCurrentPosition, null, command, CommandList.MULTILEVEL_NUMBERING_VARIABLE,
                    null, null);
        }

        @Override
        public void handlePnn(MTextCommand command) throws MTextFormatException {
            mCommandFactory.createCommandField(mCurrentPosition, null, command, CommandList.MULTILEVEL_NUMBERING_VARIABLE,
                    null, null);
        }

        @Override
        public void handleLoc(VariableName loc) throws MTextFormatException {
            // The local variable range is widened only while the initial dialog is built.
            if (isInitDialog()) {
                adjustLocalVariablesNumber(mCurrentPosition, loc.getNumericName());
            }
        }

        @Override
        public void handleTxt(VariableName var, int length, String description) throws MTextFormatException {
            if (isInitDialog()) {
                setHasDialog();
                getDialogBuilder().handleTxt(var, length, description);
            }
        }

        /**
         * Value of numbered variable n at the current position.
         */
        private String currentValue(int variable) throws FieldEvaluationException {
            VariableName var = VariableName.newVariableName(variable);
            return mCommands.valueOf(var, mCurrentPosition, null);
        }

        @Override
        public void handleDbBrowser(boolean truncateVariables) throws MTextFormatException {
            // Writes the numbered variables into the builder's edit hash, then shows the database
            // browser. On confirmation the hash is read back into local variables; a cancel is
            // reported as return code 1 and a failure as return code 2, both through
            // handleProgramResult.
            final ModelDialogSetupBuilder modelBuilder = getDialogBuilder();
            try {
                // write main edit hash
                PgmExecutionHelper.writeEditHash(modelBuilder.getEditHash(), mCommands
                        .getNumberedVariables(mCurrentPosition, getFirstDocumentPart()), mCurrentModel == null ? mDocumentName
                        .getName()
                        : mCurrentModel.getModelName(), truncateVariables);
            } catch (IOException e) {
                throw unexpectedException(e);
            }
            try {
                if (mModelDialogFactory.showDbBrowser(getDialogBuilder(), "")) {
                    try {
                        LocalVariableFactory factory = new LocalVariableFactory(mCommandFactory, mCommands,
                                mCurrentPosition);
                        handleProgramResult(PgmExecutionHelper.readEditHash(modelBuilder.getEditHash(), factory,
                                0));
                    } catch (IOException e) {
                        throw unexpectedException(e);
                    }
                } else {
                    handleProgramResult(new ProgramExecutionResult(1, "DBBrowser dialog has been canceled.", 1));
                }
            } catch (OperationFailedException e) {
                handleProgramResult(new ProgramExecutionResult(2, e.getLocalizedMessage(), 1));
            }
        }

        @Override
        public void handleModelBrowser() throws MTextFormatException {
            // read search parameters
            int searchValueIndex = 5;
            // Defaults: search value in variable 5, results from variable 31. Variables 1..90 are
            // scanned and the last "$MODELBROWSER" or "$MODELSEARCH" marker wins, moving both
            // indexes to the variable after it.
            int searchResultIndex = 31;
            for (int i = 1; i < 91; i++) {
                String value = currentValue(i);
                if ("$MODELBROWSER".equals(value)) {
                    searchValueIndex = i + 1;
                    searchResultIndex = searchValueIndex;
                } else if ("$MODELSEARCH".equals(value)) {
                    searchValueIndex = i + 1;
                    searchResultIndex = searchValueIndex;
                }
            }
            // the first search parameter is the search value
            VariableName var = VariableName.newVariableName(searchValueIndex);
            String filter = mCommands.valueOf(var, mCurrentPosition, null);
            ArrayList rootFolder = new ArrayList();
            // following local variables starting with a backslash give the root folder
            for (int i = searchValueIndex + 1; i < 91; i++) {
                var = VariableName.newVariableName(i);
                if (!mCommands.isLocalVariable(var)) {
                    break;
                }
                String value = mCommands.valueOf(var, mCurrentPosition, null);
                if (!value.startsWith("\\")) {
                    break;
                }
                StringTokenizer tok = new StringTokenizer(value, "\\");
                while (tok.hasMoreTokens()) {
                    rootFolder.add(tok.nextElement());
                }
            }
            String[] rootFolderArray = null;
            if (rootFolder.size() > 0) {
                rootFolderArray = (String[]) rootFolder.toArray(new String[rootFolder.size()]);
            }
            try {
                Locale locale = getLocale();
                final IResourceInfoList result = mModelDialogFactory.showModelSearchDialog(mBase,
                        locale, filter, rootFolderArray);
                if (result != null) {
                    // Each hit fills two variables: path and description. Example: with a marker
                    // in variable 3, hits go to 4 and 5, then 6 and 7, overwriting the search
                    // value.
                    for (int i = 0; i < result.getCount(); i++) {
                        IResourceInfo inf = result.getInfo(i);
                        setVariableValue(VariableName.newVariableName(2 * i + searchResultIndex), inf
                                .getProjectRelativeName());
                        setVariableValue(VariableName.newVariableName(2 * i + searchResultIndex + 1), inf
                                .getDescription());
                    }
                } else {
                    // A null result means the search was canceled and the message is shown on the
                    // search value variable.
                    showMessage(VariableName.newVariableName(searchValueIndex), Localizator.getMessage(getLocale(),
                            "MODEL_SEARCH_CANCELED"), true /* fromPgm */);
                }
            } catch (OperationFailedException e) {
                throw unexpectedException(e);
            }
        }

        @Override
        public void handlePgm(String program, String arguments, boolean defaultArguments, boolean truncateVariables)
                throws MTextFormatException {

            try {
                final ModelDialogSetupBuilder modelBuilder = getDialogBuilder();
                LocalVariableFactory factory = new LocalVariableFactory(mCommandFactory, mCommands, mCurrentPosition);
                PgmExecutionHelper helper = new PgmExecutionHelper();
                // The dialog is disabled while the program runs and re-enabled in finally, even if
                // execution fails.
                setDialogEnabled(false);
                final ProgramExecutionResult result;
                try {
                    result = helper.executePgm(modelBuilder.getEditHash(), factory, program, arguments,
                            defaultArguments, mCommands.getNumberedVariables(mCurrentPosition, getFirstDocumentPart()),
                            modelBuilder.getEncoding(), mCurrentModel == null ? mDocumentName.getName()
                                    : mCurrentModel.getModelName(), truncateVariables);
                } finally {
                    setDialogEnabled(true);
                }
                handleProgramResult(result);
            } catch (IOException e) {
                throw unexpectedException(e);
            }
        }

        @Override
        public void handlePgmHost(String program, String arguments) throws MTextFormatException {
            try {
                final ModelDialogSetupBuilder modelBuilder = getDialogBuilder();
                LocalVariableFactory factory = new LocalVariableFactory(mCommandFactory, mCommands, mCurrentPosition);
                PgmExecutionHelper helper = new PgmExecutionHelper();
                setDialogEnabled(false);
                final ProgramExecutionResult result;
                try {
                    result = helper.executePgmHost(modelBuilder.getEditHash(), factory, program, arguments, mCommands
                            .getNumberedVariables(mCurrentPosition, getFirstDocumentPart()), modelBuilder.getEncoding(),
                            mCurrentModel == null ? mDocumentName.getName() : mCurrentModel.getModelName(), true);
                } finally {
                    setDialogEnabled(true);
                }
                handleProgramResult(result);
            } catch (IOException e) {
                // Host program I/O failures become program execution errors with code -1 and no
                // error variable.
                MTextFormatProgramExecutionException ex = new MTextFormatProgramExecutionException(-1, e.getMessage(),
                        null);
                ex.initCause(e);
                throw ex;
            }
        }

        /**
         * Displays program result.
         * 
         * @param result
         *            Result
         */
        private void handleProgramResult(final ProgramExecutionResult result) {
            String errorMessage = result.getErrorMessage();
            // A non-zero code without a message gets "Program execution failed. rc=N", and an
            // error variable below 1 is moved to 1. With code 0 a message is still shown, on the
            // variable as given.
            if (result.getReturnCode() != 0) {
                if (errorMessage == null || errorMessage.length() == 0) {
                    errorMessage = MessageFormat.format("Program execution failed. rc={0}", new Object[] { Integer
                            .valueOf(result.getReturnCode()) });
                }
                int errorVariable = result.getErrorVariable();
                if (errorVariable < 1) {
                    errorVariable = 1;
                }
                showMessage(VariableName.newVariableName(errorVariable), errorMessage, /* fromPgm= */true);
            } else {
                if (errorMessage != null && errorMessage.length() > 0) {
                    showMessage(VariableName.newVariableName(result.getErrorVariable()), errorMessage, /* fromPgm= */true);
                }
            }
        }

        @Override
        public void handlePgmJava(String className, String arguments) throws MTextFormatException {
            // The script class is loaded with this class's loader and run with the shared script
            // execution context and the split arguments.
            final ClassLoader classLoader = getClass().getClassLoader();
            try {
                final IDocumentScript script = MTextFormattingDocumentReader.getDocumentScriptInstance(className,
                        mResourceProvider, mDocument, classLoader);
                setDialogEnabled(false);
                final ExecutionResult result;
                try {
                    result = script.executeExplain(getScriptExecutionContext(), new ScriptDocumentUser(
                            mDocumentUser), EditSet.splitArguments(arguments));
                } catch (EditSet.MissingAposException e) {
                    // The position reported is the index just after the class name in the rebuilt
                    // ".PGM JAVA" line.
                    throw new MissingAposException(MTextCommand.PGM, className.length() + 10,
                            ".PGM JAVA " + className + " " + arguments);
                } finally {
                    // Runs even when the script fails: queued data model instances are recomputed
                    // and the dialog is re-enabled.
                    resetComputed();
                    setDialogEnabled(true);
                }
                // An error result is shown on the script's focus variable, or without a variable
                // when none is named.
                if (result != null && result.isError()) {
                    String focusVariable = result.getFocusVariable();
                    VariableName variableName = focusVariable == null ? null : VariableName.newVariableName(
                            focusVariable, null);
                    showMessage(variableName, result.getErrorMessage(), /* fromPgm= */true);
                }
            } catch (ClassNotFoundException e) {
                // Each failure is logged, then mapped: a missing class to
                // PGM_JAVA_CLASS_NOT_FOUND, script failures to PROGRAM_EXECUTION_FAILED,
                // everything else to UNKNOWN.
                Object[] msgParams = new Object[] { className };
                String error = MessageFormat.format("Class \"{0}\" not found.", msgParams);
                String localizedError = Localizator.formatMessage(getLocale(), "PGM_JAVA_CLASS_NOT_FOUND", msgParams);
                Debug.message("PGM JAVA " + className + " could not be found. " + e.toString(), 3);
                throw new MTextFormatException(MTextFormattingErrorType.PGM_JAVA_CLASS_NOT_FOUND, error,
                        localizedError, e);
            } catch (InstantiationException e) {
                Debug.message("PGM JAVA " + className + " could not be instantiated. " + e.toString(), 3);
                throw unexpectedException(e);
            } catch (IllegalAccessException e) {
                Debug.message("PGM JAVA " + className + " could not be accessed. " + e.toString(), 3);
                throw unexpectedException(e);
            } catch (ScriptExecutionException e) {
                Debug.message("PGM JAVA " + className + " could not be executed. " + e.toString(), 3);
                throw new MTextFormatException(MTextFormattingErrorType.PROGRAM_EXECUTION_FAILED, e.getMessage(), e
                        .getLocalizedMessage(), e);
            } catch (IOException e) {
                Debug.message("PGM JAVA " + className + " has thrown an IOException. " + e.toString(), 3);
                throw unexpectedException(e);
            } catch (RuntimeException e) {
                Debug.message("PGM JAVA " + className + " has thrown a RuntimeException. " + e.toString(), 3);
                throw unexpectedException(e);
            } catch (Error e) {
                Debug.message("PGM JAVA " + className + " has thrown a RuntimeException. " + e.toString(), 3);
                throw unexpectedException(e);
            }
        }

        @Override
        public void handleImgPgm(String program, String arguments, boolean defaultArgs, boolean truncateVariables)
                throws MTextFormatException {
            // IMG program variants run only during the build phase, and only when the model line
            // passed no variables or $DSC FORCE was given.
            if (isInitDialog() && (mCurrentModel.isModelVariablesEmpty() || mCurrentModel.isModelDscForce())) {
                setHasDialog();
                handlePgm(program, arguments, defaultArgs, truncateVariables);
            }
        }

        @Override
        public void handleImgPgmHost(String program, String arguments) throws MTextFormatException {
            if (isInitDialog() && (mCurrentModel.isModelVariablesEmpty() || mCurrentModel.isModelDscForce())) {
                setHasDialog();
                handlePgmHost(program, arguments);
            }
        }

        @Override
        public void handleImgPgmJava(String program, String arguments) throws MTextFormatException {
            if (isInitDialog() && (mCurrentModel.isModelVariablesEmpty() || mCurrentModel.isModelDscForce())) {
                setHasDialog();
                handlePgmJava(program, arguments);
            }
        }

        @Override
        public void handleImgPgmRemote(String program, String arguments, boolean truncateVariables)
                throws MTextFormatException {
            if (isInitDialog() && (mCurrentModel.isModelVariablesEmpty() || mCurrentModel.isModelDscForce())) {
                setHasDialog();
                handlePgmRemote(program, arguments, truncateVariables);
            }
        }

        @Override
        public void handleImgDbBrowser(boolean truncateVariables) throws MTextFormatException {
            if (isInitDialog() && (mCurrentModel.isModelVariablesEmpty() || mCurrentModel.isModelDscForce())) {
                setHasDialog();
                handleDbBrowser(truncateVariables);
            }
        }

        // $DSC commands

        @Override
        public void handleDscSet(VariableName targetVariable, String value) throws MTextFormatException {
            // The value is bundle-resolved with the document locale, then its variables are
            // resolved, before it becomes an initial value.
            if (isExecuteDscSet()) {
                value = resolveResourceBundleString(value, getDocumentLocale());
                value = EditSet.resolveValue(mCommands, mCommands.getDataProviderManager(), mCurrentPosition, value,
                        EditSet.ResolveVariableOption.RESOLVE_ALL, getFirstDocumentPart(), false, null);
                setInitialVariableValue(targetVariable, mCommands.getDataProviderManager(), value);
            }
        }

        @Override
        public void handleDscStg(VariableName targetVariable, String expresion) throws MTextFormatException {
            if (isExecuteDscSet()) {
                expresion = resolveResourceBundleString(expresion, getDocumentLocale());
                // The expression is evaluated as a substring expression rather than resolved as
                // plain text.
                String value = EditSet.evaluateSubStringValue(mCommands, mCommands.getDataProviderManager(),
                        mCurrentPosition, expresion, getFirstDocumentPart(), false, null);
                setInitialVariableValue(targetVariable, mCommands.getDataProviderManager(), value);
            }
        }

        /**
         * Writes an initial value only when the subclass allows it. Numeric names become local
         * variables; writable providers are filled only while empty, keeping the original for
         * undo; other names become SET commands. A data model node is also parsed by its node type
         * and its root queued for recomputation.
         */
        private void setInitialVariableValue(VariableName targetVariable, DataProviderManager manager, String value) {
            if (canModifyVariableValues()) {
                if (targetVariable.isNumericName()) {
                    LocalVariableValue val = mCommandFactory.createLocalVariable(mCurrentPosition, null,
                            targetVariable, value, false);
                    mCommands.addLocalVariable(targetVariable.getName(), val);
                } else {
                    if (targetVariable.isDataProviderName()) {
                        DataProviderManager.ParseResult provider = manager.parse(mCurrentPosition,
                                targetVariable.getName(), mCommands, getFirstDocumentPart());
                        if (provider != null && provider.getProvider() instanceof WritableDataProvider) {
                            // The provider counts as changed even when its value is kept because
                            // it was not empty.
                            dataProviderChanged();
                            WritableDataProvider p = (WritableDataProvider) provider.getProvider();
                            String currentValue = p.getValue();
                            if (p instanceof DataModelNodeInstance) {
                                final DataModelNodeInstance instance = (DataModelNodeInstance) p;
                                if (StringUtilities.isEmpty(instance.getValue()) && !instance.getValueModified()) {
                                    preserveOriginalValue(targetVariable.getName(), p, currentValue);
                                    value = DataModelNodeValueParser.parseSettingsInput(instance.getNode(), value,
                                            mCommands.getMTextConfiguration(), mCurrentPosition);
                                    p.setValue(value);
                                    DataModelNodeInstance rootInstance = instance.getRootInstance(false);
                                    mToReset.add(rootInstance);
                                }
                            } else if (currentValue == null || currentValue.length() == 0) {
                                preserveOriginalValue(targetVariable.getName(), p, currentValue);
                                p.setValue(value);
                            }
                        }
                    } else {
                        Command command = mCommandFactory.createCommandField(mCurrentPosition, null, MTextCommand.SET,
                                targetVariable, value, null);
                        mCommands.add(command, true);
                    }
                }
            }
        }

        @Override
        public void handleDscCur(VariableName targetVariable) throws MTextFormatException {
            if (isInitDialog()) {
                // Only the build phase sets the initial focus.
                getDialogBuilder().setInitialFocus(targetVariable);
            }
        }

        @Override
        public void handleBase(FolderName base) throws MTextFormatException {
            // The base field is created at offset 0 and the implicit #DOCUMENT_DEFAULTS model is
            // opened; if it is missing nothing is reported.
            mBase = base;
            mCommands.createBaseField(0, base);
            parseModelLine("#DOCUMENT_DEFAULTS", true);
        }

        @Override
        public void handleFragment(ArrayList<String> fragments) throws MTextFormatException {
            // Fragments extend the current base and the base field at offset 0 is replaced.
            mBase = mBase.getWithFragments(fragments);
            mCommands.createBaseField(0, mBase);
        }

        @Override
        public void handleDoneModelOptions(Boolean save, Boolean close, Boolean validationWarning) {
            // A null option leaves the earlier value unchanged.
            if (save != null) {
                mDoneSave = save.booleanValue();
            }
            if (close != null) {
                mDoneClose = close.booleanValue() ? ExplainResult.DoneOption.TRUE : ExplainResult.DoneOption.FALSE;
            }
            if (validationWarning != null) {
                mDoneValidationWarning = validationWarning.booleanValue() ? ExplainResult.DoneOption.TRUE
                        : ExplainResult.DoneOption.FALSE;
            }
        }

        @Override
        public Map<String, String> getDestinationFontNameAliases() {
            return mConfiguration.getDestinationFontNameAliases();
        }

        @Override
        public void handleForm(final Map<FormFieldProperty, Object> properties) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public void handleFormField(final FormFieldControlType type, final Map<FormFieldProperty, Object> properties) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public void handleJS(String scriptResourceName, VariableName scriptProvider) {
            // The script is loaded relative to the document's base, and the section records
            // whether it started on the first level.
            final IDocumentResource script = getScriptResource(scriptResourceName);
            final ScriptDef jsDef = new ScriptDef(script.getName().getFullName(true), scriptProvider, mDocument
                    .getBase(), mState.isFirstLevel());
            mState.startScriptSection(mCurrentPosition, mDocument.getCommands().getCommandFactory(),
                    null, getFirstDocumentPart().getFont(), jsDef, mResourceProvider);
        }

        private IDocumentResource getScriptResource(String scriptName) throws MTextFormatException {
            try {
                // Not-found and folder errors become resource-not-found errors naming the script;
                // other provider errors become KERNEL_FAILURE.
                return (IDocumentResource) mResourceProvider.loadResource(mDocument.getBase(), DocumentName
                        .fromPath(scriptName), ResourceType.JAVASCRIPT, null, null, null);
            } catch (ResourceNotFoundException e) {
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, scriptName);
            } catch (ProviderException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e
                        .getLocalizedMessage());
            } catch (InvalidFolderNameException e) {
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), e, scriptName);
            }
        }

        @Override
        public void handleImgProcessCancel(Boolean processCancel) throws MTextFormatException {
            setProcessCancel(processCancel);
        }

        /**
         * Resolves the model variables from current context.
         */
        @Override
        public String resolveVariables(MTextCommand command, String line) throws InvalidVariableNameException,
                InvalidCommandVariableException, FieldEvaluationException {
            // Variables are resolved with section 0 of the command list's document as context.
            AbstractDocumentPart parent = mCommands.getDocument().getSection(0);
            return EditSet.resolveVariables(mCommands, mCommands.getDataProviderManager(), command, line,
                    mCurrentPosition, EditSet.ResolveVariableOption.RESOLVE_ALL, parent);
        }

        @Override
        public void handleMsg(VariableName targetVariable, String message) throws MTextFormatException {
            showMessage(targetVariable, message, /* fromPgm= */false);
        }

        /**
         * With an active dialog after the build phase, the message is shown at once. During the
         * build phase only program messages are kept: joined with line separators and attached to
         * the first variable named. checkInitialShowDialog shows them. Messages from .MSG in that
         * phase, and any message without an active dialog, are dropped.
         */
        private void showMessage(VariableName targetVariable, String message, boolean fromPgm) {
            if (isShowDialog()) {
                if (!isInitDialog()) {
                    message = resolveResourceBundleString(message);
                    getDialogBuilder().setMessage(targetVariable, message, true,
                            MTextFormattingErrorType.MODEL_MESSAGE);
                    showDialog(mResourceProvider);
                } else if (fromPgm) {
                    // collect the messages for the initial dialog
                    if (mDelayedMessageVariable == null) {
                        mDelayedMessageVariable = targetVariable;
                    }
                    if (mDelayedMessages == null) {
                        mDelayedMessages = message;
                    } else {
                        mDelayedMessages += Constants.getSystemLineSeparator() + message;
                    }
                }
            }
        }

        @Override
        public void handleBsm(String modelName, boolean bottom, boolean noMetadataUpdate, String streamParam,
                String onOffParam) throws MTextFormatException {
            // Only after the initial dialog: the dialog closes and MLE mode shows the result so
            // far, the rebuilt model line and the rest of the root content. The original commands
            // are installed during MLE mode and the explain's are restored afterwards. A non-empty
            // model name then starts a new model with clearing, inserted at the top or bottom.
            if (!isInitDialog() && isShowDialog()) {
                ModelDialogSetupBuilder dialogBuilder = getDialogBuilder();
                dialogBuilder.closeDialog(mErrors);
                // current result, model line and rest of the document are shown in MLE mode
                CharArrayReaderWriter currentContent = new CharArrayReaderWriter(mResult.size() * 2);
                try {
                    currentContent.loadFrom(mResult.toReader());
                    currentContent.write(buildModelLine(mCurrentModel.getModelName(), mCommands.getLocalVariables(),
                            mCurrentModel.getModelDpy()));
                    currentContent.write(CRLF);
                    DocumentContent documentContent = mState.getRootContent();
                    // The label marks the reading position so the root content returns to it after
                    // being read to the end for MLE mode.
                    documentContent.setLabel(MLE_TEMP_LABEL);
                    try {
                        String line;
                        while ((line = documentContent.readLine()) != null) {
                            currentContent.write(line);
                            currentContent.write(CRLF);
                        }
                    } finally {
                        documentContent.gotoLabel(MLE_TEMP_LABEL);
                    }
                    mMleResult = new ArrayList<String>();
                    mDocument.setCommands(mDocumentCommands);
                    mDocument.setDataProviderManager(mDocumentDataProviderManager);
                    try {
                        // The model line is at mResultLines + 1 in the text passed, since it
                        // directly follows the result lines.
                        dialogBuilder.showMleMode(currentContent.toReader(), mResultLines + 1, mMleResult);
                    } finally {
                        mDocument.setCommands(mCommands);
                        mDocument.setDataProviderManager(mCommands.getDataProviderManager());
                    }
                    if (modelName.length() > 0) {
                        handleNew(modelName, true, noMetadataUpdate,
                                bottom ? CommandNewInsertPositionOption.INSERT_BOTTOM
                                        : CommandNewInsertPositionOption.INSERT);
                    }
                } catch (IOException e) {
                    throw unexpectedException(e);
                } finally {
                    currentContent.close();
                }
            }
        }

        @Override
        public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException {
            // Checks run only after the initial dialog; a failed value shows the error on the
            // variable and reopens the dialog.
            if (isShowDialog() && !isInitDialog()) {
                String value = mCommands.valueOf(variable, mCurrentPosition, null);
                MTextFormatInvalidVariableValue err = checkVariableValue(variable, value, checkType, mCurrentPosition,
                        mConfiguration);
                if (err != null) {
                    getDialogBuilder().setMessage(variable, err.getLocalizedMessage(), true, err
                            .getIdent());
                    showDialog(mResourceProvider);
                }
            }
        }

        @Override
        public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException {
            if (isShowDialog() && !isInitDialog()) {
                String value = mCommands.valueOf(variable, mCurrentPosition, null);
                MTextFormatInvalidVariableValue err = checkVariableDateFormatValue(variable, value, format, mCurrentPosition,
                        mConfiguration);
                if (err != null) {
                    getDialogBuilder().setMessage(variable, err.getLocalizedMessage(), true, err
                            .getIdent());
                    showDialog(mResourceProvider);
                }
            }
        }

        @Override
        public void handleChkLength(VariableName variable, int maxLen) {
            if (isShowDialog() && !isInitDialog()) {
                String value = mCommands.valueOf(variable, mCurrentPosition, null);
                MTextFormatInvalidVariableValue err = checkVariableValue(variable, value, maxLen);
                if (err != null) {
                    getDialogBuilder().setMessage(variable, err.getLocalizedMessage(), true,
                            MTextFormattingErrorType.INVALID_VARIABLE_LENGTH);
                    showDialog(mResourceProvider);
                }
            }
        }

        @Override
        public void handleChkValues(VariableName variable, String[] allowedValues) throws MTextFormatException {
            if (isShowDialog() && !isInitDialog()) {
                String value = mCommands.valueOf(variable, mCurrentPosition, null);
                MTextFormatInvalidVariableValue err = checkVariableValue(variable, value, allowedValues);
                if (err != null) {
                    getDialogBuilder().setMessage(variable, err.getLocalizedMessage(), true,
                            MTextFormattingErrorType.INVALID_VARIABLE_VALUE_LIST);
                    showDialog(mResourceProvider);
                }
            }
        }
    }

    /**
     * Receives program output values: existing local variables are updated in place, other names
     * become SET command fields at the position captured when the factory was created.
     */
    private static class LocalVariableFactory implements LocalVariableCommandFactory {
        private final CommandFactory mCommandFactory;

        private final CommandList mCommands;

        private final int mCurrentPosition;

        LocalVariableFactory(CommandFactory commandFactory, CommandList commands, int currentPosition) {
            this.mCommandFactory = commandFactory;
            this.mCommands = commands;
            this.mCurrentPosition = currentPosition;
        }

        @Override
        public void appendLocalVariable(VariableName varName, String value) {
            String name = varName.getName();
            if (mCommands.isLocalVariable(name)) {
                mCommands.updateLocalVariable(name, value);
            } else {
                mCommandFactory.createCommandField(mCurrentPosition, null, MTextCommand.SET, varName, value,
                        null);
            }
        }
    }
}
