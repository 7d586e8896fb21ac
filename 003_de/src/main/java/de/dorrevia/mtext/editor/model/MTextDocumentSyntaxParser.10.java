package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MTextDocumentSyntaxParser {
    public enum RelaxedModeLevel {
        STRICT,
        SYNTAX_CHECK,
        SYNTAX_TREE
    }

    public static class ParseIdResult {
        String mId = null;
        String mRemainingParams;
    }

    /**
     * Holds the parsed properties together with any error, so a caller can pass on the properties
     * before throwing the error.
     */
    public static class ParseGrfPropertiesResult {
        private final ImagePropertyMap mProperties;
        private final MTextFormatException mError;

        public ParseGrfPropertiesResult(final ImagePropertyMap properties, final MTextFormatException error) {
            mProperties = properties;
            mError = error;
        }

        public ImagePropertyMap getProperties() {
            return mProperties;
        }

        MTextFormatException getError() {
            return mError;
        }
    }

    private final MTextDocumentSyntaxHandler mHandler;
    protected final CommandParameterParser mParamParser = new CommandParameterParser();
    private MTextCommandSupportLevel mLastSupportLevel;

    private void parseGuiStyle(final String originalLine) {
        final ArrayList<MTextFormatException> errors = new ArrayList<>();

        int currentPos = mParamParser.getPos();
        String name;
        try {
            name = mParamParser.nextAposParam(true);
        } catch (final MTextFormatException e) {
            errors.add(e);
            name = "";
        }
        // A first token containing '=' is a key=value option rather than a style name, so the
        // parser is rewound to re-read it in the loop below and the style is left without a name.
        if (name.indexOf('=') > -1) {
            errors.add(invalidParameter(MTextCommand.STYLE, originalLine, name, mParamParser.getLastTokenOffset(), ParserTokenType.EXISTING_STYLE_NAME));
            mParamParser.reset(currentPos);
            name = "";
        }

        String displayName = name;
        boolean visible = true;
        // A null Boolean means the option was not given, as distinct from an explicit false.
        Boolean applyFont = null;
        Boolean applyColor = null;
        Boolean inline = null;

        String param;
        // The loop ends when nextEqDelimitedParam returns an empty string. Each failing option is
        // recorded and parsing continues, so one call reports every bad option.
        while ((param = mParamParser.nextEqDelimitedParam(false, true)).length() > 0) {
            try {
                boolean processed = false;
                switch (param.charAt(0)) {
                    case 'D':
                    case 'd':
                        if ("DisplayName".equalsIgnoreCase(param)) {
                            displayName = mParamParser.nextAposParam(true);
                            processed = true;
                        }
                        break;
                    case 'I':
                    case 'i':
                        if ("INLINE".equalsIgnoreCase(param)) {
                            inline = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                    case 'V':
                    case 'v':
                        if ("Visible".equalsIgnoreCase(param)) {
                            visible = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                    case 'a':
                        if ("applyFont".equalsIgnoreCase(param)) {
                            applyFont = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        } else if ("applyColor".equalsIgnoreCase(param)) {
                            applyColor = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                }
                if (!processed) {
                    errors.add(invalidParameter(MTextCommand.GUI, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"DisplayName", "Visible", "applyFont", "applyColor", "INLINE"}));
                }
            } catch (final MTextFormatException e) {
                errors.add(e);
            }
        }

        // In SYNTAX_CHECK relaxed mode the collected errors are held back until the handler has
        // received the style, so a partly valid style still reaches the model. Other modes pass
        // the errors to checkExceptions before the handler is called.
        MTextFormatException rethrowException = null;
        if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
            rethrowException = buildMultiException(errors);
        } else {
            checkExceptions(errors);
        }

        mHandler.handleDscGuiStyleInfo(name, new StyleDisplayInfo(displayName, applyFont, applyColor, inline), visible);

        if (rethrowException != null) {
            throw rethrowException;
        }
    }

    private void parseGuiVariable(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.GUI, line, line, 5);
        // The first parameter is skipped before the target variable is read. The DSC form below
        // skips two.
        mParamParser.nextParam(true);
        final VariableName varName = mParamParser.nextTargetVariable();
        final String varDescr = mParamParser.remaining();
        mHandler.handleDscGuiVariable(varName, varDescr);
    }

    private void parseDscGuiVariable(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.DSC, line, line, 5);
        mParamParser.nextParam(true);
        mParamParser.nextParam(true);
        final VariableName varName = mParamParser.nextTargetVariable();
        final String varDescr = mParamParser.remaining();
        mHandler.handleDscGuiVariable(varName, varDescr);
    }

    private void parseDscLib(final String line) throws MTextFormatException {
        // No reset is done here, so the caller must have positioned mParamParser at the
        // description.
        final String description = mParamParser.remaining();
        mHandler.handleDscLib(description);
    }

    private void parseDup(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.DUP, originalLine);
        mParamParser.reset(MTextCommand.DUP, originalLine, line, 5);

        final String label = mParamParser.remaining();

        mHandler.handleDup(label);
    }

    private void parseEck(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ECK, line);

        // The handler runs before the parameter count is checked, so extra parameters are reported
        // only after the command has been handled.
        mHandler.handleEck();
        checkTooManyParameters(line, 0);
    }

    private void parseEls(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ELS, line);

        mHandler.handleEls();
        checkTooManyParameters(line, 0);
    }

    private void parseEnd(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.END, line);

        mHandler.handleEnd();
        checkTooManyParameters(line, 0);
    }

    private void parseEoj(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.EOJ, originalLine);
        mParamParser.reset(MTextCommand.EOJ, originalLine, line, 5);

        final String param = mParamParser.nextParam(false);
        if (param.length() == 0) {
            mHandler.handleEoj();
            return;
        }

        // Matching is case-sensitive. The digits encode two flags: "1" is (false,false), "2"
        // (true,false), "3" (false,true) and "4" (true,true). An absent parameter calls the plain
        // handleEoj().
        switch (param.charAt(0)) {
            case 'E':
                if ("EXPRINT".equals(param)) {
                    mHandler.handleEojPrint(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                } else if ("ERRPRINT".equals(param)) {
                    mHandler.handleEojPrint(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'A':
                if ("ALL".equals(param)) {
                    mHandler.handleEojAll();
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '1':
                if ("1".equals(param)) {
                    mHandler.handleEoj(false, false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '2':
                if ("2".equals(param)) {
                    mHandler.handleEoj(true, false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '3':
                if ("3".equals(param)) {
                    mHandler.handleEoj(false, true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '4':
                if ("4".equals(param)) {
                    mHandler.handleEoj(true, true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'X':
                if ("XPL".equals(param)) {
                    mHandler.handleEojExplain();
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
        }
        throw invalidParameter(MTextCommand.EOJ, line, param, mParamParser.getLastTokenOffset(), new String[]{"ALL", "ERRPRINT", "XPL", "1", "2", "3", "4"});
    }

    private void parseEst(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.EST, originalLine);
        mParamParser.reset(MTextCommand.EST, originalLine, line, 5);

        // Integer.MIN_VALUE marks an absent value. Only positive indents are converted to twips,
        // so zero, negative and absent values pass through unchanged.
        int leftIndent = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        if (leftIndent > 0) {
            leftIndent = Constants.mtextToTwipsX(leftIndent, true);
        }

        mHandler.handleEst(leftIndent);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseEtx(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ETX, line);

        mHandler.handleEtx();
        checkTooManyParameters(line, 0);
    }

    private void parseFon(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.FON, originalLine);
        mParamParser.reset(MTextCommand.FON, originalLine, line, 5);

        String mtextName = mParamParser.nextAposParam(true);
        double pointSize = mParamParser.nextNumericParam(Integer.MIN_VALUE, true);
        // The "_HLF" suffix is matched case-insensitively. It adds half a point and is removed
        // from the name, e.g. "ARIAL_HLF" with 10 gives "ARIAL" at 10.5.
        if (mtextName.toUpperCase().endsWith("_HLF")) {
            pointSize += 0.5;
            mtextName = mtextName.substring(0, mtextName.length() - "_HLF".length());
        }
        final String onOff = mParamParser.nextParam(false);
        FontCommandOption fixedPitch = null;
        // ON and OFF ignore case, INLINE is case-sensitive, and an empty value leaves fixedPitch
        // null.
        if ("ON".equalsIgnoreCase(onOff)) {
            fixedPitch = FontCommandOption.ON;
        } else if ("OFF".equalsIgnoreCase(onOff)) {
            fixedPitch = FontCommandOption.OFF;
        } else if ("INLINE".equals(onOff)) {
            fixedPitch = FontCommandOption.INLINE;
        } else if (!"".equals(onOff)) {
            throw invalidParameter(MTextCommand.FON, line, onOff, mParamParser.getLastTokenOffset(), new String[]{"ON", "OFF"});
        }

        int fill = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        int dbl = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // Only a positive spacing is converted. Integer.MIN_VALUE stays as the marker for an
        // absent value.
        if (dbl > 0) {
            dbl = Constants.mtextLineSpacingToTwips(dbl);
        }
        final String fontNrName = mParamParser.nextParam(false);
        int fontNr = Integer.MIN_VALUE;

        final int len = fontNrName.length();
        if (len > 0) {
            // The font number must be exactly "F" plus one digit, e.g. "F3" gives 3. When it is
            // absent, fontNr stays Integer.MIN_VALUE.
            if ((len == 2) && (fontNrName.charAt(0) == 'F')) {
                final char cfont = fontNrName.charAt(1);
                if ((cfont >= '0') && (cfont <= '9')) {
                    fontNr = cfont - '0';
                } else {
                    throw invalidParameter(MTextCommand.FON, originalLine, fontNrName, mParamParser.getLastTokenOffset(), ParserToken.createRangeValue("F0", "F1"));
                }
            } else {
                throw invalidParameter(MTextCommand.FON, originalLine, fontNrName, mParamParser.getLastTokenOffset(), ParserToken.createRangeValue("F0", "F1"));
            }
        }
        mHandler.handleFon(mtextName, pointSize, fixedPitch, fill, dbl, fontNr);
        checkTooManyParameters(originalLine, 6);
    }

    private void parseFrm(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.FRM, line, line, 5);

        final String paramStr = mParamParser.nextParam(false);
        // The token is dispatched on its fourth character, then matched exactly. Unrecognised
        // markers are ignored without an error, and no parameter count is checked.
        if ((paramStr.length() >= 4) && (paramStr.startsWith("$$$"))) {
            switch (paramStr.charAt(3)) {
                case 'B':
                    if ("$$$BEG$$$".equals(paramStr)) {
                        mHandler.handleFrmModel(true);
                    }
                    break;
                case 'E':
                    if ("$$$END$$$".equals(paramStr)) {
                        mHandler.handleFrmModel(false);
                    }
                    break;
                case 'O':
                    if ("$$$OUT$$$".equals(paramStr)) {
                        mHandler.handleFrmOut();
                    }
                    break;
                case '.':
                    if ("$$$.NGT".equals(paramStr)) {
                        mHandler.handleFrmNgt();
                    }
                    break;
                case 'A':
                    if ("$$$ATT$$$".equals(paramStr)) {
                        final String param2 = mParamParser.nextParam(true);
                        final int paramLength = param2.length();
                        if (paramLength > 0) {
                            boolean moreParams;
                            String variableValue;

                            // The first character of the value token is always dropped. A trailing
                            // ';' signals more parameters and is stripped, e.g. "Xabc;" gives
                            // "abc" with moreParams true. A one-character token gives an empty
                            // value.
                            if (paramLength == 1) {
                                variableValue = "";
                                moreParams = false;
                            } else {
                                moreParams = (param2.charAt(paramLength - 1) == ';');
                                variableValue = (moreParams ? param2.substring(1, paramLength - 1) : param2.substring(1));
                            }
                            mHandler.handleFrmAtt(variableValue, moreParams);
                        }
                    }
                    break;
                case 'I':
                    if ("$$$INT$$$".equals(paramStr)) {
                        String param2 = mParamParser.nextParam(true);
                        boolean hasParams = false;

                        final int len = param2.length();
                        // A trailing ';' marks that parameters follow and is removed, e.g. "NAME;"
                        // gives "NAME" with hasParams true.
                        if ((len > 0) && (param2.charAt(len - 1) == ';')) {
                            hasParams = true;
                            param2 = param2.substring(0, len - 1);
                        }
                        mHandler.handleFrmInt(param2, hasParams);
                    }
                    break;
            }
        }
    }

    private void parseFwd(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.FWD, line, line, 5);

        // "ON" is case-sensitive. Any other first token is re-read from the start as the target
        // variable.
        final String paramStr = mParamParser.nextParam(true);
        if ("ON".equals(paramStr)) {
            mHandler.handleFwdOn();
        } else {
            mParamParser.reset(MTextCommand.FWD, line, line, 5);
            final VariableName targetVar = mParamParser.nextTargetVariable();
            mHandler.handleFwdVariable(targetVar);
        }
        checkTooManyParameters(line, 1);
    }

    private void parseGet(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.GET, line);

        mHandler.handleGet();
        checkTooManyParameters(line, 0);
    }

    private void parseGot(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.GOT, originalLine);
        mParamParser.reset(MTextCommand.GOT, originalLine, line, 5);

        final String label = mParamParser.nextParam(true);

        mHandler.handleGot(label);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseGrf(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.GRF, originalLine);
        mParamParser.reset(MTextCommand.GRF, originalLine, line, 5);

        parseGrfCommand(originalLine);
    }

    private void parseGrfCommand(final String originalLine) throws MTextFormatException {
        final String commandString = mParamParser.nextAposParam(true);
        final MGrafCommand command = MGrafCommand.decodeCommand(commandString);
        String remainingParams = mParamParser.remaining();

        switch (command.getIdent()) {
            case 11: {
                final ParseGrfPropertiesResult props = parseGrfProperties(commandString, remainingParams);
                // The handler receives the properties even when an error was recorded, and the
                // error is thrown afterwards.
                mHandler.handleGrfMgraf(props.getProperties());
                if (props.getError() != null) {
                    throw props.getError();
                }
                break;
            }
            case 12: {
                // The id is taken off the front of the parameters, and only the rest is parsed as
                // properties.
                final ParseIdResult res = parseId(remainingParams);
                remainingParams = res.mRemainingParams;

                final ParseGrfPropertiesResult bitmapProps = parseGrfProperties(commandString, remainingParams);
                mHandler.handleGrfFile(commandString, bitmapProps.getProperties(), res.mId);
                if (bitmapProps.getError() != null) {
                    throw bitmapProps.getError();
                }
                break;
            }
            default:
                // Ident 10 is still handled as usual but marks the command's support level as
                // DEPRECATED.
                if (command.getIdent() == 10) {
                    mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
                }
                mHandler.handleGrf(command, remainingParams, originalLine, mParamParser);
                break;
        }
    }

    private void parseGuiModelInfo(final String line) throws MTextFormatException
    {
        // This reads from wherever mParamParser currently stands, because there is no reset here.
        // Tokens are space separated, and malformed or unknown ones are logged and skipped, never
        // thrown.
        final StringTokenizer tok = new StringTokenizer(mParamParser.remaining(), " ");
        while (tok.hasMoreTokens()) {
            final String paramStr = tok.nextToken();
            boolean parsedOk = false;
            if (paramStr.toUpperCase().startsWith("COLOR")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    Color color = null;
                    final String value = paramStr.substring(idx + 1);
                    if (value.toUpperCase().startsWith("RGB(")) {
                        final int p1 = value.indexOf('(');
                        final int p2 = value.indexOf(')');
                        // "COLOR=RGB(255,0,0)" is parsed as "Color(255,0,0,0)". If parsing fails,
                        // color stays null and the token is logged as invalid.
                        if ((p1 > -1) && (p1 + 1 < paramStr.length()) && (p2 > -1)) {
                            try {
                                color = Color.parse("Color(" + value.substring(p1 + 1, p2) + ",0)");
                                parsedOk = true;
                            } catch (final IllegalArgumentException e) {
                                // ignored
                            }
                        }
                    } else // must be a predefined name
                    {
                        color = Color.colorByName(value);
                        if (color == null) {
                            Debug.message("Invalid parameter of .DSC GUI MODELINFO: Unknown color name " + value + ". Ignored.", 3);
                        } else {
                            parsedOk = true;
                        }
                    }
                    if (color != null) {
                        mHandler.handleDscGuiModelInfoColor(color);
                    }
                }
            } else if (paramStr.toUpperCase().startsWith("ICON")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    final String iconName = paramStr.substring(idx + 1);
                    mHandler.handleDscGuiModelInfoIcon(iconName);
                    parsedOk = true;
                }
            } else if (paramStr.toUpperCase().startsWith("SHORTCUT")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    String shortcutStr = paramStr.substring(idx + 1);
                    // Enclosing parentheses are optional and stripped, e.g. "SHORTCUT=(abc)" gives
                    // "abc".
                    if ((shortcutStr.startsWith("(")) && (shortcutStr.endsWith(")"))) {
                        shortcutStr = shortcutStr.substring(1, shortcutStr.length() - 1);
                    }
                    mHandler.handleDscGuiModelInfoShortcut(shortcutStr);
                    parsedOk = true;
                }
            }
            if (!parsedOk) {
                Debug.message("Invalid parameter of .DSC GUI MODELINFO: " + paramStr + ". Ignored.", 3);
            }
        }
    }

    private void parseHyp(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.HYP, originalLine);
        mParamParser.reset(MTextCommand.HYP, originalLine, line, 5);

        final String lng = mParamParser.nextParam(true);
        // The language code must already be upper case: "DE" passes, "de" is rejected. Characters
        // without case, such as digits, pass.
        if (!lng.toUpperCase().equals(lng)) {
            throw invalidParameter(MTextCommand.HYP, originalLine, lng, mParamParser.getLastTokenOffset(), ParserTokenType.LANGUAGE);
        }

        mHandler.handleHyp(lng);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseChk(final String originalLine) throws MTextFormatException {
        mParamParser.reset(MTextCommand.CHK, originalLine, originalLine, 5);

        VariableName variable = mParamParser.nextTargetVariable();
        int start = mParamParser.getPos();
        final String line = mParamParser.remaining();
        // The remainder is re-parsed from offset 0, so token offsets become relative to it. Adding
        // start to an offset maps an error position back into originalLine.
        mParamParser.reset(MTextCommand.CHK, originalLine, line, 0);

        if (!mParamParser.hasMore()) {
            throw mParamParser.missingParameter();
        }

        while (mParamParser.hasMore()) {
            final String param = mParamParser.nextParam(false);
            if (param.length() > 0) {
                final char c = param.charAt(0);
                // A token starting with a digit is a maximum length, e.g. "20" calls
                // handleChkLength(variable, 20). A token like "2x" fails Integer.parseInt and is
                // reported as an invalid number.
                if ((c >= '0') && (c <= '9')) { // maxLen?
                    try {
                        final int maxLen = Integer.parseInt(param);
                        mHandler.handleChkLength(variable, maxLen);
                        continue;
                    } catch (final NumberFormatException e) {
                        throw invalidNumericParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset());
                    }
                }
            }

            // Every other token must be a single letter. Letters are case-insensitive, and an
            // empty token is rejected here too.
            if (param.length() != 1) {
                throw invalidParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset(), new String[]{"A", "D", "E", "M", "N", "P", "T", "V"});
            }

            switch (param.charAt(0)) {
                case 'A':
                case 'a':
                    mHandler.handleChk(variable, ModelErrorType.ARITHMETIC_ERROR);
                    break;
                case 'N':
                case 'n':
                    mHandler.handleChk(variable, ModelErrorType.NUMERIC_ERROR);
                    break;
                case 'D':
                case 'd':
                    mHandler.handleChk(variable, ModelErrorType.DATE_ERROR);
                    break;
                case 'E':
                case 'e':
                    mHandler.handleChk(variable, ModelErrorType.EURODATE_ERROR);
                    break;
                case 'T':
                case 't':
                    mHandler.handleChk(variable, ModelErrorType.TIME_ERROR);
                    break;
                case 'M':
                case 'm':
                    mHandler.handleChk(variable, ModelErrorType.MANDATORY_ERROR);
                    break;
                case 'P':
                case 'p':
                    mHandler.handleChk(variable, ModelErrorType.PRINTER_NAME_ERROR);
                    break;
                case 'F':
                case 'f': { // Formatparts
                    char c = mParamParser.nextChar();
                    boolean finish = false;

                    String format;
                    // A quoted format is read and parsing goes on with further flags. An unquoted
                    // format takes the rest of the line and ends the command.
                    if ((c == '\'') || (c == '"')) {
                        format = mParamParser.nextAposParam(false);
                    } else {
                        format = mParamParser.remaining().trim();
                        finish = true;
                    }
                    if (format.length() == 0) {
                        throw missingParameter(MTextCommand.CHK, originalLine, 3);
                    }
                    mHandler.handleChkDateFormat(variable, format);
                    if (finish) {
                        return;
                    }
                }
                break;
                case 'V':
                case 'v': {
                    final String params = mParamParser.remaining().trim();
                    if (params.length() == 0) {
                        throw missingParameter(MTextCommand.CHK, originalLine, 3);
                    }
                    // The values take the rest of the line and are split on commas without
                    // trimming, e.g. "a, b" gives "a" and " b".
                    final String[] paramList = params.split(",");
                    mHandler.handleChkValues(variable, paramList);
                    return;
                }
                default:
                    throw invalidParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset(), new String[]{"A", "D", "E", "M", "N", "P", "T", "V"});
            }

            // A '*' after a flag starts a new target variable, and the flags that follow apply to
            // it.
            final char c = mParamParser.nextChar();
            if (c == '*') {
                variable = mParamParser.nextTargetVariable();
            }
        }
    }

}
