package de.dorrevia.mtext.util.misc;

/**
 * This class contains some copyright information text. 
 */
public class Copyright
{
    /* ====================================================================== */
    
    /**
     * The single copyright lines as separate static entries
     */
    public static final String COPYRIGHT1 = "Copyright (c) 2003-2005";
    public static final String COPYRIGHT2 = "Sample Vendor Inc.";

    /**
     * The copyright text (both lines encoded in one string) 
     */
    public static final String COPYRIGHT = COPYRIGHT1 + " " + COPYRIGHT2;

    /* ====================================================================== */
    
} // end class
