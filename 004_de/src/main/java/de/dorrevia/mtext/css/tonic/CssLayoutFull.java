/*
 * Writes the page-preview stylesheet. On screen, each direct div child of body is drawn as a white
 * page of the given size on a gray background, with a shadow and the given padding. A print media
 * rule then overrides those rules so printed output shows no frame, margin or padding. Rules are
 * added in order through the builder; the print block comes last.
 */
package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class CssLayoutFull extends CssLayout {

    @Override
    protected void fill(CssGroupBuilder builder, PageSize pageSize, Indents padding) {
        {
            // General
            builder.startStyle("*", 0)
                    .addProperty("box-sizing", "border-box");

            builder.startStyle("body", 0)
                    .addProperty("margin", "1in")
                    .addProperty("background", "rgb(204,204,204)");
        }
        {
            // Screen
            if (pageSize == null) {
                // A null page size falls back to PageSize.DEFAULT, so the width and height lookups
                // below always have a value.
                pageSize = PageSize.DEFAULT;
            }
            // Page dimensions are converted to centimetres and given a "cm" suffix; the width is
            // fixed and the height is only a minimum, so longer content can grow the page.
            String w = pageSize.getWidth().getValue(UnitValue.Unit.CM) + "cm";
            String h = pageSize.getHeight().getValue(UnitValue.Unit.CM) + "cm";
            builder.startStyle("body > div", 0)
                    .addProperty("background", "white")
                    .addProperty("display", "block")
                    .addProperty("margin", "auto")
                    .addProperty("padding", TypesConverter.convert(padding))
                    .addProperty("box-shadow", "0 0 0.5cm rgba(0,0,0,0.5)")
                    .addProperty("background", "white")
                    .addProperty("width", w)
                    .addProperty("min-height", h);
        }
        {
            // Print
            CssGroupBuilder media = builder.startAtRule("media print");
            // These print rules use the same selectors as the screen rules and reset margin,
            // background, shadow, padding and size so that the page itself frames the content.
            media.startStyle("body", 0)
                    .addProperty("margin", "0pt")
                    .addProperty("background", "white");
            media.startStyle("body > div", 0)
                    .addProperty("box-shadow", "unset")
                    .addProperty("padding", "0pt")
                    .addProperty("width", "auto")
                    .addProperty("min-height", "auto");
        }
    }

}
