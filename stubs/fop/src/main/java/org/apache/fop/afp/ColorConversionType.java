package org.apache.fop.afp;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: how the colors of the document are converted for the output
 * (renderer configuration "target-color-profile/@color-conversion").
 */
public enum ColorConversionType {
    /** converted through the target color profile (one must be given) */
    PROFILE,
    /** converted to device CMYK by the plain formula, without a profile */
    DEVICE,
    /** not converted: the colors are written as the document gives them */
    NONE
}
