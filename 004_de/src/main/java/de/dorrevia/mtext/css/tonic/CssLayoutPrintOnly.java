/*
 * Writes a print-only stylesheet. The body margin is zeroed, and an @page rule takes its margin
 * from the padding and its size from the page width and height in centimetres.
 */
package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class CssLayoutPrintOnly extends CssLayout {

    @Override
    protected void fill(CssGroupBuilder builder, PageSize pageSize, Indents padding) {
        {
            // General
            if (pageSize == null) {
                // A null page size falls back to PageSize.DEFAULT before the dimensions are read.
                pageSize = PageSize.DEFAULT;
            }
            String w = pageSize.getWidth().getValue(UnitValue.Unit.CM) + "cm";
            String h = pageSize.getHeight().getValue(UnitValue.Unit.CM) + "cm";
            builder.startStyle("body", 0)
                    .addProperty("margin", "0.0pt");
            // The size value is "width height", for example "21.0cm 29.7cm" if the page is 21 by
            // 29.7 centimetres.
            builder.startStyle("@page", 0)
                    .addProperty("margin", TypesConverter.convert(padding))
                    .addProperty("size", w + " " + h);
        }
    }

}
