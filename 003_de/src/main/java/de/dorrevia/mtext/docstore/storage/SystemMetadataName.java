/*
 * Maps the two reserved metadata property names to their storage columns, with each constant
 * supplying both strings. The static lookups scan values() in declaration order and call
 * name.equals, so name must be non-null.
 */
package de.dorrevia.mtext.docstore.storage;

public enum SystemMetadataName {
  METADATA_ASSIGNEE {
        @Override
        public String getPropertyName() {
          return "METADATA.ASSIGNEE";
        }

        @Override
        public String getColumnName() {
          return "DOCMETAASSIGNEE";
        }
      },
  METADATA_STATE {
        @Override
        public String getPropertyName() {
          return "METADATA.STATE";
        }

        @Override
        public String getColumnName() {
          return "DOCMETASTATE";
        }
      };

  public abstract String getPropertyName();

  public abstract String getColumnName();

  public static boolean isSystemMetadataProperty(String name) {
    for (SystemMetadataName meta : SystemMetadataName.values()) {
      if (name.equals(meta.getPropertyName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns null instead of throwing when no constant matches.
   */
  public static SystemMetadataName forPropertyName(String name) {
    for (SystemMetadataName meta : SystemMetadataName.values()) {
      if (name.equals(meta.getPropertyName())) {
        return meta;
      }
    }

    return null;
  }
}
