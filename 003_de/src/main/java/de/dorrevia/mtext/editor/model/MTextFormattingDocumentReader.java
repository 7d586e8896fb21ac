/*
 * Turns document source text into a built Document by reading it line by line, interpreting the
 * dot commands that steer flow and feeding everything else to a DocumentContentBuilder. A public
 * loadDocument sets up the builder, the visitor and the OCL wrapper. The private loadDocument then
 * creates the level and condition state in mState and runs loadCurrentContent, which passes each
 * line through checkedAppendLine and appendLine. From there a line goes to parseCommand,
 * parseModelLine or the builder, and commands this class handles come back through mCommandParser
 * into CommandHandler. Models, includes, inline content, error models and header, footer,
 * watermark, note and table header content are each pushed as nested levels with mState.nextLevel,
 * read by a recursive loadCurrentContent and closed by prevLevel. The page-break and note
 * callbacks use the builder and mState that loadDocument created, so they can only run during a
 * load.
 */
package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.api.scripting.IDocumentScript;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.ext.OCLHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.ext.KeyHandler;
import de.dorrevia.mtext.resource.IDocumentResource;
import java.io.Reader;
import java.util.Iterator;
import de.dorrevia.mtext.docstore.Messages;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.PageBreakResult;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.StringReader;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import java.io.CharArrayWriter;
import de.dorrevia.mtext.docstore.provider.InvalidResoucePasswordException;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.api.scripting.ExecutionResult;
import de.dorrevia.mtext.api.scripting.ScriptExecutionException;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.resource.FolderName;
import java.util.Collections;

/**
 * Reads MText documents while formatting them.
 */
