package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MTextDocumentSyntaxParser
{
    /**
     * STRICT forces boolean parsing of BOOLEAN_OR_VARIABLE values. SYNTAX_CHECK turns on
     * duplicate-property rejection and is passed on as the relaxed flag for font parsing.
     */
    public static enum RelaxedModeLevel { STRICT, SYNTAX_CHECK, SYNTAX_TREE }

    private final MTextDocumentSyntaxHandler mHandler;
    protected final CommandParameterParser mParamParser = new CommandParameterParser();
    private final RelaxedModeLevel mRelaxed;

    private MTextCommandSupportLevel mLastSupportLevel;

    /**
     * Selects how parseFormFieldProperties reads the value of each allowed property.
     */
    public enum FormFieldParameterType { COLOR, STRING, FORMFIELD_STRING, INTEGER, BOOLEAN, UNIT, DOUBLE, FONT_INFO,
        ANCHOR_X, ANCHOR_Y, JAVA_SCRIPT, APPLY_CHANGES_OPTIONS, BOOLEAN_OR_VARIABLE, WRAP_STYLE, BREAKTYPE,
        SPACERESOLUTION, PRINT_REPRESENTATION, ALIGNMENT_OPTION, STRINGS  }

    /**
     * HashMap that refuses a second put for an existing key by throwing
     * DuplicateParameterException. Because it overrides HashMap.put, it can only declare
     * MTextFormatException if that exception is unchecked.
     */
    public static class UniqueParamMap<K,V> extends HashMap<K,V> {

        public V put(K key, V value, String propName) throws MTextFormatException
        {
            if (containsKey(key)) {
                // Without an explicit name, the error is labelled with the ImageProperty name, the
                // FormFieldProperty constant name, or else toString().
                if (propName == null) {
                    if (key instanceof ImageProperty) {
                        propName = ((ImageProperty) key).getName();
                    } else if (key instanceof FormFieldProperty) {
                        propName = ((FormFieldProperty) key).name();
                    } else {
                        propName = key.toString();
                    }
                }
                throw new DuplicateParameterException(propName);
            } else {
                return super.put(key, value);
            }
        }

        /**
         * Routes every ordinary put, including those from generic Map code, through the duplicate
         * check.
         */
        @Override
        public V put(K key, V value) throws MTextFormatException {
            return put(key, value, null);
        }
    }

    private void parsePut(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.PUT, originalLine);

        mParamParser.reset(MTextCommand.PUT, originalLine, line, 5);

        int stackNr = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        boolean clean = true;
        if (mParamParser.hasMore())
        {
            String paramStr = mParamParser.nextParam(false);
            // The only accepted optional keyword is "NOCL", matched case-sensitively. It turns
            // cleaning off.
            if ("NOCL".equals(paramStr))
            {
                clean = false;
            } else
            {
                throw invalidParameter(MTextCommand.PUT, originalLine, paramStr, mParamParser.getLastTokenOffset(), "NOCL");
            }
        }
        // The handler runs before the excess-parameter check, so a line with too many parameters
        // has already taken effect when the exception is thrown.
        mHandler.handlePut(stackNr, clean);
        checkTooManyParameters(originalLine, 2);
    }

    private void parsePwd(String line) throws MTextFormatException
    {
        // The password line is used as given, with no variable resolution.
        mParamParser.reset(MTextCommand.PWD, line, line, 5);

        String pwd = mParamParser.nextParam(true);
        mHandler.handlePwd(pwd);
        checkTooManyParameters(line, 1);
    }

    private void parsePwi(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.PWI, line, line, 5);

        String pwd = mParamParser.nextParam(true);
        mHandler.handlePwi(pwd);
        checkTooManyParameters(line, 1);
    }

    private void parseSiz(String originalLine) throws MTextFormatException
    {
        int pageSize = parseLogicalPageSize(MTextCommand.SIZ, originalLine);
        mHandler.handleSiz(pageSize);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseSpc(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.SPC, originalLine);

        mParamParser.reset(MTextCommand.SPC, originalLine, line, 5);

        int blankLines = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // any value other than 0 marks the command as deprecated
        if (blankLines != 0)
        {
            // Read by callers after parsing to learn the support level of the last command.
            mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
        }
        mHandler.handleSpc(blankLines);
        checkTooManyParameters(originalLine, 1);
    }

    void parseStf(MTextCommand command, String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(command, originalLine);

        mParamParser.reset(command, originalLine, line, 5);

        int[] values = new int[9];
        // Integer.MIN_VALUE marks a slot as not given, so the handler can tell missing values from
        // zeros.
        Arrays.fill(values, 0, values.length, Integer.MIN_VALUE);

        int left = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // With no left value the handler gets all nine slots unset, and the excess-parameter check
        // is skipped.
        if (left == Integer.MIN_VALUE) // no parameters
        {
            handleStf(command, values);
            return;
        }
        // The right value defaults to 70 when omitted and must be at least 1.
        int right = mParamParser.nextIntParam(70, false);
        if (right < 1)
        {
            throw invalidParameter(command, originalLine, Integer.toString(right), mParamParser.getLastTokenOffset(), ParserToken.createRangeValue(1, Integer.MAX_VALUE));
        }
        values[0] = left;
        values[1] = right;

        if (mParamParser.hasMore())
        {
            int i = 2;
            // At most seven further values fill slots 2 to 8, so "10 60 5" gives [10, 60, 5, MIN,
            // ...].
            do
            {
                if (!mParamParser.hasMore())
                {
                    break;
                }
                values[i] = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
                i++;
            }
            while (i < values.length);
        }
        handleStf(command, values);
        checkTooManyParameters(originalLine, 9);
    }

    private void parseStk(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.STK, originalLine);

        mParamParser.reset(MTextCommand.STK, originalLine, line, 5);

        String paramStr = mParamParser.nextParam(true);

        // "0" is tested before numeric parsing, so stack 0 always means end and never reaches
        // handleStk. These keywords are case-sensitive.
        if ("0".equals(paramStr) || "END".equals(paramStr))
        {
            mHandler.handleStkEnd();
        } else if ("CLR".equals(paramStr))
        {
            mHandler.handleStkClr();
        } else
        {
            int stackNr;

            try
            {
                stackNr = Integer.parseInt(paramStr);
            } catch (NumberFormatException e)
            {
                throw invalidNumericParameter(MTextCommand.STK, originalLine, paramStr, mParamParser.getLastTokenOffset());
            }

            mHandler.handleStk(stackNr);
        }
        checkTooManyParameters(originalLine, 1);
    }

    private void parseSyn(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.SYN, line);

        mHandler.handleSyn();

        checkTooManyParameters(line, 0);
    }

    private void parseTab(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.TAB, originalLine);

        mParamParser.reset(MTextCommand.TAB, originalLine, line, 5);

        String paramStr = mParamParser.nextParam(false);
        // TYP is matched case-insensitively, and its number is mandatory. This method makes no
        // check for extra parameters.
        if ("TYP".equalsIgnoreCase(paramStr))
        {
            int typ = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
            mHandler.handleTabTyp(typ);
        } else
        {
            ArrayList<TabStop> tabs;

            // Tab markers are scanned in the variable-resolved line, starting at the same offset 5
            // given to reset. A line no longer than that clears to handleTab() with no stops.
            int len = line.length();
            if (len <= 5)
            {
                mHandler.handleTab();
            } else
            {
                tabs = new ArrayList<TabStop>();

                int pos = 5;
                char c;
                while (pos < len)
                {
                    c = line.charAt(pos);
                    switch (c)
                    {
                        case '>':
                            pos = parseTabPos(line, pos, TabStop.RIGHT, tabs);
                            break;
                        case '<':
                            pos = parseTabPos(line, pos, TabStop.LEFT, tabs);
                            break;
                        case 'C':
                        case 'c':
                            pos = parseTabPos(line, pos, TabStop.CENTERED, tabs);
                            break;
                        case 'D':
                        case 'd':
                            pos = parseTabPos(line, pos, TabStop.DECIMAL, tabs);
                            break;
                        // Any char that is not a marker, such as a blank or stray text, is skipped
                        // one at a time.
                        default:
                            pos++;
                            break;
                    }
                }
                mHandler.handleTab(tabs.toArray(new TabStop[tabs.size()]));
            }
        }
    }

    private Border parseTableBorder(String value)
    {
        // StringTokenizer drops empty fields, so "5//2" yields only "5" and "2": the 2 becomes the
        // border type, not the width. The fields are inset/type/width/color, and the length checks
        // below never see an empty token.
        StringTokenizer tokenizer = new StringTokenizer(value, "/");

        int inset = Integer.MIN_VALUE;
        if (tokenizer.hasMoreTokens())
        {
            // An absent or unparsable inset still passes Integer.MIN_VALUE through convertTwips,
            // while width keeps Integer.MIN_VALUE unconverted when its token is missing.
            inset = convertTwips(Constants.safeStringToInt(tokenizer.nextToken(), inset));
        }

        Border.BorderType type = null;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                // A type token that is not a number falls back to id 1.
                int id = Constants.safeStringToInt(next, 1);
                type = Border.BorderType.fromId(id);
            }
        }

        int width = Integer.MIN_VALUE;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                width = convertTwips(Constants.safeStringToInt(next, width));
            }
        }

        Color color = null;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                // The raw token is wrapped as "Color(...)" so the regular Color syntax parser can
                // read the bare value.
                color = Color.parse("Color(" + next + ")");
            }
        }
        return Border.getBorder(Integer.valueOf(width), type, color, Integer.valueOf(inset));
    }

    private int parseTabPos(String line, int pos, TabStop.Type type, ArrayList result)
    {
        // Skips the marker char. A marker at the very end of the line adds no stop.
        pos++;

        int len = line.length();
        if (pos == len)
        {
            return pos;
        }

        char c = line.charAt(pos);
        // The char after the marker is consumed even when it is not a digit, so that char is
        // skipped and no stop is added.
        pos++;

        int tabPos = 0;
        if (c >= '0' && c <= '9')
        {
            tabPos = c - 48;
            for (; pos < len; pos++)
            {
                c = line.charAt(pos);
                if (c < '0' || c > '9')
                {
                    break;
                }
                // Decimal accumulation: "<125" gives 1, 12, 125. A digit run too long for int
                // wraps without an error.
                tabPos = 10 * tabPos + c - 48;
            }
            // A zero position keeps its entry but is typed INVALID, which also changes the flag
            // passed to mtextToTwipsX to true.
            if (tabPos == 0)
            {
                type = TabStop.INVALID;
            }
            // The second argument is false only for right and decimal stops.
            TabStop tab = new TabStop(Constants.mtextToTwipsX(tabPos,
                    !TabStop.RIGHT.equals(type) && !TabStop.DECIMAL.equals(type)), type);
            result.add(tab);
        }
        return pos;
    }

    private FontInformation parseBulletFont(String line, ParagraphPropertiesParseResult result) throws MTextFormatException
    {
        String font;
        try
        {
            font = mParamParser.nextParamToRightBracket(false);
        } catch (InvalidParameterValueException e)
        {
            throw invalidParameter(mParamParser.getCommand(), line, e.getParameter(), mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
        }

        int fontParamOffset = mParamParser.getLastTokenOffset();

        // Without '(' the text is stored as a plain bullet font name and null is returned. With
        // '(' the prefix, if any, must be "font" in any case.
        int pos = font.indexOf('(');
        if (pos >= 0)
        {
            if (pos > 0)
            {
                String prefix = font.substring(0, pos);
                if (!prefix.equalsIgnoreCase("font"))
                {
                    throw invalidParameter(mParamParser.getCommand(), line, font, fontParamOffset, ParserTokenType.BULLET_FONT);
                }
            }
            FontInformation fontInfo = mParamParser.parseFontInformation(line, font, fontParamOffset, pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK), mHandler.getDestinationFontNameAliases());
            result.setProperty("BULLET_FONT", fontInfo, "bulletfont");
            return fontInfo;
        } else
        {
            result.setProperty("BULLET_FONT", font, "bulletfont");
            return null;
        }
    }

    private Map<FormFieldProperty, Object> parseFormFieldProperties(String line, HashMap<FormFieldProperty, FormFieldParameterType> parameters, List<MTextFormatException> errors)
    {
        Map<FormFieldProperty, Object> result;
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed))
        {
            // Only SYNTAX_CHECK rejects a repeated property. In the other modes a plain HashMap
            // keeps the last value given.
            result = new UniqueParamMap<FormFieldProperty, Object>(); // throws exception for an already used parameter
        } else
        {
            result = new HashMap<FormFieldProperty, Object>();
        }
        FormFieldProperty key;
        while (mParamParser.hasMore())
        {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            FormFieldParameterType parameterValue;
            // This catch covers only the name lookup. An unknown name or a property not in the
            // allowed set is recorded in errors, and its value is consumed with nextAposParam so
            // the next name starts at the right place.
            try
            {
                key = FormFieldProperty.valueOf(param.toUpperCase());
                parameterValue = parameters.get(key);
                if (parameterValue == null)
                {
                    errors.add(invalidFormFieldParameter(line, parameters, param));
                    mParamParser.nextAposParam(false);
                    continue;
                }
            }
            catch (IllegalArgumentException e)
            {
                errors.add(invalidFormFieldParameter(line, parameters, param));
                mParamParser.nextAposParam(false);
                continue;
            }

            try
            {
                switch (parameterValue)
                {
                    case COLOR:
                        Color color = mParamParser.parseColor(MTextCommand.FORMFIELD, line, false, false, false);
                        result.put(key, color);
                        break;
                    case STRING:
                    case JAVA_SCRIPT:
                        String value = mParamParser.nextAposParam(false);
                        result.put(key, value);
                        break;
                    case FORMFIELD_STRING:
                        value = mParamParser.nextAposParam(false);
                        if (!FormComponent.isValidFieldName(value))
                        {
                            throw invalidParameter(MTextCommand.FORMFIELD, line, value, mParamParser.getLastTokenOffset(), ParserTokenType.FORMFIELD_NAME);
                        }
                        result.put(key, value);
                        break;
                    case INTEGER:
                    {
                        result.put(key, Integer.valueOf(mParamParser.nextIntParam(0, true)));
                        break;
                    }
                    case BOOLEAN:
                        Boolean bValue = mParamParser.nextBooleanParam(false, false);
                        result.put(key, bValue);
                        break;
                    case UNIT:
                        Integer iValue = mParamParser.parseUnitValue(line, key.toString(), false);
                        result.put(key, iValue);
                        break;
                    case DOUBLE:
                        value = mParamParser.nextParam(false);
                        result.put(key, Double.parseDouble(value));
                        break;
                    case FONT_INFO:
                        String font;
                        try
                        {
                            font = mParamParser.nextParamToRightBracket(false);
                        } catch (InvalidParameterValueException e)
                        {
                            throw invalidParameter(MTextCommand.PAR, line, e.getParameter(), mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
                        }

                        int fontParamOffset = mParamParser.getLastTokenOffset();

                        int pos = font.indexOf('(');
                        // A value starting with '(' needs no prefix. Any other value, including
                        // one with no '(' at all (pos -1), must start with "font" and have '('
                        // exactly at index 4, as in "font(...)".
                        if (pos != 0)
                        {
                            String prefix = font.substring(0, Math.min(4, font.length()));
                            if (!prefix.equalsIgnoreCase("font"))
                            {
                                throw invalidParameter(MTextCommand.PAR, line, font, fontParamOffset, ParserTokenType.BULLET_FONT);
                            }
                            if (pos != 4)
                            {
                                throw invalidParameter(MTextCommand.PAR, line, font, fontParamOffset, "(");
                            }
                        }
                        FontInformation fontInfo = mParamParser.parseFontInformation(line, font, mParamParser.getLastTokenOffset(), pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK), mHandler.getDestinationFontNameAliases());
                        // The closing bracket is checked only after parseFontInformation has run,
                        // so errors inside the bracket are reported before a missing ')'.
                        if (!font.endsWith(")"))
                        {
                            throw invalidParameter(MTextCommand.PAR, line, font, mParamParser.getPos(), ")");
                        }

                        result.put(key, fontInfo);
                        break;
                    case ANCHOR_X:
                        Anchor.Horizontal anchorX = parseHorizontalAnchor(line, mParamParser);
                        result.put(key, anchorX);
                        break;
                    case ANCHOR_Y:
                        Anchor.Vertical anchorY = parseVerticalAnchor(line, mParamParser);
                        result.put(key, anchorY);
                        break;
                    case APPLY_CHANGES_OPTIONS:
                        ApplyChangesOption option = parseApplyChangesOption(line);
                        result.put(key, option);
                        break;
                    case BOOLEAN_OR_VARIABLE:
                        // Only STRICT insists on a boolean. The other levels keep the raw token
                        // text.
                        if (RelaxedModeLevel.STRICT.equals(mRelaxed))
                        {
                            result.put(key, mParamParser.nextBooleanParam(false, false));
                        } else
                        {
                            result.put(key, mParamParser.nextParam(false));
                        }
                        break;
                    case WRAP_STYLE:
                        ImageProperty.Wrap wrapStyle = parseWrap(line);
                        result.put(key, wrapStyle);
                        break;
                    case BREAKTYPE:
                        BreakType bt = parseBreakType(line, true, mParamParser);
                        result.put(key, bt);
                        break;
                    case SPACERESOLUTION:
                        SpaceResolution resolution = getResolutionParam(line, mParamParser);
                        result.put(key, resolution);
                        break;
                    case PRINT_REPRESENTATION:
                        FormFieldProperty.PrintRepresentation printRep = parsePrintRepresentation(line);
                        result.put(key, printRep);
                        break;
                    case ALIGNMENT_OPTION:
                        AlignmentOption alignmentOption = parseAlignmentOption(line);
                        result.put(key, alignmentOption);
                        break;
                    case STRINGS:
                        // The value is a bracketed list. The first skip steps over the opening
                        // delimiter and the loop reads entries until the next char is ')'. Running
                        // out of input before ')' is an error.
                        mParamParser.skip();
                        ArrayList<String> strings = new ArrayList<String>();
                        while (mParamParser.nextChar() != ')')
                        {
                            if (!mParamParser.hasMore())
                            {
                                throw invalidParameter(MTextCommand.FORMFIELD, line, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), ")");
                            }
                            String style = mParamParser.nextParamToRightBracket(true, true, true);
                            strings.add(style);
                        }
                        // Steps over the closing ')' so the next property name starts cleanly.
                        mParamParser.skip();
                        result.put(key, strings.toArray(new String[strings.size()]));
                        break;
                }
            }
            catch (MTextFormatException e)
            {
                errors.add(e);
            }
        }
        return result;
    }

    private ApplyChangesOption parseApplyChangesOption(String line) throws MTextFormatException
    {
        ApplyChangesOption result;
        // The name is upper-cased, so matching against the enum constants ignores case.
        String option = mParamParser.nextParam(true).toUpperCase();
        try
        {
            result = ApplyChangesOption.valueOf(option);
        }
        catch (IllegalArgumentException e)
        {
            throw invalidParameter(MTextCommand.FORMFIELD, line, option, mParamParser.getLastTokenOffset(), ApplyChangesOption.getNames());
        }
        return result;
    }

    private AlignmentOption parseAlignmentOption(String line) throws MTextFormatException
    {
        AlignmentOption result;
        String option = mParamParser.nextParam(true).toUpperCase();

        try
        {
            // Integer.parseInt's NumberFormatException is an IllegalArgumentException, so
            // non-numeric input is caught here along with rejections from AlignmentOption.get.
            result = AlignmentOption.get(Integer.parseInt(option));
        }
        catch (IllegalArgumentException e)
        {
            throw invalidParameter(MTextCommand.FORMFIELD, line, option, mParamParser.getLastTokenOffset(), ApplyChangesOption.getNames());
        }
        return result;
    }

    private MTextFormatException invalidFormFieldParameter(String line, HashMap<FormFieldProperty, FormFieldParameterType> parameters, String param)
    {
        FormFieldProperty[] params = parameters.keySet().toArray(new FormFieldProperty[parameters.keySet().size()]);
        String[] validParams = new String[params.length];
        for (int i = 0; i < params.length; i++)
        {
            FormFieldProperty pro = params[i];
            validParams[i] = pro.toString();
        }
        // HashMap key order is unspecified. Sorting keeps the list of valid names in the message
        // stable.
        Arrays.sort(validParams);
        return invalidParameter(MTextCommand.FORMFIELD, line, param, mParamParser.getLastTokenOffset(), validParams);
    }

    protected void addParPropertyResult(MTextDocumentSyntaxParser.ParagraphPropertiesParseResult result, String key, Object value, String propertyName)
    {
        result.setProperty(key, value, propertyName);
    }

    protected void addParStyleResult(MTextDocumentSyntaxParser.ParagraphPropertiesParseResult result, String value)
    {
        result.setStyleName(value);
    }


}
