/*
 * Represents a document to be removed by an update. It adds an optional description, written as
 * the title attribute, and it can return its zip folder with the "remove" prefix cut off.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import org.xml.sax.Attributes;

public class RemoveDocumentUpdateInfo extends UpdateInfo implements Cloneable
{
  protected String mDescription;

  public static final String FOLDER_PREFIX = "remove";

  public RemoveDocumentUpdateInfo(ResourceType resourceType)
  {
    super(resourceType);
  }

  public String getDescription()
  {
    return mDescription;	
  }

  public void setDescription(String value)
  {
    mDescription = value;	
  }

  /**
   * Drops everything up to and including the first "remove", so "data/remove/x/" gives "/x/". A
   * folder without it is returned unchanged.
   */
  public String getZipFolderNoPrefix()
  {
    int idx = mZipFolder.indexOf(FOLDER_PREFIX);
    if (idx > -1)
      return mZipFolder.substring(idx + FOLDER_PREFIX.length());
    else
      return mZipFolder;
  }

  protected void writeXMLAttributes(XmlPrintWriter writer)
  {
  	super.writeXMLAttributes(writer);
    if (mDescription != null)
      writer.attribute(ATTRIB_TITLE, mDescription);
  }

  /**
   * Unlike the base version, no crc attribute is read here, so the CRC stays 0 and
   * writeXMLAttributes leaves it out.
   */
  public void setFromAttributes(Attributes attrs)
  {
    setDescription(attrs.getValue(ATTRIB_TITLE));
    setZipLocation(attrs.getValue("location"));
  }

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
