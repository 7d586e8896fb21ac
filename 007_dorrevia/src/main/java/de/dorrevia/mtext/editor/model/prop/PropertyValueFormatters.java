/*
 * Shared formatter instances for property values, each appending text to a caller's StringBuilder.
 * Strings go through writeApposValue, which adds single quotes only where needed; sizes go through
 * Constants.twipsToMGraf, and the list and page-size formatters reuse SIZE for every number. Model
 * types such as watermarks, layout properties and page ranges format themselves through
 * toMTextString.
 */
package de.dorrevia.mtext.editor.model.prop;

import de.dorrevia.mtext.editor.model.AbstractPageHeader;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.Watermark;

public class PropertyValueFormatters
{
    public static final PropertyValueFormatter<Object> DEFAULT = new PropertyValueFormatter<Object>()
    {
        @Override
        public void format(StringBuilder result, Object value)
        {
            // Converts any object with toString and then applies STRING's quoting rule.
            STRING.format(result, value.toString());
        }
    };

    public static final PropertyValueFormatter<Object> NULL = new PropertyValueFormatter<Object>()
    {
        @Override
        public void format(StringBuilder result, Object value)
        {
            // writes nothing
        }
    };

    public static PropertyValueFormatter<String> STRING = new PropertyValueFormatter<String>()
    {
        @Override
        public void format(StringBuilder result, String value)
        {
            writeApposValue(result, value);
        }
    };

    public static PropertyValueFormatter<Integer> SIZE = new PropertyValueFormatter<Integer>()
    {
        @Override
        public void format(StringBuilder result, Integer value)
        {
            // Appends whatever Constants.twipsToMGraf returns for the integer, with no unit
            // suffix, unlike SIZE_MPT.
            result.append(Constants.twipsToMGraf(value));
        }
    };

    public static PropertyValueFormatter<Integer> SIZE_MPT = new PropertyValueFormatter<Integer>()
    {
        @Override
        public void format(StringBuilder result, Integer value)
        {
            // Example: 240 is written as 240mpt, with no conversion.
            result.append(value).append("mpt");
        }
    };

    public static PropertyValueFormatter<BreakType> SECTION_BREAK = new PropertyValueFormatter<BreakType>()
    {
        @Override
        public void format(StringBuilder result, BreakType value)
        {
            // PAGE_BREAK_FORCED yields forced and NONE yields None; any other break type appends
            // the boolean from BreakType.isPageBreak, so the text is true or false.
            result.append(BreakType.PAGE_BREAK_FORCED.equals(value) ?
                    "forced" :
                    BreakType.NONE.equals(value) ? "None" : BreakType.isPageBreak(value));
        }
    };

    public static PropertyValueFormatter<Enum> ENUM = new PropertyValueFormatter<Enum>()
    {
        @Override
        public void format(StringBuilder result, Enum value)
        {
            // Writes the constant's name() through CamelCaseUtils, so any overridden toString of
            // the enum is ignored.
            CamelCaseUtils.toCamelCase(result, value.name());
        }
    };

    public static PropertyValueFormatter<UnitValue> UNIT_VALUE = new PropertyValueFormatter<UnitValue>()
    {
        @Override
        public void format(StringBuilder result, UnitValue value)
        {
            result.append(value.toString());
        }
    };

    public static PropertyValueFormatter<AbstractPageHeader> HEADER_FORMATTER = new PropertyValueFormatter<AbstractPageHeader>()
    {
        @Override
        public void format(StringBuilder result, AbstractPageHeader value)
        {
            // Null and none headers both write none; an inline header writes nothing at all, and
            // any other header writes its model name, quoted if it is empty or contains a space.
            if (value == null || value.isNone())
                result.append("none");
            else if (!value.isInline())
            {
                String modelName = value.getModelName();
                writeApposValue(result, modelName);
            }
        }

        @Override
        public boolean supportsNull()
        {
            return true;
        }
    };

    public static PropertyValueFormatter<Watermark> WATERMARK_FORMATTER = new PropertyValueFormatter<Watermark>()
    {
        @Override
        public void format(StringBuilder result, Watermark value)
        {
            // Null becomes none, which is why supportsNull returns true here.
            if (value == null)
                result.append("none");
            else
                result.append(value.toMTextString());
        }

        @Override
        public boolean supportsNull()
        {
            return true;
        }
    };

    public static PropertyValueFormatter<int[]> SIZE_LIST = new PropertyValueFormatter<int[]>()
    {
        @Override
        public void format(StringBuilder result, int[] value)
        {
            result.append('(');

            // Commas go between entries only; three sizes give (a,b,c), and an empty array gives
            // ().
            for (int i = 0; i < value.length; i++)
            {
                SIZE.format(result, value[i]);

                if (i < value.length - 1)
                    result.append(',');

            }

            result.append(')');
        }
    };

    public static PropertyValueFormatter<PageSize> PAGE_SIZE_FORMATTER = new PropertyValueFormatter<PageSize>()
    {
        @Override
        public void format(StringBuilder result, PageSize value)
        {
            // Predefined sizes are written by name; custom ones as (width,height), each number
            // converted through SIZE.
            if (value.isPredefined())
                result.append(value.getName());
            else
            {
                result.append("(");
                SIZE.format(result, value.getWidth());
                result.append(",");
                SIZE.format(result, value.getHeight());
                result.append(")");
            }
        }
    };

    public static PropertyValueFormatter<SectionLayoutProperty> LAYOUT_PROPERTY_FORMATTER = new PropertyValueFormatter<SectionLayoutProperty>()
    {
        @Override
        public void format(StringBuilder result, SectionLayoutProperty value)
        {
            result.append(value.toMTextString());
        }
    };

    public static PropertyValueFormatter<PageRange> PAGE_RANGE_FORMATTER = new PropertyValueFormatter<PageRange>()
    {
        @Override
        public void format(StringBuilder result, PageRange value)
        {
            result.append(value.toMTextString());
        }
    };

    /**
     * Quotes a value only when it is empty or contains a space character; other whitespace does
     * not trigger quoting. Example: My Style becomes 'My Style', an empty string becomes '', and
     * Arial stays Arial.
     */
    private static void writeApposValue(StringBuilder result, String value)
    {
        boolean appos = value.length() == 0 || value.indexOf(' ') > -1;

        if (appos)
            result.append("'");

        result.append(value);

        if (appos)
            result.append("'");
    }
}
