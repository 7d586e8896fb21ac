/*
 * Base class for the entries of an update package: a resource type, a zip location split into
 * folder and entry name, an optional revision, and a CRC. setFromAttributes reads the location and
 * CRC from a parsed element. writeXML emits one document element, and subclasses add attributes by
 * overriding writeXMLAttributes and calling super first.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import org.xml.sax.Attributes;

/**
 * Contains information about a document update.
 */
public abstract class UpdateInfo implements Cloneable
{
  public static final String ATTRIB_RESOURCE_TYPE = "resourceType";
  public static final String ATTRIB_REVISION = "revision";
	public static final String ATTRIB_TITLE = "title";
	public static final String ATTRIB_RESOURCE_TITLE = "resourceTitle";
	private static final String ATTRIB_LOCATION = "location";
	private static final String ATTRIB_CRC = "crc";

  private final ResourceType mResourceType;
  protected String mZipFolder;
  protected String mZipName;
  protected String mRevision;
  private long mCrc;


  /**
   * The resource type is fixed at construction and cannot be changed later.
   */
  UpdateInfo(ResourceType resourceType)
  {
    mResourceType = resourceType;
  }

	/**
	 * Get complete zip file path.
	 */
	public String getZipLocation()
	{
		// Joins folder and name without adding a separator, and a null part appears as the text
		// "null".
		return mZipFolder + mZipName; 
	}

	public void setRevision(String revision)
	{
		mRevision = revision;
	}
	  
	public String getRevision()
	{
		// Returns "-1" when no revision is set, but writeXMLAttributes reads the field directly
		// and writes no revision in that case.
		return mRevision != null ? mRevision : "-1";
	}

	public void setZipLocation(String value)
	{
		mZipFolder = FolderPathNameValidator.extractFolderName(value);
		mZipName = FolderPathNameValidator.extractDocumentName(value);
	}

	/**
	 * Gets zip folder.
	 */
	public String getZipFolder()
	{
		return mZipFolder;
	}

  /**
   * Gets zip folder without a folder prefix.
   */
  public abstract String getZipFolderNoPrefix();

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
  
  /**
   * Gets zip entry name.
   */
  public String getZipName()
  {
    return mZipName;
  }

  /**
   * Gets CRC.
   */
  public long getCrc()
  {
    return mCrc;
  }

	/**
	 * Sets CRC.
	 */
	public void setCrc(long value)
	{
		mCrc = value;
	}

	public ResourceType getResourceType()
	{
		return mResourceType;
	}

  public void writeXML(XmlPrintWriter writer)
  {
    writer.startTag("document");
		writeXMLAttributes(writer);
		writer.closeTag();
  }

  protected void writeXMLAttributes(XmlPrintWriter writer)
  {
		ResourceType resourceType = getResourceType();
		if (resourceType != null)
    {
			// The revision is only written alongside a non-null resource type.
			writer.attribute(ATTRIB_RESOURCE_TYPE, resourceType.name());
			if (mRevision != null)
				writer.attribute(ATTRIB_REVISION, mRevision);
		}
    writer.attribute(ATTRIB_LOCATION, getZipLocation());
		long crc = getCrc();
		// A CRC of 0 counts as unset and is not written, so a real CRC value of zero is lost on
		// output.
		if (crc != 0)
			writer.attribute(ATTRIB_CRC, Long.toString(crc));
  }

	public void setFromAttributes(Attributes attrs)
	{
		setZipLocation(attrs.getValue(ATTRIB_LOCATION));
		String crcString = attrs.getValue(ATTRIB_CRC);
		if (crcString != null)
		{
			try
			{
				// An unparsable crc is ignored, which keeps the previous CRC value.
				setCrc(Long.parseLong(crcString));
			}
			catch (NumberFormatException ex)
			{
				// Do nothing
			}
		}
		// title is set by implementations of this.
	}

}
