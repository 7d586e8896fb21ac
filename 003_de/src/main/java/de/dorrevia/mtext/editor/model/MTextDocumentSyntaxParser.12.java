package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.device.ImagePosition;

// This file shows only part of the class MTextDocumentSyntaxParser. It holds the handlers that parse
// IMG, INC, JEDI info, KEY, LAB, LIN, LOC, MAX and MOV commands and pass the results to the handler.
// Members used here and declared elsewhere in the class:
//   protected static final MTextFormatException invalidNumericParameter(MTextCommand command, String commandLine, String parameter, int position)
//   protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String expectedKeyword)
//   protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String[] expectedKeywords)
//   protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserTokenType expectedToken)
//   protected final ParameterValueOutOfRangeException valueOutOfRange(MTextCommand command, String commandLine, int position, int value, int min, int max)
//   protected static MTextFormatException missingParameter(MTextCommand command, String commandLine, int required)
//   public void checkTooManyParameters(String originalLine, int expected)
//   private void parseCloseTag(String originalLine, String tagName) throws MTextFormatException
//   private VariableName parseProviderName(MTextCommand command) throws MTextFormatException
//   private ImgEditFieldAttributes parseAttributes(String attributes)
//   private void parseTag(String originalLine, String tagName) throws MTextFormatException
//   public static ParseIdResult parseId(String params)
//   private VariableName parseNextVariable(MTextCommand command)
public class MTextDocumentSyntaxParser {
    private final MTextDocumentSyntaxHandler mHandler;
    protected final CommandParameterParser mParamParser = new CommandParameterParser();

    public static class ParseIdResult {
        String mId = null;
        String mRemainingParams;
    }

    /**
     * Reads a font token such as "F3" and returns 3. The leading F may be upper or lower case. A
     * bare "F" leaves an empty number, so it fails in parseInt and is reported like any other
     * malformed token. Errors are always raised against the IMG command.
     */
    private int parseFontNumber(String line) {
        String f = mParamParser.nextParam(true);
        if (!f.toUpperCase().startsWith("F")) {
            throw invalidParameter(MTextCommand.IMG, line, f, mParamParser.getLastTokenOffset(),
                    ParserTokenType.FONT_NUMBER);
        }
        try {
            return Integer.parseInt(f.substring(1));
        } catch (NumberFormatException e) {
            throw invalidParameter(MTextCommand.IMG, line, f, mParamParser.getLastTokenOffset(),
                    ParserTokenType.FONT_NUMBER);
        }
    }

