/*
 * Declares two LineStyle descriptors under the PageBreakBorderPropertyGroup ID, for the top and
 * bottom borders at a page break, and lists them in ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;

public interface PageBreakBorderProperties {

    String ID = "PageBreakBorderPropertyGroup";

    /**
     * Neither entry passes a converter or a fourth-argument value. Their integers 64 and 65 sit
     * below the 74 to 112 run of the other groups here.
     */
    Property<LineStyle, PageBreakBorderPropertyGroup> TOP_BORDER_AT_PAGE_BREAK = new Property<LineStyle, PageBreakBorderPropertyGroup>(ID, "PageBreakBorder.TOP_BORDER_AT_PAGE_BREAK", LineStyle.class, null, "TopBorderAtPageBreak", null, 64);

    Property<LineStyle, PageBreakBorderPropertyGroup> BOTTOM_BORDER_AT_PAGE_BREAK = new Property<LineStyle, PageBreakBorderPropertyGroup>(ID, "PageBreakBorder.BOTTOM_BORDER_AT_PAGE_BREAK", LineStyle.class, null, "BottomBorderAtPageBreak", null, 65);

    Property[] ALL = new Property[] {

            TOP_BORDER_AT_PAGE_BREAK,
            BOTTOM_BORDER_AT_PAGE_BREAK,

    };

}
