package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;

/**
 * Accessor for output control properties.
 */
public interface OutputControlProperties {
    /**
     * Must equal the group name literal repeated in every property below, because the properties
     * do not refer to this constant.
     */
    String ID = "OutputControlPropertyGroup";

    /**
     * Defines whether the content is on the same side as its predecessor, on the opposite
     * side of the predecessor or undefined.
     */
    Property<PageSide, OutputControlPropertyGroup> PAGE_SIDE = new Property("OutputControlPropertyGroup",
        "OutputControl.PAGE_SIDE", PageSide.class, null, "PageSide", new PageSideConverter(), 194);

    /**
     * Controls the duplex printing of the page.
     */
    Property<DuplexMode, OutputControlPropertyGroup> DUPLEX_MODE = new Property("OutputControlPropertyGroup",
        "OutputControl.DUPLEX_MODE", DuplexMode.class, null, "DuplexMode", new DuplexModeConverter(), 195);

    /**
     * Identifies the source (or tray) to receive the current media sheet
     * Default: null
     */
    Property<String, OutputControlPropertyGroup> PAPER_SOURCE = new Property("OutputControlPropertyGroup",
        "OutputControl.PAPER_SOURCE", String.class, null, "PaperSource", null, 196);

    /**
     * Identifies the output bin where printed sheets are delivered.
     * Default: null
     */
    Property<String, OutputControlPropertyGroup> OUTPUT_TRAY = new Property("OutputControlPropertyGroup",
        "OutputControl.OUTPUT_TRAY", String.class, null, "OutputTray", null, 197);

    /**
     * Name of the paper size e.g. A4 or LETTER.
     * Default: null
     */
    Property<String, OutputControlPropertyGroup> PAPER_SIZE_NAME = new Property("OutputControlPropertyGroup",
        "OutputControl.PAPER_SIZE_NAME", String.class, null, "PaperSizeName", null, 198);

    /**
     * Five properties in declaration order, with numbers 194 to 198. Only PAGE_SIDE and
     * DUPLEX_MODE pass a converter. The paper source, output tray and paper size name properties
     * are plain String properties with none.
     */
    Property[] ALL = {
        PAGE_SIDE,
        DUPLEX_MODE,
        PAPER_SOURCE,
        OUTPUT_TRAY,
        PAPER_SIZE_NAME
    };
}
