/*
 * Immutable holder for one document's title and description in one locale, identified by the
 * document name and id. All values are fixed in the constructor. toString gives "name (locale):
 * title - description" and prints "null" for any field left unset.
 */
package de.dorrevia.mtext.docstore.storage;

public class HeaderDataTranslation
{

  // document name
  private final String mName;
  // document id
  private final long mID;
  // locale
  private final String mLocaleID;
  // translated title
  private final String mTitle;
  // translated description
  private final String mDescription;

  public HeaderDataTranslation(String name, long id, String localeID, String title, String description)
  {
    mName = name;
    mID = id;
    mLocaleID = localeID;
    mTitle = title;
    mDescription = description;
  }

  public String getName()
  {
    return mName;
  }

  public long getID()
  {
    return mID;
  }

  public String getLocaleID()
  {
    return mLocaleID;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String toString()
  {
    return
            this.mName 
            + " (" + this.mLocaleID + ")"
            + ": " + this.mTitle 
            + " - " + this.mDescription;
  }
}
