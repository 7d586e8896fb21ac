package de.dorrevia.mtext.docstore.storage;

/**
 * Enumerates normalized metadata fields that are stored in separate columns, but identified in the
 * same way metadata attributes are, that means stored in the property table as well and from later
 * point of lifetime via the same interface.
 */
public enum SystemMetadataName
{
  METADATA_ASSIGNEE 
  {
    @Override
    public String getPropertyName()
    {
      return "METADATA.ASSIGNEE";
    }

    @Override
    public String getColumnName()
    {
      return "DOCMETAASSIGNEE";
    }
  },

  METADATA_STATE 
  {
    @Override
    public String getPropertyName()
    {
      return "METADATA.STATE";
    }

    @Override
    public String getColumnName()
    {
      return "DOCMETASTATE";
    }
  };

  public abstract String getPropertyName();

  public abstract String getColumnName();

  /**
   * name must not be null, because equals is called on it and would throw NullPointerException.
   * The match is exact and case-sensitive.
   */
  public static boolean isSystemMetadataProperty(String name)
  {
    for (SystemMetadataName meta : values())
    {
      if (name.equals(meta.getPropertyName()))
        return true;
    }
    return false;
  }

  /**
   * Returns null for names that are not system metadata, so this is non-null exactly when
   * isSystemMetadataProperty(name) is true.
   */
  public static SystemMetadataName forPropertyName(String name)
  {
    for (SystemMetadataName meta : values())
    {
      if (name.equals(meta.getPropertyName()))
        return meta;
    }
    return null;
  }
}
