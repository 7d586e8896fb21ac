package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Syntax parser that reads the parameters of layout, section, image and note commands
 * and hands the results to the document handler.
 */
public class MTextDocumentSyntaxParser {

    /**
     * Stored lowercase because image parameter names are lowercased before they are compared with
     * equals.
     */
    static final String PARAM_ANCHORY_LOWERCASE
            = "AnchorY".toLowerCase();
    static final String PARAM_ANCHORX_LOWERCASE
            = "AnchorX".toLowerCase();

    public static final String PAR_SPACEAFTER_RESOLUTION_LOWERCASE
            = "spaceAfterResolution".toLowerCase();

    public static final String PAR_SPACEBEFORE_RESOLUTION_LOWERCASE
            = "spaceBeforeResolution".toLowerCase();

    public static final String PAR_KEEPWITHNEXT_ATTRIBUTE = "keepWithNext".toLowerCase();
    public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE = "keepWithPrevious".toLowerCase();

    private final MTextDocumentSyntaxHandler mHandler;

    protected final CommandParameterParser mParamParser = new CommandParameterParser();

    private MTextCommandSupportLevel mLastSupportLevel;

    public static enum RelaxedModeLevel {
        STRICT, SYNTAX_CHECK, SYNTAX_TREE
    }

    /**
     * Carries the parsed properties together with a deferred parse error, so callers can pass the
     * properties on before reporting the error.
     */
    private static class ParseSectionPropertiesResult {
        private final PropertyValues mProps;
        private final MTextFormatException mError;
        private final String mParentName;

        public ParseSectionPropertiesResult(PropertyValues props, String parentName,
                MTextFormatException error) {
            this.mProps = props;
            this.mError = error;
            this.mParentName = parentName;
        }

        public PropertyValues getProps() {
            return this.mProps;
        }

        /**
         * Does nothing when parsing produced no error.
         */
        public void rethrowException() {
            if ( mError != null ) {
                throw mError;
            }
        }

        public String getParentName() {
            return this.mParentName;
        }
    }
    /**
     * Positional parameters in this order: left, width, spaceBefore, spaceAfter, type, lineWidth,
     * color. The opening bracket is optional, but the closing one is required.
     */
    private NoteSeparator parseNoteSeparator(String line) {
        if ( mParamParser.nextChar() == '(' ) {
            mParamParser.skip();
        }
        Border.BorderType type = null;
        int left = mParamParser.parseUnitValue(line, "left");
        int width = mParamParser.parseUnitValue(line, "width");
        int spaceBefore = mParamParser.parseUnitValue(line, "spaceBefore");
        int spaceAfter = mParamParser.parseUnitValue(line, "spaceAfter");
        boolean typeSet = false;
        String param = mParamParser.nextParam(true);
        if ( param.length() > 0 ) {
            // A type starting with a digit is looked up by numeric id, any other text by name. An
            // empty type leaves type null without an error.
            if ( Character.isDigit(param.charAt(0)) ) {
                type = Border.BorderType.fromId(Integer.parseInt(param));
            } else {
                type = Border.BorderType.fromName(param);
            }
            typeSet = true;
        }
        int lineWidth = mParamParser.nextIntParam(0, true);
        Color color;
        try {
            color = mParamParser.parseColor(
                    MTextCommand.CELL, line, true);
        } catch ( MTextFormatException e ) {
            // The closing bracket is consumed before rethrowing, so the parser is positioned after
            // the separator.
            if ( mParamParser.nextChar() == ')' ) {
                mParamParser.skip();
            }
            throw e;
        }
        if ( mParamParser.nextChar() != ')' ) {
            throw invalidParameter(MTextCommand.SECTION, line,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ")");
        }
        mParamParser.skip();
        // An unknown type is reported only after the closing bracket has been checked and
        // consumed. A missing bracket is therefore reported first.
        if ( typeSet ) {
            // type attribute was given, but we could not parse the value
            if ( type == null ) {
                throw invalidParameter(MTextCommand.SECTION, line,
                        param,
                        mParamParser.getLastTokenOffset(),
                        Border.BorderType.getNames());
            }
        }
        return new NoteSeparator(type, left, width, spaceBefore, spaceAfter, lineWidth,
                color);
    }

