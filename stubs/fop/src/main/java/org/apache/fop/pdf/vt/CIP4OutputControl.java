package org.apache.fop.pdf.vt;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * The output control of one page of a PDF/VT document, in the terms of the CIP4 document part
 * metadata (CIP4_Sides, CIP4_MediaQuality …).
 */
public interface CIP4OutputControl {

    /** Where the page goes: on the next page side, or on a new sheet's front or back side. */
    enum OutputControlPageSide {
        /** the next page side */
        NEXT,
        /** the front side of a new sheet */
        NEW_SHEET_FRONT,
        /** the back side of a new sheet */
        NEW_SHEET_BACK
    }

    /** @return true if the copies are collated */
    boolean isCollate();

    /** @return the number of copies of the page */
    int getPageCopies();

    /** @return the page side on which the page is output */
    OutputControlPageSide getOutputPageSide();

    /** @return the duplex mode of the page */
    CIP4Sides getPageDuplexMode();

    /** @return the media quality (the paper source), may be null */
    String getMediaQuality();

    /**
     * @param name the name of the media quality detail
     * @return the detail as a boolean, or null if it is not set
     */
    Boolean getMediaQualityDetailBoolean(String name);

    /**
     * @param name the name of the media quality detail
     * @return the detail as a number, or null if it is not set or no number
     */
    Double getMediaQualityDetailNumber(String name);

    /**
     * @param name the name of the media quality detail
     * @return the detail, or null if it is not set
     */
    String getMediaQualityDetailString(String name);
}
