package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import java.util.HashMap;
import java.util.StringTokenizer;

public class MTextDocumentSyntaxParser
{
    /**
     * Maps Delphi color names (starting with "CL") to colors.
     */
    private static final HashMap<String, Color> DELPHI_COLORS = new HashMap<>();
    /**
     * Keyed by the full int value. An entry here overrides the byte decoding in delphiColor.
     */
    private static final HashMap<Integer, Color> DELPHI_COLOR_NUMBERS = new HashMap<>();

    /**
     * A non-null entry in DELPHI_COLOR_NUMBERS wins over the byte decoding below. Otherwise the
     * int is read as bytes from low to high: red, green, blue, then a high byte. Example:
     * 0x00336699 gives r=153, g=102, b=51.
     */
    private static Color delphiColor(int color) {
        Color result = DELPHI_COLOR_NUMBERS.get(color);
        if (result != null) {
            return result;
        }
        int r = color & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 16) & 0xFF;
        int alfa = (color >> 24) & 0xFF;
        // With high byte 128 the low byte picks a system color by index. Index 25 and any index
        // above 28 find no case and fall through to a plain RGB color built from the bytes.
        if (alfa == 128) {
            switch (r) {
                case 0: return Color.SCROLLBAR;
                case 1: return Color.DESKTOP;
                case 2: return Color.ACTIVE_CAPTION;
                case 3: return Color.INACTIVE_CAPTION;
                case 4: return Color.MENU;
                case 5: return Color.WINDOW;
                case 6: return Color.WINDOW_BORDER;
                case 7: return Color.MENU_TEXT;
                case 8: return Color.WINDOW_TEXT;
                case 9: return Color.ACTIVE_CAPTION_TEXT;
                case 10: return Color.ACTIVE_CAPTION_BORDER;
                case 11: return Color.INACTIVE_CAPTION_BORDER;
                case 12: return Color.GRAY;
                case 13: return Color.TEXT_BACKGROUND_HIGHLIGHTED;
                case 14: return Color.TEXT_HIGHLIGHT;
                case 15: return Color.CONTROL;
                case 16: return Color.CONTROL_SHADOW;
                case 17: return Color.TEXT_INACTIVE;
                case 18: return Color.CONTROL_TEXT;
                case 19: return Color.INACTIVE_CAPTION_TEXT;
                case 20: return Color.CONTROL_LIGHT_HIGHLIGHT;
                case 21: return Color.CONTROL_DARK_SHADOW;
                case 22: return Color.CONTROL_HIGHLIGHT;
                case 23: return Color.TOOLTIP_TEXT;
                case 24: return Color.TOOLTIP_BACKGROUND;
                case 26: return Color.WHITE;
                case 27: return Color.BLUE;
                case 28: return Color.GRAY;
            }
        }
        // Only this exact combination of high byte 31 and all three bytes at 255 maps to black.
        // For any other high byte the result ignores it and uses r, g and b.
        if (alfa == 31 && r == 255 && g == 255 && b == 255) {
            return Color.BLACK;
        }
        return new Color(r, g, b);
    }

    /**
     * <code>ParseGrfPropertiesResult</code> is used as return value of the static
     * method {@link #parseGrfProperties(String, String)}.
     *
     * It contains the parsed image properties and optional an error. If during the parsing
     * an error occurs, the default image properties are set and the error is returned.
     *
     */
    public static class ParseGrfPropertiesResult
    {
        private final ImagePropertyMap mProperties;
        private final MTextFormatException mError;

        /**
         * error is null when parsing succeeded.
         */
        public ParseGrfPropertiesResult(ImagePropertyMap properties, MTextFormatException error)
        {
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

    /**
     * Runs before parsing and again after any parse failure. It resets only the values set here.
     */
    private static void setDefaultGrfProperties(ImagePropertyMap properties) {
        properties.setSizeCL(new Point(-1, -1));
        properties.setPosition(new Point(0, 0));
        properties.setPositionCL(new Point(0, 0));
        properties.setPositionRelativeX(true);

        properties.setVerticalAnchor(Anchor.Vertical.RELATIVE);
        properties.setSizeFix(Boolean.TRUE);
        properties.setSizeUnit(ImageProperty.SizeUnit.FIX);
        properties.setPositionUnit(ImageProperty.SizeUnit.CL);
    }

    /**
     * <code>parseGrfProperties</code> parses the image properties of the specified parameter string.
     *
     * The parameters are separated by spaces:
     * [FIX|[A]<height>/<width>[/<rotation>]] <vertical position> <horizontal position> [Hidden]
     *
     * size => 'FIX' for a fixed size, otherwise '<height>/<width>[/<rotation>]' in character length units (CL),
     *    or with the prefix 'A' in MGRAF units
     * vertical position => relative in character length units, or absolute with the prefix 'A' in MGRAF units
     * horizontal position => relative or absolute like the vertical position; both must use the same anchor
     * visibility => 'Hidden'
     *
     * @param source the image source
     * @param remainingParams the parameters following the source
     * @return the image properties; in case of an error, all properties are set to the default values and the Exception is returned
     */
    public static ParseGrfPropertiesResult parseGrfProperties(String source, String remainingParams) {
        ImagePropertyMap props = new ImagePropertyMap();
        // null means the parse succeeded. Otherwise it holds the failure, and props holds the
        // defaults.
        MTextFormatException error = null; // in case of an exception, all properties are set to the default and the exception is returned

        setDefaultGrfProperties(props);

        StringBuilder param = new StringBuilder();
        try {
            int pos = 0;
            int h, w, r;
            double yy, xx;

            // pos carries over between calls, so each extraction starts where the previous one
            // ended. param lives outside the try so the NumberFormatException handler can report
            // the last token read.
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) {
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 2);
            }

            // "FIX" in any case consumes no size tokens and keeps the default FIX size. Only an
            // upper-case 'A' selects MGRAF. A lower-case 'a' is read as a CL number.
            if (!"FIX".equalsIgnoreCase(param.toString())) { // image size
                boolean unitCL = param.charAt(0) != 'A';

                // Any size other than FIX turns off the fixed size, even if the numbers are later
                // rejected.
                props.setSizeFix(Boolean.FALSE);

                StringTokenizer tok;
                if (unitCL) { // character length
                    props.setSizeUnit(ImageProperty.SizeUnit.CL);
                    tok = new StringTokenizer(param.toString(), "/");
                } else { // MGRAF
                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                    tok = new StringTokenizer(param.substring(1).toString(), "/");
                }

                h = -1;
                w = -1;
                r = 0;

                if (!tok.hasMoreTokens()) {
                    throw invalidNumericParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, param.toString(), -1);
                }
                // Example: "A100/200/90" gives h=100, w=200 and rotation 90, in MGRAF units.
                h = Constants.stringToInt(tok.nextToken());

                if (!tok.hasMoreTokens()) { // missing width
                    throw new InvalidParameterValueException(MTextCommand.GRF, param.toString(), -1, ".GRF " + source + " " + remainingParams, ParserToken.createKeyword(new String[] {"/"}));
                }
                w = Constants.stringToInt(tok.nextToken());

                if (tok.hasMoreTokens()) {
                    r = Constants.stringToInt(tok.nextToken());
                }

                // A height or width of zero or less silently keeps the default size of -1/-1. The
                // token order is height/width, but Point takes width first, so "3/5" becomes
                // Point(5, 3).
                if (h > 0 && w > 0) {
                    if (ImageProperty.SizeUnit.CL.equals(props.getSizeUnit())) { // height is defined as character length
                        props.setSizeCL(new Point(w, h));
                    } else if (ImageProperty.SizeUnit.MGRAF.equals(props.getSizeUnit())) { // MGRAF
                        props.setSize(new Point(Constants.mgrafToTwips(w), Constants.mgrafToTwips(h)));
                    }
                }
                // A rotation of 0 leaves the rotation unset.
                if (r != 0) {
                    props.setRotation(r);
                }
            }
            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) { // vertical position
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 4);
            }
            // An absolute vertical position is converted from MGRAF to twips. A relative one stays
            // in character lengths.
            if (param.charAt(0) == 'A') { // absolute
                props.setVerticalAnchor(Anchor.Vertical.ABSOLUTE);
                yy = Constants.mgrafToTwips((double) Constants.stringToInt(param.substring(1)));
            } else { // relative
                props.setVerticalAnchor(Anchor.Vertical.RELATIVE);
                yy = Constants.stringToInt(param.toString());
            }

            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) { // horizontal position
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 5);
            }

            boolean relative = param.charAt(0) != 'A';
            // Both positions must use the same anchor. The expected token is "A" when the vertical
            // position was absolute and an integer when it was relative.
            if (relative != Anchor.Vertical.RELATIVE.equals(props.getVerticalAnchor())) {
                // horizontal and vertical anchor must be the same
                props.setPosition(new Point(0.0, yy));
                throw new InvalidParameterValueException(MTextCommand.GRF, param.toString(), -1, ".GRF " + source + " " + remainingParams, relative ? ParserToken.createKeyword(new String[] {"A"}) : ParserToken.create(ParserTokenType.INTEGER));
            }
            props.setPositionRelativeX(relative);

            // A relative x fills positionCL and leaves position at (0,0). An absolute x fills
            // position in twips and leaves positionCL at (0,0).
            if (relative) {
                xx = Constants.stringToInt(param.toString());
                props.setPositionCL(new Point(xx, yy));
                props.setPositionUnit(ImageProperty.SizeUnit.CL);
            } else { // absolute
                xx = Constants.mgrafToTwips((double) Constants.stringToInt(param.substring(1)));
                props.setPosition(new Point(xx, yy));
                props.setPositionUnit(ImageProperty.SizeUnit.INTERNAL);
            }
            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            // "Hidden" is matched in any case. Any other fourth token is ignored.
            if (param.length() > 0 && "Hidden".equalsIgnoreCase(param.toString())) { // hidden
                props.setHidden(Boolean.TRUE);
            }
        } catch (MTextFormatException e) {
            setDefaultGrfProperties(props);
            error = e;
        } catch (NumberFormatException e) {
            // The error is built before the defaults are reset. param still holds the token that
            // failed to parse, so the message names it.
            error = invalidNumericParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, param.toString(), -1);
            setDefaultGrfProperties(props);
        }

        // Format and number errors never escape. Callers must check getError().
        return new ParseGrfPropertiesResult(props, error);
    }

    /**
     * The different modes of the relaxed mode:
     * <ol>
     *   <li>STRICT - strict parsing</li>
     *   <li>SYNTAX_CHECK - parsing with additional syntax checks, e.g. for too many parameters</li>
     *   <li>SYNTAX_TREE - parsing for the syntax tree view</li>
     * </ol>
     *
     */
    public enum RelaxedModeLevel {
        STRICT,
        SYNTAX_CHECK,
        SYNTAX_TREE;
    }


    /**
     * <code>mHandler</code> receives notifications during document parsing.
     *
     * The handler is set via {@link #MTextDocumentSyntaxParser(MTextDocumentSyntaxHandler)}.
     */
    private final MTextDocumentSyntaxHandler mHandler;

    /**
     * The parser of MText command parameters and associated state information.
     */
    protected final CommandParameterParser mParamParser = new CommandParameterParser();
    private final RelaxedModeLevel mRelaxed;

    public MTextDocumentSyntaxParser(MTextDocumentSyntaxHandler handler) {
        this(handler, RelaxedModeLevel.STRICT);
    }
    
    /**
     * In this class the level only affects the extra-parameter check and the STG operand checks.
     */
    public MTextDocumentSyntaxParser(MTextDocumentSyntaxHandler handler, RelaxedModeLevel relaxed) {
        mHandler = handler;
        mRelaxed = relaxed;
    }

    /**
     * colorParam is expected to begin with "COLOR=". The value is upper-cased, so names, "CL"
     * prefixes and "RGB(" match in any case.
     */
    private Color decodeColor(String line, String colorParam) throws MTextFormatException {
        String colorValue = colorParam.substring("COLOR=".length()).toUpperCase();
        Color result = null;
        if (colorValue.length() == 0) {
            throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
        }
        if (colorValue.toUpperCase().startsWith("RGB(")) {
            int p1 = colorValue.indexOf('(');
            int p2 = colorValue.indexOf(')');
            // Without a closing ')' result stays null and the check at the end reports the
            // parameter as invalid.
            if (p1 > -1 && p1 + 1 < colorParam.length() && p2 > -1) {
                // RGB(r, g, b) => Color(r, g, b, 0)
                try {
                    // Example: "RGB(10,20,30)" is parsed as "Color(10,20,30,0)".
                    result = Color.parse("Color(" + colorValue.substring(p1 + 1, p2) + ",0)");
                } catch (IllegalArgumentException e) {
                    throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
                }
            }
        } else if (colorValue.startsWith("CL")) {
            // Keys are looked up upper-cased with the "CL" prefix. On a miss, the name without the
            // prefix is tried as a plain color name.
            result = DELPHI_COLORS.get(colorValue);
            if (result == null) {
                result = Color.colorByName(colorValue.substring(2));
            }
            return result;
        } else if (colorValue.charAt(0) >= '0' && colorValue.charAt(0) <= '9') {
            try {
                final int colorId = Integer.parseInt(colorValue.trim());
                return delphiColor(colorId);
            } catch (NumberFormatException e) {
                throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
            }
        } else {
            result = Color.colorByName(colorValue);
        }
        if (result == null) {
            throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
        }
        return result;
    }

    /**
     * Every command other than STF is passed to handleStr.
     */
    private void handleStf(MTextCommand command, int[] values) throws MTextFormatException {
        if (MTextCommand.STF.equals(command)) {
            mHandler.handleStf(values);
        } else {
            mHandler.handleStr(values);
        }
    }

    /**
     * Static so the static parseGrfProperties can use it without a parser instance.
     */
    protected final static MTextFormatException invalidNumericParameter(MTextCommand command, String commandLine, String parameter, int position) {
        return new InvalidIntegerParameterValueException(command, parameter, position, commandLine);
    }
    
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String expectedKeyword) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedKeyword);
    }

    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String[] expectedKeywords) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedKeywords);
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserToken)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken);
    }

    /**
     * Returns "left=value" when the parameter after '=' differs from the token left of it. Returns
     * null otherwise, including when there was no '='.
     */
    public String checkSubCommand () {
        String leftToken = mParamParser.previousLeftEqToken();
        String value = mParamParser.previousParam();
        if (leftToken != null) {
            if (value.length() > 0 && ! leftToken.equals(value)) {
                // wrong sub command after "="
                return mParamParser.previousLeftEqToken() + "=" + value;
            }
        }
        return null;
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserTokenType)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserTokenType expectedToken) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken);
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserToken, Exception)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken, Exception e) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken, e);
    }

    /**
     * The value is converted to text so it can be shown as the offending parameter.
     */
    protected final ParameterValueOutOfRangeException valueOutOfRange(MTextCommand command, String commandLine, int position, int value, int min, int max) {
        return new ParameterValueOutOfRangeException(command, String.valueOf(value), position, commandLine, value, min, max);
    }
    
    /**
     * Creates an <code>InvalidNumberOfParametersException</code> exception caused by the
     * specified command line and specified number of required parameters.
     * The exception is not caused by too many parameters.
     *
     * @param commandLine The command line.
     * @param required    The number of required parameters.
     * @return The created Exception.
     */
    protected static MTextFormatException missingParameter(MTextCommand command, String commandLine, int required) {
        return new InvalidNumberOfParametersException(command, commandLine, required, false);
    }

    /**
     * Creates an <code>InvalidNumberOfParametersException</code> exception caused by the
     * specified command line and specified number of required parameters.
     * The exception is caused by too many parameters.
     *
     * @param commandLine The command line.
     * @return The created Exception.
     */
    protected MTextFormatException tooManyParameters(MTextCommand command, String commandLine, int required) {
        return new InvalidNumberOfParametersException(command, commandLine, required, true);
    }
    
    /**
     * Reads one name=value or name="value" pair starting at startAt and returns the index just
     * past the terminator. Without '=', the rest of the line becomes the name and the value is
     * empty. Example: for ` a="b c" d=e` and startAt 0, name is "a", value is "b c", and it
     * returns 8. The next call skips the space and reads d=e. At the end of the line the result is
     * len + 1.
     */
    private int nextJediInfoParam(int startAt, String line, StringBuffer name, StringBuffer value) {
        int pos = startAt;
        int len = line.length();
        while (pos < len && line.charAt(pos) == ' ') {
            pos++;
        }
        name.setLength(0);
        char c;
        while (pos < len) {
            c = line.charAt(pos);
            if (c == '=') {
                pos++;
                break;
            }
            name.append(c);
            pos++;
        }
        value.setLength(0);
        char closeChar = ' ';
        if (pos < len) {
            c = line.charAt(pos);
            if (c == '"') {
                closeChar = c;
                pos++;
            }
        }
        while (pos < len) {
            c = line.charAt(pos);
            if (c == closeChar) {
                break;
            }
            value.append(c);
            pos++;
        }
        return pos + 1;
    }
    
    private void parseAbs(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.ABS, originalLine);

        mParamParser.reset(MTextCommand.ABS, originalLine, line, 5);
        String paramStr = mParamParser.nextParam(true);
        // The first character only narrows the choice. Each keyword still needs an exact,
        // case-sensitive match. "FON" behaves like "ON".
        switch (paramStr.charAt(0)) {
            case 'O':
                if ("ON".equals(paramStr)) {
                    mHandler.handleAbsOnOff(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                if ("OFF".equals(paramStr)) {
                    mHandler.handleAbsOnOff(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'B':
                if ("BEGIN".equals(paramStr)) {
                    mHandler.handleAbsRange(true, mParamParser.nextIntParam(0, false));
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'E':
                if ("END".equals(paramStr)) {
                    mHandler.handleAbsRange(false, 0);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'F':
                if ("FON".equals(paramStr)) {
                    mHandler.handleAbsOnOff(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
        }

        // Rewinds the parser so the first token, which was not a keyword, is read again as the
        // first number.
        mParamParser.reset(MTextCommand.ABS, originalLine, line, 5);

        int lineCnt = mParamParser.nextIntParam(2, true);
        int lineCntPrev = mParamParser.nextIntParam(0, false);

        mHandler.handleAbs(lineCnt, lineCntPrev);
        checkTooManyParameters(originalLine, 2);
    }

    /**
     * In the SYNTAX_CHECK mode checks, if there are more parameters to parse and if true,
     * throws a <code>InvalidNumberOfParametersException</code> exception.
     *
     * @param originalLine the originalLine to analyse
     * @param expected number of expected parameters
     * @throws MTextFormatException <code>InvalidNumberOfParametersException</code> exception if in the SYNTAX_CHECK mode there are too many parameters
     * @see #mRelaxed
     */
    public void checkTooManyParameters(String originalLine, int expected) {
        // Only SYNTAX_CHECK rejects extra parameters. STRICT and SYNTAX_TREE accept them silently.
        // Because this method declares no throws clause, MTextFormatException has to be unchecked.
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed) && mParamParser.hasMore()) {
            throw tooManyParameters(mParamParser.getCommand(), originalLine, expected);
        }
    }

    private boolean hasVariables(String value) {
        if (value.indexOf("*") > -1 || value.indexOf("$") > -1) {
            return true;
        }
        return false;
    }

    private void parseAbstractSet(MTextCommand command, String line, boolean withOperand) throws MTextFormatException {
        // The whole line must match a key exactly for the command to be skipped. Skipped lines
        // reach neither the parser nor the handler.
        if (CommandList.GENERATED_FIELD_COMMANDS.containsKey(line)) {
            return; // generated field commands are ignored
        }
        String operand;
        mParamParser.reset(command, line, line, 5);
        VariableName targetVariable = mParamParser.nextTargetVariable();
        // Without an operand, anything after the target variable counts as an extra parameter.
        if (withOperand) {
            operand = mParamParser.remaining();
        } else {
            operand = "";
            checkTooManyParameters(line, 1);
        }

        // In SYNTAX_CHECK mode the STG operand needs two numeric tokens and a non-empty rest. A
        // token containing a variable skips the numeric check. The second token's error offset
        // adds prevIndex so it points at that token and not the first.
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed) && MTextCommand.STG.equals(command)) {
            final StringBuilder op = new StringBuilder();
            int index = EditSet.extractNextParameter(operand, 0, true, op);
            if (op.length() == 0) {
                throw missingParameter(command, line, 4);
            }
            if (!hasVariables(op.toString())) {
                if (!Constants.validateMTextNumber(op.toString(), true)) {
                    throw invalidNumericParameter(command, line, op.toString(),
                            mParamParser.getLastTokenOffset());
                }
                op.setLength(0);
                final int prevIndex = index;
                index = EditSet.extractNextParameter(operand, index, true, op);
                if (op.length() == 0) {
                    throw missingParameter(command, line, 4);
                }
                if (!hasVariables(op.toString())) {
                    if (!Constants.validateMTextNumber(op.toString(), true)) {
                        throw invalidNumericParameter(command, line, op.toString(),
                                mParamParser.getLastTokenOffset() + prevIndex);
                    }
                    String val = EditSet.rtrim(operand.substring(index));
                    if (val.length() == 0) {
                        throw missingParameter(command, line, 4);
                    }

                }
            }
        }

        // Operands containing '*' or '$' skip all numeric checks, because their value is only
        // known after variable resolution.
        if (withOperand && !hasVariables(operand)) {
            String s;
            switch (command.getIdent()) {
                case 3:
                case 22:
                case 60:
                case 103:
                    // For these idents the whole operand must be a valid MText number.
                    if (!Constants.validateMTextNumber(operand, false)) {
                        throw invalidNumericParameter(command, line, operand,
                                mParamParser.getLastTokenOffset());
                    }
                    break;

                // Ident 113 takes "number,length". Only the last comma splits, so "12.5,4" gives
                // the number "12.5" and length 4. Length must be 1..15, and the reported offset
                // points just past the comma.
                case 113:
                    int pos = operand.lastIndexOf(',');
                    int length;
                    if (pos < 0) { // length must be specified
                        throw missingParameter(command, line, 3);
                    } else {
                        s = operand.substring(pos + 1);
                        length = Constants.safeStringToInt(s, 15);
                        s = operand.substring(0, pos);
                        if (!Constants.validateMTextNumber(s, false)) {
                            throw invalidNumericParameter(command, line, s,
                                    mParamParser.getLastTokenOffset());
                        }
                    }
                    if (length < 1 || length > 15) {
                        throw valueOutOfRange(command, line, mParamParser.getLastTokenOffset() + pos + 1,
                                length, 1, 15);
                    }
                    break;
            }
        }
        mHandler.handleAstractSet(command, targetVariable, operand);
    }

    private void parseAlias(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.ALI, originalLine);

        // Both the original and the resolved argument are the resolved line, so errors quote the
        // line after variable resolution.
        mParamParser.reset(MTextCommand.ALI, line, line, 5);
        final String originalModel = mParamParser.nextAposParam(true);
        if (!originalModel.startsWith("#")) {
            throw invalidParameter(MTextCommand.ALI, line, originalModel, mParamParser.getLastTokenOffset(),
                    ParserTokenType.MODEL_NAME);
        }

        final String replacementModel = mParamParser.nextAposParam(true);
        // The replacement model may be empty. Otherwise it must start with '#' like the original.
        if (!replacementModel.isEmpty() && !replacementModel.startsWith("#")) {
            throw invalidParameter(MTextCommand.ALI, line, replacementModel, mParamParser.getLastTokenOffset(),
                    ParserTokenType.MODEL_NAME);
        }
        mHandler.handleAli(originalModel, replacementModel);
        checkTooManyParameters(originalLine, 2);
    }

    private void parseArc(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.ARC, originalLine);
        mParamParser.reset(MTextCommand.ARC, originalLine, line, 5);
        // The rest of the line is passed unchanged, so extra parameters are never reported.
        String description = mParamParser.remaining();
        mHandler.handleArc(description);
    }

    private void parseBot(String originalLine) throws MTextFormatException
    {
        String resolvedLine = mHandler.resolveVariables(MTextCommand.BOT, originalLine);
        mParamParser.reset(MTextCommand.BOT, originalLine, resolvedLine, 5);
        // A BOT with no parameters selects an empty model name.
        if (!mParamParser.hasMore()) {
            mHandler.handleBotModel("");
            return;
        }
        String paramStr = mParamParser.nextAposParam(true);
        // '#' marks a model name. "START", "END" and "EXIT" are compared exactly. Anything else
        // reaches the error listing those three keywords.
        switch (paramStr.charAt(0)) {
            case '#':
                mHandler.handleBotModel(paramStr);
                checkTooManyParameters(originalLine, 1);
                return;
            case 'S':
                if ("START".equals(paramStr)) {
                    mHandler.handleBotInline(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'E':
                if ("END".equals(paramStr)) {
                    mHandler.handleBotInline(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                // EXIT passes the rest of the line as-is and never checks for too many parameters.
                if ("EXIT".equals(paramStr)) {
                    mHandler.handleBotExit(mParamParser.remaining());
                    return;
                }
                break;
        }
        throw invalidParameter(MTextCommand.BOT, originalLine, paramStr.toString(), mParamParser.getLastTokenOffset(),
                new String[] {"END", "EXIT", "START"});
    }

}
