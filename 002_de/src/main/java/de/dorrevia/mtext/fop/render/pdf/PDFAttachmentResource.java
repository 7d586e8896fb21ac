/*
 * Holds one configured PDF attachment: the constructor reads four optional attributes from an
 * attachment configuration element, and the replace methods rewrite a given name by running the
 * inherited pattern over it with one of those attributes as the replacement text. An attribute
 * that is not configured stays null, which makes its replace method return null.
 */
package de.dorrevia.mtext.fop.render.pdf;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.format.render.resource.AbstractResourceSetup;
import de.dorrevia.mtext.util.debug.Debug;

import java.text.MessageFormat;

public class PDFAttachmentResource extends AbstractResourceSetup
{
	// property constants
	public static final String PATTERN_PREFIX = "pdf/.*?"; 

	// property fields
	public String mSubtype;
	public String mFileName;
	public String mDescription;
	public String mRelationship;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param cfg the configuration data.
	 */
	public PDFAttachmentResource(Configuration cfg) throws org.apache.avalon.framework.configuration.ConfigurationException
	{
		super(cfg, "attachment");
		configure(cfg);
	}

	private void configure(Configuration cfg) throws org.apache.avalon.framework.configuration.ConfigurationException
	{
		mSubtype = cfg.getAttribute("subtype", null);

		mFileName = cfg.getAttribute("filename", null);

		mDescription = cfg.getAttribute("description", null);
		
		mRelationship = cfg.getAttribute("relationship", null);
	}

	protected String getPatternPrefix()
	{ 
		return PATTERN_PREFIX; 
	}

	// public methods
	
	public String replaceSubtype(String name)
	{
		return replace(name, mSubtype);
	}

	public String replaceFilename(String name)
	{
		return replace(name, mFileName);
	}

	public String replaceDescription(String name)
	{
		return replace(name, mDescription);
	}

	/**
	 * Returns null both when the attribute is unset and when replacing fails; Matcher.replaceAll
	 * reads '$' and '\' in the attribute as group references and escapes, so an attribute such as
	 * '$3' with a pattern of fewer groups throws, and the error is only logged.
	 */
	private String replace(String name, String attribute)
	{
		String result = null;
		try
		{
			if (attribute != null)
			{
				result = mPattern.matcher(name).replaceAll(attribute).trim();
			}
		}
		catch (RuntimeException e)
		{
			Debug.message(MessageFormat.format("Cannot replace the attribute value {0} for pdf attachment {1} with pattern {2}. Error: {3}", attribute, name, mPattern, e), 3);
		}
		return result;
	}
}
