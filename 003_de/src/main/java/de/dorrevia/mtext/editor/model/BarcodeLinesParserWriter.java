/*
 * Converts barcode blocks between text lines and handler calls, in both directions. Reading works
 * one line at a time: parseLine matches a keyword prefix, converts the value and passes it to the
 * handler. A BEGIN line's layout attributes are parsed into an ImagePropertyMap. The END line
 * closes the block and checks that the handler has an instance. Writing goes the other way:
 * writeBarcode reads a Barcode and emits a BEGIN line carrying its properties, then one line per
 * setting, then END. getCodeType and parseCodeType translate between the BarcodeType constants and
 * their names.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.barcode.BarcodeType;
import de.dorrevia.mtext.editor.device.Point;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Instances hold the handler that receives parsed values; the writing and name-mapping helpers are
 * static and need no instance.
 */
public class BarcodeLinesParserWriter {

    /**
     * Common prefix of every written line; parseLine itself receives text without it, and the
     * BEGIN branch adds it back.
     */
    public static final String BAR_PREFIX = ".OCL BAR ";
    /**
     * Start of the block's first line; the attribute parser begins one character past it, skipping
     * the separating space.
     */
    public static final String BAR_BEGIN_PREFIX = ".OCL BAR BEGIN";

    /**
     * Receives every parsed value and, after END, is asked for the built instance; it is set once
     * in the constructor.
     */
    private BarcodeCommandHandler mHandler;

    public BarcodeLinesParserWriter(BarcodeCommandHandler handler) {
        mHandler = handler;
    }

    /**
     * Maps a code name to its BarcodeType ignoring case, so "qr" and "QR" both give QR; null or an
     * unknown name gives null rather than an exception.
     */
    public static BarcodeType parseCodeType(String codeType) {
        if (codeType == null)
            return null;
        else if (codeType.equalsIgnoreCase("ECC200"))
            return BarcodeType.ECC200;
        else if (codeType.equalsIgnoreCase("PDF417"))
            return BarcodeType.PDF417;
        else if (codeType.equalsIgnoreCase("CODE128"))
            return BarcodeType.CODE128;
        else if (codeType.equalsIgnoreCase("CODE39"))
            return BarcodeType.CODE39;
        else if (codeType.equalsIgnoreCase("CODE39EXTENDED"))
            return BarcodeType.CODE39EXTENDED;
        else if (codeType.equalsIgnoreCase("ITV25"))
            return BarcodeType.ITV25;
        else if (codeType.equalsIgnoreCase("QR"))
            return BarcodeType.QR;
        else if (codeType.equalsIgnoreCase("EAN128"))
            return BarcodeType.EAN128;
        else if (codeType.equalsIgnoreCase("EAN13"))
            return BarcodeType.EAN13;
        else if (codeType.equalsIgnoreCase("EAN8"))
            return BarcodeType.EAN8;
        else
            return null;
    }

