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

public class DocumentContentBuilder {

    interface ProtectedForeachHandler {
	public CommandInline getForeachContent();
    }
    
    /**
     * Interface for classes that provide access to the document content to be
     * used as table header or footer.
     */
    interface HeaderContentProvider {
	public DocumentContent getHeaderContent(AbstractPageHeader pageHeader)
	        throws MTextFormatException;

	public DocumentContent getModelContent(String name);

	public void checkTableHeaderCreated(Table table);

	public void checkTableFooterCreated(Table table);
	
	public void processHeaderContent(DocumentContent content) throws IOException;

    }


    public static final String EMPTY_STRING = "";

    public static final int NEXT_SECTION_NONE = 0;

    public static final int NEXT_SECTION_NORMAL = 1;

    public static final int NEXT_SECTION_RESTORE = 2;

    /**
     * Error messages for table/figure handling.
     */
    private static final String ERROR_TABLE_CONTENT_OUTSIDE_CELL = "Content in tables is only allowed in the scope of a cell.";

    private boolean mInsideTableExtra;

    private int mFormFieldCounter;


    /**
     * Each state pairs the section class being built with the class its children must have, e.g.
     * TABLE builds a Table of TableRow children and CELL a TableCell holding any document part.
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

    private enum HadChars {
	NONE, BLANK, CHARS
    }

    public static boolean STRICT_TABLE_MODE = false;

    /**
     * Configuration parameters.
     */
    private GlobalSettings mGlobalSettings;

    private MTextDocumentReaderConfiguration mConfiguration;

    /**
     * Variables for parser state and functionality.
     */
    private AbstractDocumentBuilderState mState;

    /**
     * The MText command handler and parser.
     */
    private final CommandHandler mCommandHandler = new CommandHandler();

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

    private final Stack<MarkInfo> mMarkInfos = new Stack<MarkInfo>();

    /**
     * Whether the document is built in editor format. This is initially true.
     */
    private boolean mEditorFormat = true;

    /**
     * Indicates whether we should set first/last pages for table headers.
     */
    private boolean mTableHeaderFooterOnFirstLastPage;

    private boolean mHadVisibleContent;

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

    private ProtectedForeachHandler mProtectedForeachHandler;

    private boolean mProtectForeach;


    /**
     * The currently used resource provider.
     */
    private IResourceProvider mProvider;

    private int mIncludeCounter;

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
	mConfiguration = configuration;
	// The delegate is set before the state is built, so the state gets the configuration already
	// linked to the document's own configuration.
	mConfiguration.setConfigurationDelegate(result.getMTextConfiguration());
	mState = new DocumentBuilderState(mConfiguration, mProvider, result,
		editorFormat);
	mState.setResolveModels(configuration.isResolveModels());

	mState.setCurrentFont(0, configuration.getNonProportionalFont());
	mGlobalSettings = aGlobalSettings;

	mState.setCurrentPosition(0);
	mStartModelDepth = 0;
	mCommandParser.setOclHandlerWrapper(oclHandlerWrapper);
	mEditorFormat = editorFormat;
	mState.setEditorFormat(mEditorFormat);

