package de.dorrevia.mtext.compare.api;

import java.io.Serializable;

/** file to be compared, described by its source and type */
public interface ComparisonSource extends Serializable
{
	/** type of the file, e.g. pdf, tif, ps */
	String getType();
    
    /** unique identifier of source */
    public String getName();
}
