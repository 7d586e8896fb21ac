/*
 * Builds a document model from line-oriented markup: appendLine sends lines that start with a dot
 * to the command parser, which calls back into the inner CommandHandler, and sends every other
 * line to parseTextLine. parseTextLine scans characters, inline tags in angle brackets, variables,
 * tab separators and hyphenation marks, and writes the results through the shared builder state.
 * That state is created in initLoading, which must run before any line is appended; finishLoading
 * detaches the property context provider again. Table commands drive the TableBuildingState
 * machine NONE, TABLE, ROW, CELL, while models and included documents push MarkInfo records that
 * endModel and endIncludeDocument pop in reverse order.
 */
package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.prop.PropertyValueContext;
import de.dorrevia.mtext.editor.model.prop.PropertyValueContextProvider;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.SortedSet;
import java.util.Stack;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.PageBreakView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.statics.StaticSection;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.util.localization.UserLanguage;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageObjectImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageOverlayImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageSegmentImageData;
import java.util.Iterator;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import java.util.Locale;

/**
 * Class used to build the content of a document through the handling of the MTextDocumentSyntaxHandler interface methods.
 */
public class DocumentContentBuilder {

    /**
     * Supplies the command element of the foreach line currently being read, so
     * unprotectCurrentForeach can mark it invalid; it is installed through
     * setProtectedForeachHandler and only consulted when one is present.
     */
    interface ProtectedForeachHandler {
	public CommandInline getForeachContent();
    }
    
    /**
     * Interface for classes that provide access to the document content to be
     * used as table header or footer.
     */
    interface HeaderContentProvider {
	/**
	 * Returns the source lines of a page header or footer; checkHeaderVariables reads them line by
	 * line to collect the variables and data providers they use.
	 */
	public DocumentContent getHeaderContent(AbstractPageHeader pageHeader)
	        throws MTextFormatException;

	/**
	 * Given one line of header content, returns the content of the model that line refers to, or
	 * null; checkHeaderContentVariables recurses into the result once per resource name.
	 */
	public DocumentContent getModelContent(String name);

	/**
	 * Called by handleTableEnd in editor format, between beginIgnoreEvents and endIgnoreEvents on
	 * the document command list, so its changes do not raise command events.
	 */
	public void checkTableHeaderCreated(Table table);

	/**
	 * Footer counterpart of checkTableHeaderCreated, called right after it under the same
	 * suppressed command events.
	 */
	public void checkTableFooterCreated(Table table);
	
	/**
	 * Parses the lines collected for a table header or footer definition;
	 * handleTableHeaderFooterEnd calls it while the processing flags are set and clears them in a
	 * finally block.
	 */
	public void processHeaderContent(DocumentContent content) throws IOException;

    }


    public static final String EMPTY_STRING = "";

    /**
     * Modes for starting the next section; in this class handleSyn passes 1 and
     * startMultipleColumns passes 0 to setNextTextInNewSection as literal values.
     */
    public static final int NEXT_SECTION_NONE = 0;

    public static final int NEXT_SECTION_NORMAL = 1;

    public static final int NEXT_SECTION_RESTORE = 2;

    /**
     * Error messages for table/figure handling.
     */
    private static final String ERROR_TABLE_CONTENT_OUTSIDE_CELL = "Content in tables is only allowed in the scope of a cell.";

    /**
     * True between the table-extra start and end commands, and also reset by handleTableEnd. While
     * set, appendLine drops text lines and parseCommand forwards only one informational command
     * form.
     */
    private boolean mInsideTableExtra;

    /**
     * Running number handed to each form field component created in handleFormField; it is
     * post-incremented on every use and initLoading does not reset it.
     */
    private int mFormFieldCounter;


    /**
     * Where the builder is inside a table. Each value pairs the class of the enclosing part that
     * getTablePartAtPosition looks for with the class of the parts it holds. Table start moves
     * NONE to TABLE, row start TABLE to ROW, cell start ROW to CELL, and the matching end commands
     * step back.
     */
    enum TableBuildingState {
	NONE(DocumentSection.class, AbstractDocumentPart.class),
	TABLE(Table.class, TableRow.class),
	ROW(TableRow.class, TableCell.class),
	CELL(TableCell.class, AbstractDocumentPart.class);

	private final Class< ? extends AbstractDocumentSection> mTablePartClass;

	private final Class< ? extends AbstractDocumentPart> mChildPartClass;

	TableBuildingState(Class< ? extends AbstractDocumentSection> tablePartClass,
	        Class< ? extends AbstractDocumentPart> childPartClass) {
	    mTablePartClass = tablePartClass;
	    mChildPartClass = childPartClass;
	}

	public Class< ? extends AbstractDocumentSection> getTablePartClass() {
	    return mTablePartClass;
	}

	public Class< ? extends AbstractDocumentPart> getChildPartClass() {
	    return mChildPartClass;
	}

    }

    /**
     * What a text line contributed: NONE if nothing, BLANK if only separators or non-breaking
     * blanks came before any character, CHARS once real content was seen. parseTextLine uses it to
     * turn empty lines into paragraph spacing.
     */
    private enum HadChars {
	NONE, BLANK, CHARS
    }
    /** If strict mode is activated, {@link InvalidCommandNestingException} instead of a message is thrown if an invalid content in a table is detected */
    public static boolean STRICT_TABLE_MODE = false;

    /**
     * Configuration parameters.
     */
    private GlobalSettings mGlobalSettings;

    /**
     * Reader configuration stored by initLoading; handlers take the font manager, font aliases,
     * local encoding and barcode engine name from it.
     */
    private MTextDocumentReaderConfiguration mConfiguration;

    /**
     * Variables for parser state and functionality.
     */
    private AbstractDocumentBuilderState mState;

    /**
     * The MText command handler and parser.
     */
    private final CommandHandler mCommandHandler = new CommandHandler();

    /**
     * Created with mCommandHandler as its callback target, so every parsed command ends up in one
     * of the handler's methods; both live as long as the builder.
     */
    private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(
	    mCommandHandler);

    /**
     * The current line.
     */
    private String mCurrentLine;

    /**
     * Indicates whether we are currently processing table header/footer content
     * that is inserted into the table.
     */
    private boolean mProcessingTableHeaderFooter = false;

    /**
     * Flag for remembering whether the current line ended with a blank.
     */
    private boolean mLineEndsWithBlank = false;

    /**
     * Start depth of the document model.
     */
    private int mStartModelDepth;

    /**
     * Stack of start-mark records. startModel pushes one when the outermost visible model inserted
     * marks, startIncludedDocument one for each outermost include; endModel and endIncludeDocument
     * pop them, so models and includes have to close in reverse order of opening.
     */
    private final Stack<MarkInfo> mMarkInfos = new Stack<MarkInfo>();

    /**
     * Whether the document is built in editor format. This is initially true.
     */
    private boolean mEditorFormat = true;

    /**
     * Indicates whether we should set first/last pages for table headers.
     */
    private boolean mTableHeaderFooterOnFirstLastPage;

    /**
     * Accumulates, across handleSection calls, whether any section already had visible content;
     * together with mHadOCL it decides whether a new section needs a break.
     */
    private boolean mHadVisibleContent;
   /** Whether an OCL command outside header/footer has been handled. */
   private boolean mHadOCL;

    /**
     * Properties of the current section.
     */
    private PropertyValues mCurrentSectionProperties;

    /**
     * Variable which remembers the processor for header content blocks which
     * are inserted into the document.
     */
    private HeaderContentProvider mHeaderContentProvider;

    /**
     * Optional callback that hands out the current foreach command; without it
     * unprotectCurrentForeach does nothing.
     */
    private ProtectedForeachHandler mProtectedForeachHandler;

    /**
     * Set by protectForeach. While true, handlePro inserts no protection marks and only reacts to
     * protection-off by unprotecting the current foreach line.
     */
    private boolean mProtectForeach;


    /**
     * The currently used resource provider.
     */
    private IResourceProvider mProvider;

    /**
     * Nesting depth of included documents; only the step from 0 to 1 inserts include marks and
     * only the step back to 0 closes them.
     */
    private int mIncludeCounter;

    /**
     * Only stores the two providers; the builder state does not exist until initLoading runs, so
     * no line may be appended before that.
     */
    public DocumentContentBuilder(IResourceProvider provider,
            StaticSectionViewProvider staticSectionViewProvider) {
	mProvider = provider;
	mStaticSectionViewProvider = staticSectionViewProvider;
    }

    /**
     * Returns the MText document syntax handler.
     * 
     * @return the syntax handler
     */
    public CommandHandler getCommandHandler() {
	return mCommandHandler;
    }




    /**
     * Own statically created context for source document built from full text
     * documents.
     */
    private static final PropertyValueContext DOCUMENT_CONTEXT = new PropertyValueContext(
	    false);

    /**
     * Own statically created context for models.
     */
    private static final PropertyValueContext MODEL_CONTEXT = new PropertyValueContext(
	    true);

    /**
     * Provider for condition information.
     */
    private ConditionInfoProvider mConditionInfoProvider;

    /**
     * The used provider for static section views.
     */
    private final StaticSectionViewProvider mStaticSectionViewProvider;

    /**
     * Position of the last page break.
     */
    private int mLastPageBreakPosition;

    /**
     * Indicates whether the document part contains static document parts.
     */
    private boolean mHadStaticSectionPages;

    /**
     * Initializes loading for a document.
     * 
     * @param result
     *            the document into which the content shall be loaded
     * @param configuration
     *            the reader configuration
     * @param aGlobalSettings
     *            globalSettings the prepared global settings
     * @param oclHandlerWrapper
     *            the OCL handler wrapper for the command parser
     * @param editorFormat
     *            whether the document is built in editor format
     */
    void initLoading(Document result,
            MTextDocumentReaderConfiguration configuration,
            GlobalSettings aGlobalSettings,
            OCLHandlerWrapper oclHandlerWrapper, boolean editorFormat) {
	// Links the reader configuration to the target document's configuration as its delegate before
	// the state is built from it.
	mConfiguration = configuration;
	mConfiguration.setConfigurationDelegate(result.getMTextConfiguration());
	// A new state per load; every later insert, lookup and position change goes through it.
	mState = new DocumentBuilderState(mConfiguration, mProvider, result,
		editorFormat);
	mState.setResolveModels(configuration.isResolveModels());

	// Font slot 0 starts as the configured non-proportional font, so text before any font command
	// is set in it.
	mState.setCurrentFont(0, configuration.getNonProportionalFont());
	mGlobalSettings = aGlobalSettings;

	// Position and model depth restart at zero for each document, which endModel relies on when it
	// tests for depth 0.
	mState.setCurrentPosition(0);
	mStartModelDepth = 0;
	mCommandParser.setOclHandlerWrapper(oclHandlerWrapper);
	mEditorFormat = editorFormat;
	mState.setEditorFormat(mEditorFormat);

	// While loading, property values are read in the model context whenever the state is inside a
	// model and in the document context otherwise; finishLoading removes this provider.
	result.setPropertyValueContextProvider(new PropertyValueContextProvider() {

	    @Override
	    public PropertyValueContext getContext() {
		return mState.isInModel() ? MODEL_CONTEXT : DOCUMENT_CONTEXT;
	    }
	});
    }

    void finishLoading() {
	// Called for its effect on the state, as checkInParagraph is; the returned paragraph is not
	// used.
	mState.getCurrentParagraph();
	((DocumentBuilderState)mState).getDocument().setPropertyValueContextProvider(
	        null);
    }

    void startMleMode() {
	// A protection-on mark with no allowed operations is inserted before the state switches to MLE
	// mode.
	mState.insertProOnOff(true, null);
	mState.setMleMode(true);
    }

    void protectForeach(boolean value) {
    	// The mark is inserted for both values; the flag then changes how handlePro treats later
    	// protection commands.
    	mState.insertProOnOff(value, null);
    	mProtectForeach = value;
    }
    /**
     * Parses a line and stores all recognized content.
     * 
     * @param line
     *            the line to parse
     * @exception MTextFormatException
     *                if an error occurs during parsing the input of even before
     */
    public boolean appendLine(String line) throws MTextFormatException {
	// No preprocessing result; parseTextLine substitutes an empty one.
	return appendLine(line, null);
    }

    /**
     * Parses a line and stores all recognized content.
     * 
     * @param line
     *            the line to parse
     * @param preprocessResult
     *            result delivered by preprocessing the line, or
     *            <code>null</code> if no preprocessing has been done
     * @exception MTextFormatException
     *                if an error occurs during parsing the input of even before
     */
    public boolean appendLine(String line, PreprocessLineResult preprocessResult)
	    throws MTextFormatException {
	// Kept so that handlers and error messages built later can quote the full source line.
	mCurrentLine = line;
	// An empty line still goes to parseTextLine, where blank lines turn into spacing or paragraph
	// ends; inside a table extra block it is dropped.
	if (line.length() == 0) {
	    if (!mInsideTableExtra) {
		parseTextLine(line, preprocessResult);
	    }
	} else {
	    char c = line.charAt(0);
	    // Only a dot in the very first column marks a command; a line with leading blanks before
	    // the dot is text.
	    if (c == '.') {
		parseCommand(line);
	    } else {
		if (!mInsideTableExtra) {
		    parseTextLine(line, preprocessResult);
		}
	    }
	}
	// The result is true for every line; failures are reported as exceptions instead.
	return true;
    }
    


    /**
     * Checks whether the command shall be executed inside the stk.
     * 
     * @param commandId
     *            the command id
     * @return true if the command shall be executed inside the stk, else false
     */
    static boolean shouldExecuteInStk(int commandId) {
	// Fixed whitelist of command ids as produced by MTextCommand.getCommandId; any id not listed,
	// including negative ones, yields false.
	switch (commandId) {
	case 2:
	case 3:
	case 18:
	case 19:
	case 21:
	case 22:
	case 23:
	case 31:
	case 44:
	case 48:
	case 52:
	case 53:
	case 60:
	case 69:
	case 70:
	case 71:
	case 72:
	case 73:
	case 74:
	case 75:
	case 76:
	case 77:
	case 79:
	case 80:
	case 81:
	case 82:
	case 83:
	case 84:
	case 85:
	case 86:
	case 87:
	case 94:
	case 95:
	case 98:
	case 100:
	case 103:
	case 107:
	case 108:
	case 109:
	case 110:
	case 113:
	    return true;

	default:
	    break;
	}
	return false;
    }

    /**
     * Parses an MText command.
     * 
     * @param line
     *            the line to parse
     * @exception MTextFormatException
     *                if an error occurs during parsing the input of even
     */
    private void parseCommand(String line) throws MTextFormatException {
	// The id is computed before the table-extra check because the filter below compares it.
	int cmd = MTextCommand.getCommandId(line);
	// inside table extra only the JEdInf command is handled
	if (mInsideTableExtra) {
	    // Inside a table extra block every other command is swallowed; only a line with this exact
	    // prefix and id 23 still reaches the parser.
	    if (cmd == 23
	            && line.startsWith(".DSC GUI JEdInf: ")) { //$NON-NLS-1$
		mCommandParser.parseCommand(cmd, line);
	    }
	} else {
	    mCommandParser.parseCommand(cmd, line);
	}
    }

    /**
     * Closes a text frame.
     * 
     * @throws InvalidMTextCommandException
     *             if no text frame is open
     */
    private void closeMov(MTextCommand command)
	    throws InvalidMTextCommandException {
	// A closing command without an open frame raises a nesting exception instead of silently doing
	// nothing.
	if (!mState.isInsideTextFrame()) {
	    throw new InvalidCommandNestingException(command, command.getValue(),
		    "Command to close a text frame found but there is no text frame open.", //$NON-NLS-1$
		    Localizator.getMessage(
                    "INVALID_TEXTFRAME_NESTING")); //$NON-NLS-1$
	}
	mState.closeTextFrame();
    }


