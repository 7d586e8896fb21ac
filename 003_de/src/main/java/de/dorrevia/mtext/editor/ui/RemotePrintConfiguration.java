package de.dorrevia.mtext.editor.ui;

/**
 * Streuartkonfiguration fuer Fernausdruck
 */
public class RemotePrintConfiguration
{
  /** Standardname fuer das Ziel des Fernausdrucks */
  public static final String DEFAULT_REMOTE_PRINTER_NAME = "OMS";
  
  /** Datenmember */
  private final String mDestinationName;
  private String mLocalPrinterName;
  private String mPassword;
  private String [] mAdditionalDestinationsNames;
  /**
   * Defaults to false; the other optional fields stay null until set.
   */
  private boolean mShowDialog = false;

  /**
   * Konstruktor fuer Klasse
   *
   * @param destinationName der Zielname, bei <code>null</code> wird
   *   {@link #DEFAULT_REMOTE_PRINTER_NAME} verwendet
   */
  public RemotePrintConfiguration(String destinationName)
  {
    // Null becomes DEFAULT_REMOTE_PRINTER_NAME, so getDestinationName never returns null; an empty
    // name is kept as given.
    mDestinationName = destinationName == null ? 
        DEFAULT_REMOTE_PRINTER_NAME : destinationName;
  }
  
  /**
   * Konstruktor fuer Klasse
   *
   * @param destinationName der Zielname
   * @param additionalDestinationsNames Namen zusaetzlicher Ziele
   */
  public RemotePrintConfiguration(String destinationName, 
      String [] additionalDestinationsNames)
  {
    // Chaining keeps the null default for the destination name.
    this(destinationName);
    // The array reference is stored, so later changes by the caller show up here. It may be null.
    mAdditionalDestinationsNames = additionalDestinationsNames;
  }

  /**
   * Liefert Wert der Membervariablen <code>destinationName</code>
   *
   * @return Wert der Membervariablen <code>destinationName</code>
   */
  public String getDestinationName()
  {
    return mDestinationName;
  }
  
  /**
   * Liefert Wert der Membervariablen <code>password</code>
   *
   * @return Wert der Membervariablen <code>password</code>
   */
  public String getPassword()
  {
    return mPassword;
  }
  
  /**
   * Setzt Wert der Membervariablen <code>password</code>
   *
   * @param password Wert fuer Membervariable <code>password</code>
   */
  public void setPassword(String password)
  {
    // Kept as given; null until set.
    mPassword = password;
  }
  
  /**
   * Liefert Wert der Membervariablen <code>additionalDestinationsNames</code>
   *
   * @return Wert der Membervariablen <code>additionalDestinationsNames</code>
   */
  public String [] getAdditionalDestinationsNames()
  {
    // Returns the stored array itself, or null if none was given.
    return mAdditionalDestinationsNames;
  }
  
  /**
   * Setzt Wert der Membervariablen <code>additionalDestinationsNames</code>
   *
   * @param additionalDestinationsNames Wert fuer Membervariable 
   *   <code>additionalDestinationsNames</code>
   */
  public void setAdditionalDestinationsNames(String [] additionalDestinationsNames)
  {
    mAdditionalDestinationsNames = additionalDestinationsNames;
  }
  
  /**
   * Liefert Wert der Membervariablen <code>showDialog</code>
   *
   * @return Wert der Membervariablen <code>showDialog</code>
   */
  public boolean isShowDialog()
  {
    return mShowDialog;
  }
  
  /**
   * Setzt Wert der Membervariablen <code>showDialog</code>
   *
   * @param showDialog Wert fuer Membervariable <code>showDialog</code>
   */
  public void setShowDialog(boolean showDialog)
  {
    mShowDialog = showDialog;
  }
  
  /**
   * Liefert Wert der Membervariablen <code>localPrinterName</code>
   *
   * @return Wert der Membervariablen <code>localPrinterName</code>
   */
  public String getLocalPrinterName()
  {
    return mLocalPrinterName;
  }
  
  /**
   * Setzt Wert der Membervariablen <code>localPrinterName</code>
   *
   * @param localPrinterName Wert fuer Membervariable <code>localPrinterName</code>
   */
  public void setLocalPrinterName(String localPrinterName)
  {
    // Null until set; nothing here falls back to a default local printer.
    mLocalPrinterName = localPrinterName;
  }
}