    /**
     * Reads from the current position of mParamParser without resetting it, so the caller must
     * already have positioned it after the IMG subcommand. The five leading parameters are
     * required and must come in this order.
     */
    private void parseImgImage(String line) throws MTextFormatException {
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        String fileName = mParamParser.nextAposParam(true);

        // Defaults
        ImagePosition position = null;
        String fieldType = null;

        // Empty tokens are skipped. position stays null unless STRETCHED is given.
        while (mParamParser.hasMore()) {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            if (param.length() > 0) {
                if ("STRETCHED".equalsIgnoreCase(param)) {
                    position = ImagePosition.STRETCHED;
                } else if ("fieldType".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    fieldType = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, param,
                            mParamParser.getLastTokenOffset(), "STRETCHED");
                }
            }
        }
        mHandler.handleImgImage(lin, col, width, height, fileName, position, fieldType);
    }

    private void parseImgLabel(String line) throws MTextFormatException {
        // Restarts parsing at offset 5 of the raw line instead of continuing from the caller's
        // position.
        mParamParser.reset(MTextCommand.IMG, line, line, 5);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        String attr = mParamParser.nextParam(true);
        // At least one more parameter must follow the attribute. The reported count is the number
        // of the parameter that is missing.
        if (!mParamParser.hasMore()) {
            throw missingParameter(MTextCommand.IMG, line, mParamParser.getParamCount()+1);
        }
        // Integer.MIN_VALUE marks that no length was given. A length is read only when the next
        // character is a digit; otherwise the quoted label follows directly.
        int len = Integer.MIN_VALUE;
        char c = mParamParser.nextChar();
        if (c >= '0' && c <= '9') {
            len = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        }
        String label = mParamParser.nextAposParam(true);
        int fontNumber = -1;
        int rotation = 0;
        String fieldType = null;
        VariableName focusControl = null;

        // Keywords not matched below are passed over without error. fontNumber stays -1 when no
        // FONT is given.
        while (mParamParser.hasMore()) {
            String nextParam = mParamParser.nextEqDelimitedParam(false, false);
            if (nextParam.length() > 0) {
                if ("FONT".equalsIgnoreCase(nextParam)) {
                    fontNumber = parseFontNumber(line);
                } else if ("Rotation".equalsIgnoreCase(nextParam)) {
                    rotation = mParamParser.nextIntParam(0, true);
                } else if ("fieldType".equalsIgnoreCase(nextParam)) {
                    mParamParser.checkPassedEqualSign(nextParam);
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("FOCUSCONTROL".equalsIgnoreCase(nextParam)) {
                    focusControl = parseNextVariable(MTextCommand.IMG);
                }
            }
        }
        mHandler.handleImgLabel(lin, col, attr, len, label, fontNumber, rotation, fieldType, focusControl);
    }

    /**
     * Reads from the current parser position, starting with the variable and then the four
     * geometry values.
     */
    private void parseImgListbox(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        char c = mParamParser.nextChar();
        VariableName valueNode = null;
        VariableName displayTextNode = null;
        String dataSource = null;
        // A data source is present only when a quoted string follows the height; otherwise
        // dataSource stays null.
        if (c == '\'') {
            dataSource = mParamParser.nextAposParam(true);
        }

        // Defaults
        boolean sorted = false;
        String fieldType = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            if (param.length() > 0) {
                // SORTED is matched case-sensitively, while the other keywords here match in any
                // case.
                if ("SORTED".equals(param)) {
                    sorted = true;
                } else if ("fieldType".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("DataModelItems".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    if (mParamParser.nextChar() != '(') {
                        throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getPos(), "(");
                    }
                    mParamParser.skip();
                    valueNode = parseProviderName(MTextCommand.IMG);
                    if (mParamParser.nextChar() != ')') {
                        if (mParamParser.nextChar() == ',') {
                            mParamParser.skip();
                        }
                        displayTextNode = parseProviderName(MTextCommand.IMG);
                    }
                    if (mParamParser.nextChar() != ')') {
                        throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getPos(), ")");
                    }
                    mParamParser.skip();
                } else if ("BOOKMARK".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getLastTokenOffset(),
                            new String[]{"SORTED", "fieldType"});
                }
            }
        }
        mHandler.handleImgListbox(var, lin, col, width, height, dataSource, sorted, fieldType, valueNode, displayTextNode, bookmark);
    }

    private void parseImgListend(String line) throws MTextFormatException {
        mHandler.handleImgListend();
    }

    private void parseImgListitem(String line) throws MTextFormatException {
        String item = mParamParser.nextAposParam(true);
        String displayText = mParamParser.nextAposParam(false);
        mHandler.handleImgListitem(item, displayText);
    }

    private void parseImgMessage(String line) throws MTextFormatException {
        String message = mParamParser.nextAposParam(true);
        String sound = mParamParser.nextAposParam(false);
        mHandler.handleImgMessage(message, sound);
    }

    /**
     * Parameter order is variable, line, column, attribute, width, height, row count. The
     * attribute string is turned into ImgEditFieldAttributes only when the handler is called.
     */
    private void parseImgMle(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        String attr = mParamParser.nextParam(true);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        int rows = mParamParser.nextIntParam(Integer.MIN_VALUE, true);

        // Defaults
        String fieldType = null;
        // variablePerLine stays null when it is not given, which the handler can tell apart from
        // an explicit false.
        Boolean variablePerLine = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String next = mParamParser.nextEqDelimitedParam(false, true);
            if (next.length() > 0) {
                if ("fieldType".equalsIgnoreCase(next)) {
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("variablePerLine".equalsIgnoreCase(next)) {
                    variablePerLine = mParamParser.nextBooleanParam(false, true);
                } else if ("BOOKMARK".equalsIgnoreCase(next)) {
                    mParamParser.checkPassedEqualSign(next);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(),
                            new String[]{"fieldType", "variablePerLine"});
                }
            }
        }
        mHandler.handleImgMle(var, lin, col, parseAttributes(attr), width, height, rows, fieldType, variablePerLine, bookmark);
    }

    /**
     * The key must be PF1 to PF24. "PF" alone fails the length check. "PF0", "PF25" or "PFx" are
     * rejected as well.
     */
    private void parseImgPushbutton(String line) throws MTextFormatException {
        String key = mParamParser.nextParam(true);
        int keyVal;
        if (!key.startsWith("PF") || key.length() < 3) {
            throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
        }
        try {
            keyVal = Integer.parseInt(key.substring(2));
            // invalidNumericParameter returns an MTextFormatException, so this throw is not caught
            // by the NumberFormatException handler below.
            if (keyVal < 1 || keyVal > 24) {
                throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
        }
        // keyCode equals keyVal; for example, PF12 gives 12.
        int keyCode = 1 + keyVal - 1;
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        char c = mParamParser.nextChar();
        DialogUnitValue width = null;
        DialogUnitValue height = DialogUnitValue.ONE_ROW_WIDTH;
        // Width and height are optional only as a pair. Both are read when the next character is a
        // digit.
        if (c >= '0' && c <= '9') {
            width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
            height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        }
        String text = mParamParser.nextAposParam(true);
        // Without an explicit width, the button is as many columns wide as its text; for example,
        // 'OK' gives 2 columns. The height then stays at one row.
        if (width == null) {
            width = new DialogUnitValue(text.length(), DialogUnitValue.DialogUnit.ColsWidth);
        }
        // Only fieldType may follow, and only once; there is no keyword loop here.
        String next = mParamParser.nextEqDelimitedParam(false, true);
        String fieldType = null;
        if (next.length() > 0) {
            if ("fieldType".equalsIgnoreCase(next)) {
                fieldType = mParamParser.nextAposParam(true);
            } else {
                throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(), "fieldType");
            }
        }
        mHandler.handleImgPushbutton(keyCode, lin, col, width, height, text, fieldType);
    }

    private void parseImgProcessCancel(String line) throws MTextFormatException {
        // Restarts parsing at offset 5 of the raw line.
        mParamParser.reset(MTextCommand.IMG, line, line, 5);
        String paramStr = mParamParser.nextParam(true);
        // The handler is called only when the token contains "=". Boolean.parseBoolean gives true
        // only for "true" in any case; any other value gives false.
        if (paramStr.contains("=")) {
            Boolean paramValue = Boolean.parseBoolean(paramStr.split("=")[1]);
            mHandler.handleImgProcessCancel(paramValue);
            checkTooManyParameters(line, 1);
        }
    }

    private void parseImgRadioButton(String line) throws MTextFormatException {
        String label = mParamParser.nextAposParam(true);
        mHandler.handleImgRadioButton(label);
    }

    private void parseImgRadioend(String line) throws MTextFormatException {
        mHandler.handleImgRadioEnd();
    }

    private void parseImgRadiogroup(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        char c = mParamParser.nextChar();
        // colNr defaults to 1 and is read only when the next character is a digit.
        int colNr = 1;
        if (c >= '0' && c <= '9') {
            colNr = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        }
        String title = mParamParser.nextAposParam(true);

        // Defaults
        boolean returnIndex = true;
        int fontIndex = -1;
        String fieldType = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String nextParam = mParamParser.nextEqDelimitedParam(false, false);
            if (nextParam.length() > 0) {
                // INDEX and TEXT switch the same flag, so the last one given wins. The default is
                // INDEX.
                if ("INDEX".equalsIgnoreCase(nextParam)) {
                    returnIndex = true;
                } else if ("TEXT".equalsIgnoreCase(nextParam)) {
                    returnIndex = false;
                } else if ("FONT".equalsIgnoreCase(nextParam)) {
                    fontIndex = parseFontNumber(line);
                } else if ("fieldType".equalsIgnoreCase(nextParam)) {
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
                    mParamParser.checkPassedEqualSign(nextParam);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getLastTokenOffset(),
                            new String[]{"INDEX", "TEXT", "FONT", "fieldType"});
                }
            }
        }
        mHandler.handleImgRadiogroup(var, lin, col, width, height, title, colNr, returnIndex, fontIndex, fieldType, bookmark);
    }

    /**
     * Variables are resolved before parsing. Errors still quote originalLine, so messages show
     * what the user wrote.
     */
    private void parseInc(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.INC, originalLine);

        mParamParser.reset(MTextCommand.INC, originalLine, line, 5);
        String docName = mParamParser.nextAposParam(true);
        String next = mParamParser.nextEqDelimitedParam(false, true);
        // resolve stays null when the keyword is absent.
        Boolean resolve = null;
        if ("resolve".equalsIgnoreCase(next)) {
            resolve = mParamParser.nextBooleanParam(false, true);
        } else if (next.length() > 0) {
            throw invalidParameter(MTextCommand.INC, originalLine, next, mParamParser.getLastTokenOffset(), "resolve");
        }
        // The handler has already run when checkTooManyParameters throws for extra parameters. The
        // same order applies to LAB, LIN, LOC, MAX and MOV.
        mHandler.handleInc(docName, resolve);
        checkTooManyParameters(originalLine, 2);
    }

    private void parseJediInfo(String originalLine) throws MTextFormatException {
        // The rest of the line is compared as a whole, and matches are exact and case-sensitive.
        String infoParams = mParamParser.remaining();
        if ("ModelStart".equals(infoParams)) {
            // model markers are ignored
        } else if ("ModelEnd".equals(infoParams)) {
            // model markers are ignored
        } else if (infoParams.startsWith("</")) {
            parseCloseTag(originalLine, infoParams.substring(2));
        } else if (infoParams.startsWith("<")) {
            parseTag(originalLine, infoParams.substring(1));
        } else if (".SPC BEFORE".equals(infoParams)) {
            mHandler.handleSpaceBefore();
        }// else unknown info parameter, ignored without error
    }

    private void parseKey(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.KEY, originalLine);
        mParamParser.reset(MTextCommand.KEY, originalLine, line, 5);
        // The scope is DOCUMENT unless ValidFor names another one.
        KeyValuePair.KeyScope scope = KeyValuePair.KeyScope.DOCUMENT;
        String scopeProp = mParamParser.nextEqDelimitedParam(false, false).toLowerCase();
        // The scope value matches in any case, because it is lowercased first.
        if (scopeProp.equalsIgnoreCase("ValidFor")) {
            String value = mParamParser.nextParam(true);
            value = value.toLowerCase();
            if ("job".equals(value)) {
                scope = KeyValuePair.KeyScope.JOB;
            } else if ("document".equals(value)) {
                scope = KeyValuePair.KeyScope.DOCUMENT;
            } else if ("page".equals(value)) {
                scope = KeyValuePair.KeyScope.PAGE;
            } else {
                throw invalidParameter(MTextCommand.KEY, originalLine, value, mParamParser.getLastTokenOffset(),
                        new String[]{"job", "document", "page"});
            }
        } else {
            // Without ValidFor, the parser is reset so that the token just read is read again as
            // the aspect.
            mParamParser.reset(MTextCommand.KEY, originalLine, line, 5);
        }
        String aspect = mParamParser.nextParam(true);
        // The descriptor is everything after the aspect, taken unparsed.
        String descriptor = mParamParser.remaining();
        mHandler.handleKey(aspect, descriptor, scope);
    }

    private void parseLab(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LAB, originalLine);
        mParamParser.reset(MTextCommand.LAB, originalLine, line, 5);
        String label = mParamParser.nextParam(true);
        mHandler.handleLab(label);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseLin(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LIN, originalLine);
        mParamParser.reset(MTextCommand.LIN, originalLine, line, 5);
        int blanklines = mParamParser.nextIntParam(15, true);
        // The count of blank lines must lie between 1 and 200 inclusive.
        if (blanklines < 1 || blanklines > 200) {
            throw valueOutOfRange(MTextCommand.LIN, originalLine, mParamParser.getLastTokenOffset(), blanklines, 1, 200);
        }
        mHandler.handleLin(blanklines);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseLoc(String line) throws MTextFormatException {
        // Unlike INC, KEY, LAB, LIN and MOV, LOC parses the raw line without resolving variables.
        mParamParser.reset(MTextCommand.LOC, line, line, 5);
        VariableName var = mParamParser.nextTargetNumericVariable(true);
        // Numeric variable names above 90 are rejected.
        if (var.getNumericName() > 90) {
            throw invalidParameter(MTextCommand.LOC, line, var.toOriginalMTextString(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }
        mHandler.handleLoc(var);
        checkTooManyParameters(line, 1);
    }

    private void parseMax(String line) throws MTextFormatException {
        // MAX also parses the raw line without resolving variables, and it has the same limit of
        // 90 on the variable name.
        mParamParser.reset(MTextCommand.MAX, line, line, 5);
        VariableName var = mParamParser.nextTargetNumericVariable(true);
        if (var.getNumericName() > 90) {
            throw invalidParameter(MTextCommand.MAX, line, var.toOriginalMTextString(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }
        mHandler.handleMax(var);
        checkTooManyParameters(line, 1);
    }

    private void parseMov(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.MOV, originalLine);
        // parseId removes an optional id from the front. Only the remaining parameters are parsed,
        // and res.mId is passed on to handleMov.
        ParseIdResult res = parseId(line);
        line = res.mRemainingParams;
        mParamParser.reset(MTextCommand.MOV, originalLine, line, 5);
        String arg1 = mParamParser.nextParam(false);
        // A MOV without parameters ends the move.
        if (arg1.length() == 0) {
            mHandler.handleMovEnd();
            return;
        }
        int y;
        boolean absY = false;
        try {
            // A leading uppercase 'A' marks an absolute value; for example, "A100" is absolute
            // 100. Otherwise the value is relative.
            if (arg1.charAt(0) == 'A') {
                absY = true;
                y = Constants.mgrafStringToTwips(arg1.substring(1));
            } else {
                y = Constants.mgrafStringToTwips(arg1);
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.MOV, originalLine, arg1, mParamParser.getLastTokenOffset());
        }
        // Once a first value is present, the second one is required.
        String arg2 = mParamParser.nextParam(true);
        int x;
        boolean absX = false;
        try {
            if (arg2.charAt(0) == 'A') {
                absX = true;
                x = Constants.mgrafStringToTwips(arg2.substring(1));
            } else {
                x = Constants.mgrafStringToTwips(arg2);
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.MOV, originalLine, arg2, mParamParser.getLastTokenOffset());
        }
        // A relative move of 0,0 is treated as the end of the move. "A0 0" is still passed on as a
        // move, because it is absolute.
        if (x == 0 && y == 0 && !absX && !absY) {
            mHandler.handleMovEnd();
            checkTooManyParameters(originalLine, 2);
            return;
        }
        mHandler.handleMov(absX, x, absY, y, res.mId);
        checkTooManyParameters(originalLine, 2);
    }
}
