package org.apache.fop.pdf.vt;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * The values of the CIP4_Sides key of the PDF/VT document part metadata.
 */
public enum CIP4Sides {
    /** simplex */
    OneSided,
    /** duplex, turned on the long edge */
    TwoSidedHeadToHead,
    /** duplex, turned on the short edge */
    TwoSidedHeadToFoot
}
