package de.dorrevia.moms.server.receiver;

public interface Receiver {
    /** Property key: split synchronously. */
    public static final String PROP_SPLIT_SYNCHRONOUSLY = "ssy";
    /** Property key: check for existing split documents. */
    public static final String PROP_CHECK_EXISTING_SPLITDOCS = "ces";
    /**
     * Property key for the confidentiality level, spelled out in full unlike the short keys.
     */
    public final static String PROP_CONFIDENTIALITY = "ConfidentialityLevel";

}
