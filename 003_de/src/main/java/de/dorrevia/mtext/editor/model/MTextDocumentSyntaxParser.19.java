package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MTextDocumentSyntaxParser {
	/**
	 * Shared cursor over the current command's parameters. The instance parse methods consume from
	 * its position, so they must be called in the order the syntax defines.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();
    
    /**
     * Return type of parseId().
     */
    public static class ParseIdResult {
        /** The id contained in <code>params</code> or <code>null</code>. */
        String mId = null;

        /** The remaining part of <code>params</code> without settings for the id. */
        String mRemainingParams;
    }
    
    /**
     * Parse the settings for the id in <code>params</code>.
     * <p>
     *  If <code>params</code> contains a settings for the id an instance of {@link ParseIdResult} is returned where 
     *  {@link ParseIdResult#mRemainingParams} contains the part of <code>params</code> without
     *  the settings for the id. 
     *  <p>
     *   If <code>params</code> does not contain a settings for the id an instance of {@link ParseIdResult} is returned where
     *   {@link ParseIdResult#mId} is <code>null</code> and {@link ParseIdResult#mRemainingParams} is initialized with <code>params</code>. 
     *  </p>
     * </p>
     */
    public static ParseIdResult parseId(String params) {
        ParseIdResult result = new ParseIdResult();
        
        String idPrefix = "Id".toLowerCase() + "=";
        // The prefix is found case-insensitively, so "ID=" and "id=" both match. Only the first
        // occurrence is extracted.
        int pos = params.toLowerCase().indexOf(idPrefix);
        if (pos == -1) {
            // no id specified
            result.mRemainingParams = params;
            return result;
        }
        
        StringBuilder s = new StringBuilder();
        EditSet.extractNextParameter(params, pos, true, s);
        String id = s.toString();
        
        // The extracted text begins with the prefix as written in params. Cutting by prefix length
        // removes it whatever its case, e.g. "ID=a1" gives "a1".
        result.mId = id.substring(idPrefix.length());
        // Removal uses the extracted text in its original case, so the remaining params keep
        // everything around the id setting.
        result.mRemainingParams = params.replace(id, "");
        
        return result;
    }
    
    private int[] parseColumns(String originalLine) {
        // parse: (<tab1>, ..., <tabn>)
        // where each <tab> is a unit value
        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   mParamParser.nextParam(false), 
                                   mParamParser.getLastTokenOffset(), 
                                   ParserToken.createTabStop("("));
        }
        
        mParamParser.skip();
        List<Integer> result = new ArrayList<Integer>();
        String value;
        try {
            value = mParamParser.nextParamToRightBracket(true);
        } catch (InvalidParameterValueException e) {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   e.getParameter(), 
                                   e.getPosition(), 
                                   ParserTokenType.INTEGER_LIST);
        }
        
        // nextParamToRightBracket stops in front of the ')', so it must be the next character and
        // is consumed here.
        if (mParamParser.nextChar() != ')') {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   mParamParser.nextParam(false), 
                                   mParamParser.getLastTokenOffset(), 
                                   ParserToken.createTabStop(")"));
        }
        mParamParser.skip();

        // Commas come back as tokens so the loop can check that values and commas alternate. For
        // example, "10, 20" gives "10", ",", " 20". A blank entry such as "10, ,20" trims to an
        // empty token and is rejected.
        StringTokenizer tok = new StringTokenizer(value, ",", true);
        while (tok.hasMoreTokens()) {
            String col = tok.nextToken();
            col = col.trim();
            // Every column error reports the offset of the last token read, which is the whole
            // bracket content, not the position of the single column.
            if (col.length() == 0) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       col, 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserToken.create(ParserTokenType.INTEGER));
            }

            result.add(mParamParser.parseUnitValue(originalLine, 
                                                   col, 
                                                   mParamParser.getLastTokenOffset(), 
                                                   col, 
                                                   Constants.MTextUnit.MGRAF));

            if (tok.hasMoreTokens()) {
                String comma = tok.nextToken();
                if (!",".equals(comma)) {
                    throw invalidParameter(mParamParser.getCommand(), 
                                           originalLine, 
                                           col, 
                                           mParamParser.getLastTokenOffset(), 
                                           ParserToken.create(ParserTokenType.INTEGER));
                }
            }
        }
        
        // The list is copied into a primitive array in input order, one entry per column.
        int[] resultArray = new int[result.size()];
        for (int i = 0; i < result.size(); ++i) {
            resultArray[i] = result.get(i).intValue();
        }

        return resultArray;
    }
    
    private static String[] getAllowedEnumValues(Class<? extends Enum<?>> enumClass, boolean camelCase) {
        Enum[] enumConstants = enumClass.getEnumConstants();
        String[] result = new String[enumConstants.length];
        for (Enum<?> e : enumConstants) {
            // Each name is stored at its constant's ordinal, so the array follows declaration
            // order.
            result[e.ordinal()] = camelCase ? CamelCaseUtils.toCamelCase(e.name()) : e.name();
        }

        return result;
    }
    
    private static String[] getEnumNames(Enum<?>[] enums, boolean camelCase) {
        // Null and empty input both give an empty array, never null.
        if (enums == null || enums.length == 0) {
            return new String[0];
        }
        
        final String[] result = new String[enums.length];
        for (int i = 0, size = enums.length; i < size; ++i) {
            Enum<?> e = enums[i];
            result[i] = camelCase ? CamelCaseUtils.toCamelCase(e.name()) : e.name();
        }

        return result;
    }


    
    public static BreakType parseBreakType(String line, boolean allowColumn, CommandParameterParser parser) {
        // Lowercased before matching, so break type names are case-insensitive.
        String breakTypeName = parser.nextParam(true).toLowerCase();
        switch (breakTypeName.charAt(0)) {
            case 'n':
                if ("none".equals(breakTypeName)) {
                    return BreakType.NONE;
                }

                break;
            case 'p':
                if ("page".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK;
                }

                break;
            case 'f':
                if ("forced".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK_FORCED;
                } else if ("false".equals(breakTypeName)) {
                    // boolean false = NONE
                    return BreakType.NONE;
                }

                break;
            case 't':
                if ("true".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK;
                }

                break;
            case 'c':
                // "column" is accepted only when allowColumn is set; otherwise it falls through to
                // the error, which then does not list it.
                if ("column".equals(breakTypeName) && allowColumn) {
                    return BreakType.COLUMN_BREAK;
                }

                break;
        }
        
        // The error lists only the named break types. "true" and "false" are still accepted as
        // aliases for page and none.
        List<String> validValues = new ArrayList<String>();
        validValues.addAll(Arrays.asList("none", "page", "forced"));
        if (allowColumn) {
            validValues.add("column");
        }

        throw parser.invalidParameter(parser.getCommand(),
                                      line, 
                                      breakTypeName, 
                                      parser.getLastTokenOffset(), 
                                      validValues.toArray(new String[validValues.size()]));
    }
    
    public static ImageLayer parseImageLayer(String line, CommandParameterParser parser) {
        // Lowercased before matching, so layer names are case-insensitive.
        String layerName = parser.nextParam(true).toLowerCase();
        switch (layerName.charAt(0)) {
            case 'b':
                if ("barcode".equals(layerName)) {
                    return ImageLayer.BARCODE;
                }

                break;
            case 'i':
                if ("image".equals(layerName)) {
                    return ImageLayer.IMAGE;
                }

                break;
        }
        
        List<String> validValues = new ArrayList<String>();
        validValues.addAll(Arrays.asList("barcode", "image"));

        throw parser.invalidParameter(parser.getCommand(),
                                      line, 
                                      layerName, 
                                      parser.getLastTokenOffset(), 
                                      validValues.toArray(new String[validValues.size()]));
    }
    
    private FormFieldProperty.PrintRepresentation parsePrintRepresentation(String line) {
        String param = mParamParser.nextParam(true).toLowerCase();
        switch (param.charAt(0)) {
            case 'r':
                // Matching compares the lowercased parameter with toString(), so a constant only
                // matches if its toString() is all lowercase. The first-letter switch only narrows
                // the candidates before the exact comparison.
                if (FormFieldProperty.PrintRepresentation.RECTANGLE.toString().equals(param)) {
                    return FormFieldProperty.PrintRepresentation.RECTANGLE;
                }

                break;
            case 'c':
                if (FormFieldProperty.PrintRepresentation.CIRCLE.toString().equals(param)) {
                    return FormFieldProperty.PrintRepresentation.CIRCLE;
                }

                break;
        }
        
        List<String> validValues = new ArrayList<String>();
        validValues.add(FormFieldProperty.PrintRepresentation.CIRCLE.toString());
        validValues.add(FormFieldProperty.PrintRepresentation.RECTANGLE.toString());
        
        throw invalidParameter(mParamParser.getCommand(),
                               line,
                               param,
                               mParamParser.getLastTokenOffset(),
                               validValues.toArray(new String[validValues.size()]));
    }

    
    private PageSize parsePageSize(String originalLine, StringBuilder parsedValue) {
        // the page size can be specified by name or by dimensions
        // <pageName>, e.g. A4
        // (<page-width>, <page-height>)
        if (mParamParser.nextChar() == '(') {
            // parse custom page size
            mParamParser.skip();
            String value;
            try {
                value = mParamParser.nextParamToRightBracket(true);
            } catch (InvalidParameterValueException e) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       e.getParameter(), 
                                       e.getPosition(), 
                                       ParserTokenType.PAPER_SIZE_NAME);
            }

            if (mParamParser.nextChar() != ')') {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       mParamParser.nextParam(false), 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserToken.createTabStop(")"));
            }
            
            mParamParser.skip();

            // Exactly two values are required. A missing value makes nextToken throw
            // NoSuchElementException, which is turned into the same error as a third value.
            StringTokenizer tok = new StringTokenizer(value, ",");
            try {
                String w = tok.nextToken().trim();
                int newWidth = mParamParser.parseUnitValue(originalLine, w, mParamParser.getLastTokenOffset(), w, Constants.MTextUnit.MGRAF);
                String h = tok.nextToken().trim();
                int newHeight = mParamParser.parseUnitValue(originalLine, h, mParamParser.getLastTokenOffset(), h, Constants.MTextUnit.MGRAF);

                if (tok.hasMoreElements()) {
                    throw invalidParameter(mParamParser.getCommand(),
                                           originalLine,
                                           mParamParser.nextParam(false),
                                           mParamParser.getLastTokenOffset(),
                                           new String[] { "<width>", "<height>" });
                }

                // Bracketed dimensions always produce a size named "custom", with width and height
                // parsed as units in MGRAF.
                return new PageSize("custom", newWidth, newHeight);
            } catch (NoSuchElementException e) {
                throw invalidParameter(mParamParser.getCommand(),
                                       originalLine,
                                       mParamParser.nextParam(false),
                                       mParamParser.getLastTokenOffset(),
                                       new String[] { "<width>", "<height>" });
            }
        } else {
            // parse size name
            parsedValue.append(mParamParser.nextAposParam(true));
            return PageSize.getByName(parsedValue.toString());
        }
    }
    
    private Watermark parseWatermarkProp(String originalLine) {
        Watermark result;

        WatermarkLayerType layer = null;

        // Accepted forms are ('text', left, top), ('text', left, top, layer) or none.
        if (mParamParser.nextChar() == '(') {
            mParamParser.skip();
            try {
                String value = mParamParser.nextAposParam(true);
                int left = mParamParser.parseUnitValue(originalLine,
                                                       "Watermark",
                                                       mParamParser.getLastTokenOffset(),
                                                       mParamParser.nextParam(true),
                                                       Constants.MTextUnit.MGRAF);
                                
                int top = 0;
                // the top value might be followed by the layer type 
                // e.g. Watermark('watermark', <left>, <top>, layer)
                String topString = mParamParser.nextParam(true);
                // If the top value ends with ')', the call has no layer and nextParam has already
                // consumed the closing bracket, so only the ')' is stripped and nothing is
                // skipped.
                if (topString.endsWith(")")) {
                    top = mParamParser.parseUnitValue(originalLine,
                                                      "Watermark",
                                                      mParamParser.getLastTokenOffset(),
                                                      topString.substring(0, topString.length() - 1), 
                                                      Constants.MTextUnit.MGRAF);
                } else {
                    top = mParamParser.parseUnitValue(originalLine,
                                                      "Watermark",
                                                      mParamParser.getLastTokenOffset(),
                                                      topString, 
                                                      Constants.MTextUnit.MGRAF);
                    
                    // get the layer type
                    String layerString = mParamParser.nextParamToRightBracket(true);
                    if (layerString != null) {
                        layer = WatermarkLayerType.fromString(layerString);
                    }

                    mParamParser.skip();
                }                

                result = new Watermark(value, left, top, layer);
            } catch (InvalidParameterValueException e) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       e.getParameter(), 
                                       e.getPosition(), 
                                       ParserTokenType.WATERMARK);
            }
        } else {
            String value = mParamParser.nextAposParam(true);
            // Outside brackets only "none" (in any case) is accepted, and it yields a null
            // watermark rather than an object.
            if (!"none".equalsIgnoreCase(value)) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       value, 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserTokenType.WATERMARK);
            }

            result = null;
        }

        return result;
    }
    
    private boolean setSectionPropertyValue(PropertyValues props, 
                                            DocumentSectionProperty property, 
                                            Object value,
                                            boolean layout) {
        // In a layout, properties not allowed there are left unset. The false result tells the
        // caller the value was skipped.
        if (layout && !property.isAllowedInLayout()) {
            // if the property is not allowed in layout skip it
            return false;
        }
        
        props.setValue(property, value, true);
        return true;
    }

    private boolean isAllowedProperty(boolean layout, DocumentSectionProperty property) {
        if (layout && !property.isAllowedInLayout()) {
            // if the property is not allowed in layout skip it
            return false;
        }        
        
        return true;
    }
}
