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

/**
 * Reads MText documents while formatting them.
 */
public class MTextFormattingDocumentReader implements PageBreakListener,
        DocumentContentBuilder.HeaderContentProvider, NoteInstanceProvider,
        DocumentContentBuilder.ProtectedForeachHandler {
    /**
     * Immutable pair. The constructor takes keepVariables first and keepPrintResult second, the
     * reverse of the field order.
     */
    private static class EojFormattingData {
        private final boolean mKeepPrintResult;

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

    private static final HashMap HANDLED_COMMANDS;

    // prefix for log entries
    private static final String LOG_PREFIX = "MTextFormattingDocumentReader: ";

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
        // Each command maps to itself. The map is used only as a membership set through
        // containsKey.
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
        return HANDLED_COMMANDS.containsKey(cmd);
    }

    /**
     * Returns if the specified command is a IMG command.  
     */    
    static boolean isIMGCommand(MTextCommand cmd) {
        if (44 == cmd.getIdent()) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns if the specified command should be ignored for now.  
     */    
    static boolean isIgnoredCommand(MTextCommand cmd) {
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
        // Class.forName was called with initialize set to false, so the script class's static
        // initializers run here on first instantiation rather than at lookup. A class that does
        // not implement IDocumentScript fails at this cast with a ClassCastException.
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

    private final OCLHandler mOclHandler;

	private OCLHandlerWrapper mOclHandlerWrapper = null;

    // used for the actual parsing
	private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(
			mCommandHandler);

	private String mCurrentIncludePassword = "";

	// document model to be builded
	private DocumentContentBuilder mDocumentContentBuilder;

	private int mEojCounter = 0;
	
	// whether commands are interpreted
	private boolean mInterpretCommands = true;
	
	private MTextReaderStack mStacks;
    
    private CurrentLogicState mState;

    private Document mDocument;

    private DocumentName mDocumentName;
	
    // bot/top
	private TopBotStack mTopBotStack;
    
    // allowed / ignored conditional commands
	private final boolean[] mConOn = new boolean[9];
	private final boolean[] mConIgn = new boolean[9];
	private boolean mIgnoreConditional = false;

	// inline model
	private CommandInline mInlineModelContent;

	// foreach
	private CommandInline mForeachContent; 
	
    private int mForeachLevel = 0;

    private Stack<CurrentLogicState.Condition> mForeachConditionStack;

	private int mProtectForeachLevel;

	// definition of a model is currently read
	private boolean mInlineModel;

	// if the mInlineModel state is still open
	private boolean mInlineModelStateOpen;
	
	private String mInlineModelName;
	
	private String mInlineModelValues;

	// PLAINTEXT level
	private int mPlainTextLevel;
	
    /*
     * ----------------------------------------------------------------------
     * interface parameters
     * ----------------------------------------------------------------------
     */
    private int mMaxIterationCount = 65000;
	
    private ErrorList mErrors;
    private ErrorList mDialogErrors;
	
	private String mOnErrorModelName = null;

	private int mMaxFmtErr = -1; // max number of formatting error counts

    // position for editing the mle in 
    private int mMleEditingPosition = -1;
	
	// model name for the exit event
	private String mExitModel;

	// context of script execution
	private DocumentFormattingContext mScriptExecutionContext;

	// whether model errors are thrown (never when formatting for the editor)
	private final boolean mThrowModelErrors;

	private boolean mStkInDocument;

    // formatting for the editor
    private final boolean mEditorFormat;
    
	private IInternalDebugger mDebugger;

    private PositionsMap mPositionsMap;

    private AbstractDebugContext mDebugContext;

    private boolean mSgnEndAdded;
    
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

    private FormattingErrorContextImpl mFormattingErrorContext;

    private SerialDataProviderState mSerialState;

    private boolean mSerialFound;

    /**
     * First index of execution for serial data provider.
     */
    private int mSerialInitialIndex;

    /**
     * Flag that indicates if we currently are resolving an error model.
     */
    private boolean mInErrorModel;
    
    private List<KeyValuePair> mHandledModelrefKeys = new ArrayList<KeyValuePair>();
    
    private HashMap<KeyValuePair, Integer> mHandledModelrefKeysCount = new HashMap<KeyValuePair, Integer>();

    private int[] mInsertedModelIndexes;

	// forces resolving of variables while preprocessing lines
	private boolean mResolveVariables;
    
    /**
     * Result of the last call of preprocessLine().
     */
    private PreprocessLineResult mPreprocessResult;
    
    private boolean mIgnoreValidationErrors;

    private boolean mResolveStaticSections;

    private final StaticSectionViewProvider mStaticSectionViewProvider;
    
    private int mXCaretPosition = -1;

    private boolean mAllConditionalGraphics = false;

    /**
     * Fixed date used instead of the current date.
     */
    private final Date mFixedDate;

    private boolean mContainsIncResolve;

    /**
     * Create a new reader / formatter.
     * @param provider resource provider for external data
     * @param format sets if the formatter runs in the editor
     */
    public MTextFormattingDocumentReader(IResourceProvider provider, boolean format) {
        // Runs with no OCL handler, positions map, static section provider or fixed date, and with
        // throwAllErrors set.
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
		// Model errors are never thrown when formatting for the editor, whatever throwAllErrors
		// says.
		mThrowModelErrors = throwAllErrors && !model;
		mEditorFormat = model;
        mPositionsMap = posMap;
        mStaticSectionViewProvider = staticSectionViewProvider;
        mFixedDate = fixedDate;
	}

    /**
     * Errors reported while a line is processed are held back and passed to the reader's addError
     * only when flush runs after the line. During a flush, new errors skip the buffer and are
     * added without calling the error model, so the error model is never re-entered from its own
     * errors.
     */
    private final class FormattingErrorContextImpl implements FormattingErrorContext {
        private final ArrayList<MTextFormatException> mErrors = new ArrayList<>();
        private boolean mFlushInProgress;

        @Override
        public void addError(MTextFormatException ex) {
            // The document stack trace is captured when the error is reported, not when it is
            // flushed, so it names the position where the error arose.
            ex.setDocumentStackTrace(mState.getStackTrace());
            if (mFlushInProgress) {
                MTextFormattingDocumentReader.this.addError(ex, false);
            } else {
                mErrors.add(ex);
            }
        }

        @Override
        public void addError(MTextFormatException ex, boolean callErrorModel) {
            // Passing false never buffers the error and never calls the error model.
            if (!callErrorModel) {
                MTextFormattingDocumentReader.this.addError(ex, false);
            } else {
                addError(ex);
            }
        }

        void flush() {
            mFlushInProgress = true;
            try {
                // The count is fixed before the loop. This is sound because errors reported during
                // the flush are redirected rather than appended to the buffer.
                final int cnt = mErrors.size();
                for (int i = 0; i < cnt; i++) {
                    MTextFormattingDocumentReader.this.addError(mErrors.get(i));
                }
                mErrors.clear();
            } finally {
                mFlushInProgress = false;
            }
        }
    }

    /**
     * Keeps errors unique by equality while the list keeps their first-seen order. A null list
     * discards every error, and then the set stays empty as well.
     */
    private static class ErrorList {
        private final HashSet<MTextFormatException> mSet;
        private final List<MTextFormatException> mList;

        public ErrorList(List<MTextFormatException> list) {
            mList = list;
            mSet = new HashSet<MTextFormatException>();
        }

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
     * The two-argument writeMessage takes the source name and line number from the current content
     * of mState at the moment of the call. Every other method passes straight through to the
     * wrapped debugger.
     */
    private IInternalDebugger wrapDebugger(final IInternalDebugger debugger) {
        return new IInternalDebugger() {
            @Override
            public void writeMessage(IDebugger.MessageLevel level, String message) {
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
                // A single name is resolved like free text, with no command context.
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
                // A variable changed from the debugger is applied as a SET arithmetic command at
                // the builder's state, the same way a document would set it.
                getBuilderState().insertArithmeticCommand(MTextCommand.SET, 
                        VariableName.newVariableName(variable.getName(), null), variable.getValue(), null);
            }
        };
    }

    /**
     * Returns true only if the line's first visible content is a variable or data provider
     * reference whose resolved value is not whitespace. Font attributes, non-printable characters
     * and '^' are skipped. References that resolve to whitespace are also skipped. Any other
     * printable character first yields false, as does any RuntimeException while resolving. For
     * example, "*A*B" with A resolving to whitespace and B to "x" gives true.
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
                    int next = EditSet.resolveVariableName(line, i, name, index);
                    if (next > i) {
                        EditSet.ResolveResult rr = mDocumentContentBuilder.getState().preprocessResolveVariables(
                                line.substring(i, next), getBuilderState().getCurrentPosition());
                        if (!StringUtilities.isWhitespace(rr.getResolvedLine())) {
                            return true;
                        }
                        // The loop increments i, so this continues at the first character after
                        // the reference.
                        i = next - 1;
                    }
                } catch (RuntimeException ex) {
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
                int next = DocumentContentBuilder.parseFontAttribute(
                        mDocumentContentBuilder.createFontParserState(new StringBuffer()),
                        line, i, null, null, null, new int[1]);
                // If the parser did not advance, the '<' starts no font attribute and counts as
                // visible text.
                if (next <= i) {
                	return false;
                }
                i = next - 1;
            } else if (Constants.isPrintableCharacter(c) && c != '^') {
            	return false;
            }
        }
        return ok;
    }

    /**
     * Preprocesses the next line. 
     */
	private String preprocessLine(String line) throws MTextFormatException {
		// An empty line is returned unchanged, which also guards the charAt(0) below.
		// mPreprocessResult is not updated on this path or in the final else branch, so it still
		// holds the previous line's result.
		if (line.length() == 0) {
			return line;
		}
		
		// Lines inside a table header or footer are left untouched unless the builder is currently
		// processing that header or footer.
		if(!getTableHeaderFooterStack().isInsideTableHeaderFooter() || mDocumentContentBuilder.isProcessingTableHeaderFooter()) {
		    boolean inResolving = mDocumentContentBuilder.getState().isResolvingModel();
	        
	        String preprocessed = null;
			
			// resolve all content for non-editor, if mResolveVariables is set
			// or below the first level
			final char firstChar = line.charAt(0);
			// In the editor, lines on the first level are resolved only when mResolveVariables is
			// set. Outside the editor, every line is a candidate.
			boolean checkResolve = (!mEditorFormat || mResolveVariables || !mState.isFirstLevel());
			if (!mResolveVariables) {
				// While a model is being resolved, resolution here is suppressed unless
				// mResolveVariables forces it.
				checkResolve &= !inResolving;
			}
			
			// True for text lines and for lines starting with '.' that are not a recognized
			// command.
			final boolean unknownCommand = (firstChar != '.')
			        || (-1 == MTextCommand.getCommand(line).getIdent());
			// Recognized commands, and lines inside TOP/BOT blocks or note definitions, are never
			// resolved here.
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
			        resolvedSomeVariables = rr.isResolvedSomeVariables();
			    } catch (InvalidCommandVariableException | InvalidVariableNameException ex) {
			        // the line stays unresolved
			    }
			}
			
			// A result obtained only through force is used only if it is a model or command line.
			// Otherwise the original line continues below.
			if (preprocessed != null && (checkResolve || isModelOrCommand(preprocessed))) {
			    // When at least one variable was resolved and the line became blank, the
			    // "*MT-EMPTY-VALUE" marker is returned in place of the line.
			    if (resolvedSomeVariables && StringUtilities.isWhitespace(preprocessed)) {
			        mPreprocessResult = new PreprocessLineResult();
			        return "*MT-EMPTY-VALUE";
			    }
			    mPreprocessResult = new PreprocessLineResult(true, unresolvedVariables);
			    if (checkResolve && mState.isFirstLevel() && !StringUtilities.isWhitespace(preprocessed)) {
			        final Paragraph par = getBuilderState().tryGetCurrentParagraph();
			        // The && pairs bind first. The check runs when the current paragraph has no
			        // recorded start yet, or when the next text opens a new paragraph.
			        // startsWithVariable inspects the original line, not the resolved one.
			        if (par != null && par.getStartsWithVariable() == null ||
			                mDocumentContentBuilder.getState().isNextTextInNewParagraph()) {
			            mPreprocessResult.setStartsWithVariable(startsWithVariable(line));
			        }
			    }
			    return preprocessed;
			}

            mPreprocessResult = new PreprocessLineResult();
            // During model resolution, text lines and unknown commands still get their local
            // variables resolved. Highlighting is never applied to lines starting with '#'.
            if (inResolving && (firstChar != '.' || unknownCommand)) {
                final boolean highlight = mDocumentContentBuilder.getGlobalSettings().isHightlightLocalVariablesWhenResolving() && !line.startsWith("#");
                line = mDocumentContentBuilder.resolveLocalVariables(MTextCommand.UNKNOWN, line, getBuilderState().getCurrentPosition(), getBuilderState().getCurrentParagraph(), highlight);
                // This is reached only when forced resolution produced text that is not a model or
                // command. A blank result there marks the line to be ignored rather than replaced.
                if (resolvedSomeVariables && StringUtilities.isWhitespace(line)) {
                    mPreprocessResult.setIgnoreLine(true);
                }
            }
            return line;
		} else {
			return line;
		}
	}

	/**
	 * Returns a boolean stating wether the specified line starts a model or is a command.
	 */
	public static boolean isModelOrCommand(String line) {
	    if (line.length() <= 0) {
	        return false;
	    }
	    
	    // A '#' line counts as a model start unless it contains "*MT-MODELNAME". Any line that
	    // MTextCommand recognizes counts as a command.
	    if (line.charAt(0) == '#' && line.indexOf("*MT-MODELNAME") < 0 ||
	            !MTextCommand.UNKNOWN.equals(MTextCommand.getCommand(line))) {
	        return true;
	    }
	    
        return false;
	}

	/**
	 * Returns false only when loading was aborted. Every other failure is handled and formatting
	 * continues with true. Buffered errors are flushed after every line, whatever the outcome.
	 */
	private boolean checkedAppendLine(final String line) {
        boolean result = true;
        try {
            appendLine(line);
        } catch (MTextFormatLoadingAbortedException ex) {
            result = false;
            ex.setDocumentStackTrace(mState.getStackTrace());
            // An aborted load is recorded as an error only when the exception says it carries one.
            if (ex.isWithError()) {
                addError(ex);
            }
        } catch (MTextFormatException ex) {
            handleFormatException(ex);
        } catch (RuntimeException ex) {
            // Every RuntimeException becomes an UNKNOWN format error, but only the kinds listed in
            // isProgrammingError are also reported to the debug log.
            if (isProgrammingError(ex)) {
                Debug.reportException("Unexpected exception during formatting. ", ex);
            }
            handleFormatException(
                new MTextFormatException(
                    MTextFormattingErrorType.UNKNOWN, ex.getMessage(), 
                    ex.getLocalizedMessage(), ex));
        }
        mFormattingErrorContext.flush();
        return result;
    }
    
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
        // StringIndexOutOfBoundsException and ArrayIndexOutOfBoundsException are subclasses of
        // IndexOutOfBoundsException, so this check alone already covers both cases above.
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
		// An empty stack yields null. The stack itself must already be set, or this throws
		// NullPointerException.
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
		// Only lines on the foreach's own level are collected, and never during a secondary loop
		// pass.
		if(current != null && mForeachLevel == mState.getCurrentLevel()) {
			return !mState.isSecondaryLoopPass();
		}
		return false;
	}

}
