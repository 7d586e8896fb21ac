package de.dorrevia.mtext.format.extensions.barcode;

/**
 * BarcodeXMLConst constants
 */
public class BarcodeXMLConst
{
  // Elements and attributes of the old format
  /** Barcode namespace */
  public static final String NAMESPACE = "urn:de:dorrevia:mtext:barcode";
  /** Barcode container element */
  public static final String B = "b";
  /* Version attribute */
  public static final String VER = "ver";
  /** Version ID for the old format */
  public static final int VERSION = 1;
  /* UUID attribute */
  public static final String UUID = "uuid";
  /** Version ID for Tonic format */
  public static final int TONIC_VERSION = 2;
  /** Elements for the Tonic format */
  public static final String BARCODE_NAME = "Barcode";
  /**
   * BarcodeContentHandler upper-cases these element names to form parameter keys. For example,
   * TilesizeX becomes the prefix "TILESIZEX=".
   */
  public static final String ROTATION_COMPATIBILITY = "RotationCompatibility";
  public static final String CODE_TYPE = "Code";
  public static final String INPUT = "Input";
  public static final String TILESIZEX = "TilesizeX";
  public static final String TILESIZEY = "TilesizeY";
  public static final String ORIENTATION = "Ori";
  public static final String ORIENTATION_INVERTED = "OriInv";
  public static final String RESOLUTION = "Resolution";
  public static final String SIZE = "Size";
  public static final String DATA_COLUMNS = "DataColumns";
  public static final String ERROR_LEVEL = "ErrorLevel";
  public static final String ENCODING = "Encoding";
  public static final String TRANSPARENT = "Transparent";
}