    private void parseSection(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.SECTION, originalLine);
        // Parsing starts after the command name plus one separating character: ".SECTION" has 8
        // characters, so the offset is 9. Errors refer to originalLine, while values come from the
        // resolved line.
        mParamParser.reset(MTextCommand.SECTION, originalLine, line, (".SECTION").length() + 1);

        ParseSectionPropertiesResult props = parseSectionProperties(line, false);

        // The handler receives the properties before any deferred parse error is rethrown, so a
        // partly valid .SECTION line still reaches the handler. Swapping these two lines would
        // lose the section on the first bad parameter.
        mHandler.handleSection(props.getProps());
        props.rethrowException();
    }

    private void parseLayout(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LAYOUT, originalLine);
        mParamParser.reset(MTextCommand.LAYOUT, originalLine, line,
                (".LAYOUT").length() + 1);
        // The layout name is given in apostrophes. The flag is true only when the parser is not
        // relaxed at the SYNTAX_CHECK level.
        String layoutName = mParamParser.nextAposParam(
                !isRelaxed(RelaxedModeLevel.SYNTAX_CHECK));

        ParseSectionPropertiesResult props = parseSectionProperties(line, true);

        // The layout is handed to the handler first and the deferred error is thrown afterwards,
        // the same order as in parseSection.
        mHandler.handleLayout(layoutName, props.getParentName(), props.getProps());
        props.rethrowException();
    }

    /**
     * Parses a bracketed, comma separated list of layout occurrence types, each
     * followed by a space and its layout name.
     * @param originalLine the original line to put into the exceptions
     * @param emptyBackPageLauout selects the set of allowed occurrence types
     * @return the parsed layout definitions
     * @throws MTextFormatException if the list is malformed or contains a type that is not allowed
     */
    private SectionLayoutProperty parseSectionLayoutsProperty(String originalLine,
            boolean emptyBackPageLauout) throws MTextFormatException {
        // Expects "(type name, type name, ...)". The whole bracket content is read first and then
        // split at commas, so a layout name cannot contain a comma. "()" yields an empty result.
        SectionLayoutProperty result
                = new SectionLayoutProperty(emptyBackPageLauout);
        char nextChar = mParamParser.nextChar();
        if ( nextChar != '(' ) {
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.SECTION_LAYOUTS, new String[]{"("}));
        }
        mParamParser.skip();
        String value;
        try {
             value = mParamParser.nextParamToRightBracket(true);
        } catch ( InvalidParameterValueException e ) {
            // A value error inside the brackets is reported with the allowed section layout tokens
            // as the expected input.
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    e.getParameter(), e.getPosition(),
                    ParserTokenType.SECTION_LAYOUTS);
        }
        char nextChar2 = mParamParser.nextChar();
        if ( nextChar2 != ')' ) {
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.SECTION_LAYOUTS, new String[]{")"}));
        }
        mParamParser.skip();
        // allowed parameters
        SectionLayoutOccurenceType[] allowedTypes =
                SectionLayoutOccurenceType.values(emptyBackPageLauout);
        StringTokenizer tok = new StringTokenizer(value, ",");
        while (tok.hasMoreTokens()) {
            String layout = tok.nextToken();
            layout = layout.trim();
            // After trim, pos is -1 when the entry has no space, and such an entry is rejected.
            // The layout name is everything after the first space and may itself contain spaces.
            int pos = layout.indexOf(' ');
            if ( pos < 1 ) {
                // All entry errors report the whole bracket content at the offset of the last
                // token, not the single failing entry.
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            String typeString = layout.substring(0, pos);
            // The type is converted from camel case before the lookup, so the written form must
            // convert to an enum constant name.
            typeString = CamelCaseUtils.fromCamelCase(typeString);
            SectionLayoutOccurenceType type;
            try {
                type = SectionLayoutOccurenceType.valueOf(typeString);
            } catch ( IllegalArgumentException e ) {
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            List<SectionLayoutOccurenceType> allowedTypeList
                    = Arrays.asList(allowedTypes);
            // valueOf accepts every constant of the enum, but only the types allowed for the given
            // emptyBackPageLauout flag pass here.
            if ( !allowedTypeList.contains(type) ) {
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            String layoutName = layout.substring(pos + 1);
            result.putLayoutDefintion(type, layoutName);
        }
        return result;
    }

    /**
     * Tries to parse a variable; on errors in relaxed syntax tree mode, returns an
     * empty variable, otherwise the error is rethrown.
     * @param command the command this variable belongs to
     * @return the parsed variable or an empty one on errors in relaxed mode
     */
    private VariableName parseNextVariable(MTextCommand command) {
        try {
            // A leading '$' marks a provider name. Anything else is read as a target variable.
            if ( mParamParser.nextChar() == '$' ) {
                VariableName providerName = parseProviderName(command);
                // the .dsc command separates the provider name with a comma
                if ( MTextCommand.DSC.equals(command)
                        && mParamParser.remaining().startsWith(",") ) {
                    mParamParser.skip(1);
                }
                return providerName;
            } else {
                return mParamParser.nextTargetVariable();
            }
        } catch ( MTextFormatException e ) {
            // In SYNTAX_TREE relaxed mode an empty variable name replaces the error, so building
            // the tree can continue. In all other modes the error propagates.
            if ( isRelaxed(RelaxedModeLevel.SYNTAX_TREE) ) {
                return VariableName.newVariableName("", "");
            } else {
                throw e;
            }
       }
    }

    public MTextCommandSupportLevel getLastSupportLevel() {
        return mLastSupportLevel;
    }

    /**
     * Parses the parameters of an image command; parse errors are collected in errors.
     * @param originalLine the original line (for error reporting)
     * @param line the line with variables resolved
     */
    public void parseImageProperties(ImagePropertyMap props,
            final StringBuilder url,
            final List<MTextFormatException> errors,
            String originalLine,
            final String line, final boolean checkDuplicates) {
        // Same offset rule as for .SECTION: ".IMAGE" has 6 characters, so parsing starts at 7.
        mParamParser.reset(MTextCommand.IMAGE, originalLine, line, (".IMAGE").length() + 1);
        Integer left = null;
        Integer top = null;
        Integer width = null;
        Integer height = null;

        // With no parameters the loop is skipped, but the position is still set to (0, 0) below.
        if ( mParamParser.hasMore() ) {
            while (mParamParser.hasMore()) {
                try {
                    // Names are lowercased before matching, so every constant compared with equals
                    // must itself be lowercase. This is why the class constants call toLowerCase.
                    String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
                    boolean accepted = false;
                    mainswitch:
                    switch ( next.charAt(0) ) {
                        case 'l':
                            if ( CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( left != null ) {
                                    if ( checkDuplicates ) {
                                        // The value is skipped before throwing so the parser
                                        // stands at the next parameter when the loop continues.
                                        // Without checkDuplicates, the later value silently
                                        // replaces the earlier one.
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                left = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                                break mainswitch;
                            }
                            if ( CommandParameterParser.PARAM_LINK_LOWERCASE.equalsIgnoreCase(next) ) {
                                String link = mParamParser.nextAposParam(false);
                                props.setLink(link);
                                accepted = true;
                                break mainswitch;
                            }
                            // Compared ignoring case because the literal is not lowercase, unlike
                            // the constants used with equals.
                            if ( "Layer".equalsIgnoreCase(next) ) {
                                ImageLayer layer = parseImageLayer(line, mParamParser);
                                props.setLayer(layer);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 't':
                            if ( CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( top != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                top = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'w':
                            if ( CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( width != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                width = mParamParser.parseUnitValue(originalLine, next);
                                // an already set size unit or size fix flag is not an error here
                                try {
                                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                try {
                                    props.setSizeFix(false);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "Wrap".equalsIgnoreCase(next) ) {
                                String value = mParamParser.nextParam(true);
                                try {
                                    // The value is uppercased so any spelling of a Wrap constant
                                    // is accepted.
                                    ImageProperty.Wrap wrap = ImageProperty.Wrap.valueOf(value.toUpperCase());
                                    props.setWrap(wrap);
                                    accepted = true;
                                    break mainswitch;
                                } catch ( IllegalArgumentException e ) {
                                    throw invalidParameter(MTextCommand.IMAGE, originalLine,
                                            value,
                                            mParamParser.getLastTokenOffset(),
                                            ImageProperty.Wrap.names());
                                }
                            }
                            break mainswitch;
                        case 'h':
                            if ( CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( height != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                height = mParamParser.parseUnitValue(originalLine, next);
                                // an already set size unit or size fix flag is not an error here
                                try {
                                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                try {
                                    props.setSizeFix(false);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( CommandParameterParser.PARAM_HIDDEN_LOWERCASE.equalsIgnoreCase(next) ) {
                                boolean hidden = mParamParser.nextBooleanParam(
                                        false, true);
                                props.setHidden(hidden);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'a':
                            // Only RELATIVE is recorded as a relative position. Every other
                            // horizontal anchor value stores FALSE.
                            if ( PARAM_ANCHORX_LOWERCASE.equals(next) ) {
                                Anchor.Horizontal aX = parseHorizontalAnchor(line,
                                        mParamParser);
                                if ( Anchor.Horizontal.RELATIVE.equals(aX) ) {
                                    props.setPositionRelativeX(Boolean.TRUE);
                                } else {
                                    props.setPositionRelativeX(Boolean.FALSE);
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( PARAM_ANCHORY_LOWERCASE.equals(next) ) {
                                Anchor.Vertical aY = parseVerticalAnchor(line, mParamParser);
                                props.setVerticalAnchor(aY);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'r':
                            if ( CommandParameterParser.PARAM_ROTATION_LOWERCASE.equals(next) ) {
                                int r = mParamParser.nextIntParam(0, true);
                                props.setRotation(r);
                                accepted = true;
                                break mainswitch;
                            }
                            // Lowercased here so equals matches the already lowercased name.
                            if ( "Role".toLowerCase().equals(next) ) {
                                ElementRoleType role = getElementRoleParam(line, mParamParser);
                                props.setRole(role);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'u':
                            if ( CommandParameterParser.PARAM_URL_LOWERCASE.equalsIgnoreCase(next) ) {
                                String value = mParamParser.nextAposParam(false);
                                if ( checkDuplicates ) {
                                    // The value has already been read, so no skip is needed before
                                    // throwing. Duplicates are recognised only by a non-empty
                                    // buffer, so a second url after an empty one is appended
                                    // without an error.
                                    if ( url.length() > 0 ) {
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                url.append(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'i':
                            if ( "id".equals(next) ) {
                                String id = mParamParser.nextAposParam(true);
                                props.setId(id);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'b':
                            if ( CommandParameterParser.PARAM_BORDERED_LOWERCASE.equalsIgnoreCase(next) ) {
                                boolean bordered = mParamParser.nextBooleanParam(
                                        false, true);
                                if ( bordered ) {
                                    props.setBordered(Boolean.TRUE);
                                } else {
                                    props.setBordered(Boolean.FALSE);
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "Bottom".equalsIgnoreCase(next) ) {
                                props.setBottom(mParamParser.parseUnitValue(originalLine, next));
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "breakBefore".equalsIgnoreCase(next) ) {
                            	BreakType bt = parseBreakType(line, true, mParamParser);
                            	props.setBreakBefore(bt);
                            	accepted = true;
                                break mainswitch;
                            }
                            if ( "breakAfter".equalsIgnoreCase(next) ) {
                            	BreakType bt = parseBreakType(line, true, mParamParser);
                            	props.setBreakAfter(bt);
                            	accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                       case 's':
                            if ( PAR_SPACEAFTER_RESOLUTION_LOWERCASE.equals(next) ) {
                                SpaceResolution resolution
                                        = getResolutionParam(next, mParamParser);
                                props.setSpaceAfterResolution(resolution);
                                accepted = true;
                                break mainswitch;
                            }
                            if ( PAR_SPACEBEFORE_RESOLUTION_LOWERCASE.equals(next) ) {
                                SpaceResolution resolution
                                        = getResolutionParam(next, mParamParser);
                                props.setSpaceBeforeResolution(resolution);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                       case 'k':
                           if ( PAR_KEEPWITHNEXT_ATTRIBUTE.equals(next) ) {
                               boolean value = mParamParser.nextBooleanParam(false, true);
                               props.setBindWithNext(value);
                               accepted = true;
                               break mainswitch;
                           }
                           if ( PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(next) ) {
                               boolean value = mParamParser.nextBooleanParam(false, true);
                               props.setBindWithPrevious(value);
                               accepted = true;
                               break mainswitch;
                           }
                           break;
                        case 'd':
                            if ( "description".equals(next) ) {
                                String desc = mParamParser.nextAposParam(false);
                                props.setDescription(desc);
                                accepted = true;
                                break;
                            }
                            break mainswitch;
                        case 'm':
                            if ( "minspace".equals(next) ) {
                                int value = mParamParser.parseUnitValue(line, next);
                                props.setMinimumSpace(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'p':
                            if ( "prevwidows".equals(next) ) {
                                int value = mParamParser.nextIntParam(0, true);
                                props.setPrevWidows(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                    }
                    // Names whose first letter matches no case, or that match no name within their
                    // case, end up here. Their value is skipped so the loop can resume at the next
                    // parameter.
                    if ( !accepted ) {
                        int offset = mParamParser.getLastTokenOffset();
                        // The offset is captured before the value is skipped, because skipping
                        // moves the last token offset past the offending name.
                        mParamParser.skipRightEqPart();
                        throw invalidParameter(mParamParser.getCommand(), originalLine, next,
                                offset,
                                new String[]{
                                CommandParameterParser.PARAM_LEFT_LOWERCASE,
                                CommandParameterParser.PARAM_TOP_LOWERCASE,
                                CommandParameterParser.PARAM_URL_LOWERCASE,
                                CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE,
                                CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE,
                                CommandParameterParser.PARAM_ROTATION_LOWERCASE,
                                CommandParameterParser.PARAM_BORDERED_LOWERCASE,
                                CommandParameterParser.PARAM_HIDDEN_LOWERCASE,
                                "Wrap",
                                "Role",
                                "Id"});
                    }
                } catch (MTextFormatException e) {
                    // Each failed parameter is collected and parsing continues with the next one,
                    // so one line can report several errors.
                    errors.add(e);
                }
            }
        }
        // The position is always set, even when no parameters were given. A missing coordinate
        // becomes 0.
        props.setPosition(new Point(
                left == null ? 0 : left.intValue(), top == null ? 0 : top.intValue()));
        // a missing width or height is passed as -1
        if ( width != null || height != null ) {
            props.setSize(new Point(
                    width == null ? -1 : width.intValue(),
                    height == null ? -1 : height.intValue()));
        }
    }

    /**
     * The value is matched case-insensitively against the enum constants. An unknown value is
     * reported together with the allowed names.
     */
    protected ImageProperty.Wrap parseWrap(String line) {
        String value = mParamParser.nextParam(true);
        try {
            return ImageProperty.Wrap.valueOf(value.toUpperCase());
        } catch ( IllegalArgumentException e ) {
            throw invalidParameter(mParamParser.getCommand(), line,
                    value,
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.KEYWORD,
                            getAllowedEnumValues(ImageProperty.Wrap.class, false)));
        }
    }

    /**
     * Static so that other parsers can pass their own CommandParameterParser. Matching is
     * case-insensitive through toUpperCase.
     */
    public static Anchor.Horizontal parseHorizontalAnchor(String line,
            CommandParameterParser parser) {
        String value = parser.nextParam(true);
        try {
            Anchor.Horizontal anchor = Anchor.Horizontal.valueOf(
                    value.toUpperCase());
            return anchor;
        } catch ( IllegalArgumentException e ) {
            throw parser.invalidParameter(parser.getCommand(),
                    line, value, parser.getLastTokenOffset(),
                    ParserToken.create( ParserTokenType.KEYWORD,
                            getAllowedEnumValues(Anchor.Horizontal.class, false)));
        }
    }

    public static Anchor.Vertical parseVerticalAnchor(String line,
            CommandParameterParser parser) {
        String value = parser.nextParam(true);
        try {
            Anchor.Vertical anchor = Anchor.Vertical.valueOf(value.toUpperCase());
            return anchor;
        } catch ( IllegalArgumentException e ) {
            throw parser.invalidParameter(parser.getCommand(),
                    line, value, parser.getLastTokenOffset(),
                    ParserToken.create( ParserTokenType.KEYWORD,
                            getAllowedEnumValues(Anchor.Vertical.class, false)));
        }
    }

    /**
     * Sets default values for the image properties; duplicate parameter errors
     * from the setters are ignored.
     */
    private void setDefaultImageProperties(ImagePropertyMap properties) {
        try {
            properties.setSizeCL(new Point(-1, -1));
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPosition(new Point(0, 0));
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPositionRelativeX(false);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setVerticalAnchor(Anchor.Vertical.ABSOLUTE);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setSizeFix(Boolean.TRUE);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setSizeUnit(ImageProperty.SizeUnit.FIX);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPositionUnit(ImageProperty.SizeUnit.INTERNAL);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
    }

}
