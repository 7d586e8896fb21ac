package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MTextDocumentSyntaxParser {
    /**
     * All name constants are stored in lower case because parameter names are lowercased before
     * they are compared.
     */
    private static final String PARAM_VALIGN_LOWERCASE = "vAlign".toLowerCase();
    public static final String TABLE_BACKGROUND_COLOR_ATTRIBUTE = "bgColor".toLowerCase();
    public static final String TABLE_COLUMN_COLORS_ATTRIBUTE = "columnColors".toLowerCase();
    public static final String TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE = "columnParStyles".toLowerCase();
    public static final String TABLE_PARAGRAPH_STYLE_ATTRIBUTE = "parStyle".toLowerCase();
    public static final String TABLE_ID = "Id".toLowerCase();
    private static final String PAR_SPACEAFTER_LOWERCASE = "spaceAfter".toLowerCase();
    private static final String PAR_SPACEBEFORE_LOWERCASE = "spaceBefore".toLowerCase();
    public static final String PAR_KEEPWITHNEXT_ATTRIBUTE = "keepWithNext".toLowerCase();
    public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE = "keepWithPrevious".toLowerCase();

    private final MTextDocumentSyntaxHandler mHandler;
    protected final CommandParameterParser mParamParser = new CommandParameterParser();
    private final RelaxedModeLevel mRelaxed;

    /**
     * In the code here, only SYNTAX_CHECK changes behaviour, by turning on duplicate reporting.
     */
    public static enum RelaxedModeLevel {
        STRICT,
        /** Duplicate parameters of a table command are reported in this mode. */
        SYNTAX_CHECK,
        SYNTAX_TREE
    }

    /**
     * Parses the parameters of a .TABLE line and reports the table start, or the table end for
     * "END", to the handler. Errors from all parameters are gathered and raised together after the
     * table start has been reported.
     */
    private void parseTable(final String originalLine) throws MTextFormatException {

        // Parameters are parsed from the variable-resolved line, while error messages refer to the
        // original line.
        final String line = mHandler.resolveVariables(MTextCommand.TABLE, originalLine);

        // The start offset skips ".TABLE" plus one separator character, i.e. 6 + 1 = 7.
        mParamParser.reset(MTextCommand.TABLE, originalLine, line, ".TABLE".length() + 1);
        // ".TABLE END" in any letter case closes the table. It returns before any parameter is
        // parsed, so no table start is reported for this line.
        if ("END".equalsIgnoreCase(mParamParser.remaining().trim())) {
            mHandler.handleTableEnd();
            return;
        }

        String lastParam;
        // Each value stays null until its parameter is read. The handler call then substitutes
        // defaults for several of them: left 0, cols and rows -1, minSpace 0, and the table space
        // defaults for before and after.
        Integer before = null;
        Integer after = null;
        Integer cols = null;
        Integer rows = null;
        Integer left = null;
        int[] widthValues = null;
        Color backgroundColor = null;
        Color [] colColors = null;
        String paragraphStyle = null;
        String [] paragraphStyles = null;
        Boolean keepWithNext = null;
        Boolean keepWithPrevious = null;
        Boolean keep = null;
        Integer widows = null;
        Integer orphans = null;
        VerticalAlignment valign = null;
        Integer minSpace = null;
        ElementRoleType role = null;
        String id = null;
        TableBorderStyle style = null;

        // Only in SYNTAX_CHECK mode is a repeated parameter reported. In every other mode a repeat
        // silently overwrites the earlier value, so the last one wins.
        boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);

        List<MTextFormatException> exceptions = new ArrayList<>();
        try {
            while(mParamParser.hasMore()) {
                try {
                    lastParam = mParamParser.nextEqDelimitedParam(true, true);
                    // Lowercasing makes parameter names case-insensitive; the name constants are
                    // lowercased as well so they compare directly.
                    lastParam = lastParam.toLowerCase();
                    boolean known = false;
                    // the value is parsed before a duplicate is reported
                    boolean throwDupException;
                    // Switching on the first character narrows the string comparisons to the names
                    // sharing that letter.
                    switch(lastParam.charAt(0)) {
                        case 'b':
                            if ("b" .equals(lastParam)) {
                                // The duplicate state is taken before the value is parsed, and the
                                // exception is thrown only afterwards. This way the parser ends up
                                // past the value, and the next loop pass starts at the next
                                // parameter instead of re-reading this value.
                                throwDupException = checkDuplicate(checkDuplicates, before);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                before = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                // The new value has already replaced the earlier one, so even a
                                // reported duplicate leaves the last occurrence in effect.
                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("bc".equals(lastParam) || TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, backgroundColor);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                backgroundColor = mParamParser.parseColor(MTextCommand.TABLE, originalLine, false);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'a':
                            if ("a" .equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, after);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                after = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'c':
                            if ("cps".equals(lastParam) || TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE.equals(lastParam)) {
                                expectEqChar(MTextCommand.TABLE, lastParam);
                                throwDupException = checkDuplicate(checkDuplicates, paragraphStyles);
                                paragraphStyles = parseParagraphStyles(MTextCommand.TABLE, originalLine);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("c".equals(lastParam) || "cols".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, cols);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                cols = mParamParser.nextIntParam(1, true);
                                // At least one column is required; the reported range is 1 to
                                // Integer.MAX_VALUE. Rows get no such check here.
                                if (cols < 1) {
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, String.valueOf(cols),
                                            mParamParser.getLastTokenOffset(), ParserToken.createRangeValue(1, Integer.MAX_VALUE));
                                }

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("cc".equals(lastParam) || TABLE_COLUMN_COLORS_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, colColors);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                colColors = parseColors(MTextCommand.TABLE, originalLine);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'r':
                            if ("r" .equals(lastParam) || "rows".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, rows);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                // Rows are not range-checked here; an absent value reaches the
                                // handler as -1.
                                rows = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("Role".toLowerCase().equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, role);
                                expectEqChar(MTextCommand.TABLE, lastParam);
                                role = getElementRoleParam(line, mParamParser);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 's':
                            if ("s".equals(lastParam) || "style".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, style);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                style = parseTableBorderStyle(MTextCommand.TABLE, originalLine);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if (PAR_SPACEAFTER_LOWERCASE.equals(lastParam)) {
                                // This shares the variable with "a", so "a" followed by
                                // "spaceAfter" counts as a duplicate of the same setting.
                                throwDupException = checkDuplicate(checkDuplicates, after);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                after = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if (PAR_SPACEBEFORE_LOWERCASE.equals(lastParam)) {
                                // This shares the variable with "b", so "b" followed by
                                // "spaceBefore" counts as a duplicate of the same setting.
                                throwDupException = checkDuplicate(checkDuplicates, before);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                before = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'l':
                            if ("l" .equals(lastParam) || "left".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, left);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                left = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'k':
                            // For the keep parameters no '=' is checked through expectEqChar;
                            // reading the value is left entirely to nextBooleanParam.
                            if ("kn" .equals(lastParam) || PAR_KEEPWITHNEXT_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keepWithNext);

                                keepWithNext = mParamParser.nextBooleanParam(false, true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else  if ("kp" .equals(lastParam) || PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keepWithPrevious);

                                keepWithPrevious = mParamParser.nextBooleanParam(false, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("keep".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keep);

                                keep = mParamParser.nextBooleanParam(false, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'v':
                            // vAlign is read without expectEqChar, and its raw value goes to
                            // parseVAlign.
                            if (PARAM_VALIGN_LOWERCASE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, valign);

                                String value = mParamParser.nextParam(true);
                                valign = parseVAlign(line, value);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'm':
                            if ("minspace".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, minSpace);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                minSpace = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'w':
                            if ("w".equals(lastParam) || "widths".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, widthValues);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                // Widths must be written as a bracketed, comma-separated list, for
                                // example "w=(2cm,3cm)".
                                if (mParamParser.nextChar() != '(') {
                                    int pos = mParamParser.getPos();
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                            pos, "(");
                                }
                                mParamParser.skip();
                                String value;
                                try {
                                    value = mParamParser.nextParamToRightBracket(true);
                                }
                                catch(InvalidParameterValueException ex) {
                                    // If the closing bracket is there, it is skipped before the
                                    // error is thrown, so parsing continues after the list.
                                    if (mParamParser.nextChar() != ')') {
                                        throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                                mParamParser.getLastTokenOffset(), ")");
                                    }

                                    mParamParser.skip();

                                    throw invalidParameter(MTextCommand.TABLE, originalLine, ex.getParameter(),
                                            mParamParser.getLastTokenOffset(), ParserTokenType.INTEGER_LIST);
                                }
                                if (mParamParser.nextChar() != ')') {
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                            mParamParser.getLastTokenOffset(), ")");
                                }
                                mParamParser.skip();

                                // StringTokenizer drops empty tokens, so "(1,,2)" gives two
                                // widths, not three. A list with no tokens gives a zero-length
                                // array.
                                StringTokenizer tok = new StringTokenizer(value, ",");
                                widthValues = new int[tok.countTokens()];
                                int idx = 0;
                                try {
                                    while(tok.hasMoreTokens()) {
                                        // Each width is converted to twips, and the cast drops any
                                        // fractional part.
                                        widthValues[idx++] = (int) Constants.unitToTwips(tok.nextToken().trim());
                                    }
                                } catch (NumberFormatException ex) {
                                    throw invalidNumericParameter(MTextCommand.TABLE, originalLine, value,
                                            mParamParser.getLastTokenOffset());
                                }

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("widows".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, widows);

                                widows = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'o':
                            if ("orphans".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, orphans);

                                orphans = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'p':
                            if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, paragraphStyle);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                paragraphStyle = mParamParser.nextAposParam(true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'i':
                            if (TABLE_ID.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, id);

                                // Id is read without expectEqChar, unlike paragraph style.
                                id = mParamParser.nextAposParam(true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                    }

                    // A parameter counts as unknown when no case matches its first character, or
                    // when the case matches but none of its names do.
                    if (!known) {
                        // The offset is taken before the value is skipped, so the error points at
                        // the parameter name.
                        int pos = mParamParser.getLastTokenOffset();

                        // skip the value of the unknown parameter
                        mParamParser.skipRightEqPart();

                        throw invalidParameter(MTextCommand.TABLE, originalLine, lastParam,
                                pos, new String [] { TABLE_BACKGROUND_COLOR_ATTRIBUTE, "cols", TABLE_COLUMN_COLORS_ATTRIBUTE, "rows",
                                        "left", "style", "spaceAfter", "spaceBefore", "widths", TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE,
                                        TABLE_PARAGRAPH_STYLE_ATTRIBUTE, "Role" });

                    }

                } catch(MTextFormatException ex) {
                    // Each parameter's error is collected here and the loop goes on with the next
                    // parameter; the parser has already been moved past the bad value.
                    exceptions.add(ex);
                }
            }

            // Errors are handed to checkExceptions only after every parameter has been read, so
            // one bad parameter does not stop the rest of the line from being parsed.
            checkExceptions(exceptions);
        } finally {
            // the table is started also when parameters were invalid
            mHandler.handleTableStart(style, (left != null) ? left.intValue() : 0,
                    (before != null) ? before.intValue() : Constants.DEFAULT_TABLE_SPACE_BEFORE,
                    (after != null) ? after.intValue() : Constants.DEFAULT_TABLE_SPACE_AFTER,
                    (cols != null) ? cols.intValue() : -1,
                    (rows != null) ? rows.intValue() : -1,
                    widthValues,
                    backgroundColor,
                    colColors,
                    paragraphStyle,
                    paragraphStyles,
                    keepWithPrevious,
                    keepWithNext,
                    valign,
                    (minSpace != null) ? minSpace : 0,
                    role,
                    id,
                    keep,
                    widows,
                    orphans);
        }
    }

    /**
     * Reads a bracketed list of colors, for example "(c1 c2)". An empty "()" gives an empty array.
     */
    private Color [] parseColors(MTextCommand command, String originalLine) {

        ArrayList<Color> colors = new ArrayList<>();

        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                    mParamParser.getLastTokenOffset(), "(");
        }
        mParamParser.skip();

        while (mParamParser.nextChar() != ')') {
            // If the input ends before ')', the missing bracket is reported.
            if (!mParamParser.hasMore()) {
                throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                        mParamParser.getLastTokenOffset(), ")");
            }

            Color color = mParamParser.parseColor(command, originalLine, true, true, true);
            colors.add(color);
        }
        // This skips the closing ')' so the next parameter starts after the list.
        mParamParser.skip();

        return colors.toArray(new Color[colors.size()]);
    }

    /**
     * Reads a bracketed list of paragraph style names. An empty "()" gives an empty array.
     */
    private String [] parseParagraphStyles(MTextCommand command, String originalLine) {

        ArrayList<String> styles = new ArrayList<>();

        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                    mParamParser.getLastTokenOffset(), "(");
        }
        mParamParser.skip();

        while (mParamParser.nextChar() != ')') {
            // If the input ends before ')', the missing bracket is reported.
            if (!mParamParser.hasMore()) {
                throw invalidParameter(command, originalLine, mParamParser.nextAposParam(false),
                        mParamParser.getLastTokenOffset(), ")");
            }

            String styleName = parseStyle(command, originalLine, true, true, true);
            styles.add(styleName);
        }
        mParamParser.skip();

        return styles.toArray(new String[styles.size()]);
    }

    /**
     * Reads a border style value up to the right bracket and maps it to a TableBorderStyle. Every
     * failure is reported as a format error at its position in the line.
     */
    private TableBorderStyle parseTableBorderStyle(MTextCommand command, String originalLine) throws MTextFormatException {

        String param;
        try {
            param = mParamParser.nextParamToRightBracket(false);
        } catch(InvalidParameterValueException ex) {
            throw invalidParameter(command, originalLine, ex.getParameter(),
                    ex.getPosition(), TableBorderStyle.getNames());
        }

        // Positions in errors from forName are relative to the value, so this offset is added to
        // place them within the line.
        int startPos = mParamParser.getLastTokenOffset();

        TableBorderStyle style;
        try {
            style = TableBorderStyle.forName(param);
        } catch(InvalidIntegerParameterValueException ex) {
            throw invalidNumericParameter(command, originalLine, ex.getParameter(),
                    startPos + ex.getPosition());
        } catch(InvalidParameterValueException ex) {
            throw invalidParameter(command, originalLine, ex.getParameter(),
                    startPos + ex.getPosition(), ex.getExpectedToken());
        }

        // A null result means the name is unknown; the valid style names are offered as expected
        // values.
        if (style == null) {
            throw invalidParameter(command, originalLine, param, startPos, TableBorderStyle.getNames());
        }

        return style;
    }

}
