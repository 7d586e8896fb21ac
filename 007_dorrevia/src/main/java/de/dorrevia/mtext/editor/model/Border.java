/*
 * Models a border as width, type, color and inset, each of which may be null to mean unset.
 * getBorder keeps instances in a synchronized map keyed by value, so equal borders built through
 * it are one shared object. ensureDefaults fills unset parts from a defaults border, toMTextString
 * writes the MText form, and parse reads it back through CommandParameterParser. The nested
 * BorderType is a fixed set of named types with pen styles, looked up by id or by name regardless
 * of case.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.PenStyle;

import java.util.HashMap;

public class Border implements IPropertyValue {

    public static class BorderType {
        /**
         * Declared before the constants so it already exists when each constructor registers
         * itself; keys are lower-case names.
         */
        private static final HashMap<String, BorderType> BORDER_TYPE_NAMES = new HashMap<String, BorderType>();

        private final int mId;

        private final String mName;

        private final PenStyle mPenStyle;
        
        public static final int NONE_ID       = 0;
        public static final int SIMPLE_ID     = 1;
        public static final int LINES_ID      = 2;
        public static final int DOTTED_ID     = 3;
        /**
         * No type uses id 4; fromId maps it, like any other unknown id, to SIMPLE.
         */
        public static final int DOUBLE_LINE_ID = 5;
        
        private BorderType(int id, String name, PenStyle penStyle) {
            mId = id;
            mName = name;
            mPenStyle = penStyle;
            BORDER_TYPE_NAMES.put(mName.toLowerCase(), this);
        }

        public static final BorderType NONE = new BorderType(NONE_ID, "None", PenStyle.PS_NONE);

        public static final BorderType SIMPLE = new BorderType(SIMPLE_ID, "Simple", PenStyle.PS_SOLID);

        public static final BorderType LINES = new BorderType(LINES_ID, "Lines", PenStyle.PS_DASH);

        public static final BorderType DOTTED = new BorderType(DOTTED_ID, "Dots", PenStyle.PS_DOT);
        
        /**
         * Uses the same pen style as SIMPLE, so only the id and name tell the two apart.
         */
        public static final BorderType DOUBLE_LINE = new BorderType(DOUBLE_LINE_ID, "Double", PenStyle.PS_SOLID);

        public int getId() {
            return mId;
        }

        public PenStyle getPenStyle() {
            return mPenStyle;
        }

        /**
         * Unknown ids give SIMPLE, never null and never NONE.
         */
        public static BorderType fromId(int id) {
            switch (id) {
            case NONE_ID:
                return NONE;
            case SIMPLE_ID:
                return SIMPLE;
            case LINES_ID:
                return LINES;
            case DOTTED_ID:
                return DOTTED;
            case DOUBLE_LINE_ID:
                return DOUBLE_LINE;
            }
            return SIMPLE;
        }

        /**
         * Matches regardless of case and returns null for an unknown name; a null name throws
         * NullPointerException from toLowerCase.
         */
        public static BorderType fromName(String name) {
            return BORDER_TYPE_NAMES.get(name.toLowerCase());
        }

        /**
         * Returns the lower-case keys, such as "dots", in the map's unspecified order.
         */
        public static String[] getNames() {
            return BORDER_TYPE_NAMES.keySet().toArray(new String[BORDER_TYPE_NAMES.keySet().size()]);
        }

        @Override
        public String toString() {
            return "BorderType(" + mName + ")";
        }

        @Override
        public int hashCode() {
            // Hash and equality depend only on the id; name and pen style are ignored.
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + mId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final BorderType other = (BorderType) obj;
            if (mId != other.mId)
                return false;
            return true;
        }

        public String getName() {
            return mName;
        }

    }

    /**
     * Interning map whose key and value are the same border; entries are never removed.
     */
    private static final HashMap mBorderMap = new HashMap();
    
    private final Integer mWidth;

    private final Border.BorderType mType;

    private final Integer mInset;

    private final Color mColor;
    
    /**
     * Package-private; other code gets instances through getBorder, which shares equal ones.
     */
    Border(Integer width, BorderType type, Color color, Integer inset)
    {
        mWidth = width;
        mType = type;
        mColor = color;
        mInset = inset;
    }
    
    boolean isFullyDefined()
    {
        // True only when no part is unset; ensureDefaults then returns the border unchanged.
        return mWidth != null && mType != null && mInset != null && mColor != null;
    }

    /**
     * @return Returns the width.
     */
    public Integer getWidth()
    {
        return mWidth;
    }

    /**
     * @return Returns the type.
     */
    public Border.BorderType getType()
    {
        return mType;
    }
    
    /**
     * @return the color
     */
    public Color getColor()
    {
        return mColor;
    }

    /**
     * @return Returns the inset (in 1/20 pt)
     */
    public Integer getInset()
    {
        return mInset;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((mColor == null) ? 0 : mColor.hashCode());
        result = PRIME * result + ((mInset == null) ? 0 : mInset.hashCode());
        result = PRIME * result + ((mType == null) ? 0 : mType.hashCode());
        result = PRIME * result + ((mWidth == null) ? 0 : mWidth.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Border other = (Border) obj;
        if (mColor == null) {
            if (other.mColor != null)
                return false;
        } else if (!mColor.equals(other.mColor))
            return false;
        if (mInset == null) {
            if (other.mInset != null)
                return false;
        } else if (!mInset.equals(other.mInset))
            return false;
        if (mType == null) {
            if (other.mType != null)
                return false;
        } else if (!mType.equals(other.mType))
            return false;
        if (mWidth == null) {
            if (other.mWidth != null)
                return false;
        } else if (!mWidth.equals(other.mWidth))
            return false;
        return true;
    }
    
    /**
     * Same as equals, but the inset is not compared.
     */
    public boolean equalsIgnoreInset(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Border other = (Border) obj;
        if (mColor == null) {
            if (other.mColor != null)
                return false;
        } else if (!mColor.equals(other.mColor))
            return false;
        if (mType == null) {
            if (other.mType != null)
                return false;
        } else if (!mType.equals(other.mType))
            return false;
        if (mWidth == null) {
            if (other.mWidth != null)
                return false;
        } else if (!mWidth.equals(other.mWidth))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return toMTextString();
    }

    /**
     * Formats an Inset into an MText value.
     * 
     * @param inset
     *            The inset value in 1/20 pt
     * @return The formatted inset, or an empty string if the inset is null
     */
    private String formatInset(Integer inset) {
        // Converts twips with Constants.twipsToMGraf; absolute values below 1000 are written in mm
        // with divisor 100, larger ones in cm with divisor 1000: 205 gives "2.05mm", 1234 gives
        // "1.234cm" and -300 gives "-3mm".
        if (inset == null)
            return "";
        int value = Constants.twipsToMGraf(inset);
        StringBuilder result = new StringBuilder();
        int absValue = Math.abs(value);
        if (value < 0)
            result.append('-');
        if (absValue < 1000) {
            formatValue(result, absValue, 100);
            result.append("mm");
        } else {
            formatValue(result, absValue, 1000);
            result.append("cm");
        }
        return result.toString();
    }

    /**
     * Trailing zeros of the fraction are kept, so 250 with divisor 100 gives "2.50".
     */
    void formatValue(StringBuilder result, int absValue, int div) {
        int wholePart = absValue / div;
        result.append(wholePart);
        int fraction = absValue - wholePart * div;
        if (fraction != 0) {
            result.append(".");
            // Pad the fraction with leading zeros to the number of decimal places of div
            String fractionText = Integer.toString(fraction);
            // Pads to one digit fewer than the divisor has, so fraction 5 with divisor 100 becomes
            // "05".
            for (int i = fractionText.length(); i < Integer.toString(div).length() - 1; i++)
                result.append('0');
            result.append(fractionText);
        }
    }

    @Override
    public String toMTextString() {
        Integer inset = getInset();
        BorderType type = getType();
        Color color = getColor();
        Integer width = getWidth();

        // A border that sets only an inset is written as the bare inset, without parentheses.
        if(inset != null && type == null && color == null && width == null)
            return formatInset(inset);
        // The form is "(inset,type[,width][,color])": the inset and type slots are always present,
        // possibly empty, and the width slot appears whenever a color follows so the color stays
        // fourth, as in "(,Simple,,Red)".
        StringBuffer result = new StringBuffer();
        result.append('(');
        if (inset != null)
            result.append(formatInset(inset));
        result.append(',');
        result.append(type == null ? "" : type.getName());
        if (width != null || color != null) {
            result.append(',');
            if (width != null)
                result.append(width.intValue());
        }
        if (color != null)
        {
            // Either it's a named color, or a custom color
            result.append(',');
            String colorName = color.getName();
            // Names starting with "RGB" are written as Color(r,g,b) from the components; other
            // names are written as they are.
            if (colorName.startsWith("RGB"))
            {
                result.append("Color(");
                result.append(color.r());
                result.append(',');
                result.append(color.g());
                result.append(',');
                result.append(color.b());
                result.append(')');
            }
            else
                result.append(colorName);
        }
        result.append(')');
        return result.toString();
    }
    
    public static final Border getBorder(int width, BorderType type, int inset)
    {
        // Shorthand that always uses black.
        return getBorder(Integer.valueOf(width), type, Color.BLACK, Integer.valueOf(inset));
    }

    /**
     * Builds a candidate and returns the stored equal border if one exists, otherwise stores and
     * returns the candidate, all under the map's lock.
     */
    public static final Border getBorder(Integer width, BorderType type, Color color, Integer inset) 
    {
        Border result = new Border(width, type, color, inset);
        
        synchronized (mBorderMap)
        {
            Border cached = (Border) mBorderMap.get(result);
            if(cached == null)
            {
                mBorderMap.put(result, result);
                return result;
            }
            
            return cached;
        }
    }

    /**
     * Copies the other three parts and puts in the new inset; the result is shared like any
     * getBorder result.
     */
    public static final Border getBorder(Border border, int newInset)
    {
        return getBorder(border.getWidth(), border.getType(), border.getColor(), Integer.valueOf(newInset));
    }

    /**
     * A null value gives defaults and a fully defined value is returned unchanged; otherwise each
     * null part comes from defaults. Value (null, DOTTED, null, 20) with defaults (10, SIMPLE,
     * BLACK, 0) gives (10, DOTTED, BLACK, 20).
     */
    static Border ensureDefaults(Border value, Border defaults)
    {
        if(value == null)
            return defaults;
        
        if (value.isFullyDefined()) 
            return value;
        
        Integer width = value.getWidth();
        if(width == null)
            width = defaults.getWidth();
        BorderType type = value.getType();
        if(type == null)
            type = defaults.getType();
        Color color = value.getColor();
        if(color == null)
            color = defaults.getColor();
        Integer inset = value.getInset();
        if(inset == null)
            inset = defaults.getInset();
        // Parts that are also null in defaults stay null, so the result can still be partly unset.
        return getBorder(width, type, color, inset);
    }

    @Override
    public String getAsString()
    {
        return toMTextString(); 
    }
    
    public static Border parse(String value)
    {
        CommandParameterParser parser = new CommandParameterParser();
        // The parser is reset with an UNKNOWN command, the value passed as both texts and position
        // 0, then parses the whole value as one border.
        parser.reset(MTextCommand.UNKNOWN, value, value, 0);
        return parser.parseBorder(value);
    }
}
