/*
 * Tokenizes one command line with a cursor: a reset call sets the command, the original line, the
 * text to scan and a start position, and each next*Param reader then takes one token from mPos
 * onward. Every reader puts its text in the shared mParam buffer, records where the token started
 * in mPrevious and counts it in mParamCount. The font, unit, border, color, link-style and
 * variable parsers are built from these readers and from peeking helpers such as nextChar and
 * isNextParamInteger. Errors are built by the invalidParameter, missingApos and similar factories,
 * using the command, the original line and an offset from getLastTokenOffset. Each read overwrites
 * mPrevious, mParam and sometimes mPreviousLeftEqToken, so an error must be built before the next
 * read or its offset and subcommand context will describe the wrong token.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.Map;

public class CommandParameterParser
{
    /**
     * Only space and tab are blanks here, while getLastTokenOffset skips spaces only, so a tab
     * before a token is still part of the reported offset.
     */
    private boolean isBlank(char ch)
    {
        return ch == ' ' || ch == '\t';
    }

    /**
     * Moves mPos past blanks as a side effect, so a mere check still moves the cursor. It returns
     * whether any non-blank character remains.
     */
    boolean hasMore()
    {
        while (mPos < mLineLen)
        {
            if (!isBlank(mLine.charAt(mPos)))
                break;
            mPos++;
        }

        return mPos < mLineLen;
    }

    /**
     * Does not skip blanks, so trailing spaces still count as remaining input.
     */
    boolean hasMoreNoBlankSkip()
    {
        return mPos < mLineLen;
    }

    /**
     * Peeks without consuming: cursor, token start and count are saved, and the finally block
     * restores all three on every path, including the returns inside the try. mParam is not
     * restored, so previousParam afterwards gives the peeked token.
     */
    boolean isNextParamInteger()
    {
        int pos = mPos;
        int previous = mPrevious;
        int paramCount = mParamCount;

        try
        {
            String token = nextParam(false);
            if (token.length() != 0)
            {
                char firstChar = token.charAt(0);
                // Only tokens that start with '+', '-' or a digit are tried. For example "12"
                // gives true, while "1.5", "bold" and "*x" give false.
                if (firstChar == '+' || firstChar == '-' || Character.isDigit(firstChar))
                {
                    // The parsed value is discarded and the parse only validates. A value outside
                    // the int range throws NumberFormatException and so gives false.
                    Integer.parseInt(token);
                    return true;
                }
            }
        }
        catch (MTextFormatException e)
        {
            return false;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        finally
        {
            mPos = pos;
            mPrevious = previous;
            mParamCount = paramCount;
        }

        return false;
    }

    /**
     * Adds style bits from every remaining token of fontParamParser until hasMore finds nothing
     * left. A token is first compared case-insensitively with the full keywords, chosen by its
     * first letter, and otherwise read letter by letter as short codes. Keyword values: bold 1,
     * italic 2, underline 4, reverse 8, subscript 0x20, superscript 0x40, bookmark 0x80, strikeout
     * 0x100, hidden 0x400, disablelinebreaks 0x800. For example "bold underline" gives 1 + 4 = 5.
     */
    private int parseFontStyle(String line, int fontParamOffset, CommandParameterParser fontParamParser)
    {
        int fontStyle = 0;

        while (fontParamParser.hasMore())
        {
            String arg = fontParamParser.nextParam(false);
            if (arg.length() > 0)
            {
                // Set when the whole token matched a keyword. If it is still false, the token goes
                // to the short-code loop below, so "bo" fails there on the letter 'b'.
                boolean keyWord = false;
                switch (arg.charAt(0))
                {
                case 'B':
                case 'b':
                    if (PARAM_BOLD.equalsIgnoreCase(arg))
                    {
                        fontStyle++;
                        keyWord = true;
                    }
                    else if (PARAM_BOOKMARK.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x80;
                        keyWord = true;
                    }
                    break;
                case 'I':
                case 'i':
                    if (PARAM_ITALIC.equalsIgnoreCase(arg))
                    {
                        fontStyle += 2;
                        keyWord = true;
                    }
                    break;
                case 'U':
                case 'u':
                    if (PARAM_UNDERLINE.equalsIgnoreCase(arg))
                    {
                        fontStyle += 4;
                        keyWord = true;
                    }
                    break;
                case 'R':
                case 'r':
                    if (PARAM_REVERSE.equalsIgnoreCase(arg))
                    {
                        fontStyle += 8;
                        keyWord = true;
                    }
                    break;
                case 'S':
                case 's':
                    if (PARAM_SUBSCRIPT.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x20;
                        keyWord = true;
                    }
                    else if (PARAM_SUPERSCRIPT.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x40;
                        keyWord = true;
                    }
                    else if (PARAM_STRIKEOUT.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x100;
                        keyWord = true;
                    }
                    break;
                case 'H':
                case 'h':
                    if (PARAM_HIDDEN.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x400;
                        keyWord = true;
                    }
                    break;
                case 'D':
                case 'd':
                    if (PARAM_DISABLE_LINEBREAKS.equalsIgnoreCase(arg))
                    {
                        fontStyle += 0x800;
                        keyWord = true;
                    }
                    break;
                }

                if (!keyWord)
                {
                    for (int i = 0; i < arg.length(); i++)
                    {
                        char styleCh = arg.charAt(i);
                        switch (styleCh)
                        {
                        case 'F':
                        case 'f':
                            fontStyle++;
                            break;
                        case 'K':
                        case 'k':
                            fontStyle += 2;
                            break;
                        case 'U':
                        case 'u':
                            fontStyle += 4;
                            break;
                        case 'R':
                        case 'r':
                            fontStyle += 8;
                            break;
                        case 'T':
                        case 't':
                            fontStyle += 0x20;
                            break;
                        case 'H':
                        case 'h':
                            fontStyle += 0x40;
                            break;
                        case 'I':
                        case 'i':
                            fontStyle += 0x80;
                            break;
                        case 'C':
                        case 'c':
                            fontStyle += 0x100;
                            break;
                        case 'P':
                        case 'p':
                            fontStyle += 0x800;
                            break;
                        default:
                            // Any other letter rejects the whole token and lists the long keywords
                            // as expected. The position adds the token's start within the
                            // sub-parser's text to the offset passed in, which maps it back onto
                            // the full line.
                            throw invalidParameter(fontParamParser.getCommand(), line, arg, fontParamOffset + fontParamParser.getLastTokenOffset(), new String[] { PARAM_BOLD, PARAM_ITALIC, PARAM_SUBSCRIPT, PARAM_SUPERSCRIPT, PARAM_STRIKEOUT,
                                    PARAM_REVERSE, PARAM_UNDERLINE, PARAM_BOOKMARK, PARAM_DISABLE_LINEBREAKS });
                        }
                    }
                }
            }
        }

        return fontStyle;
    }

    /**
     * Parses "name size [lineSpacing] styles..." with a separate sub-parser over expr that starts
     * at fontParamOffset + 1, so this parser's cursor is not moved. The name is required and may
     * be quoted. It is then replaced by its alias from fontNameAliases if one exists, and the name
     * as written is kept as the third FontInformation argument.
     */
    FontInformation parseFontInformation(String line, String expr, int expressionOffset, int fontParamOffset, boolean allowsLineSpacing, Map<String, String> fontNameAliases)
    {
        // Removes a single closing bracket of the surrounding expression so that it does not stick
        // to the last style token.
        if (expr.endsWith(")"))
            expr = expr.substring(0, expr.length() - 1);

        CommandParameterParser fontParamParser = new CommandParameterParser();
        // The sub-parser gets this parser's command and original line, so errors it raises report
        // against the full command line.
        fontParamParser.reset(getCommand(), getOriginalLine(), expr, fontParamOffset + 1);

        String fontName = fontParamParser.nextAposParam(true);

        // Note: If allowsLineSpacing == true then a star may mean font size equals zero (= no change).
        double pointSize;
        // When line spacing is allowed and the name contains '*', a next token that is not an
        // integer means no size was given, and the size becomes 0. For example "*f bold" gives
        // size 0 and style bold, while "*f 10 bold" reads 10 as the size.
        if (allowsLineSpacing && fontName.indexOf('*') >= 0 && !fontParamParser.isNextParamInteger())
        {
            pointSize = 0;
        }
        else
        {
            pointSize = fontParamParser.nextNumericParam(0, true);
        }

        int lineSpacing = 0;
        // Line spacing is read only when the next token is an integer. For example "Arial 10 bold"
        // leaves it at 0 and passes "bold" on to the style parser.
        if (fontParamParser.isNextParamInteger())
        {
            lineSpacing = Constants.mtextLineSpacingToTwips(fontParamParser.nextIntParam(0, false));
        }

        int fontStyle = parseFontStyle(line, expressionOffset, fontParamParser);

        // A null map or a name that is not in it falls back to the name as written.
        String twipsFontName = fontNameAliases != null ? fontNameAliases.get(fontName) : null;
        if (twipsFontName == null)
        {
            twipsFontName = fontName;
        }

        FontInformation fontInfo = new FontInformation(twipsFontName, twipsFontName, fontName, pointSize, null, null, fontStyle, lineSpacing, 0, null, null, false);

        return fontInfo;
    }

    /**
     * Required form of the reader below. Unboxing is safe because with required true the result is
     * never null: the read either throws or yields a value.
     */
    int parseUnitValue(String line, String parameterName) throws MTextFormatException
    {
        return parseUnitValue(line, parameterName, true);
    }

    Integer parseUnitValue(String line, String parameterName, boolean required) throws MTextFormatException
    {
        // Captured before the value is read, so the offset is that of the previously read token,
        // which is where the error places parameterName.
        int ofs = getLastTokenOffset();
        String value = nextAposParam(required);
        // An absent optional value gives null rather than 0, so callers can tell a missing value
        // from a zero one.
        if (!required && value.length() == 0)
        {
            return null;
        }
        else
        {
            return parseUnitValue(line, parameterName, ofs, value, Constants.MTextUnit.MGRAF);
        }
    }

    /**
     * Converts with Constants.unitToTwips, using defaultUnits when the text gives none, and
     * truncates the result to int. Text that fails to parse is an error unless it contains '*' or
     * '$', in which case it yields 0. This is the same tolerance the numeric readers give to
     * variable references.
     */
    int parseUnitValue(String line, String parameterName, int ofs, String value, Constants.MTextUnit defaultUnits)
    {
        try
        {
            return (int) Constants.unitToTwips(value, defaultUnits);
        }
        catch (NumberFormatException e)
        {
            if (value.indexOf("*") <= -1 && value.indexOf("$") <= -1)
            {
                throw invalidParameter(getCommand(), line, parameterName, ofs, ParserToken.create(ParserTokenType.UNIT_VALUE));
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Reads either a bare optional inset or a bracketed group "(inset type width color)", where
     * the inset is always read first. For the bare form only the inset is set. For the group every
     * part may be empty, and the closing ')' is required and consumed.
     */
    Border parseBorder(String originalLine) throws MTextFormatException
    {
        boolean multiple = false;
        if (nextChar() == '(')
        {
            skip();
            multiple = true;
        }
        Integer inset = parseUnitValue(originalLine, "inset", false);

        if (!multiple)
        {
            return Border.getBorder(null, null, null, inset);
        }
        else
        {
            // If the group ends right after the type, as in "(2 1)", the ')' is part of the token.
            // It is stripped, and unreadRightBracket moves the cursor back onto it so the final
            // bracket check still finds it.
            String param = nextParam(false);
            Border.BorderType type = null;
            Integer width = null;
            Color rgb = null;
            boolean typeSet = false;

            if (param.endsWith(")"))
            {
                param = param.substring(0, param.length() - 1);
                unreadRightBracket();
            }

            if (param.length() > 0)
            {
                // A token starting with a digit is looked up as a numeric id, and anything else by
                // name. A digit-led token that is not an int leaves type null with typeSet true,
                // which fails at the type check below.
                if (Character.isDigit(param.charAt(0)))
                {
                    try
                    {
                        type = Border.BorderType.fromId(Integer.parseInt(param));
                    }
                    catch (NumberFormatException e)
                    {
                        type = null;
                    }
                }
                else
                {
                    type = Border.BorderType.fromName(param);
                }
                typeSet = true;
            }
            // -1 is the "absent" marker and becomes null, so an explicit width of -1 is also
            // treated as absent.
            width = nextIntParam(-1, false, true);
            width = (width == -1) ? null : width;

            try
            {
                // With leftBracket true the color reader stops before the group's ')' without
                // consuming it, which leaves it for the explicit check that follows. An empty
                // color gives null.
                rgb = parseColor(getCommand(), originalLine, true);
            }
            catch (MTextFormatException e)
            {
                // Consumes the group's closing bracket before rethrowing, so a caller that
                // recovers continues after the border group.
                if (nextChar() == ')')
                    skip();

                throw e;
            }

            if (nextChar() != ')')
                throw invalidParameter(getCommand(), originalLine, nextParam(false), getLastTokenOffset(), ")");

            skip();

            // Checked only after the bracket is consumed. The offset then belongs to the last
            // token read, not necessarily to the type token.
            if (typeSet && type == null)
                throw invalidParameter(getCommand(), originalLine, param, getLastTokenOffset(), Border.BorderType.getNames());

            return Border.getBorder(width, type, rgb, inset);
        }
    }

    Color parseColor(MTextCommand command, String originalLine, boolean leftBracket) throws MTextFormatException
    {
        return parseColor(command, originalLine, leftBracket, false, true);
    }

    /**
     * Reads the color text and gives null for an empty value or "default", which means no explicit
     * color. In bracket mode the reader does not split on spaces or commas at depth 1, so a
     * digit-led list such as "255,0,0" is read whole and wrapped as "Color(255,0,0)" before
     * Color.parse.
     */
    Color parseColor(MTextCommand command, String originalLine, boolean leftBracket, boolean multiple, boolean required) throws MTextFormatException
    {
        String color;
        try
        {
            color = nextParamToRightBracket(leftBracket, multiple, false);
        }
        catch (InvalidParameterValueException e)
        {
            throw invalidParameter(command, originalLine, e.getParameter(), getLastTokenOffset(), ParserTokenType.COLOR);
        }
        if (color.length() == 0 || DEFAULT_COLOR_NAME.equals(color))
            return null;

        if (leftBracket)
        {
            // charAt(0) is safe because the empty case has already returned.
            if (Character.isDigit(color.charAt(0)))
            {
                color = "Color(" + color + ")";
            }
        }

        try
        {
            Color rgb = Color.parse(color);
            return rgb;
        }
        catch (IllegalArgumentException e)
        {
            throw invalidParameter(command, originalLine, color, getLastTokenOffset(), ParserTokenType.COLOR);
        }
    }

    /**
     * These factories only build the exception, and callers throw it. The invalidToken,
     * missingEquals and missingApos forms report mPos, which is the cursor after the token,
     * whereas invalidParameter callers pass getLastTokenOffset, which is the token start.
     */
    final MTextFormatException invalidToken(MTextCommand command, String commandLine, String foundToken, String[] expectedTokens, int position)
    {
        return new InvalidTokenException(command, foundToken, expectedTokens, position, commandLine);
    }

    protected final MTextFormatException missingEquals(MTextCommand command, String commandLine, String found, int position)
    {
        return new InvalidTokenException(command, found, "=", position, commandLine);
    }

    /**
     * mParamCount has already been increased by the failed read, so the error names the position
     * of the parameter that was missing.
     */
    MTextFormatException missingParameter()
    {
        return MTextDocumentSyntaxParser.missingParameter(mCommand, mOriginalLine, mParamCount);
    }

    MTextFormatException invalidToken(String foundToken, String[] expectedTokens)
    {
        return invalidToken(mCommand, mOriginalLine, foundToken, expectedTokens, mPos);
    }

    MTextFormatException missingEquals(String token)
    {
        return missingEquals(mCommand, mOriginalLine, token, mPos);
    }

    protected final MTextFormatException missingApos(MTextCommand command, String commandLine, int position)
    {
        return new MissingAposException(command, position, commandLine);
    }

    MTextFormatException missingApos()
    {
        return missingApos(mCommand, mOriginalLine, mPos);
    }

    /**
     * checkSubCommand is evaluated when the exception is built, so the subcommand context is
     * whatever the most recent reads left behind.
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String expectedKeyword)
    {
        return new InvalidParameterValueException(command, parameter, checkSubCommand(), position, commandLine, ParserToken.createKeyword(new String[] { expectedKeyword }));
    }

    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String[] expectedKeywords)
    {
        return new InvalidParameterValueException(command, parameter, checkSubCommand(), position, commandLine, ParserToken.createKeyword(expectedKeywords));
    }

    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken)
    {
        return new InvalidParameterValueException(command, parameter, checkSubCommand(), position, commandLine, expectedToken);
    }

    /**
     * gets the parent command token when it is a subcommand.
     * A subcommand parameter may look like "Line (Up = 0.02", "Update = Cognos ")", "PointSize = 8"
     */
    public String checkSubCommand()
    {
        // Gives "left=value" only when a left-of-equals token is stored and the last read token is
        // non-empty and different. For example, after nextEqDelimitedParam read "PointSize" and
        // nextParam read "8", the result is "PointSize=8". Right after the left token is read both
        // are equal, so the result is null.
        String leftToken = previousLeftEqToken();
        String value = previousParam();
        if ((leftToken != null) && value.length() > 0)
        {
            if (!leftToken.equals(value))
            {
                return previousLeftEqToken() + "=" + value;
            }
        }

        return null;
    }

    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserTokenType expectedToken)
    {
        return new InvalidParameterValueException(command, parameter, checkSubCommand(), position, commandLine, ParserToken.create(expectedToken));
    }

    /**
     * Unlike the other overloads, this one takes its message from e and does not add subcommand
     * context.
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken, Exception e)
    {
        return new InvalidParameterValueException(MTextFormattingErrorType.INVALID_PARAMETER_VALUE, command, parameter, position, e.getMessage(), e.getLocalizedMessage(), commandLine,
                expectedToken);
    }

    /**
     * Reads a token that may be quoted. EditSet.extractNextParameterApos returns the new position
     * and fills mParam. Required is judged by whether the cursor moved, not by the text length as
     * nextParam does. A missing closing quote is reported at the current cursor.
     */
    String nextAposParam(boolean required) throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        int prevPos = mPos;
        mPrevious = mPos;
        try
        {
            mPos = EditSet.extractNextParameterApos(mLine, mPos, true, mParam);
        }
        catch (EditSet.MissingAposException e)
        {
            throw missingApos();
        }

        if (required && prevPos == mPos)
            throw missingParameter();

        return mParam.toString();
    }

    char currentChar()
    {
        // Does not skip blanks, and returns 0 at or past the end of the line.
        return mPos >= mLineLen ? 0 : mLine.charAt(mPos);
    }

    char nextChar()
    {
        // Calling hasMore moves the cursor onto the next non-blank character, so this is not a
        // pure peek. A result of 0 means the end of the line.
        hasMore(); //make sure blanks are skipped
        return mPos >= mLineLen ? 0 : mLine.charAt(mPos);
    }

    char prevChar()
    {
        // Returns 0 only at the start of the line or past its end, so at mPos == mLineLen it
        // returns the last character. It is used to check that the previous read consumed an '='.
        return mPos > mLineLen || mPos == 0 ? 0 : mLine.charAt(mPos - 1);
    }

    /**
     * No bounds check. Callers skip only after nextChar has shown the character that is being
     * passed over.
     */
    void skip()
    {
        mPos++;
    }

    void skip(int numChars)
    {
        mPos += numChars;
    }

    /**
     * Discards a right-hand value. In the bracketed branch depth starts at 0 and the matching ')'
     * is consumed, so "(a b) next" leaves the cursor after ")". Anything else is dropped as one
     * possibly quoted token.
     */
    void skipRightEqPart()
    {
        if (nextChar() == '(')
        {
            nextParamToRightBracket(false, false, false);
        }
        else
        {
            nextAposParam(false);
        }
    }

    int nextIntParam(int defaultValue, boolean required) throws MTextFormatException
    {
        return nextIntParam(defaultValue, required, false);
    }

    /**
     * A "px" suffix gives abstract pixels: X when legacyUnit is a column offset or width, Y
     * otherwise. For example "12px" with ColsWidth gives 12 AbstractPixelsX. A plain number keeps
     * legacyUnit. An empty optional value gives null, and unlike the other numeric readers '*' is
     * not tolerated.
     */
    DialogUnitValue nextDialogUnitParam(boolean required, DialogUnitValue.DialogUnit legacyUnit) throws MTextFormatException
    {
        String val = nextParam(required);
        if (val.length() > 0)
        {
            DialogUnitValue.DialogUnit unit;
            int value;
            if (val.endsWith("px"))
            {
                if (DialogUnitValue.DialogUnit.ColsOffset.equals(legacyUnit) || DialogUnitValue.DialogUnit.ColsWidth.equals(legacyUnit))
                    unit = DialogUnitValue.DialogUnit.AbstractPixelsX;
                else
                    unit = DialogUnitValue.DialogUnit.AbstractPixelsY;

                String pixelValue = val.substring(0, val.length() - 2);
                try
                {
                    value = Integer.parseInt(pixelValue);
                }
                catch (NumberFormatException e)
                {
                    throw MTextDocumentSyntaxParser.invalidNumericParameter(mCommand, mOriginalLine, pixelValue, getLastTokenOffset());
                }
            }
            else
            {
                unit = legacyUnit;
                try
                {
                    value = Integer.parseInt(val);
                }
                catch (NumberFormatException e)
                {
                    throw MTextDocumentSyntaxParser.invalidNumericParameter(mCommand, mOriginalLine, val, getLastTokenOffset());
                }
            }

            return new DialogUnitValue(value, unit);
        }

        return null;
    }

    /**
     * Gives defaultValue for an empty token, or for a non-numeric token that contains '*', and
     * throws for any other non-integer. With rightBracketAllowed a token such as "3)" gives 3, and
     * the cursor is moved back onto the ')' for the caller.
     */
    int nextIntParam(int defaultValue, boolean required, boolean rightBracketAllowed) throws MTextFormatException
    {
        String val = nextParam(required);
        if (rightBracketAllowed && val.endsWith(")"))
        {
            val = val.substring(0, val.length() - 1);
            unreadRightBracket();
        }
        int result = defaultValue;
        if (val.length() > 0)
        {
            try
            {
                result = Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                //do not throw exception if a variable was used as parameter
                if (val.indexOf('*') > -1)
                {
                    return defaultValue;
                }
                else
                {
                    throw MTextDocumentSyntaxParser.invalidNumericParameter(mCommand, mOriginalLine, val, getLastTokenOffset());
                }
            }
        }
        return result;
    }

    /**
     * Precondition: a ')' lies behind the cursor, as it does right after a token ending in ')' was
     * read. The loop has no lower bound.
     */
    void unreadRightBracket()
    {
        do
        {
            skip(-1);
        }
        while (currentChar() != ')');
    }

    /**
     * Accepts "1"/"0" exactly and t/true/y/yes or f/false/n/no in any case. The switch on the
     * first character only narrows the comparisons, so "10" or "tru" falls through to the '*'
     * check and then to an error. A non-matching token with '*' gives defaultValue.
     */
    boolean nextBooleanParam(boolean defaultValue, boolean required) throws MTextFormatException
    {
        String val = nextParam(required);
        if (val.length() > 0)
        {
            switch (val.charAt(0))
            {
            case '1':
                if ("1".equals(val))
                    return true;
                break;
            case '0':
                if ("0".equals(val))
                    return false;
                break;
            case 'T':
            case 't':
                if ("t".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val))
                    return true;
                break;
            case 'Y':
            case 'y':
                if ("y".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val))
                    return true;
                break;
            case 'F':
            case 'f':
                if ("f".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val))
                    return false;
                break;
            case 'N':
            case 'n':
                if ("n".equalsIgnoreCase(val) || "no".equalsIgnoreCase(val))
                    return false;
                break;
            }

            //do not throw exception if a variable was used as parameter
            if (val.indexOf('*') > -1)
            {
                return defaultValue;
            }
            else
            {
                throw invalidParameter(mCommand, mOriginalLine, val, getLastTokenOffset(), new String[] { "0", "1", "true", "false" });
            }
        }
        return defaultValue;
    }

    /**
     * Parses with Double.parseDouble, so "8.5" gives 8.5. The empty and '*' rules are the same as
     * in nextIntParam.
     */
    double nextNumericParam(double defaultValue, boolean required) throws MTextFormatException
    {
        String val = nextParam(required);
        double result = defaultValue;
        if (val.length() > 0)
        {
            try
            {
                result = Double.parseDouble(val);
            }
            catch (NumberFormatException e)
            {
                //do not throw exception if a variable was used as parameter
                if (val.indexOf('*') > -1)
                {
                    return defaultValue;
                }
                else
                {
                    throw MTextDocumentSyntaxParser.invalidNumericParameter(mCommand, mOriginalLine, val, getLastTokenOffset());
                }
            }
        }

        return result;
    }

    /**
     * Accepts a name of two or three characters whose characters after the first are all digits. A
     * two-character name is padded to three by inserting '0' after the first character, so "c5"
     * becomes "c05". No index is read.
     */
    VariableName nextNumericTargetVariable() throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        mPrevious = mPos;
        try
        {
            mPos = EditSet.extractTargetVariable(mLine, mPos, mParam, null);
        }
        catch (InvalidVariableNameException ex)
        {
            throw new InvalidCommandVariableException(mCommand, ex.getVariableName(), getLastTokenOffset(), mOriginalLine);
        }

        if (mParam.length() < 2 || mParam.length() > 3)
            throw invalidParameter(mCommand, mOriginalLine, mParam.toString(), getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);

        for (int i = 1; i < mParam.length(); i++)
        {
            char c = mParam.charAt(i);
            if (c < '0' || c > '9')
                throw invalidParameter(mCommand, mOriginalLine, mParam.toString(), getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }

        if (mParam.length() == 2)
            mParam.insert(1, '0');

        return VariableName.newVariableName(mParam.toString(), "");
    }

    String nextParamToRightBracket(boolean leftBracket) throws MTextFormatException
    {
        return nextParamToRightBracket(leftBracket, false, true);
    }

    /**
     * Scans character by character, tracking bracket depth and an open quote. With leftBracket the
     * caller has already consumed '(', so depth starts at 1 and the matching ')' is left unread.
     * Without it, depth starts at 0 and a ')' closing a group opened here is consumed together
     * with the group. A space or comma ends the token at depth 0, or at depth 1 when split is set,
     * which lets split return one list item per call. The text is taken from mLine between
     * mPrevious and the stop point.
     */
    String nextParamToRightBracket(boolean leftBracket, boolean split, boolean required) throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        mPrevious = mPos;

        int bracketCounter = leftBracket ? 1 : 0;
        // True when the closing bracket belongs to this token and is consumed. False when it must
        // stay for the caller.
        boolean rightBracket = !leftBracket;
        boolean loop = true;
        char appos = 0;

        while (loop && mPos < mLineLen)
        {
            char ch = mLine.charAt(mPos);
            mPos++;
            switch (ch)
            {
            case ' ':
            case ',':
                if (appos == 0 && (bracketCounter == 0 || (bracketCounter == 1 && split)))
                {
                    // mPos - 1 leaves out the delimiter, and the cursor stays just after it.
                    mParam.append(mLine.substring(mPrevious, mPos - 1));
                    loop = false;
                }
                break;
            case '(':
                if (appos == 0)
                    bracketCounter++;
                break;
            case ')':
                if (appos == 0)
                {
                    if (bracketCounter == 1)
                    {
                        if (!rightBracket)
                        {
                            // Steps back so that the caller's ')' stays unread. For example, with
                            // leftBracket the input "a b)" gives "a b" and leaves the cursor on
                            // ')'.
                            mPos--;
                        }
                        mParam.append(mLine.substring(mPrevious, mPos));
                        loop = false;
                    }
                    bracketCounter--;
                }
                break;
            case '"':
            case '\'':
                // Quotes have meaning only in split mode at depth 1. Anywhere else they are
                // ordinary characters.
                if (!split || bracketCounter != 1)
                    break;
                // A quote opens only as the first character of the token, and mPrevious++ removes
                // the opening quote from the text.
                if (mPos == mPrevious + 1 && appos == 0)
                {
                    appos = ch;
                    mPrevious++;
                }
                else if (appos != 0)
                {
                    // At a closing quote the next character decides what happens. A space or comma
                    // ends the token and is consumed, so "'x y', z)" gives "x y" with the cursor
                    // after the comma. A ')' ends the token and is left for the caller in bracket
                    // mode. Any other character closes the quote and scanning goes on.
                    if (mPos < mLine.length())
                    {
                        char nextLineChar = mLine.charAt(mPos);
                        mPos++;
                        switch (nextLineChar)
                        {
                        case ' ':
                        case ',':
                            mParam.append(mLine.substring(mPrevious, mPos - 2));
                            loop = false;
                            break;
                        case ')':
                            mParam.append(mLine.substring(mPrevious, mPos - 2));
                            if (!rightBracket)
                                mPos--;
                            loop = false;
                            break;
                        }
                        appos = 0;
                    }
                    else
                    {
                        // A closing quote at the very end of the line ends the token, with that
                        // quote left out.
                        mParam.append(mLine.substring(mPrevious, mPos - 1));
                        loop = false;
                    }
                }
            }
        }

        // Without leftBracket, reaching the end of the line takes everything scanned as the token.
        // With leftBracket, a group that never closes leaves the token empty.
        if (!leftBracket && mPos > mPrevious && mParam.length() == 0)
        {
            mParam.append(mLine.substring(mPrevious, mPos));
        }

        // An empty result is an error only when required and not split. In split mode an empty
        // item is returned for the caller to handle.
        if (mParam.length() == 0 && required && !split)
            throw invalidParameter(mCommand, mOriginalLine, mParam.toString(), getLastTokenOffset(), ")");

        return mParam.toString();
    }

    /**
     * Required here means non-empty text. mParamCount grows even when the read fails.
     */
    String nextParam(boolean required) throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        mPrevious = mPos;
        mPos = EditSet.extractNextParameter(mLine, mPos, true, mParam);

        if (required && mParam.length() == 0)
            throw missingParameter();

        return mParam.toString();
    }

    /**
     * Must follow directly after the read whose delimiter should have been '=', because it only
     * looks at the character before the cursor.
     */
    void checkPassedEqualSign(String found) throws MTextFormatException
    {
        if (prevChar() != '=')
            throw missingEquals(found);
    }

    /**
     * Reads the left side of "name = value". When enforced, a non-empty token must have consumed
     * '=' as its delimiter. The token is stored for checkSubCommand even when it is empty.
     */
    String nextEqDelimitedParam(boolean required, boolean enforceEqualSign) throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        mPrevious = mPos;
        mPos = EditSet.extractNextEqDelimitedParameter(mLine, mPos, true, mParam);

        boolean empty = mParam.length() == 0;
        if (required && empty)
            throw missingParameter();

        if (!empty && enforceEqualSign && prevChar() != '=')
            throw missingEquals(mParam.toString());

        mPreviousLeftEqToken = mParam.toString();

        return mParam.toString();
    }

    /**
     * The name and any index are collected separately. A delayed-variable error is marked with the
     * extra true flag. If nothing was extracted, the cursor is restored and the plain token is
     * read again so that the error quotes the text found there.
     */
    VariableName nextTargetVariable() throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        StringBuilder index = new StringBuilder();
        mPrevious = mPos;
        try
        {
            mPos = EditSet.extractTargetVariable(mLine, mPos, mParam, index);
        }
        catch (DelayedVariableNotAllowedException ex)
        {
            throw new InvalidCommandVariableException(mCommand, ex.getVariableName(), getLastTokenOffset(), mOriginalLine, true);
        }
        catch (InvalidVariableNameException ex)
        {
            throw new InvalidCommandVariableException(mCommand, ex.getVariableName(), getLastTokenOffset(), mOriginalLine);
        }

        if (mParam.length() == 0)
        {
            mPos = mPrevious;
            throw new InvalidCommandVariableException(mCommand, nextParam(false), getLastTokenOffset(), mOriginalLine);
        }

        return VariableName.newVariableName(mParam.toString(), index.toString());
    }

    VariableName nextTargetNumericVariable(boolean allowZero) throws MTextFormatException
    {
        VariableName var = nextTargetVariable();
        int min = allowZero ? 0 : 1;
        // The numeric name must be at least 1, or at least 0 when allowZero is set.
        if (var.getNumericName() < min)
        {
            throw invalidParameter(mCommand, mOriginalLine, var.toOriginalMTextString(), getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }

        char last = prevChar();
        // The variable must make up the whole rest of the parameter: the character before the
        // cursor must be a space, or there must be none, and only blanks may follow. Otherwise the
        // error quotes the variable, that character and the remaining text.
        if (last != 0 && last != ' ' || hasMore())
        {
            StringBuilder param = new StringBuilder();
            param.append(var.toOriginalMTextString());
            if (last != 0)
                param.append(last);
            param.append(remaining());
            throw invalidParameter(mCommand, mOriginalLine, param.toString(), getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }

        return var;
    }

    /**
     * Unlike nextTargetVariable, this accepts an empty name and does not check the cursor
     * afterwards.
     */
    VariableName nextVariable() throws MTextFormatException
    {
        mParamCount++;
        mParam.setLength(0);
        StringBuilder index = new StringBuilder();
        mPrevious = mPos;
        try
        {
            mPos = EditSet.resolveVariableName(mLine, mPos, mParam, index);
        }
        catch (DelayedVariableNotAllowedException ex)
        {
            throw new InvalidCommandVariableException(mCommand, ex.getVariableName(), getLastTokenOffset(), mOriginalLine, true);
        }
        catch (InvalidVariableNameException ex)
        {
            throw new InvalidCommandVariableException(mCommand, ex.getVariableName(), getLastTokenOffset(), mOriginalLine);
        }

        return VariableName.newVariableName(mParam.toString(), index.toString());
    }

    /**
     * Checked exception declared by nextDataProvider. It carries no message or position, so the
     * caller must add the context for any report.
     */
    static class MissingRightBracketException extends Exception
    {
    }

    String nextDataProvider() throws MissingRightBracketException
    {
        mParamCount++;
        mParam.setLength(0);
        mPrevious = mPos;
        mPos = EditSet.resolveDataProviderName(mLine, mPos, mParam);

        return mParam.toString();
    }

    /**
     * Does not move the cursor and is not counted as a parameter, but it overwrites mParam, so
     * previousParam and checkSubCommand then see the remaining text.
     */
    String remaining()
    {
        mParam.setLength(0);

        if (mPos < mLineLen)
            mParam.append(mLine.substring(mPos));

        return mParam.toString();
    }

    String previousParam()
    {
        return mParam.toString();
    }

    String previousLeftEqToken()
    {
        return mPreviousLeftEqToken;
    }

    void reset(MTextCommand command, String line)
    {
        // Starts scanning one character after the command word. For example, a three-character
        // command value gives start position 4. The original line and the scanned line are the
        // same here.
        reset(command, line, line, command.getValue().length() + 1);
    }

    /**
     * Clears the cursor state and the stored left token but not mParam, so previousParam still
     * returns the last token read before the reset.
     */
    void reset(MTextCommand command, String originalLine, String line, int pos)
    {
        mCommand = command;
        mOriginalLine = originalLine;
        mLine = line;
        mLineLen = line.length();
        mPos = pos;
        mPrevious = pos;
        mParamCount = 0;
        mPreviousLeftEqToken = null;
    }

    /**
     * Moves to a new position on the same line and command and starts counting parameters again.
     */
    void reset(int pos)
    {
        mPos = pos;
        mPrevious = pos;
        mParamCount = 0;
        mPreviousLeftEqToken = null;
    }

    int getParamCount()
    {
        return mParamCount;
    }

    public int getLastTokenOffset()
    {
        // Moves mPrevious forward past spaces and keeps the moved value, so later calls return the
        // same offset. The offset is in mLine coordinates, which sub-parsers shift themselves.
        while (mPrevious < mLineLen)
        {
            if (mLine.charAt(mPrevious) != ' ')
                break;
            mPrevious++;
        }

        return mPrevious;
    }

    MTextCommand getCommand()
    {
        return mCommand;
    }

    String getOriginalLine()
    {
        return mOriginalLine;
    }

    public int getPos()
    {
        return mPos;
    }

    void back()
    {
        mPos--;
    }

    private MTextCommand mCommand;
    /**
     * Used only in error reports. mLine is the text actually scanned, and the two differ for
     * sub-parsers such as the font one.
     */
    private String mOriginalLine;
    private String mLine;
    private int mLineLen;
    private int mPos;
    /**
     * Start of the most recently read token, the base for error offsets and for the restore in
     * nextTargetVariable.
     */
    private int mPrevious;
    /**
     * Number of reads since the last reset, failed ones included. missingParameter uses it.
     */
    private int mParamCount;
    private String mPreviousLeftEqToken;
    /**
     * Reused by every reader. Its content stays the last token read until the next read or
     * remaining() replaces it.
     */
    private final StringBuilder mParam = new StringBuilder();
    public static final String PARAM_UNDERLINE = "underline";
    public static final String PARAM_REVERSE = "reverse";
    public static final String PARAM_STRIKEOUT = "strikeout";
    public static final String PARAM_SUPERSCRIPT = "superscript";
    public static final String PARAM_SUBSCRIPT = "subscript";
    public static final String PARAM_BOOKMARK = "bookmark";
    public static final String PARAM_DISABLE_LINEBREAKS = "disablelinebreaks";
    public static final String PARAM_ITALIC = "italic";
    public static final String PARAM_BOLD = "bold";
    public static final String PARAM_TOP = "Top";
    public static final String PARAM_TOP_LOWERCASE = PARAM_TOP.toLowerCase();
    public static final String PARAM_LEFT = "Left";
    public static final String PARAM_LEFT_LOWERCASE = PARAM_LEFT.toLowerCase();
    public static final String PARAM_LINK = "Link";
    public static final String PARAM_LINK_LOWERCASE = PARAM_LINK.toLowerCase();
    public static final String PARAM_URL = "URL";
    public static final String PARAM_URL_LOWERCASE = PARAM_URL.toLowerCase();
    public static final String PARAM_ROTATION = "Rotation";
    public static final String PARAM_ROTATION_LOWERCASE = PARAM_ROTATION.toLowerCase();
    public static final String PARAM_FRAME_HEIGHT = "Height";
    public static final String PARAM_FRAME_HEIGHT_LOWERCASE = PARAM_FRAME_HEIGHT.toLowerCase();
    public static final String PARAM_FRAME_WIDTH = "Width";
    public static final String PARAM_FRAME_WIDTH_LOWERCASE = PARAM_FRAME_WIDTH.toLowerCase();
    public static final String PARAM_BORDERED = "Border";
    public static final String PARAM_BORDERED_LOWERCASE = PARAM_BORDERED.toLowerCase();
    public static final String PARAM_HIDDEN = "Hidden";
    public static final String PARAM_HIDDEN_LOWERCASE = PARAM_HIDDEN.toLowerCase();
    public static final String PARAM_ID = "Id";
    public static final String ROLE_ATTRIBUTE = "Role";
    public static final String DEFAULT_COLOR_NAME = "default";
    public static final String PARAM_LAYER = "Layer";

    /**
     * Expects "(flag [,] color)". The bracket content is read with the ')' left unread, that
     * bracket is checked and consumed, and the text is then lowercased. A leading "true" or
     * "false" sets underlining, and the rest, if any, is parsed as a color after upper-casing. For
     * example "(true, blue)" gives underlined and Color.parse("BLUE"). Every error is reported
     * against MTextCommand.PAR, with tab-stop tokens as the expectation.
     */
    public LinkStyle parseLinkStyle(String originalLine) throws MTextFormatException
    {
        boolean underlined = false;
        Color color = null;

        if (nextChar() != '(')
        {
            throw invalidParameter(MTextCommand.PAR, originalLine, nextParam(false), getLastTokenOffset(), ParserToken.createTabStop("("));
        }

        skip();

        String value;
        try
        {
            value = nextParamToRightBracket(true).toLowerCase();
        }
        catch (InvalidParameterValueException e)
        {
            throw invalidParameter(MTextCommand.PAR, originalLine, e.getParameter(), e.getPosition(), ParserTokenType.TAB_STOPS);
        }

        if (nextChar() != ')')
        {
            throw invalidParameter(MTextCommand.PAR, originalLine, nextParam(false), getLastTokenOffset(), ParserToken.createTabStop(")"));
        }

        skip();

        if (value.startsWith("true"))
        {
            underlined = true;
            // Removes the four characters of "true". For example "true, blue" becomes ", blue",
            // and the comma check below then leaves "blue".
            value = value.trim().substring(4).trim();
        }
        else if (value.startsWith("false"))
        {
            underlined = false;
            value = value.trim().substring(5).trim();
        }

        if (value.length() > 0)
        {
            // Drops a comma separator that follows the flag, for example the comma in
            // ",blue".
            if (value.charAt(0) == ',')
                value = value.substring(1).trim();
            try
            {
                color = Color.parse(value.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                throw invalidParameter(MTextCommand.PAR, originalLine, value, getLastTokenOffset(), ParserTokenType.COLOR);
            }
        }

        return new LinkStyle(underlined, color);
    }
}
