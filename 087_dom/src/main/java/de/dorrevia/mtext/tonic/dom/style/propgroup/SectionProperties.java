package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageNumberStartConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;

/**
 * Contains properties of the <em>Section</em> group.
 */

public interface SectionProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "SectionPropertyGroup";

    /** Supported page layouts. */
    Property<PageLayouts, SectionPropertyGroup> PAGE_LAYOUTS = new Property(
        ID,
        "Section.PAGE_LAYOUTS",
        PageLayouts.class,
        null,
        "PageLayouts",
        null,
        113);

    /** Page number of first page. */
    Property<Integer, SectionPropertyGroup> PAGE_NUMBER_START = new Property(
        ID,
        "Section.PAGE_NUMBER_START",
        Integer.class,
        null,
        "PageNumberStart",
        new PageNumberStartConverter(),
        114);

     /** A section with this property switches to front, back or continued page. */
     Property<PageSide, SectionPropertyGroup> PAGE_SIDE = new Property(
         ID,
         "Section.PAGE_SIDE",
         PageSide.class,
         PageSide.FRONT,
         "PageSide",
         new PageSideConverter(),
         115);

     /** Duplex mode of the section. */
     Property<DuplexMode, SectionPropertyGroup> DUPLEX_MODE = new Property(
         ID,
         "Section.DUPLEX_MODE",
         DuplexMode.class,
         DuplexMode.DUPLEX_LONG_EDGE,
         "DuplexMode",
         new DuplexModeConverter(),
         116);

    /** Whether the last page is enforced to be a back page. */
    Property<Boolean, SectionPropertyGroup> ENFORCE_LAST_BACK_PAGE = new Property(
        ID,
        "Section.ENFORCE_LAST_BACK_PAGE",
        Boolean.class,
        Boolean.FALSE,
        "EnforceLastBackPage",
        null,
        117);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {
        PAGE_LAYOUTS,
        PAGE_NUMBER_START,
        PAGE_SIDE,
        DUPLEX_MODE,
        ENFORCE_LAST_BACK_PAGE};

}
