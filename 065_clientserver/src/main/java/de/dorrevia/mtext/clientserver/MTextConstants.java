package de.dorrevia.mtext.clientserver;

/**
 * Basic mtext constants for client/server environment.
 *
 */
public class MTextConstants {

    private MTextConstants() {
    }

    /**
     * -1 marks an unknown folder, document or group id.
     */
    public static final long FLDRID_UNKNOWN = -1L;
    public static final long DOCID_UNKNOWN = -1L;
    public static final long GROUPID_UNKNOWN = -1L;

    /**
     * Header of a DSC preview.
     */
    public static final String PREVIEW_HEADER_DSC = ".DSC TEXT HINT";
}