    /**
     * Returns true only for the END line, so a caller can feed lines until it sees true. A line
     * matching no keyword, or CODE with an unknown name left to the handler, returns false without
     * error.
     */
    public boolean parseLine(ByteBuffer line) throws BarcodeException {
        ByteBuffer parsString = line;
        int toEnd = parsString.length();
        try {
            // Each value starts right after its keyword, so the subSequence offset equals the
            // keyword length, e.g. "WIDTH=120" gives subSequence(6, 9) = "120".
            if (parsString.startsWith("CODE=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(5, toEnd);
                mHandler.handleCodeType(val.toString());
                return false;
            } else if (parsString.startsWith("POSITION=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(9, toEnd);
                String stringVal = val.toString();
                // Only the exact upper-case text INLINE counts as inline; any other value must be
                // a "y,x" pair.
                if ("INLINE".equals(stringVal)) {
                    mHandler.handleInline();
                    return false;
                } else {
                    // The first token is y and the second x, matching the order writeBarcode uses;
                    // "40,10" calls handlePosition(10, 40). A missing second token makes nextToken
                    // throw NoSuchElementException, which is rewrapped below.
                    StringTokenizer stk = new StringTokenizer(stringVal, ",");
                    int y    = Integer.parseInt(stk.nextToken());
                    int x    = Integer.parseInt(stk.nextToken());
                    mHandler.handlePosition(x, y);
                    return false;
                }
            } else if (parsString.startsWith("INPUT=")) {
                // The input value is passed on as a ByteBuffer and not turned into a String,
                // unlike the other keywords.
                mHandler.handleInputData((ByteBuffer)parsString.subSequence(6, toEnd));
                return false;
            } else if (parsString.startsWith("TILESIZEX=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(10, toEnd);
                mHandler.handleTileSizeX(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("TILESIZEY=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(10, toEnd);
                mHandler.handleTileSizeY(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("WIDTH=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(6, toEnd);
                mHandler.handleWidth(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("HEIGHT=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(7, toEnd);
                mHandler.handleHeight(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("RESOLUTION=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(11, toEnd);
                mHandler.handleResolution(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("ORI=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(4, toEnd);
                mHandler.handleOrientation(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("ORIINV=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(7, toEnd);
                mHandler.handleOrientationInverted(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("SIZE=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(5, toEnd);
                mHandler.handleCodeSize(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("DATACOLUMNS=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(12, toEnd);
                mHandler.handleDataColumns(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("ERRORLEVEL=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(11, toEnd);
                mHandler.handleErrorLevel(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("CONTINUATION=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(13, toEnd);
                mHandler.handleContinuation(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("ENCODING=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence("ENCODING=".length(), toEnd);
                mHandler.handleEncoding(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("BEGIN")) {
                ImagePropertyMap props = new ImagePropertyMap();
                BarcodeLinesParserWriter.parseBarBeginProperties(props, BAR_PREFIX + parsString.toString());
                mHandler.handleBegin(props);
                return false;
            } else if (parsString.startsWith("TEXTPOSITION=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(13, toEnd);
                mHandler.handleTextPosition(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("TEXTFONT=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(9, toEnd);
                // The font name is the text before the first comma and the size the text after it;
                // "Arial,10" gives ("Arial", 10).
                StringTokenizer stk = new StringTokenizer(val.toString(), ",");
                String fontName   = stk.nextToken();
                int    fontSize   = Integer.parseInt(stk.nextToken());
                mHandler.handleTextFont(fontName, fontSize);
                return false;
            } else if (parsString.startsWith("CLRINV=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(7, toEnd);
                mHandler.handleColorInverted(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("ROTATIONCOMPATIBILITY=")) {
                ByteBuffer val = (ByteBuffer)parsString.subSequence(22, toEnd);
                mHandler.handleRotationCompatibility(Integer.parseInt(val.toString()));
                return false;
            } else if (parsString.startsWith("TRANSPARENT=")) {
                String transparent = parsString.subSequence("TRANSPARENT=".length(), toEnd).toString();
                // Only "1" or any casing of "true" enables transparency; every other value,
                // including an empty one, passes false.
                mHandler.handleTransparent(("1".equals(transparent)) || ("true".equalsIgnoreCase(transparent)));
                return false;
            } else if (parsString.startsWith("END")) {
                mHandler.handleEnd();
                // handleEnd runs first; a null instance afterwards means no BEGIN created one, and
                // the whole block is rejected.
                if (mHandler.getInstance() == null)
                    throw new BarcodeException("BarcodeError: BEGIN command is missing.", formatBarcodeError("BARCODE_ERROR_BEGIN_COMMAND_IS_MISSING"));

                return true;
            } else
                return false;
        } catch (NumberFormatException ex) {
            // Bad integers are reported as an invalid parameter, with the exception's message as
            // the argument of the localized text.
            throw new BarcodeException("BarcodeError: Invalid barcode parameter.", formatBarcodeError("BARCODE_ERROR_INVALID_PARAMETER", new Object[] { ex.getMessage() }), ex);
        } catch (NoSuchElementException ex) {
            // NoSuchElementException comes from StringTokenizer when POSITION or TEXTFONT lacks
            // its comma-separated part.
            throw new BarcodeException("BarcodeError: Invalid barcode parameter.", formatBarcodeError("BARCODE_ERROR_INVALID_PARAMETER", new Object[] { ex.getMessage() }), ex);
        }
    }

    
    /**
     * formatiert die Meldung eines Bar-Exceptions 
     * @param resourceId
     * @return String
     */
    protected static String formatBarcodeError( String resourceId) {
        
        // The resource text is looked up and then placed inside the general BARCODE_ERROR message,
        // so users see a two-level message.
        return Localizator.formatMessage("BARCODE_ERROR", new Object[] { 
                        Localizator.getMessage(resourceId)});
    }


    /**
     * Variant for resources with placeholders: the arguments are formatted into the inner message
     * before it is wrapped.
     */
    private static String formatBarcodeError( String resourceId, Object[] arguments) {
        
        return Localizator.formatMessage("BARCODE_ERROR", new Object[] { 
                        Localizator.formatMessage(resourceId, arguments)});
    }

    
    /**
     * The first line always holds BEGIN plus attributes and the last is always END. INPUT repeats
     * once per buffer, so an empty input array writes no INPUT line. TEXTFONT and TRANSPARENT
     * appear only when set; every other setting is always written.
     */
    public static ArrayList<String> writeBarcode(Barcode barcode) {
        ArrayList<String> result = new ArrayList<String>();
        
        // Attributes are appended to this builder, each with a leading space, so the line reads
        // ".OCL BAR BEGIN id=... Role=...".
        StringBuilder barBegin = new StringBuilder(BAR_BEGIN_PREFIX);
        appendBarcodeProperties(barcode.getProps(), barBegin);
        result.add(barBegin.toString());
        
        // A code type with no name here is written as an empty CODE value.
        String code = getCodeType(barcode);
        result.add(BAR_PREFIX + "CODE=" + code);
        
        result.add(BAR_PREFIX + "CONTINUATION=" + String.valueOf(barcode.getContinuation()));
        
        result.add(BAR_PREFIX + "DATACOLUMNS=" + String.valueOf(barcode.getDataColumns()));
        
        result.add(BAR_PREFIX + "ERRORLEVEL=" + String.valueOf(barcode.getErrorLevel()));
        
        ByteBuffer[] buf = barcode.getInput();
        for (int i = 0; i < buf.length; i++)
            result.add(BAR_PREFIX + "INPUT=" + buf[i]);
        
        result.add(BAR_PREFIX + "ORI=" + String.valueOf(barcode.getOrientation()));
        
        result.add(BAR_PREFIX + "ORIINV=" + String.valueOf(barcode.getOrientationInverted()));
        
        // Inline barcodes get the keyword instead of coordinates; parseLine reads it back through
        // handleInline.
        if (barcode.isInline())
            result.add(BAR_PREFIX + "POSITION=" + "INLINE");
        
        else {
            Point positionMGraf = barcode.getPositionMGraf();
            int   y             = positionMGraf.getY();
            int   x             = positionMGraf.getX();
            // Written as y before x, e.g. x=10, y=40 gives "POSITION=40,10", which is the order
            // parseLine reads.
            result.add(BAR_PREFIX + "POSITION=" + String.valueOf(y) + "," + String.valueOf(x));
        }
        
        result.add(BAR_PREFIX + "TEXTPOSITION=" + String.valueOf(barcode.getTextPosition()));
        
        // An empty or null font name writes no TEXTFONT line, so the size is dropped as well.
        if ((barcode.getTextFont() != null) && (!barcode.getTextFont().equals("")))
            result.add(BAR_PREFIX + "TEXTFONT=" + barcode.getTextFont() + "," + String.valueOf(barcode.getTextFontSize()));
        
        result.add(BAR_PREFIX + "RESOLUTION=" + String.valueOf(barcode.getResolution()));
        
        result.add(BAR_PREFIX + "SIZE=" + String.valueOf(barcode.getCodeSize()));
        
        result.add(BAR_PREFIX + "TILESIZEX=" + String.valueOf(barcode.getTileSizeX()));
        
        result.add(BAR_PREFIX + "TILESIZEY=" + String.valueOf(barcode.getTileSizeY()));
        
        result.add(BAR_PREFIX + "WIDTH=" + String.valueOf(barcode.getWidth()));
        
        result.add(BAR_PREFIX + "HEIGHT=" + String.valueOf(barcode.getHeight()));
        
        result.add(BAR_PREFIX + "CLRINV=" + String.valueOf(barcode.getColorInverted()));
        
        result.add(BAR_PREFIX + "ROTATIONCOMPATIBILITY=" + String.valueOf(barcode.getRotationCompatibility()));
        
        result.add(BAR_PREFIX + "ENCODING=" + String.valueOf(barcode.getEncoding()));
        // Only a true value is written, so parsing a block without this line never calls
        // handleTransparent.
        if (barcode.isTransparent())
            result.add(BAR_PREFIX + "TRANSPARENT=true");
        
        result.add(BAR_PREFIX + "END");
        
        return result;
    }


    /**
     * Inverse of parseCodeType: each listed constant gives the same text that parseCodeType
     * accepts; any other constant falls to the default.
     */
    public static String getCodeType(Barcode barcode) {
        String code;
        switch (barcode.getCodeType()) {
            case ECC200:
                code = "ECC200";
                break;
            case PDF417:
                code = "PDF417";
                break;
            case CODE39:
                code = "CODE39";
                break;
            case CODE39EXTENDED:
                code = "CODE39EXTENDED";
                break;
            case ITV25:
                code = "ITV25";
                break;
            case CODE128:
                code = "CODE128";
                break;
            case QR:
                code = "QR";
                break;
            case EAN128:
                code = "EAN128";
                break;
            case EAN13:
                code = "EAN13";
                break;
            case EAN8:
                code = "EAN8";
                break;
            // A type with no case here gives an empty string; parseCodeType maps that back to
            // null.
            default:
                code = "";
        }
        return code;
    }

    public BarcodeCommandHandler getHandler() {
        return mHandler;
    }

    /**
     * Reads name=value pairs in a loop and stores each on props. The loop ends normally only
     * through the return when the parser runs out of input. The first name matching no case leaves
     * the loop and causes an exception that lists the accepted names.
     */
    public static void parseBarBeginProperties(ImagePropertyMap props, String line) {
        CommandParameterParser parser = new CommandParameterParser();
        // The start offset is the BEGIN prefix length plus one for the space, i.e. 15, the first
        // character of the first attribute.
        parser.reset(MTextCommand.OCL, line, line, BAR_BEGIN_PREFIX.length() + 1);
        // A BEGIN with no attributes leaves props unchanged.
        if (parser.hasMore()) {
            String next;
            do {
                if (! parser.hasMore())
                    return;
                
                // Names are lower-cased, so each case compares either with a lower-case constant
                // or ignoring case; the first character selects the group of names to test.
                next = parser.nextEqDelimitedParam(true, true).toLowerCase();
                boolean accepted = false;
                switch (next.charAt(0)) {
                    case 'a':
                        if (MTextDocumentSyntaxParser.PARAM_ANCHORX_LOWERCASE.equals(next)) {
                            // Only RELATIVE sets relative X; every other anchor value stores FALSE
                            // instead of leaving the property null.
                            Anchor.Horizontal aX = MTextDocumentSyntaxParser.parseHorizontalAnchor(line, parser);
                            if (Anchor.Horizontal.RELATIVE.equals(aX))
                                props.setPositionRelativeX(Boolean.TRUE);
                            
                            else
                                props.setPositionRelativeX(Boolean.FALSE);
                            
                            accepted = true;
                        
                        } else if (MTextDocumentSyntaxParser.PARAM_ANCHORY_LOWERCASE.equals(next)) {
                            Anchor.Vertical aY = MTextDocumentSyntaxParser.parseVerticalAnchor(line, parser);
                            props.setVerticalAnchor(aY);
                            accepted = true;
                        }
                        break;
                    
                    case 'b':
                        if ("Bottom".equalsIgnoreCase(next)) {
                            // The value goes through parseUnitValue with the parameter name, the
                            // same call minspace uses.
                            props.setBottom(parser.parseUnitValue(line, next));
                            accepted = true;
                        } else if ("breakBefore".equalsIgnoreCase(next)) {
                            // Before and after breaks share parseBreakType and differ only in the
                            // setter they fill.
                            BreakType bt = MTextDocumentSyntaxParser.parseBreakType(line, true, parser);
                            props.setBreakBefore(bt);
                            accepted = true;
                        } else if ("breakAfter".equalsIgnoreCase(next)) {
                            BreakType bt = MTextDocumentSyntaxParser.parseBreakType(line, true, parser);
                            props.setBreakAfter(bt);
                            accepted = true;
                        }
                        break;
                    
                    case 'd':
                        if ("description".equals(next)) {
                            // The description is read as an apostrophe-quoted value; id uses the
                            // same reader with true as argument.
                            String desc = parser.nextAposParam(false);
                            props.setDescription(desc);
                            accepted = true;
                        }
                        break;
                    
                    case 'i':
                        if ("id".equals(next)) {
                            String id = parser.nextAposParam(true);
                            props.setId(id);
                            accepted = true;
                        }
                        break;

                    case 'k':
                        if (MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE.equals(next)) {
                            // Both keep attributes are read as booleans and stored directly on
                            // props.
                            boolean value = parser.nextBooleanParam(false, true);
                            props.setBindWithNext(value);
                            accepted = true;
                        } else if (MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(next)) {
                            boolean value = parser.nextBooleanParam(false, true);
                            props.setBindWithPrevious(value);
                            accepted = true;
                        }
                        break;

                    case 'm':
                        if ("minspace".equals(next)) {
                            int value = parser.parseUnitValue(line, next);
                            props.setMinimumSpace(value);
                            accepted = true;
                        }
                        break;

                    case 'p':
                        if ("prevwidows".equals(next)) {
                            // prevwidows is read as a plain integer, not through parseUnitValue
                            // like Bottom and minspace.
                            int value = parser.nextIntParam(0, true);
                            props.setPrevWidows(value);
                            accepted = true;
                        }
                        break;
                    
                    case 'r':
                        // Comparing with a lower-cased literal fits the already lower-cased name.
                        if ("Role".toLowerCase().equals(next)) {
                            ElementRoleType role = MTextDocumentSyntaxParser.getElementRoleParam(line, parser);
                            props.setRole(role);
                            accepted = true;
                        }
                        break;

                    case 's':
                        if (MTextDocumentSyntaxParser.PAR_SPACEAFTER_RESOLUTION_LOWERCASE.equals(next)) {
                            // Both space resolutions are parsed the same way and differ only in
                            // the setter.
                            SpaceResolution resolution = MTextDocumentSyntaxParser.getResolutionParam(next, parser);
                            props.setSpaceAfterResolution(resolution);
                            accepted = true;
                        } else if (MTextDocumentSyntaxParser.PAR_SPACEBEFORE_RESOLUTION_LOWERCASE.equals(next)) {
                            SpaceResolution resolution = MTextDocumentSyntaxParser.getResolutionParam(next, parser);
                            props.setSpaceBeforeResolution(resolution);
                            accepted = true;
                        }
                        
                        break;

                    case 'w':
                        if ("Wrap".equalsIgnoreCase(next)) {
                            String value = parser.nextParam(true);
                            try {
                                // The value is upper-cased before enum lookup, so "through"
                                // matches THROUGH; an unknown value is reported with the valid
                                // Wrap names.
                                ImageProperty.Wrap wrap = ImageProperty.Wrap.valueOf(value.toUpperCase());
                                props.setWrap(wrap);
                                accepted = true;
                            } catch (IllegalArgumentException e) {
                                // This error names IMAGE as the command, unlike the final error,
                                // which uses the parser's current command.
                                throw parser.invalidParameter(MTextCommand.IMAGE, line, value,
                                        parser.getLastTokenOffset(), ImageProperty.Wrap.names());
                            }
                        }
                        break;
                    
                    default:
                        break;
                }
                
                // A name that is known by first letter but not matched, or any other first letter,
                // stops the loop with next holding that name.
                if (! accepted)
                    break;
                
                
            } while (true);

            // unknown parameter: report it together with the accepted ones
            parser.skipRightEqPart();
            // The right-hand value is skipped first so the error offset points past the whole bad
            // pair.
            throw parser.invalidParameter(parser.getCommand(), line, next, parser.getLastTokenOffset(), 
                    new String[] { "id", "description", "Role", 
                                   "AnchorX", "AnchorY", "Bottom", "breakBefore", "breakAfter",
                                   MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
                                   MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE,
                                   "minspace", "prevwidows", 
                                   "spaceAfterResolution", "spaceBeforeResolution", "Wrap" });
        }
    }

    
    /**
     * Appends only attributes that are set and differ from the defaults the parser assumes:
     * Artifact role, non-relative X anchor, ABSOLUTE vertical anchor, NONE breaks and THROUGH wrap
     * are left out. A null map appends nothing, giving a bare BEGIN line.
     */
    static void appendBarcodeProperties(ImagePropertyMap props, StringBuilder command) {

        if (props != null) {
            String stringValue = props.getId();
            if (stringValue != null)
                command.append(" ").append("id=" + stringValue);

            stringValue = props.getDescription();
            if (stringValue != null)
                command.append(" ").append("description=" + Image.formatApposString(stringValue));

            ElementRoleType role = props.getRole();
            if (role != null && !role.equals(ElementRoleType.fromString("Artifact")))
                command.append(" ").append("Role=" + role.toString());

            Boolean boolValue = props.getPositionRelativeX();
            // Only TRUE is written; a FALSE value produced by parsing is omitted, which the parser
            // treats the same as no AnchorX.
            if (boolValue != null && boolValue)
                command.append(" ").append("AnchorX=" + Anchor.Horizontal.RELATIVE);

            Anchor.Vertical anchorY = props.getVerticalAnchor();
            if (anchorY != null && ! anchorY.equals(Anchor.Vertical.ABSOLUTE))
                command.append(" ").append("AnchorY=" + anchorY.name());

            Integer intValue = props.getBottom();
            if (intValue != null)
                command.append(" ").append("Bottom=" + intValue.toString());

            BreakType breakType = props.getBreakBefore();
            if (breakType != null && ! breakType.equals(BreakType.NONE))
                command.append(" ").append("breakBefore=" + breakType.getName());

            breakType = props.getBreakAfter();
            if (breakType != null && ! breakType.equals(BreakType.NONE))
                command.append(" ").append("breakAfter=" + breakType.getName());

            boolValue = props.getBindWithNext();
            // Both keep values are written whenever non-null, including false, unlike AnchorX.
            if (boolValue != null)
                command.append(" ").append(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE + "=" + boolValue.toString());

            boolValue = props.getBindWithPrevious();
            if (boolValue != null)
                command.append(" ").append(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE + "=" + boolValue.toString());

            intValue = props.getMinimumSpace();
            if (intValue != null)
                command.append(" ").append("minspace=" + intValue.toString());

            intValue = props.getPrevWidows();
            if (intValue != null)
                command.append(" ").append("prevwidows=" + intValue.toString());

            SpaceResolution resol = props.getSpaceAfterResolution();
            if (resol != null)
                command.append(" ").append("spaceAfterResolution=" + resol.name());

            resol = props.getSpaceBeforeResolution();
            if (resol != null)
                command.append(" ").append("spaceBeforeResolution=" + resol.name());

            ImageProperty.Wrap wrap = props.getWrap();
            // THROUGH is the omitted default, so an explicit THROUGH is not carried into the
            // written line.
            if (wrap != null && ! wrap.equals(ImageProperty.Wrap.THROUGH))
                command.append(" ").append("Wrap=" + wrap.name());
        }
    }

    
}
