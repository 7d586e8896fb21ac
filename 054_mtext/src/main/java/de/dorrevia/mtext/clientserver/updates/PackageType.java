package de.dorrevia.mtext.clientserver.updates;

/**
 * Type-safe constant for a package's content kind. The constructor is private, so COMPLETE and
 * DELTA are the only instances and can be compared with ==.
 */
public final class PackageType 
{
  public static final int PACKAGE_TYPE_COMPLETE = 1;       // Complete content
  public static final int PACKAGE_TYPE_DELTA = 2;          // Delta content

  public static final String PACKAGE_TYPE_COMPLETE_STRING = "COMPLETE";
  public static final String PACKAGE_TYPE_DELTA_STRING = "DELTA";

  public static final PackageType COMPLETE = new PackageType(PACKAGE_TYPE_COMPLETE, PACKAGE_TYPE_COMPLETE_STRING, "complete package");
  public static final PackageType DELTA = new PackageType(PACKAGE_TYPE_DELTA, PACKAGE_TYPE_DELTA_STRING, "delta package");

  protected int typeValue;
  protected String typeString;
  protected String typeDescription;

  /**
   * Defines meta-information for the packageType type.
   *
   * @param type Type value
   * @param typeString   packageType string
   * @param typeDescription Type description
   */
  private PackageType(int type, String typeString, String typeDescription) {
    this.typeValue = type;
    this.typeString = typeString;
    this.typeDescription = typeDescription;
  }

  /**
   * Get the packageType value.
   *
   * @return Type value
   */
  public int getTypeValue() {
    return typeValue;
  }

  /**
   * Get the type string
   *
   * @return packageType string, or null for an unknown type value
   */
  public String getTypeString() {
    // Derived from the int value rather than from the stored string field.
    switch (typeValue) {
      case PACKAGE_TYPE_COMPLETE:
        return PACKAGE_TYPE_COMPLETE_STRING;
      case PACKAGE_TYPE_DELTA:
        return PACKAGE_TYPE_DELTA_STRING;
    }
    return null;
  }

  /**
   * Get the type description.
   *
   * @return Type description
   */
  public String toString() {
    return typeDescription;
  }

  /**
   * Get the type object corresponding to the specified packageType value.
   *
   * @param type Type value
   */
  public static PackageType getPackageType(int type)
          throws IllegalArgumentException {
    // Any value other than 1 or 2 is rejected with IllegalArgumentException.
    if (type == PACKAGE_TYPE_COMPLETE)
      return COMPLETE;
    else if (type == PACKAGE_TYPE_DELTA)
        return DELTA;
    else
      throw new IllegalArgumentException(
        type + " is not valid content type value.");
  }

  /**
   * Get the type object corresponding to the specified packageType string.
   *
   * @param type Type string
   */
  public static PackageType getPackageType(String type)
          throws IllegalArgumentException {
    // DELTA and COMPLETE both match in any letter case. A null type throws
    // NullPointerException.
    if (type.equalsIgnoreCase(PACKAGE_TYPE_DELTA_STRING))
      return DELTA;
    else if (type.equalsIgnoreCase(PACKAGE_TYPE_COMPLETE_STRING))
      return COMPLETE;
    else
      throw new IllegalArgumentException(
        type + " is not valid content type value.");
  }
}