    /**
     * Checks if the specified character is a 0-9, A-F, or a-f character.
     * 
     * @param c
     *            character to check
     * @return <code>true</code> if the character is a hex digit,
     *         <code>false</code> otherwise
     */
    static boolean isHexChar(char c) {
	// Only ASCII hex digits pass; other Unicode digit forms return false.
	if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F'))
	        || ((c >= 'a') && (c <= 'f'))) {
	    return true;
	}
	return false;
    }

    /**
     * Returns the value represented by the hex digit.
     * 
     * @param c
     *            hex digit
     * @return value of the hex digit or <code>-1</code> if <code>c</code> isn't
     *         a hex digit
     */
    static int hexValue(char c) {
	// Example: '7' gives 7, 'b' gives 11, 'F' gives 15 and 'g' gives -1; callers test isHexChar
	// first, so -1 does not enter their arithmetic.
	if ((c >= '0') && (c <= '9')) {
	    return (c - '0');
	}
	if ((c >= 'A') && (c <= 'F')) {
	    return ((c - 'A') + 10);
	}
	if ((c >= 'a') && (c <= 'f')) {
	    return ((c - 'a') + 10);
	}
	return -1;
    }


    /**
     * Parses a special character (<Ann> or <Annnn>) inside the line. If the
     * current position is at a special character, the special char is
     * inserted into the state.
     * 
     * @param attrChar
     *            first character of the current position
     * @param nextChar
     *            second character of the current position
     * @param pos
     *            current position to check
     * @param originalPos
     *            original position before calling this method
     * @param len
     *            length of the line
     * @param line
     *            line to check
     * @param state
     *            parser state containing codepage information
     * @return new position after a special char of the line, or original
     *         position before calling this method if the position is not
     *         located at a special char
     */
    private static int parseSpecialChar(char attrChar, char nextChar, int pos,
            int originalPos, final int len, final String line,
            final SpecialCharsParserState state) {
	// Recognizes the tag forms with A or a, then either two hex digits and '>' or four hex digits
	// and '>'. pos arrives on the first hex digit; any mismatch or premature line end returns
	// originalPos and inserts nothing.
	if (isSpecialChar(attrChar, nextChar)) {
	    // special character
	    if (++pos == len) {
		return (originalPos);
	    }
	    char c2 = line.charAt(pos);
	    if (!(isHexChar(c2))) {
		return (originalPos);
	    }
	    if (++pos == len) {
		return (originalPos);
	    }
	    char c3 = line.charAt(pos);
	    // A '>' after two digits selects the one-byte form; a third hex digit selects the
	    // four-digit form, and anything else rejects the tag.
	    boolean unicode = true;
	    if (c3 == '>') {
		// character code < 256
		unicode = false;
	    } else {
		if (!(isHexChar(c3))) {
		    return (originalPos);
		}
	    }
	    pos++;
	    char c1 = nextChar;
	    char insertChar;
	    if (!unicode) {
		// add character from codepage to status
		int value = hexValue(c1) * 16 + hexValue(c2);
		byte[] val = new byte[1];
		val[0] = (byte) value;
		try {
		    char[] converted = state.bytesToChars(val);
		    // If the encoding yields no character or is unsupported, the whole tag is left as
		    // plain text.
		    if (converted.length == 0) {
			return originalPos;
		    }
		    insertChar = converted[0];

		} catch (UnsupportedEncodingException e) {
		    return originalPos;
		}
	    } else {
		if (pos == len) {
		    return (originalPos);
		}
		char c4 = line.charAt(pos);
		if (!(isHexChar(c4))) {
		    return (originalPos);
		}
		if (++pos == len) {
		    return (originalPos);
		}
		if (line.charAt(pos) != '>') {
		    return (originalPos);
		}
		pos++;
		// unicode character
		insertChar = (char) ((hexValue(c1) << 12) + (hexValue(c2) << 8)
		        + (hexValue(c3) << 4) + hexValue(c4));
	    }
	    state.insertSpecialChar(insertChar);
	    // pos now points just after the closing '>'.
	    return pos;
	}
	return originalPos;
    }

    /**
     * Returns true if the two characters construct a special character.
     * 
     * @param attrChar
     *            first character
     * @param nextChar
     *            second character
     * @return true if a special character is recognized, else false.
     */
    private static boolean isSpecialChar(char attrChar, char nextChar) {
	// Only the prefix test, 'A' or 'a' followed by a hex digit; the full tag is validated by
	// parseSpecialChar.
	if (!((attrChar == 'A') || (attrChar == 'a'))
	        || !(isHexChar(nextChar))) {
	    return false;
	}
	return true;
    }

    /**
     * Simple parser state implementation for special character handling which
     * directly appends to a string builder.
     * 
     */
    private static class SimpleSpecialCharsParserState implements
            SpecialCharsParserState {
	/**
	 * Adapter that lets parseSpecialChar write into a plain StringBuilder: bytes are decoded with
	 * the named encoding via CharsetHelper and characters are appended to the builder.
	 */
	private final String mLocalEncoding;

	private final StringBuilder mString;

	SimpleSpecialCharsParserState(String localEncoding, StringBuilder string) {
	    mLocalEncoding = localEncoding;
	    mString = string;

	}

	@Override
	public char[] bytesToChars(byte[] value)
	        throws UnsupportedEncodingException {
	    return CharsetHelper.decodeString(value, mLocalEncoding);
	}

	@Override
	public void insertSpecialChar(char c) {
	    mString.append(c);
	}

    }

    /**
     * Resolves special characters of the form &lt;Ann&gt; and &lt;Annnn&gt;
     * and adds the correct characters. The line contains unicode characters.
     * 
     * @param line
     *            the line to resolve
     * @param localEncoding
     *            the local encoding used to decode the &lt;Ann&gt; form
     * @return the line with special chars resolved
     */
    public static String resolveSpecialChars(String line, String localEncoding) {
	// One pass over the line, copying characters and replacing every valid special-character tag;
	// anything that is not a complete valid tag, including a '<' among the last two characters, is
	// copied as it is.
	int len = line.length();
	int pos = 0;
	// An empty line is returned unchanged without allocating a copy.
	if (pos == len) {
	    return (line);
	}
	// append current attributes and special characters
	StringBuilder result = new StringBuilder(line.length());
	SpecialCharsParserState state = new SimpleSpecialCharsParserState(
	        localEncoding, result);

	while (pos < len) {
	    char c = line.charAt(pos);
	    if (c == '<') {
		int nextPos = pos;
		if (++nextPos == len) {
		    // keep the remaining characters
		    result.append(line, pos, len);
		    break;
		}
		char attrChar = line.charAt(nextPos);
		if (++nextPos == len) {
		    // keep the remaining characters
		    result.append(line, pos, len);
		    break;
		}
		char nextChar = line.charAt(nextPos);
		if (isSpecialChar(attrChar, nextChar)) {
		    // parseSpecialChar gets pos as originalPos, so getting pos back means the tag was
		    // invalid. Example: x<A00E4>y becomes x, the character 228, then y.
		    nextPos = parseSpecialChar(attrChar, nextChar, nextPos, pos,
			    len, line, state);
		    if (nextPos != pos) {
			pos = nextPos;
			continue;
		    }
		    /*
		     * else: Fall through so that the original '<' is written.
		     */
		}
	    }
	    result.append(c);
	    pos++;
	}
	return (result.toString());
    }


    /**
     * The return value for the parsing method.
     */
    // if no attribute has been recognized.
    public static final int PARSE_ATTRIBUTE_UNKNOWN = 0;

    // if the font attribute has been found.
    public static final int PARSE_ATTRIBUTE_FONT = 1;

    // if a special character (<Ann>, <Annnn>) has been found and added to the
    // status.
    public static final int PARSE_ATTRIBUTE_HEXCHAR = 2;

    // if an inline tab was found and inserted.
    public static final int PARSE_ATTRIBUTE_INLINE_TAB = 3;

    // if a style was found
    public static final int PARSE_ATTRIBUTE_STYLE = 4;

    // if a note was found
    public static final int PARSE_ATTRIBUTE_NOTE = 5;

    // if a link was found
    public static final int PARSE_ATTRIBUTE_LINK = 6;

    // if a image was found
    public static final int PARSE_ATTRIBUTE_IMAGE = 7;

    /**
     * The supported style tags.
     */
    private static final String STYLE_TAG = "style"; //$NON-NLS-1$

    /**
     * Tag names matched case-insensitively by the tag checkers below, which compare against
     * literal strings with the same text.
     */
    private static final String NOTE_TAG = "note"; //$NON-NLS-1$

    private static final String LINK_TAG = "link"; //$NON-NLS-1$

    /**
     * Parses an MText font attribute, inline tab, special character or tag
     * starting at the given position.
     * 
     * @param state
     *            the parser state
     * @param line
     *            line to check
     * @param position
     *            position inside the line, must not exceed line length
     * @param text
     *            used for inline tabs: the text parsed so far
     * @param paragraphInlineTabs
     *            inline tabs are inserted into this set, may be null
     * @param lineInlineTabs
     *            inline tabs of the current line
     * @param parseFontResult
     *            receives the kind of the recognized attribute in element 0
     * @return position after the attribute if it is a valid attribute, else
     *         the same position
     */
    public static int parseFontAttribute(final FontParserState state,
            final String line, final int position, final StringBuffer text,
            final SortedSet paragraphInlineTabs, final SortedSet lineInlineTabs,
            final int[] parseFontResult) {

	// The result kind starts as unknown so every early return reports no attribute; callers treat
	// an unchanged position as failure and keep the '<' as text.
	parseFontResult[0] = PARSE_ATTRIBUTE_UNKNOWN;
	final int len = line.length();
	int pos = position;
	// position is on the '<'; the attribute letter and the character after it are read next, and
	// the method gives up if the line ends first.
	if (pos == len) {
	    return (position);
	}
	if (++pos == len) {
	    return (position);
	}
	char attrChar = line.charAt(pos);
	if (++pos == len) {
	    return (position);
	}
	char c = line.charAt(pos);

	// deal with simple font characters first
	if (c == '>') {
	    parseFontResult[0] = PARSE_ATTRIBUTE_FONT;
	    switch (attrChar) {
	    case 'd':
	    case 'D':
		state.modifyCurrentFont(0, 256);
		break;
	    case 'j':
	    case 'J':
		state.modifyCurrentFont(0, 2);
		break;
	    case 'u':
		state.setWordEndClearAttr(4);
		state.modifyCurrentFont(4, 0);
		break;
	    case 't':
	    case 'T':
		// If the current font reports superscript, bit 64 is cleared and nothing is set; otherwise
		// bit 32 is set, and lowercase t limits it to the next letter through
		// setLetterEndClearAttr.
		if (state.getCurrentFont().isSuperscript()) {
		    state.modifyCurrentFont(0, 64);
		    break;
		}
		state.modifyCurrentFont(32, 0);
		if (attrChar == 't') {
		    state.setLetterEndClearAttr(32);
		}
		break;
	    case 'h':
	    case 'H':
		// Mirror of the previous case with the two bits swapped.
		if (state.getCurrentFont().isSubscript()) {
		    state.modifyCurrentFont(0, 32);
		    break;
		}
		state.modifyCurrentFont(64, 0);
		if (attrChar == 'h') {
		    state.setLetterEndClearAttr(64);
		}
		break;
	    case 'U':
		state.modifyCurrentFont(4, 0);
		break;
	    case 'R':
		state.modifyCurrentFont(8, 0);
		break;
	    case 'r':
		state.setWordEndClearAttr(8);
		state.modifyCurrentFont(8, 0);
		break;
	    case 'S':
	    case 's':
		state.modifyCurrentFont(0, 8);
		break;
	    case 'C':
		state.modifyCurrentFont(256, 0);
		break;
	    case 'c':
		state.setWordEndClearAttr(256);
		state.modifyCurrentFont(256, 0);
		break;
	    case 'N':
	    case 'n':
		state.modifyCurrentFont(0, 1);
		break;
	    case 'I':
		state.modifyCurrentFont(128, 0);
		break;
	    case 'i':
		state.setWordEndClearAttr(128);
		state.modifyCurrentFont(128, 0);
		break;
	    case 'P':
		state.modifyCurrentFont(2048, 0);
		break;
	    case 'p':
		state.setWordEndClearAttr(2048);
		state.modifyCurrentFont(2048, 0);
		break;

	    case 'x':
		state.setWordEndClearAttr(1024);
		state.modifyCurrentFont(1024, 0);
		break;
	    case 'X':
		state.modifyCurrentFont(1024, 0);
		break;
	    case 'f':
		state.setWordEndClearAttr(1);
		state.modifyCurrentFont(1, 0);
		break;
	    case 'F':
		state.modifyCurrentFont(1, 0);
		break;
	    case 'Y':
	    case 'y':
		state.modifyCurrentFont(0, 1024);
		break;
	    case 'k':
		state.setWordEndClearAttr(2);
		state.modifyCurrentFont(2, 0);
		break;
	    case 'K':
		state.modifyCurrentFont(2, 0);
		break;
	    case 'Q':
	    case 'q':
		state.modifyCurrentFont(0, 2048);
		break;
	    case 'L':
	    case 'l':
		state.modifyCurrentFont(0, 128);
		break;
	    case 'G':
	    case 'g':
		state.modifyCurrentFont(0, 4);
		break;

	    default:
		// A single digit 1 to 9 followed by '>' is an inline tab at that column, converted to
		// twips; 0 falls through to unknown. With a null tab set, as when bullet text is parsed,
		// the tab is recognized but not stored.
		if ((attrChar > '0') && (attrChar <= '9')) {
		    int tabPos = Constants.mtextToTwipsX(attrChar - '0', true);

		    if (paragraphInlineTabs != null) {
			// build inline tab and add to tabs
			state.addInlineTab(tabPos, text, paragraphInlineTabs,
			        lineInlineTabs);
		    }
		    parseFontResult[0] = PARSE_ATTRIBUTE_INLINE_TAB;
		    break;
		}
		parseFontResult[0] = PARSE_ATTRIBUTE_UNKNOWN;
		return position;
	    }
	    pos++; // omit closing '>'
	    return (pos);
	}
	int fontNr;

	// '<F0>' ... '<F?>'
	if (isF(attrChar) && ((fontNr = getFontNr(c)) > -1)) {
	    if (++pos == len) {
		return (position);
	    }
	    c = line.charAt(pos);
	    if (c == '>') {
		if (state.getDefinedFont(fontNr) != null) {
		    state.setCurrentFont(fontNr, state
		            .getDefinedFont(fontNr));
		}
		state.setWordEndResetFont(attrChar == 'f');
		pos++; // omit closing '>'
		parseFontResult[0] = PARSE_ATTRIBUTE_FONT;
		return (pos);
	    }
	} else if ((attrChar >= '0') && (attrChar <= '9')) {
	    // position number or inline tab
	    int tabPos = -1;
	    // Digit tags without the one-letter form: a digit then a blank gives a tab at that column
	    // and leaves the blank for the caller; two digits and '>' give a two-digit column; three
	    // digits and '>' a three-digit one. If the third character fits neither, the two digits
	    // still count and scanning resumes at that character.
	    if (c == ' ') {
		tabPos = Constants.mtextToTwipsX(attrChar - '0', true);
	    } else if ((c >= '0') && (c <= '9')) {
		if (++pos == len) {
		    return (position);
		}
		// try to parse 3 digits
		char c2 = line.charAt(pos);
		int digit1 = -1;
		if (c2 == '>') {
		    // 2 digits, omit '>'
		    pos++;
		} else if ((c2 >= '0') && (c2 <= '9')
		        && (pos + 1 < len)
		        && (line.charAt(pos + 1) == '>')) {
		    // 3 digits, omit digit1 and '>'
		    digit1 = c2 - '0';
		    pos++;
		    pos++;
		}
		int digit100;
		int digit10;
		// now 2 or 3 digits recognized for the attribute
		if (digit1 == -1) {
		    digit100 = 0;
		    digit10 = attrChar - '0';
		    digit1 = c - '0';
		} else {
		    digit100 = attrChar - '0';
		    digit10 = c - '0';
		}

		// Example: digits 1, 2, 3 give 100 * 1 + 10 * 2 + 3 = 123 columns; a value of 0 produces
		// no tab, so the tag is rejected.
		int tabVal = 100 * digit100 + 10 * digit10 + digit1;
		if (tabVal > 0) {
		    tabPos = Constants.mtextToTwipsX(tabVal, true);
		}
	    }

	    if (tabPos == -1) {
		// no position parameter, error
		return position;
	    }
	    // add new tab stop into set
	    parseFontResult[0] = PARSE_ATTRIBUTE_INLINE_TAB;
	    if (paragraphInlineTabs != null) {
		// build inline tab and add to tabs
		state.addInlineTab(tabPos, text,
			paragraphInlineTabs, lineInlineTabs);
	    }
	    return (pos);
	} else if (isSpecialChar(attrChar, c)) {
	    // special character
	    pos = parseSpecialChar(attrChar, c, pos, position, len, line,
		    state);
	    // The kind is only recorded when parseSpecialChar consumed the tag.
	    if (pos != position) {
		parseFontResult[0] = PARSE_ATTRIBUTE_HEXCHAR;
	    }
	    return (pos);
	} else if (attrChar == 'n' || attrChar == 'N') {
	    // check for <nc>
	    if ((c == 'c') || (c == 'C')) {
		// After n and c, a second c and '>' complete the no-case-correction tag in any letter
		// case; every other shape returns position.
		if (++pos == len) {
		    return (position);
		}
		char c2 = line.charAt(pos);
		if ((c2 == 'c') || (c2 == 'C')) {
		    if (++pos == len) {
			return (position);
		    }
		    char c3 = line.charAt(pos);
		    if (c3 == '>') {
			pos++; // omit closing '>'
			state.insertNoCaseCorrection();
			return pos;
		    }
		}
		return position;
	    } else {
		// Other tags starting with n are tried as note tags.
		return checkNoteTag(state, position, line, parseFontResult);
	    }
	} else if ((attrChar == 'i' || attrChar == 'I') && c == ' ') {
	    // Form i, blank, quoted name, then '>' directly after the closing quote: sets style bit
	    // 128, lowercase i limits it to the word, and a non-empty name inserts a named bookmark.
	    // The result kind stays unknown even on success, so the caller does not count it as a
	    // character.
	    if (++pos == len) {
		return position;
	    }
	    c = line.charAt(pos);
	    if (c != '\'') {
		return position;
	    }
	    pos++; // omit apostroph
	    boolean found = false;
	    StringBuilder name = new StringBuilder();
	    while (pos < len) {
		c = line.charAt(pos);
		pos++;
		if (c == '\'') {
		    found = true;
		    break;
		}
		name.append(c);
	    }
	    if (!found || pos == len) {
		return position;
	    }
	    c = line.charAt(pos);
	    if (c == '>') {
		if (attrChar == 'i') {
		    state.setWordEndClearAttr(128);
		}
		state.modifyCurrentFont(128, 0);
		if (name.length() > 0) {
		    state.insertNamedBookmark(name.toString());
		}
		pos++; // omit closing '>'
		return (pos);
	    }
	    return position;
	} else if ((attrChar == 'i') || (attrChar == 'I')) {
	    // i, m and g in sequence introduce an inline image; checkImgTag finds the closing bracket
	    // itself.
	    if ((c == 'm') || (c == 'M')) {
		if (pos + 1 < len) {
		    c = line.charAt(pos + 1);
		    if ((c == 'g') || (c == 'G')) {
			return checkImgTag(state, position, line,
			        parseFontResult);
		    }
		}
	    }
	}

	// Whatever is not matched above: l tags are tried as hyperlinks, everything else as a style
	// tag, and those checkers return position when the name does not match.
	if ((attrChar == 'l') || (attrChar == 'L')) {
	    return checkHyperlinkTag(state, position, line, parseFontResult);
	} else {
	    return checkStyleTag(state, position, line, parseFontResult);
	}
    }

    /**
     * Parses an img tag of key=value pairs into InlineImageProperties and inserts the image. The
     * first '>' at or after position ends the tag. Parameter errors are collected rather than
     * stopping the loop; the image is still inserted with what parsed, and afterwards one error is
     * thrown as it is or several wrapped in MultipleFormatExceptions.
     */
    public static int checkImgTag(FontParserState state, int position, String line,
        int[] parseFontResult)
    {
        int end = line.indexOf('>', position);
        if (end < position)
            return position;

        CommandParameterParser parser = new CommandParameterParser();
        // Skips the four characters of '<img' so the substring holds only the parameter list;
        // position then serves as the base offset in error reports.
        position += 4;
        line = line.substring(position, end);

        // Values are taken from the variable-resolved text while the raw text is kept for error
        // positions.
        String resolved = state.resolveVariables(line);
        parser.reset(MTextCommand.UNKNOWN, line, resolved, 0);
        InlineImageProperties props = new InlineImageProperties();

        List<MTextFormatException> problems = null;
        while (parser.hasMore())
        {
            try
            {
                String key = parser.nextEqDelimitedParam(false, true);
                InlineImageProperties.deconvertPropertyValue(key, parser, props, position);
            }
            catch (MTextFormatException ex)
            {
                if (problems == null)
                    problems = new ArrayList<>();

                problems.add(ex);
                // After a bad value the parser skips the rest of that pair and continues with the
                // next key.
                parser.skipRightEqPart();
            }
            catch (ParseException ex)
            {
                if (problems == null)
                    problems = new ArrayList<>();

                problems.add(parser.invalidParameter(MTextCommand.UNKNOWN, line,
                    parser.previousParam(), position + parser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.UNIT_VALUE)));
                parser.skipRightEqPart();
            }
        }

        state.insertInlineImage(props);
        if (problems != null)
        {
            if (problems.size() == 1)
                throw problems.get(0);
            else
                throw new MultipleFormatExceptions(problems);
        }

        parseFontResult[0] = PARSE_ATTRIBUTE_IMAGE;
        // The index after the '>', so the caller continues behind the tag.
        return end + 1;
    }

    /**
     * Entry point for callers that only need style tags; the result kind goes into a throwaway
     * array.
     */
    public static int parseStyleTag(InlineStyleParserState state, int position, String line)
    {
        return checkStyleTag(state, position, line, new int[1]);
    }

    /**
     * Locates a style tag without touching any state: returns the index of its closing '>' (not
     * one past it) or -1. Accepts style on its own, or followed by a blank or '=' and any text up
     * to the first '>', case-insensitively.
     */
    static int findStyleTagEnd(CharSequence line, int position)
    {
        int idx = position + 1;
        for (int i = 0; i < "style".length(); i++)
        {
            if (idx >= line.length())
                return -1;
            if ("style".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return -1;
            idx++;
        }

        if (idx >= line.length())
            return -1;
        char c = line.charAt(idx);
        if (c == '>')
            return idx;
        else if (c == ' ' || c == '=')
            idx++;
        else
            return -1;


        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);
            if (c == '>')
            {
                return i;
            }
        }

        return -1;
    }


    /**
     * style alone, or with an empty argument, resets to no style; style followed by blank or '='
     * and a name switches to the trimmed name. Returns the index after '>', or position when the
     * tag is not a complete style tag.
     */
    private static int checkStyleTag(InlineStyleParserState state, int position, String line,
        int[] parseFontResult)
    {
        int idx = position + 1;
        for (int i = 0; i < "style".length(); i++)
        {
            if (idx >= line.length())
                return position;

            if ("style".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= line.length())
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.changeStyle(null);
            parseFontResult[0] = PARSE_ATTRIBUTE_STYLE;
            return idx + 1;
        }
        else if (c == ' ' || c == '=')
            idx++;
        else
            return position;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);

            if (c == '>')
            {
                String style = line.substring(idx, i).trim();

                // end > 0 requires at least two characters, so a lone quote stays as the name; one
                // surrounding pair of single quotes is removed, turning 'Heading 1' into Heading
                // 1.
                int end = style.length() - 1;
                if (end > 0 && style.charAt(0) == '\'' && style.charAt(style.length() - 1) == '\'')
                    style = style.substring(1, end);
                state.changeStyle(style.length() > 0 ? style : null);
                parseFontResult[0] = PARSE_ATTRIBUTE_STYLE;
                return i + 1;
            }
        }

        return position;
    }

    /**
     * Same matching scheme for note tags: an argument is inserted as a trimmed note reference,
     * while a bare note tag calls changeStyle(null) like a bare style tag and reports a note
     * result.
     */
    private static int checkNoteTag(FontParserState state, int position, String line,
        int[] parseFontResult)
    {
        int idx = position + 1;
        for (int i = 0; i < "note".length(); i++)
        {
            if (idx >= line.length())
                return position;
            if ("note".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= line.length())
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.changeStyle(null);
            parseFontResult[0] = PARSE_ATTRIBUTE_NOTE;
            return idx + 1;
        }
        else if (c == ' ' || c == '=')
            idx++;
        else
            return position;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);

            if (c == '>')
            {
                String noteRef = line.substring(idx, i).trim();
                state.insertNoteReference(noteRef);
                parseFontResult[0] = PARSE_ATTRIBUTE_NOTE;
                return i + 1;
            }
        }

        return position;
    }

    /**
     * A bare link tag inserts a null link; link, blank and URL inserts that URL, optionally
     * surrounded by single or double quotes. One-byte special-character tags inside the URL are
     * decoded as UTF-8. After a closing quote only blanks and '>' may follow; the trimmed URL must
     * not be empty and must pass isValisValidLink, otherwise an exception is thrown.
     */
    public static int checkHyperlinkTag(
        FontParserState state,
        int position,
        String line,
        int[] parseFontResult)
    {
        char quote;
        int idx = position + 1;
        int length = line.length();
        for (int i = 0; i < "link".length(); i++)
        {
            if (idx >= length)
                return position;
            if ("link".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= length)
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.insertHyperlink(null);
            parseFontResult[0] = PARSE_ATTRIBUTE_LINK;
            return idx + 1;
        }
        else if (c == ' ')
            idx++;
        else
            return position;

        StringBuilder linkBuilder = new StringBuilder();
        quote = '\0';
        boolean foundEnd = false;
        boolean fullyParsed = false;
        int i;
        for (i = idx; i < length; i++)
        {
            c = line.charAt(i);

            if (foundEnd)
            {
                if (c == ' ')
                    continue;

                if (c == '>')
                {
                    fullyParsed = true;
                    break;
                }

                throw new InvalidParameterValueException(
                    MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                    MTextCommand.UNKNOWN,
                    "url",
                    position,
                    Localizator.getMessage("WRONG_FORMAT_LINK"),
                    Localizator.getMessage("WRONG_FORMAT_LINK"),
                    line,
                    ParserToken.create(ParserTokenType.VALUE));
            }

            // The first quote is only accepted at the start of the URL and is remembered; any
            // later quote character, of either kind, marks the end, and the quotes are not copied.
            if (c == '\'' || c == '"')
            {
                if (quote == '\0')
                {
                    // an opening quote is only allowed directly at the start of the link
                    if (i != idx)
                    {
                        throw new InvalidParameterValueException(
                            MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                            MTextCommand.UNKNOWN,
                            "url",
                            position,
                            Localizator.getMessage("WRONG_FORMAT_LINK"),
                            Localizator.getMessage("WRONG_FORMAT_LINK"),
                            line,
                            ParserToken.create(ParserTokenType.VALUE));
                    }

                    quote = c;
                }
                else
                    foundEnd = true;

            }
            else if (c == '>' && quote == '\0')
            {
                // Outside quotes the first '>' ends the link; inside quotes a '>' is copied into
                // the URL.
                fullyParsed = true;
                break;
            }
            else if (c == '<' && i + 2 < length
                && isSpecialChar(line.charAt(i + 1), line.charAt(i + 2)))
            {
                // parseSpecialChar returns i when the tag is invalid, so next > i means a
                // character was appended to linkBuilder; i becomes next - 1 because the loop
                // increments it.
                SimpleSpecialCharsParserState cps =
                    new SimpleSpecialCharsParserState("UTF-8", linkBuilder);
                int next =
                    parseSpecialChar(line.charAt(i + 1), line.charAt(i + 2), i + 2, i, length, line,
                        cps);

                if (next > i)
                {
                    i = next - 1;
                    continue;
                }
                else
                {
                    linkBuilder.append(c);
                }
            }
            else
            {
                linkBuilder.append(c);
            }
        }

        // Reaching the line end without '>' means this is not a link tag, and the caller keeps the
        // '<' as text.
        if (!fullyParsed)
            return position;
        String link = linkBuilder.toString().trim();
        if (link.length() == 0)
            throw new InvalidParameterValueException(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                MTextCommand.UNKNOWN,
                "url",
                position,
                Localizator.getMessage("EMPTY_LINK"),
                Localizator.getMessage("EMPTY_LINK"),
                line,
                ParserToken.create(ParserTokenType.VALUE));

        if (!isValisValidLink(link))
            throw new InvalidParameterValueException(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                MTextCommand.UNKNOWN,
                "url",
                position,
                Localizator.getMessage("INVALID_LINK"),
                Localizator.getMessage("INVALID_LINK"),
                line,
                ParserToken.create(ParserTokenType.VALUE));

        state.insertHyperlink(link);
        parseFontResult[0] = PARSE_ATTRIBUTE_LINK;
        // i sits on the '>' here, so i + 1 is the first character after the tag.
        return i + 1;
    }


    /**
     * Only locates a link tag for callers that need its extent: returns the index of the first '>'
     * after the name and blank, quoted or not, or -1 without changing any state.
     */
    public static int findHyperlinkTagEnd(CharSequence line, int position)
    {
        int idx = position + 1;
        for (int i = 0; i < "link".length(); i++)
        {
            if (idx >= line.length())
                return -1;
            if ("link".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return -1;
            idx++;
        }

        if (idx >= line.length())
            return -1;

        char c = line.charAt(idx);
        if (c == '>')
            return idx;
        else if (c == ' ')
            idx++;
        else
            return -1;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);
            if (c == '>')
                return i;
        }

        return -1;
    }

    /**
     * Links starting with #, * or $ are accepted without checks; any other is accepted when Apache
     * FOP's Hyperlink.normalize returns a non-null value, and any exception it throws counts as
     * invalid.
     */
    private static boolean isValisValidLink(String hyperlink)
    {
        if (hyperlink.startsWith("#") || hyperlink.startsWith("*") || hyperlink.startsWith("$"))
            return true;

        try
        {
            if (org.apache.fop.render.intermediate.extensions.Hyperlink.normalize(hyperlink) != null)
                return true;
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;
    }


    /**
     * Maps digits to slots 0 to 9 and D or d to slot 10; -1 means the character does not select a
     * font.
     */
    static int getFontNr(char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        else if (c == 'D' || c == 'd')
            return 10;
        else
            return -1;
    }

    static boolean isF(char attrChar)
    {
        if (attrChar == 'F' || attrChar == 'f')
            return true;
        else
            return false;
    }

    /**
     * Mostly called for the effect of asking the state for its current paragraph before content is
     * added; some box handlers use the returned paragraph.
     */
    private Paragraph checkInParagraph()
    {
        return mState.getCurrentParagraph();
    }

    private void checkNextSectionNeeded()
    {
        mState.checkNextSectionNeeded();
    }

    /**
     * append is false while text points at the buffer for ignored tab text, so the character is
     * dropped, but letter-scoped attributes are still closed after every character.
     */
    private void appendChar(StringBuffer text, char c, boolean append,
        FontData lineStartFont)
    {
        if (append)
        {
            checkPrependBlank(text, c, lineStartFont);

            text.append(c);
            // Tracks whether the line so far ends in a blank; parseTextLine uses it to decide
            // whether the next line needs a joining blank.
            mLineEndsWithBlank = (c == ' ');
        }

        if (mState.getLetterEndClearAttr() != 0)
            mState.closeLetterFontAttributes(text);
    }

    /**
     * Consecutive lines are joined by one blank: when the previous line asked for it, a blank is
     * added before the first non-blank character. If the font changed since the line began, the
     * buffer is flushed with the line-start font so the blank is not styled like the new text.
     */
    private void checkPrependBlank(StringBuffer text, char c,
        FontData lineStartFont)
    {
        if (this.mState.isNeedPrependBlank() && c != ' ')
        {
            text.append(' ');

            if (lineStartFont != null
                && lineStartFont != this.mState.getCurrentFont())
                this.mState.insertString(text, lineStartFont, false);

            this.mState.setNeedPrependBlank(false);
        }
    }

    public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew,
        KeepIndents keepMargins)
    {
        // Integer.MIN_VALUE in both indents means no forced indent.
        return autoStartParagraph(align, forceNew, keepMargins, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew,
        KeepIndents keepMargins, int forceLeftIndent, int forceRightIndent)
    {
        return mState.autoStartParagraph(align, forceNew, keepMargins, forceLeftIndent, forceRightIndent);
    }

    String resolveVariables(MTextCommand command, String line,
        int position) throws MTextFormatException
    {
        return mState.resolveVariables(command, line, position);
    }

    public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String line)
    {
        // Data providers are resolved only when the command needs them, as
        // EditSet.needFormatDataProviders decides.
        return mState.preprocessResolveVariables(line,  mState.getCurrentPosition(),
            EditSet.needFormatDataProviders(command));
    }

    
    String resolveLocalVariables(MTextCommand command, String line, int position,
        AbstractDocumentPart parent, boolean highlight) throws MTextFormatException
    {
        return mState.resolveLocalVariables(command, line, position, parent, highlight);
    }

    String resolveVariables(MTextCommand command, String line)
        throws MTextFormatException
    {
        return mState.resolveVariables(command, line);
    }

    String resolveVariable(VariableName variable) throws MTextFormatException
    {
        return mState.resolveVariable(variable);
    }


    MTextNumber resolveNumber(String value) throws NumberFormatException
    {
        // The current position and configuration give the number its context; an invalid value
        // throws NumberFormatException to the caller.
        return MTextNumber.fromString(value, mState.getCurrentPosition(), mConfiguration);
    }

    /**
     * Creates the list lazily so the error-free path allocates nothing; callers must keep the
     * returned list.
     */
    private List<MTextFormatException> addException(List<MTextFormatException> list,
        MTextFormatException e)
    {
        if (list == null)
            list = new ArrayList<>();
        list.add(e);

        return list;
    }

    /**
     * Finds the case correction requested by the paragraph before current. Earlier siblings are
     * checked first, nearest first; otherwise the whole document tree is walked and the last
     * paragraph seen before reaching current wins. Returns null when there is none.
     */
    private CaseCorrectionType findCaseCorrection(Paragraph current)
    {
        AbstractDocumentPart parent = current.getParent();
        int childIndex = parent.getChildIndex(current);
        while (childIndex > 0)
        {
            --childIndex;
            final Element child = parent.getChild(childIndex);
            if (child instanceof Paragraph)
                return ((Paragraph) child).getNextCaseCorrection();
        }

        // Only reached when no earlier sibling is a paragraph, for example for the first paragraph
        // in a table cell.
        DocumentTreeWalker walker = new DocumentTreeWalker(current.getDocument());
        CaseCorrectionType result = null;
        while (walker.next())
        {
            Element currentParent = walker.getCurrentParent();
            if (currentParent instanceof Paragraph)
            {
                if (currentParent == current)
                    return result;

                result = ((Paragraph) currentParent).getNextCaseCorrection();
            }

            if (walker.getCurrentChild() == current)
                return result;
        }

        return null;
    }

    /**
     * Changes at most the first letter: it stops at the first Letter, replacing it when switchCase
     * returns a different character, or earlier at a no-case-correction marker. Example: if
     * switchCase maps a to A, a paragraph starting with abc then starts with Abc.
     */
    private void applyCaseCorrection(Paragraph paragraph, CaseCorrectionType caseCorrection)
    {
        if (caseCorrection == null || CaseCorrectionType.NONE.equals(caseCorrection))
            return;

        for (int i = 0; i < paragraph.getChildCount(); i++)
        {
            final Element child = paragraph.getChild(i);
            if (child instanceof NoCaseCorrectionMarker)
                return;
            else if (child instanceof Letter)
            {
                char found = ((Letter) child).getCharacter();
                char replace = caseCorrection.switchCase(found);
                if (found != replace)
                {
                    LetterCache lc = paragraph.getDocument().getLetterCache();
                    // Letters come from the document's shared cache, so the child is replaced
                    // rather than modified.
                    paragraph.replaceElement(i,
                        lc.getLetter(replace, child.getFont()));
                }

                return;
            }
        }
    }

    /**
     * Inserts a text line and does some post-processing necessary for most of the text lines.
     *
     * @param line              Text line to insert.
     * @param preprocessResult  used for working with variables. All variables in line that have
     *                          been resolved by the preprocessor are in this result.
     */
    void parseTextLine(String line, PreprocessLineResult preprocessResult) {

        // Empty lines between table commands are accepted; only non-empty text outside a cell is
        // reported.
        if (line.length() > 0) {
            mCommandHandler.checkInContentOrCell(MTextCommand.UNKNOWN,
                    "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
        }

        // Substituting an empty result lets the checks below call it without null tests.
        if (preprocessResult == null) {
            preprocessResult = new PreprocessLineResult();
        }

        // Pending section breaks are applied and a paragraph is ensured before the text is
        // inserted.
        checkNextSectionNeeded();
        checkInParagraph();

        // A pending new-paragraph request is honored with the stored alignment and margins; no
        // joining blank is needed since a paragraph start already separates the text.
        if (mState.isNextTextInNewParagraph()) {

            autoStartParagraph(mState.getNextTextAlign(), false, mState.getNextTextKeepMargins());
            mState.setNeedPrependBlank(false);
        }

        Paragraph currentParagraph = mState.getCurrentParagraph();

        // Only the first line's leading variable is recorded; later lines do not overwrite it.
        if (currentParagraph.getStartsWithVariable() == null) {
            currentParagraph.setStartsWithVariable(preprocessResult.getStartsWithVariable());
        }

        CaseCorrectionType caseCorrection = null;
        // While a model is being resolved, a paragraph that has no text yet inherits the case
        // correction of the previous one; it is applied after the line is inserted.
        if (mState.isResolvingModel()) {
            if (!currentParagraph.containsAnyText(true)) {
                caseCorrection = findCaseCorrection(currentParagraph);
            }
        }

        // A non-wrapping line starts on a new line within the paragraph, but only when the
        // paragraph already holds text.
        if (mState.isNextTextOnNewLine() && currentParagraph.containsAnyText(true)) {
            mState.insertLineBreak();
            mState.setNeedPrependBlank(false);
        }

        List<MTextFormatException> exceptions = null;

        int[] parseAttrResult = null;

        int i = 0;
        int len = line.length();
        StringBuffer text = new StringBuffer();
        // Two buffers: normalText collects visible text, ignoredText collects what follows an
        // invalid tab stop, and text points at one of them; appendChar only appends while text is
        // normalText.
        StringBuffer ignoredText = null;
        StringBuffer normalText = text;
        HadChars hadChars = HadChars.NONE;
        // Position before the line, reported to emptyLinePassed if the line turns out empty.
        int currentPosition = mState.getCurrentPosition();
        int tabCount = 0;
        
        mState.resetLineBreakInserted();
        TreeSet lineInlineTabs = null;
        boolean changedLineSpacing;

        // Special spacing for empty lines is allowed only in models or non-editor format, and any
        // parsed tag or line-end character turns it off for this line.
        changedLineSpacing = mState.isInModel() || !mEditorFormat;
        // The paragraph's tab stop count decides whether ';' and tab characters act as tab
        // separators or as text.
        int paragraphTabCount = currentParagraph.getTabStopCount();

        mLineEndsWithBlank = false;
        // Font at line start, used by checkPrependBlank for the joining blank.
        FontData lineStartFont = mState.getCurrentFont();
        boolean lineEndsWithVariable = false;

        // Process all characters in text line
        while (i < len) {

        	lineEndsWithVariable = false;
            // Text routed to ignoredText is discarded on the next iteration, so everything after
            // an invalid tab stop is dropped up to the next separator.
            if (ignoredText != null && ignoredText.length() > 0) {
                ignoredText.setLength(0);
            }

            char c = line.charAt(i);
            // Without word wrap a blank directly after a blank becomes '^', a non-breaking blank.
            // Example: a, two blanks, b keeps a normal blank followed by a non-breaking one.
            if (c == ' ' && !mState.isWordWrap()) {
                int textlen = text.length();
                if (textlen > 0 && text.charAt(textlen - 1) == ' ') {

                    // Non breaking blank
                    c = '^';
                }
            }

            switch (c) {
            case '<':
    
                // Insert any text up to the beginning of block font attribute.
                mState.insertString(normalText);

                // Text before the '<' was flushed just above so an attribute change applies only
                // to what follows. The result array and the line's tab set are created at the
                // first tag of the line and reused.
                if (parseAttrResult == null) {
                    parseAttrResult = new int[1];
                    lineInlineTabs = new TreeSet();
                }

                int next;
                try {
                    // Inline tabs go into the state's paragraph tab set and into lineInlineTabs;
                    // if a tab forced a line break, tab counting restarts for the new line.
                    next = parseFontAttribute(mState, line, i, text,
                            mState.getInlineTabs(), lineInlineTabs, parseAttrResult);
                    if (mState.getAndResetLineBreakInserted()) {

                        // A line break has been inserted: restart counting the tabs.
                        tabCount = 0;
                    }
                } catch (InvalidParameterValueException e) {

                    // Provide current line in error message
                    InvalidParameterValueException e1 = new InvalidParameterValueException(
                            MTextCommand.UNKNOWN, e.getParameter(),
                            -1, mCurrentLine,
                            e.getExpectedToken());
                    // Tag errors do not stop the line: the exception is kept, the '<' becomes text
                    // and scanning continues; collected errors are thrown at the very end.
                    exceptions = addException(exceptions, e1);
                    next = i;
                } catch (MTextFormatException e) {
                    exceptions = addException(exceptions, e);
                    next = i;
                }

                if (next == i) {

                    // Error parsing font attribute -> Insert plain '<' character and continue processing
                    hadChars = HadChars.CHARS;
                    appendChar(text, '<', text == normalText, lineStartFont);
                } else {

                    // Font attribute parsed successfully. Continue processing after
                    // the font attribute.

                    // Disable special line spacing processing, because there
                    // might be a paragraph alignment spec before one of the first
                    // characters of the line.
                    changedLineSpacing = false;

                    // Only some kinds of font attributes count as characters of the line.
                    if (parseAttrResult[0] == PARSE_ATTRIBUTE_HEXCHAR || parseAttrResult[0] == PARSE_ATTRIBUTE_INLINE_TAB 
                        || parseAttrResult[0] == PARSE_ATTRIBUTE_IMAGE)
                    {
                    	hadChars = HadChars.CHARS;
                    }
                    i = next;
                    continue;
                }

                break;

            case '\n':

                // Insert any text up to the line end character.
                mState.insertString(normalText);
                // A line-end character inside the line is inserted as a special character and
                // counts as content.
                mState.insertSpecialChar(c);
    
                changedLineSpacing = false;
                hadChars = HadChars.CHARS;
                break;
                
            case '*':
            case '$':

                // When the preprocessor resolved every variable, '*' and '$' are literal; in
                // strict data-node mode a '$' that still looks like a provider reference is
                // reported.
                if (preprocessResult.isResolved() && !preprocessResult.hasUnresolvedVariables()) {

                    if (c == '$') {

                        exceptions = checkProduceDataProviderNotFound(line, exceptions, i, len);
                    }

                    // Variables are already resolved: insert the character as it is.
                    hadChars = HadChars.CHARS;
                    appendChar(text, c, text == normalText, lineStartFont);
                    break;
                }

                hadChars = HadChars.CHARS;

                // EditSet fills these with the name, index and default value parsed from a
                // variable reference.
                StringBuilder varName = new StringBuilder();
                StringBuilder varIndex = new StringBuilder();
                StringBuilder varDefault = new StringBuilder();
                try {

                    if (c == '*') {
                        next = EditSet.resolveVariableName(line, i, varName, varIndex, varDefault);
                        // A variable the preprocessor already resolved is not recreated; setting
                        // next to i sends it down the not-recognized path, which appends the '*'
                        // as text.
                        if (preprocessResult.isResolved() &&
                            !preprocessResult.isUnresolvedVariable(varName.toString())) {
                            
                            // Variable already resolved by the preprocessor, no need to create
                            // it as dynamic variable.
                            next = i;
                        }
                    } else {
                        DataProviderManager.ParseResult providerResult;
                        
                        // '$' is a provider reference only if the state recognizes a provider name
                        // after it and the line was not preprocessed; the name then includes the
                        // '$'.
                        providerResult = mState.parseProviderName(line, i + 1);
                        if (providerResult != null && !preprocessResult.isResolved()) {

                            next = providerResult.getPos();
                            varName.append(line.substring(i, next));
                        } else {
                            next = i;
                        }
                    }

                    if (next == i) {

                        // Variable not recognized. Insert text as it was found.
                        exceptions = checkProduceDataProviderNotFound(line, exceptions, i, len);
                        appendChar(text, c, text == normalText, lineStartFont);
                        break;
                    }

                    // The reference becomes a dynamic variable element instead of text, and the
                    // loop continues at next without the usual ++i.
                    i = next;
                    VariableName var = c == '*'
                    ? VariableName.newVariableName(varName.toString(), varIndex.toString())
                    : VariableName.newDataProviderName(varName.toString());
                    // The current value decides blank handling: a value starting with a non-blank
                    // triggers a pending joining blank; a value ending in a blank ends the line
                    // with a blank, otherwise the line counts as ending with a variable, which
                    // still asks for a joining blank later.
                    String resolveVariable = mState.resolveVariable(var);

                    if (resolveVariable != null && resolveVariable.length() > 0) {

                        char firstChar = resolveVariable.charAt(0);
                        checkPrependBlank(text, firstChar, lineStartFont);

                        char lastChar = resolveVariable.charAt(resolveVariable.length() - 1);
                        mLineEndsWithBlank = lastChar == ' ';
                        lineEndsWithVariable = !mLineEndsWithBlank;

                        if (mLineEndsWithBlank) {

                            mState.setNeedPrependBlank(false);
                        }
                    } else {

                    	// Empty or null value: the line counts as ending with a variable only if a
                    	// joining blank is pending.
                    	lineEndsWithVariable = mState.isNeedPrependBlank();
                    }

                    mState.insertString(text);

                    // The default written in the reference wins; otherwise the system default for
                    // delayed variables is used, which may be null.
                    String predefinedValue = varDefault.length() == 0 ? null : varDefault.toString();
                    if (predefinedValue == null) {
                        predefinedValue = CommandList.getSystemDelayedVariableDefault(var);
                    }
                    mState.insertVariable(var, predefinedValue);
                    continue;

                } catch (InvalidVariableNameException e) {

                    // A malformed variable name stays as literal text.
                    hadChars = HadChars.CHARS;
                    appendChar(text, c, text == normalText, lineStartFont);
                    break;
                }

            case '_':

            	// With word wrap '_' is a hyphenation mark: by default it forbids hyphenation of
            	// the word, after a non-separator it is a hint, and in a pair of underscores or a
            	// word already marked not hyphenated it is a literal. Example: a__b keeps both
            	// underscores. Without word wrap '_' is plain text.
            	if (mState.isWordWrap()) {

                    HyphenationMarkType type = HyphenationMarkType.HYPHENATION_FORBID;
                    if (mState.isWordNotHyphenated()) {
                        type = null;
                    } else {
                        
    	            	int tlen = text.length();
    	            	if (tlen > 0) {
    	            		char c0 = text.charAt(tlen - 1);
    	            		if (c0 == '_') {
    	            			// Two '_' in a row do not result in a hyphen. The second character
    	            			// (this one) is inserted as normal character.
    	            			type = null;
    	            		} else if (!Constants.isWordSeparator(c0)) {
    	            			type = HyphenationMarkType.HYPHENATION_HINT;
    	            		}
    	            	}
    	            	if (i + 1 < len && line.charAt(i + 1) == '_') {
    	            		// The next character is also a '_'. And two '_' in a row
    	            		// do not result in a hyphen.
    	            		type = null;
    	            	}
                    }
	            	
	            	hadChars = HadChars.CHARS;
	            	if (type == null) {
	                    appendChar(text, c, text == normalText, lineStartFont);
	            	} else {
	            		
		            	// A mark as the last character is not inserted; the line is treated as
		            	// ending in a blank instead, so no joining blank is added and the word
		            	// continues on the next line.
		            	if (i < len - 1) {
		
		            		checkPrependBlank(text, '_', lineStartFont);
	
		            		if (HyphenationMarkType.HYPHENATION_FORBID.equals(type)) {
		            			// A forbid mark also flags the word, so later underscores in it
		            			// fall into the literal case.
		            			mState.setWordNotHyphenated(true);
		            		}
		            		mState.insertString(normalText);
		            		mState.insertHyphenationMark(type);
		            		
		            	} else {
		            		
	            			// '_' at the end of the line.
		            		mLineEndsWithBlank = true;            		
		            	}
	            	}
            		break;
            	}

                hadChars = HadChars.CHARS;
                appendChar(text, c, text == normalText, lineStartFont);
                break;

            case ';':
            case '\t':

                // Separators before any character only mark the line as blank-like. ';' is a tab
                // separator in new-style paragraphs while tab stops remain for it, a tab character
                // always is there, and both are when the paragraph has tab stops and no word wrap.
                // Otherwise the character ';' is appended as text.
                if (hadChars == HadChars.NONE) {

                    hadChars = HadChars.BLANK;
                }

                text = normalText;
                if (mState.isNewStyleParagraph()
                        && (c != ';' || paragraphTabCount > tabCount)
                    || paragraphTabCount > 0 && !mState.isWordWrap()) {

                    mState.setNeedPrependBlank(false);
                    mState.closeWordFontAttributes(text);
                    
                    // Inside models or XON blocks, a ';' beyond the paragraph's tab stops ends
                    // processing of the line, so a line of blanks and separators creates no text.
                    if (!(mState.isInModel() || mState.isInsideXON())
                            || tabCount < paragraphTabCount || c != ';') {

                        // A separator landing on an INVALID tab stop is still counted, but its tab
                        // and the text up to the next separator go to ignoredText and are dropped.
                        if (tabCount < paragraphTabCount
                                && TabStop.INVALID.equals(currentParagraph.getTabStop(tabCount).getType())) {

                            // Invalid inserted tab. Simply ignore it.
                            if (ignoredText == null) {

                                ignoredText = new StringBuffer();
                            }
                            text = ignoredText;
                        }

                        text.append('\t');
                        mLineEndsWithBlank = true;
                        ++tabCount;
                    } else {

                        // Do not even create text line if just spaces and ';'.
                        i = len;
                    }
                } else {
                    appendChar(text, ';', text == normalText, lineStartFont);
                }

                break;

            case ' ':

                // Process incoming character
                mState.closeWordFontAttributes(normalText);
                // A blank closes word-scoped attributes and satisfies any pending joining blank.
                mState.setNeedPrependBlank(false);
                text.append(' ');
                mLineEndsWithBlank = true;
                break;

            case '^':

                // Process incoming character
                if (hadChars == HadChars.NONE) {

                    hadChars = HadChars.BLANK;
                }

                // '^' flushes the text, closes word attributes and inserts the non-breaking blank
                // character directly, unless text is currently being ignored; it does not count as
                // a line-ending blank.
                checkPrependBlank(text, c, lineStartFont);
                mState.insertString(normalText);
                mState.closeWordFontAttributes(normalText);
                if (text == normalText) {

                    // Non breaking blank
                    mState.insertChar('\uf020');
                }

                mLineEndsWithBlank = false;
                break;

            default:
                // Process incoming character
                hadChars = HadChars.CHARS;
                appendChar(text, c, text == normalText, lineStartFont);
                break;
            }

            ++i;
        }

        // Back to the visible buffer even if the line ended while text was being ignored.
        text = normalText;
        boolean blankInserted = false;

        // A line without characters in wrapping mode is a blank line. After text in the same
        // paragraph it becomes spacing: either this paragraph's SPACE_AFTER grows by one line
        // height and the next text starts a new paragraph, or applyBlankLineSpace handles it.
        if (HadChars.NONE == hadChars && mState.isWordWrap()) {

            Paragraph par = currentParagraph;

            if (!par.endsWithLineBreak() && par.containsNonBlankText()) {

                // A blank line after at least one line of paragraph. Now
                // convert the previous text line of this paragraph to a paragraph of
                // its own and set SPACE_AFTER to the height of the text line. If within model,
                // use blank line height instead of text line height.

                // Feature is not valid for model aligned paragraphs outside the model.
                if (!Boolean.TRUE.equals(par.getModelAligned()) || mState.isInModel()) {

                    // Line height comes from font slot 0, or the default spacing when slot 0 is
                    // undefined.
                    FontData emptyLineFont = mState.getDefinedFont(0);
                    int lineSpacing = emptyLineFont == null
                    ? Constants.DEFAULT_LINE_SPACING_TWIPS
                    : emptyLineFont.getLineSpacing();

                    boolean containsAnyText = currentParagraph.containsNonBlankText();
                    // SPACE_AFTER may grow only once per run of blank lines, not in the first
                    // model paragraph, and only when builder and paragraph agree about being in a
                    // model.
                    boolean maySetSpaceAfter = !mState.isFirstModelParagraph()
                        && !mState.isSpaceAfterFromSpc()
                        && mState.isInModel() == currentParagraph.isModelAligned();
                    if (!(containsAnyText
                        || mState.isNextTextInNewParagraphFromEmptyLine() && currentParagraph.isLoaded())
                        || !maySetSpaceAfter)
                    {

                        applyBlankLineSpace(1, currentParagraph, containsAnyText);

                    } else {

                        // Example: line spacing 240 and SPACE_AFTER 0 give 240; a second blank
                        // line then goes through applyBlankLineSpace because the flag set below
                        // blocks this branch.
                        par.setSpaceAfter(lineSpacing + par.getSpaceAfter().intValue(), false);
                        par.setPropertySetFromModel("SPACE_AFTER",
                                mState.isInModel());

                        if (mState.isInModel()) {

                            par.setPropertySetFromModel(
                                    "SPACE_AFTER_FROM_BLANK_LINE", Boolean.TRUE);
                        }

                        // space after current: add blank line lines.
                        mState.setSpaceAfterFromSpc(true);
                        mState.setNextTextInNewParagraph(par.getAlign(),
                                KeepIndents.BASIC, true);
                    }

                    blankInserted = true;
                    hadChars = HadChars.CHARS;
                    // Trailing blanks still in the buffer are cut because the blank line replaces
                    // the line end.
                    for (int j = text.length() - 1; j >= 0  && text.charAt(j) == ' '; --j) {

                        text.setLength(j);
                    }
                } else { 

                    // Create new model aligned paragraph for next text.
                    mState.autoStartParagraph(null, true, KeepIndents.BASIC, Integer.MIN_VALUE, Integer.MIN_VALUE);
                    // Model-aligned paragraph met outside its model: instead of spacing, a fresh
                    // paragraph was forced just above and the next text also starts a new one with
                    // the same alignment.
                    mState.setNextTextInNewParagraph(par.getAlign(), KeepIndents.BASIC, true);
                }
            }
        }

        // Blank or separator-only lines, and blank lines turned into spacing, report their start
        // position to emptyLinePassed.
        if (HadChars.CHARS != hadChars || blankInserted) {

            // Emptyline
            mState.emptyLinePassed(currentPosition);
        }

        // A joining blank is requested unless spacing was inserted, a non-wrapping line had
        // characters, or the line already ended in a blank; a line ending with a variable asks for
        // it anyway.
        if (!blankInserted
                && (mState.isWordWrap() || HadChars.NONE == hadChars)
                && (!mLineEndsWithBlank || lineEndsWithVariable)) {

            // Separate the text of the next line by a blank.
            mState.setNeedPrependBlank(true);
        }

        // A paragraph holding nothing but blanks is marked as not loaded yet.
        if (!blankInserted && HadChars.NONE == hadChars
                && !currentParagraph.containsNonBlankText()) {

            // Just inserted blanks -> Mark that this
            // paragraph hasn't been really loaded so far.
            currentParagraph.setLoaded(false);
        }

        // Insert trailing text characters that didn't occur because no character
        // followed.
        mState.insertString(text, false, changedLineSpacing && HadChars.NONE == hadChars);
        // Remaining text was flushed just above; its last argument enables special spacing only
        // for lines that added nothing. The line end also ends a word, so word attributes close
        // here.
        mState.closeWordFontAttributes(text);
        // Runs after insertion because it needs the paragraph's first letter.
        applyCaseCorrection(currentParagraph, caseCorrection);

        // A blank line ends the paragraph; a non-wrapping line with content makes the next text
        // start on a new line, and inside models the character handleSpc calls a trailing
        // paragraph marker is inserted first.
        if (HadChars.NONE == hadChars) {

            // Nothing inserted: next text goes to a new paragraph.
            mState.setNextTextInNewParagraph(null, KeepIndents.BASIC, true);

        } else if (!mState.isWordWrap()) {

            // Not word wrapped: the next text starts on a new line.
            if (mState.isInModel()) {

                mState.insertChar('\uf024');
            }

            mState.setNextTextOnNewLine(true, null);
        }

        // Errors gathered during the line are thrown only after the whole line was inserted, so
        // one bad tag does not lose the rest of the line.
        rethrowExceptions(exceptions);
    }

    /**
     * Reports an unknown data provider only in strict data-node mode and only when the '$' is
     * followed by a character that is not a name terminator; the name for the message is read from
     * the line. Returns the possibly extended list.
     */
    private List<MTextFormatException> checkProduceDataProviderNotFound(String line,
            List<MTextFormatException> exceptions, int i, int len) {
        
        if (mGlobalSettings.isDataNodeReferenceStrictMode()
                && i + 1 < len
                && !EditSet.isVariableNameTerminator(line.charAt(i + 1))) {

            StringBuilder providerName = new StringBuilder();
            EditSet.resolveDataProviderName(line, i, providerName);
            exceptions = addException(exceptions, CurrentLogicState
                    .dataProviderNotFound(VariableName.newDataProviderName(providerName.toString())));
        }
        return exceptions;
    }

    /**
     * After text, blank lines become SPACE_BEFORE of the next paragraph, added to any pending
     * value: two lines at 240 with 120 pending give 600. Without text they are inserted as real
     * blank lines, followed in models by the trailing paragraph marker character.
     */
    private void applyBlankLineSpace(int blanklines,
            Paragraph currentParagraph, boolean containsAnyText) {

        if (containsAnyText && blanklines > 0) {

            int value = blanklines * getLineSpacing();
            Integer prev  = (Integer) mState.getNewParagraphProperty("SPACE_BEFORE");
            if (prev != null) {
                value += prev.intValue();
            }
            mState.setNewParagraphProperty("SPACE_BEFORE", value);
            mState.setNextTextInNewParagraph(currentParagraph.getAlign(), KeepIndents.BASIC);
        } else {
            if (blanklines > 0) {

                insertBlankLines(blanklines);
            }

            if (mState.isInModel()) {

                mState.insertChar('\uf024');
            }
        }
    }

    /**
     * null means no errors; one exception is thrown as it is, more are wrapped so none is lost.
     */
    private void rethrowExceptions(List<MTextFormatException> exceptions) {
        
        if (exceptions != null) {
            if (exceptions.size() == 1) {

                throw exceptions.get(0);
            }
            throw new MultipleFormatExceptions(exceptions);
        }
    }

    /**
     * Copies characters up to the next ';' into result and returns the index after it, or the line
     * length. Example: for a;bc; from 0 it yields a and 2, then bc and 5, then an empty string and
     * 5, so reading past the end gives empty fields rather than an error.
     */
    public static int nextModelParameter(String line, int position, StringBuffer result) {

        int len = line.length();

        result.setLength(0);

        for (; position < len; ++position) {

            char c = line.charAt(position);
            if (c == ';') {

                return position + 1;
            }
            result.append(c);
        }

        return position;
    }

    /**
     * Reads the ';'-separated fields of a graphics bullet line in fixed order: skipped first
     * field, shape digit, level, size, skipped field, color, alignment command, first-line indent
     * and blank lines before. Bad size, color or indent values are only logged and defaults kept;
     * the collected properties are applied to the current paragraph.
     */
    private void parseGraphicsBullet(String line) throws MTextFormatException {

        int position = 0;
        HashMap props = new HashMap();

        try {
            StringBuffer param = new StringBuffer();

            // First parameter --- ignored ---
            position = nextModelParameter(line, position, param);

            // Graphics Bullet type
            position = nextModelParameter(line, position, param);
            String strGrType = param.toString();
            GraphicsBulletType grType = GraphicsBulletType.BOX;
            if (strGrType.length() > 0) {
                // Only the first character of the shape field counts; empty or unknown keeps BOX.
                switch (strGrType.charAt(0)) {
                case '1':
                    grType = GraphicsBulletType.CIRCLE;
                    break;
                case '2':
                    grType = GraphicsBulletType.BOX;
                    break;
                case '3':
                    grType = GraphicsBulletType.BOX_SHADE_SMALL;
                    break;
                case '4':
                    grType = GraphicsBulletType.BOX_SHADE_LARGE;
                    break;
                case '5':
                    grType = GraphicsBulletType.DIAMOND;
                    break;
                case '6':
                    grType = GraphicsBulletType.TRIANGLE;
                    break;
                }
            }

            // Bullet outline level
            position = nextModelParameter(line, position, param);
            String strLevel = param.toString();
            if (strLevel.length() > 0) {
        	props.put("BULLET_LEVEL", Integer.valueOf(strLevel));
            }

            // bullet size
            position = nextModelParameter(line, position, param);
            String strBulletSize = param.toString();
            // Size defaults to 12 unconverted; a given value goes through mgrafToTwips.
            double grSize = 12;
            if (strBulletSize.length() > 0) {
        	try {
        	    grSize = Constants.mgrafToTwips(Double.parseDouble(strBulletSize));
        	} catch (NumberFormatException e) {
        	    Debug.message("Invalid bullet size parameter. Value is not a number. "
        			+ "Model line: " + line, 2);
        	}
            }

            // next parameter is ignored
            position = nextModelParameter(line, position, param);

            // bullet color
            position = nextModelParameter(line, position, param);
            String strBulletColor = param.toString();
            Color grColor = Color.BLACK;

            if (strBulletColor.length() > 0) {
        	// Four slash-separated parts give a CMYK color, otherwise the first three are read as
        	// RGB integers; fewer parts make nextToken throw NoSuchElementException, which the
        	// outer catch swallows, skipping the remaining fields.
        	StringTokenizer strTok = new StringTokenizer(strBulletColor, "/");
        	int countTokens = strTok.countTokens();
        	try {
        	    if (countTokens == 4) {
        		// use cmyk component
        		String c = strTok.nextToken();
        		String m = strTok.nextToken();
        		String y = strTok.nextToken();
        		String k = strTok.nextToken();
        		grColor = new CMYKColor(Float.parseFloat(c), Float
        			.parseFloat(m), Float.parseFloat(y), Float
        			.parseFloat(k));
        	    } else {
        		// use rgb color
        		String r = strTok.nextToken();
        		String g = strTok.nextToken();
        		String b = strTok.nextToken();
        		grColor = new Color(Integer.parseInt(r), Integer
        			.parseInt(g), Integer.parseInt(b));
        	    }
        	} catch (NumberFormatException e) {
        	    Debug.message("Invalid bullet color parameter. Color values are not numbers. "
        			+ "Model line: " + line, 2);
        	}
            }

            // parse align command
            position = nextModelParameter(line, position, param);
            String align = param.toString();

            // The alignment field is itself a command line and is parsed as one.
            if (align.length() > 0) {
        	parseCommand(align);
            }

            // parse indent of first line
            position = nextModelParameter(line, position, param);
            try {
                // The indent is converted from columns to twips; an empty field fails parsing and
                // is only logged.
                props.put("INDENT_FIRST", Constants.mtextToTwipsX(Integer.parseInt(param
        		.toString()), true));
            } catch (NumberFormatException e) {
                Debug.message("Invalid bullet left indent parameter. Left indent value is not a number. "
                        + "Model line: " + line, 2);
            }

            position = parseBulletLinesBefore(line, param, position, props);

            GraphicsBulletData grData = new GraphicsBulletData(grType, grColor,
        	    grSize);

            props.put("BULLET_GRAPHICS_DATA", grData);
            props.put("BULLET_TYPE", BulletType.GRAPHICS);
            props.put("BULLET_COLOR", grColor);
        } catch (NoSuchElementException e) {
            // fail silently
        }

        // Applied even if parsing stopped early, with whatever was collected up to then.
        mState.setCurrentParagraphProperties(props);
    }

    /**
     * Parses a #MT-BULLET model line and sets the resulting bullet properties on the current paragraph.
     */
    private void parseBullet(String line) throws MTextFormatException {
        int position = 0;
        HashMap props = new HashMap();

        try {
            // parameters after the model name: type, level, first value, prefix, suffix, align, empty lines before
            props.put("BULLET_FONT", mState.getCurrentFont()); // ( default )

            StringBuffer param = new StringBuffer();
            position = nextModelParameter(line, position, param);
            position = nextModelParameter(line, position, param);

            BulletType bulletType = BulletType.BULLET;
            // N number, L letter, R roman, S lower-case roman, B bullet, M multilevel; other
            // letters keep BULLET.
            String s = param.toString(); // type
            if (s.length() > 0) {
                switch (s.charAt(0)) {
                    case 'N':
                        bulletType = BulletType.NUMBER;
                        break;
                    case 'L':
                        bulletType = BulletType.LETTER;
                        break;
                    case 'R':
                        bulletType = BulletType.ROMAN;
                        break;
                    case 'S':
                        bulletType = BulletType.ROMAN_LOWCASE;
                        break;
                    case 'B':
                        bulletType = BulletType.BULLET;
                        break;
                    case 'M':
                        bulletType = BulletType.MULTILEVEL;
                        break;
                    default:
                        break;
                }
            }
            props.put("BULLET_TYPE", bulletType);

            position = nextModelParameter(line, position, param);

            String bullet_level = param.toString(); // bullet level
            if (bullet_level.length() > 0) {
                props.put("BULLET_LEVEL", Integer.valueOf(bullet_level));
            }

            // The first-value field may contain tags, which parseBulletCharacter resolves before
            // the value is interpreted.
            position = nextModelParameter(line, position, param);
            String value = param.toString(); // first level bullet
            param.setLength(0);
            parseBulletCharacter(value, param);
            value = param.toString();

            // fetch numeric value
            if (value.length() > 0) {
                // The type's numeric ident picks the reading: 3 takes the first character's
                // distance from a plus one, so c gives 3; 2, 4 and 5 parse a decimal number; 1
                // takes the first character as the bullet glyph.
                switch (bulletType.getIdent()) {
                    case 3:
                        char c = value.charAt(0);
                        props.put("BULLET_NUMBER_VALUE", Integer.valueOf((int) c - (int) 'a' + 1));
                        break;
                    case 2:
                    case 4:
                    case 5:
                        props.put("BULLET_NUMBER_VALUE", Integer.valueOf(value));
                        break;
                    case 1:
                        props.put("BULLET_CHAR", value.charAt(0));
                        break;
                    default:
                        break;
                }

            }

            position = nextModelParameter(line, position, param);
            String prefix = param.toString(); // bullet prefix
            if (prefix.length() > 0)
                parseBulletPrefix(props, prefix);

            position = nextModelParameter(line, position, param);
            String suffix = param.toString(); // bullet suffix
            if (suffix.length() > 0) {
                parseBulletSuffix(props, suffix);
            }
            position = nextModelParameter(line, position, param);
            String align = param.toString(); // bullet align
            if (align.length() > 0) {
                parseCommand(align);
            }

            parseBulletLinesBefore(line, param, position, props);

        } catch (NoSuchElementException e) { // ignore
        }

        // Set whether or not every field could be read.
        props.put("FIRST_LEVEL_BULLET_DOT", Boolean.TRUE);
        mState.setCurrentParagraphProperties(props);
    }

    /**
     * Reads one more field as a count of blank lines and stores the current paragraph's space
     * before plus that count converted with the current line spacing; a non-numeric value is only
     * logged. Returns the position after the field either way.
     */
    private int parseBulletLinesBefore(String line, StringBuffer param, int position, HashMap props) {
        position = nextModelParameter(line, position, param);
        if (param.length() > 0) { // lines before
            try {
                int bulletdy = Integer.parseInt(param.toString());
                int current = mState.getCurrentParagraph().getSpaceBefore();
                props.put("SPACE_BEFORE", current + Constants.mtextToTwipsY(bulletdy, getLineSpacing()));
            } catch (NumberFormatException e) {
                Debug.message("Error in empty lines parameter: " + line, 2);
            }
        }
        return position;
    }

    /**
     * Collects the prefix text while tags act on the builder's font; the font after each tag is
     * recorded as the bullet font, and afterwards the font face is restored while the changed
     * style bits are kept.
     */
    private void parseBulletPrefix(HashMap props, String prefix) {

        int len = prefix.length();
        int i = 0;
        StringBuffer text = new StringBuffer();
        int[] parseResult = null;
        while (i < len) {
            char c = prefix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    parseResult = new int[1];
                }
                FontData currentFontData = mState.getCurrentFont();
                int next;
                try {
                    next = DocumentContentBuilder.parseFontAttribute(mState, prefix, i, text, null, null, parseResult);
                    props.put("BULLET_FONT", mState.getCurrentFont()); // (first char font)
                } finally { // adjust font attributes, that dont belong to model.
                    // Runs even if the tag parser throws. A pending word-end reset means the tag
                    // switched to font 0, so slot 0 is restored instead. Example: old style 1, new
                    // style 3 gives combined ~1, so bit 2 is set again and nothing is cleared.
                    int oldStyle = currentFontData.getStyle();
                    int newStyle = mState.getCurrentFont().getStyle();
                    if (mState.isWordEndResetFont()) { // if the reset to default was before the <.
                        if (mState.getDefinedFont(0) != null) {
                            currentFontData = mState.getDefinedFont(0);
                        }
                    }
                    mState.setWordEndResetFont(false);
                    mState.setCurrentFont(mState.getCurrentFontNr(), currentFontData);
                    if (oldStyle != newStyle) {
                        int combined = ~(oldStyle & newStyle);
                        mState.modifyCurrentFont(newStyle & combined, oldStyle & combined);
                    }
                    // Word and letter scoped clear requests from lowercase tags are dropped so
                    // they do not reach later text.
                    mState.setWordEndClearAttr(0);
                    mState.setLetterEndClearAttr(0);
                }
                if (next != i) {
                    i = next;
                    continue;
                }
                text.append('<');
            } else {
                text.append(c);
            }
            ++i;
        }
        if (text.length() > 0) {
            props.put("BULLET_PREFIX", text.toString());
            text.setLength(0);
        }
        mState.closeWordFontAttributes(null);
    }

    /**
     * Like parseBulletPrefix but without restoring the font, so font changes from tags remain in
     * the builder state after the suffix apart from what closeWordFontAttributes ends.
     */
    private void parseBulletSuffix(HashMap props, String sufix) {
        int len = sufix.length();
        int i = 0;
        StringBuffer text = new StringBuffer();
        int[] parseResult = null;
        while (i < len) {
            char c = sufix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    parseResult = new int[1];
                }
                int next = DocumentContentBuilder.parseFontAttribute(mState, sufix, i, text, null, null, parseResult);
                if (next != i) {
                    i = next;
                    continue;
                }
                text.append('<');
            } else {
                text.append(c);
            }
            ++i;
        }
        if (text.length() > 0) {
            props.put("BULLET_POSTFIX", text.toString());
            text.setLength(0);
        }
        mState.closeWordFontAttributes(null);
    }

    /**
     * Parses the text of a bullet character, resolving font attribute tags.
     *
     * @param sufix  the bullet character text
     * @param result receives the parsed characters
     * @see #parseBulletPrefix(java.util.HashMap,String)
     * @see #parseBulletSuffix(java.util.HashMap,String)
     */

    private void parseBulletCharacter(String sufix, StringBuffer result) {
        int len = sufix.length();
        int i = 0;
        int[] parseResult = null;
        // A wrapper state appends decoded special characters to result; font lookup, byte decoding
        // and the no-case-correction mark still go to the builder state.
        FontParserState state = createFontParserState(result);
        while (i < len) {
            char c = sufix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    parseResult = new int[1];
                }
                int next = DocumentContentBuilder.parseFontAttribute(state, sufix, i, result, null, null, parseResult);
                if (next != i) {
                    i = next;
                    continue;
                }
                result.append('<');
            } else {
                result.append(c);
            }
            ++i;
        }
    }

    /**
     * Create a wrapper state for use when parsing font changes or special characters in bullet characters
     *
     * @param result the resulting string to modify
     * @return a wrapper state
     */

    public AbstractFontParserState createFontParserState(final StringBuffer result) {
        // Anonymous adapter that reads fonts and decodes bytes through the builder state but
        // appends special characters to result instead of the document; other operations keep
        // AbstractFontParserState's behavior.
        return new AbstractFontParserState() {

            @Override
            public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException {
                return DocumentContentBuilder.this.mState.bytesToChars(value);
            }

            @Override
            public FontData getCurrentFont() {
                return DocumentContentBuilder.this.mState.getCurrentFont();
            }

            @Override
            public FontData getDefinedFont(int fontNr) {
                return DocumentContentBuilder.this.mState.getDefinedFont(fontNr);
            }

            @Override
            public void insertSpecialChar(char c) {
                result.append(c);
            }

            @Override
            public void insertNoCaseCorrection() {
                DocumentContentBuilder.this.mState.insertNoCaseCorrection();
            }
        };
    }

    /**
     * Check if the passed in line is a model line for the given model name
     *
     * @param line      the model line text from MText
     * @param modelName the model name
     * @return true if the line equals the model name or the model name is followed by the character ;
     */
    boolean isModelLine(String line, String modelName) {
        // Example: with the name #MT-BULLET, the line #MT-BULLET and one followed by ';' and
        // fields match, but #MT-BULLET-GRF does not because the next character is '-'.
        if (line.startsWith(modelName)) {
            if (line.equals(modelName)) { // line just contains model name
                return true;
            } else if (line.length() > modelName.length() && line.charAt(modelName.length()) == ';') { // Param follows
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is resolved without a resolve mode or outside XON; otherwise the outermost model is
     * resolved, and nested ones only when the mode is TRUE and the state allows it.
     */
    private boolean needResolveModel() {
        Boolean resolveModelsMode = mState.getResolveModels();
        if (resolveModelsMode == null || !mState.isInsideXON())
            return false; // if resolve models is disabled

        if (mStartModelDepth == 1)
            return true; // the outermost model is always resolved

        if (Boolean.TRUE.equals(resolveModelsMode)) {
            return mState.isAllowResolve();
        }
        return false;
    }

    boolean needCheckNgt() {
        return mState.needCheckNgt();
    }


    boolean isSpecialModel(String line) {
        if (isModelLine(line, "#MT-BULLET") || isModelLine(line, "#MT-BULLET-GRF") || isSignature(line)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the line was handled
     */
    boolean handleSpecialModels(String line) {
        // Bullet lines return true; a signature line is parsed but returns false, so the caller
        // still treats it as not handled.
        boolean bulletLine;
        if ((bulletLine = isModelLine(line, "#MT-BULLET")) || isModelLine(line, "#MT-BULLET-GRF")) {
            checkInParagraph();
            if (bulletLine) {
                parseBullet(line);
            } else {
                parseGraphicsBullet(line);
            }
            return true;
        } else if (isSignature(line)) {
            // Signature might be used to initialize document properties including TAB stops etc.
            parseSignature(line);
        }
        return false;
    }


    boolean isSignature(String line) {
        return isModelLine(line, "#SGN");
    }

    /**
     * @param originalLine          the line as inserted in the resource
     * @param implicitModel         model was inserted automatically, independent of text in MText resource
     * @throws MTextFormatException
     */

    void startModel(DocumentName modelName, String resolvedModelName, String originalLine, boolean implicitModel, ElementPosition requiredPosition, boolean allowResolve) throws MTextFormatException {
        // Depth, allow-resolve flag and resource name are pushed for every model, matching the
        // pops in endModel. Then three cases: already in a model or header or footer only raises
        // the model level, a model to be resolved raises the read level, otherwise model marks are
        // inserted into the document.
        checkInParagraph();
        mState.setFirstModelParagraph(true);
        ++mStartModelDepth;
        mState.pushAllowResolve(allowResolve);
        boolean needResolveModel = needResolveModel() && allowResolve;
        mState.setResolvingModel(needResolveModel);
        mState.pushModelResourceName(modelName);
        if (mState.isInModel() || mState.isInsideHeaderFooter()) { // if already inside model just count them     - or if inside header/footer
            mState.changeModelLevel(true);
        } else if (needResolveModel) {
            mState.changeReadModelLevel(true);
        } else {
            // Outermost visible model: protection is switched on and a start mark is inserted.
            mState.setInModel(true);
            mState.setInProtectedSection(true);
            boolean needFixParagraphStart = false;
            Paragraph par = null;
            if (mState.isNextTextInNewParagraph()) {
                par = autoStartParagraph(mState.getNextTextAlign(), true, mState.getNextTextKeepMargins());
                par.setModelAligned(true);
                mState.setInModel(true);
                needFixParagraphStart = par.getLength() == 2 && par.getChild(0).getCharacter() == '\uf023';
            }
            int modelStart = currentPosition();
            // With resolving configured, local variables in the model line are resolved before it
            // is stored in the mark.
            if (mState.getResolveModels() != null) { // resolve local variables in the line
                originalLine = mState.resolveLocalVariables(MTextCommand.UNKNOWN, originalLine, currentPosition(), mState.getCurrentParagraph(), false);
            }

            int added = mState.insertModel(currentPosition(), mState.getCurrentFont(), modelName, resolvedModelName, originalLine, requiredPosition);
            if (added > 0) {
                if (implicitModel) {
                    Element e = mState.getElementAt(modelStart);
                    if (e instanceof ModelStartMark) {
                        ((ModelStartMark) e).setImplicitlyInserted(implicitModel);
                    }
                }
                // The paragraph's leading character is moved behind the start mark with style bit
                // 16 added, and the position is rewound to the mark and stepped past it.
                if (needFixParagraphStart && par != null) {
                    modelStart--; // remove the column of the Model start mark
                    mMarkInfos.push(new MarkInfo(modelStart, added, par));
                    LeafElement e = (LeafElement) par.remove(0);
                    LetterCache lc = par.getDocument().getLetterCache();
                    par.add(1, lc.getLetter('\uf023', e.getFont().getModifiedStyle(16, 0))); // hide this letter
                    mState.setCurrentPosition(modelStart);
                    mState.setInModel(true);
                    // skip the ModelStartMark
                    mState.incCurrentPosition();
                } else {
                    mMarkInfos.push(new MarkInfo(modelStart, added, par));
                }

                // If the previous line ended in a blank, the model start is flagged as continuing
                // that line.
                if (mLineEndsWithBlank) {
                    Element startElement = mState.getElementAt(modelStart);
                    if (startElement instanceof ModelStartMark) {
                        ((ModelStartMark) startElement).setLineContinuation(true);
                    }
                }
                mState.incCurrentPosition();
            }
            // Remembers the table state at model start and, inside a table, the start offset of
            // the enclosing part, so fixTableModelEnd can tell whether the model ends in another
            // part.
            mState.getTableState().setStartModelInsideTable(mState.getTableState().getInsideTable());
            if (mState.getTableState().getInsideTable() != TableBuildingState.NONE) {
                Class<? extends AbstractDocumentSection> tablePartClass = mState.getTableState().getInsideTable().getTablePartClass();
                AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition(), tablePartClass);
                mState.getTableState().setStartModelTablePartPosition(tableSection.getStartOffset());
            }
        }
    }

    /**
     * Moves a model end mark found inside a table into a new paragraph at the end of the given table part
     */
    private void fixModelEndTable(int currentPosition, TableBuildingState targetTablePart) {
        // Runs after a row or cell end and only acts when the element at the given position is a
        // model end mark. The mark is deleted and re-added in a new paragraph at the end of the
        // enclosing part of the given kind; the first record in stack order whose start element is
        // a model start mark is relinked and flagged fixed.
        if (!mState.isInsideTable() || !mState.isInModel()) return;

        Element e = mState.getElementAt(currentPosition);
        if (!(e instanceof ModelEndMark)) {
            return;
        }
        ModelEndMark modelEnd = (ModelEndMark) e;
        // Refreshes the mark's cached offset so getDocumentOffset below reflects the current
        // position.
        modelEnd.updateOffset(modelEnd.getParent().getCachedOffsetState(), currentPosition - modelEnd.getParent().getStartOffset());

        AbstractDocumentPart part = mState.getPartAtPosition(currentPosition);
        part.delete(modelEnd.getDocumentOffset(), 1, null, false);

        AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition, targetTablePart.getTablePartClass());
        // add an empty paragraph at the end of the table part to hold the end mark
        final Paragraph paragraph = addParagraph(tableSection, tableSection.getChildCount());

        ModelEndMark newEndMark = modelEnd.reparent(paragraph, null);
        paragraph.add(0, newEndMark); // and add the end mark
        for (MarkInfo modelMarkInfo : mMarkInfos) {
            Element elem = mState.getElementAt(modelMarkInfo.getStartMarkPosition());
            if (elem instanceof ModelStartMark) {
                mState.updateModelMark((ModelStartMark) elem, (ModelStartMark) elem, newEndMark);
                modelMarkInfo.setFixedModelEndMarkPosition(true);
                break;
            }
        }
        mState.setCurrentPosition(newEndMark.getDocumentOffset());
    }

    void insertLocalVariableValue(VariableName variable, String value, boolean defaultLocalVariable) {
        mState.insertLocalVariableValue(variable, value, defaultLocalVariable);
    }

    void adjustLocalVariablesNumber(int documentOffset, int number) {
        // At least 20 numbered local variables exist afterwards: each of 1 to max(number, 20) not
        // yet defined is added with an empty default. Example: number 5 still defines 1 through
        // 20.
        if (number < 20) {
            number = 20;
        }
        for (int i = 1; i <= number; ++i) {
            VariableName varName = VariableName.newVariableName(i);
            String var = varName.getName();
            if (!mState.isLocalVariable(var)) {
                insertLocalVariableValue(VariableName.newVariableName(var, ""), "", true);
            }
        }
    }

    /**
     * Undoes startModel in reverse: depth, allow-resolve flag and resource name are popped first;
     * then a nested model only lowers the model level, the outermost visible model finishes its
     * marks, and a resolved model lowers the read level.
     */
    void endModel() {
        --mStartModelDepth;
        if (mStartModelDepth == 0) {
            mState.setFirstModelParagraph(false);
        }
        mState.popAllowResolve();
        mState.setResolvingModel(needResolveModel());
        mState.popModelResourceName();
        MTextModelType modelType = mState.getModelType();
        if (mState.getModelLevel() > 1) {
            mState.changeModelLevel(false);
        } else if (mState.isInModel()) { // finish model (if model was interpreted and marks were written)
            MarkInfo modelMarkInfo = mMarkInfos.pop();
            int startMarkPosition = modelMarkInfo.getStartMarkPosition();
            final Paragraph par = modelMarkInfo.getAutoStartedParagraph();
            // Without an auto-started paragraph the start mark sits inside existing text; the
            // paragraph may shift the mark when it joins lines.
            if (par == null) {
                AbstractDocumentPart part = mState.getPartAtPosition(startMarkPosition);
                if (part instanceof Paragraph) { // modelStart might be outside a paragraph
                    // join lines unless start/end marks are on an own line
                    startMarkPosition += ((Paragraph) part).verifyModelStartFix(startMarkPosition, null);
                }
            } else // this model was first in paragraph (maybe this paragraph was empty before )
            if (par.getChildCount() == 2) {
                // Two children means the model produced nothing else: indents taken only from the
                // model are dropped, and if nothing model-set remains the previous paragraph's
                // last element is deleted so the two merge, shifting positions back by the deleted
                // count.
                HashMap fromModel = par.getPropertiesSetFromModel();
                if (fromModel != null) {
                    fromModel.remove("INDENT_FIRST"); // if the model was the only part with indent info clear the properties
                    fromModel.remove("INDENT_LEFT");
                    fromModel.remove("INDENT_RIGHT");
                    if (fromModel.isEmpty()) {
                        AbstractDocumentPart parent = par.getParent();
                        int idx = parent.getChildIndex(par);
                        if (idx > 0) {
                            Element e = parent.getChild(idx - 1);
                            if (e instanceof Paragraph) {
                                Paragraph prevPar = (Paragraph) e;

                                int deleted = prevPar.delete(prevPar.getEndOffset() - 1, 1, null, false);

                                startMarkPosition -= deleted;
                                mState.incCurrentPosition(-deleted);
                            }
                        }
                    }
                }
            }
            mState.setNeedPrependBlank(false);
            ModelStartMark modelStartMark = null;
            Element startElement = mState.getElementAt(startMarkPosition);
            if (startElement instanceof ModelStartMark) {
                modelStartMark = (ModelStartMark) startElement;
                modelStartMark.setModelType(modelType);
            }
            // A pending paragraph start is performed now so the end mark stays before it; an
            // implicitly inserted model required at first position also prepares paragraph
            // properties for change.
            if (mState.isNextTextInNewParagraph() && mState.getCurrentPart() instanceof Paragraph) {
                // close/start new paragraph unless already in empty paragraph
                mState.autoStartParagraph(null, true, KeepIndents.BASIC, Integer.MIN_VALUE, Integer.MIN_VALUE);
                if (modelStartMark != null && modelStartMark.isImplicitlyInserted() && ElementPosition.FIRST.equals(modelStartMark.requiredPosition())) {
                    mState.prepareParagraphPropertiesChange();
                }
            }
            FontData font = mState.getCurrentFont();

            Paragraph parent = null;
            int added = modelMarkInfo.getElementsAdded();
            int modelEndPosition = mState.findModelEnd(modelStartMark);
            // With differing fonts the end mark is replaced by one in the current font and
            // relinked to the start mark; the cached offset of modelEnd is refreshed afterwards.
            if (font != null) {
                if (added > 0) {
                    Element endElement = mState.getElementAt(modelEndPosition);
                    if (endElement instanceof ModelEndMark) {
                        ModelEndMark modelEnd = (ModelEndMark) endElement;
                        modelEnd.setLineContinuation(mLineEndsWithBlank);

                        parent = (Paragraph) modelEnd.getParent();
                        // since we changed font above, we must fix the font of the mark here
                        if (!font.equals(modelEnd.getFont()) && modelStartMark != null) {
                            ModelEndMark newModelEnd = modelEnd.reparent(parent, mState.getCurrentFont());
                            parent.replaceElement(modelEnd, newModelEnd);
                            mState.updateModelMark(modelStartMark, modelStartMark, newModelEnd);
                        }
                        // just set position
                        modelEnd.updateOffset(parent.getCachedOffsetState(), modelEndPosition - parent.getStartOffset());
                    }
                }
            }
            // Table parts may have changed since the model started, so the end mark may have to
            // move.
            fixTableModelEnd(startMarkPosition, modelMarkInfo);
            if (added > 0) {
                mState.insertDelayedFonts(true);
                mState.incCurrentPosition(); // skip model end mark
            }
            mState.setInModel(false);
            mState.setInProtectedSection(false);
            if (parent != null) {
                // due to different fonts, the character of the end model paragraph is marked 'broken'. update its font to fix this
                parent.updatePartElementFont(mState.getLetterCache(), parent.getCharacter(), mState.getCurrentFont());
            }
        } else {
            mState.setIgnoreCommandsInOutput(false);
            mState.setInTemporaryCommands(false);
            mState.changeReadModelLevel(false);
        }
        // Plain models restore the font state that handleModel pushed.
        if (MTextModelType.PLAIN.equals(modelType)) {
            mState.popFontState();
        }
    }

    /**
     * Moves the end mark of a model that was started inside a table into the table part the builder is currently in.
     * <p>
     * If the current table part differs from the one where the model was started, or the mark info requests a fixed
     * end mark position, the old ModelEndMark is deleted and a reparented end mark is added to a paragraph of the
     * current table part (a new paragraph is added if needed). Otherwise this method does nothing.
     *
     * @param startModelMarkPosition the document offset of the ModelStartMark
     * @param modelMarkInfo the mark info recorded when the model start mark was inserted, may be null
     */
    private void fixTableModelEnd(int startModelMarkPosition, MarkInfo modelMarkInfo) {

        DocumentBuilderTableState tableState = mState.getTableState();

        AbstractDocumentPart tableChildPart = getTablePartAtPosition(currentPosition(), tableState.getInsideTable().getTablePartClass());
        // Counts as different if the table state changed, or if in the same table state the
        // enclosing part starts elsewhere, such as a model started in one cell and ended in the
        // next.
        boolean diffTablePart = tableState.getInsideTable() != tableState.getStartModelInsideTable();
        diffTablePart |= tableState.getStartModelInsideTable() != TableBuildingState.NONE
                && tableState.getInsideTable() == tableState.getStartModelInsideTable()
                && tableState.getStartModelTablePartPosition() != tableChildPart.getStartOffset();
        if (diffTablePart || modelMarkInfo != null && modelMarkInfo.isFixedModelEndMarkPosition()) {
            Element element = mState.getElementAt(startModelMarkPosition);
            if (element instanceof ModelStartMark startMark) {

                int modelEndPosition = mState.findModelEnd((ModelStartMark)element);
                AbstractDocumentPart part = mState.getPartAtPosition(modelEndPosition);

                Class<? extends AbstractDocumentSection> tablePartClass = tableState.getInsideTable().getTablePartClass();
                AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition(), tablePartClass);
                if (tableSection != null) {
                    tableChildPart = getTablePartAtPosition(currentPosition(),
                            mState.getTableState().getInsideTable().getChildPartClass());
                    element = mState.getElementAt(modelEndPosition);
                    if (element instanceof ModelEndMark oldEndMark) {
                        // Delete the old ModelEndMark.
                        part.delete(modelEndPosition, 1, null, false);

                        // Determine the target context to add the end mark.
                        Paragraph par;
                        if (tableChildPart instanceof Paragraph) {
                            par = (Paragraph)tableChildPart;
                        } else {
                            // Without a paragraph to hold the mark, one is added at the current
                            // child's index or at the end, and the position jumps to it.
                            int index = tableChildPart == null || tableChildPart == tableSection ? tableSection.getChildCount()
                                    : tableSection.getChildIndex(tableChildPart);
                            par = addParagraph(tableSection, index);
                            mState.incCurrentPosition(par.getDocumentOffset() - mState.getCurrentPosition());
                        }
                        ModelEndMark newEndMark = oldEndMark.reparent(par, null);

                        int insertPosition = par.getChildCount();
                        // The model end mark is placed before a trailing include end mark.
                        if (par.getChildCount() > 0 && par.getChild(insertPosition - 1) instanceof IncludeEndMark ) {
                            insertPosition--;
                        }
                        par.add(insertPosition, newEndMark);
                        mState.setCurrentPosition(newEndMark.getDocumentOffset());
                        mState.updateModelMark(startMark, startMark, newEndMark);
                    }
                }
            }
        }
    }

    /**
     * Uses the section's own font; the overload below marks the new paragraph model aligned when
     * inside a model.
     */
    private Paragraph addParagraph(AbstractDocumentSection tableSection, int index) {
        return addParagraph(tableSection, index, tableSection.getElementFont());
    }

    private Paragraph addParagraph(AbstractDocumentSection tableSection, int index, FontData font) {
        Paragraph par = tableSection.addParagraph(index, font, false);
        par.setModelAligned(mState.isInModel());
        return par;
    }


    /**
     * Command handler filling the document, based on {@link AbstractMTextDocumentSyntaxHandler}
     * and implementing interface {@link MTextDocumentSyntaxHandler}.
     */
    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {
        /**
         * Radio button group used when none is given; handleFormField uses the same literal.
         */
        private static final String DEFAULT_GROUP_NAME = "default_group";
      /**
       * Turns font resolution results from font, paragraph and style commands into warnings or
       * exceptions that quote the current line.
       */
      private final FontWarningHandler mFontWarnings = new FontWarningHandler();

        /**
         * Commands routed here are ignored instead of raising NotImplementedException.
         */
        @Override
        void notImplementedError(MTextCommand command, String method) throws NotImplementedException {
        }

        /**
         * Sets a minimum space of lineCount line heights, so 3 lines at 240 give 720; widows > 0
         * also binds the paragraph to the previous one. Inside a model each property is recorded
         * as coming from the model.
         */
        @Override
        public void handleAbs(int lineCount, int widows) {
            HashMap<String, Object> prop = new HashMap<>();
            autoStartParagraph(mState.getNextTextAlign(), false, KeepIndents.ALL);
            Paragraph p = mState.getCurrentParagraph();
            prop.put("MINIMUM_SPACE", lineCount * getLineSpacing());
            if (widows > 0) {
                prop.put("BIND_WITH_PREVIOUS", Boolean.TRUE);
                prop.put("PREV_WIDOWS", widows);
            }
            HashMap<String, String> fromModel = null;
            if (mState.isInModel()) {
                fromModel = new HashMap<>();
                fromModel.put("MINIMUM_SPACE", "MINIMUM_SPACE");
                if (widows > 0) {
                    fromModel.put("BIND_WITH_PREVIOUS", "BIND_WITH_PREVIOUS");
                    fromModel.put("PREV_WIDOWS", "PREV_WIDOWS");
                }
            }
            p.setParagraphProperties(p.getStartOffset(), p.getEndOffset(), prop, fromModel, false);
        }

        /**
         * Either value only starts a new paragraph that keeps all indents.
         */
        @Override
        public void handleAbsOnOff(boolean on) {
            mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
        }

        /**
         * On: the current paragraph and later new paragraphs keep their lines together and bind to
         * the next. Off: binding is removed from the current paragraph, the pending properties are
         * cleared and a new paragraph starts.
         */
        @Override
        public void handleAbsRange(boolean on, int widows) {
            if (on) {
                HashMap<String, Object> prop = new HashMap<>();
                autoStartParagraph(mState.getNextTextAlign(), false, KeepIndents.ALL);
                Paragraph p = mState.getCurrentParagraph();
                prop.put("BIND_LINES", Boolean.TRUE);
                prop.put("BIND_WITH_NEXT", Boolean.TRUE);
                if (widows > 0) {
                    prop.put("BIND_WITH_PREVIOUS", Boolean.TRUE);
                    prop.put("PREV_WIDOWS", widows);
                }
                HashMap<String, String> fromModel = null;
                if (mState.isInModel()) {
                    fromModel = new HashMap<>();
                    fromModel.put("BIND_LINES", "BIND_LINES");
                    fromModel.put("BIND_WITH_NEXT", "BIND_WITH_NEXT");
                    if (widows > 0) {
                        fromModel.put("BIND_WITH_PREVIOUS", "BIND_WITH_PREVIOUS");
                        fromModel.put("PREV_WIDOWS", "PREV_WIDOWS");
                    }
                }
                p.setParagraphProperties(p.getStartOffset(), p.getEndOffset(), prop, fromModel, false);
                mState.setNewParagraphProperty("BIND_LINES", Boolean.TRUE);
                mState.setNewParagraphProperty("BIND_WITH_NEXT", Boolean.TRUE);
            } else {
                Paragraph p = mState.getCurrentParagraph();
                p.setPropertySetFromModel("BIND_WITH_NEXT", mState.isInModel());
                p.resetBindWithNext();
                mState.setNewParagraphProperty("BIND_LINES", null);
                mState.setNewParagraphProperty("BIND_WITH_NEXT", null);
                mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
            }
        }

        /**
         * SET in non-editor format or inside a model is pre-resolved here, unless a model is being
         * resolved or a note is being defined; the command factory learns whether no variables
         * were left unresolved.
         */
        @Override
        public void handleAstractSet(MTextCommand command, VariableName varTarget, String expression) {
            if (isSetAllowed(varTarget)) {
                checkInParagraph();
                if (command.equals(MTextCommand.SET)
                     && (!mEditorFormat || mState.isInModel())
                     && !getState().isResolvingModel()
                     && !isInsideNoteDefinition()) {
                    EditSet.ResolveResult inf = mState.preprocessResolveVariables(expression, mState.getCurrentPosition(), false);
                    expression = inf.getResolvedLine();
                    ((DocumentBuilderState) mState).getDocument().getCommandFactory().setNextSetCommandEvaluated(inf.getUnresolvedVariables() == null);
                }
                mState.insertArithmeticCommand(command, varTarget, expression, null);
            }
        }

        @Override
        public void handleAssign(VariableName varTarget, Expression expression) throws MTextFormatException {
            if (isSetAllowed(varTarget)) {
                checkInParagraph();
                mState.insertArithmeticCommand(MTextCommand.ASSIGN, varTarget, expression);
            }
        }

        /**
         * Ordinary variables may always be set; system variables only inside temporary commands,
         * except one printer variable that is allowed anywhere.
         */
        private boolean isSetAllowed(VariableName varTarget) {
            String name = varTarget.getName();
            if (!KernelConstants.isSystemVariablePrefix(name)) {
                return true;
            }
            if (getState().isInTemporaryCommands()) {
                return true;
            }
            if (name.equalsIgnoreCase("*MT-SELECTED-PRINTER")) {
                return true;
            }
            return false;
        }

        @Override
        public void handleSplit(VariableName targetVariable, String separator, String varSource) {
            checkInParagraph();
            mState.insertArithmeticCommand(MTextCommand.SPLIT, targetVariable, separator, varSource);
        }

        // Common handling of .box commands having no visible effect
        private void handleIgnoredBox(String info) {
            // Outside models a box command element keeps the command, and the position advances by
            // the number of elements inserted; inside models nothing is inserted.
            checkInParagraph();
            if (!mState.isInModel()) {
                mState.incCurrentPosition(mState.insertBoxCommand(currentPosition(), currentFont0(), null, null, info));
            }
        }

        @Override
        public void handleBoxAuto(boolean auto) {
            handleIgnoredBox(auto ? "AUTO" : "NOAUTO");
        }

        @Override
        public void handleBoxBot() {
            handleIgnoredBox("BOT");
        }

        private FontData currentFont0() {
            // Font for .box: the defined font 0, falling back to the current font.
            FontData font = mState.getDefinedFont(0);
            if (font == null) {
                font = mState.getCurrentFont();
            }
            return font;
        }

        @Override
        public void handleArc(String description) throws MTextFormatException {
            // Check for new section:
            DocumentSection currentSection = mState.getCurrentSection();
            String currentDescription = currentSection.getDescription();
            if (currentDescription != null && !currentDescription.equals(description)
              && currentSection.hasVisibleContent()) {
                currentSection = mState.insertSectionBreak();
            }
            currentSection.setDescription(description);
        }

        /**
         * Builds CHR followed by one or two characters, the second omitted when it is 0.
         */
        @Override
        public void handleBoxChr(char ch1, char ch2) {
            // applies e.g. to .box chr
            StringBuffer cb = new StringBuffer("CHR ");
            cb.append(ch1);
            if (ch2 != 0) {
                cb.append(' ');
                cb.append(ch2);
            }
            handleIgnoredBox(cb.toString());
        }

        @Override
        public void handleBoxEnd() {
            checkInContentOrCell(MTextCommand.BOX, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            Paragraph p = checkInParagraph();
            // box end out of scope
            if (mState.getCurrentSection().getBoxStart() == null) {
                CommandBox cb = new CommandBox(p, this.currentFont0(), CommandBox.BOX_END, null, "END");
                p.setBoxEnd(cb);
                if (mState.isInModel()) {
                    p.setPropertySetFromModel("BOX_END", true);
                }
            }
            // Either way the next text starts a new paragraph.
            mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
        }

        /**
         * Pending space before is first turned into real blank lines, because the box attaches to
         * the paragraph started here. Example: 480 with spacing 240 inserts 2 lines. With
         * attributes, word wrap goes off and indents are not kept.
         */
        @Override
        public void handleBoxLine(String attr) {
            checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            Integer spaceBefore = (Integer) mState.getNewParagraphProperty("SPACE_BEFORE");
            if (spaceBefore != null) {
                insertBlankLines(spaceBefore / getLineSpacing());
                mState.removeNewParagraphProperty("SPACE_BEFORE");
            }
            Paragraph p = checkInParagraph();
            FontData fd = mState.getDefinedFont(0);
            if (fd == null) {
                fd = mState.getCurrentFont();
            }
            ParagraphAlign align;
            KeepIndents indentMode;
            if (attr.length() == 0) {
                align = mState.getNextTextAlign();
                indentMode = KeepIndents.BASIC;
            } else {
                align = ParagraphAlign.ALIGN_NONE;
                mState.setWordWrap(false);
                indentMode = KeepIndents.NONE;
            }
            // A paragraph that already starts a box cannot take another, so a new one is forced.
            boolean startNew = p.getBoxStart() != null || mState.isNextTextInNewParagraph();
            p = autoStartParagraph(align, startNew, indentMode);
            CommandBox cb = new CommandBox(p, fd, CommandBox.BOX_LINE, null, attr);
            p.setBoxStart(cb);
            if (mState.isInModel()) {
                p.setPropertySetFromModel("BOX_START", true);
            }
        }

        @Override
        public void handleBoxTop() {
            handleIgnoredBox("TOP");
        }

        /**
         * Centers around pos, or the default middle, with the configured width, cutting the half
         * width so the left edge stays at column 1 or more. Example: center 10 and width 30 give
         * half 15, cut to 9, so columns 1 to 19.
         */
        @Override
        public void handleCen(int pos) {
            checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            mState.paragraphStart(false);
            int center;
            if (pos > 0) {
                center = pos;
            } else {
                center = mState.getCenteredMiddle();
            }
            int halfWidth = mState.getCenteredWidth() / 2;
            if (halfWidth > center - 1) {
                halfWidth = center - 1;
            }
            int left = center - halfWidth;
            int right = center + halfWidth;
            // Convert to twips:
            int indentLeft = Constants.mtextToTwipsX(left, true);
            AbstractDocumentSection section = mState.getCurrentSection();
            int column = mState.getCurrentColumn();
            int sectionWidth;
            if (column > -1) {
                sectionWidth = section.getInnerColumnWidth(column);
            } else {
                sectionWidth = section.getInnerWidth();
            }
            // Right indent is the distance from the right edge of the centered range to the inner
            // width of the column or section.
            int indentRight = sectionWidth - Constants.mtextToTwipsX(right, false);
            Paragraph p = autoStartParagraph(ParagraphAlign.ALIGN_CENTER, false, KeepIndents.NONE, indentLeft, indentRight);
            mState.setWordWrap(false);
            // Remove tab stops inherited from previous paragraph:
            p.removeAllTabStops();
            mState.setStandardMTextIndents(p, left, right, 0);
        }

        @Override
        public void handleCenEnd() {
            checkInContentOrCell(MTextCommand.CEN, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            checkNextSectionNeeded();
            mState.setNextTextInNewParagraph(ParagraphAlign.ALIGN_NONE, KeepIndents.NONE);
        }

        @Override
        public void handleClm(int[] columnWidths) {
            checkInContentOrCell(MTextCommand.CLM, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            startMultipleColumns(columnWidths);
        }

        /**
         * fixed makes column breaks manual in the new section.
         */
        @Override
        public void handleCol(boolean fixed, int[] columnWidths) {
            checkInContentOrCell(MTextCommand.COL, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection newSection = startMultipleColumns(columnWidths);
            if (newSection != null) {
                newSection.setManualColumnBreak(fixed);
            }
        }

        /**
         * Valid only in the first column of a two-column section. The first column is resized so
         * the second starts at newColStart, the second takes the rest of the page width, and
         * existing paragraphs shift their right indent by the change.
         */
        @Override
        public void handleCol2(int newColStart) throws MTextFormatException {
            checkInContentOrCell(MTextCommand.COL, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection section = mState.getCurrentSection();
            if (section.getColumnCount() != 2) {
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_NOT_IN_MULTICOLS, "Command .COL 2 found outside of two column formatting", Localizator.getMessage("ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS"));
            } else if (mState.getCurrentColumn() != 0) {
                String curCol = String.valueOf(mState.getCurrentColumn() + 1);
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_IN_LAST_COLUMN, "Command .COL 2 found, but we are currently not in the first column. Current column is " + curCol,
                  Localizator.formatMessage("ERROR_COLUMN_BREAK_IN_LAST_COLUMN", new String[]{curCol, "2"}));
            }
            // Example: old width 5000 and new width 6000 shift every paragraph's right indent by
            // 1000.
            int oldWidth1 = section.getInnerColumnWidth(0);
            int newWidth1 = newColStart - section.getInnerColumnLeft(0) + section.getLeftInset();
            section.setManualColumnBreak(true);
            mState.insertColumnBreak();
            section.setInnerColumnWidth(0, newWidth1);
            section.setInnerColumnWidth(1, section.getPhysicalPageWidth() - newWidth1 - section.getLeftInset());
            // Adjust the right indent of all existing paragraphs of the section
            int adjustValue = newWidth1 - oldWidth1;
            int cnt = section.getChildCount();
            for (int i = 0; i < cnt; i++) {
                Element e = section.getChild(i);
                if (e instanceof Paragraph) {
                    Paragraph p = (Paragraph) e;
                    p.adjustRightIndent(adjustValue);
                }
            }
            // Start a new paragraph without word wrap.
            autoStartParagraph(ParagraphAlign.ALIGN_NONE, false, KeepIndents.NONE);
            mState.setWordWrap(false);
        }

        /**
         * Only a section with two or more columns accepts a column break.
         */
        @Override
        public void handleClmBreak() throws MTextFormatException {
            checkInContentOrCell(MTextCommand.CLM, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection section = mState.getCurrentSection();
            if (section.getColumnCount() < 2) {
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_NOT_IN_MULTICOLS, "Column break found outside of multiple column formatting", Localizator.getMessage("ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS"));
            }
            mState.insertColumnBreak();
        }

        @Override
        public void handleCop(int copies) {
            mState.setDocumentProperty(DocumentProperty.COPIES, copies, mState.isInModel());
        }

        /**
         * Changes spacing in font slot 0 and in the current font when it is slot 0; inside models
         * a font command is inserted so the change is recorded there.
         */
        @Override
        public void handleDbl(int arg) {
            mState.setCurrentLineSpacing(arg);
            // Adjust default font
            FontData fd = mState.getDefinedFont(0);
            if (fd == null) {
                fd = mState.getCurrentFont();
            }
            fd = fd.getModifiedLineSpacing(arg);
            mState.setDefinedFont(0, fd);
            if (mState.getCurrentFontNr() == 0) {
                mState.setCurrentFont(0, mState.getDefinedFont(0));
            }
            if (mState.isInModel()) {
                mState.insertFontCommand(0, false);
            }
            mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
        }

        @Override
        public void handleDec(String varname) {
            mState.insertArithmeticCommand(MTextCommand.DEC, null, varname, null);
        }

        /**
         * The first description outside models and headers becomes the document description; later
         * ones are kept as commands in the text.
         */
        @Override
        public void handleDescription(String description) {
            if (!mState.isInModel() && !mState.isInsideHeaderFooter() && !mState.isResolvingModel()) {
                if (mState.isFirstDsc()) {
                    mState.setDocumentDescription(description);
                    mState.setFirstDsc(false);
                } else {
                    checkInParagraph();
                    mState.insertArithmeticCommand(MTextCommand.DSC, null, description, null);
                }
            }
        }

        /**
         * In editor format marks the start or end of plain text together with the current
         * condition, if a provider supplies one.
         */
        @Override
        public void handlePlainText(boolean beginNotEnd) {
            if (mEditorFormat) {
                String expression = null;
                if (mConditionInfoProvider != null) {
                    expression = mConditionInfoProvider.getCurrentConditionInfo();
                }
                mState.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, beginNotEnd ? "START" : "END", expression);
            }
        }

        /**
         * Dialog commands only flag the enclosing top-level model as having controls; their
         * parameters are not used here.
         */
        private void hasModelDialog() {
            if (mEditorFormat && mState.isInTopLevelModel()) {
                int ofs = mState.getCurrentModelOffset();
                Element e = mState.getElementAt(ofs);
                if (e instanceof ModelStartMark) {
                    ModelStartMark model = (ModelStartMark) e;
                    model.setModelHasControls(true);
                }
            }
        }

        // CHECKSTYLE OFF: ParameterNumber
        @Override
        public void handleImgCombobox(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                             int dropdownLines, String dropdownItems, boolean noEdit, boolean noUpDown, int scrollLines,
                             String selectChar, VariableName varOneBased, VariableName varSelectedText, String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgEdit(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr,
                                  DialogUnitValue length, String format, int height, String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgDate(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr,
                                  DialogUnitValue length, String format, String language, String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgLabel(DialogUnitValue lin, DialogUnitValue col, String abbrev, int width, String textStream, int height,
                          int length, String format, VariableName label)  throws MTextFormatException{
            hasModelDialog();
        }

        @Override
        public void handleImgRadioButton(String targetVariableAndValue) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgListbox(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue height, DialogUnitValue length,
                                   String text, boolean noScroll, String selectChar, VariableName varOneBased, VariableName varSelectedText,
                                   String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }
        // CHECKSTYLE ON: ParameterNumber

      @Override
      public void handleImgCheckbox(VariableName targetVariable, DialogUnitValue lin,
         DialogUnitValue col, DialogUnitValue len, String caption, String trueText,
         String falseText, int fontIndex, String fieldType, String bookmark)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleImgBevel(DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, boolean lowered, String fieldType)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleImgPushbutton(int key, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, String text, String fieldType)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleImgMle(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         ImgEditFieldAttributes attr, DialogUnitValue width, DialogUnitValue height,
         int rows, String fieldType, Boolean variablePerLine, String bookmark)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleDscDpy(String description)
      {
         // Only set if not already set (except initial default).
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ModelStartMark model = (ModelStartMark) e;
               // Only when no description source is set yet; in editor format resource bundle keys
               // are resolved first.
               if (ModelStartMark.ModelDescriptionSource.NONE.equals(model
                  .getDescriptionSet()))
               {
                  if (mEditorFormat)
                  {
                     description = resolveResourceBundleString(description);
                  }
                  model.setDescription(description,
                     ModelStartMark.ModelDescriptionSource.DSC_DPY);
               }
            }
         }
      }

      @Override
      public void handleDscExplainMode(boolean showDialogs)
         throws MTextFormatException
      {
         mState.insertArithmeticCommand(MTextCommand.EXPLAINMODE, null,
            showDialogs ? "0" : "1", null);
      }

      @Override
      public void handleDscGuiHide()
      {
         // Set hidden model flag.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setHiddenModel(true);
            }
         }
      }

      @Override
      public void handleDscGuiModelInfoColor(Color color)
      {
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setColor(color);
            }
         }
      }

      @Override
      public void handleDscGuiModelInfoIcon(String iconName)
      {
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setIconName(iconName);
            }
         }
      }

      @Override
      public void handleDscGuiWrap(int value)
      {
         // Set the centered width.
         mState.setCenteredWidth(value);
      }

      /**
       * Visible styles store their display info, hidden ones have it removed; an unknown style
       * name is only logged.
       */
      @Override
      public void handleDscGuiStyleInfo(String name, StyleDisplayInfo displayInfo,
         boolean visible) throws MTextFormatException
      {
         try
         {
            if (displayInfo.getDisplayName() != null)
            {
               displayInfo.setDisplayName(
                  resolveResourceBundleString(displayInfo.getDisplayName()));
            }

            if (visible)
            {
               mState.setStyleDisplayInfo(name, displayInfo);
            }
            else
            {
               mState.setStyleDisplayInfo(name, null);
            }
         }
         catch (InvalidParameterValueException e)
         {
            Debug.message(MessageFormat.format(
               "Style \"{0}\" referenced in \"{1}\" does not exist.", name, mCurrentLine),
               3);
         }
      }

      @Override
      public void handleDscGuiVariable(VariableName variableName,
         String variableDescription) throws MTextFormatException
      {
         mState.insertArithmeticCommand(MTextCommand.GUI, variableName,
            variableDescription, null);
      }

      /**
       * Sets the document description from the library model unless generated descriptions are
       * ignored, and stops later first descriptions from replacing it.
       */
      @Override
      public void handleDscLib(String description)
      {
         if (mState.isInTopLevelModel())
         {
            // Only set description if not ignored.
            if (mState.getDocumentPropertyValue(DocumentProperty.IGNORE_GENERATED_DESCRIPTION,
               null) == null)
            {
               mState.setDocumentProperty(DocumentProperty.DESCRIPTION, description, true);
               mState.setFirstDsc(false);
            }
         }
      }

      /**
       * Each call appends one label by copying DUPLICATES into an array one longer.
       */
      @Override
      public void handleDup(String value)
      {
         DuplicateLabel label = new DuplicateLabel(value, mState.isInModel());

         DuplicateLabel[] prev = (DuplicateLabel[]) mState
            .getDocumentPropertyValue(DocumentProperty.DUPLICATES, null);
         DuplicateLabel[] current;
         if (prev == null)
         {
            current = new DuplicateLabel[1];
         }
         else
         {
            current = new DuplicateLabel[prev.length + 1];
            System.arraycopy(prev, 0, current, 0, prev.length);
         }
         current[current.length - 1] = label;
         mState.setDocumentProperty(DocumentProperty.DUPLICATES, current, mState
            .isInModel());
      }

      /**
       * Simple tables are degraded to just paragraphs with left indent (without table
       * borders etc.).
       */
      @Override
      public void handleEst(int leftIndent)
      {
         checkInContentOrCell(MTextCommand.EST,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");

         mState.setSpaceBefore(false);

         // No start indent if tab stops are set.
         if (leftIndent <= 0 || mState.getTabStopCount() > 0)
         {
            leftIndent = 0;
         }
         // Tab stops suppress the start indent; the paragraph starts without word wrap.
         autoStartParagraph(ParagraphAlign.ALIGN_NONE, checkNeedForceNewParagraph(),
            KeepIndents.NONE, leftIndent, Integer.MIN_VALUE);
         mState.setWordWrap(false);
      }

      /**
       * Resolves the font name through the aliases, with COURIER mapped to the fixed-pitch name;
       * fills defaults for spacing (current), slot (0) and fill (110); defines the font and
       * refreshes the current font if its slot is in use.
       */
      @Override
      public void handleFon(String mtextName, double pointSize,
         FontCommandOption fontOption, int fill, int dbl, int fontNr)
      {
         boolean fixedFont;
         String fontName;

         Map<String, String> fontNameAliases = mConfiguration
            .getDestinationFontNameAliases();
         fontName = fontNameAliases != null ? fontNameAliases.get(mtextName)
            : null;
         if (fontName == null)
         {
            if ("COURIER".equals(mtextName))
            {
               if (fontNameAliases != null)
               {
                  fontName = fontNameAliases
                     .get(Constants.FIXED_PITCH_FONT_NAME);
               }
               if (fontName == null)
               {
                  fontName = Constants.FIXED_PITCH_FONT_NAME;
               }
            }
            else
            {
               fontName = mtextName;
            }
         }

         // Option OFF adds style 512 to the font.
         fixedFont = FontCommandOption.OFF.equals(fontOption);

         if (dbl <= 0)
         {
            dbl = mState.getCurrentLineSpacing();
         }
         else
         {
            mState.setCurrentLineSpacing(dbl);
         }
         if (fontNr < 0)
         {
            fontNr = 0;
         }
         if (fill <= 0)
         {
            fill = 110; // default fill 110%
         }
         FontInformation font = new FontInformation(fontName, fontName, mtextName,
            pointSize, Color.BLACK, null, fixedFont ? 512 : 0, dbl,
            fill, null, null, true);
         FontData fontData = mConfiguration.getFontManager().getFont(font);
         mState.setDefinedFont(fontNr, fontData);
         // Models and protected sections get a font command element so the definition is kept in
         // the text.
         if (mState.isInModel() || mState.isInProtectedSection())
         {
            mState.insertFontCommand(fontNr, FontCommandOption.INLINE
               .equals(fontOption));
         }
         if (fontNr == mState.getCurrentFontNr())
         {
            mState.setCurrentFont(mState.getCurrentFontNr(), mState
               .getDefinedFont(fontNr));
         }

         // A non-inline font command after text ends the paragraph.
         if (!FontCommandOption.INLINE.equals(fontOption)
            && mState.getCurrentParagraph().containsAnyText(true))
         {
            mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
         }

         mFontWarnings.checkFont(font, fontData, mCurrentLine);
      }

      @Override
      public void handleGrf(MGrafCommand command, String remainingParams,
         String originalLine, CommandParameterParser parameterParser)
      {
         mState.getMGrafReader().parse(command, remainingParams, originalLine, parameterParser);
      }

      /**
       * Shared by all image commands; only MGRAF images use and then reset the picture frame flag.
       */
      private void insertImage(ImageData data, ImagePropertyMap bitmapProps, boolean isMGraf)
      {
         MGrafDocumentReader mgrafReader = mState.getMGrafReader();
         // Framed MGRAF pictures get a border.
         if (isMGraf && mgrafReader.getPictureFrame())
         {
            bitmapProps.setBordered(Boolean.TRUE);
         }

         checkNextSectionNeeded();
         mState.insertImage(data, bitmapProps, false);

         if (isMGraf)
         {
            mgrafReader.resetPictureFrame();
         }

         // Check that the file exists when not reading editor format.
         if (!mEditorFormat && data instanceof BitmapImageData)
         {
            ((BitmapImageData) data).checkExists();
         }
      }

      @Override
      public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps,
         String id)
      {
         BitmapImageData bitmap = new BitmapImageData(fileName);
         insertImage(bitmap, bitmapProps, true);
      }

      @Override
      public void handleImage(String uri, ImagePropertyMap bitmapProps,
         String id) throws MTextFormatException
      {
         ImageData bitmap = BitmapImageData.createFromURIString(uri, mState.getDocument());
         insertImage(bitmap, bitmapProps, false);
      }

      /**
       * The collected graphic lines become one vector image, and the reader is reset for the next
       * picture.
       */
      @Override
      public void handleGrfMgraf(ImagePropertyMap props)
      {
         MGrafDocumentReader mgraf = mState.getMGrafReader();
         mgraf.storeGrfLines();
         VectorImageData imageData = mgraf.popVectorImageData();
         // Don't create an empty image in non-editor mode.
         if (mEditorFormat || !imageData.isEmpty())
         {
            insertImage(imageData, props, true);
         }
         mgraf.init();
      }

      /**
       * ON and OFF choose fixed locales; any other value is a language name.
       */
      @Override
      public void handleHyp(String value)
      {
         if ("ON".equals(value))
         {
            mState.setCurrentLocale(Constants.DEFAULT_HYPHENATION_LOCALE);
         }
         else if ("OFF".equals(value))
         {
            mState.setCurrentLocale(Constants.NO_HYPHENATION_LOCALE);
         }
         else
         {
            mState.setCurrentLocale(UserLanguage.getLanguageLocale(value));
         }

         if (mState.isInModel() || mState.isInProtectedSection())
         {
            mState.insertArithmeticCommand(MTextCommand.HYP, null, value, null);
         }
      }

      /**
       * numberOfLines - 1 is converted, so 1 means no extra distance.
       */
      @Override
      public void handleLin(int numberOfLines)
      {
         int twips = Constants.mtextToTwipsY(numberOfLines - 1);
         // Store spacing as marker in a model if a new paragraph will be started.
         if (mState.isInModel() && mState.willAutoStartParagraph(false))
         {
            mState.insertTopLineDistanceMarker(twips);
         }

         Paragraph paragraph = autoStartParagraph(mState.getNextTextAlign(), false,
            KeepIndents.NONE);
         paragraph.setModelAligned(mState.isInModel());

         paragraph.setTopLineDistance(twips, false);
         paragraph.setPropertySetFromModel("TOP_LINE_DISTANCE", mState
            .isInModel());
      }

      /**
       * Ignored inside tables; an open frame is closed first, since frames do not nest.
       */
      @Override
      public void handleMov(boolean absX, int x, boolean absY, int y,
         String id) throws MTextFormatException
      {
         checkInContentOrCell(MTextCommand.MOV, 
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         if (mState.isInsideTable())
         {
            return;
         }

         if (mState.isInsideTextFrame())
         {
            closeMov(MTextCommand.MOV);
         }

         DocumentSection section = startTextFrame();
         section.setTextFramePosition(new Point(x, y));
         section.setTextFrameAnchor(new Anchor(absX, absY));
         section.setTextFrameWidth(0);
      }

      /**
       * Starts a text frame in a new section and returns that section.
       */
      private DocumentSection startTextFrame()
      {
         // Frame flags are set before the section break is inserted and the inside flag after it.
         mState.setTextFrameInner(true);
         mState.startTextFrame();

         DocumentSection section = mState.insertSectionBreak(true, false);
         mState.setInsideTextFrame(true);
         return section;
      }

      @Override
      public void handleTextFrame(PropertyValues properties,
         String id) throws MTextFormatException
      {
         checkInContentOrCell(MTextCommand.TEXTFRAME,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         if (mState.isInsideTable())
         {
            return;
         }

         // Close active frame.
         if (mState.isInsideTextFrame())
         {
            closeMov(MTextCommand.TEXTFRAME);
         }

         DocumentSection section = startTextFrame();

         // Clear paragraph properties that might be set between start of textframe and
         // next paragraph start.
         section.setPropertyValues(properties, null);
         mState.clearParProperties();
      }

      @Override
      public void handleMovEnd() throws MTextFormatException
      {
         handleTextFrameEnd();
      }

      @Override
      public void handleTextFrameEnd()
      {
         checkInContentOrCell(MTextCommand.TEXTFRAME,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         if (mState.isInsideTable())
         {
            return;
         }
         closeMov(MTextCommand.TEXTFRAME);
      }

      @Override
      public void handleNgt() throws MTextFormatException
      {
         // Disable resolving in the model start mark.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setResolveDisabled(true);
            }
         }
      }

      @Override
      public void handleNdl() throws MTextFormatException
      {
         // Disable deleting in the model start mark.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setDeleteDisabled(true);
            }
         }
      }

      @Override
      public void handleOcl(String params)
      {
         // Outside models insert as arithmetic command with the remaining params.
         if (!mState.isInModel())
         {
            mState.insertArithmeticCommand(MTextCommand.OCL, null, params, null);
         }
         // Remember OCL outside header/footer.
         if (!isInsideHeaderFooter())
         {
            mHadOCL = true;
         }
      }

      @Override
      public void handleOclBar(String barcode) throws MTextFormatException
      {
         // The barcode factory parses the command; nothing is inserted if parsing fails.
         ByteBuffer barcodeCommand = new ByteBuffer(barcode
            .getBytes(StandardCharsets.UTF_8));

         final AbstractBarcodeFactory factory;
         try
         {
            factory = mState.getBarcodeFactory();
         }
         catch (RuntimeException e)
         {
            // Report failures of the configured barcode engine.
            throw new BarcodeEngineInitializationException(
               "Barcode engine initialization failed. Configured engine: "
                  + mConfiguration.getBarcodeEngine(), 
               MessageFormat.format("Barcode engine initialization failed. Configured engine: {0}",
                  mConfiguration.getBarcodeEngine()), 
               e);
         }

         if (factory.parseLine(barcodeCommand))
         {
            // Register the barcode definition in the document.
            BarcodeImageData data = factory.getImageData();
            mState.insertBarcodeDefinition(data);
            // Non-inline barcodes are inserted as image.
            if (!data.getOriginal().isInline())
            {
               ImagePropertyMap props = factory.getImageProperties();
               mState.insertImage(data, props, true);
            }
         }
      }

      // OCL commands
      @Override
      public void handleOclDbl(int dbl)
      {
         // Always modify default document font 0.
         FontData currentFont = mState.getCurrentFont();

         // Slot 0 is taken from the document default when undefined.
         if (mState.getDefinedFont(0) == null)
         {
            mState.setDefinedFont(0, mState.getDefaultDocumentFont());
         }
         mState.setDefinedFont(0, mState.getDefinedFont(0)
            .getModifiedLineSpacing(dbl));
         if (mState.getCurrentFontNr() == 0)
         {
            mState.setCurrentFont(0, mState.getDefinedFont(0));
         }
         if (mState.isInModel())
         {
            mState.insertFontCommand(0, false);
         }

         mState.setNextTextOnNewLine(true, currentFont);
      }

      <T> void checkNeedSectionBreak(DocumentSection currentSection,
         DocumentSectionProperty<T> propToSet, T newValue)
      {
      }

      /**
       * Unknown page size names are ignored.
       */
      @Override
      public void handleOclPageControlPageSize(String pageSizeDefName) throws MTextFormatException
      {
         PageSize pageSize = PageSize.getByName(pageSizeDefName);
         if (pageSize != null)
         {
            DocumentSection section = mState.getCurrentSection();

            if (!pageSize.equals(section.getPageSize()) && section.hasVisibleContent())
            {
               section = mState.insertSectionBreak();
            }
            section.setPageSize(pageSize);
            mState.firePageHeightModified(section.getPageHeight());
         }
      }

      @Override
      public void handleOclLandscape(boolean landscape)
      {
         mState.setLandscape(landscape);
      }

      /**
       * A section with visible content is closed first so the setting affects only new pages.
       */
      @Override
      public void handleOclPageControlCollate(boolean collate)
         throws MTextFormatException
      {
         DocumentSection section = mState.getCurrentSection();
         Boolean sectionCollate = section.getCollate();
         if ((sectionCollate == null || sectionCollate.booleanValue() != collate)
            && section.hasVisibleContent())
         {
            section = mState.insertSectionBreak();
         }
         section.setCollate(collate);
      }

      /**
       * Copies always open a new section once the current one has visible content.
       */
      @Override
      public void handleOclPageControlPageCopy(int numCopies) throws MTextFormatException
      {
         DocumentSection section = mState.getCurrentSection();
         if (section.hasVisibleContent())
         {
            section = mState.insertSectionBreak();
         }
         section.setCopies(numCopies);
      }
    
    // OCL Commands
    public void handleOclPageControlDuplexMode(DuplexMode pDuplexMode) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      DuplexMode theCurrentDuplexMode = theSection.getDuplexMode();
      if(theCurrentDuplexMode == null || !theCurrentDuplexMode.equals(pDuplexMode)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
          // reset page related settings of the new section
          theSection.resetPageRelatedSettings();
        }
      }
      theSection.setDuplexMode(pDuplexMode);
    }
    
    public void handleOclPageControlOutputTray(String pOutputTray) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentOutputTray = theSection.getOutputTray();
      if(theCurrentOutputTray == null || !theCurrentOutputTray.equals(pOutputTray)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setOutputTray(pOutputTray);
    }
    
    public void handleOclPageControlPageSide(PageSide pPageSide) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      if(theSection.hasVisibleContent()) {
        // create the new section
        theSection = mState.insertSectionBreak();
      }
      theSection.setPageSide(pPageSide);
    }
    
    public void handleOclPageControlPaperSource(String pPaperSource) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentPaperSource = theSection.getPaperSource();
      if(theCurrentPaperSource == null || !theCurrentPaperSource.equals(pPaperSource)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setPaperSource(pPaperSource);
    }

    public void handleOclPageControlTextOffsetX(int pTextOffsetX) throws MTextFormatException {
      handlePos(pTextOffsetX);
    }
    
    public void handleOclPageControlTextOffsetY(int pTextOffsetY) throws MTextFormatException {
      mState.setTopInset(pTextOffsetY);
    }
    
    public void handleOclPageControlPagePosX(int pPagePosLeft) {
      mState.setPagePosLeft(pPagePosLeft);
    }

    public void handleOclPageControlPagePosY(int pPagePosTop) {
      mState.setPagePosTop(pPagePosTop);
    }
    
    public void handleOclOvl(String pName, int pPosX, int pPosY) throws MTextFormatException {
      handleAfpPageObject(new AfpPageOverlayImageData(pName), pPosX, pPosY);
    }
    
    public void handleOclIps(String pName, int pPosX, int pPosY) throws MTextFormatException {
      handleAfpPageObject(new AfpPageSegmentImageData(pName), pPosX, pPosY);
    }
    
    public void handleOclImm(String pMediumMap) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentMediumMap = theSection.getMediumMap();
      if(theCurrentMediumMap == null || !theCurrentMediumMap.equals(pMediumMap)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setMediumMap(pMediumMap);
    }

    /**
     * Negative coordinates select relative positioning on that axis with offset 0; the image size
     * is fixed at zero.
     */
    private void handleAfpPageObject(AfpPageObjectImageData pImage, int pPosX, int pPosY) {
      ImagePropertyMap theImageProps = new ImagePropertyMap();
      theImageProps.setSize(new Point(0, 0));
      theImageProps.setSizeFix(true);
      if (pPosX < 0) {
        theImageProps.setPositionRelativeX(Boolean.TRUE);
        pPosX = 0;
      }
      if (pPosY < 0) {
        theImageProps.setVerticalAnchor(Anchor.Vertical.RELATIVE);
        pPosY = 0;
      }
      theImageProps.setPosition(new Point(pPosX, pPosY));
      insertImage(pImage, theImageProps, false);
    }
    
    // NON OCL commands
    public void handlePag(int pNewPageHeight, BreakType pBreakType) {
      // Outside headers: a forced break after a pending section request, or a height change after
      // visible content, starts a new section; otherwise a page break is inserted and the logical
      // height adjusted. With no height and nothing forced, a page break only when not at position
      // 0.
      if(!mState.isInsideHeaderFooter()) {
        if(pBreakType == null) pBreakType = mState.getPageBreakType();
        // check for force page break after syn
        boolean theForcePageBreak = mState.isNextTextInNewSection() && !mState.isInsideTable();
        if(theForcePageBreak || pNewPageHeight > 0) {
          pNewPageHeight = Constants.mtextToTwipsY(pNewPageHeight);
          // check if we can make the current section a page
          DocumentSection theSection = mState.getCurrentSection();
          // take old page height if new page height is dynamic
          if(pNewPageHeight <= 0) pNewPageHeight = theSection.getPageHeight();
          // A new height of 0 already took the section's current height, so only the forced case
          // breaks then.
          if(theForcePageBreak || theSection.getPageHeight() != pNewPageHeight && theSection.hasVisibleContent()) {
            // store new height
            mState.setPageHeight(pNewPageHeight);
            // create new section
            theSection = mState.insertSectionBreak();
            // inform layout about new current height
            mState.firePageHeightModified(theSection.getPageHeight());
            // apply break type
            theSection.setBreakBefore(pBreakType);
          }
          else {
            if(theSection.hasVisibleContent()) {
              // insert page break
              mState.insertPageBreak(pBreakType);
            }
            if(pNewPageHeight != theSection.getPageHeight()) {
              // configure section using variable page length (ignores current page position for pag with height)
              theSection.setLogicalPageHeightProperty(pNewPageHeight);
              // inform layout about new current height
              mState.firePageHeightModified(theSection.getPageHeight());
            }
          }
        }
        else if(mState.getCurrentPosition() > 0) {
          // insert page break
          mState.insertPageBreak(pBreakType);
        }
      }
    }

    public void handlePagForce() {
      mState.setPageBreakType(BreakType.PAGE_BREAK_FORCED);
    }
    
    public void handlePan(MTextCommand pCommand) {
      DocumentContentBuilder.this.checkInParagraph();
      // create field handler
      mState.insertArithmeticCommand(pCommand, CommandList.MULTILEVEL_NUMBERING_VARIABLE, "", null);
    }
    
    public void handlePnn(MTextCommand pCommand) {
      DocumentContentBuilder.this.checkInParagraph();
      // create field handler
      mState.insertArithmeticCommand(pCommand, CommandList.MULTILEVEL_NUMBERING_VARIABLE, "", null);
    }
    
    public void handlePos(int pLeft) {
      mState.setLeftInset(pLeft);
    }
    
    /**
     * In foreach protection mode no protection marks are inserted; protection-off unprotects the
     * current foreach line.
     */
    public void handlePro(boolean pProtected, AllowedOperation[] pAllowedOperations) {
      if(!mProtectForeach) mState.insertProOnOff(pProtected, pAllowedOperations);
      else if(!pProtected) unprotectCurrentForeach();
    }

    public void handlePsz(int pHeight) {
      handlePageSize(pHeight, false);
    }

    /**
     * Inside a header or footer only the current logical height is overridden. Elsewhere a second
     * size change in the same section starts a new section; attribute flag 1 records that the
     * height was set.
     */
    private void handlePageSize(int pHeight, boolean pIncludePrintableAreaInsets) {
      DocumentSection theSection = mState.getCurrentSection();
      // is this a PSZ within form?
      if(DocumentContentBuilder.this.isInsideHeaderFooter()) {
        // override current page height
        theSection.setCurrentLogicalPageHeightOverride(pHeight);
      }
      else {
        // force section break if section attribute was modified and current section has contents
        if(!mState.isInsideHeaderFooter() && mState.isSectionAttributeModified(1)) {
          mState.insertSectionBreak();
          theSection = mState.getCurrentSection();
        }
        // set current page height
        mState.setPageHeight(pHeight);
        // configure section using variable page length (inform model & layout; ignores current page position)
        theSection.setLogicalPageHeightProperty(pHeight);
        theSection.setPageHeightPSZProperty(true);
        // set attribute modification flag
        mState.setSectionAttributeModified(1);
        // inform layout about new current height
        mState.firePageHeightModified(theSection.getPageHeight());
      }
    }

    public void handlePwd(String pPassword) {
      mState.setDocumentPassword(pPassword);
    }

    public void handleSiz(int pHeight) {
      handlePageSize(pHeight, true);
    }
    
    public void handleSpaceBefore() {
      mState.setSpaceBefore(true);
      mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
    }

    /**
     * Negative counts become 0, and 0 without word wrap does nothing. Pending space before is
     * applied to the next paragraph; otherwise the count becomes SPACE_AFTER, spacing via
     * applyBlankLineSpace, or a plain new line.
     */
    public void handleSpc(int pBlanklines) {
      if(pBlanklines < 0) pBlanklines = 0;
      if(pBlanklines != 0 || mState.isWordWrap()) {
        checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
        DocumentContentBuilder.this.checkNextSectionNeeded();
        // create new logical paragraph, if none exists (uses missing space_after after empty lines)
        if(mState.isNextTextInNewParagraph() && !mState.isNextTextInNewParagraphFromEmptyLine()) {
          // create new logical paragraph
          DocumentContentBuilder.this.autoStartParagraph(mState.getNextTextAlign(), false, mState.getNextTextKeepMargins());
        }
        // get current paragraph
        Paragraph theCurrentParagraph = mState.getCurrentParagraph();
        // handle space_before (only applies if we're on the first line of the paragraph)
        if(mState.isSpaceBefore()) {
          // clear flag
          mState.setSpaceBefore(false);
          // set space before
          if(pBlanklines > 0) {
            if(!mState.isInModel()) {
              theCurrentParagraph.prepareParagraphPropertiesChange(false);
            }
            theCurrentParagraph.setSpaceBefore(Constants.mtextToTwipsY(pBlanklines, DocumentContentBuilder.this.getLineSpacing()), false);
            theCurrentParagraph.setPropertySetFromModel("SPACE_BEFORE", mState.isInModel());
          }
        }
        // apply spc
        else {
          // Same SPACE_AFTER guards as blank lines in parseTextLine, so repeated spacing does not
          // add up twice.
          boolean theParagraphContainsText = theCurrentParagraph.containsNonBlankText();
          boolean theSetSpaceAfterFromSPC = !mState.isFirstModelParagraph() && !mState.isSpaceAfterFromSpc() && mState.isInModel() == theCurrentParagraph.isModelAligned();
          // check if we use space_after from spc
          if((!theParagraphContainsText && !mState.isNextTextInNewParagraphFromEmptyLine()) || (!theSetSpaceAfterFromSPC && pBlanklines != 0)) {
            DocumentContentBuilder.this.applyBlankLineSpace(pBlanklines, theCurrentParagraph, theParagraphContainsText);
          }
          // use space_after from spc
          else if(pBlanklines > 0) {
            // we received a space_after command with blanklines > 0
            theCurrentParagraph.setSpaceAfter(Constants.mtextToTwipsY(pBlanklines, DocumentContentBuilder.this.getLineSpacing()), false);
            theCurrentParagraph.setPropertySetFromModel("SPACE_AFTER", mState.isInModel());
            if (mState.isInModel()) { // temporarily add marker property to handle spc when parsing model
              theCurrentParagraph.setPropertySetFromModel("SPACE_AFTER_FROM_BLANK_LINE", Boolean.TRUE);
            }
            // flag to avoid double space_after if multiple spc are specified
            mState.setSpaceAfterFromSpc(true);
            // flag to continue in new paragraph
            mState.setNextTextInNewParagraph(theCurrentParagraph.getAlign(), KeepIndents.BASIC);
          }
          else {
            if(mState.isInModel()) {
              // we need a trailing PAR (\U) to insert the missing space_after
              // we can't use plain newline since the paragraph model declaration might contain style / tab stop related info not compatible with later PAR
              mState.insertChar('\uf024'); 
            }
            // A count of 0 with word wrap cancels any pending paragraph start and only continues
            // on a new line.
            mState.resetNextTextInNewParagraph();
            // simply continue in new line
            mState.setNextTextOnNewLine(true, null); 
          }
        }
      }
    }

    public void handleStf(int[] pIndents) {
      checkInContentOrCell(MTextCommand.STF, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      setAlignment(ParagraphAlign.ALIGN_LEFT, pIndents);
    }

    /**
     * Indents are stored only when the first one is positive.
     */
    private void setAlignment(ParagraphAlign pAlign, int[] pIndents) {
      // store if indents were changed
      if(pIndents[0] > 0) mState.setLastStrIndents(pIndents);
      mState.setWordWrapAlignment(pAlign, DocumentContentBuilder.this.checkNeedForceNewParagraph());
    }

    /**
     * Font errors are computed first but thrown after the alignment was applied, default font
     * before bullet font, so the command still takes effect.
     */
    public void handlePar(String pStyleName, ParagraphAlign pAlign, List<TabStop> pInlineTabs, Map<String, Object> pAttributeText) throws MTextFormatException {
      // check for valid usage
      checkInContentOrCell(MTextCommand.PAR, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      // check if font is available
      MTextFormatException e1 = checkDefaultFont(pAttributeText);
      MTextFormatException e2 = checkBulletFont(MTextCommand.PAR, pAttributeText);
      try {
        mState.setWordWrapAlignment(pStyleName, pAlign, DocumentContentBuilder.this.checkNeedForceNewParagraph(), pInlineTabs, pAttributeText);
      }
      catch(InvalidParameterValueException ex) {
        // adjust exception (because a informal constructor was called, so the exception has no command information)
        if(pStyleName == null) pStyleName = ex.getParameter();
        throw new InvalidParameterValueException(MTextCommand.PAR, pStyleName, -1, mCurrentLine, ex.getExpectedToken());
        
      }
      
      // we throw only a single exception: first default font, then bullet font
      if(e1 != null) throw e1;
      else if(e2 != null) throw e2;
    }

    /**
     * Replaces the font description with the resolved font in place and returns a warning
     * exception or null.
     */
    private MTextFormatException checkDefaultFont(Map<String, Object> pAttributeText) {
      if (pAttributeText != null) {
        FontInformation theDefaultFont = (FontInformation)pAttributeText.get("DEFAULT_FONT");
        if(theDefaultFont != null) {
          // resolve font
          FontData theFontData = mConfiguration.getFontManager().getFont(theDefaultFont);
          // replace font information
          pAttributeText.put("DEFAULT_FONT", theFontData);
          // check for font warning
          return mFontWarnings.getFontWarningException(theDefaultFont, theFontData, mCurrentLine);  
        }
      }
      return null;    
    }
    
    /**
     * A string value is parsed as a sequence of tags against a copy of the current font, stopping
     * at the first unconsumed position, which is an error if text remains. The resolved font
     * replaces the value either way.
     */
    private MTextFormatException checkBulletFont(MTextCommand pCommand, Map<String, Object> pAttributeText) {
      if(pAttributeText != null) {
        Object theValue = pAttributeText.get("BULLET_FONT");
        if(theValue instanceof String) {
          String theFontPart = (String)theValue;
          // parse font information
          BulletFontParserState theState = new BulletFontParserState(mState.getCurrentFont(), mState);
          int thePos = 0, thePossibleParsePos = 0;
          boolean theError = false; 
          while(thePos < theFontPart.length()) {
            // Each call must consume at least one character; a non-advancing result ends the loop.
            thePossibleParsePos = DocumentContentBuilder.parseFontAttribute(theState, theFontPart, thePos, new StringBuffer(), null, null, new int[1]);
            // check if parsing was correct
            if(thePossibleParsePos > thePos) {
              thePos = thePossibleParsePos;
            }
            else {
              // check if parsing was successful
              if(thePos < theFontPart.length()) theError = true;
              // stop parsing
              break;
            }
          }
          // replace font string with resolved font
          pAttributeText.put("BULLET_FONT", theState.getCurrentFont());
          // produce an exception if parsing did not succeed
          if(theError) return new InvalidParameterValueException(pCommand, theFontPart, -1, mCurrentLine, ParserToken.create(ParserTokenType.FONT_ATTRIBUTE));
        }
        else if(theValue instanceof FontInformation) {
          FontInformation theDefaultFont = (FontInformation)theValue;
          // resolve font
          FontData theFontData = mConfiguration.getFontManager().getFont(theDefaultFont);
          // replace font information
          pAttributeText.put("BULLET_FONT", theFontData);
          // check for font warning
          return mFontWarnings.getFontWarningException(theDefaultFont, theFontData, mCurrentLine);
        }
      }
      return null;    
    }
    
    public void handleStyle(String pName, String pParentName, ParagraphAlign pAlign, List<TabStop> pInlineTabs, HashMap<String, Object> pAttributeText) throws MTextFormatException {
      // check if font is available
      MTextFormatException e1 = checkDefaultFont(pAttributeText), e2 = null;
      e2 = checkBulletFont(MTextCommand.STYLE, pAttributeText);
      // execute style command
      ParagraphStyle theStyle = null;
      try {
        // Bullet properties are completed before the style is defined; editor format then syncs
        // bullet display info for the style.
        BulletStyleUtil.addMandatoryBulletProperties(pName, pParentName == null ? null : mState.getStyle(pParentName), pAttributeText);
        theStyle = mState.defineStyle(pName, pParentName, pAlign, pInlineTabs, pAttributeText);
        // add style info needed for editor
        if(mEditorFormat) {
          StyleDisplayInfo theStyleDisplayInfo = BulletStyleUtil.getBulletStyleInfo(theStyle);
          if(theStyleDisplayInfo != null) {
            // add bullet style info
            mState.setStyleDisplayInfo(theStyle.getName(), theStyleDisplayInfo);
          }
          else {
            // remove bullet style info
            if(BulletStyleUtil.isBulletDialogStyleName(theStyle.getName()) != BulletType.NONE)
              mState.setStyleDisplayInfo(theStyle.getName(), null);
          }
        }
      }
      catch(InvalidParameterValueException ex) {
        // adjust exception (because a informal constructor was called, so the exception has no command information)
        throw new InvalidParameterValueException(MTextCommand.STYLE, pParentName, -1, mCurrentLine, ex.getExpectedToken());
      }
      // initialize current font if we have a new default font
      if("default".equalsIgnoreCase(pName)) {
        // Defining the default style fills slots 10 and 0 if empty and refreshes the current font
        // when it uses one of them.
        FontData theFont = (FontData)pAttributeText.get("DEFAULT_FONT");
        if(theFont != null) {
          if(mState.getDefinedFont(10) == null) {
            mState.setDefinedFont(10, theFont);
          }
          if(mState.getDefinedFont(0) == null) {
            mState.setDefinedFont(0, theFont);
          }
          // update current font
          int theCurrentFont = mState.getCurrentFontNr();
          if(theCurrentFont == 10 || theCurrentFont == 0) {
            mState.setCurrentFont(theCurrentFont, mState.getDefinedFont(theCurrentFont));
          }
        }
      }
      // check if we need to add the style name to the model
      if(!theStyle.isAutomatic() && mState.isInModel()) {
        // Styles defined inside a model are recorded on its start mark, automatic ones excepted.
        int theModelOffset = mState.getCurrentModelOffset();
        Element theModelCommand = mState.getElementAt(theModelOffset);
        if(theModelCommand instanceof ModelStartMark) {
          ModelStartMark theModelStart = (ModelStartMark)theModelCommand;
          theModelStart.addStyleName(pName);  
        }
      }
      // continue in new paragraph 
      if(!theStyle.isAutomatic() && mState.getCurrentParagraph().containsAnyText(true)) {
        mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
      }
      // rethrow exception
      if(e1 != null) throw e1;
      else if(e2 != null) throw e2;
    }
    
    public void handleStr(int[] pIndents) {
      checkInContentOrCell(MTextCommand.STR, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      setAlignment(ParagraphAlign.ALIGN_JUSTIFY, pIndents);
    }

    /**
     * The next text starts a new single-column section and the column index is cleared.
     */
    public void handleSyn() {
      // apply pending syn command
      mState.setNextTextInNewSection(1);
      mState.setCurrentColumn(-1);
      mState.setNextSectionOneColumn(true);
    }

        @Override
        public void handleTab() {
            checkInContentOrCell(MTextCommand.TAB, "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
            clearTabDefinitions();
            mState.setNextTextInNewParagraph(ParagraphAlign.ALIGN_NONE, KeepIndents.NONE);
        }

        /**
         * Shared reset for both tab commands: pending section, paragraph start, no space before,
         * no word wrap, no tab stops.
         */
        private void clearTabDefinitions() {
            checkNextSectionNeeded();
            mState.paragraphStart(false);
            mState.setSpaceBefore(false);
            mState.setWordWrap(false);
            mState.clearTabStops();
        }

        @Override
        public void handleTab(TabStop[] tabStops) {
            checkInContentOrCell(MTextCommand.TAB, "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
            clearTabDefinitions();
            // Inside models tabbed alignment, otherwise left; the paragraph takes exactly the
            // given stops.
            ParagraphAlign align = mState.isInModel() ? ParagraphAlign.ALIGN_TABBED : ParagraphAlign.ALIGN_LEFT;
            Paragraph paragraph = autoStartParagraph(align, checkNeedForceNewParagraph(), KeepIndents.NONE);
            paragraph.removeAllTabStops();
            for (int i = 0; i < tabStops.length; i++) {
                paragraph.addTabStop(tabStops[i]);
                mState.addTabStop(tabStops[i]);
            }
            paragraph.setPropertyValue("TEXT_THROUGH_EMPTY_TABS", Boolean.TRUE);
        }

        /**
         * Types 1 and 3 underline through tabs; only a change starts a new paragraph.
         */
        @Override
        public void handleTabTyp(int tabTyp) {
            boolean underlineThroughTabs = tabTyp == 1 || tabTyp == 3;
            if (underlineThroughTabs != mState.isUnderlineThroughTabs()) {
                mState.setUnderlineThroughTabs(underlineThroughTabs);
                mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
            }
        }

        @Override
        public void handleTextLine(String line) {
            parseTextLine(line, null);
        }

        @Override
        public void handleXOnOff(XOnOffValue xon) {
            mState.setInsideXON(xon);
        }

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return DocumentContentBuilder.this.resolveVariables(command, line);
        }

        @Override
        public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return DocumentContentBuilder.this.preprocessResolveVariables(command, line);
        }

        @Override
        public void handleTableExtraStart() throws MTextFormatException {
            mInsideTableExtra = true;
        }

        /**
         * Splits the paragraph at the position so a table part can be placed between; returns the
         * index in the parent, or -1 outside a paragraph. The position advances by the elements
         * the split added.
         */
        private int splitParagraphForInsertion() {
            int insertAt;
            AbstractDocumentPart part = mState.getPartAtPosition(currentPosition());
            if (part instanceof Paragraph par) {
                insertAt = part.getParent().getChildIndex(part);
                int added = par.splitParagraphForInsertion(currentPosition());
                insertAt += added;
                mState.incCurrentPosition(added);
            } else {
                insertAt = -1;
            }
            return insertAt;
        }

        /**
         * null means no style; an unknown name throws with the current line.
         */
        private ParagraphStyle checkStyle(String style, MTextCommand command) {
            if (style == null) {
                return null;
            }
            ParagraphStyle parStyle = mState.getStyle(style);
            if (parStyle == null) {
                throw new InvalidParameterValueException(command, style, -1, mCurrentLine,
                        ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
            }
            return parStyle;
        }

        @Override
        public void handleTableStart(TableBorderStyle style, int left, int before, int after,
                                     int cols, int rows, int[] columnWidths, Color backgroundColor, Color[] columnColors,
                                     String paragraphStyle, String[] columnStyles, Boolean keepWithPrevious,
                                     Boolean keepWithNext, VerticalAlignment valign, int minSpace, ElementRoleType role,
                                     String id, Boolean keep, Integer widows, Integer orphans)
        throws MTextFormatException {
            checkNextSectionNeeded();
            // Nested tables are rejected.
            if (mState.getTableState().getInsideTable() != TableBuildingState.NONE) {
                throw new InvalidCommandNestingException(MTextCommand.TABLE, mCurrentLine, "Inner tables are currently not supported.",
                        Localizator.getMessage("INNER_TABLES_NOT_SUPPORTED"));
            }
            mState.paragraphStart(false);
            mState.setBreakBeforeTableRow(false);
            if (paragraphStyle != null) {
                mState.clearParProperties();
            }
            if (mState.getCurrentPart() instanceof Paragraph) {
                mState.storeParParagraphProperties();
            }
            mState.getTableState().setCurrentTableRows(rows);
            mState.getTableState().setCurrentTableRowCols(-1);
            // More widths than columns raise the column count.
            if (columnWidths != null && cols < columnWidths.length) {
                cols = columnWidths.length;
            }
            
            // Pending space before becomes blank lines before the table, as in handleBoxLine.
            Integer spaceBefore = (Integer) mState.getNewParagraphProperty("SPACE_BEFORE");
            if (spaceBefore != null) {
                insertBlankLines(spaceBefore / getLineSpacing());
                mState.removeNewParagraphProperty("SPACE_BEFORE");
            }
            
            // The position advances past elements inserted before the table.
            AbstractDocumentPart.InsertTableResult insertResult = mState.insertTableEx(currentPosition(), false, mState.getCurrentFont(),
                    left, before, after, 0, cols, columnWidths);
            mState.incCurrentPosition(insertResult.getElementsInsertedBefore());
            Table table = insertResult.getTable();
            List<MTextFormatException> exceptions = null;
            if (table != null) {
                if (columnStyles != null) {
                    ParagraphStyle[] styles = new ParagraphStyle[columnStyles.length];
                    for (int i=0; i<columnStyles.length; i++) {
                        try {
                            styles[i] = checkStyle(columnStyles[i], MTextCommand.TABLE);
                        } catch (MTextFormatException e) {
                            exceptions = addException(exceptions, e);
                        }
                    }
                    table.setColumnParagraphStyles(styles, false);
                }
                table.setBackgroundColor(backgroundColor, false);
                table.setColumnColors(columnColors, false);
                table.setBorderStyle(style, false);
                table.setParagraphStyle(checkStyle(paragraphStyle, MTextCommand.TABLE), false);
                table.setBindWithNext(keepWithNext, false);
                table.setBindWithPrevious(keepWithPrevious, false);
                table.setVAlign(valign, false);
                table.setMinimumSpace(minSpace, false);
                table.setRole(role, false);
                table.setId(id, false);
                if (orphans != null) {
                    table.setOrphans(orphans, false);
                }
                if (widows != null) {
                    table.setWidows(widows, false);
                }
                if (keep != null) {
                    table.setBindLines(keep, false);
                }
                // The table's outer left includes the section's left inset.
                AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
                table.setOuterLeft(left+section.getLeftInset());
                if (columnWidths != null) {
                    TableHeader header = table.getHeader();
                    for (int i=0; i<Math.min(cols, columnWidths.length); i++) {
                        header.setColumnWidth(i, columnWidths[i]);
                    }
                }
                mState.getTableState().setCurrentTableStyles(new TableStyles(table));
                table.setTableStyles(mState.getTableState().getCurrentTableStyles());

                // The paragraph after the table gets the default style and loses bullet
                // properties.
                int nextParPosition = mState.getCurrentPosition()+table.getLength();
                AbstractDocumentPart part = mState.getPartAtPosition(nextParPosition);
                if (part instanceof Paragraph p) {
                    p.setStyle(mState.getStyle("default"), false);
                    mState.resetParagraphProperties(nextParPosition, nextParPosition, AbstractDocumentBuilderState.BULLET_PROPERTIES);
                }
            }
            mState.getTableState().setInsideTable(TableBuildingState.TABLE);
            rethrowExceptions(exceptions);
        }

        /**
         * Missing rows are added with the last row's column count, or 1; empty single-paragraph
         * cells are marked not loaded; footer rows are moved; header and footer lines stored;
         * finally the position steps past the table.
         */
        @Override
        public void handleTableEnd() throws MTextFormatException {
            checkMissingTableHeaderEnd();
            checkInTable(MTextCommand.CELL, "Command .TABLE END found outside of a table.", "TABLE_END_OUTSIDE_OF_TABLE");
            Table table = getTable(mState.getCurrentPosition());
            if (table != null) {
                if (table.getRowCount() < mState.getTableState().getCurrentTableRows()) {
                    splitParagraphForInsertion();
                    while (table.getRowCount() < mState.getTableState().getCurrentTableRows()) {
                        TableRow row = table.addRow(mState.getCurrentFont(), false);
                        int cols = mState.getTableState().getCurrentTableRowCols()>0 ? mState.getTableState().getCurrentTableRowCols() : 1;
                        addRowCols(row, cols);
                    }
                }
                ensureEmptyCellsVisible(table);
                if (table.getChildCount() == 0) {
                    IncrementalVisitorHandler visitorHandler = table.getDocument().getVisitorHandler();
                    if (visitorHandler != null) {
                        visitorHandler.startSection(table);
                    }
                }
                List<MarkInfo> modelMarkInfo = null;
                List<Element> modelStartElements = null;
                // Start mark positions are noted before footer rows move and re-read afterwards,
                // because the move can shift them.
                if (mState.isInModel() && !mState.isInsideHeaderFooter() && !mMarkInfos.isEmpty()) {
                    modelMarkInfo = new ArrayList<>();
                    modelStartElements = new ArrayList<>();
                    Iterator<MarkInfo> it = mMarkInfos.iterator();
                    while (it.hasNext()) {
                        MarkInfo markInfo = it.next(); 
                        modelMarkInfo.add(markInfo);
                        int startMarkPosition = markInfo.getStartMarkPosition();
                        Element startElement = mState.getElementAt(startMarkPosition);
                        modelStartElements.add(startElement);
                    }
                }
                table.moveFooterRows();
                if (modelMarkInfo != null && modelStartElements != null) {
                    for (int i=0; i<modelMarkInfo.size(); i++) {
                        MarkInfo markInfo = modelMarkInfo.get(i);
                        Element startElement = modelStartElements.get(i);
                        if (startElement instanceof ModelStartMark) {
                            markInfo.setStartMarkPosition(((ModelStartMark)startElement).getDocumentOffset());
                        }
                    }
                }
                table.setHeaderLines(getTableHeaderFooterStack().getTableHeaderLines().toString());
                table.setFooterLines(getTableHeaderFooterStack().getTableFooterLines().toString());
                if (mEditorFormat) {
                    CommandList commands = mState.getDocument().getCommands();
                    commands.beginIgnoreEvents();
                    mHeaderContentProvider.checkTableHeaderCreated(table);
                    mHeaderContentProvider.checkTableFooterCreated(table);
                    commands.endIgnoreEvents();
                }
                getTableHeaderFooterStack().clearLines();
            }
            mState.getTableState().setInsideTable(TableBuildingState.NONE);
            mInsideTableExtra = false;
            mState.getTableState().getCurrentTableStyles().apply();
            mState.getTableState().setCurrentTableStyles(null);
            // Steps one position at a time until outside the table.
            if (table != null) {
                do {
                    mState.incCurrentPosition();
                } while (table == getTable(mState.getCurrentPosition()));
            }
            IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
            if (visitorHandler != null) {
                visitorHandler.endDocumentPart(table);
            }
            // The model end may need moving into the table's parent part now.
            if (mState.isInTopLevelModel() && !mState.isInsideHeaderFooter() && !mMarkInfos.isEmpty()) {
                MarkInfo modelMarkInfo = mMarkInfos.peek();
                int startMarkPosition = modelMarkInfo.getStartMarkPosition();
                fixTableModelEnd(startMarkPosition, modelMarkInfo);
            }
            // A pending break before a table row becomes a page break after the table.
            if (mState.isBreakBeforeTableRow() && !mState.isInsideHeaderFooter()) {
                handlePag(0, BreakType.PAGE_BREAK);
                mState.setBreakBeforeTableRow(false);
            }
        }
        
        /**
         * Cells containing only one paragraph have it marked not loaded.
         */
        void ensureEmptyCellsVisible(Table table) {
            for (int i=0; i<table.getChildCount(); i++) {
                Element e = table.getChild(i);
                if (e instanceof TableRow row) {
                    for (int j=0; j<row.getChildCount(); j++) {
                        e = row.getChild(j);
                        if (e instanceof TableCell cell) {
                            if (cell.getChildCount() == 1 && cell.getChild(0) instanceof Paragraph) {
                                ((Paragraph)cell.getChild(0)).setLoaded(false);
                            }
                        }
                    }
                }
            }
        }

        public void checkMissingTableHeaderEnd() throws MTextFormatException {
            if (getTableHeaderFooterStack().isInsideTableHeader()) {
                throw new InvalidCommandNestingException(MTextCommand.TABLEHEADER, mCurrentLine, ".TABLEHEADER END is missing.", 
                        Localizator.getMessage("TABLEHEADER_END_MISSING"));
            }
        }

        /**
         * Nesting is checked first, which also closes an open row.
         */
        @Override
        public void handleTableRowStart(TableBorderStyle style, int cols, Color backgroundColor, String parStyle,
                                        Boolean keepWithPrevious, Boolean keepWithNext, VerticalAlignment valign,
                                        ElementRoleType role, String id)
        throws MTextFormatException {
            checkInTable(MTextCommand.ROW, ".ROW is only allowed inside tables.", "ROW_OUTSIDE_OF_TABLE");
            mState.getTableState().setInsideTable(TableBuildingState.ROW);
            int currentPosition = mState.getCurrentPosition();
            Table table = getTable(currentPosition);
            if (parStyle != null) {
                mState.clearParProperties();
            }

            // The paragraph is split so the row lands in the table at the right index.
            Document.SplitParagraphResult splitResult = table.getDocument().splitTableParagraphForInsertion(
                    currentPosition, TableRow.class, Table.class);
            int partIndex = splitResult.getInsertAt();
            TableRow row = table.addRow(partIndex, mState.getCurrentFont(), false);
            if (mState.isBreakBeforeTableRow()) {
                row.setBreakBefore(BreakType.PAGE_BREAK, false);
                mState.setBreakBeforeTableRow(false);
            }
            row.setInHeader(getTableHeaderFooterStack().isInsideTableHeader());
            row.setInFooter(getTableHeaderFooterStack().isInsideTableFooter());
            row.setOnFirstLastPage(mTableHeaderFooterOnFirstLastPage);
            row.setBindWithPrevious(keepWithPrevious);
            row.setBindWithNext(keepWithNext);
            row.setRole(role);
            row.setHeaderFooterDefinition(getTableHeaderFooterStack().isProcessingTableHeaderFooterDefinition());
            row.setId(id);
            mState.setCurrentPosition(row.getStartOffset());
            // -1 columns means the table's column count.
            mState.getTableState().setCurrentTableRowCols(cols>-1 ? cols : table.getColumnCount());
            mState.getTableState().getCurrentTableStyles().addRowStyle(row, style);
            row.setBackgroundColor(backgroundColor, false);
            row.setBorderStyle(style);
            row.setParagraphStyleValue(checkStyle(parStyle, MTextCommand.ROW));
            row.setVAlign(valign, false);
            row.setModelAligned(mState.isInModel());
            
            // Lets the table classify the row as footer row.
            table.checkFooterRow(row);
        }

        @Override
        public void handleTableRowEnd() throws MTextFormatException {
            handleTableRowEnd(true);
        }
        
        /**
         * Closes an open cell first; only valid in ROW state. Missing cells are added and the
         * position steps past the row.
         */
        public void handleTableRowEnd(boolean fixModelEnd) throws MTextFormatException {
            int currentPosition = mState.getCurrentPosition();
            autocloseCell(false);
            if (mState.getTableState().getInsideTable() != TableBuildingState.ROW) {
                throw new InvalidCommandNestingException(MTextCommand.ROW, mCurrentLine, "Command .ROW END not expected here.", 
                        Localizator.getMessage("ROW_END_OUTSIDE_OF_TABLE"));
            }
            mState.getTableState().setInsideTable(TableBuildingState.TABLE);
            TableRow row = getTableRow(mState.getCurrentPosition());
            if (row != null) {
                addRowCols(row, mState.getTableState().getCurrentTableRowCols());
                do {
                    mState.incCurrentPosition();
                } while (row == getTableRow(mState.getCurrentPosition()));
                IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
                if (visitorHandler != null) {
                    visitorHandler.endSection(row);
                }
            }
            if (fixModelEnd) {
                fixModelEndTable(currentPosition, TableBuildingState.TABLE);
            }
        }
        /** add empty cells until the row has the given number of columns, using the font of the last cell */
        private void addRowCols(TableRow row, int cols)
        {
            // Added cells copy the font of the row's last cell, or the row font when it has none.
            if( cols > 0 )
            {
                int cellCount = row.getCellCount();
                if( cellCount < cols )
                {
                    FontData font = row.getElementFont();
                    if( cellCount > 0 )
                        font = row.getCell(cellCount-1).getElementFont();
                    splitParagraphForInsertion();
                    while( row.getCellCount() < cols )
                    {
                        TableCell cell = row.addCell(TableBorderStyle.SIMPLE_BORDERS, font, false);
                        addParagraph(cell, 0, font);
                    }
                }
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleTableCellStart(TableBorderStyle, int, Border, Border, Border, Border, Color, String, VerticalAlignment, Integer, ElementRoleType, String) */
        @Override
        public void handleTableCellStart(TableBorderStyle style, int outerWidth, Border leftBorder, Border topBorder, Border rightBorder, Border bottomBorder,
                Color background, String paragraphStyle, VerticalAlignment vAlign, Integer columnSpan, ElementRoleType role, String id)
                throws MTextFormatException
        {
            // Implicit transitions: an open cell is closed and a cell directly in a table opens a
            // row first.
            if( mState.getTableState().getInsideTable() == TableBuildingState.CELL )
                autocloseCell(true);
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE )
                handleTableRowStart(style, -1, null, null, null, null, vAlign, null, null);
            if( mState.getTableState().getInsideTable() != TableBuildingState.ROW )
                throw new InvalidCommandNestingException(MTextCommand.CELL, mCurrentLine, ".CELL is only allowed inside tables.", Localizator.getMessage("CELL_OUTSIDE_OF_TABLE"));

            mState.getTableState().setInsideTable(TableBuildingState.CELL);
            mState.paragraphStart(false);
            TableRow row = getTableRow(mState.getCurrentPosition());
            Table table = row.getTable();
            if( table.getParagraphStyle() != null || paragraphStyle != null || (table.getColumnParagraphStyles() != null
                    && table.getColumnParagraphStyles().length > 0) )
                mState.clearParProperties();
            FontData font = mState.getCurrentFont();
            TableCellBorders borders = TableBorderStyle.SIMPLE_BORDERS;
            if( row.getCellCount() > 0 )
                borders = row.getCell(row.getCellCount()-1).getBorders();
            // A span of n adds n - 1 placeholder cells of unset width before the real cell, the
            // first carrying the span. Width 0 sums the header widths of covered columns: span 3
            // at index 1 with widths 1000, 2000, 3000, 4000 gives 9000.
            if( columnSpan != null )
            {
                int cellIdx = row.getCellCount();
                for( int i=1; i<columnSpan.intValue(); i++ )
                {
                    TableCell cell = row.addCell(splitParagraphForInsertion(),borders, font, false);
                    mState.setCurrentPosition(cell.getStartOffset());
                    cell.setOuterWidth(Integer.MIN_VALUE);
                    if( i == 1 )
                        cell.setColumnSpan(columnSpan);
                }
                if( outerWidth == 0 )
                {
                    TableHeader header = table.getHeader();
                    int columnCount = header.getColumnCount();
                    for( int i=0; i<columnSpan.intValue(); i++ )
                        if( i+cellIdx < columnCount )
                            outerWidth += header.getColumnWidth(i+cellIdx);
                }
            }
            TableCell cell = row.addCell(splitParagraphForInsertion(), borders, font, false);
            mState.setCurrentPosition(cell.getStartOffset());
            addParagraph(cell, 0, font);
            cell.setBackgroundColor(background, false);
            cell.setParagraphStyleValue(checkStyle(paragraphStyle, MTextCommand.CELL));
            cell.setOuterWidth(outerWidth);
            cell.setVAlign(vAlign, false);
            cell.setRole(role);
            cell.setId(id);
            mState.getTableState().getCurrentTableStyles().addCellStyleBorders(cell, style, leftBorder, topBorder, rightBorder, bottomBorder);
       }

        @Override
        public void handleTableCellEnd() throws MTextFormatException
        {
            handleTableCellEnd(true);
        }
        private void handleTableCellEnd(boolean fixModelEnd) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() != TableBuildingState.CELL )
                throw new InvalidCommandNestingException(MTextCommand.CELL, mCurrentLine, "Command .CELL END found outside of table cell.", Localizator.getMessage("CELL_END_OUTSIDE_OF_TABLE"));

            mState.getTableState().setInsideTable(TableBuildingState.ROW);
            // lokale properties zurücksetzen
            Integer space = (Integer)mState.getNewParagraphProperty("SPACE_BEFORE");
            if( space != null && space.intValue() > 0 )
            {
                // Pending space before becomes whole blank lines at the end of the cell; a
                // remainder below one line height is dropped.
                int blankLines = space.intValue() / getLineSpacing();
                if( blankLines > 0 )
                    insertBlankLines(blankLines);
            }
            mState.removeNewParagraphProperty("SPACE_BEFORE");
            mState.resetNextTextInNewParagraph();

            int currentPosition = currentPosition();
            TableCell cell = getTableCell(mState.getCurrentPosition());
            if( cell != null )
            {
                // Steps until outside the cell.
                do
                {
                    mState.incCurrentPosition();
                }
                while( cell == getTableCell(mState.getCurrentPosition()) );

                IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
                if( visitorHandler != null )
                    visitorHandler.endSection(cell);
            }
            if( fixModelEnd )
                fixModelEndTable(currentPosition, TableBuildingState.ROW);
        }

        /** @see MTextDocumentSyntaxHandler#handleTableExtraEnd() */
        @Override
        public void handleTableExtraEnd()
        {
            mInsideTableExtra = false;            
        }
        
        /** @see MTextDocumentSyntaxHandler#handleTableHeaderFooterStart(boolean, boolean) */
        @Override
        public void handleTableHeaderFooterStart(boolean isHeader, boolean onFirstLastPage) throws MTextFormatException
        {
            // Nested headers or footers of the same kind are rejected; the first or last page flag
            // is kept for the rows created.
            checkInTable(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, ".TABLEHEADER/.TABLEFOOTER is only allowed inside tables.", "TABLEHEADER_OUTSIDE_OF_TABLE");
            if((isHeader && getTableHeaderFooterStack().isInsideTableHeader()) || (!isHeader && getTableHeaderFooterStack().isInsideTableFooter()))
                throw new InvalidCommandNestingException(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, mCurrentLine, "Nested .TABLEHEADER/.TABLEFOOTER is not allowed.", Localizator.getMessage("INNER_TABLEHEADERS_NOT_SUPPORTED"));

            if( isHeader )
                getTableHeaderFooterStack().setInsideTableHeader(true);
            else
                getTableHeaderFooterStack().setInsideTableFooter(true);
            mTableHeaderFooterOnFirstLastPage = onFirstLastPage;
        }

        @Override
        public void handleTableHeaderFooterEnd(boolean isHeader) throws MTextFormatException
        {
            // Valid only directly in the table with the matching block open.
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE && (getTableHeaderFooterStack().isInsideTableHeader() || !isHeader) && (getTableHeaderFooterStack().isInsideTableFooter() || isHeader) )
            {
                Set<String> checkedModels = new HashSet<String>();
                try
                {
                    // Variables in the definition are collected first; read errors are ignored.
                    checkHeaderContentVariables(checkedModels, new DocumentContent(".TABLEHEADER", new StringReader(getTableHeaderFooterStack().getCurrentLines())), true);
                }
                catch( IOException e )
                {
                    // do nothing
                }
                // Flags stay set only while the content is processed and are cleared in finally.
                setProcessingTableHeaderFooter(true);
                getTableHeaderFooterStack().setProcessingTableHeaderFooterDefinition(true);
                try
                {
                    DocumentContent content;
                    try
                    {
                        content = new DocumentContent(getTableHeaderFooterStack().getResourceName(),
                                new StringReader(getTableHeaderFooterStack().getCurrentLines().toString()), 65000);
                        content.setParentContentStartingLineNr( getTableHeaderFooterStack().getStartSourceLine() );
                    }
                    catch (IOException e)
                    {
                        throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
                    }
                    mHeaderContentProvider.processHeaderContent(content);
                }
                catch (IOException e)
                {
                    throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
                }
                finally
                {
                    setProcessingTableHeaderFooter(false);
                    getTableHeaderFooterStack().setProcessingTableHeaderFooterDefinition(false);
                }
                // Lines are stored before the row is closed and the flag written to the table.
                getTableHeaderFooterStack().storeCurrentLines(isHeader);
                autocloseRow();
                Table table = getTable(mState.getCurrentPosition());
                if( table != null )
                    table.setPropertyValue(isHeader ? "HEADER_ON_FIRST_PAGE" : "FOOTER_ON_LAST_PAGE", mTableHeaderFooterOnFirstLastPage, false);
                if( isHeader )
                    getTableHeaderFooterStack().setInsideTableHeader(false);
                else
                    getTableHeaderFooterStack().setInsideTableFooter(false);
            }
            else throw new InvalidCommandNestingException(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, mCurrentLine, ".TABLEHEADER END/.TABLEFOOTER END is only allowed inside table header/footer.", Localizator.getMessage("TABLEHEADER_END_OUTSIDE_OF_TABLEHEADER"));
        }

        /** Close the current cell if it was left open. */
        private void autocloseCell(boolean fixModelEnd) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() == TableBuildingState.CELL )
                handleTableCellEnd(fixModelEnd);
        }
        /** Close the current row if a row or cell is still open. */
        private void autocloseRow() throws MTextFormatException
        {
            // Both ROW and CELL are closed through handleTableRowEnd.
            TableBuildingState insideTable = mState.getTableState().getInsideTable();
            if( insideTable == TableBuildingState.ROW || insideTable == TableBuildingState.CELL )
                handleTableRowEnd();
        }
        /** Close an open row and only allow the command directly inside a table. */
        private void checkInTable(MTextCommand command, String message, String messageID) throws MTextFormatException
        {
            autocloseRow();
            if( mState.getTableState().getInsideTable() != TableBuildingState.TABLE )
            {
                throw new InvalidCommandNestingException(command, mCurrentLine, message, Localizator.getMessage(messageID));
            }
        }
        /**
         * Content between rows is only logged unless STRICT_TABLE_MODE is set.
         */
        private void checkInContentOrCell(MTextCommand command, String message, String messageID) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE || mState.getTableState().getInsideTable() == TableBuildingState.ROW )
            {
                if (STRICT_TABLE_MODE)
                    throw new InvalidCommandNestingException(command, message, Localizator.getMessage(messageID), mCurrentLine);
                else
                    Debug.message(message + " (" + mCurrentLine + ")", 3);
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleErr(String) */
        @Override
        public void handleErr(String errorModel) throws MTextFormatException
        {
            mState.setErrorModel(errorModel);
        }

        /** @see MTextDocumentSyntaxHandler#getDestinationFontNameAliases() */
        @Override
        public Map<String, String> getDestinationFontNameAliases()
        {
            return mConfiguration.getDestinationFontNameAliases();
        }

        /** @see MTextDocumentSyntaxHandler#handleSection(PropertyValues) */
        @Override
        public void handleSection(PropertyValues props)
        {
            // Decides whether the new properties need a new section, then applies them.
            checkInContentOrCell(MTextCommand.SECTION, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");

            DocumentSection section = mState.getCurrentSection();
            boolean hasVisibleContent = section.hasVisibleContent() || section.hasVisibleAttachment();
            boolean insertBreak = false;
            // A forced page break before or after, or a header or footer already set, requires a
            // break.
            boolean needInsertBreak = BreakType.PAGE_BREAK_FORCED.equals(section.getBreakAfter()) || BreakType.PAGE_BREAK_FORCED.equals(props.getValue(DocumentSectionProperty.BREAK_BEFORE));
            needInsertBreak |= props.isSet(DocumentSectionProperty.HEADER) && section.isPageHeaderSet();
            needInsertBreak |= props.isSet(DocumentSectionProperty.FOOTER) && section.isPageFooterSet();
            // A break is needed after visible content, after an OCL following earlier content, or
            // for an explicit section with required break.
            if( hasVisibleContent || (mHadVisibleContent && mHadOCL) || (section.isExplicit() && mHadVisibleContent && needInsertBreak) )
            {
                // visible content in the section, an OCL after visible content or a required break on an explicit section needs a new section
                insertBreak = true;
            }
            else if( !mState.isInModel() )
            {
                Paragraph par = mState.getCurrentParagraph();
                if( par.isModelAligned() )
                {
                    PreparePropertiesChangeResult change = par.prepareParagraphPropertiesChange(false);
                    if( PreparePropertiesChangeResult.CANNOT_CHANGE.equals(change) )
                    {
                        insertBreak = true;
                    }
                }
            }
            mHadOCL = false;
            if( insertBreak )
                section = mState.insertSectionBreak(false, true);
            // after a section break the old properties must no longer be merged
            if( insertBreak )
                mCurrentSectionProperties = null;
            
            // Later properties are merged into the current section's set until a break resets it.
            mHadVisibleContent |= hasVisibleContent;
            section.setPropertyValues(props, mCurrentSectionProperties);
            if( mCurrentSectionProperties != null && !insertBreak )
                mCurrentSectionProperties.setFrom(props);
            else
            {
                // mCurrentSectionProperties = props because there has been a section break or it was the first
                mCurrentSectionProperties = props;
            }
            if( section.getParagraphStyle() != null ) // a paragraph style is set -> remove all local properties
                mState.clearParProperties();
            section.setExplicit(true);
            if( section.isOptional() && mEditorFormat && !mState.isInProtectedSection() )
                section.setOptionalEditable(true);

            // Header and footer content is scanned for variables it needs.
            checkHeaderVariables(section.getAllPosiblePageHeaders());
            checkHeaderVariables(section.getAllPosiblePageFooters());
            
            // Page-scoped output control sections are reported to the OCL handler wrapper as page
            // start.
            OCLHandlerWrapper oclHandlerWrapper = mCommandParser.getOclHandlerWrapper();
            if( oclHandlerWrapper != null && section.getOutputControlValidity() == OutputControlValidity.CURRENT_PAGE )
                oclHandlerWrapper.setPageStartSection(section, null);
        }

        /** @see MTextDocumentSyntaxHandler#handleLayout(String, String, PropertyValues)  */
        @Override
        public void handleLayout(String name, String parentLayout, PropertyValues properties)
        {
            // The layout is defined even with a missing parent; the error is thrown afterwards.
            Document document = ((DocumentBuilderState)mState).getDocument();
            SectionLayout parent = null;
            boolean missingParent = false;
            if( parentLayout != null )
            {
                // parent does not exist -> error
                parent = document.getSectionLayout(parentLayout);
                missingParent = (parent == null);
            }
            document.defineSectionLayout(name, parent, properties, mState.isInModel());
            if( missingParent )
                throw new InvalidParameterValueException(MTextCommand.LAYOUT, parentLayout, -1, mCurrentLine,
                        ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
        }

        /** @see MTextDocumentSyntaxHandler#handleInsertionPointStart(String, String) */
        @Override
        public void handleInsertionPointStart(String definition, String originalLine)
        {
            // Only in editor format; description resource keys are resolved.
            if( mEditorFormat )
            {
                InsertionPoint ip = mState.insertInsertionPoint(definition, originalLine);
                if( ip instanceof InsertionPointStart )
                {
                    InsertionPointStart insertionPointStart = (InsertionPointStart)ip;
                    String description = resolveResourceBundleString(insertionPointStart.getDescription());
                    ((InsertionPointStart)ip).setDescription(description);
                }
                unprotectCurrentForeach();
            }
        }
        /** unprotect the foreach command on the current line if handler is set */
        private void unprotectCurrentForeach()
        {
            // Marks the foreach command invalid so it is no longer protected.
            if( mProtectedForeachHandler != null )
            {
                CommandInline foreachContent = mProtectedForeachHandler.getForeachContent();
                if( foreachContent != null )
                    foreachContent.setInvalid(true);
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleInsertionPointEnd() */
        @Override
        public void handleInsertionPointEnd()
        {
            if( mEditorFormat )
                mState.insertInsertionPoint(null,null);
        }

        @Override
        public void handleSetContentStart(VariableName variableName)
        {
            // Nested set-content blocks are rejected.
            if (mState.isInsideSetContent())
                throw new InvalidCommandNestingException(MTextCommand.SETCONTENT, MTextCommand.SETCONTENT.getValue(), 
                        "Command to start setContent found but it was already started.",
                        Localizator.getMessage("INVALID_SETCONTENT_ALREADY_STARTED"));
            mState.startSetContent(variableName);
        }

        @Override
        public void handleSetContentEnd()
        {
            if (mState.isInsideSetContent())
                mState.endSetContent();
            else
                throw new InvalidCommandNestingException(MTextCommand.SETCONTENT, MTextCommand.SETCONTENT.getValue(), 
                        "Command to close a setContent found but there is no setContent  open.",
                        Localizator.getMessage("INVALID_SETCONTENT_NESTING"));
        }
      /**
       * Same lazy list creation as the outer addException.
       */
      private List<MTextFormatException> addException(List<MTextFormatException> list, MTextFormatException e)
      {
         if (list == null)
         {
            list = new ArrayList<MTextFormatException>();
         }
         list.add(e);
         return list;
      }

      /**
       * Container start creates a group, container end inserts the group as image, other types add
       * a component to the open group. Errors are collected and thrown after the field was
       * handled.
       */
      @Override
      public void handleFormField(FormFieldControlType type, Map<FormFieldProperty, Object> properties)
      {
         List<MTextFormatException> exceptions = null;

         if (FormFieldControlType.CONTAINER_START.equals(type))
         {
            // A new group is created regardless of any open one.
            mState.createFormFieldGroup(properties);
         }
         else
         {
            FormFieldGroup formFieldGroup = mState.getFormFieldGroup();
            // Without an open group the command is reported.
            if (formFieldGroup == null)
            {
               exceptions = addException(exceptions,
                     new MTextFormatException(
                           MTextFormattingErrorType.INVALID_COMMAND_NESTING,
                           "Form command without a corresponding form start (" + type
                                 + ")"));
            }
            else
            {
               if (FormFieldControlType.CONTAINER_END.equals(type))
               {
                  // Group position, anchor, wrap and breaking properties become image properties.
                  ImagePropertyMap props = new ImagePropertyMap();
                  props.setPosition(new Point(formFieldGroup.getX(), formFieldGroup.getY()));
                  props.setPositionRelativeX(formFieldGroup.isAnchorXRelative());
                  props.setVerticalAnchor(formFieldGroup.getVerticalAnchor());
                  props.put(ImageProperty.WRAP, formFieldGroup.getWrap());
                  props.put(ImageProperty.BOTTOM, formFieldGroup.getBottom());
                  props.put(ImageProperty.BREAK_BEFORE, formFieldGroup.getBreakBefore());
                  props.put(ImageProperty.BREAK_AFTER, formFieldGroup.getBreakAfter());
                  props.put(ImageProperty.BIND_NEXT, formFieldGroup.getBindNext());
                  props.put(ImageProperty.BIND_PREVIOUS, formFieldGroup.getBindPrevious());
                  props.put(ImageProperty.PREV_WIDOWS, formFieldGroup.getPrevWidows());
                  props.put(ImageProperty.SPACE_BEFORE_RESOLUTION, formFieldGroup.getSpaceBeforeResolution());
                  props.put(ImageProperty.SPACE_AFTER_RESOLUTION, formFieldGroup.getSpaceAfterResolution());
                  props.put(ImageProperty.MINIMUM_SPACE, formFieldGroup.getMinimumSpace());

                  // The group is reset before the image is inserted.
                  mState.resetFormFieldGroup();
                  mState.insertImage(new FormFieldImageData(mConfiguration.getFontManager(),
                        formFieldGroup), props, false);
               }
               else
               {
                  List<FormComponent> formFields = formFieldGroup
                        .getFormFieldComponents();

                  FormComponent currentFormField = null;

                  // Missing coordinates default to 0 and a missing name to an empty string.
                  int x = properties.get(FormFieldProperty.X) != null ? (Integer) properties.get(FormFieldProperty.X) : 0;
                  int y = properties.get(FormFieldProperty.Y) != null ? (Integer) properties.get(FormFieldProperty.Y) : 0;
                  String name = properties.get(FormFieldProperty.NAME) != null ? (String) properties.get(FormFieldProperty.NAME) : "";
                  String alternateName = (String) properties.get(FormFieldProperty.ALTERNATENAME);

                  Document document = mState.getDocument();
                  DataProviderManager dpm = document.getDataProviderManager();
                  int currentPosition = mState.getCurrentPosition();
                  AbstractDocumentPart parent = document.getPartAtPosition(currentPosition);

                  switch (type)
                  {
                     case TEXTFIELD:
                        currentFormField = new Textfield(x, y, name, mFormFieldCounter++);
                        Textfield textfield = (Textfield) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           textfield.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           textfield.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));
                        if (properties.get(FormFieldProperty.MULTILINE) != null)
                           textfield.setMultiline((Boolean) properties.get(FormFieldProperty.MULTILINE));
                        if (properties.get(FormFieldProperty.DONOTSCROLL) != null)
                           textfield.setDoNotScroll((Boolean) properties.get(FormFieldProperty.DONOTSCROLL));
                        if (properties.get(FormFieldProperty.MAXLENGTH) != null)
                           textfield.setMaxLength((Integer) properties.get(FormFieldProperty.MAXLENGTH));

                        // An editor value with a provider may replace the text.
                        String textValue = getFormFieldValue(textfield, FormFieldProperty.TEXT, properties, document, dpm, currentPosition, parent);
                        if (textValue != null)
                        {
                           // the text is kept even if too long; the error is reported after the field was added
                           if (textfield.getMaxLength() > 0 && textValue.length() > textfield.getMaxLength())
                           {
                              exceptions = addException(exceptions, new MTextFormatException(
                                    MTextFormattingErrorType.VALUE_OUT_OF_RANGE, "Defined maximum textfield length exceeded.",
                                    Localizator.formatMessage("TEXTFIELD_MAXLENGTH_EXCEEDED", textfield.getId())));
                           }
                           textfield.setText(textValue);
                        }

                        if (properties.get(FormFieldProperty.ALIGNMENT) != null)
                           textfield.setAlignment((AlignmentOption) properties.get(FormFieldProperty.ALIGNMENT));
                        if (properties.get(FormFieldProperty.FONT) != null)
                           textfield.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           textfield.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if (properties.get(FormFieldProperty.COMB) != null)
                           textfield
                                 .setComb((Boolean) properties.get(FormFieldProperty.COMB));
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           textfield.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case COMBOBOX:
                        currentFormField = new Combobox(x, y, name, mFormFieldCounter++);
                        Combobox combobox = (Combobox) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           combobox.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           combobox.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));

                        if (properties.get(FormFieldProperty.VALUES) != null)
                        {
                           // Values are split at ';' and special characters resolved with the
                           // local encoding.
                           String[] values = ((String) properties.get(FormFieldProperty.VALUES)).split(";");
                           for (int i = 0; i < values.length; i++)
                           {
                              values[i] = resolveSpecialChars(values[i], getConfiguration().getLocalEncoding());
                           }
                           combobox.setValues(values);
                        }

                        String comboExpression = getFormFieldValue(combobox, FormFieldProperty.DEFAULTVALUE, properties, document, dpm, currentPosition, parent);
                        if (comboExpression != null)
                           combobox.setDefaultValue(comboExpression);
                        if (properties.get(FormFieldProperty.EDITABLE) != null)
                           combobox.setEditable((Boolean) properties
                                 .get(FormFieldProperty.EDITABLE));
                        if (properties.get(FormFieldProperty.FONT) != null) {
                           combobox.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        }
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           combobox.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case CHECKBOX:
                        currentFormField = new Checkbox(x, y, name, mFormFieldCounter++);
                        Checkbox checkbox = (Checkbox) currentFormField;

                        if (properties.get(FormFieldProperty.SIZE) != null)
                           checkbox.setSize((Integer) properties.get(FormFieldProperty.SIZE));

                        Boolean checked = getFormFieldBooleanValue(FormFieldProperty.CHECKED, properties, document, dpm, currentPosition, parent);
                        if (checked != null)
                           checkbox.setChecked(checked);

                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           checkbox.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case RADIOBUTTON:
                        // Buttons without group use the default group.
                        String group = properties.get(FormFieldProperty.GROUP) != null ? (String) properties.get(FormFieldProperty.GROUP) : "default_group";
                        currentFormField = new RadioButton(x, y, name, group,
                              mFormFieldCounter++);
                        RadioButton radiobutton = (RadioButton) currentFormField;

                        if (properties.get(FormFieldProperty.SIZE) != null)
                           radiobutton.setSize((Integer) properties
                                 .get(FormFieldProperty.SIZE));

                        Boolean checkedRadio = getFormFieldBooleanValue(FormFieldProperty.CHECKED, properties, document, dpm, currentPosition, parent);
                        if (checkedRadio != null)
                           radiobutton.setChecked(checkedRadio);

                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           radiobutton.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case BUTTON:
                        currentFormField = new Button(x, y, name, mFormFieldCounter++);
                        Button button = (Button) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           button.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           button.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));

                        if (properties.get(FormFieldProperty.VALUE) != null)
                           button.setValue(resolveSpecialChars((String) properties.get(FormFieldProperty.VALUE), getConfiguration().getLocalEncoding()));

                        if (properties.get(FormFieldProperty.FONT) != null)
                           button.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           button.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if (properties.get(FormFieldProperty.ACTIVECOLOR) != null)
                           button.setActiveColor((Color) properties
                                 .get(FormFieldProperty.ACTIVECOLOR));
                        if (properties.get(FormFieldProperty.ACTIVEBACKGROUNDCOLOR) != null)
                           button.setActiveBackgroundColor((Color) properties.get(FormFieldProperty.ACTIVEBACKGROUNDCOLOR));
                        if (properties.get(FormFieldProperty.ACTIVEBORDERCOLOR) != null)
                           button.setActiveBorderColor((Color) properties.get(FormFieldProperty.ACTIVEBORDERCOLOR));
                        break;
                     case SIGNATURE:
                        currentFormField = new FormSignature(x, y, name,
                              mFormFieldCounter++);
                        FormSignature signature = (FormSignature) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           signature.setWidth((Integer) properties
                                 .get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           signature.setHeight((Integer) properties
                                 .get(FormFieldProperty.HEIGHT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           signature.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if(properties.get(FormFieldProperty.REASONS) != null)
                           signature.setReasons((String[]) properties.get(FormFieldProperty.REASONS));
                        if(properties.get(FormFieldProperty.REASONOPTIONAL) != null)
                           signature.setReasonOptional((Boolean) properties.get(FormFieldProperty.REASONOPTIONAL));
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           signature.setRequired((Boolean) properties.get(FormFieldProperty.REQUIRED));
                        if (properties.get(FormFieldProperty.FONT) != null)
                           signature.setFont((FontInformation) properties.get(FormFieldProperty.FONT));
                        break;
                     case RADIOGROUP:
                        // Radio groups are registered with the group, not as components.
                        FormFieldProperty.PrintRepresentation printRepresentation = 
                           (FormFieldProperty.PrintRepresentation) properties.get(FormFieldProperty.PRINTREPRESENTATION);
                        FormFieldProperty.PrintRepresentation interactiveRepresentation = 
                           (FormFieldProperty.PrintRepresentation) properties.get(FormFieldProperty.INTERACTIVEREPRESENTATION);
                        RadioGroup radioGroup = new RadioGroup((String) properties.get(FormFieldProperty.NAME), (String) properties.get(FormFieldProperty.ALTERNATENAME),
                              printRepresentation, interactiveRepresentation);
                        formFieldGroup.addRadioGroup(radioGroup);
                        break;
                     // An unexpected type fails hard.
                     default:
                        throw new IllegalStateException("Unknown form component " + type);
                  }

                  // Common properties apply to every component created above.
                  if (currentFormField != null)
                  {
                     if (alternateName != null)
                     {
                        currentFormField.setAlternateName(resolveSpecialChars(alternateName, getConfiguration().getLocalEncoding()));
                     }

                     if (properties.get(FormFieldProperty.COLOR) != null)
                     {
                        currentFormField.setColor((Color) properties.get(FormFieldProperty.COLOR));
                     }
                     if (properties.get(FormFieldProperty.BACKGROUNDCOLOR) != null)
                     {
                        currentFormField.setBackgroundColor((Color) properties.get(FormFieldProperty.BACKGROUNDCOLOR));
                     }
                     if (properties.get(FormFieldProperty.BORDERCOLOR) != null)
                     {
                        currentFormField.setBorderColor((Color) properties.get(FormFieldProperty.BORDERCOLOR));
                     }
                     if (properties.get(FormFieldProperty.PRINTABLE) != null)
                     {
                        currentFormField.setPrintable((Boolean) properties.get(FormFieldProperty.PRINTABLE));
                     }

                     // Each script event is attached to the document.
                     if (properties.get(FormFieldProperty.ONFOCUS) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_FOCUS, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONFOCUS).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONBLUR) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_BLUR, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONBLUR).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMODIFY) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MODIFY, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMODIFY).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONVALIDATE) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_VALIDATE, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONVALIDATE).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONFORMAT) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_FORMAT, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONFORMAT).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONCLICK) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_CLICK, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONCLICK).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMOUSEPRESSED) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MOUSE_PRESSED, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMOUSEPRESSED).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMOUSERELEASED) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MOUSE_RELEASED, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMOUSERELEASED).toString()));
                     }
                     if (properties.get(FormFieldProperty.HIDDEN) != null)
                     {
                        currentFormField.setHidden((Boolean) properties.get(FormFieldProperty.HIDDEN));
                     }
                     if (properties.get(FormFieldProperty.READONLY) != null)
                     {
                        currentFormField.setReadOnly((Boolean) properties.get(FormFieldProperty.READONLY));
                     }
                     if (properties.get(FormFieldProperty.EDITORVALUE) != null)
                     {
                        currentFormField.setEditorValue(resolveEditorValueProperty(properties));
                     }
                     if (properties.get(FormFieldProperty.APPLYCHANGES) != null)
                     {
                        currentFormField.setApplyChangesOption((ApplyChangesOption) properties.get(FormFieldProperty.APPLYCHANGES));
                     }

                     // Added to the group's component list in command order.
                     formFields.add(currentFormField);
                  }
               }
            }
         }
         // Collected errors are thrown after the field was added.
         if (exceptions != null)
         {
            if (exceptions.size() == 1)
            {
               throw exceptions.get(0);
            }
            throw new MultipleFormatExceptions(exceptions);
         }
      }

        /**
         * Starts from the property value with special characters resolved; an editor value naming
         * a provider may replace it and flag the component.
         */
        private String getFormFieldValue(FormComponent component, FormFieldProperty property, Map<FormFieldProperty, Object> properties, Document document, DataProviderManager dpm, int currentPosition, AbstractDocumentPart parent) {
            String expression = (String) properties.get(property);
            if (expression != null)
                expression = resolveSpecialChars(expression, DocumentContentBuilder.this.getConfiguration().getLocalEncoding());

            String editorValueProperty = resolveEditorValueProperty(properties);
            String providerValue = null;
            if (editorValueProperty != null) {
                DataProviderManager.ParseResult provider = dpm.parse(currentPosition, editorValueProperty, document.getCommands(), parent);
                providerValue = getProviderValue(provider, expression != null && expression.length() > 0, currentPosition, false);
                if (providerValue != null) {
                    expression = providerValue;
                    component.setUseEditorValue(true);
                }
            }

            return expression;
        }

        /**
         * A $ value containing further $ or * references is resolved after the first character.
         */
        protected String resolveEditorValueProperty(Map<FormFieldProperty, Object> properties) {
            String value = (String) properties.get(FormFieldProperty.EDITORVALUE);
            if (value != null && value.startsWith("$") && (value.indexOf('$', 1) > -1 || value.indexOf('*', 1) > -1)) {
                value = "$" + mState.resolveVariables(MTextCommand.FORMFIELD, value.substring(1));
            }
            return value;
        }

        /**
         * Boolean counterpart; a provider value is parsed with Boolean.valueOf.
         */
        private Boolean getFormFieldBooleanValue(FormFieldProperty property, Map<FormFieldProperty, Object> properties, Document document, DataProviderManager dpm, int currentPosition, AbstractDocumentPart parent) {
            Boolean expression = (Boolean) properties.get(property);

            String editorValueProperty = resolveEditorValueProperty(properties);
            String providerValue = null;
            if (editorValueProperty != null) {
                DataProviderManager.ParseResult provider = dpm.parse(currentPosition, editorValueProperty, document.getCommands(), parent);
                providerValue = getProviderValue(provider, expression != null, currentPosition, true);
                if (providerValue != null) {
                    expression = Boolean.valueOf(providerValue);
                }
            }

            return expression;
        }

        /**
         * Only data model node instances produce a value, and only when modified if modifiedOnly.
         */
        private String getProviderValue(DataProviderManager.ParseResult provider, boolean modifiedOnly, int documentPosition, boolean asBoolean) {
            String text = null;
            if (provider != null) {
                DataProvider dataProvider = provider.getProvider();
                boolean isDataModelNodeInstance = dataProvider instanceof DataModelNodeInstance;
                if (isDataModelNodeInstance) {
                    DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
                    if (!modifiedOnly || instance.getValueModified()) {
                        // Boolean nodes return their raw value when a boolean is requested.
                        if (asBoolean && DataModelNode.DataModelNodeDataType.BOOLEAN.equals(instance.getNode().getDataType())) {
                            return instance.getValue();
                        }
                        Document document = mState.getDocument();
                        int defaultEscapeOptions = document.getDefaultEscapeOptions();
                        DataProviderManager dpm = document.getDataProviderManager();
                        Locale currentLocale = mState.getCurrentLocale();
                        if (currentLocale == null)
                            currentLocale = document.getLocale();

                        text = instance.getFormattedValue(currentLocale, true, defaultEscapeOptions, mProvider, dpm);
                        // Script functions format the value themselves.
                        if ((provider.getProvider() instanceof ScriptDataProviderFunction)) {
                            text = ((ScriptDataProviderFunction) provider.getProvider()).getFormatedValue(getLocale(), mConfiguration, documentPosition);
                        }
                    }
                }
            }
            return text;
        }

        public TableStyles getCurrentTableStyles() {
            return mState.getTableState().getCurrentTableStyles();
        }

        public void setCurrentTableStyles(TableStyles currentTableStyles) {
            mState.getTableState().setCurrentTableStyles(currentTableStyles);
        }

        @Override
        public void handleNoteEnd() {
            // Variables in the note source are collected; read errors are ignored.
            if (mState.isInsideNoteDefinition()) {
                // determine all variables and dataproviders

                Set<String> checkedModels = new HashSet<String>();
                try {
                    String noteSourceLines = mState.getCurrentNote().getSourceLines();
                    checkHeaderContentVariables(checkedModels, new DocumentContent(".NOTE", new StringReader(noteSourceLines)), true);
                } catch (IOException ioe) {
                }

                mState.endNoteDefinition();
            } else {
                throw new InvalidCommandNestingException(MTextCommand.NOTE, MTextCommand.NOTE.getValue(), "Command to close a note defition found but there is no note definition open.", Localizator.getMessage("INVALID_NOTE_NESTING"));
            }
        }

        @Override
        public void handleNoteStart(NoteType type, String number, String id) {
            // The note is built before the nesting check, but only registered when no note is
            // open.
            Note note = new Note(type, number, id, mState.getCurrentParagraph(), mState.isInModel());
            if (mState.isInsideNoteDefinition()) {
                throw new InvalidCommandNestingException(MTextCommand.NOTE, MTextCommand.NOTE.getValue(), "Command to start note definition found but it was already started.", Localizator.getMessage("INVALID_NOTE_ALREADY_STARTED"));
            } else {
                mState.startNoteDefinition(note);
            }
        }

    }

    /**
     * Starts an included document. Only the outermost include inserts the include marks.
     */
    void startIncludedDocument(String documentName, String description, String includePassword) {
        if (mIncludeCounter == 0) {
            mState.setInIncludeDocument(true);
            mState.setInProtectedSection(true);
            int added = 0;
            int includeStart = currentPosition();
            added = mState.insertIncludeDocument(includeStart, mState.getCurrentFont(), documentName, description, includePassword);
            // The record is pushed even if no marks were added, so endIncludeDocument can pop
            // unconditionally.
            mMarkInfos.push(new MarkInfo(includeStart, added, null));
            if (added > 0) {
                mState.incCurrentPosition();
            }
        }
        mIncludeCounter++;
    }

    void endIncludeDocument() {
        // Only the outermost end replaces the end mark's font and closes protection.
        mIncludeCounter--;
        if (mIncludeCounter == 0) {
            FontData font = mState.getCurrentFont();
            MarkInfo markInfo = mMarkInfos.pop();
            int startMarkPosition = markInfo.getStartMarkPosition();
            int added = markInfo.getElementsAdded();
            if (font != null && added > 0) {
                // The end mark at the position is replaced when its font differs.
                Element e = mState.getElementAt(currentPosition());
                // Replace the IncludeEndMark by one with the current font if its font differs.
                if (e instanceof IncludeEndMark modelEnd) {
                    if (!font.equals(modelEnd.getFont())) {
                        e = mState.getElementAt(startMarkPosition);
                        if (e instanceof IncludeStartMark) {
                            Paragraph parent = (Paragraph)modelEnd.getParent();
                            IncludeEndMark newModelEnd = new IncludeEndMark(parent, mState.getCurrentFont());
                            parent.replaceElement(modelEnd, newModelEnd);
                        }
                    }
                }
                mState.incCurrentPosition();
            }
            mState.setInProtectedSection(false);
            mState.setInIncludeDocument(false);
        }
    }

    /**
     * Reads a line with the signature information and appends the signature.
     *
     * @param line with the signature definition
     */
    private void parseSignature(String line) {
        // The first token is the command; then type, login, date, time and user, missing ones
        // empty.
        StringTokenizer tok = new StringTokenizer(line, ";");
        tok.nextToken();// Command

        SignatureType type = SignatureType.LEFT;
        if (tok.hasMoreTokens()) {
            String s1 = tok.nextToken();
            if (s1.length() > 0) {
                type = SignatureType.fromMTextChar(s1.charAt(0));
            }
        }
        String login = tok.hasMoreTokens() ? tok.nextToken() : "";
        String date = tok.hasMoreTokens() ? tok.nextToken() : "";
        String time = tok.hasMoreTokens() ? tok.nextToken() : "";
        String user = tok.hasMoreTokens() ? tok.nextToken() : "";

        Signature signature = new Signature(login, user, date, time, type);
        mState.appendSignature(signature);
    }

    private boolean checkNeedForceNewParagraph() {
        // Decides whether a new paragraph is forced for tab or alignment commands.
        boolean forceNew = true;
        if (mState.isInModel()) {
            Paragraph paragraph = mState.getCurrentParagraph();
            // Only an explicit paragraph started before the current model, without model generated content there,
            // forces a new paragraph.
            if (paragraph.isExplicit() && paragraph.getStartOffset() < mState.getCurrentModelOffset()) {
                if (paragraph.isRangeModelGenerated(mState.getCurrentModelOffset())) {
                    forceNew = false;
                }
            } else {
                forceNew = false;
            }
        } else {
            // Outside models, model-aligned paragraphs force a new one when they have space after
            // or the state requires it.
            Paragraph paragraph = mState.getCurrentParagraph();
            if (Boolean.FALSE.equals(paragraph.getModelAligned())) {
                forceNew = false;
            } else {
                forceNew = paragraph.getSpaceAfter() > 0;
                if (!forceNew) {
                    forceNew = mState.verifyAutoCreateParagraph();
                }
            }
        }
        return forceNew;
    }

    private DocumentSection startMultipleColumns(int[] columnStarts) {
        // An open box of the current paragraph moves to the new section.
        CommandBox boxStart = null;
        mState.setNextTextInNewSection(0);
        DocumentSection currentSection = mState.getCurrentSection();
        if (currentSection.isTextFrame()) {
            throw new MTextFormatException(MTextFormattingErrorType.MULTICOLUMN_IN_TEXTFRAME, "Section with multiple columns cannot be used inside of a text frame.",
                    Localizator.getMessage("ERROR_MULTICOLS_NOT_IN_TEXTFRAME"));
        }
        // Content already present starts a new section.
        if (currentSection.getChildCount() > 0) {
            Paragraph para = mState.getCurrentParagraph();
            boxStart = para.getBoxStart();
            if (boxStart != null && para.getBoxEnd() == null) {
                para.setBoxStart(null);
            } else {
                boxStart = null;
            }
            if (currentSection.getChildCount() > 1 || para.containsAnyText(true)
                    || para.getTopLineDistance() != null) {
                mState.insertSectionBreak();
            }
        }
        mState.setColumnCount(columnStarts.length, columnStarts);
        mState.setCurrentColumn(0);
        // Ensure having a paragraph
        autoStartParagraph(ParagraphAlign.ALIGN_NONE,
                false, KeepIndents.NONE);

        mState.setWordWrap(false);
        DocumentSection section = mState.getCurrentSection();
        // A box moved from the paragraph gets a matching end in the section.
        if (boxStart != null) {
            section.setBoxStart(boxStart);
            section.setBoxEnd(new CommandBox(section, section.getElementFont(), CommandBox.BOX_END, null, null));
        }
        return section;
    }

    private TableCell getTableCell(int documentPosition) {
        return getTablePartAtPosition(documentPosition, TableCell.class);
    }

    private TableRow getTableRow(int documentPosition) {
        return getTablePartAtPosition(documentPosition, TableRow.class);
    }

    private Table getTable(int documentPosition) {
        return getTablePartAtPosition(documentPosition, Table.class);
    }

    /**
     * Walks up from the part at the position to the first part of the given class.
     */
    @SuppressWarnings("unchecked")
    private <T> T getTablePartAtPosition(int documentPosition, Class<T> partClass) {
        AbstractDocumentPart part = mState.getPartAtPosition(documentPosition);
        while (part != null) {
            if (partClass.isAssignableFrom(part.getClass())) {
                return (T) part;
            } else {
                part = part.getParent();
            }
        }

        return null;
    }

    /**
     * Line height from slot 0, or the default.
     */
    private int getLineSpacing() {
        return mState.getDefinedFont(0) == null ? Constants.DEFAULT_LINE_SPACING_TWIPS
                : mState.getDefinedFont(0).getLineSpacing();
    }

    void insertBlankLines(int blanklines) {
        FontData current = mState.getCurrentFont();
        int currentFontNr = mState.getCurrentFontNr();
        try {
            // Inside models blank lines use slot 0; the font is restored afterwards.
            if (mState.getDefinedFont(0) != null && mState.isInModel()) {
                mState.setCurrentFont(0, mState.getDefinedFont(0));
            }
            if (mState.getCurrentParagraph().containsAnyText(true)) {
                mState.insertLineBreak();
            }
            // Example: 3 lines insert a line break if needed, two blank lines with breaks, then a
            // blank with next text on a new line.
            for (int i = 0; i < blanklines - 1; i++) {
                mState.insertChar(' ');
                mState.insertLineBreak();
            }
            if (blanklines > 0) {
                mState.insertChar(' ');
                mState.setNextTextOnNewLine(true, null);
            }
        } finally {
            mState.setCurrentFont(currentFontNr, current);
        }
    }

    /**
     * Replaces tab tags by blanks; the number counts from the tag's position. Example: ab<5>c
     * gives ab and 3 blanks then c, since 5 - 2 = 3.
     */
    static String parseModelDescription(String description) {
        if (description == null) {
            description = "";
        }
        int pos = description.indexOf('<');
        if (pos < 0) {
            return description;
        }
        StringBuffer dsc = new StringBuffer(description.substring(0, pos));
        int state = 0;
        int leftIdx = pos;
        int iTab = 0;
        for (int i = pos; i < description.length(); i++) {
            char c = description.charAt(i);
            switch (state) {
            case 0:
                if (c == '<') {
                    state = 1;
                    leftIdx = i;
                } else {
                    dsc.append(c);
                }
                break;
            case 1:
                if (c >= '0' && c <= '9') {
                    iTab = c - '0';
                    state = 2;
                } else {
                    state = 0;
                    dsc.append('<');
                    i--;
                }
                break;
            case 2:
                if (c == '>') {
                    // At least one blank per tag.
                    int blanks = Math.max(1, iTab - leftIdx);
                    for (int j = 0; j < blanks; j++) {
                        dsc.append(" ");
                    }
                    state = 0;
                } else if (c >= '0' && c <= '9') {
                    iTab = 10 * iTab + c - '0';
                } else {
                    // Invalid tags are copied literally and the character re-read.
                    state = 0;
                    dsc.append(description.substring(leftIdx, i));
                    i--;
                }
                break;
            default:
            }
        }
        return dsc.toString();
    }

    protected int currentPosition() {
        return mState.getCurrentPosition();
    }

    protected void setCurrentPosition(int position) {
        mState.setCurrentPosition(position);
    }

    MTextDocumentReaderConfiguration getConfiguration() {
        return mConfiguration;
    }

    GlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }

    AbstractDocumentBuilderState getState() {
        return mState;
    }

    void setInsideHeaderFooter(boolean value) {
        mState.setInsideHeaderFooter(value);
    }

    boolean isInsideHeaderFooter() {
        return mState.isInsideHeaderFooter();
    }

    /**
     * The error is attached to the enclosing model start mark.
     */
    void handleModelError(ModelError modelError) {
        if (mState.isInModel()) {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark model) {
                model.addError(modelError);
            }
        }
    }

    public void checkBaseSet() throws MTextFormatException {
        if (!mState.isBaseSet()) {
            throw new MTextFormatException(MTextFormattingErrorType.NO_BASE_ERROR);
        }
    }

    public void endCurrentParagraph() {
        Paragraph currentParagraph = mState.getCurrentParagraph();
        mState.setNextTextInNewParagraph(currentParagraph.getAlign(),
                KeepIndents.BASIC);
    }

    /**
     * Sets type, title and singleton on the top-level model's start mark; static models insert a
     * section and send page events.
     */
    public void handleModel(MTextModelType modelType,
            MTextModelSingletonType singletonType, String title, boolean staticModel) {

        if (!mState.isInsideHeaderFooter()) {
            if (mState.isInTopLevelModel()) {
                mState.setModelType(modelType);

                int ofs = mState.getCurrentModelOffset();
                Element e = mState.getElementAt(ofs);
                if (e instanceof ModelStartMark model) {
                    if (mEditorFormat) {
                        title = resolveResourceBundleString(title);
                    }
                    model.setTitle(title);
                    model.setSingleton(singletonType);
                }
            }

            if (staticModel) {
                OCLHandlerWrapper oclHandlerWrapper = mCommandParser.getOclHandlerWrapper();

                if (oclHandlerWrapper != null) {
                    DocumentSection currentSection = mState.getCurrentSection();
                    int disablePosition;
                    if (currentSection.hasVisibleContent() || currentSection.hasVisibleAttachment()) {
                        // Disable page events from the current position
                        disablePosition = mState.getCurrentPosition();
                    } else {
                        // Disable page events from the start of the current section
                        disablePosition = currentSection.getStartOffset();
                    }
                    oclHandlerWrapper.setPageEventsDisabledFrom(disablePosition);
                }

                try {
                    // The first page is when no page break or static pages occurred yet.
                    boolean firstPage = mLastPageBreakPosition == 0 && !mHadStaticSectionPages;
                    Document document = mState.getDocument();
                    boolean containedText = document.containsText(mLastPageBreakPosition, document.getLength(),
                            3);
                    // A section break is appended when the static model does not start the first
                    // page or text exists.
                    if (!firstPage || containedText) {
                        appendLine(".SECTION BreakBefore=Page PageNumberStart=1 header=None footer=None watermark=None");
                    }
                    DocumentName modelResourceName = mState.getModelResourceName();

                    if (modelResourceName != null) {
                        int pageBreakPosition = mLastPageBreakPosition;
                        endCurrentParagraph();
                        String uri = StaticSection.createStaticModelUri(modelResourceName, mProvider);
                        mState.insertStaticModelMark(uri);
                        endCurrentParagraph();
                        if (oclHandlerWrapper != null) {
                            // The page break produced counts only before disabled page events.
                            boolean producedPageBreak = pageBreakPosition != mLastPageBreakPosition
                                    && mLastPageBreakPosition < oclHandlerWrapper.getPageEventsDisabledFrom();
                            DocumentView staticSectionView;
                            try {
                                staticSectionView = mStaticSectionViewProvider.getStaticSectionDocumentView(uri,
                                        firstPage);
                            } catch (FormatterException e) {
                                throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e);
                            }
                            oclHandlerWrapper.setPageEventsDisabledFrom(-1);
                            // A page end is sent when text exists without produced break.
                            if (!producedPageBreak && containedText) {
                                try {
                                    oclHandlerWrapper.pageEnded(mState.getCurrentPosition(), false);
                                    firstPage = false;
                                } catch (ExtensionException e) {
                                    throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                                            e.getMessage(), e.getLocalizedMessage(), e);
                                }
                            }
                            sendStaticSectionPageStart(oclHandlerWrapper, staticSectionView, firstPage);
                            sendStaticSectionPages(oclHandlerWrapper, staticSectionView);
                        }
                    }
                } finally {
                    // Page events are re-enabled whether or not the static section succeeded.
                    if (oclHandlerWrapper != null) {
                        oclHandlerWrapper.setPageEventsDisabledFrom(-1);
                    }
                }
            }
        }
        if (MTextModelType.PLAIN.equals(modelType)) {
            mState.pushFontState();
        }
    }

    /**
     * Sends a page start for the first section of the static view, except on the first page.
     */
    private void sendStaticSectionPageStart(OCLHandlerWrapper oclHandlerWrapper, DocumentView staticSectionView,
            boolean firstPage) {
        if (!firstPage) {
            // Call pageStarted initially, except for the first page
            oclHandlerWrapper.setPageEventsDisabledFrom(-1);
            if (staticSectionView.getChildCount() > 0) {
                View child = staticSectionView.getChild(0);
                if (child instanceof DocumentSectionView) {
                    DocumentSection firstSection = (DocumentSection)((DocumentSectionView)child).getElement();
                    try {
                        oclHandlerWrapper.pageStarted(firstSection);
                    } catch (ExtensionException e) {
                        throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE, e.getMessage(),
                                e.getLocalizedMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Each page break in the static view sends page end and page start events.
     */
    public void sendStaticSectionPages(final OCLHandlerWrapper oclHandlerWrapper, DocumentView staticSectionView) {

        try {
            staticSectionView.visit(new GenericViewVisitor() {
                @Override
                public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException {
                    try {
                        oclHandlerWrapper.pageEnded(mState.getCurrentPosition(), false);
                        // Go up in the hierarchy to determine the DocumentSection starting the page.
                        DocumentSection pageStartSection = null;
                        // The first non-overlayed section view above the break starts the page.
                        FormattedView parent = element.getParent();
                        while (parent != null) {
                            if (parent instanceof DocumentSectionView && !parent.isOverlayed()) {
                                pageStartSection = (DocumentSection)parent.getElement();
                                break;
                            }
                            parent = parent.getParent();
                        }
                        if (pageStartSection == null) {
                            oclHandlerWrapper.pageStarted(mState.getCurrentPosition(), false, null);
                        } else {
                            oclHandlerWrapper.pageStarted(pageStartSection);
                        }
                        mHadStaticSectionPages = true;
                    } catch (ExtensionException e) {
                        throw new ViewVisitorException(e);
                    }
                    return ViewVisitorResult.CONTINUE;
                }
            });
        } catch (ViewVisitorException e) {
            // The cause of a visitor exception is reported.
            Throwable cause;
            if (e.getCause() != null) {
                cause = e.getCause();
            } else {
                cause = e;
            }
            throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE, cause.getMessage(),
                    cause.getLocalizedMessage(), cause);
        }
    }
  
 /**
  * Font parser state for bullet fonts: tags act on a private font copy, defined fonts come from
  * the builder.
  */
 private static class BulletFontParserState extends AbstractFontParserState {
    private FontData mCurrentFont;
    private final FontParserState mBuilderState;

    BulletFontParserState(FontData pCurrentFont, FontParserState pBuilderState) {
      mCurrentFont = pCurrentFont;
      mBuilderState = pBuilderState;
    }
    
    /**
     * Byte tags are not decoded, so special characters yield nothing here.
     */
    public char[] bytesToChars(byte[] pBytes) throws UnsupportedEncodingException {
      // byte strings are not supported in bullet fonts
      return new char[0];
    }

    @Override
    public FontData getCurrentFont() {
      return mCurrentFont;
    }

    @Override
    public void setCurrentFont(int pFontNr, FontData pFont) {
      mCurrentFont = pFont;
    }

    @Override
    public FontData getDefinedFont(int pFontNr) {
      // delegate to builder state, e.g. to handle font reference
      return  mBuilderState.getDefinedFont(pFontNr);
    }

    @Override
    public void modifyCurrentFont(int pAttributesToSet, int pAttributesToClear) { 
      mCurrentFont = mCurrentFont.getModifiedStyle(pAttributesToSet, pAttributesToClear);
    }
  }

    /**
     * Records a start mark position, the number of elements added, and an auto-started paragraph.
     */
    private static class MarkInfo {
        /**
         * Updated when footer rows move the mark.
         */
        private int mStartMarkPosition;
        private final int mElementsAdded;
        private final Paragraph mAutoStartedParagraph;
        /**
         * Set when the end mark was moved into a table part.
         */
        private boolean mFixedModelEndMarkPosition = false;

        public MarkInfo(int startMarkPosition, int elementsAdded, Paragraph autoStartedParagraph) {
            mStartMarkPosition = startMarkPosition;
            mElementsAdded = elementsAdded;
            mAutoStartedParagraph = autoStartedParagraph;
        }

        int getStartMarkPosition() {
            return mStartMarkPosition;
        }

        void setStartMarkPosition(int startMarkPosition) {
            mStartMarkPosition = startMarkPosition;
        }

        int getElementsAdded() {
            return mElementsAdded;
        }

        Paragraph getAutoStartedParagraph() {
            return mAutoStartedParagraph;
        }

        /**
         * Gets the value whether the position of the model end mark is already fixed (true) or not (false).
         */
        public boolean isFixedModelEndMarkPosition() {
            return mFixedModelEndMarkPosition;
        }

        /**
         * Fixates the position of the model end mark.
         */
        public void setFixedModelEndMarkPosition(boolean fixModelEndMarkPosition) {
            mFixedModelEndMarkPosition = fixModelEndMarkPosition;
        }
    }

    boolean isInsideTableHeader() {
        return getTableHeaderFooterStack().isInsideTableHeader();
    }

    boolean isInsideTableFooter() {
        return getTableHeaderFooterStack().isInsideTableFooter();
    }

    /**
     * Each header or footer that is not none is scanned for variables and data providers.
     */
    public <T extends AbstractPageHeader> void checkHeaderVariables(List<T> headers) {
        if (headers != null) {
            for (T header : headers) {
                if (header.isNone())
                    continue;

                Set<String> checkedModels = new HashSet<String>();
                DocumentContent content = mHeaderContentProvider.getHeaderContent(header);
                checkHeaderContentVariables(checkedModels, content, false);
            }
        }
    }

    /**
     * Recurses into models named in the content, each resource once; read errors become format
     * exceptions.
     */
    private void checkHeaderContentVariables(Set<String> checkedModels, DocumentContent content, boolean throwExceptionWhenNunericVariable) {
        checkedModels.add(content.getResourceName());
        try {
            String line;
            while ((line = content.readLine()) != null) {
                mState.addHeaderVariables(EditSet.resolveVariableNames(line, throwExceptionWhenNunericVariable));
                mState.addHeaderDataProviders(EditSet.resolveRootDataProviderNames(line));
                DocumentContent innerModelContent = mHeaderContentProvider.getModelContent(line);
                if (innerModelContent != null && !checkedModels.contains(innerModelContent.getResourceName())) {
                    checkHeaderContentVariables(checkedModels, innerModelContent, false);
                }
            }
        } catch (IOException e) {
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    void setHeaderContentProvider(HeaderContentProvider headerContentProvider) {
        this.mHeaderContentProvider = headerContentProvider;
    }

    public void setConditionInfoProvider(ConditionInfoProvider conditionInfoProvider) {
        this.mConditionInfoProvider = conditionInfoProvider;
    }

    public ConditionInfoProvider getConditionInfoProvider() {
        return mConditionInfoProvider;
    }

    public boolean isProtectForeach() {
        return mProtectForeach;
    }

    protected String resolveResourceBundleString(String label) {
        return mState.resolveResourceBundleString(label);
    }

    public TableBuildingState getInsideTable() {
        return mState.getTableState().getInsideTable();
    }

    public void setInsideTable(DocumentContentBuilder.TableBuildingState insideTable) {
        mState.getTableState().setInsideTable(insideTable);
    }

    public void setProcessingTableHeaderFooter(boolean processingTableHeaderFooter) {
        mProcessingTableHeaderFooter = processingTableHeaderFooter;
    }

    public boolean isProcessingTableHeaderFooter() {
        return mProcessingTableHeaderFooter;
    }

    public void checkLastInvisibleParagraph() {
        mState.checkLastInvisibleParagraph();
    }

    public boolean isInsideNoteDefinition() {
        return mState.isInsideNoteDefinition();
    }

    void setLastPageBreakPosition(int lastPageBreakPosition) {
        this.mLastPageBreakPosition = lastPageBreakPosition;
    }

    void setProtectedForeachHandler(ProtectedForeachHandler protectedForeachHandler) {
        this.mProtectedForeachHandler = protectedForeachHandler;
    }

    public TableHeaderFooterStack getTableHeaderFooterStack() {
        return mState.getTableHeaderFooterStack();
    }

}
