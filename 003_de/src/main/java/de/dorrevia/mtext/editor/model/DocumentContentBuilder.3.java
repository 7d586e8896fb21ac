package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Builder of M-Text content of a Document.
 */
public class DocumentContentBuilder {

    // Kind of characters found in a text line.
    private enum HadChars {
        NONE,
        BLANK,
        CHARS;
    }

    // Global M-Text settings.
    private GlobalSettings mGlobalSettings;

    // Current state.
    private AbstractDocumentBuilderState mState;

    // Support class for command parsing
    private final CommandHandler mCommandHandler = new CommandHandler();
    
    // Current line to build (only valid while parsing the line, for diagnostics only).
    private String mCurrentLine;

    // True if the current text line ends with a blank.
    private boolean mLineEndsWithBlank = false;

    // If true, some special formatting aspects are applied like for M-Texts in the M-Text editor.
    private boolean mEditorFormat = true;

    /**
     * Inserts a text line and does some post-processing necessary for most of the text lines.
     *
     * @param line              Text line to insert.
     * @param preprocessResult  used for working with variables. All variables in line that have
     *                          been resolved by the preprocessor are in this result.
     */
    void parseTextLine(String line, PreprocessLineResult preprocessResult) {

        // Only non-empty lines must lie inside a table cell.
        if (line.length() > 0) {
            mCommandHandler.checkInContentOrCell(MTextCommand.UNKNOWN,
                    "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
        }

        // A missing preprocess result is treated as one with no resolved variables.
        if (preprocessResult == null) {
            preprocessResult = new PreprocessLineResult();
        }

        checkNextSectionNeeded();
        checkInParagraph();

        if (mState.isNextTextInNewParagraph()) {

            autoStartParagraph(mState.getNextTextAlign(), false, mState.getNextTextKeepMargins());
            mState.setNeedPrependBlank(false);
        }

        Paragraph currentParagraph = mState.getCurrentParagraph();

        // The starting variable is recorded only once, from the first line that gives the
        // paragraph one.
        if (currentParagraph.getStartsWithVariable() == null) {
            currentParagraph.setStartsWithVariable(preprocessResult.getStartsWithVariable());
        }

        CaseCorrectionType caseCorrection = null;
        if (mState.isResolvingModel()) {
            // A case correction is only looked up for a paragraph that has no text yet.
            if (!currentParagraph.containsAnyText(true)) {
                caseCorrection = findCaseCorrection(currentParagraph);
            }
        }

        // The line break is only inserted between text. No blank is prepended after a break.
        if (mState.isNextTextOnNewLine() && currentParagraph.containsAnyText(true)) {
            mState.insertLineBreak();
            mState.setNeedPrependBlank(false);
        }

        List<MTextFormatException> exceptions = null;

        int[] parseAttrResult = null;

        int i = 0;
        int len = line.length();
        StringBuffer text = new StringBuffer();
        StringBuffer ignoredText = null;
        StringBuffer normalText = text;
        HadChars hadChars = HadChars.NONE;
        int currentPosition = mState.getCurrentPosition();
        int tabCount = 0;
        
        mState.resetLineBreakInserted();
        TreeSet lineInlineTabs = null;
        boolean changedLineSpacing;

        // Special line spacing starts enabled only in a model or outside editor format. Any parsed
        // attribute or '\n' turns it off for this line.
        changedLineSpacing = mState.isInModel() || !mEditorFormat;
        int paragraphTabCount = currentParagraph.getTabStopCount();

        mLineEndsWithBlank = false;
        FontData lineStartFont = mState.getCurrentFont();
        boolean lineEndsWithVariable = false;

        // Process all characters in text line
        while (i < len) {

        	lineEndsWithVariable = false;
            // The scratch buffer is cleared on each character, so ignored text never accumulates
            // across positions.
            if (ignoredText != null && ignoredText.length() > 0) {
                ignoredText.setLength(0);
            }

            char c = line.charAt(i);
            // With word wrap off, a blank that directly follows a blank already buffered in text
            // becomes a non-breaking blank ('^'). Runs of blanks therefore keep their width
            // instead of collapsing at a line break.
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

                if (parseAttrResult == null) {
                    parseAttrResult = new int[1];
                    lineInlineTabs = new TreeSet();
                }

                int next;
                try {
                    next = parseFontAttribute(mState, line, i, text,
                            mState.getInlineTabs(), lineInlineTabs, parseAttrResult);
                    // A line break inserted by an attribute starts a new line, so tab stops are
                    // counted from the first again.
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
                    exceptions = addException(exceptions, e1);
                    next = i;
                } catch (MTextFormatException e) {
                    exceptions = addException(exceptions, e);
                    next = i;
                }

                // A result equal to i means the attribute could not be parsed. The error is
                // collected rather than thrown, so the rest of the line is still built, and
                // everything collected is thrown together at the end.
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
                    if (parseAttrResult[0] == 2 || parseAttrResult[0] == 3 
                        || parseAttrResult[0] == 7)
                    {
                    	hadChars = HadChars.CHARS;
                    }
                    // next already points past the attribute, so continue skips the ++i at the
                    // loop end.
                    i = next;
                    continue;
                }

                break;

            case '\n':

                // Insert any text up to the line end character.
                mState.insertString(normalText);
                mState.insertSpecialChar(c);
    
                changedLineSpacing = false;
                hadChars = HadChars.CHARS;
                break;
                
            case '*':
            case '$':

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

                StringBuilder varName = new StringBuilder();
                StringBuilder varIndex = new StringBuilder();
                StringBuilder varDefault = new StringBuilder();
                try {

                    if (c == '*') {
                        next = EditSet.resolveVariableName(line, i, varName, varIndex, varDefault);
                        // A variable the preprocessor already resolved is treated as unrecognized,
                        // so its '*' is kept as a literal character.
                        if (preprocessResult.isResolved() &&
                            !preprocessResult.isUnresolvedVariable(varName.toString())) {
                            
                            // Variable already resolved by the preprocessor, no need to create
                            // it as dynamic variable.
                            next = i;
                        }
                    } else {
                        DataProviderManager.ParseResult providerResult;
                        
                        providerResult = mState.parseProviderName(line, i + 1);
                        // A data provider reference becomes a dynamic variable only when the
                        // preprocessor did not resolve the line.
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

                    // i is moved past the variable here and the loop continues, so no ++i follows.
                    // The variable text is never copied into the buffer.
                    i = next;
                    VariableName var = c == '*'
                    ? VariableName.newVariableName(varName.toString(), varIndex.toString())
                    : VariableName.newDataProviderName(varName.toString());
                    String resolveVariable = mState.resolveVariable(var);

                    // A non-empty value decides the blank handling. If it ends in a blank, the
                    // next line needs no separating blank; otherwise the line counts as ending in
                    // a variable. An empty value inherits the pending-blank state.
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

                    	lineEndsWithVariable = mState.isNeedPrependBlank();
                    }

                    mState.insertString(text);

                    String predefinedValue = varDefault.length() == 0 ? null : varDefault.toString();
                    if (predefinedValue == null) {
                        predefinedValue = CommandList.getSystemDelayedVariableDefault(var);
                    }
                    mState.insertVariable(var, predefinedValue);
                    continue;

                } catch (InvalidVariableNameException e) {

                    hadChars = HadChars.CHARS;
                    appendChar(text, c, text == normalText, lineStartFont);
                    break;
                }

            case '_':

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
    	            	// Doubled underscores never produce a hyphenation mark. The first of the
    	            	// pair sees the next '_' here, and the second sees the previous '_' in the
    	            	// buffer, so both are inserted as plain characters.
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
	            		
		            	// A '_' as the last character of the line inserts no mark. It only makes
		            	// the line count as ending in a blank, which suppresses the separating
		            	// blank before the next line.
		            	if (i < len - 1) {
		
		            		checkPrependBlank(text, '_', lineStartFont);
	
		            		if (HyphenationMarkType.HYPHENATION_FORBID.equals(type)) {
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

                // Leading separators mark the line as blank-only, not as having characters. They
                // do not downgrade a line that already has characters.
                if (hadChars == HadChars.NONE) {

                    hadChars = HadChars.BLANK;
                }

                // Each separator switches back to the real buffer. Text after an ignored tab is
                // only diverted until the next tab.
                text = normalText;
                if (mState.isNewStyleParagraph()
                        && (c != ';' || paragraphTabCount > tabCount)
                    || paragraphTabCount > 0 && !mState.isWordWrap()) {

                    mState.setNeedPrependBlank(false);
                    mState.closeWordFontAttributes(text);
                    
                    if (!(mState.isInModel() || mState.isInsideXON())
                            || tabCount < paragraphTabCount || c != ';') {

                        // A tab whose matching tab stop is INVALID is written into a scratch
                        // buffer. It is dropped, and tabCount still advances so later tabs map to
                        // the right stops.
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
                mState.setNeedPrependBlank(false);
                text.append(' ');
                mLineEndsWithBlank = true;
                break;

            case '^':

                // Process incoming character
                if (hadChars == HadChars.NONE) {

                    hadChars = HadChars.BLANK;
                }

                checkPrependBlank(text, c, lineStartFont);
                mState.insertString(normalText);
                mState.closeWordFontAttributes(normalText);
                // A non-breaking blank is only inserted while writing to the real buffer, never
                // into ignored text.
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

        text = normalText;
        boolean blankInserted = false;

        if (HadChars.NONE == hadChars && mState.isWordWrap()) {

            Paragraph par = currentParagraph;

            // Only a blank line that follows text in the same unbroken paragraph turns the
            // previous line into a paragraph of its own.
            if (!par.endsWithLineBreak() && par.containsNonBlankText()) {

                // A blank line after at least one line of paragraph. Now
                // convert the previous text line of this paragraph to a paragraph of
                // its own and set SPACE_AFTER to the height of the text line. If within model,
                // use blank line height instead of text line height.

                // Feature is not valid for model aligned paragraphs outside the model.
                if (!Boolean.TRUE.equals(par.getModelAligned()) || mState.isInModel()) {

                    FontData emptyLineFont = mState.getDefinedFont(0);
                    int lineSpacing = emptyLineFont == null
                    ? Constants.DEFAULT_LINE_SPACING_TWIPS
                    : emptyLineFont.getLineSpacing();

                    boolean containsAnyText = currentParagraph.containsNonBlankText();
                    boolean maySetSpaceAfter = !mState.isFirstModelParagraph()
                        && !mState.isSpaceAfterFromSpc()
                        && mState.isInModel() == currentParagraph.isModelAligned();
                    if (!(containsAnyText
                        || mState.isNextTextInNewParagraphFromEmptyLine() && currentParagraph.isLoaded())
                        || !maySetSpaceAfter)
                    {

                        applyBlankLineSpace(1, currentParagraph, containsAnyText);

                    } else {

                        // One blank line adds one line spacing to the existing space after. For
                        // example, a spacing of 240 on top of 120 gives 360.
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
                    // Trailing blanks are trimmed from the buffer. For example, "ab  " becomes
                    // "ab".
                    for (int j = text.length() - 1; j >= 0  && text.charAt(j) == ' '; --j) {

                        text.setLength(j);
                    }
                } else { 

                    // Create new model aligned paragraph for next text.
                    mState.autoStartParagraph(null, true, KeepIndents.BASIC, Integer.MIN_VALUE, Integer.MIN_VALUE);
                    mState.setNextTextInNewParagraph(par.getAlign(), KeepIndents.BASIC, true);
                }
            }
        }

        // Lines without characters, and lines that produced blank-line spacing, are reported as
        // empty lines at the position saved before parsing.
        if (HadChars.CHARS != hadChars || blankInserted) {

            // Emptyline
            mState.emptyLinePassed(currentPosition);
        }

        // The next line gets a separating blank unless this line already ends in one. A line
        // ending in a variable still gets one, because its value ends in a non-blank.
        if (!blankInserted
                && (mState.isWordWrap() || HadChars.NONE == hadChars)
                && (!mLineEndsWithBlank || lineEndsWithVariable)) {

            // Separate the text of the next line by a blank.
            mState.setNeedPrependBlank(true);
        }

        // A line of only blanks leaves an otherwise blank paragraph marked as not loaded.
        if (!blankInserted && HadChars.NONE == hadChars
                && !currentParagraph.containsNonBlankText()) {

            // Just inserted blanks -> Mark that this
            // paragraph hasn't been really loaded so far.
            currentParagraph.setLoaded(false);
        }

        // Insert trailing text characters that didn't occur because no character
        // followed.
        mState.insertString(text, false, changedLineSpacing && HadChars.NONE == hadChars);
        mState.closeWordFontAttributes(text);
        // The case correction is determined before any text of the line is inserted and applied
        // only afterwards, because it needs the paragraph to have been empty at the start.
        applyCaseCorrection(currentParagraph, caseCorrection);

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

        // Collected errors are thrown only after the whole line has been inserted.
        rethrowExceptions(exceptions);
    }

    /**
     * This only reports an error in strict mode, and only if the '$' is followed by a character
     * that can continue a name. Otherwise the list is returned unchanged.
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

    private void applyBlankLineSpace(int blanklines,
            Paragraph currentParagraph, boolean containsAnyText) {

        if (containsAnyText && blanklines > 0) {

            // For example, 2 blank lines at a spacing of 240 with a pending SPACE_BEFORE of 100
            // give 580.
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
     * A single error is thrown as it is; several are wrapped together. A null list throws nothing.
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
     * Copies characters up to the next ';' into result and returns the position after it, or len
     * when no ';' follows. For example, "a;b" from 0 yields "a" and 2, then "b" and 3. Past the
     * end, result is empty, so missing parameters read as empty strings.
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
     * Reads the bullet parameters in a fixed order of ';'-separated fields. Only the first field
     * and the one after the size are skipped.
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
                // Only the first character of the field counts. An empty or unknown value keeps
                // BOX.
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
            // 12 stays when the size is empty or not a number; only a parsed value goes through
            // mgrafToTwips.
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
        	StringTokenizer strTok = new StringTokenizer(strBulletColor, "/");
        	int countTokens = strTok.countTokens();
        	try {
        	    // Exactly four '/'-separated values are read as CMYK. Any other count is read as
        	    // RGB from the first three, and fewer than three ends parsing through the
        	    // NoSuchElementException handler.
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

            if (align.length() > 0) {
        	parseCommand(align);
            }

            // parse indent of first line
            position = nextModelParameter(line, position, param);
            // An empty or non-numeric indent only logs a message and leaves INDENT_FIRST unset.
            try {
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

        // Whatever properties were collected are applied, even after parsing stopped early.
        mState.setCurrentParagraphProperties(props);
    }
}