public class MTextFormattingDocumentReader implements PageBreakListener,
        DocumentContentBuilder.HeaderContentProvider, NoteInstanceProvider,
        DocumentContentBuilder.ProtectedForeachHandler {
    /**
     * Holds the two options of a pending end-of-job restart. handleEoj(boolean, boolean) stores
     * one, and loadCurrentContent consumes it once the first-level content has been fully read.
     */
    private static class EojFormattingData {
        /**
         * When true, the restart keeps the output so far and continues in a new forced section;
         * when false, the document is cleared and formatted again from the start.
         */
        private final boolean mKeepPrintResult;

        /**
         * When true, user variable values from the finished run are carried into the next run.
         * When false they are reset to empty. See startNextEojFormatting.
         */
        private final boolean mKeepVariables;

        public EojFormattingData(boolean keepVariables, boolean keepPrintResult) {
            super();
            mKeepPrintResult = keepPrintResult;
            mKeepVariables = keepVariables;
        }

        public boolean isKeepPrintResult() {
            return mKeepPrintResult;
        }

        public boolean isKeepVariables() {
            return mKeepVariables;
        }
    }

    /**
     * Marker for outgoing local variables.
     */
    public static final String LOCAL_VARIABLES_OUT = "***** OUT";

    /**
     * Marker for incoming local variables.
     */
    public static final String LOCAL_VARIABLES_IN = "***** IN";

    // marker for inlined model content
    private static final String INLINE_MODEL_MARKER = "#\\InlinedModelContent";

    /**
     * Lookup set built once in the static block below. Each command maps to itself, and only
     * containsKey is ever used, so the map acts as a membership test.
     */
    private static final HashMap HANDLED_COMMANDS;

    // prefix for log entries
    private static final String LOG_PREFIX = "MTextFormattingDocumentReader: ";

    /**
     * Commands that parseCommand sends to mCommandParser, which calls back into CommandHandler.
     * Any other command goes to the DocumentContentBuilder, so adding an entry here changes
     * routing both at top level and inside an active text stack.
     */
    private static final MTextCommand[] HANDLED_COMMANDS_ARRAY = {
            MTextCommand.ALI, MTextCommand.AND,MTextCommand.ANN,
            MTextCommand.BOT, MTextCommand.CHK,
            MTextCommand.COM, MTextCommand.CON, MTextCommand.END,
            MTextCommand.ELS, MTextCommand.EOJ, MTextCommand.GOT,
            MTextCommand.IF, MTextCommand.IFN, MTextCommand.INC,
            MTextCommand.LAB, MTextCommand.LOC, MTextCommand.MAX,
            MTextCommand.MOD, MTextCommand.MSG, MTextCommand.NOT,
            MTextCommand.OR, MTextCommand.ORN, MTextCommand.PGM,
            MTextCommand.PUT, MTextCommand.PWI,
            MTextCommand.STK, MTextCommand.TOP,
            MTextCommand.BASE, MTextCommand.DEBUG,
            MTextCommand.WHILE, MTextCommand.FWD, MTextCommand.BREAK,
            MTextCommand.CONTINUE, MTextCommand.FOREACH, MTextCommand.WITH,
            MTextCommand.KEY, MTextCommand.WATERMARK,
            MTextCommand.SERIAL, MTextCommand.INLINE, MTextCommand.PLAINTEXT,
            MTextCommand.USES, MTextCommand.SWITCH, MTextCommand.CASE,
            MTextCommand.CASE_DEFAULT, MTextCommand.MODEL, 
            MTextCommand.FORM, MTextCommand.JS, MTextCommand.FRAGMENT,
            MTextCommand.XCARET
    };

    private static final boolean USE_NESTED_IFS = false;

    static {
        // Static initializers run in textual order, and the array above is declared before this
        // block, so it is already filled when the map is built.
        HANDLED_COMMANDS = new HashMap();
        for (int i = 0; i < HANDLED_COMMANDS_ARRAY.length; i++) {
            HANDLED_COMMANDS.put(HANDLED_COMMANDS_ARRAY[i],
                    HANDLED_COMMANDS_ARRAY[i]);
        }
    }    

    /**
     * Returns if formatting of the specified command is handled by the reader itself.
     */
    static boolean isHandledCommand(MTextCommand cmd) {
        // Only membership matters; the value stored for each key is never read.
        return HANDLED_COMMANDS.containsKey(cmd);
    }

    /**
     * Returns if the specified command is a IMG command.  
     */    
    static boolean isIMGCommand(MTextCommand cmd) {
        // Compares the numeric ident, so only a command whose ident is 44 yields true. For such a
        // command parseCommand calls resolveVariables on the line before it routes it.
        if (44 == cmd.getIdent()) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns if the specified command should be ignored for now.  
     */    
    static boolean isIgnoredCommand(MTextCommand cmd) {
        // Returns false for every command, so the early return in parseCommand never fires with
        // the code shown.
        return false;
    }

    /** 
     * Create a new instance of a script class.
     * @param classname the name of the class
     * @param provider the resource provider for the class loader
     * @param base the document whose base is used to load the class from
     * @param loader the default classloader
     * @throws ClassNotFoundException if the class for this name can not be found
     * @throws InstantiationException if an error occurs while creating an instance
     * @throws IllegalAccessException if the used document format helper class has not
     * sufficient access rights
     * @throws IOException if an error occurs while reading the resource
     */
    public static IDocumentScript getDocumentScriptInstance(String classname,
            IResourceProvider provider, Document base, ClassLoader loader)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, IOException {
        /*
         * Create classloader for the base of the document and the default
         * classloader.
         */
        ClassLoader cloader = ResourceClassLoaderFactory.getInstance(provider,
                base.getBase(), loader);
        // Here document format helper classes get loaded
        final Class clazz = Class.forName(classname, false, cloader);
        // Class.forName above loads the class without initializing it, so static initialization
        // runs here. newInstance needs an accessible no-argument constructor. A loaded class that
        // does not implement IDocumentScript fails at this cast with a ClassCastException, which
        // is not one of the declared exceptions.
        final IDocumentScript script = (IDocumentScript)clazz.newInstance();
        return script;
    }
    
    /*
     * ----------------------------------------------------------------------
     * fields
     * ----------------------------------------------------------------------
     */

    /**
     * Storage for aliases.
     */
    private final HashMap mAliasMap = new HashMap();
        
	// handler called by the parser own handler is used here to provide
	// us with callbacks for every found command
    private final CommandHandler mCommandHandler = new CommandHandler();
    
	// resource provider  
    private IResourceProvider mProvider;

    /**
     * Optional handler given to the constructor. When it is set and static sections are not being
     * resolved, it is wrapped in mOclHandlerWrapper for document and page events. If it also
     * implements KeyHandler, it receives .KEY values through getKeyHandler.
     */
    private final OCLHandler mOclHandler;

	/**
	 * Created by handleOclDocumentStart, or by resetDocumentContentBuilder on a restart. It stays
	 * null without an OCL handler, and every notifying method checks it for null first.
	 */
	private OCLHandlerWrapper mOclHandlerWrapper = null;

    // used for the actual parsing
	private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(
			mCommandHandler);

	/**
	 * Set by handlePwi and passed to the provider for every later include until another password
	 * is set. It starts empty for a new reader.
	 */
	private String mCurrentIncludePassword = "";

	// document model to be builded
	private DocumentContentBuilder mDocumentContentBuilder;

	/**
	 * Counts end-of-job restarts over the whole life of the reader. handleEoj aborts once the
	 * count exceeds 10, and the count is passed into the system fields of each restarted run.
	 */
	private int mEojCounter = 0;
	
	// whether commands are interpreted
	private boolean mInterpretCommands = true;
	
	/**
	 * Text stacks. Lines are collected while a stack is active and replayed later through
	 * checkedAppendLine by handlePut.
	 */
	private MTextReaderStack mStacks;
    
    /**
     * Stack of content levels (main document, models, includes, header content) together with
     * their open condition sections. It is replaced on every load and read by nearly every method,
     * so callers must run after loadDocument has created it.
     */
    private CurrentLogicState mState;

    /**
     * Document being built; set by the private loadDocument.
     */
    private Document mDocument;

    /**
     * Name of the loaded document; used only in log messages.
     */
    private DocumentName mDocumentName;
	
    // bot/top
	private TopBotStack mTopBotStack;
    
    // allowed / ignored conditional commands
	private final boolean[] mConOn = new boolean[9];
	/**
	 * mConOn and mConIgn hold one flag per conditional section 1 to 9, at index section-1.
	 * updateConState combines them into mIgnoreConditional.
	 */
	private final boolean[] mConIgn = new boolean[9];
	/**
	 * True while at least one section is both switched on and marked as ignored. appendLine then
	 * drops text and parses only commands with ident 16, but still expands model lines.
	 */
	private boolean mIgnoreConditional = false;

	// inline model
	private CommandInline mInlineModelContent;

	// foreach
	private CommandInline mForeachContent; 
	
    /**
     * Content level at which the protected foreach recording started. canAppendForeachLine
     * compares it with the current level, so lines read inside nested models are not copied into
     * mForeachContent.
     */
    private int mForeachLevel = 0;

    /**
     * Conditions of protected .FOREACH sections that are still open. handleEnd pops an entry when
     * its section closes, and clears mForeachContent once the stack is empty.
     */
    private Stack<CurrentLogicState.Condition> mForeachConditionStack;

	/**
	 * Condition nesting level at which handleForeach switched foreach protection on. handleEnd
	 * switches it off again when a section at this level closes outside a model.
	 */
	private int mProtectForeachLevel;

	// definition of a model is currently read
	private boolean mInlineModel;

	// if the mInlineModel state is still open
	private boolean mInlineModelStateOpen;
	
	/**
	 * Full resource name of the open inline model, resolved in openInlineMode. It is empty when
	 * the inline block has no name, and it is appended to the inline content marker in
	 * closeInlineMode.
	 */
	private String mInlineModelName;
	
	/**
	 * Raw VALUES text of the open inline block. closeInlineMode turns it into numbered local
	 * variables through storeModelParameters.
	 */
	private String mInlineModelValues;

	// PLAINTEXT level
	private int mPlainTextLevel;
	
    /*
     * ----------------------------------------------------------------------
     * interface parameters
     * ----------------------------------------------------------------------
     */
    private int mMaxIterationCount = 65000;
	
    /**
     * Errors reported to the caller of loadDocument, without duplicates. It stays null until the
     * first load, and addError records nothing while it is null.
     */
    private ErrorList mErrors;
    /**
     * Model errors collected instead of thrown, for nested levels when mThrowModelErrors is false.
     * It is created on first use, and getDialogErrors exposes its list.
     */
    private ErrorList mDialogErrors;
	
	/**
	 * Error model name copied into the builder state at the start of every load. A non-empty name
	 * makes addError run that model for each error.
	 */
	private String mOnErrorModelName = null;

	/**
	 * Highest numeric *MT-FMTERR value left behind by an error model run. It stays -1 until an
	 * error model leaves a number larger than -1.
	 */
	private int mMaxFmtErr = -1; // max number of formatting error counts

    // position for editing the mle in 
    private int mMleEditingPosition = -1;
	
	// model name for the exit event
	private String mExitModel;

	// context of script execution
	private DocumentFormattingContext mScriptExecutionContext;

	// whether model errors are thrown (never when formatting for the editor)
	private final boolean mThrowModelErrors;

	/**
	 * Records whether the active stack was started at first level. In the editor, text read at
	 * first level goes into the stack only when this is true.
	 */
	private boolean mStkInDocument;

    // formatting for the editor
    private final boolean mEditorFormat;
    
	/**
	 * Debugger from the configuration, wrapped by wrapDebugger so that messages carry the current
	 * source location. It is null when no debugger was configured.
	 */
	private IInternalDebugger mDebugger;

    /**
     * Optional map of document positions. recordPosition fills it per line through the debug
     * context, and it is cleared on each load and on each end-of-job restart.
     */
    private PositionsMap mPositionsMap;

    /**
     * Created only when a positions map or a debugger is present. loadCurrentContent updates it
     * before each line.
     */
    private AbstractDebugContext mDebugContext;

    /**
     * Ensures the implicit #SGNEND model is appended only once at the end of the first-level
     * content. It is reset after each end-of-job restart.
     */
    private boolean mSgnEndAdded;
    
    /**
     * Ensures #DOCUMENT_DEFAULTS is inserted only once per run, after the base has been set. See
     * checkDocumentDefaultsAdded.
     */
    private boolean mDocumentDefaultsAdded;

    /**
     * Formatting data for the next EOJ.
     */
	private EojFormattingData mNextEojFormattingData;

	/**
     * If the next footer should be skipped.
     */
    private boolean mSkipNextFooter;
    
    /**
     * If the next header should be skipped.
     */
    private boolean mSkipNextHeader;
    
    /**
     * If the next watermark should be skipped.
     */
    private boolean mSkipNextWatermark;

    /**
     * Created per load and installed as the Document's error context. It buffers errors raised
     * inside a line until checkedAppendLine flushes them.
     */
    private FormattingErrorContextImpl mFormattingErrorContext;

    /**
     * State of the serial data provider. When it is non-null at load time, loadDocument rewinds
     * and reads its stored content instead of the given input. handleSerial only stores it outside
     * editor formatting.
     */
    private SerialDataProviderState mSerialState;

    /**
     * Set by the first .SERIAL of a run. A second .SERIAL in the same run raises an error, and
     * loadDocument resets the flag when it reuses the serial state.
     */
    private boolean mSerialFound;

    /**
     * First index of execution for serial data provider.
     */
    private int mSerialInitialIndex;

    /**
     * Flag that indicates if we currently are resolving an error model.
     */
    private boolean mInErrorModel;
    
    /**
     * MT-MODELREF keys in order of first use. insertMTModelRef emits them when loading ends.
     */
    private List<KeyValuePair> mHandledModelrefKeys = new ArrayList<KeyValuePair>();
    
    /**
     * Use counts for keys seen more than once. A key that is missing here was used once.
     */
    private HashMap<KeyValuePair, Integer> mHandledModelrefKeysCount = new HashMap<KeyValuePair, Integer>();

    /**
     * Passed unchanged to each new CurrentLogicState. Set through setInsertedModelIndexes.
     */
    private int[] mInsertedModelIndexes;

	// forces resolving of variables while preprocessing lines
	private boolean mResolveVariables;
    
    /**
     * Result of the last call of preprocessLine().
     */
    private PreprocessLineResult mPreprocessResult;
    
    /**
     * True while the current line starts with ".DSC". ValidationHandler then declines validation
     * for that line.
     */
    private boolean mIgnoreValidationErrors;

    /**
     * When true, no OCL wrapper is created and static models are not skipped by handleModel.
     */
    private boolean mResolveStaticSections;

    private final StaticSectionViewProvider mStaticSectionViewProvider;
    
    /**
     * Builder position recorded by the last .XCARET. It stays -1 when none was found.
     */
    private int mXCaretPosition = -1;

    /**
     * When true, graphics commands inside ignored condition branches still reach the builder, and
     * the debugger also stops on lines in ignored sections.
     */
    private boolean mAllConditionalGraphics = false;

    /**
     * Fixed date used instead of the current date.
     */
    private final Date mFixedDate;

    /**
     * Set once an include with resolve requested is met, and never reset by this class.
     */
    private boolean mContainsIncResolve;

    /**
     * Create a new reader / formatter.
     * @param provider resource provider for external data
     * @param format sets if the formatter runs in the editor
     */
    public MTextFormattingDocumentReader(IResourceProvider provider, boolean format) {
        // Uses no OCL handler, no positions map, no static section provider and no fixed date,
        // with throwAllErrors true.
        this(provider, null, true, format, null, null, null);
    }
    
	/**
	 * Create a new reader / formatter.
	 * @param providers the resource provider for external data
     * @param throwAllErrors determines if all errors should be thrown or the document error model should
     * be called
	 * @param model sets if the formatter runs in the editor
     * @param staticSectionViewProvider provider for translated static sections to be used
	 */
    public MTextFormattingDocumentReader(
            IResourceProvider providers, 
            OCLHandler oclHandler,
            boolean throwAllErrors, 
            boolean model,
            PositionsMap posMap,
            StaticSectionViewProvider staticSectionViewProvider,
            Date fixedDate) {
		mProvider = providers;
		mOclHandler = oclHandler;
		// Model errors are thrown only outside the editor: throwAllErrors=true with model=true
		// still gives false.
		mThrowModelErrors = throwAllErrors && !model;
		mEditorFormat = model;
        mPositionsMap = posMap;
        mStaticSectionViewProvider = staticSectionViewProvider;
        mFixedDate = fixedDate;
	}

    /**
     * Error sink handed to the Document for the duration of a load. Errors raised while a line is
     * processed are buffered, and flush reports them after the line, so an error model, which
     * appends its own lines, does not run inside another line. While flush runs, new errors are
     * reported at once without the error model, which prevents recursion.
     */
    private final class FormattingErrorContextImpl implements FormattingErrorContext {
        private final ArrayList<MTextFormatException> mErrors = new ArrayList<>();
        private boolean mFlushInProgress;

        @Override
        public void addError(MTextFormatException ex) {
            // The stack trace is taken when the error is added, while mState still points at the
            // line that caused it.
            ex.setDocumentStackTrace(mState.getStackTrace());
            if (mFlushInProgress) {
                MTextFormattingDocumentReader.this.addError(ex, false);
            } else {
                mErrors.add(ex);
            }
        }

        @Override
        public void addError(MTextFormatException ex, boolean callErrorModel) {
            // Errors that must not trigger the error model skip the buffer and are reported at
            // once.
            if (!callErrorModel) {
                MTextFormattingDocumentReader.this.addError(ex, false);
            } else {
                addError(ex);
            }
        }

        void flush() {
            // While this flag is set, errors raised by an error model run are reported directly,
            // without starting a further error model run.
            mFlushInProgress = true;
            try {
                final int cnt = mErrors.size();
                for (int i = 0; i < cnt; i++) {
                    // Calls the outer addError with the error model allowed. It may append lines
                    // and read a model, which can add more errors through the direct path above.
                    MTextFormattingDocumentReader.this.addError(mErrors.get(i));
                }
                mErrors.clear();
            } finally {
                mFlushInProgress = false;
            }
        }
    }

    /**
     * Wraps the caller's error list. When that list is null every error is dropped, and the set
     * keeps an equal exception from being added twice.
     */
    private static class ErrorList {
        private final HashSet<MTextFormatException> mSet;
        private final List<MTextFormatException> mList;

        public ErrorList(List<MTextFormatException> list) {
            mList = list;
            mSet = new HashSet<MTextFormatException>();
        }

        /**
         * The order of first arrival is kept in the list, and duplicates are detected with the
         * set.
         */
        public void add(MTextFormatException e) {
            if (mList != null) {
                if (!mSet.contains(e)) {
                    mSet.add(e);
                    mList.add(e);
                }
            }
        }
    }

    /**
     * Forwards every call to the given debugger unchanged, except the two-argument writeMessage.
     * That one adds the resource name and line number of the content mState is reading when the
     * message is written.
     */
    private IInternalDebugger wrapDebugger(final IInternalDebugger debugger) {
        return new IInternalDebugger() {
            @Override
            public void writeMessage(IDebugger.MessageLevel level, String message) {
                // Reads mState at call time, so a .DEBUG message is attributed to the line being
                // executed. mState must already exist.
                final String sourceName = mState.getCurrentContent()
                        .getResourceName();
                final int line = mState.getCurrentContent()
                        .getCurrentLineNumber();
                debugger.writeMessage(level, sourceName, line, message);
            }

            @Override
            public void writeMessage(IDebugger.MessageLevel level, String sourceName,
                    int line, String message) {
                debugger.writeMessage(level, sourceName, line, message);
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
            public void handleError(IInternalDebugger.IDebugContext context, Exception e) {
                debugger.handleError(context, e);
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
     * Debug context whose variable access goes through the mDocumentContentBuilder field on every
     * call. Because the builder is replaced on end-of-job restarts, each call reaches the builder
     * in use at that moment.
     */
    private AbstractDebugContext createDebugContext() {
        return new AbstractDebugContext(mState) {
            @Override
            String resolveVariables(MTextCommand cmd, String text) throws MTextFormatException {
                final String result = mDocumentContentBuilder.resolveVariables(cmd, text);
                return result;
            }

            /* (non-Javadoc)
             * @see de.dorrevia.mtext.api.scripting.IDebugger.IDebugContext#resolveVariable(java.lang.String)
             */
            @Override
            public String resolveVariable(String name) {
                // UNKNOWN is passed as the command, so no command-specific handling applies when a
                // debugger asks for a value.
                return resolveVariables(MTextCommand.UNKNOWN, name);
            }

            /* (non-Javadoc)
             * @see de.dorrevia.mtext.api.scripting.IDebugger.IDebugContext#getDocumentPosition()
             */
            @Override
            public int getDocumentPosition() {
                return mDocumentContentBuilder.currentPosition();
            }

            /* (non-Javadoc)
             * @see de.dorrevia.mtext.api.scripting.IDebugger.IDebugContext#setVariableValue(de.dorrevia.mtext.api.scripting.IDebugger.IVariableValue)
             */
            @Override
            public void setVariableValue(IInternalDebugger.IVariableValue variable) {
                // Inserts a .SET command at the builder's current position, so the new value
                // applies from that point of the document onward.
                getBuilderState().insertArithmeticCommand(MTextCommand.SET, 
                        VariableName.newVariableName(variable.getName(), null), variable.getValue(), null);
            }
        };
    }

    /**
     * Decides whether the first visible content of a line comes from a variable. It scans left to
     * right: each '*' variable or '$' data provider is resolved, and a non-blank value gives true
     * while a blank one is skipped. A valid '<...>' font attribute is skipped. Any other printable
     * character except '^' gives false. Example: "<B>*NAME" with *NAME="Smith" skips the
     * attribute, resolves "Smith" and returns true.
     */
    private boolean startsWithVariable(String line) {
        final int len = line.length();
        final boolean ok = false;
        for (int i = 0; i < len; i++) {
            final char c = line.charAt(i);
            if (c == '*') {
                StringBuilder name = new StringBuilder();
                StringBuilder index = new StringBuilder();
                try {
                    // resolveVariableName returns the index just past the parsed token. When no
                    // token was parsed, next is not greater than i and the scan simply moves one
                    // character on.
                    int next = EditSet.resolveVariableName(line, i, name, index);
                    if (next > i) {
                        EditSet.ResolveResult rr = mDocumentContentBuilder.getState().preprocessResolveVariables(
                                line.substring(i, next), getBuilderState().getCurrentPosition());
                        if (!StringUtilities.isWhitespace(rr.getResolvedLine())) {
                            return true;
                        }
                        // The loop increments i after this, so next - 1 makes the scan resume
                        // right after the token.
                        i = next - 1;
                    }
                } catch (RuntimeException ex) {
                    // Any runtime failure while parsing or resolving is treated as "does not start
                    // with a variable".
                    return false;
                }
            } else
            if (c == '$') {
                StringBuilder name = new StringBuilder();
                try {
                    int next = EditSet.resolveDataProviderName(line, i, name);
                    if (next > i) {
                        EditSet.ResolveResult rr = mDocumentContentBuilder.getState().preprocessResolveVariables(
                                line.substring(i, next), getBuilderState().getCurrentPosition());
                        if (!StringUtilities.isWhitespace(rr.getResolvedLine())) {
                            return true;
                        }
                        i = next - 1;
                    }
                } catch (RuntimeException ex) {
                    return false;
                }
            } else
            if (c == '<') {
                // parseFontAttribute returns the index past the attribute. If the index does not
                // move forward, the '<' is not an attribute and counts as visible text, so the
                // answer is false.
                int next = DocumentContentBuilder.parseFontAttribute(
                        mDocumentContentBuilder.createFontParserState(new StringBuffer()),
                        line, i, null, null, null, new int[1]);
                if (next <= i) {
                	return false;
                }
                i = next - 1;
            } else if (Constants.isPrintableCharacter(c) && c != '^') {
            	return false;
            }
        }
        // Reached only when the line held nothing but blank variables, font attributes, '^' or
        // characters that are not printable; the result is then false.
        return ok;
    }

    /**
     * Preprocesses the next line. 
     */
	private String preprocessLine(String line) throws MTextFormatException {
		// An empty line is returned unchanged, which also guards the charAt(0) below.
		// mPreprocessResult is reset to an empty result on this path and in the final else
		// branch.
		if (line.length() == 0) {
			mPreprocessResult = new PreprocessLineResult();
			return line;
		}
		
		// Lines that are only being collected for a table header or footer are stored raw. They
		// are resolved later, when that header or footer is processed and
		// isProcessingTableHeaderFooter is true.
		if(!getTableHeaderFooterStack().isInsideTableHeaderFooter() || mDocumentContentBuilder.isProcessingTableHeaderFooter()) {
		    // While a model is being resolved, full variable resolution is skipped unless
		    // mResolveVariables forces it. Local variables are resolved separately near the end of
		    // this method.
		    boolean inResolving = mDocumentContentBuilder.getState().isResolvingModel();
	        
	        String preprocessed = null;
			
			// resolve all content for non-editor, if mResolveVariables is set
			// or below the first level
			final char firstChar = line.charAt(0);
			// Resolution is wanted outside the editor, when forced, or below the first level. In
			// the editor at first level, the source text is kept as written so it stays editable.
			boolean checkResolve = (!mEditorFormat || mResolveVariables || !mState.isFirstLevel());
			if (!mResolveVariables) {
				checkResolve &= !inResolving;
			}
			
			// True for text lines and for dot lines that are not known commands. Known commands
			// resolve their own arguments later, in their handlers.
			final boolean unknownCommand = (firstChar != '.')
			        || (-1 == MTextCommand.getCommand(line).getIdent());
			// No resolution inside top/bottom definitions, note definitions or collected inline
			// content, because those lines are stored and replayed later in another context.
			checkResolve &= unknownCommand
			        && !(mTopBotStack.isInsideTopBot() || mDocumentContentBuilder.isInsideNoteDefinition());
			checkResolve &= mInlineModelContent == null;
			// variables and unknown commands with variables are resolved anyway
			final boolean force = firstChar == '*' || firstChar == '$' || firstChar == '.' && unknownCommand && EditSet.containsVariable(line);
			List<String> unresolvedVariables = null;
			boolean resolvedSomeVariables = false;
			
			if (checkResolve || force) {
			    try {
			        EditSet.ResolveResult rr = mDocumentContentBuilder.getState().preprocessResolveVariables(
			                line, getBuilderState().getCurrentPosition());
			        preprocessed = rr.getResolvedLine();
			        unresolvedVariables = rr.getUnresolvedVariables();
			        // An invalid variable name leaves preprocessed null, so the line continues on
			        // the unresolved path below.
			        resolvedSomeVariables = rr.isResolvedSomeVariables();
			    } catch (InvalidCommandVariableException | InvalidVariableNameException ex) {
			        // the line stays unresolved
			    }
			}
			
			// With only force set, the resolved text is used only if it became a model call or a
			// command. Example: in the editor at first level, "*X" resolving to ".PAR" is used,
			// while resolving to "Hello" keeps the original "*X".
			if (preprocessed != null && (checkResolve || isModelOrCommand(preprocessed))) {
			    // A line whose variables resolved to blank text becomes the fixed marker line
			    // "*MT-EMPTY-VALUE" instead of an empty line.
			    if (resolvedSomeVariables && StringUtilities.isWhitespace(preprocessed)) {
			        mPreprocessResult = new PreprocessLineResult();
			        return "*MT-EMPTY-VALUE";
			    }
			    // Records that variables were resolved and which ones stayed unresolved; the
			    // builder receives this result along with the line.
			    mPreprocessResult = new PreprocessLineResult(true, unresolvedVariables);
			    // The starts-with-variable flag is computed only at first level for visible text.
			    // It is set when the current paragraph has not yet recorded one, or when the next
			    // text opens a new paragraph, and it is computed from the original line.
			    if (checkResolve && mState.isFirstLevel() && !StringUtilities.isWhitespace(preprocessed)) {
			        final Paragraph par = getBuilderState().tryGetCurrentParagraph();
			        if (par != null && par.getStartsWithVariable() == null ||
			                mDocumentContentBuilder.getState().isNextTextInNewParagraph()) {
			            mPreprocessResult.setStartsWithVariable(startsWithVariable(line));
			        }
			    }
			    return preprocessed;
			}

            // Fallback when no resolved form is used: an empty result, and the line is returned
            // unchanged unless the model-resolving branch below applies.
            mPreprocessResult = new PreprocessLineResult();
            // While a model is being resolved, local variables in text lines and unknown commands
            // are still replaced. Highlighting is not applied to lines starting with '#'.
            if (inResolving && (firstChar != '.' || unknownCommand)) {
                final boolean highlight = mDocumentContentBuilder.getGlobalSettings().isHightlightLocalVariablesWhenResolving() && !line.startsWith("#");
                line = mDocumentContentBuilder.resolveLocalVariables(MTextCommand.UNKNOWN, line, getBuilderState().getCurrentPosition(), getBuilderState().getCurrentParagraph(), highlight);
                // resolvedSomeVariables comes from the earlier resolution attempt and is false if
                // none was made. If the line ends up blank, appendLine drops it through the ignore
                // flag.
                if (resolvedSomeVariables && StringUtilities.isWhitespace(line)) {
                    mPreprocessResult.setIgnoreLine(true);
                }
            }
            return line;
		} else {
			mPreprocessResult = new PreprocessLineResult();
			return line;
		}
	}

	/**
	 * Returns a boolean stating wether the specified line starts a model or is a command.
	 */
	public static boolean isModelOrCommand(String line) {
	    // Empty text is neither a model call nor a command.
	    if (line.length() <= 0) {
	        return false;
	    }
	    
	    // A '#' line counts as a model call unless it contains *MT-MODELNAME. Any line that
	    // MTextCommand recognizes counts as a command, e.g. "#LETTER;A" gives true.
	    if (line.charAt(0) == '#' && line.indexOf("*MT-MODELNAME") < 0 ||
	            !MTextCommand.UNKNOWN.equals(MTextCommand.getCommand(line))) {
	        return true;
	    }
	    
        return false;
	}

	/**
	 * Runs one line so that a failing line does not stop reading. Format errors are reported, and
	 * runtime exceptions are turned into UNKNOWN format errors. Only an abort exception returns
	 * false and ends reading. Buffered document errors are flushed after every line, after an
	 * abort as well.
	 */
	private boolean checkedAppendLine(final String line) {
        boolean result = true;
        try {
            appendLine(line);
        } catch (MTextFormatLoadingAbortedException ex) {
            // An abort ends the read loop. Its stack trace is attached, and it is reported only
            // when it is flagged as an error, for example too many end-of-job levels or an error
            // print abort.
            result = false;
            ex.setDocumentStackTrace(mState.getStackTrace());
            if (ex.isWithError()) {
                addError(ex);
            }
        } catch (MTextFormatException ex) {
            handleFormatException(ex);
        } catch (RuntimeException ex) {
            // NullPointer, NumberFormat and index exceptions are also logged with their stack
            // through Debug.reportException; every runtime exception is reported as a format error
            // below.
            if (isProgrammingError(ex)) {
                Debug.reportException("Unexpected exception during formatting. ", ex);
            }
            handleFormatException(
                new MTextFormatException(
                    MTextFormattingErrorType.UNKNOWN, ex.getMessage(), 
                    ex.getLocalizedMessage(), ex));
        }
        // Errors buffered by the document during this line are reported only now, after the line
        // has been fully handled.
        mFormattingErrorContext.flush();
        return result;
    }
    
    /**
     * Selects the runtime exception types that checkedAppendLine and recordPosition log with a
     * full stack trace.
     */
    private boolean isProgrammingError(RuntimeException ex) {
        if (ex instanceof NullPointerException) {
            return true;
        }
        if (ex instanceof NumberFormatException) {
            return true;
        }
        if (ex instanceof StringIndexOutOfBoundsException) {
            return true;
        }
        if (ex instanceof ArrayIndexOutOfBoundsException) {
            return true;
        }
        if (ex instanceof IndexOutOfBoundsException) {
            return true;
        }
        return false;
    }

    /**
     * Gets the current foreach condition or null if this
     * is not inside a foreach.
     */
	private CurrentLogicState.Condition getCurrentForeachCondition() {
		// Requires the stack created in loadDocument. An empty stack throws EmptyStackException
		// from peek, which is mapped to null.
		try {
			return mForeachConditionStack.peek();
		} catch (EmptyStackException ex) {
			return null;
		}
	}
	
	/**
	 * @return true if the line can be appended to the current foreach
	 */
	private boolean canAppendForeachLine() {
		CurrentLogicState.Condition current = getCurrentForeachCondition();
		// Lines are recorded only at the level where the protected foreach began and never during
		// a repeated loop pass, so each source line is copied once.
		if(current != null && mForeachLevel == mState.getCurrentLevel()) {
			return !mState.isSecondaryLoopPass();
		}
		return false;
	}


    /**
     * Receives validation results from data model node instances and turns each failure into a
     * model error, with the validated variable used as a data provider name.
     */
    private class ValidationHandler implements DataModel.DataModelValidationHandler
    {
        @Override
        public boolean canHandleValidation()
        {
            // Declines validation on .DSC lines and while input is being ignored.
            return !mIgnoreValidationErrors && !mState.isIgnoreInput();
        }

        @Override
        public void valueValidated(DataModelNodeInstance node, DataModelNode effectiveNode,
                                   String variableName, String errorMessage)
        {
            // Even if validation already ran, nothing is reported from an ignored branch; empty
            // messages mean success.
            if (!mState.isIgnoreInput())
            {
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
     * Routes one source line. The steps run in this order: preprocess, drop lines marked ignored,
     * copy the raw line into a protected foreach, buffer table header/footer lines, collect inline
     * model content, handle uninterpreted mode, handle ignored input, handle conditional sections,
     * and finally dispatch by first character. A preprocessing error is kept while the original
     * line is still routed, and it is rethrown at the end, so the first error wins.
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
            // The line is still routed in its original form, so a resolution failure does not lose
            // the line.
            line = originalLine;
            exception = e;
        }
        // Lines reduced to blank by local variable resolution are dropped here, before any
        // routing.
        if (mPreprocessResult.isIgnoreLine())
        {
            return;
        }
        try
        {
            // The foreach recording takes the original text before preprocessing, so a replay
            // resolves variables again on each pass.
            if (mForeachContent != null && canAppendForeachLine())
            {
                mForeachContent.appendLine(originalLine);
            }
            // Inside a table header or footer definition every line is buffered, except the
            // matching END line, which falls through so its command can close the definition.
            if (getTableHeaderFooterStack().isInsideTableHeaderFooter() &&
                !mDocumentContentBuilder.isProcessingTableHeaderFooter() &&
                !".TABLEHEADER END".equals(originalLine.trim().toUpperCase()) &&
                !".TABLEFOOTER END".equals(originalLine.trim().toUpperCase()))
            {
                getTableHeaderFooterStack().appendLine(originalLine);
                // The first buffered line fixes the resource name and start line used when the
                // definition is processed later.
                if (getTableHeaderFooterStack().getResourceName() == null)
                {
                    getTableHeaderFooterStack().setResourceName(mState.getResourceName());
                    getTableHeaderFooterStack().setStartSourceLine(
                        mState.getCurrentLineNumber() - 1);
                }
                return;
            }
            // While inline content is collected, dot lines still go to parseCommand so .INLINE END
            // and .PLAINTEXT are seen. Other lines are collected except on repeated loop passes.
            if (mInlineModelContent != null)
            {
                char c = (line.length() == 0) ? 0 : line.charAt(0);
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

            // With interpretation switched off, every line goes to the builder as text marked as
            // resolved. Only a dot line whose command has ident 15 is still parsed.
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
            // Inside an ignored branch, text is dropped. Dot lines are parsed only for a fixed
            // list of idents, so nested sections stay balanced and loop or jump commands still
            // take effect.
            if (mState.isIgnoreInput())
            {
                if (line.length() == 0)
                {
                    return;
                }
                if (line.charAt(0) == '.')
                {
                    MTextCommand cmd = MTextCommand.getCommand(line);
                    // With all conditional graphics requested, graphics commands reach the builder
                    // even inside an ignored branch.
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
                // Normal path, used when no conditional section is being ignored.
                if (!mIgnoreConditional)
                {
                    // An empty line goes to the first open collector: an active stack, a
                    // top/bottom definition, inline content, a note definition, or else the
                    // builder.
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
                    // A text line entering an active stack is resolved now, so a later .PUT
                    // replays the values of this moment. Model lines starting with '#' are never
                    // stacked.
                    if (mStacks.isInsideStack() && c != '#' &&
                        (!mEditorFormat || mStkInDocument || !mState.isFirstLevel()))
                    {
                        // In the editor at first level, a stack started elsewhere does not receive
                        // the line; the line is output normally instead.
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
                                // A model call outside top/bottom and note definitions expands the
                                // model as a nested level.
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
                    // Conditional ignore mode: only commands with ident 16 are parsed and model
                    // lines are still expanded. All other text is dropped.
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
            // A preprocessing error takes precedence. Otherwise the routing error is kept and
            // rethrown by the finally block.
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
     * after removing ".OCL" starts with BAR, compared case-insensitively: ".OCL bar x" gives " bar
     * x", then "BAR X", so true.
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

    /**
     * Reports an error with the document's error model allowed.
     */
    public void addError(MTextFormatException ex)
    {
        addError(ex, true);
    }

    // escapes '$' and '*' as hex character codes so the text is not resolved as a variable
    private String replaceVariableChars(String text)
    {
        // Example: "A*B$" becomes "A<A2A>B<A24>".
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

    /**
     * Reports one error, or each error of a MultipleFormatExceptions. If an error model is
     * configured and allowed, and no error model is already running, it is run first. Afterwards
     * *MT-ERRORMSG may replace the message, and a *MT-FMTERR of 0 suppresses the report. The error
     * is then added to mErrors and passed to the debugger.
     */
    public void addError(MTextFormatException ex, boolean callErrorModel)
    {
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
        if (errorModel != null && errorModel.length() > 0 && callErrorModel && !mInErrorModel)
        {
            boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
            // Errors raised while the error model runs go through this method with the flag set.
            // They are recorded directly instead of starting another error model run.
            mInErrorModel = true;
            try
            {
                // The .SET lines and the error model run are marked as temporary commands in the
                // builder state. The previous flag is restored in the finally block.
                getBuilderState().setInTemporaryCommands(true);
                try
                {
                    // *MT-ERRNO receives the ordinal of the exception's ident enum, so reordering
                    // that enum changes the numbers error models see.
                    appendLine(".SET *MT-ERRNO," + ex.getIdent().ordinal());
                    // The source line and the message are escaped, so '*' and '$' in them are not
                    // resolved as variables by the .SET.
                    appendLine(".SET *MT-CURLINE," + replaceVariableChars(ex.getCurrentSourceLine()));
                    appendLine(".SET *MT-ERRORMSG," + replaceVariableChars(ex.getLocalizedMessage()));
                    appendLine(".SET *MT-FMTERR,1");
                    ResourceLocation[] documentStackTrace = ex.getDocumentStackTrace();
                    if (documentStackTrace != null)
                    {
                        // Trace entries are numbered from 1: a trace of two entries sets
                        // *MT-STKLEVEL to 2 and *MT-STKTRACE(1), *MT-STKTRACE(2) with matching
                        // *MT-STKLINE values.
                        appendLine(".SET *MT-STKLEVEL," + documentStackTrace.length);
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
                    // The builder's model is started before the level is pushed, so prevLevel's
                    // endModel for level type 1 closes it again.
                    mDocumentContentBuilder.startModel(model.getName(), errorModel, errorModel,
                        false, ElementPosition.ANY, true);
                    mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                        new DocumentContent(fullName, content, mMaxIterationCount), 1);
                    // loadCurrentContent returns when reading drops to this level. The finally
                    // block pops the level only if it is still open, because an end-of-job command
                    // inside the model may already have left it.
                    int startLevel = mState.getCurrentLevel();
                    try
                    {
                        loadCurrentContent();
                    } finally
                    {
                        if (mState.getCurrentLevel() == startLevel)
                        {
                            prevLevel();
                        }
                    }
                    // Values are read at the document end offset, so the settings the error model
                    // made are seen.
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
                        // A missing value makes parseInt(null) throw NumberFormatException, which
                        // keeps the report. Example: the model sets *MT-FMTERR to 0, so the error
                        // is dropped; a value of 3 is reported and raises mMaxFmtErr to at least
                        // 3.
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
                    // Failures while running the error model are reported without calling the
                    // error model again.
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
        if (reportError)
        {
            // Nothing is recorded before the first load creates mErrors, and the debugger only
            // hears about recorded errors.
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

    /**
     * Prepares per-load state and runs the main content. Afterwards it adds a .PAR to an empty
     * editor document, closes the visitor's open elements, emits model reference keys, finishes
     * the builder and checks the base. The document's error context and the validation handlers
     * are removed in the finally block, whether loading succeeded or not.
     */
    private void loadDocument(Document result, MTextDocumentReaderConfiguration configuration,
        GlobalSettings aGlobalSetttings, DocumentName name, SourceContent input,
        List<MTextFormatException> errors, int mleEditingPosition) throws IOException
    {
        // Index at which a serial data provider starts; taken from the input on every load.
        mSerialInitialIndex = input.getSerialInitialIndex();
        result.setProperty(DocumentProperty.BLANK_LINE_POSITION, null, false);
        mFormattingErrorContext = new FormattingErrorContextImpl();
        result.setErrorContext(mFormattingErrorContext);
        result.readEmbeddedObjects(input);
        EmbeddedObjects embeddedObjects = input.getEmbeddedObjects();
        // Objects embedded in the input are searched before the configured provider (FIRST mode).
        // Without a provider nothing is wrapped.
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
        // The foreach stack and level are reset, so a protected foreach never carries over between
        // loads.
        mForeachConditionStack = new Stack<>();
        mForeachLevel = 0;
        // The builder must be initialized before getBuilderState is used below, since that reads
        // the builder's state.
        mDocumentContentBuilder.initLoading(result, configuration, aGlobalSetttings,
            mOclHandlerWrapper, mEditorFormat);
        mErrors = new ErrorList(errors);
        getBuilderState().setErrorModel(mOnErrorModelName);
        mMleEditingPosition = mleEditingPosition;
        // Validation handlers are set on the data providers present now; handleUses installs them
        // again for providers added later.
        installValidationHandler(result.getDataProviderManager());
        // Nested inside the beginLoad of the public loadDocument; each call has its own endLoad in
        // a finally block.
        result.beginLoad();
        try
        {
            DocumentContent mainContent;
            // Without a serial state the input is read. With one, its stored content is rewound
            // and read again, and mSerialFound is cleared so the same .SERIAL can be met once
            // more.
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
            // A new logic state per load, starting at the main content.
            mState = new CurrentLogicState(mainContent, result.getCommands(), false, mInsertedModelIndexes);
            // Either a positions map or a debugger needs the debug context.
            if (mPositionsMap != null || mDebugger != null)
            {
                mDebugContext = createDebugContext();
                result.setDebugContext(mDebugContext);
            }
            mDocumentContentBuilder.setConditionInfoProvider(mState);
            // A position of -1 disables the MLE marker.
            if (mleEditingPosition > -1)
            {
                mDocumentContentBuilder.startMleMode();
            }
            loadCurrentContent();
            // In the editor, a single section without children receives an explicit .PAR so the
            // document has a paragraph.
            if (isEditorFormat() && mDocument.getChildCount() == 1)
            {
                AbstractDocumentSection section = mDocument.getSection(0);
                if (section.getChildCount() == 0)
                {
                    appendLine(".PAR");
                }
            }
            // Closes open tables, frames and the current section for the visitor; errors there are
            // reported but do not stop the load.
            IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
            if (visitorHandler != null)
            {
                try
                {
                    flushCurrentSection(visitorHandler);
                }
                catch (MTextFormatException e)
                {
                    handleFormatException(e);
                }
            }
            // Model reference keys are emitted only after all content has been read, so their use
            // counts are final.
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
            // Cleared before endLoad, so errors after the load no longer reach the buffer.
            result.setErrorContext(null);
            result.endLoad();
            uninstallValidationHandler(result.getDataProviderManager());
        }
    }

    /**
     * Emits each recorded MT-MODELREF key with its use count appended. A key missing from the
     * count map was used once. Example: value "LETTER" used three times is emitted as "LETTER{3}".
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

    /**
     * Inserts the key command into the document, then passes the key to the OCL handler if it
     * implements KeyHandler. MTextFormatException is unchecked, since it is thrown here without
     * being declared.
     */
    private void processKeyCommand(KeyValuePair keyValuePair)
    {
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
                // An extension failure becomes an OCL_HANDLER_FAILURE error for the current line.
                throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                    e.getMessage(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Removes the validation handler from every data model node instance and resets its validated
     * state, including handlers this reader did not install.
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

    /**
     * Sets a ValidationHandler only on node instances that have none yet and whose node is a
     * DataModel. Calling it again therefore leaves existing handlers in place.
     */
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
                    if (instance.getValidationHandler() == null &&
                            instance.getNode() instanceof DataModel)
                    {
                        instance.setValidationHandler(new ValidationHandler());
                    }
                }
            }
        }
    }

	/**
	 * Main read loop. It reads lines from the content mState is currently on, pausing for the
	 * debugger, recording positions and inserting the MLE marker as needed. At the end of nested
	 * content it pops the level and continues with the parent. At the end of first-level content
	 * it appends #SGNEND once and starts a pending end-of-job restart. Called recursively with the
	 * current level as startLevel, it returns once reading leaves that level.
	 */
	private void loadCurrentContent() throws IOException {
		boolean doContinue = true;
		int startLevel = mState.getCurrentLevel();
		// A local copy, so that the field keeps the original position for a restart that clears
		// the output.
		int mleEditingPosition = mMleEditingPosition;
		boolean needsDebugCall = mDebugger != null || mPositionsMap != null;
		while (doContinue) {
			while (true) {
				readLine: {
					String line;
					// A null line means the current content is exhausted, or a command skipped to
					// its end; control then falls through to the end-of-content handling below.
					if ((line = mState.getCurrentContent().readLine()) != null) {
						boolean isIgnore = mState.isIgnoreInput();
						// Recomputed for every line and read by ValidationHandler while the line
						// runs.
						mIgnoreValidationErrors = line.length() > 0 && line.startsWith(".DSC");
						if (mDebugContext != null) {
							mDebugContext.update();
						}
						// The debugger pauses before each executed line. Lines in ignored sections
						// are passed over unless all conditional graphics are requested.
						if (needsDebugCall && (mAllConditionalGraphics || !isIgnore)) {
							if (mDebugger != null) {
								mDebugger.waitForResume(mDebugContext);
								if (mDebugger.isTerminated()) {
									doContinue = false;
									break readLine;
								}
							}
							recordPosition();
						}
						// The MLE marker goes before the first-level, non-header line just after
						// the editing position, and only once. Example: position 4 inserts it when
						// the current line number is 5.
						if (mleEditingPosition > -1 && mState.isFirstLevel()
								&& !mDocumentContentBuilder.isInsideHeaderFooter()) {
							int currentLineNumber = mState.getCurrentContent().getCurrentLineNumber();
							if (currentLineNumber == mleEditingPosition + 1) {
								getBuilderState().insertMleMarker();
								mleEditingPosition = -1;
							}
						}
						// False only after an abort; the loop then goes to the end-of-content
						// handling.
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
							// A nested call returns as soon as a command has left the level it
							// started at, for example an end-of-job in an included model.
							if (startLevel > 0 && mState.getCurrentLevel() < startLevel) {
								return;
							}
							continue;
						}
					}
				}
				// end of the current content reached or reading stopped
				if (mState.isFirstLevel()) {
					// A marker not yet placed is put at the end of the first-level content.
					if (mleEditingPosition > -1 && !mDocumentContentBuilder.isInsideHeaderFooter()) {
						getBuilderState().insertMleMarker();
						mleEditingPosition = -1;
					}
					// #SGNEND is appended once, and the break restarts reading, now at that
					// model's level. A model that cannot be found is silently skipped by
					// addImplicitModel.
					if (!mDocumentContentBuilder.isInsideHeaderFooter() && !mSgnEndAdded) {
						mSgnEndAdded = true;
						addImplicitModel("#SGNEND", ElementPosition.LAST);
						break;
					}
					mDocumentContentBuilder.checkLastInvisibleParagraph();
					// A pending end-of-job restarts formatting, except in the editor when the
					// print result is to be kept. The MLE position is restored only when the
					// output is cleared.
					if (mNextEojFormattingData != null
							&& (!mNextEojFormattingData.isKeepPrintResult() || !mEditorFormat)) {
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
				// A nested call returns here without popping, since its caller pops. At first
				// level the loop ends because nothing is left to read.
				if (mState.getCurrentLevel() <= startLevel) {
					return;
				}
				// Closes the exhausted nested level and continues reading its parent.
				prevLevel();
				break;
			}
		}
	}

	/**
	 * Records the current position for the positions map, outside headers and footers only. Errors
	 * are reported instead of being thrown.
	 */
	private void recordPosition() {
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

	/**
	 * Attaches the current source stack trace, logs the error and reports it.
	 */
	private void handleFormatException(MTextFormatException ex, boolean callErrorModel) {
		ex.setDocumentStackTrace(mState.getStackTrace());
		Debug.message("MTextFormattingDocumentReader: error reading " + mDocumentName + " :" + ex.toString(), 3);
		addError(ex, callErrorModel);
	}

	/**
	 * Without a provider no implicit model is added. A model that is not found is ignored, while
	 * other errors propagate to the caller.
	 */
	private void addImplicitModel(String modelName, ElementPosition requiredPosition) {
		if (mProvider == null) {
			return;
		}
		try {
			parseModelLine(modelName, modelName, true, requiredPosition);
		} catch (MTextFormatResourceNotFoundException e) {
			// a missing implicit model is not an error
		}
	}

	/**
	 * Closes the current level while dropping its open conditions.
	 */
	private boolean prevLevel() {
		return prevLevel(false);
	}

	/**
	 * Closes every open condition of the level through handleEnd, then closes uses and script
	 * sections, whose closing commands may insert characters, so the builder position is advanced.
	 * A model level (type 1) or include level (type 2) is ended in the builder before mState pops.
	 * In the editor, an open stack is closed when there is no level left to pop, outside protected
	 * sections.
	 */
	private boolean prevLevel(boolean keepConditions) {
		while (mState.getCurrentCondition() != null) {
			mCommandHandler.handleEnd();
		}
		CommandFactory commandFactory = mDocument.getCommandFactory();
		FontData currentFont = mDocumentContentBuilder.getState().getCurrentFont();
		// Each close returns the number of characters it inserted, which keeps the builder
		// position in step with the document.
		int added = mState.closeUses(mDocumentContentBuilder.currentPosition(), commandFactory, currentFont);
		mDocumentContentBuilder.getState().incCurrentPosition(added);
		added = mState.closeScript(mDocumentContentBuilder.currentPosition(), commandFactory, currentFont);
		mDocumentContentBuilder.getState().incCurrentPosition(added);
		// Type 1 levels are pushed for models, inline content and error models, and type 2 for
		// plain includes. Other types, such as header content (3) and resolved includes (4), need
		// no builder call.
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
		if (mEditorFormat && !result && mStacks.isInsideStack()
				&& !mDocumentContentBuilder.getState().isInProtectedSection()) {
			mStacks.closeStack();
		}
		return result;
	}

	/**
	 * Pops levels until prevLevel reports there is nothing left to pop.
	 */
	private void topLevel() {
		while (prevLevel()) {
			// go back to the top level
		}
	}

	/**
	 * A load without MLE editing, i.e. position -1.
	 */
	public Document loadDocument(Document result, MTextDocumentReaderConfiguration configuration,
			GlobalSettings aGlobalSettings, DocumentName name, SourceContent input, List<MTextFormatException> errors,
			ModelVisitor modelVisitor) throws IOException {
		return loadDocument(result, configuration, aGlobalSettings, name, input, errors, -1, modelVisitor);
	}

	/**
	 * Entry point for one formatting run. It wraps the debugger, creates a new builder, starts OCL
	 * events and connects the incremental visitor, then runs the private loadDocument. In the
	 * finally block it ends the visitor document and, in the editor, creates header, footer and
	 * watermark instances that were never created. Errors in that phase go straight to the
	 * caller's list, without the error model.
	 */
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
		// A new builder per load. Later resets replace it again, so other code must read the field
		// each time instead of keeping a reference.
		mDocumentContentBuilder = new DocumentContentBuilder(mProvider, mStaticSectionViewProvider);
		mDocumentContentBuilder.setHeaderContentProvider(this);
		mDocumentContentBuilder.setProtectedForeachHandler(this);
		// Needs the new builder, because the OCL wrapper is bound to it.
		handleOclDocumentStart();
		result.beginLoad();
		try {
			// The visitor gets this reader as page break listener and note source, so page breaks
			// call back into afterPageBreak, beforePageBreak and createNoteInstance during the
			// load.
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
				if (visitorHandler != null) {
					try {
						visitorHandler.endDocument(result);
						// Only the editor needs an instance of every header, footer and watermark,
						// so they can be shown even if no page break created one.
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
					// Detaches the listeners before the handler is removed from the document.
					visitorHandler.removePageBreakListener(this);
					visitorHandler.clearNoteInstanceProvider();
					result.setVisitorHandler(null);
				}
			}
		} finally {
			// The OCL document is ended and the debugger, debug context and page number provider
			// are removed, whether loading succeeded or not.
			result.endLoad();
			handleOclDocumentEnd(true);
			result.setDebugger(null);
			result.setDebugContext(null);
			result.setPageNumberProvider(null);
		}
		return result;
	}

	/**
	 * Ends the last page and, when documentEnd is true, the whole OCL document. An end-of-job
	 * restart passes false. Handler errors are reported without the error model.
	 */
	private void handleOclDocumentEnd(boolean documentEnd) {
		if (mOclHandlerWrapper != null) {
			try {
				mOclHandlerWrapper.pageEnded(mDocumentContentBuilder.currentPosition(), true);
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

	/**
	 * Creates a new wrapper bound to the current builder, then starts the document and page 0.
	 * Nothing happens without an OCL handler or while resolving static sections.
	 */
	private void handleOclDocumentStart() {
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

	/**
	 * The OCL handler doubles as key handler only if it implements KeyHandler.
	 */
	private KeyHandler getKeyHandler() {
		KeyHandler keyHandler = null;
		if (mOclHandler instanceof KeyHandler) {
			keyHandler = (KeyHandler) mOclHandler;
		}
		return keyHandler;
	}

	/**
	 * Recognizes a dot line if cmd is null, then routes it by context: active stack, top/bottom
	 * definition, note definition, inline content, handled command, or builder. Returns the
	 * command that was determined.
	 */
	private MTextCommand parseCommand(MTextCommand cmd, String line) throws MTextFormatException {
		if (cmd == null) {
			// the command name itself may contain variables
			int length = line.length();
			boolean hasVariable = false;
			int blank = length;
			// The scan starts after the leading dot and stops at the first blank. Only a '*' in
			// the command name triggers resolution of that part.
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
				// Example: ".*C x" with *C="PAR" resolves ".*C" to ".PAR", then appends " x".
				cmdLine = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, line.substring(0, blank));
				if (blank < length) {
					cmdLine = cmdLine + line.substring(blank);
				}
			}
			cmd = MTextCommand.getCommand(cmdLine);
			// The resolved line replaces the original only if it names a known command. Otherwise
			// the unresolved text is passed on.
			if (!MTextCommand.UNKNOWN.equals(cmd)) {
				line = cmdLine;
			}
		}
		if (isIMGCommand(cmd)) {
			// The returned text is not used; the line passed on still contains its variables.
			mDocumentContentBuilder.resolveVariables(cmd, line);
		}
		if (isIgnoredCommand(cmd)) {
			return cmd;
		}
		// Inside a stack: ident 91 is dropped, ident 101 and handled commands are parsed, and
		// commands the builder runs in stacks are executed. Everything else is resolved and
		// stacked.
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
			// Cleared so that an exit model set while parsing this line can be detected below.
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
			// An exit command is executed and also kept in the definition text.
			if (mExitModel != null) {
				mTopBotStack.appendLine(line);
				mExitModel = null;
			}
		} else if (getBuilderState().isInsideNoteDefinition()) {
			// Inside a note definition, only a command with ident 157 goes to the builder; every
			// other line belongs to the note.
			if (cmd.getIdent() == 157) {
				mDocumentContentBuilder.appendLine(line);
			} else {
				getBuilderState().appendNoteDefinitionLine(line);
			}
		} else if (mInlineModelContent != null) {
			// Idents 140 and 141 are parsed even while inline content is collected; other commands
			// are collected like text.
			switch (cmd.getIdent()) {
			case 140:
			case 141:
				mCommandParser.parseCommand(cmd, line);
				break;
			default:
				if (!mState.isSecondaryLoopPass()) {
					mInlineModelContent.appendLine(line);
				}
				break;
			}
		} else if (isHandledCommand(cmd)) {
			// Handled commands call back into CommandHandler.
			mCommandParser.parseCommand(cmd, line);
		} else {
			mDocumentContentBuilder.appendLine(line);
		}
		return cmd;
	}

	/**
	 * Resolves the model name against the document base. A null result is turned into a not-found
	 * error. Folder-name errors also count as not found, and other provider errors become
	 * KERNEL_FAILURE without a cause.
	 */
	private void checkModelExists(String modelName) throws MTextFormatException {
		try {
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

	/**
	 * Loads a model resource relative to the document base, translating provider exceptions in the
	 * same way as checkModelExists.
	 */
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

	/**
	 * Collects model arguments as numbered local variables in order. A value containing '*' or '$'
	 * is resolved at the given document offset when it is added. putToDocument writes the values
	 * and blanks the remaining numbers up to 20.
	 */
	private class ModelParameters {
		private final Map<String, String> mMap;
		private final int mDocumentOffset;
		/**
		 * Number of the next local variable to assign; starts at 1.
		 */
		private int mLastVariable = 1;

		public ModelParameters(int documentOffset) {
			mMap = new LinkedHashMap<>();
			mDocumentOffset = documentOffset;
		}

		/**
		 * Adds the buffer's text and empties the buffer for the next argument.
		 */
		int add(StringBuffer value) throws MTextFormatException {
			int result = add(value.toString());
			value.setLength(0);
			return result;
		}

		int add(String value) throws MTextFormatException {
			// Resolution happens at add time, against the caller's offset, before the model's
			// level changes the context.
			if (value.indexOf('*') > -1 || value.indexOf('$') > -1) {
				value = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, value, mDocumentOffset);
			}
			String varNameStr = VariableName.formatLocalVariableName(mLastVariable);
			mMap.put(varNameStr, value);
			mLastVariable++;
			// Returns the number the next value will get, e.g. 2 after the first add.
			return mLastVariable;
		}

		/**
		 * Writes each collected value as a local variable, then blanks the higher numbers.
		 */
		void putToDocument() {
			for (Map.Entry<String, String> e : mMap.entrySet()) {
				String varNameStr = e.getKey();
				String value = e.getValue();
				mDocumentContentBuilder.insertLocalVariableValue(VariableName.newVariableName(varNameStr, ""), value,
						false);
			}
			// clear the remaining local variables
			for (int i = mLastVariable; i <= 20; i++) {
				// Example: two arguments leave the counter at 3, so locals 3 through 20 are set
				// empty.
				mDocumentContentBuilder.insertLocalVariableValue(VariableName.newVariableName(i), "", true);
			}
		}
	}

	/**
	 * Returns the text of the model named by a '#' line or by a ".TOP EXIT #" line, unless the
	 * builder treats it as special. Any load failure yields null instead of an error.
	 */
	@Override
	public DocumentContent getModelContent(String line) {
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

	/**
	 * Takes the text from '#' up to the first ';', or to the end, resolves variables in it and
	 * applies one alias lookup. The line must contain a '#' before any ';', otherwise substring
	 * throws.
	 */
	private String resolveModelName(String line) {
		int pos = line.indexOf(';');
		int startIdx = line.indexOf('#');
		String modelName = pos > -1 ? line.substring(startIdx, pos) : line.substring(startIdx);
		modelName = mDocumentContentBuilder.resolveVariables(MTextCommand.UNKNOWN, modelName);
		// The alias is applied once; a replacement is not looked up again.
		String alias = (String) mAliasMap.get(modelName);
		if (alias != null) {
			modelName = alias;
		}
		return modelName;
	}

    /**
     * Expands a model call. The builder handles special models. A signature line is forced to the
     * FIRST position as an implicit model. An implicit model that cannot be loaded is skipped
     * silently. An explicit call always opens a model in the builder; on failure it is closed
     * again and the error is thrown.
     */
    private void parseModelLine(String line, String originalLine, boolean implicitModel, ElementPosition requiredPosition)
            throws MTextFormatException {
        if (!mDocumentContentBuilder.handleSpecialModels(line)) {
            // A signature always goes first and is treated as implicit, so a missing signature
            // model is not an error.
            if (mDocumentContentBuilder.isSignature(line)) {
                requiredPosition = ElementPosition.FIRST;
                implicitModel = true;
            }
            String modelName = resolveModelName(line);

            IDocumentResource modelResource = null;
            Reader content = null;
            MTextFormatException modelReadException = null;
            DocumentName resourceName = null;
            try {
                modelResource = getModelResource(modelName);
                content = modelResource.getTextContent();
                resourceName = modelResource.getName();
            } catch (MTextFormatException e) {
                modelReadException = e;
            }
            // A model that cannot be read is replaced by empty content; the read error is kept for
            // later.
            if (content == null) {
                content = new CharArrayReader(new char[0]);
            }

            if (!implicitModel || modelReadException == null) {
                boolean mayResolve = !implicitModel;
                if (!implicitModel) {
                    // When the builder needs the NGT check, the content is buffered as a
                    // CharArrayReader so it can be scanned and then read again by the nested
                    // level. A model containing NGT or NDL may not be resolved.
                    if (mDocumentContentBuilder.needCheckNgt()) {
                        if (!(content instanceof CharArrayReader)) {
                            CharArrayReaderWriter tmp = new CharArrayReaderWriter();
                            try {
                                tmp.loadFrom(content);
                            } catch (IOException e) {
                                modelReadException = new MTextFormatResourceNotFoundException(e.getMessage(),
                                        e.getLocalizedMessage(), e, modelName);
                                content = new CharArrayReader(new char[0]);
                            }
                            content = tmp.toReader();
                        }
                        mayResolve = checkContainsNgt((CharArrayReader) content);
                    } else {
                        mayResolve = true;
                    }
                }
                // Started before the level is pushed; prevLevel's endModel for level type 1 closes
                // it.
                mDocumentContentBuilder.startModel(resourceName, modelName, originalLine, implicitModel, requiredPosition, mayResolve);

                if (modelReadException == null) {
                    try {
                        int documentOffset = mDocumentContentBuilder.currentPosition();

                        int pos = line.indexOf(';');
                        // Arguments are stored before the level changes, so variables in them
                        // resolve in the caller's context. They are written to the document after
                        // the new level is open.
                        ModelParameters params = storeModelParameters(line, pos, documentOffset);
                        try {
                            String resolvedModelName = modelResource == null ? modelName :
                                    modelResource.getName().getFullName();
                            // With the setting on, each expansion records an MT-MODELREF key with
                            // the model's full name.
                            if (mDocumentContentBuilder.getGlobalSettings().isGenerateModelrefKeys()) {
                                mCommandHandler.handleKey("MT-MODELREF", resolvedModelName, KeyValuePair.KeyScope.DOCUMENT);
                            }
                            DocumentContent documentContent = new DocumentContent(resolvedModelName, content, mMaxIterationCount);
                            if (modelResource != null) {
                                documentContent.setValidSince(modelResource.getValidSince());
                            }
                            // Type 1 marks a model level, so prevLevel ends the model in the
                            // builder when the level closes.
                            mState.nextLevel(mDocumentContentBuilder.currentPosition(), documentContent, 1);
                        } catch (IOException e) {
                            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
                                    e.getLocalizedMessage(), e);
                        }
                        params.putToDocument();
                    } catch (MTextFormatException e) {
                        modelReadException = e;
                    }
                }
                // Any failure closes the model opened above, so builder start and end stay paired,
                // then the error propagates.
                if (modelReadException != null) {
                    mDocumentContentBuilder.endModel();
                    throw modelReadException;
                }
            }
        }
    }

    /**
     * Returns false if any line is an NGT or NDL command, either directly or after resolving
     * variables in a line that is not yet a command. Otherwise, and on a read error, it returns
     * true. The reader is reset to its start afterwards so it can be read again.
     */
    private boolean checkContainsNgt(CharArrayReader content) {
        try {
            try {
                BufferedReader br = new BufferedReader(content);
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.length() > 0) {
                        MTextCommand cmd = MTextCommand.UNKNOWN;
                        if (line.charAt(0) == '.') {
                            cmd = MTextCommand.getCommand(line);
                        }

                        // Only text lines with variables are resolved, to see whether they become
                        // a command. Resolution errors are ignored.
                        if (MTextCommand.UNKNOWN.equals(cmd)) {
                            if (EditSet.containsVariable(line)) {
                                try {
                                    EditSet.ResolveResult resolveResult = mDocumentContentBuilder.getState().
                                            preprocessResolveVariables(line, getBuilderState().getCurrentPosition());
                                    String resolved = resolveResult.getResolvedLine();
                                    if (resolved.length() > 0 && resolved.charAt(0) == '.') {
                                        cmd = MTextCommand.getCommand(resolved);
                                    }
                                } catch (MTextFormatException e) {
                                  //ignore
                                }
                            }
                        }

                        if (MTextCommand.NGT.equals(cmd) || MTextCommand.NDL.equals(cmd)) {
                            return false;
                        }
                    }
                }
                return true;  //no NGT/NDL found
            } finally {
                // CharArrayReader.reset returns to the mark, which is the start unless a mark was
                // set, so the nested level reads the full model.
                content.reset();
            }
        } catch (IOException e) {  //should not occur
           //ignore
        }
        return true;  //no NGT/NDL found or an error occurred
    }

    /**
     * Splits the text after the first ';' at each further ';'. pos 0 means the whole text is
     * values, as used for inline VALUES. Example: "#M;a;b" with pos 2 gives local 1 = "a" and
     * local 2 = "b". "#M;;b" gives an empty local 1.
     */
    private ModelParameters storeModelParameters(String line, int pos, int documentOffset) {
        int len = line.length();
        StringBuffer val = new StringBuffer();
        ModelParameters params = new ModelParameters(documentOffset);
        if (pos > -1) {
            // With pos 0 the scan starts at index 0, so a leading ';' would add an empty first
            // value.
            for (int i = pos == 0 ? 0 : pos + 1; i < len; i++) {
                char c = line.charAt(i);
                if (c == ';') {
                    params.add(val);

                } else {
                    val.append(c);
                }
            }
        }
        // A trailing empty segment is not added, so "#M;a;" yields only "a". A last segment for
        // which Constants.isDpy is true is left out.
        if (val.length() > 0) {
            String valStr = val.toString();
            if (!Constants.isDpy(valStr)) {
                params.add(val);
            }
        }
        return params;
    }

    /**
     * Replays the stored lines of a table header or footer into the instance at documentPos. The
     * builder is switched into header/footer, table-header processing and table mode, and the
     * table styles come from the instance. All four settings are restored in the finally block.
     * Errors are logged and reported, not thrown.
     */
    private void processTableHeaderFooter(AbstractTableHeaderFooterInstance header, int documentPos,
                                          boolean processingHeader) {
        try {
            boolean prevInsideHeaderFooter = mDocumentContentBuilder.isInsideHeaderFooter();
            boolean prevProcessingTableHeaderFooter = mDocumentContentBuilder.isProcessingTableHeaderFooter();
            mDocumentContentBuilder.setInsideHeaderFooter(true);
            mDocumentContentBuilder.setProcessingTableHeaderFooter(true);
            DocumentContentBuilder.TableBuildingState prevTableBuildingState = mDocumentContentBuilder.getInsideTable();
            mDocumentContentBuilder.setInsideTable(DocumentContentBuilder.TableBuildingState.TABLE);

            TableStyles prevTableStyles = mDocumentContentBuilder.getCommandHandler().getCurrentTableStyles();
            // Styles taken from the header instance; they are applied after its content has been
            // built.
            mDocumentContentBuilder.getCommandHandler().setCurrentTableStyles(new TableStyles(header));

            // Content is built at the instance's position, not at the builder's current position.
            mDocumentContentBuilder.setCurrentPosition(documentPos);
            try {
                DocumentContent content;
                try {
                    content = new DocumentContent(
                            processingHeader ? ".TABLEHEADER" : ".TABLEFOOTER",
                            new StringReader(header.getSourceLines().toString()), mMaxIterationCount);
                } catch (IOException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                            e.getMessage(), e.getLocalizedMessage(), e);
                }

                processHeaderContent(content);

                // Styles are applied after the content, then empty cells are made visible.
                mDocumentContentBuilder.getCommandHandler().getCurrentTableStyles().apply();
                mDocumentContentBuilder.getCommandHandler().ensureEmptyCellsVisible(header);
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(prevInsideHeaderFooter);
                mDocumentContentBuilder.setInsideTable(prevTableBuildingState);
                mDocumentContentBuilder.setProcessingTableHeaderFooter(prevProcessingTableHeaderFooter);
                mDocumentContentBuilder.getCommandHandler().setCurrentTableStyles(prevTableStyles);
            }
        } catch (MTextFormatException ex) {
            String headerStr = processingHeader ? "header" : "footer";
            Debug.message("MTextFormattingDocumentReader: error processing table" + headerStr + " in " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    /**
     * Runs content as a level of type 3 and pops it unless a command already left that level. Also
     * called by the builder through HeaderContentProvider.
     */
    @Override
    public void processHeaderContent(DocumentContent content) throws IOException {
        mState.nextLevel(mDocumentContentBuilder.currentPosition(), content, 3);
        int startLevel = mState.getCurrentLevel();
        try {
            loadCurrentContent();
        } finally {
            if (mState.getCurrentLevel() == startLevel) {
                prevLevel();  //should always be true except if an runtime exception occurs
            }
        }
    }

    /**
     * Builds a page header or footer: its content runs as a type 3 level, followed by any exit
     * model it defined. The builder's header/footer flag is set for the duration and reset to
     * false afterwards. Errors are logged and reported.
     */
    private void processTopBot(AbstractPageHeader header, boolean processingHeader) {
        try {
            mDocumentContentBuilder.setInsideHeaderFooter(true);
            mExitModel = null;
            try {
                DocumentContent headerContent = getHeaderContent(header);
                mState.nextLevel(mDocumentContentBuilder.currentPosition(), headerContent, 3);
                int startLevel = mState.getCurrentLevel();
                try {
                    loadCurrentContent();
                    // An exit model set by a command inside the content runs after the content,
                    // while the header level is still open.
                    appendExitModel();
                } finally {
                    if (mState.getCurrentLevel() == startLevel) {
                        prevLevel();  //should always be true except if an runtime exception occurs
                    }
                }
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            String headerStr = processingHeader ? "header" : "footer";
            Debug.message("MTextFormattingDocumentReader: error processing " + headerStr + " for " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    /**
     * A model name takes precedence over inline lines. Inline content gets the resource name ".TOP
     * START" for a PageHeader and ".BOT START" otherwise.
     */
    @Override
    public DocumentContent getHeaderContent(AbstractPageHeader header) throws MTextFormatException {
        char[] lines = header.getLines();
        String modelName = header.getModelName();
        Reader content;
        String resourceName;
        if (modelName != null) {
            IDocumentResource model = getModelResource(modelName);
            content = model.getTextContent();
            resourceName = model.getName().getFullName();
        } else {
            resourceName = header instanceof PageHeader ? ".TOP START" : ".BOT START";
            content = new CharArrayReader(lines);
        }
        try {
            DocumentContent headerContent = new DocumentContent(resourceName, content, mMaxIterationCount);
            return headerContent;
        } catch (IOException e) {
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                    e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Appending the exit model line opens the model's level. It is then read to its end and closed
     * by prevLevel.
     */
    private void appendExitModel() throws MTextFormatException, IOException {
        if (mExitModel != null) {
            appendLine(mExitModel);

            try {
                loadCurrentContent();  //additional line
            } finally {
                prevLevel();
            }
        }
    }

    /**
     * Runs the watermark's model content as a type 3 level with the header/footer flag set. Errors
     * are logged and reported.
     */
    private void processWatermark(Watermark watermark) {
        String modelName = watermark.getModelName();
        try {
            Reader content = null;
            String resourceName = "";
            if (modelName != null) {
                IDocumentResource model = getModelResource(modelName);
                content = model.getTextContent();
                resourceName = model.getName().getFullName();
            }

            mDocumentContentBuilder.setInsideHeaderFooter(true);  //watermarks are processed as header
            mExitModel = null;
            try {
                mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                        new DocumentContent(resourceName, content, mMaxIterationCount), 3);
                int startLevel = mState.getCurrentLevel();
                try {
                    loadCurrentContent();
                } finally {
                    if (mState.getCurrentLevel() == startLevel) {
                        prevLevel();  //should always be true except if an runtime exception occurs
                    }
                }
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            String headerStr = "watermark";
            Debug.message("MTextFormattingDocumentReader: error processing " + headerStr + " for " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    /**
     * Runs a note's stored source lines as header content, with the header/footer flag set. Errors
     * are logged and reported.
     */
    private void processNote(Note note) {
        try {
            mDocumentContentBuilder.setInsideHeaderFooter(true);  //notes are processed as header
            mExitModel = null;
            try {
                // The note id serves as resource name in error locations.
                DocumentContent content = new DocumentContent(note.getId(), new StringReader(note.getSourceLines()));
                processHeaderContent(content);
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            Debug.message("MTextFormattingDocumentReader: error processing note with Id = " + note.getId() + " :"
                    + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    /**
     * Forwards a page start or page end to the OCL wrapper, if one exists; handler errors are
     * reported as format errors.
     */
    private void notifyPageBreak(boolean pageStarted, int documentPos, Point nextPageSizeOverride) {
        if (mOclHandlerWrapper != null) {
            try {
                if (pageStarted) {
                    mOclHandlerWrapper.pageStarted(documentPos, false, nextPageSizeOverride);
                } else {
                    mOclHandlerWrapper.pageEnded(documentPos, false);
                }
            } catch (ExtensionException e) {
                Debug.message("MTextFormattingDocumentReader: error from OCL handler: " + e.toString()
                        + ", document :" + mDocumentName, 3);
                handleFormatException(new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e));
            }
        }
    }

    /**
     * Called by the visitor after a page break. It sends the page start event, records the break
     * position and creates each requested watermark, header or table header instance for the
     * section at that position. Returns null when nothing was created.
     */
    @Override
    public PageBreakResult afterPageBreak(int pageNumber, int documentPos, int nextPageStartSectionPosition,
                                          boolean sendEvent, Point nextPageSizeOverride,
                                          HeaderType... requestedHeaderTypes) {
        if (sendEvent) {
            notifyPageBreak(true, nextPageStartSectionPosition, nextPageSizeOverride);
        }
        mDocumentContentBuilder.setLastPageBreakPosition(documentPos);

        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();

        // Falls back to the builder's current section when no top-level section exists at the
        // position.
        DocumentSection section = state.getTopLevelSectionAtPosition(documentPos);
        if (section == null) {
            section = state.getCurrentTopLevelSection();
        }

        Watermark watermark = section.getWatermark();
        PageHeader header = section.getPageHeader();
        WatermarkInstance watermarkInstance = null;
        PageHeaderInstance headerInstance = null;
        AbstractTableHeaderFooterInstance tableHeaderInstance = null;
        for (HeaderType type : requestedHeaderTypes) {
            if (HeaderType.WATERMARK == type) {
                watermarkInstance = createNextWatermarkInstance(pageNumber, section, documentPos, state, watermark);
            }
            if (HeaderType.HEADER == type) {
                headerInstance = createNextHeaderInstance(pageNumber, section, documentPos, state, header);
            }
            if (HeaderType.TABLE_HEADER == type) {
                tableHeaderInstance = createNextTableHeaderFooterInstance(pageNumber, documentPos, state, true);
            }
        }

        // Null tells the caller that no instance was created for this break.
        if (watermarkInstance == null && headerInstance == null && tableHeaderInstance == null) {
            return null;
        } else {
          return new PageBreakResult(headerInstance, null, watermarkInstance, tableHeaderInstance, null);
        }
    }

    /**
     * Creates a table header or footer instance and fills it from the table's stored lines.
     * Visitor events are stopped meanwhile, so the generated content is not reported as regular
     * flow. The instance is registered with its table for the page. The instance is closed and
     * events resumed in the finally block, also when no instance was inserted.
     */
    private AbstractTableHeaderFooterInstance createNextTableHeaderFooterInstance(int pageNumber, int documentPos,
                                                                               DocumentBuilderState state, boolean header) {
        state.stopVisitorEvents();
        try {
            AbstractTableHeaderFooterInstance instance = state.insertTableHeaderFooterInstance(documentPos, header);
            // insertTableHeaderFooterInstance may return null, in which case there is nothing to
            // fill or register.
            if (instance != null) {
                boolean prevInsideTableHeaderFooter = header ?
                        getTableHeaderFooterStack().isInsideTableHeader() : getTableHeaderFooterStack().isInsideTableFooter();
                if (header) {
                    getTableHeaderFooterStack().setInsideTableHeader(true);
                } else {
                    getTableHeaderFooterStack().setInsideTableFooter(true);
                }
                try {
                    processTableHeaderFooter(instance, documentPos, header);
                } finally {
                    if (header) {
                        getTableHeaderFooterStack().setInsideTableHeader(prevInsideTableHeaderFooter);
                    } else {
                        getTableHeaderFooterStack().setInsideTableFooter(prevInsideTableHeaderFooter);
                    }
                }

                // Registers the filled instance with the table for this page number.
                Table table = instance.getParentTable();
                table.setHeaderFooterInstace(pageNumber, instance, header);
            }
            return instance;
        } finally {
            state.closeTableHeaderFooterInstance();
            state.startVisitorEvents();
        }
    }

    /**
     * After the load, creates an instance at the section's last offset for every possible page
     * header that never got one. This runs only for the editor.
     */
    private void checkHeaderInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (PageHeader header : section.getAllPosiblePageHeaders()) {
                if (header.getFirstInstance() == null) {
                    createNextHeaderInstance(0, section, section.getEndOffset() - 1, state, header);
                }
            }
        }
    }

    /**
     * Same as checkHeaderInstanceCreated, for page footers.
     */
    private void checkFooterInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (PageFooter footer : section.getAllPosiblePageFooters()) {
                if (footer.getFirstInstance() == null) {
                    createNextFooterInstance(0, section, section.getEndOffset() - 1, state, footer);
                }
            }
        }
    }

    /**
     * Same as checkHeaderInstanceCreated, for watermarks; null entries are skipped.
     */
    private void checkWatermarkInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (Watermark watermark : section.getAllPossibleWatermarks()) {
                if (watermark != null && watermark.getFirstInstance() == null) {
                    createNextWatermarkInstance(0, section, section.getEndOffset() - 1, state, watermark);
                }
            }
        }
    }

    /**
     * Creates the first table header instance at the current position when the table has header
     * lines but no instance yet, and the builder is not inside a header or footer.
     */
    @Override
    public void checkTableHeaderCreated(Table table) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        if (!state.isInsideHeaderFooter() && table.getFirstHeaderFooterInstance(true) == null &&
                table.getHeaderLines() != null && !table.getHeaderLines().isEmpty()) {
            createNextTableHeaderFooterInstance(0, state.getCurrentPosition(), state, true);
        }
    }

    @Override
    public void checkTableFooterCreated(Table table) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        if (!state.isInsideHeaderFooter() && table.getFirstHeaderFooterInstance(false) == null &&
                table.getFooterLines() != null && !table.getFooterLines().isEmpty()) {
            createNextTableHeaderFooterInstance(0, state.getCurrentPosition(), state, false);
        }
    }

    /**
     * Returns null without side effects for a header marked none. A pending skip flag is consumed
     * once. A null header returns null after visitor events were paused and resumed. Otherwise an
     * instance is inserted at documentPos, filled by processTopBot and registered for the page.
     */
    private PageHeaderInstance createNextHeaderInstance(int pageNumber, DocumentSection section, int documentPos,
                                                        AbstractDocumentBuilderState state, PageHeader header) {
        // A none-header does not consume the skip flag.
        if (header != null && header.isNone()) {
            return null;
        }
        if (mSkipNextHeader) {
            mSkipNextHeader = false;
            return null;
        }
        state.stopVisitorEvents();
        try {
            if (header == null) {
                return null;
            }
            // The instance stays open while processTopBot builds into it, and is closed in the
            // finally block.
            PageHeaderInstance instance = state.insertPageHeaderInstance(documentPos);
            try {
                processTopBot(header, true);
            } finally {
                state.closePageHeaderInstance();
            }

            header.setInstance(pageNumber, section, instance);
            return instance;
        } finally {
            state.startVisitorEvents();
        }
    }

    /**
     * Like createNextHeaderInstance, but without a none check: the skip flag is tested first, then
     * a null watermark returns null.
     */
    private WatermarkInstance createNextWatermarkInstance(int pageNumber, DocumentSection section, int documentPos,
                                                          AbstractDocumentBuilderState state, Watermark watermark) {
        if (mSkipNextWatermark) {
            mSkipNextWatermark = false;
            return null;
        }
        state.stopVisitorEvents();
        try {
            if (watermark == null) {
                return null;
            }
            WatermarkInstance instance = state.insertWatermarkInstance(documentPos);
            try {
                processWatermark(watermark);
            } finally {
                state.closeWatermarkInstance(watermark);
            }

            watermark.setInstance(pageNumber, section, instance);
            return instance;
        } finally {
            state.startVisitorEvents();
        }
    }

    /**
     * Called by the visitor before a page break. It creates the footer instance when the caller
     * needs one, and the table footer instance when requested. Only then is the empty back page
     * reported, if flagged, and the page end event sent. Returns null when nothing was created.
     */
    @Override
    public PageBreakResult beforePageBreak(int pageNumber, int documentPos, int nextPageStartSectionPosition, boolean needFooterInstance, boolean sendEvent, boolean willHaveEmptyBackPage,
            PageBreakListener.HeaderType... requestedHeaderTypes) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        DocumentSection sectionAtPosition = state.getTopLevelSectionAtPosition(documentPos);
        if (sectionAtPosition == null) {
            sectionAtPosition = state.getCurrentTopLevelSection();
        }
        PageFooter footer = sectionAtPosition.getPageFooter();
        PageFooterInstance footerInstance = null;
        AbstractTableHeaderFooterInstance tableFooterInstance = null;

        for (PageBreakListener.HeaderType type : requestedHeaderTypes) {
            if (PageBreakListener.HeaderType.FOOTER == type) {
                // A footer is built only when the caller says the page needs one.
                if (needFooterInstance) {
                    footerInstance = createNextFooterInstance(pageNumber, sectionAtPosition, documentPos, state, footer);
                }
            }
            if (PageBreakListener.HeaderType.TABLE_FOOTER == type) {
                tableFooterInstance = createNextTableHeaderFooterInstance(pageNumber, documentPos, state, false);
            }
        }

        // Instances are built before the page end event is sent.
        if (sendEvent) {
            if (willHaveEmptyBackPage) {
                if (mOclHandlerWrapper != null) {
                    mOclHandlerWrapper.willHaveEmptyBackPage();
                }
            }
            notifyPageBreak(false, nextPageStartSectionPosition, null);
        }

        if (footerInstance == null && tableFooterInstance == null) {
            return null;
        } else {
            return new PageBreakResult(null, footerInstance, null, null, tableFooterInstance);
        }
    }

    /**
     * Like createNextHeaderInstance, for page footers.
     */
    private PageFooterInstance createNextFooterInstance(int pageNumber, DocumentSection section, int documentPos, AbstractDocumentBuilderState state, PageFooter footer) {
        if (footer != null && footer.isNone()) {
            return null;
        }
        if (mSkipNextFooter) {
            mSkipNextFooter = false;
            return null;
        }
        state.stopVisitorEvents();
        try {
            if (footer == null) {
                return null;
            } else {
                PageFooterInstance instance = state.insertPageFooterInstance(documentPos);
                try {
                    processTopBot(footer, false);
                } finally {
                    state.closePageFooterInstance();
                }
                footer.setInstance(pageNumber, section, instance);
                return instance;
            }
        } finally {
            state.startVisitorEvents();
        }
    }

    /**
     * Builds a note instance at documentPos from the note definition, then inserts a tab and the
     * note label at the note number position. Returns null for an unknown note id.
     */
    @Override
    public NoteInstance createNoteInstance(int pageNr, int columnNr, String noteId, int documentPos, String noteNumber) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        Note note = mDocument.getNoteManager().getNoteDefition(noteId);
        if (note != null) {
            state.stopVisitorEvents();
            try {
                NoteInstance instance = state.insertNoteInstance(documentPos, columnNr, note);
                try {
                    processNote(note);
                    // For a paragraph the number position is its first letter offset; for any
                    // other part it is the part's start offset.
                    int noteNumberPosition = documentPos;
                    // the note number goes before the first letter of the paragraph
                    AbstractDocumentPart par = mDocument.getPartAtPosition(documentPos);
                    if (par instanceof Paragraph paragraph) {
                        noteNumberPosition = paragraph.getFirstLetterOffset();
                    } else {
                        noteNumberPosition = par.getStartOffset();
                    }
                    // The tab and the label are inserted at the same offset, each in the part's
                    // font.
                    mDocument.insertString(noteNumberPosition, "\t", par.getFont(), false);
                    mDocument.insertNoteLabel(noteNumberPosition, par.getFont(), noteNumber);
                } finally {
                    state.closeNoteInstance();
                }
                return instance;
            } finally {
                state.startVisitorEvents();
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the state of the current builder, which changes after each reset.
     */
    private AbstractDocumentBuilderState getBuilderState() {
        return mDocumentContentBuilder.getState();
    }

    /**
     * Reads the whole reader in 16384-character blocks and closes it. The copy serves both for
     * undo data and for a new reader.
     */
    private char[] copyInput(Reader input) throws IOException {
        CharArrayWriter inputCopy = new CharArrayWriter();
        final char[] buf = new char[16384];
        int len;
        while ((len = input.read(buf)) > 0) {
            inputCopy.write(buf, 0, len);
        }
        input.close();
        final char[] characters = inputCopy.toCharArray();
        return characters;
    }

    /**
     * Reloads the document with models resolved, inside one document update and one undo update.
     * When undoable, the old content and signatures are removed and undo records for the styles
     * and for the resolve step are added. Returns the builder's resolve result.
     */
    public boolean resolveModels(Document document, MTextDocumentReaderConfiguration configuration, GlobalSettings settings, Reader input, boolean resolveRecursively, boolean undoable,
            ModelVisitor visitor) throws IOException {
        UndoManager undoManager = document.getUndoManager();
        undoManager.beginUpdate();
        document.beginUpdate();
        try {
            // A copy of the input goes into the undo record, and loading continues from that copy.
            if (undoable) {
                // remove legacy formatting info
                document.delete(false, 0, document.getLength(), true, true);
                undoManager.addUndo(new UndoDefineStyles(true, document.getStyles(), document.getStyleDisplayNames(), document.getSectionLayoutManager()));
                document.removeSignatures(false);
                // setup undo info
                final char[] bytes = copyInput(input);
                UndoResolveModels undo = new UndoResolveModels(false, bytes, settings, mProvider, configuration, resolveRecursively, visitor);
                undoManager.addUndo(undo);
                input = new CharArrayReader(bytes);
            }
            // The resolve flag is set only for this reload and reset to null afterwards.
            configuration.setResolveModels(resolveRecursively);
            try {
                reloadDocument(document, configuration, settings, input, null, -1, false, visitor);
            } finally {
                // reloadDocument is called with undoable false, so only the resolve records above
                // are added to undo.
                configuration.setResolveModels(null);
            }
            if (undoable) {
                document.setUserDefinedProperty("Metadata.Editor.Models.Resolved", Boolean.TRUE.toString(), true, false, false);
            }
        } finally {
            document.endUpdate();
            undoManager.endUpdate();
        }
        // Reads the builder of the load that just ran.
        return getBuilderState().isResolveResult();
    }

    /**
     * Replaces the document's content by loading the input again, inside one document update and
     * one undo update. Online spelling is switched off meanwhile and restored afterwards.
     */
    public void reloadDocument(Document document, MTextDocumentReaderConfiguration configuration, GlobalSettings settings, Reader input, List<MTextFormatException> errors, int mleEditingPosition,
            boolean undoable, ModelVisitor visitor) throws IOException {
        document.beginUpdate();
        final UndoManager um = document.getUndoManager();
        um.beginUpdate();
        boolean spell = document.isOnlineSpelling();
        try {
            if (spell) {
                document.setOnlineSpelling(false);
            }

            if (undoable) {
                document.removeSignatures(undoable);
                // remove legacy formatting info
                document.delete(false, 0, document.getLength(), true, undoable);
                um.addUndo(new UndoDefineStyles(true, document.getStyles(), document.getStyleDisplayNames(), document.getSectionLayoutManager()));
            }

            // Content is cleared in every case. Only the undoable path also deletes formatting and
            // signatures with undo records.
            document.clearContent(true);

            if (undoable) {
                // setup undo info
                final char[] bytes = copyInput(input);
                final int oldLength = document.getLength();
                UndoLoadDocument undo = new UndoLoadDocument(false, oldLength, bytes, settings, mProvider, configuration, visitor, document.getEmbeddedObjects());
                um.addUndo(undo);
                input = new CharArrayReader(bytes);
            }

            document.insertDocumentSection(0, false);
            // System fields get "2" in the editor and "T" otherwise, with the fixed date if one
            // was given.
            document.getCommands().setupSystemFields(isEditorFormat() ? "2" : "T", mFixedDate);

            SourceContent source = new SourceContent(input, document.getEmbeddedObjects());
            // Loads under the document's own name.
            this.loadDocument(document, configuration, settings, document.getName(), source, errors, mleEditingPosition, visitor);
        } finally {
            if (spell) {
                document.setOnlineSpelling(true);
            }
            um.endUpdate();
            document.endUpdate();
        }
    }

    /**
     * Replaces the builder after an end-of-job. With keepPosition the new builder continues at the
     * old position and reuses the OCL wrapper. Without it, it starts at 0 with a new wrapper. The
     * script context is dropped because it referred to the old builder.
     */
    private void resetDocumentContentBuilder(boolean keepPosition) {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        GlobalSettings globalSettings = mDocumentContentBuilder.getGlobalSettings();
        int position = 0;
        // The configuration and settings are read from the old builder before it is replaced.
        if (keepPosition && mDocumentContentBuilder != null) {
            position = mDocumentContentBuilder.getState().getCurrentPosition();
        }
        mDocumentContentBuilder = new DocumentContentBuilder(mProvider, mStaticSectionViewProvider);
        mScriptExecutionContext = null;
        mDocumentContentBuilder.setHeaderContentProvider(this);
        mDocumentContentBuilder.setProtectedForeachHandler(this);
        if (mOclHandler != null && !mResolveStaticSections) {
            // A position-keeping reset reuses the wrapper created by handleOclDocumentStart and
            // only points it at the new builder.
            if (!keepPosition) {
                mOclHandlerWrapper = new OCLHandlerWrapper(mDocumentContentBuilder, mOclHandler);
            } else {
                mOclHandlerWrapper.setDocumentContentBuilder(mDocumentContentBuilder);
            }
        }
        mDocumentContentBuilder.initLoading(mDocument, configuration, globalSettings, mOclHandlerWrapper, mEditorFormat);
        if (keepPosition) {
            mDocumentContentBuilder.getState().setCurrentPosition(position);
        }
    }

    /**
     * Builds ".SET <variable>,<value>"; an empty value leaves a trailing comma.
     */
    private String formatSet(VariableName variable, String value) {
        return ".SET " + variable + "," + value;
    }

    /**
     * Restarts formatting for the next end-of-job run.
     *
     * @throws MTextFormatException for MTextFormatException during layout
     */
    private void startNextEojFormatting() throws MTextFormatException {
        // Restarts formatting for a pending end-of-job. When the print result is kept, the output
        // continues in a new forced section with a new builder at the same position. Otherwise the
        // document is cleared and rebuilt from the start, optionally seeded with the old variable
        // values. In both cases mState is then rewound to the builder position.
        boolean keepVariables = mNextEojFormattingData.isKeepVariables();
        boolean keepPrintResult = mNextEojFormattingData.isKeepPrintResult();
        if (mDebugger != null) {
            mDebugger.restartFormatting(mDebugContext, keepPrintResult);
        }
        if (mPositionsMap != null) {
            mPositionsMap.clear();
        }
        // save printer and mode for next run
        CommandList commands = mDocument.getCommands();
        // Printer and mode are read before anything is cleared, so the next run gets the same
        // values.
        String printerName = commands.valueOf(CommandList.VAR_PRINTER, mDocumentContentBuilder.currentPosition(), null);
        String mode = commands.valueOf(CommandList.VAR_MODE, mDocumentContentBuilder.currentPosition(), null);
        final IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
        if (keepPrintResult) {
            if (visitorHandler != null) {
                // Delayed variables are resolved before the section break, so the finished part
                // keeps its values.
                visitorHandler.forceResolveDelayedVariables();
            }
            try {
                // start next section
                appendLine(".SECTION BreakBefore=Forced PageNumberStart=1 header=none");
            } finally {
                if (visitorHandler != null) {
                    visitorHandler.flush();
                }
            }
            // The old builder is replaced after the section command, and continues at the same
            // position.
            resetDocumentContentBuilder(true);
            final DocumentSection currentSection = getBuilderState().getCurrentSection();
            if (currentSection != null) {
                // Removes the forced break and page number restart from the section's own
                // properties, so they are not carried on.
                PropertyValues props = currentSection.getProperties().clone();
                props.remove(DocumentSectionProperty.BREAK_BEFORE);
                props.remove(DocumentSectionProperty.PAGE_NUMBER_START);
                currentSection.resetProperties(props, false);
            }
            // Without keepVariables, every user variable and each of its additional targets is set
            // empty through temporary .SET lines. System fields and local variable values are left
            // out.
            if (!keepVariables) {
                // set last variable values to empty string since keepVariables is false
                ArrayList variables = commands.getLastValues(mDocument.getEndOffset());
                final int varcnt = variables.size();
                final boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
                getBuilderState().setInTemporaryCommands(true);
                try {
                    for (int i = 0; i < varcnt; i++) {
                        Field fld = (Field) variables.get(i);
                        if (!(fld instanceof SystemField) && !(fld instanceof LocalVariableValue)) {
                            mDocumentContentBuilder.appendLine(formatSet(fld.changesVariable(), ""));
                            VariableName[] additional = fld.getAdditionalTargetVariables(commands);
                            for (int k = 0; k < additional.length; k++) {
                                mDocumentContentBuilder.appendLine(formatSet(additional[k], ""));
                            }
                        }
                    }
                } finally {
                    getBuilderState().setInTemporaryCommands(inTemporaryCommands);
                }
            }
            // System fields for the new run, including the end-of-job counter.
            commands.createSystemFields(mDocumentContentBuilder.currentPosition(), mDocument, mEojCounter, printerName, mode, mFixedDate);
        } else {
            // Full restart: close the visitor's open elements first.
            flushCurrentSection(visitorHandler);
            // reset document, call SET commands and set system fields again
            ArrayList variables = null;
            ArrayList<String> values = null;
            // The protection mark is kept so it can be written again into the cleared document.
            ProtectionMarkStart proOn = mDocument.getDocumentProtectionMark();
            if (keepVariables) {
                variables = commands.getLastValues(mDocument.getEndOffset());
                values = new ArrayList<>();
                final int varcnt = variables.size();
                for (int i = 0; i < varcnt; i++) {
                    Field fld = (Field) variables.get(i);
                    if (!(fld instanceof SystemField) && !(fld instanceof LocalVariableValue)) {
                        // Each kept variable is snapshotted as a .SET line holding its value at
                        // the document end, for replay after the clear.
                        fld.resolveIndexedVariables(commands);
                        values.add(formatSet(fld.changesVariable(), fld.evaluate(commands, fld.getFieldName())));
                        VariableName[] additional = fld.getAdditionalTargetVariables(commands);
                        for (int k = 0; k < additional.length; k++) {
                            values.add(formatSet(additional[k], fld.evaluate(commands, additional[k].toMTextString())));
                        }
                    }
                }
            }
            // Ends only the page; the OCL document is restarted below.
            handleOclDocumentEnd(false);
            mDocument.clearContent(true);
            // Model reference keys start over with the new run.
            mHandledModelrefKeys.clear();
            mHandledModelrefKeysCount.clear();
            if (visitorHandler != null) {
                visitorHandler.reset();
                visitorHandler.startDocument(mDocument);
                visitorHandler.addPageBreakListener(this);
                visitorHandler.setNoteSource(this);
            }
            handleOclDocumentStart();
            // Initial content and system fields are set up again before the new builder is
            // created.
            mDocument.insertInitialContent(false);
            // set system fields again
            commands.setupSystemFields(mode, mEojCounter, printerName, mFixedDate);
            // The new builder starts at position 0 with a new OCL wrapper.
            resetDocumentContentBuilder(false);

            final boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
            getBuilderState().setInTemporaryCommands(true);
            try {
                // The protection mark and the saved .SET lines are replayed as temporary commands
                // at the start.
                if (proOn != null) {
                    mDocumentContentBuilder.appendLine(proOn.toMTextString());
                }
                if (values != null) {
                    final int varcnt = values.size();
                    for (int i = 0; i < varcnt; i++) {
                        String valueSet = values.get(i);
                        mDocumentContentBuilder.appendLine(valueSet);
                    }
                }
            } finally {
                getBuilderState().setInTemporaryCommands(inTemporaryCommands);
            }
        }
        try {
            // restart reading from last position
            mState.rewind(mDocumentContentBuilder.currentPosition());
        } catch (IOException e) {
            throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Appends END commands for an open table header, table footer, table and text frame, so the
     * visitor receives close events. It then handles the section attachment and ends the section,
     * ending it even if the attachment fails. Does nothing without a visitor.
     */
    private void flushCurrentSection(final IncrementalVisitorHandler visitorHandler) {
        if (visitorHandler != null) {
            final DocumentBuilderState builderState = (DocumentBuilderState) getBuilderState();
            // send events to close all open elements
            if (getTableHeaderFooterStack().isInsideTableHeader()) {
                appendLine(".TABLEHEADER END");
            }
            if (getTableHeaderFooterStack().isInsideTableFooter()) {
                appendLine(".TABLEFOOTER END");
            }
            if (builderState.isInsideTable()) {
                appendLine(".TABLE END");
            }
            if (builderState.isInsideTextFrame()) {
                appendLine(".TEXTFRAME END");
            }
            final DocumentSection section = builderState.getCurrentSection();
            if (section != null) {
                try {
                    builderState.handleSectionAttachment(section);
                } finally {
                    visitorHandler.endSection(section);
                }
            }
        }
    }

    /**
     * Callbacks from mCommandParser for the commands this reader handles. Each works directly on
     * the outer reader's fields: mState, the builder, the document and the collectors.
     */
    private class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

        /**
         * Logs the missing method and returns null.
         */
        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            Debug.message(method + " not implemented " + getClass().getSimpleName(), 3);
            return null;
        }

        /**
         * Mapping a model to itself removes its alias.
         */
        @Override
        public void handleAli(String originalModel, String replacementModel) throws MTextFormatException {
            if (originalModel.equals(replacementModel)) {
                mAliasMap.remove(originalModel);
            } else {
                mAliasMap.put(originalModel, replacementModel);
            }
        }

        /**
         * Changes the current section's page header or footer only when none exists or the new
         * definition differs. A named model is checked first; an empty name means removal. Outside
         * headers, a section with visible content is split, so the change starts at the new
         * section. Inside a header, the parent section is changed.
         */
        private void handleAbstractPageHeader(boolean isHeader, char[] lines, String modelName) throws MTextFormatException {
            AbstractDocumentBuilderState state = getBuilderState();
            DocumentSection section = state.getCurrentSection();
            AbstractPageHeader header;
            if (isHeader) {
                header = section.getPageHeader();
            } else {
                header = section.getPageFooter();
            }
            // Compares both the model name and the inline lines; equal definitions change nothing.
            boolean headerDiffers = (header != null) && !header.equals(modelName, lines);
            if ((header == null) || headerDiffers) {
                if ((modelName != null) && (modelName.length() > 0)) {
                    checkModelExists(modelName);
                }

                // A section break is inserted only when the section already has visible content;
                // otherwise the current section is reused.
                if (!mDocumentContentBuilder.isInsideHeaderFooter()) {
                    if (section.hasVisibleContent()) {
                        state.insertSectionBreak();
                    }
                    // changed section due to insertSectionBreak above
                    section = state.getCurrentSection();
                } else {
                    section = (DocumentSection) state.getCurrentSection().getParent();
                }

                if (isHeader) {
                    // A null model name means inline lines, an empty name removes the header, and
                    // any other name sets a model header.
                    if (modelName != null) {
                        if (modelName.length() == 0) {
                            section.removePageHeader(false);
                        } else {
                            section.setPageHeader(modelName);
                        }
                    } else {
                        section.setPageHeader(lines);
                    }
                    // The builder checks the header variables of all possible headers after every
                    // change.
                    mDocumentContentBuilder.checkHeaderVariables(section.getAllPosiblePageHeaders());
                } else {
                    if (modelName != null) {
                        if (modelName.length() == 0) {
                            section.removePageFooter();
                        } else {
                            section.setPageFooter(modelName);
                        }
                    } else {
                        section.setPageFooter(lines);
                    }
                    mDocumentContentBuilder.checkHeaderVariables(section.getAllPosiblePageFooters());
                }
            }
        }

        /**
         * Start opens line collection. End takes the collected lines and defines the page footer
         * from them.
         */
        @Override
        public void handleBotInline(boolean start) throws MTextFormatException {
            mTopBotStack.setInsideBot(start);
            if (!start) {
                char[] lines = mTopBotStack.getBotLines();
                handleAbstractPageHeader(false, lines, null);
            }
        }

        @Override
        public void handleBotModel(String modelName) throws MTextFormatException {
            handleAbstractPageHeader(false, null, modelName);
        }

        /**
         * Stores the exit model; parseCommand then also keeps the command line in the definition.
         */
        @Override
        public void handleBotExit(String modelName) throws MTextFormatException {
            mExitModel = modelName;
        }

        /**
         * Switching interpretation off also appends a fixed font command and ".EST 1", so the raw
         * lines that follow use that font.
         */
        @Override
        public void handleCom(boolean value) throws MTextFormatException {
            mInterpretCommands = value;
            if (!value) {
                mDocumentContentBuilder.appendLine(".FON COURIER,12,ON,77,120,F0");
                mDocumentContentBuilder.appendLine(".EST 1");
            }
        }

        private NumericConditionEvaluationException newNumericConditionEvaluationException(String operand, String lvalue) {
            return new NumericConditionEvaluationException(
                    MessageFormat.format("Numeric Condition evaluation failed. Expression {0} is not numeric, its value is {1}.", operand.toString(), lvalue),
                    MessageFormat.format(Localizator.getMessage("NUMERIC_CONDITION_EVALUATION_FAILED"), operand, lvalue));
        }

        /**
         * Compares a variable with a value, then applies the result. Idents 5, 42, 63 and 65
         * compare strings with compareTo, while 6, 43 and 66 compare numbers resolved by the
         * builder. Example: "10" against "9" is less as strings but greater as numbers.
         */
        @Override
        public void handleCondition(MTextCommand command, VariableName variable, ComparisionType comparision, String value) throws MTextFormatException {
            String variableValue = mDocumentContentBuilder.resolveVariable(variable);
            String originalValue = value;
            value = resolveVariables(command, value);
            int compareResult;
            // The command's ident selects the kind of comparison; an ident outside both groups
            // goes to notImplemented.
            switch (command.getIdent()) {
                case 5:
                case 42:
                case 63:
                case 65:
                    // STRING comparison
                    compareResult = variableValue.compareTo(value);
                    break;
                case 6:
                case 43:
                case 66:
                    // NUMERIC comparison
                    MTextNumber varNum;
                    try {
                        varNum = mDocumentContentBuilder.resolveNumber(variableValue);
                    } catch (NumberFormatException e) {
                        throw newNumericConditionEvaluationException(variable.getName(), variableValue);
                    }
                    MTextNumber valueNum;
                    try {
                        valueNum = mDocumentContentBuilder.resolveNumber(value);
                    } catch (NumberFormatException e) {
                        throw newNumericConditionEvaluationException(originalValue, value);
                    }
                    compareResult = varNum.compareTo(valueNum);
                    break;
                default:
                    throw notImplemented(command, "handleCondition");
            }
            boolean result;
            // Comparison idents 0 to 7 map to equal, not equal, less, less or equal, greater and
            // greater or equal; idents 3 and 6 both mean less or equal, and 5 and 7 both mean
            // greater or equal.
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
                case 3:
                case 6:
                    result = compareResult <= 0;
                    break;
                case 4:
                    result = compareResult > 0;
                    break;
                case 5:
                case 7:
                    result = compareResult >= 0;
                    break;
                default:
                    throw notImplemented(command, "handleCondition(" + comparision.toString() + ")");

            }
            // Idents 5 and 6 AND into the open condition, 42 and 43 open an if section, 63 opens
            // one with the result negated, and 65 and 66 OR into the open condition.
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
                    // start if section with the negated result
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
     * Sets mIgnoreConditional when any section index is both switched on and marked ignored, and
     * clears it otherwise.
     */
    private void updateConState()
    {
      mIgnoreConditional = false;
      for (int i=0; i<mConOn.length; i++)
      {
        if (mConOn[i] && mConIgn[i])
        {
          mIgnoreConditional = true;
          return;
        }
      }
    }

    /**
     * Sections are numbered 1 to 9 and stored at index section-1. Example: section 10 gives index
     * 9, which raises an invalid parameter error with the allowed range.
     */
    @Override
    public void handleConInclude(int section, boolean include)
      throws MTextFormatException
    {
      int index = section - 1;
      if (index < 0 || index >= mConIgn.length)
        throw invalidParameter(MTextCommand.CON, ".CON" + section + (include ? "INC" : "IGN"),
          Integer.toString(section), 6, ParserToken.createRangeValue(0, mConIgn.length));

      // Excluding a section marks it ignored; the combined flag is recomputed right away.
      mConIgn[index] = !include;
      updateConState();
    }

    /**
     * Switches a section on or off, with the same range check as handleConInclude.
     */
    @Override
    public void handleConSection(int section, boolean start) throws MTextFormatException
    {
      int index = section - 1;
      if (index < 0 || index >= mConIgn.length)
        throw invalidParameter(MTextCommand.CON, ".CON" + section + (start ? "ON" : "OFF"),
          Integer.toString(section), 6, ParserToken.createRangeValue(0, mConIgn.length));

      mConOn[index] = start;
      updateConState();
    }

    /**
     * A missing level defaults to INFO. The message is logged, and also sent to the debugger, if
     * any, with the current source location.
     */
    @Override
    public void handleDebug(IDebugger.MessageLevel level, String message) throws MTextFormatException
    {
      if (level == null)
        level = IDebugger.MessageLevel.INFO;
      Debug.message(message, level.getLogLevel());
      if (mDebugger != null)
        mDebugger.writeMessage(level, message);
    }

    @Override
    public void handleEls()
    {
      mState.startElseSection();
    }

    /**
     * Closes the innermost condition section; closing may insert characters, so the position is
     * advanced. It then pops the protected foreach stack when that section was its top, and stops
     * recording once the stack is empty. Finally it switches foreach protection off when the
     * closed level matches the level at which it was switched on.
     */
    @Override
    public void handleEnd()
    {
      try
      {
        CurrentLogicState.Condition currentCondition = mState.getCurrentCondition();
        AbstractDocumentBuilderState builderState = mDocumentContentBuilder.getState();
        // Returns the number of characters inserted by the closing, added to the builder position
        // below.
        int addedChars = mState.closeIfSection(mDocumentContentBuilder.currentPosition(), mDocument.getCommandFactory(), builderState.getCurrentFont());
        if (addedChars > 0)
          builderState.incCurrentPosition(addedChars);

        // The condition must have been the foreach's own and must no longer be current, i.e. this
        // END closed it.
        if (mForeachContent != null && currentCondition != null)
        {
          if (currentCondition.equals(getCurrentForeachCondition()) &&
              !currentCondition.equals(mState.getCurrentCondition()))
          {
            mForeachConditionStack.pop();
            if (mForeachConditionStack.isEmpty())
            {
              mForeachContent = null;
              mForeachLevel = 0;
            }
          }
        }

        // Protection ends only outside models and at the nesting level where handleForeach
        // switched it on.
        if (!builderState.isInModel() && mDocumentContentBuilder.isProtectForeach() &&
          mProtectForeachLevel == mState.getCurrentConditionNestingLevel())
        {
          mDocumentContentBuilder.protectForeach(false);
        }
      }
      catch (IOException ioe)
      {
        throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ioe.getMessage(), ioe.getLocalizedMessage(), ioe);
      }
    }

    /**
     * In header content (level type 3) the rest of that content is skipped. Elsewhere the current
     * level is left, and at first level, where prevLevel returns false, the rest of the main
     * content is skipped.
     */
    @Override
    public void handleEoj() throws MTextFormatException
    {
      if (mState.getLevelType() == 3)
      {
        mState.getCurrentContent().fastForward();
      }
      else if (!prevLevel())
      {
        mState.getCurrentContent().fastForward();
      }
    }

    /**
     * Remembers the restart options and ends the current content. The restart itself runs when the
     * first-level content has been fully read. The 11th end-of-job aborts with an error.
     */
    @Override
    public void handleEoj(boolean keepVariables, boolean keepPrintResult) throws MTextFormatException
    {
      mEojCounter++;
      if (mEojCounter > 10)
      {
        throw new MTextFormatLoadingAbortedException(true, "Too many .EOJ levels",
          Localizator.getMessage("ERROR_TOO_MANY_EOJ_LEVELS"));
      }

      mNextEojFormattingData = new EojFormattingData(keepVariables, keepPrintResult);
      handleEoj();
    }

    /**
     * In the editor all levels are closed and reading continues at first level. Otherwise
     * formatting aborts without the error flag.
     */
    @Override
    public void handleEojAll() throws MTextFormatException
    {
      if (isEditorFormat())
      {
        topLevel();
      }
      else
      {
        String message = Localizator.getMessage("FORMATTING_ABORTED_ALL");
        throw new MTextFormatLoadingAbortedException(false, "Formatting aborted through .EOJ ALL", message);
      }
    }

    @Override
    public void handleEojExplain() throws MTextFormatException
    {
    }

    /**
     * Aborts formatting. For the error variant the model error handling runs first, which in
     * dialog mode only records the error. The abort is thrown in both cases.
     */
    @Override
    public void handleEojPrint(boolean printError) throws MTextFormatException
    {
      String message;
      String localizedMessage;
      if (printError)
      {
        message = "Formatting aborted through .EOJ ERRPRINT";
        localizedMessage = Localizator.getMessage("FORMATTING_ABORTED_ERROR");
      }
      else
      {
        message = "Formatting aborted through .EOJ EXPRINT";
        localizedMessage = Localizator.getMessage("FORMATTING_ABORTED_EXIT");
      }
      MTextFormatException err = new MTextFormatLoadingAbortedException(printError, message, localizedMessage);
      if (printError)
        handleModelError(err, null, null, ModelErrorType.NO_ERROR);
      throw err;
    }

    /**
     * Jumps to a label in the current content. A known label is jumped to at once and conditions
     * are rewound to its line. Otherwise the reader reads ahead, counting blocks it skips, until
     * the label is defined. If it never appears, reading simply stops at the end of the content.
     */
    @Override
    public void handleGot(String label) throws MTextFormatException
    {
      try
      {
        DocumentContent content = mState.getCurrentContent();
        // gotoLabel returns false when the label has not been read yet.
        if (content.gotoLabel(label))
        {
          mState.rewindConditions(content.getCurrentLineNumber());
        }
        else
        {
          // Read ahead until the label is known, keeping track of skipped nested blocks
          String line;
          // Only the label's line and block balance matter while reading ahead; text lines are
          // skipped.
          boolean loop = true;
          int skippedIfs = 0;
          while (loop && (line = content.readLine()) != null)
          {
            MTextCommand command = MTextCommand.getCommand(line);
            switch (command.getIdent())
            {
              // Ident 25 closes a skipped block when one is counted. With none counted it is
              // parsed, so it closes a block opened before the jump.
              case 25:
                if (skippedIfs > 0)
                  skippedIfs--;
                else
                  parseCommand(command, line);
                break;

              // Idents 42, 43, 63, 128 and 146 open blocks that are skipped while reading ahead.
              case 42:
              case 43:
              case 63:
              case 128:
              case 146:
                skippedIfs++;
                break;

              // Each label definition is parsed, so the label becomes known, then the jump is
              // tried again.
              case 47:
                parseCommand(command, line);
                if (content.gotoLabel(label))
                  loop = false;
                break;

              default:
                break;
            }
          }
        }
      }
      catch (IOException ioe)
      {
        throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ioe.getMessage(), ioe.getLocalizedMessage(), ioe);
      }
    }

    /**
     * Checks the variable's current value against the check type; a failed check is handled as a
     * model error.
     */
    @Override
    public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, checkType, mDocumentContentBuilder.currentPosition(),
        mDocumentContentBuilder.getConfiguration());
      if (err != null)
        handleModelError(err, variable, null, checkType);
    }

    @Override
    public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableDateFormatValue(variable, value, format, mDocumentContentBuilder.currentPosition(),
          mDocumentContentBuilder.getConfiguration());
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.DATE_FORMAT_ERROR);
    }

    @Override
    public void handleChkLength(VariableName variable, int maxLen)
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, maxLen);
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.MAX_LENGTH_ERROR);
    }

    /**
     * Writes "ERROR: " plus the message between two ".SPC 0" lines, with '*' escaped so it is not
     * read as a variable. Nothing is written when the document has an error model.
     */
    private void appendErrorMessage(String errMessage) throws MTextFormatException
    {
      /*
       * Append the error message only if the document has no error model.
       */
      if (getBuilderState().hasErrorModel())
        return;

      mDocumentContentBuilder.appendLine(".SPC 0"); //$NON-NLS-1$
      // '$' is not escaped here, only '*'.
      StringBuffer line = new StringBuffer("ERROR: ");  //$NON-NLS-1$
      for (int i=0; i<errMessage.length(); i++)
      {
        char ch = errMessage.charAt(i);
        switch (ch)
        {
          case '*':
            line.append("<A2A>");
            break;

          default:
            line.append(ch);
            break;
        }
      }

      mDocumentContentBuilder.appendLine(line.toString());
      mDocumentContentBuilder.appendLine(".SPC 0");  //$NON-NLS-1$
    }

    /**
     * On nested levels, when model errors are not thrown, the error is collected for the dialog,
     * passed to the builder as a ModelError and sent to the debugger; the method then returns.
     * Otherwise, when throwing, the message is also written into the document first, and the error
     * is thrown.
     */
    private void handleModelError(MTextFormatException err, VariableName targetVariable,
      DataModelNodeInstance nodeInstance, ModelErrorType type)
      throws MTextFormatException
    {
      // At first level, or in throwing mode, this branch is skipped and the error is always
      // thrown.
      if (!mThrowModelErrors && !mState.isFirstLevel())
      {
        if (mDialogErrors == null)
          mDialogErrors = new ErrorList(new ArrayList<MTextFormatException>());
        mDialogErrors.add(err);
        mDocumentContentBuilder.handleModelError(
          new ModelError(targetVariable, nodeInstance, type, err.getLocalizedMessage()));
        if (mDebugger != null)
        {
          err.setDocumentStackTrace(mState.getStackTrace());
          mDebugger.handleError(mDebugContext, err);
        }
        return;
      }

      if (mThrowModelErrors)
        appendErrorMessage(err.getLocalizedMessage());

      throw err;
    }

    @Override
    public void handleChkValues(VariableName variable, String[] allowedValues)
      throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, allowedValues);
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.VALUE_ERROR);
    }

    /**
     * Loads an include document relative to the document base with the current include password; a
     * wrong password becomes InvalidIncludeDocumentPassword.
     */
    private IDocumentResource getIncludeDocumentContent(String documentName) throws MTextFormatException
    {
      try
      {
        return (IDocumentResource) mProvider.loadResource(mDocument.getBase(), DocumentName.fromPath(documentName),
          ResourceType.INCLUDE_DOCUMENT, mCurrentIncludePassword);
      }
      catch (InvalidResoucePasswordException irp)
      {
        throw new InvalidIncludeDocumentPassword(irp.getMessage(), irp.getLocalizedMessage(), irp, documentName);
      }
      catch (ResourceNotFoundException rnfe)
      {
        throw new MTextFormatResourceNotFoundException(rnfe.getMessage(), rnfe.getLocalizedMessage(), rnfe, documentName);
      }
      catch (ProviderException pe)
      {
        throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, pe.getMessage(), pe.getLocalizedMessage());
      }
      catch (InvalidFolderNameException ifne)
      {
        throw new MTextFormatResourceNotFoundException(ifne.getMessage(), ifne.getLocalizedMessage(), ifne, documentName);
      }
    }

    /**
     * Pushes the include as a new level. With resolve requested it uses type 4 and does not mark
     * the include in the builder. Otherwise it uses type 2, and the builder marks the start;
     * prevLevel ends the include for that type.
     */
    @Override
    public void handleInc(String documentName, Boolean resolve) throws MTextFormatException
    {
      IDocumentResource docContent = getIncludeDocumentContent(documentName);

      try
      {
        // A null resolve flag counts as false.
        boolean doResolve = resolve != null && resolve;
        if (doResolve)
          mContainsIncResolve = true;
        mState.nextLevel(mDocumentContentBuilder.currentPosition(), new DocumentContent(documentName,
          docContent.getTextContent(), mMaxIterationCount),
          doResolve ? 4 : 2);
        if (!doResolve)
          mDocumentContentBuilder.startIncludedDocument(documentName, docContent.getDescription(), mCurrentIncludePassword);
      }
      catch (IOException ioe)
      {
        throw unexpectedException(ioe);
      }
    }

    /**
     * Leaves format exceptions as they are and wraps any other exception as UNKNOWN.
     */
    private MTextFormatException unexpectedException(Exception e)
    {
      if (e instanceof MTextFormatException)
        return (MTextFormatException) e;

      return new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(),
        e.getLocalizedMessage(), e);
    }

    /**
     * Records the label at the current line of the current content, so handleGot can jump back to
     * it.
     */
    @Override
    public void handleLab(String label)
    {
      mState.getCurrentContent().setLabel(label);
    }

    /**
     * Outside first level, adjusts the builder's number of local variables at the current
     * position.
     */
    @Override
    public void handleLoc(VariableName loc) throws MTextFormatException
    {
      if (!mState.isFirstLevel())
        mDocumentContentBuilder.adjustLocalVariablesNumber(mDocumentContentBuilder.currentPosition(), loc.getNumericName());
    }

    @Override
    public void handleMax(VariableName max) throws MTextFormatException
    {
      if (!mState.isFirstLevel())
        mDocumentContentBuilder.adjustLocalVariablesNumber(mDocumentContentBuilder.currentPosition(), max.getNumericName());
    }

    /**
     * Wraps the .MSG text as a model message error for the target variable.
     */
    @Override
    public void handleMsg(VariableName targetVariable, String message) throws MTextFormatException
    {
      MTextFormatException err = new MTextFormatInvalidVariableValue(MTextFormattingErrorType.MODEL_MESSAGE, targetVariable,
        "Error from .MSG: " + message, Localizator.formatMessage("MSG_ERROR_MESSAGE", new String[] {message}));
      handleModelError(err, targetVariable, null, ModelErrorType.MSG_ERROR);
    }

    @Override
    public void handleModelBrowser()
    {
    }

    @Override
    public void handleDbBrowser(boolean truncateVariables) throws MTextFormatException
    {
    }

    /**
     * Runs an external program with the numbered variables valid at the current position; its
     * results come back as local variables through LocalVariableFactory. An I/O failure becomes a
     * program error with return code -1.
     */
    @Override
    public void handlePgm(String program, String arguments, boolean defaultArguments, boolean truncateVariables)
      throws MTextFormatException
    {
      try
      {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        DocumentUserInformation documentUser = mDocument.getDocumentUser();
        String encoding = configuration.getLocalEncoding();
        EditHash runtimeData = new EditHash(configuration.getTextWork(),
          encoding, documentUser.getLoginName());
        LocalVariableFactory localVarFactory = new LocalVariableFactory(mDocumentContentBuilder);
        PgmExecutionHelper pgmExecutionHelper = new PgmExecutionHelper();
        AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
        ProgramExecutionResult result =
          pgmExecutionHelper.executePgm(runtimeData, localVarFactory, program,
            arguments, defaultArguments,
            mDocument.getCommands().getNumberedVariables(state.getCurrentPosition(),
              state.getCurrentPart()), encoding, mDocument.getName().getName(), truncateVariables);
        handleProgramResult(result);
      }
      catch (IOException ioe)
      {
        MTextFormatProgramExecutionException err = new MTextFormatProgramExecutionException(-1,
          ioe.getMessage(), null);
        err.initCause(ioe);
        throw err;
      }
    }

    /**
     * A non-zero return code is an error; without a message the text becomes e.g. "Program
     * execution failed. rc=3", and the error variable is raised to at least 1. A zero code with a
     * message is also an error.
     */
    private void handleProgramResult(ProgramExecutionResult result)
    {
      String msg = result.getErrorMessage();

      if (result.getReturnCode() != 0)
      {
        if (msg == null || msg.length() == 0)
          msg = MessageFormat.format("Program execution failed. rc={0}", result.getReturnCode());

        int errVariable = result.getErrorVariable();
        if (errVariable < 1)
          errVariable = 1;

        throw new MTextFormatProgramExecutionException(result.getReturnCode(), msg, VariableName.newVariableName(errVariable));
      }

      // Here the error variable is used as given, without the minimum of 1.
      if (msg != null && msg.length() > 0)
        throw new MTextFormatProgramExecutionException(result.getReturnCode(), msg, VariableName.newVariableName(result.getErrorVariable()));
    }

    @Override
    public void handlePgmRemote(String program, String args, boolean truncateVariables) throws MTextFormatException
    {
      handlePgm(program, args, true, truncateVariables);
    }
    
    /**
     * Like handlePgm, using executePgmHost, always with variable truncation on.
     */
    @Override
    public void handlePgmHost( String program, String arguments ) throws MTextFormatException {
      try {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        DocumentUserInformation user = 
            mDocument.getDocumentUser();
        String encoding = configuration.getLocalEncoding();
        EditHash editHash = new EditHash( configuration.getTextWork(), encoding, user.getLoginName() );
        LocalVariableFactory factory = new LocalVariableFactory( mDocumentContentBuilder );
        PgmExecutionHelper helper = new PgmExecutionHelper();
        
        AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
        
        ProgramExecutionResult result = helper.executePgmHost( editHash, factory, program, 
            arguments, 
            mDocument.getCommands().getNumberedVariables(state.getCurrentPosition(), state.getCurrentPart()), 
            encoding, mDocument.getName().getName(), true );
        handleProgramResult( result );
      } 
      catch ( IOException e ) {
        MTextFormatProgramExecutionException ex = 
            new MTextFormatProgramExecutionException(-1, e.getMessage(), null );
        ex.initCause( e );
        throw ex;
      }
    }
    
    /**
     * Loads the class through the document's base class loader and runs it with the shared script
     * context, the document user and the split arguments. An error result becomes a script
     * execution model error on the focus variable. Load and run failures become format errors.
     */
    @Override
    public void handlePgmJava( String className, String arguments ) throws MTextFormatException {
      ClassLoader classLoader = this.getClass().getClassLoader();
      try {
        IDocumentScript script = MTextFormattingDocumentReader.getDocumentScriptInstance( className, 
            mProvider, mDocument, classLoader );
        ExecutionResult result;
        try {
          // A missing apostrophe is reported at className.length() + 10, since ".PGM JAVA " has 10
          // characters: for class "Foo" that is index 13, just after the class name.
          result = script.executeFormatting( MTextFormattingDocumentReader.this.getScriptExecutionContext(), 
              new ScriptDocumentUser( mDocument.getDocumentUser() ),
              EditSet.splitArguments( arguments ) );
        }
        catch (EditSet.MissingAposException e) {
          // the error is reported for the whole command line
          throw new MissingAposException( MTextCommand.PGM, 
              className.length() + 10, 
              ".PGM JAVA "+className+" "+arguments);
        }
        // Only an error result matters; a null result counts as success.
        if ( result != null && result.isError() ) {
          String focusVariable = result.getFocusVariable();
          VariableName variableName = focusVariable == null ? 
              null : VariableName.newVariableName( focusVariable, null );
          MTextFormatException err = 
              new MTextFormatProgramExecutionException( result.getReturnCode(), result.getErrorMessage(),
                                                        variableName );
          Debug.message( "PGM JAVA "+className+" reported an error. '"+result.getErrorMessage()+"'", 4 );
          handleModelError( // MTextFormatException exception
                          err, 
                          // VariableName targetVariable
                          variableName, 
                          // DataModelNodeInstance nodeInstance
                          null, // no specific node instance available to report error
                          // ModelErrorType errorType
                          ModelErrorType.SCRIPT_EXECUTION_ERROR
                          );
        }
      }
      catch (NoClassDefFoundError e) {
        // NoClassDefFoundError and ClassNotFoundException both become PGM_JAVA_CLASS_NOT_FOUND
        // with the same message.
        Object[] msgParams = new Object[] {className};
        String error = MessageFormat.format( "Class \"{0}\" not found.", msgParams );
        String localizedError = Localizator.formatMessage( "PGM_JAVA_CLASS_NOT_FOUND", msgParams );
        Debug.message( "PGM JAVA "+className+" could not be found. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PGM_JAVA_CLASS_NOT_FOUND, 
                                        error, localizedError, e );
      }
      catch ( ClassNotFoundException e ) {
        Object[] msgParams = new Object[] {className};
        String error = MessageFormat.format( "Class \"{0}\" not found.", msgParams );
        String localizedError = Localizator.formatMessage( "PGM_JAVA_CLASS_NOT_FOUND", msgParams );
        Debug.message( "PGM JAVA "+className+" could not be found. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PGM_JAVA_CLASS_NOT_FOUND, 
                                        error, localizedError, e );
      }
      catch ( InstantiationException e ) {
        Debug.message( "PGM JAVA "+className+" could not be instantiated. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( IllegalAccessException e ) {
        Debug.message( "PGM JAVA "+className+" could not be accessed. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( ScriptExecutionException e ) {
        Debug.message( "PGM JAVA "+className+" could not be executed. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PROGRAM_EXECUTION_FAILED, 
                                        e.getMessage(), e.getLocalizedMessage(), e );
      }
      catch ( IOException e ) {
        Debug.message( "PGM JAVA "+className+" has thrown an IOException. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( RuntimeException e ) {
        Debug.message( "PGM JAVA "+className+" has thrown a RuntimeException. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
    }

    /**
     * Handler method for the PUT command for writing out the content of the given stack.
     * 
     * @param stackNr  Indicates the stack [0 .. nnn] to output.
     * @param clean    Set to <code>true</code> to clear the stack after handling.
     * 
     * @throws MTextFormatException In case a formatting error occurs.
     */
    @Override
    public void handlePut( int stackNr, boolean clean ) throws MTextFormatException {
      // Ends the current paragraph so the stack content starts in a new one, then replays each
      // line through checkedAppendLine. Errors in a replayed line are reported and do not stop the
      // replay. With clean the stack is cleared.
      mDocumentContentBuilder.endCurrentParagraph();
      ArrayList lines = mStacks.getStack( stackNr, clean );
      if (lines != null) {
        for (int i = 0, cnt = lines.size(); i < cnt; i++) {
          String line = (String) lines.get(i);
          // Lines were resolved when stacked, so the stored values are replayed.
          MTextFormattingDocumentReader.this.checkedAppendLine( line );
        }
        mDocumentContentBuilder.endCurrentParagraph();
      }
    }

    /**
     * Applies to every later include until changed.
     */
    @Override
    public void handlePwi( String password ) throws MTextFormatException {
      mCurrentIncludePassword = password;
    }
    
    
    
    /**
     * Method to handle the STK command for activation of the given stack number.
     */
    @Override
    public void handleStk( int stackNr ) throws MTextFormatException {
      // in case we are within a paragraph where the text stack is put write out the current text
      // before activating the stack otherwise the content of the stack would be put before the text.
      AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
      Paragraph currentParagraph = builderState.getCurrentParagraph();
      if ((currentParagraph.isExplicit() || !currentParagraph.isInvisibleParagraph())) {
        mDocumentContentBuilder.endCurrentParagraph();        
        mDocumentContentBuilder.autoStartParagraph( 
                                              builderState.getNextTextAlign(), 
                                              true, 
                                              builderState.getNextTextKeepMargins() );
      }
      
      // Activates the stack and records whether it was started at first level; appendLine uses
      // that in the editor.
      mStacks.activateStack( stackNr );
      mStkInDocument = mState.isFirstLevel();
    }
    
    /**
     * Method to handle the STKCLR command for deactivating and clearing the text stacks.
     */
    @Override
    public void handleStkClr() throws MTextFormatException {
      mStacks.clearStacks();
    }

    /**
     * Handler method to accept the command STKEND for deactivating stack definitions.
     */
    @Override
    public void handleStkEnd() throws MTextFormatException {
      mStacks.closeStack();
    }
    
    /**
     * Handler method for the TOP command for definition of the page header.
     * @param start Set to <code>true</code> to start, <code>false</code> to end the top
     *              part.
     * @throws MTextFormatException In case a formatting error occurs.
     */
    @Override
    public void handleTopInline( boolean start ) throws MTextFormatException {
      // Start opens line collection. End defines the page header from the collected lines.
      mTopBotStack.setInsideTop( start );
      // when closing we are writing out the definition lines
      if ( !start ) {
        char[] lines = mTopBotStack.getTopLines();
        
        handleAbstractPageHeader(true, lines, null);
      }
    }

    /**
     * Handler method for the TOP command with "EXIT" argument to define the exit model.
     * @param modelName Name of the exit model.
     * @throws MTextFormatException In case of unknown model name.
     */
    @Override
    public void handleTopExit( String modelName )
      throws MTextFormatException
    {
      // The model is checked before it is stored, so a missing model fails at this command.
      MTextFormattingDocumentReader.this.checkModelExists( modelName );
      mExitModel = modelName;
    }
    
    /**
     * Handler method for the TOP command with "MODEL" argument to define the model used
     * for the page header.
     * @param modelName Model name used for the page header.
     * @throws MTextFormatException In case of unknown model name.
     */
    @Override
    public void handleTopModel( String modelName )
      throws MTextFormatException
    {
      handleAbstractPageHeader(true, null, modelName);
    }

    @Override
    public String resolveVariables( MTextCommand command, String line ) throws MTextFormatException {
      return mDocumentContentBuilder.resolveVariables(command, line);
    }

    /**
     * Handler method for the FWD ON command used within a model defintion for handling
     * result variables (--> full control of the resulting statements!).
     * It only has an effect while a model is being resolved.
     * @throws MTextFormatException In case of errors during output.
     */
    @Override
    public void handleFwdOn() throws MTextFormatException {
      // Only while a model is being resolved: the commands that follow are hidden from the output
      // and marked temporary, until .FWD $var outputs specific values.
      AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
      if (builderState.isResolvingModel()) {
        // suppress the output of the following commands
        builderState.setIgnoreCommandsInOutput( true );  
        builderState.setInTemporaryCommands( true );
      }
    }
    
    /**
     * Handler method for the FWD $varname command used within a model definition for handling
     * result variables (--> full control of the resulting statements!).
     * While a model is being resolved a .SET command with the current value of the variable
     * is output; otherwise the command has no effect.
     * 
     * @param targetVariable The MTEXT variable to be resolved for output as .SET statement.
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleFwdVariable( VariableName targetVariable ) throws MTextFormatException {
    
      // While resolving a model, outputs a .SET with the variable's resolved name and its current
      // value. Output is enabled just for that line, then the previous state is restored.
      // Otherwise nothing happens.
      if ( mDocumentContentBuilder.getState().isResolvingModel() ) {
        AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
        // get current state of command passing
        boolean ignoreCommands = builderState.isIgnoreCommandsInOutput();
        boolean inTemporaryCommands = builderState.isInTemporaryCommands();
        // activate the output of the .SET line
        builderState.setIgnoreCommandsInOutput( false );  
        builderState.setInTemporaryCommands( false );
        
        // The value is read at the builder's current position, so it reflects all commands before
        // this line.
        int currentPosition = mDocumentContentBuilder.currentPosition();
        CommandList commands = mDocument.getCommands();
        String commandLine = ".SET " 
                             + targetVariable.getResolvedName( commands, currentPosition, null, false ) 
                             + "," 
                             + commands.valueOf( targetVariable, currentPosition, null );
        MTextFormattingDocumentReader.this.appendLine( commandLine );   
        // restore old command output state
        mDocument.getCommandFactory().setIgnoreCommandsInOutput( ignoreCommands );  
        builderState.setInTemporaryCommands( inTemporaryCommands );
      }
    }
    
    /**
     * Handler method for the .BASE command used within a document definition.
     * This method may set the value for the base folder in case the following 
     * conditions are full-filled:
     * <ul>
     *   <li>It is called outside a model instance definition
     *   <li>The base is not yet defined in the document
     * </ul>
     * @param base  The {@link FolderName} denoting the base folder to be set.
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleBase( FolderName base ) throws MTextFormatException {
      // The first .BASE outside a model wins; later ones change nothing. A base field is created
      // at the current position.
      if ( !MTextFormattingDocumentReader.this.getBuilderState().isInModel() && !mDocument.isBaseSet() ) {
        mDocument.setBase( base );
        CommandList commands = mDocument.getCommands();
        // create base field 
        commands.createBaseField(MTextFormattingDocumentReader.this.getBuilderState().getCurrentPosition(), base);
      }
    }
    
    /**
     * Handler method for the .FRAGMENT command used within a document definition.
     * This method may set the value for the fragment name in case the following 
     * conditions are full-filled:
     * <ul>
     *   <li>It is called outside a model instance definition
     *   <li>The fragment name is not yet defined in the document
     * </ul>
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleFragment( ArrayList<String> fragments ) throws MTextFormatException {
      // Applies only outside models and only once: the defining line and fragment list are stored,
      // and a base field with the existing base is created.
      if ( !MTextFormattingDocumentReader.this.getBuilderState().isInModel() && !mDocument.isFragmentSet() ) {
        mDocument.setFragmentDef(mState.getCurrentLine());
        mDocument.setFragments( fragments );
        CommandList commands = mDocument.getCommands();
        // create base field
        commands.createBaseField(MTextFormattingDocumentReader.this.getBuilderState().getCurrentPosition(), mDocument.getBase());
      }
    }
    
    /**
     * Maps the six document event properties to JsEvents, casting each value to String. Unknown
     * keys are logged. A FormObj is added only when at least one event was found.
     */
    @Override
    public void handleForm( Map<FormFieldProperty, Object> properties ) {
      HashMap<EEventType, JsEvent> events = new HashMap<>();
      for (Map.Entry<FormFieldProperty, Object> event : properties.entrySet()) {
        if (event.getKey().equals(FormFieldProperty.ONLOAD)) {
          events.put(EEventType.ON_LOAD, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFORESAVE)) {
          events.put(EEventType.ON_BEFORE_SAVE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONAFTERSAVE)) {
          events.put(EEventType.ON_AFTER_SAVE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFORECLOSE)) {
          events.put(EEventType.ON_BEFORE_CLOSE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFOREPRINT)) {
          events.put(EEventType.ON_BEFORE_PRINT, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONAFTERPRINT)) {
          events.put(EEventType.ON_AFTER_PRINT, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        Debug.message( String.format( "event '%s' unknown", event.getKey().toString() ), 3 );
      }

      if (!events.isEmpty()) {
        mDocument.getJsEvents().add( new FormObj( events ));
      }
    }
    
    /**
     * In an ignored branch the condition is not evaluated and a false section is opened. The
     * finally block opens a section even if evaluation throws, so a later END still has a section
     * to close.
     */
    @Override
    public void handleIf( Condition condition ) throws MTextFormatException {
      boolean result = false;
      try {
        if ( !mState.isIgnoreInput() ) {
          int position = mDocumentContentBuilder.currentPosition();
          AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition( position );
          result = condition.evaluate( mDocumentContentBuilder.getConfiguration(), 
                                       mDocument.getVariableValues(), parent, position );
        }
      }
      finally {
        mState.startIfSection( result, true, MessageFormat.format("If {0}", condition) );
      }
    }

    /**
     * Same as handleIf, opening a while section.
     */
    @Override
    public void handleWhile( Condition condition ) throws MTextFormatException {
      boolean result = false;
      try {
        if ( !mState.isIgnoreInput() ) {
          int position = mDocumentContentBuilder.currentPosition();
          AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition( position );
          result = condition.evaluate( mDocumentContentBuilder.getConfiguration(), 
                                       mDocument.getVariableValues(), parent, position );
        }
      }
      finally {
        mState.startWhileSection( result, MessageFormat.format("While {0}", condition) );
      }
    }


    
    
    /**
     * Opens a with section at the current position and advances the position by the characters it
     * inserted.
     */
    @Override
    public void handleWith( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      // The returned paragraph is not used.
      mDocumentContentBuilder.getState().getCurrentParagraph();
      int added = mState.startWithSection( mDocumentContentBuilder.currentPosition(), 
                                            mDocument.getCommandFactory(),
                                            mDocumentContentBuilder.getState().getCurrentFont(),
                                            provider, loopVariable,
                                            MessageFormat.format("With {0} as {1}", provider, loopVariable) );
      
      mDocumentContentBuilder.getState().incCurrentPosition( added );
    }

    
    
    
    /**
     * Opens a foreach section. In the editor at document level, when a serial definition exists,
     * it switches foreach protection on and remembers the nesting level. A foreach inside a
     * protected section outside models is kept as protected content. The first one inserts an
     * INLINE command holding its line and starts recording lines into it at this level.
     */
    @Override
    public void handleForeach( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
      state.getCurrentParagraph();
      
      // If in editor format mode and the SERIAL provider definition is found we have to protect
      // the .FOREACH instances below against loop content change.
      if ( mEditorFormat && !state.isInModel() && mDocument.getSerialDef() != null && 
           !mDocumentContentBuilder.isProtectForeach() && !mState.isIgnoreInput() ) 
      {
        mDocumentContentBuilder.protectForeach( true );
        int level = mState.getCurrentConditionNestingLevel(); 
        mProtectForeachLevel = level; 
      }
      // False only in the editor inside a protected section outside a model; then the loop content
      // is recorded instead of being expanded like a with section.
      boolean foreachAsWith = !mEditorFormat || !state.isInProtectedSection() || state.isInModel();

      int added = mState.startForeachSection( mDocumentContentBuilder.currentPosition(), 
                                              mDocument.getCommandFactory(),
                                              state.getCurrentFont(),
                                              provider, loopVariable, 
                                              MessageFormat.format("Foreach {0} as {1}", provider, loopVariable),
                                              foreachAsWith );
      if ( !foreachAsWith && !mState.isIgnoreInput() ) {
        if ( mForeachContent == null ) {
          // When the loop content is protected insert a command INLINE holding the .FOREACH line
          // in order to prevent changes on the .FOREACH content.
          Command[] created = new Command[1];
          // Produces ".FOREACH <provider>", plus " as <loopVariable>" when a loop variable is
          // given.
          String commandLine = ".FOREACH "+provider;
          if ( loopVariable != null ) {
            commandLine += " as " + loopVariable;
          }
          state.insertArithmeticCommand( MTextCommand.INLINE, null, commandLine, null, created );
          CommandInline foreachContent = (CommandInline) created[0];
          mForeachContent = foreachContent;
          mForeachLevel = mState.getCurrentLevel();
        }
        
        // Each protected foreach pushes its condition once, so handleEnd can tell when it closes.
        CurrentLogicState.Condition currentCondition = mState.getCurrentCondition();
        // remember the current condition unless it is already the current foreach condition
        if ( currentCondition != null && !currentCondition.equals(MTextFormattingDocumentReader.this.getCurrentForeachCondition()) ) {
          mForeachConditionStack.push( currentCondition );
        }
      }
      
      state.incCurrentPosition( added );
    }

    
    
    
    
    /**
     * Opens a uses section for the given model and provider. Validation handlers are then
     * installed again, because the section may have added data providers.
     */
    @Override
    public void handleUses( String modelResourceName, String provider, VariableName loopVariable, 
                           UsesInstance kind, List<WithAlias> withAliases )
    {
      UsesDef usesDef = new UsesDef( modelResourceName, provider, loopVariable, kind, withAliases );
      int added = mState.startUsesSection( mDocumentContentBuilder.currentPosition(), 
                                         mDocument.getCommandFactory(),
                                         mDocumentContentBuilder.getState(),
                                         usesDef, mProvider );
      MTextFormattingDocumentReader.this.installValidationHandler( mDocument.getDataProviderManager() );
      
      mDocumentContentBuilder.getState().incCurrentPosition( added );
    }

    /**
     * Registers the document's serial data provider. A second .SERIAL in the same run is a nesting
     * error. The definition counts as coming from a model above level 0, unless a model is being
     * resolved. The resulting state is kept only outside the editor, so the next load rereads the
     * same content.
     */
    @Override
    public void handleSerial( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      if (mSerialFound) {
        throw new InvalidCommandNestingException( MTextCommand.SERIAL, 
               "Duplicate .SERIAL definition found", 
               Localizator.getMessage( "DUPLICATE_SERIAL_DEFINITION" ),
               mState.getCurrentLine() );
      }
      mSerialFound = true;
      
      // A SERIAL command found in ordinary model content is marked by a current level > 0
      // in the following assignment.
      boolean fromModel = mState.getCurrentLevel() > 0;
      boolean insideResolveModel = mDocumentContentBuilder.getState().isResolvingModel();
      if( insideResolveModel ) {
        fromModel = false;
      }
      mDocument.setSerialDef(new SerialDef( provider, loopVariable, fromModel ));
      
      // the serial state is only kept when not formatting for the editor
      SerialDataProviderState serialState = 
          mState.handleSerial( mSerialState, 
                               mDocumentContentBuilder.currentPosition(), 
                               provider, loopVariable, mSerialInitialIndex );
      if( !MTextFormattingDocumentReader.this.isEditorFormat() ) {
        mSerialState = serialState;
      }
    }
		/**
		 * Continues the innermost while loop; I/O failures while rewinding become UNKNOWN errors.
		 */
		@Override
		public void handleContinue() throws MTextFormatException
		{
			try
			{
				mState.continueWhileSection();
			}
			catch(IOException e)
			{
				throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
			}
		}

		/**
		 * Leaves the innermost while loop.
		 */
		@Override
		public void handleBreak() throws MTextFormatException
		{
			mState.breakWhileSection();
		}

		@Override
		public Map<String,String> getDestinationFontNameAliases()
		{
			return mDocumentContentBuilder.getConfiguration().getDestinationFontNameAliases();
		}

	    /**
	     * MT-MODELREF keys, matched case-insensitively, are only counted here and emitted at the
	     * end of the load. Values already ending in "}" are dropped. Every other key is inserted
	     * and passed to the key handler at once.
	     */
	    @Override
	    public void handleKey(String aspect, String descriptor, KeyValuePair.KeyScope scope) throws MTextFormatException
		{
			KeyValuePair keyValuePair = new KeyValuePair(aspect, descriptor, scope);
			if("MT-MODELREF".equals(aspect.toUpperCase()))
			{
				// A repeated key raises its count: the first repeat stores 2, the next 3. Matching
				// relies on KeyValuePair equality.
				if(!keyValuePair.getValue().endsWith("}"))
				{
					// repeated model reference keys are only counted
					if(mHandledModelrefKeys.contains(keyValuePair))
					{
						Integer cnt = mHandledModelrefKeysCount.get(keyValuePair);
						mHandledModelrefKeysCount.put(keyValuePair, cnt == null ? 2 : ++cnt);
					}
					else
					{
						mHandledModelrefKeys.add(keyValuePair);
					}
				}
			}
			else
			{
				processKeyCommand(keyValuePair);
			}
		}
		
		/**
		 * Changes the current section's watermark only when none exists or the new one differs. A
		 * named model must exist. Outside headers, a section with visible content is split first.
		 * An empty name removes the watermark, and a null name only splits the section.
		 */
		@Override
		public void handleWatermark(String modelName, int top, int left, WatermarkLayerType layer) throws MTextFormatException
		{
			AbstractDocumentBuilderState state = getBuilderState();
			DocumentSection section = state.getCurrentSection();
			Watermark watermark = section.getWatermark();
			Watermark newWatermark = new Watermark(modelName, left, top, layer);
			// Compares name, position and layer through Watermark.equals.
			boolean differs = watermark != null && !watermark.equals(newWatermark);
			if(watermark == null || differs)
			{
				if(modelName != null && modelName.length() > 0)
				{
					checkModelExists(modelName);
				}
				
				if(!mDocumentContentBuilder.isInsideHeaderFooter())
				{
					if(section.hasVisibleContent())
					{
						state.insertSectionBreak();
					}

					section = state.getCurrentSection();
				}
				else
				{
					section = (DocumentSection) state.getCurrentSection().getParent();
				}
				
				if(modelName != null)
				{
					if(modelName.length() == 0)
					{
						section.removeWatermark();
					}
					else
					{
						section.setWatermark(newWatermark);
					}
				}
			}
		}

		/**
		 * Outside models only. The "***** IN" marker saves the local variables and stores the
		 * VALUES as new locals. The "***** OUT" marker restores them one position back. Any other
		 * start opens inline collection behind an INLINE command.
		 */
		@Override
		public void handleInlineStart(String modelName, String values)
		{
			AbstractDocumentBuilderState state = getBuilderState();
			if(!state.isInModel())
			{
			    if("***** IN".equals(modelName))
                {
                    mState.pushLocalVariables();

                    // pos 0 makes the whole VALUES text the argument list.
                    ModelParameters params = storeModelParameters(values, 0, state.getCurrentPosition());
                    params.putToDocument();
                    return;
                }
                else if("***** OUT".equals(modelName))
                {
                    mState.popLocalVariables(state.getCurrentPosition()-1);
                    return;
                }

				// Example: name "M" with values "a;b" gives ".INLINE START name='M' VALUES=a;b".
				String commandLine = ".INLINE START";
				if(modelName != null)
				{
					commandLine += " name='" + modelName + "'";
				}
				if(values != null)
				{
					commandLine += " VALUES=" + values;
				}
				openInlineMode(state, commandLine, modelName, values);
			}
		}

		/**
		 * Adds the END line so the stored INLINE command holds the complete block, then runs the
		 * collected content.
		 */
		@Override
		public void handleInlineEnd()
		{
			if(mInlineModelContent != null)
			{
				mInlineModelContent.appendLine(".INLINE END");
				closeInlineMode(false);
			}
		}

		/**
		 * Only in the editor while inline content is open. Nested PLAINTEXT blocks are counted,
		 * and only the outermost start and end act: START, START, END, END acts on the first and
		 * last. The start closes the open inline content temporarily, and the end reopens it. In
		 * ignored input the PLAINTEXT lines themselves are collected; otherwise PLAINTEXT commands
		 * are inserted.
		 */
		@Override
		public void handlePlainText(boolean start)
		{
			if(isEditorFormat() && mInlineModel)
			{
				AbstractDocumentBuilderState state = getBuilderState();
				DocumentName currentModel = state.getModelResourceName();
				if(start)
				{
					mPlainTextLevel++;
					if(mPlainTextLevel == 1)
					{
						if(mInlineModelContent != null)
						{
							closeInlineMode(true);
						}
						
						// In an ignored branch the PLAINTEXT block is collected as new inline
						// content instead of being inserted.
						if(mState.isIgnoreInput())
						{
							state.pushModelResourceName(currentModel);
							openInlineMode(state, null, null, null);
							mInlineModelContent.appendLine(".PLAINTEXT START");
						}
						else
						{
							state.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, "START", mState.getCurrentConditionInfo());
							state.pushModelResourceName(currentModel);
						}
					}
				}
				else
				{
					mPlainTextLevel--;
					// Counts down to the outermost end; inner ends do nothing.
					if(mPlainTextLevel == 0)
					{
						if(mState.isIgnoreInput())
						{
							mInlineModelContent.appendLine(".PLAINTEXT END");
							
							state.pushModelResourceName(currentModel);
						}
						else
						{
							state.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, "END", mState.getCurrentConditionInfo());
							state.pushModelResourceName(currentModel);

							openInlineMode(state, null, null, null);
						}
					}
				}
			}
		}
		
		/**
		 * Evaluates the switch value at the current position and opens a switch section with it.
		 */
		@Override
		public void handleSwitch(SwitchCondition condition) throws MTextFormatException
		{
			int position = mDocumentContentBuilder.currentPosition();
			AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition(position);
			String value = condition.evaluate(mDocumentContentBuilder.getConfiguration(), mDocument.getVariableValues(), parent, position);
			mState.startSwitchSection(value, MessageFormat.format("Switch {0}", value));
		}
		
		@Override
		public void handleCase(String[] value) throws MTextFormatException
		{
			mState.startCaseSection(value, MessageFormat.format("Case {0}", value));
		}
		
		@Override
		public void handleCaseDefault() throws MTextFormatException
		{
			mState.startCaseDefaultSection("Case default");
		}

        /**
         * A static model is treated as static only outside the editor and when static sections are
         * not being resolved. After the builder records it, the rest of its content is skipped.
         */
        @Override
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean staticModel)
        {
            staticModel = staticModel && !mEditorFormat && ! mResolveStaticSections;
            mDocumentContentBuilder.handleModel(modelType,  singletonType, title, staticModel);
            if(staticModel)
            {
                mState.getCurrentContent().fastForward();
            }
        }

        /**
         * Loads the script relative to the base and opens a script section at the current
         * position, advancing the position by the characters inserted.
         */
        @Override
        public void handleJS(String scriptResourceName, VariableName scriptProvider)
        {
            IDocumentResource script = getScriptResource(scriptResourceName);
            AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
            ScriptDef jsDef = new ScriptDef(script.getName().getFullName(true), scriptProvider,
                    mDocument.getBase(), state.isInModel());
            int added = mState.startScriptSection(mDocumentContentBuilder.currentPosition(),
                    mDocument.getCommandFactory(), state, state.getCurrentFont(),
                    jsDef, mProvider);
            state.incCurrentPosition(added);
        }

        private IDocumentResource getScriptResource(String scriptName) throws MTextFormatException
        {
            try
            {
                return (IDocumentResource)
                    mProvider.loadResource(mDocument.getBase(), DocumentName.fromPath(scriptName),
                            ResourceType.JAVASCRIPT, null, null, null);
            }
            catch(ResourceNotFoundException e)
            {
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(),
                        e, scriptName);
            }
            catch (ProviderException e)
            {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage());
            }
            catch (InvalidFolderNameException e)
            {
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(),
                        e, scriptName);
            }
        }

        /**
         * Remembers the current builder position for getXCaretPosition.
         */
        @Override
        public void handleXCaret() throws MTextFormatException
        {
            mXCaretPosition = getBuilderState().getCurrentPosition();
        }
    }

  /**
   * Lets program execution write result values as local variables into the given builder.
   */
  private static class LocalVariableFactory implements LocalVariableCommandFactory
  {
    private final DocumentContentBuilder mContentBuilder;

    LocalVariableFactory(DocumentContentBuilder contentBuilder)
    {
      mContentBuilder = contentBuilder;
    }

    @Override
    public void appendLocalVariable(VariableName varName, String value)
    {
      mContentBuilder.insertLocalVariableValue(varName, value, false);
    }
  }

    /**
     * Created lazily for the current builder. resetDocumentContentBuilder clears it, so the next
     * script gets a context for the new builder.
     */
    DocumentFormattingContext getScriptExecutionContext()
    {
        if(mScriptExecutionContext == null)
        {
            mScriptExecutionContext = new DocumentFormattingContext(mDocumentContentBuilder, mProvider, false);
        }
        return mScriptExecutionContext;
    }

    boolean isEditorFormat()
    {
        return mEditorFormat;
    }

    /**
     * Takes effect at the next load, when it is copied into the builder state.
     */
    public void setOnErrorModelName(String onErrorModelName)
    {
        mOnErrorModelName = onErrorModelName;
    }

    /**
     * Highest *MT-FMTERR value left by an error model, or -1.
     */
    public int getMaxFmtErr()
    {
        return mMaxFmtErr;
    }

    /**
     * Non-null after a non-editor run that found .SERIAL. Passing it to a later reader makes that
     * load reread the same content.
     */
    public SerialDataProviderState getSerialState()
    {
        return mSerialState;
    }

    public void setSerialState(SerialDataProviderState state)
    {
        this.mSerialState = state;
    }

    public void setSerialInitialIndex(int serialInitialIndex)
    {
        this.mSerialInitialIndex = serialInitialIndex;
    }

    public void setMaxIterationCount(int maxIterationCount)
    {
        mMaxIterationCount = maxIterationCount;
    }

    /**
     * Runs the collected inline content as a type 1 level named "#\InlinedModelContent\t" plus the
     * model name, applying its VALUES as locals. A temporary close, used for PLAINTEXT, keeps
     * conditions when the level pops and leaves the inline flags set. A final close shows the
     * model end mark again and restores the conditions.
     */
    private void closeInlineMode(boolean temporary)
    {
        try
        {
            // The end mark hidden by openInlineMode becomes visible again when the block ends for
            // good.
            if(!temporary)
            {
                // make the model end mark visible again
                AbstractDocumentBuilderState state = getBuilderState();
                Element e = state.getElementAt(state.getCurrentPosition());
                if(e instanceof ModelEndMark)
                {
                    ((ModelEndMark) e).setHidden(false);
                }
            }

            mInlineModel = false;
            String inlineNameMarker = "#\\InlinedModelContent\t" + mInlineModelName;
            // The content is the INLINE command's text; mInlineModelStateOpen is passed on to the
            // new level.
            mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                    new DocumentContent(inlineNameMarker,
                            new StringReader(mInlineModelContent.toMTextString(Constants.getSystemLineSeparator())),
                                mMaxIterationCount),
                    1, mInlineModelStateOpen);

            AbstractDocumentBuilderState builderState = getBuilderState();
            // Values become local variables after the level is open, so they belong to the inline
            // model.
            if(mInlineModelValues != null)
            {
                ModelParameters params = storeModelParameters(mInlineModelValues, 0, builderState.getCurrentPosition());
                params.putToDocument();
            }
            mInlineModelContent = null;

            int startLevel = mState.getCurrentLevel();
            try
            {
                loadCurrentContent();
            }
            finally
            {
                // Pops only if reading did not already leave the level; a temporary close keeps
                // the conditions.
                if(mState.getCurrentLevel() == startLevel)
                {
                    prevLevel(temporary);
                }

                if(!temporary)
                {
                    mState.restoreConditions(builderState.getCurrentPosition());
                }
            }

            // After a temporary close the block counts as still open, so PLAINTEXT END can reopen
            // it.
            mInlineModel = temporary;
            mInlineModelStateOpen = temporary;
        }
        catch(IOException e)
        {
            throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Starts an implicit model in the builder and hides its end mark while content is collected.
     * It resolves the model's full name, falling back to the given name. It then inserts an INLINE
     * command whose content later receives the collected lines.
     */
    private void openInlineMode(AbstractDocumentBuilderState state, String commandLine, String modelName, String values)
    {
        String inlineNameMarker = "#\\InlinedModelContent\t";
        DocumentName docName = null;
        if(modelName != null)
        {
            inlineNameMarker += modelName;
            docName = DocumentName.fromResourceName(modelName);
        }
        // The marker name is "#\InlinedModelContent\t" followed by the model name, or by nothing
        // when no name is given.
        mDocumentContentBuilder.startModel(docName, inlineNameMarker, "", true, ElementPosition.ANY, true);
        Element e = state.getElementAt(state.getCurrentPosition());
        if(e instanceof ModelEndMark)
        {
            ((ModelEndMark) e).setHidden(true); // hide the model end mark while the inline content is open
        }

        if(modelName == null)
        {
            mInlineModelName = "";
        }
        else
        {
            try
            {
                // Provider failures fall back to the name as written.
                DocumentName resolvedModelName = mProvider.resolveResourceName(mDocument.getBase(),
                        DocumentName.fromPath(modelName), ResourceType.MODEL);
                mInlineModelName = resolvedModelName == null ? modelName
                        : resolvedModelName.getFullName();
            }
            catch (InvalidFolderNameException e1)
            {
                mInlineModelName = modelName;
            }
            catch (ProviderException e1)
            {
                mInlineModelName = modelName;
            }
        }
        mInlineModelValues = values;

        // insertArithmeticCommand returns the created command through this one-element array.
        Command[] created = new Command[1];
        state.insertArithmeticCommand(MTextCommand.INLINE,
                null, commandLine, null, created);

        mInlineModelContent = (CommandInline) created[0];

        mInlineModel = true;
    }

    /**
     * Used by every later load when it creates the logic state.
     */
    public void setInsertedModelIndexes(int[] insertedModelIndexes)
    {
        this.mInsertedModelIndexes = insertedModelIndexes;
    }

    /**
     * Idents 23, 68, 115, 134, 156 and 158 delay the implicit document defaults until after them.
     */
    private boolean isBeforeDocumentDefaults(MTextCommand cmd)
    {
        switch(cmd.getIdent())
        {
        case 23:
        case 68:
        case 115:
        case 134:
        case 156:
        case 158:
            return true;
        default:
            return false;
        }
    }

    /**
     * Once the base is set, inserts #DOCUMENT_DEFAULTS at the FIRST position, exactly once per
     * run. It waits while the next line is one of the commands listed in isBeforeDocumentDefaults.
     * The document protection start is marked before the model is added.
     */
    private void checkDocumentDefaultsAdded()
    {
        if(mDocument.isBaseSet())
        {
            if(!mDocumentDefaultsAdded)
            {
                // Peeks without consuming, so the next line is still read normally afterwards.
                String nextLine = mState.getCurrentContent().peekLine();
                if(nextLine != null && nextLine.length() > 0 && nextLine.charAt(0) == '.')
                {
                    MTextCommand cmd = MTextCommand.getCommand(nextLine);
                    if(isBeforeDocumentDefaults(cmd))
                    {
                        return;
                    }
                }

                mDocument.markProtectionAtDocumentStart();
                mDocumentDefaultsAdded = true;

                mState.setUsesBeforeDocumentDefaults(false);
                addImplicitModel("#DOCUMENT_DEFAULTS", ElementPosition.FIRST);
            }
        }
    }

    public boolean isResolveVariables()
    {
        return mResolveVariables;
    }

    public void setResolveVariables(boolean resolveVariables)
    {
        this.mResolveVariables = resolveVariables;
    }

    public void setResolveStaticSections(boolean resolveStaticSections)
    {
        this.mResolveStaticSections = resolveStaticSections;
    }

    /**
     * Returns the live backing list, or an empty immutable list when no dialog errors were
     * recorded.
     */
    public List<MTextFormatException> getDialogErrors()
    {
        return mDialogErrors == null ? Collections.<MTextFormatException>emptyList() : mDialogErrors.mList;
    }

    /**
     * Protected foreach content currently being recorded, or null.
     */
    @Override
    public CommandInline getForeachContent()
    {
        return mForeachContent;
    }

    @Override
    public void notifyLandscapeProperyChanged()
    {
        if(mOclHandlerWrapper != null)
        {
            mOclHandlerWrapper.updateLandscapeProperty();
        }
    }

    public int getXCaretPosition()
    {
        return mXCaretPosition;
    }

    public void setAllConditionalGraphics(boolean allConditionalGraphics)
    {
        this.mAllConditionalGraphics = allConditionalGraphics;
    }

    private TableHeaderFooterStack getTableHeaderFooterStack()
    {
        return mDocumentContentBuilder.getTableHeaderFooterStack();
    }

    public boolean isContainsIncResolve()
    {
        return mContainsIncResolve;
    }
}
