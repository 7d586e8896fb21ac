package de.dorrevia.mtext.fop.afp;

import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Defines default behaviour for <img-uri>/<afp-doc-uri>
 */
public enum AfpDocumentOutputFormat
{
	/**
	 * Assume that the resource file url will be inserted in a .siq file
	 */
    OUTPUT_FORMAT_DOCUMENT("document"),
    
    /**
     * Assume AFP resources will be inserted as MO:DCA objects
     * See: {@link AFPTransformWorker.AFPTransformOutputFormat.OVERLAY}
     */
    OUTPUT_FORMAT_OVERLAY("overlay"),
			    
    /**
	 * Assume AFP resources will be inserted as IOCA (i.e. into AFPImages)
	 * See: {@link AFPTransformWorker.AFPTransformOutputFormat.PAGE_SEGMENT}
	 */
    OUTPUT_FORMAT_PAGE_SEGMENT("page-segment");
        
    /** 
	 * Tag to use in the configuration file
	 */
	private String mTag;
		
	/** 
	 * Constructor
	 */
	private AfpDocumentOutputFormat(String tag)
	{
		this.mTag = tag;
	}

	/**
	 * @return the tag
	 */
	public String getTag()
	{
		return this.mTag;
	}
	
	@Override
	public String toString()
	{
		// Enum values print as their configuration tag, such as "page-segment", not as the
		// constant name.
		return getTag();
	}
	
	/**
	 * Built from the constants, which are initialized first. Arrays.asList gives a fixed-size
	 * list, and getTags returns it directly.
	 */
	private final static List<String> TAGS = Arrays.asList(
		OUTPUT_FORMAT_DOCUMENT.getTag(),
		OUTPUT_FORMAT_OVERLAY.getTag(),
		OUTPUT_FORMAT_PAGE_SEGMENT.getTag());

	/**
	 * Get output format for a tag
	 */
	public static AfpDocumentOutputFormat getOutputFormat(String outputFormat) throws ConfigurationException
	{
		// The literals must match the constructor tags exactly, including case. A null argument
		// throws NullPointerException, not ConfigurationException.
		switch (outputFormat)
		{
			case "document":
				return OUTPUT_FORMAT_DOCUMENT;

			case "overlay":
				return OUTPUT_FORMAT_OVERLAY;

			case "page-segment":
				return OUTPUT_FORMAT_PAGE_SEGMENT;

			default:
				throw new ConfigurationException(
					"Invalid output format '" + outputFormat + "' - possible values: " + getTags());
		}
	}

	/**
	 * Get list of tags
	 */
	public static Collection<String> getTags()
	{
		return TAGS;
	}
}