	// mState is read on every call, so the context follows the builder as it enters and leaves
	// models. finishLoading removes this provider again.
	result.setPropertyValueContextProvider(new PropertyValueContextProvider() {

	    @Override
	    public PropertyValueContext getContext() {
		return mState.isInModel() ? MODEL_CONTEXT : DOCUMENT_CONTEXT;
	    }
	});
    }

    void finishLoading() {
	// The cast holds because initLoading always creates a DocumentBuilderState. Calling
	// finishLoading before initLoading fails on the null state.
	mState.getCurrentParagraph();
	((DocumentBuilderState)mState).getDocument().setPropertyValueContextProvider(
	        null);
    }

    void startMleMode() {
	mState.insertProOnOff(true, null);
	mState.setMleMode(true);
    }

    void protectForeach(boolean value) {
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
	mCurrentLine = line;
	// An empty line is text, never a command. Inside table extra all text lines are dropped.
	// Checking the length first keeps charAt(0) from throwing, and a null line throws
	// NullPointerException here.
	if (line.length() == 0) {
	    if (!mInsideTableExtra) {
		parseTextLine(line, preprocessResult);
	    }
	} else {
	    char c = line.charAt(0);
	    // Lines starting with '.' are commands even inside table extra, where parseCommand filters
	    // them.
	    if (c == '.') {
		parseCommand(line);
	    } else {
		if (!mInsideTableExtra) {
		    parseTextLine(line, preprocessResult);
		}
	    }
	}
	// Always true. Failures surface as MTextFormatException.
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
	int cmd = MTextCommand.getCommandId(line);
	// inside table extra only the JEdInf command is handled
	if (mInsideTableExtra) {
	    // Both the id and the exact prefix must match. Id 23 lines with another prefix are dropped
	    // as well.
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
	// Throws before any state change, so a stray close leaves the state untouched.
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
	// For example 'c' gives ('c' - 'a') + 10 = 12.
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
	// The caller's pos points at nextChar, the first hex digit. Every failed check returns
	// originalPos so the caller can write the '<' as plain text. "<Ann>" needs exactly two hex
	// digits and "<Annnn>" exactly four.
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
	    boolean unicode = true;
	    if (c3 == '>') {
		// character code < 256
		unicode = false;
	    } else {
		if (!(isHexChar(c3))) {
		    return (originalPos);
		}
	    }
	    // Steps past c3 to the fourth digit in the unicode case, and past the closing '>' in the
	    // codepage case.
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
	// Only 'A' or 'a' followed by a hex digit qualifies, e.g. "<A4" but not "<G4" or "<AG".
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
	private final String mLocalEncoding;

	private final StringBuilder mString;

	/**
	 * Appends into the builder it is given. resolveSpecialChars passes its own result builder, so
	 * decoded chars land in line order.
	 */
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
	// An empty line is returned as the same instance.
	int len = line.length();
	int pos = 0;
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
		// A '<' in one of the last two positions cannot start a special char, so the rest is
		// copied unchanged.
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
		    // On success parseSpecialChar has already appended the decoded char to result through
		    // state.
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
	    // A rejected '<' is copied and scanning resumes at the next character, so "<AZ>" is copied
	    // unchanged.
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

	// Reset first so that every early return reports an unknown attribute.
	parseFontResult[0] = PARSE_ATTRIBUTE_UNKNOWN;
	final int len = line.length();
	// position must point at the '<', which is skipped without a check. At least three characters
	// ('<', the attribute letter and the next char) are needed, otherwise the position comes back
	// unchanged.
	int pos = position;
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
	    // Lowercase letters also register the bit for clearing at word end, so the attribute
	    // covers one word. The uppercase form keeps it until changed, e.g. "<u>" and "<U>" both
	    // set bit 4.
	    case 'u':
		state.setWordEndClearAttr(4);
		state.modifyCurrentFont(4, 0);
		break;
	    case 't':
	    case 'T':
		// On a superscript font "<t>" takes only the (0, 64) branch and registers no letter-end
		// clear. Otherwise bit 32 is set and a lowercase 't' clears it after one letter. 'h'
		// mirrors this with 64 and 32 swapped.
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
		// A single digit from 1 to 9 is an inline tab at that column, e.g. "<5>". "<0>" is
		// rejected as unknown.
		if ((attrChar > '0') && (attrChar <= '9')) {
		    int tabPos = Constants.mtextToTwipsX(attrChar - '0', true);

		    // With a null set the markup is still consumed and reported as a tab, only no tab is
		    // stored.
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
		// The word-end flag is set and the markup consumed even when font fontNr is not defined
		// and the current font stays as it is. Lowercase 'f' resets the font at word end.
		state.setWordEndResetFont(attrChar == 'f');
		pos++; // omit closing '>'
		parseFontResult[0] = PARSE_ATTRIBUTE_FONT;
		return (pos);
	    }
	} else if ((attrChar >= '0') && (attrChar <= '9')) {
	    // position number or inline tab
	    int tabPos = -1;
	    // "<3 " gives a tab at column 3. The space is not consumed and stays for the caller.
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

		// "<12>" gives 0 * 100 + 1 * 10 + 2 = 12 and "<123>" gives 1 * 100 + 2 * 10 + 3 = 123. A
		// value of 0, as in "<00>", leaves tabPos at -1, which rejects the markup.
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
	    // The result is HEXCHAR only when the sequence was consumed. Otherwise the position comes
	    // back unchanged.
	    if (pos != position) {
		parseFontResult[0] = PARSE_ATTRIBUTE_HEXCHAR;
	    }
	    return (pos);
	} else if (attrChar == 'n' || attrChar == 'N') {
	    // check for <nc>
	    if ((c == 'c') || (c == 'C')) {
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
			// The position advances past "<nc>" in any letter case, but parseFontResult[0] stays
			// PARSE_ATTRIBUTE_UNKNOWN, so callers have to compare the returned position with the
			// one they passed.
			state.insertNoCaseCorrection();
			return pos;
		    }
		}
		return position;
	    } else {
		// Any 'n' tag other than "<nc" is tried as a note tag.
		return checkNoteTag(state, position, line, parseFontResult);
	    }
	} else if ((attrChar == 'i' || attrChar == 'I') && c == ' ') {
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
	    // The name runs to the next apostrophe. The closing apostrophe must be followed by '>', so
	    // a line that ends right after it is rejected.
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
		// "<i 'name'>" sets italic (bit 128) like "<i>"/"<I>" and adds a bookmark only for a
		// non-empty name.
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
	    // Only "<img" reaches the image check. Any other 'i' tag falls through to the style check
	    // below.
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

	// Everything not handled above is tried as a link tag for 'l'/'L' and as a style tag
	// otherwise.
	if ((attrChar == 'l') || (attrChar == 'L')) {
	    return checkHyperlinkTag(state, position, line, parseFontResult);
	} else {
	    return checkStyleTag(state, position, line, parseFontResult);
	}
    }

}
