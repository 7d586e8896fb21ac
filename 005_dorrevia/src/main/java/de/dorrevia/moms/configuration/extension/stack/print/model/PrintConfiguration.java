package de.dorrevia.moms.configuration.extension.stack.print.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * PrintConfiguration
 */
public class PrintConfiguration extends Node implements Serializable
{

  /**
   * field for serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /** String definitions */
  public static final String ELEMENT_NAME_PRINTCONFIGURATION  = "PrintConfiguration";
  
  /** List with all valid types. */
  public static final List<String> VALID_PRINT_TYPES = Arrays.asList("JPS", "COMMAND", "CLASS");
  
  /** Valid values for print directory or file mode configuration. */
  public static final List<String> VALID_PRINT_DIR_AND_FILE_MODES = Arrays.asList("PERSIST", "DEL_FILE", "DEL_DIR");
  
  /** CRLF */
  public static final String CRLF = System.getProperty("line.separator");
  
  /** File separator of OS. */
  public static final String OS_FILE_SEPARATOR = System.getProperty("file.separator");
  
  /** The consistent file separator used for MOMS. */
  public static final String USED_FILE_SEPARATOR = "/";

  /** member variables */
  private int numberOfDigits4WholeSplitID = 7;
  /**
   * The split ID always has 7 digits, because that field has no setter. The run ID defaults to 6
   * digits and can be changed.
   */
  private int numberOfDigits4WholeRunID = 6;
  /**
   * A null parameter name means no runtime parameter supplies the printerQueueId.
   */
  private String parameterOfPrinterQueue = null;
  private boolean useDefaultPrinterQueue = false;
  private String printerQueueIdDefault = null;
  private String printFilePrefix = null;

  // anyDoc
  private String printDocResourceName = "STACK_PRN";
  /**
   * The printDoc callback listens on event 2 by default.
   */
  private int[] printDoc_EventsToCall = new int[] { 2 };

  // InPass internal callback
  private boolean printRePrintCol_IsParallelStackStartAllowed = false;
  /**
   * The reprint collection flags default to false and can be set. The matching printDoc flags are
   * fixed by their getters.
   */
  private boolean printRePrintCol_CanRunParallel = false;
  private boolean printRePrintCol_ExecuteInNewPass = false;
  /**
   * The reprint collection callback listens on event 5 by default.
   */
  private int[] printRePrintCol_EventsToCall = new int[] { 5 };
  
  /** Reference to configuration of PrintSystem parameters */
  private PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration;

  /**
   * This method delivers how many digits the whole splitID will have, if the member for the number of digits of the
   * sequential split Number does not set it.
   * 
   * @return
   */
  public int getNumberOfDigits4WholeSplitID()
  {
    return numberOfDigits4WholeSplitID;
  }

  /**
   * Defines a prefix in the printFile name.
   * 
   * @param _printFilePrefix
   */
  public void setPrintFilePrefix(String _printFilePrefix)
  {
    printFilePrefix = _printFilePrefix;
  }

  /**
   * Delivers the prefix in the printFile name.
   * 
   * @return
   */
  public String getPrintFilePrefix()
  {
    return printFilePrefix;
  }

  /**
   * This method defines, how many digits the runID will have, if the member for the number of digits of the runID does
   * not set it.
   * 
   * @param _numberOfDigits4WholeRunID
   */
  public void setNumberOfDigits4WholeRunID(int _numberOfDigits4WholeRunID)
  {
    numberOfDigits4WholeRunID = _numberOfDigits4WholeRunID;
  }

  /**
   * This method delivers how many digits the runID will have.
   * 
   * @return
   */
  public int getNumberOfDigits4WholeRunID()
  {
    return numberOfDigits4WholeRunID;
  }

  /**
   * This method defines the parameter name to use for a runtime parameter for the printerQueueId.
   * 
   * @param _parameterOfPrinterQueue
   */
  public void setParameterOfPrinterQueue(String _parameterOfPrinterQueue)
  {
    parameterOfPrinterQueue = _parameterOfPrinterQueue;
  }

  /**
   * This method delivers the parameter name, which is used for a runtime parameter for the printerQueueId.
   * 
   * @return
   */
  public String getParameterOfPrinterQueue()
  {
    return parameterOfPrinterQueue;
  }

  /**
   * Defines if the default printerQueue is to be used
   * 
   * @param _useDefaultPrinterQueue
   */
  public void setUseDefaultPrinterQueue(boolean _useDefaultPrinterQueue)
  {
    useDefaultPrinterQueue = _useDefaultPrinterQueue;
  }

  /**
   * Delivers if the default printerQueue is to be used
   * 
   * @return
   */
  public boolean getUseDefaultPrinterQueue()
  {
    return useDefaultPrinterQueue;
  }

  /**
   * Defines the printerQueueId as default.
   *
   * @param _printerQueueIdDefault
   */
  public void setPrinterQueueIdDefault(String _printerQueueIdDefault)
  {
    printerQueueIdDefault = _printerQueueIdDefault;
  }

  /**
   * Returns the default printerQueueId, which has been configured for this extension.
   * 
   * @return
   */
  public String getPrinterQueueIdDefault()
  {
    return printerQueueIdDefault;
  }
  /**
   * The printDoc flags are fixed: parallel stack start and parallel running are always allowed,
   * and a new pass is never used.
   */
  public boolean getPrintDoc_IsParallelStackStartAllowed()
  {
    return true;
  }

  public boolean getPrintDoc_CanRunParallel()
  {
    return true;
  }

  public boolean getPrintDoc_ExecuteInNewPass()
  {
    return false;
  }

  /**
   * Stores the caller's array without copying it, so later changes to that array take effect here.
   * Null makes the getter return null.
   */
  public void setPrintDoc_EventsToCall(int[] _printDoc_EventsToCall)
  {
    printDoc_EventsToCall = _printDoc_EventsToCall;
  }

  /**
   * Returns the stored array itself; writing into it changes this configuration.
   */
  public int[] getPrintDoc_EventsToCall()
  {
    return printDoc_EventsToCall;
  }

  public void setPrintRePrintCol_IsParallelStackStartAllowed(boolean _printRePrintCol_IsParallelStackStartAllowed)
  {
    printRePrintCol_IsParallelStackStartAllowed = _printRePrintCol_IsParallelStackStartAllowed;
  }

  public boolean getPrintRePrintCol_IsParallelStackStartAllowed()
  {
    return printRePrintCol_IsParallelStackStartAllowed;
  }

  public void setPrintRePrintCol_CanRunParallel(boolean _printRePrintCol_CanRunParallel)
  {
    printRePrintCol_CanRunParallel = _printRePrintCol_CanRunParallel;
  }

  public boolean getPrintRePrintCol_CanRunParallel()
  {
    return printRePrintCol_CanRunParallel;
  }

  public void setPrintRePrintCol_ExecuteInNewPass(boolean _printRePrintCol_ExecuteInNewPass)
  {
    printRePrintCol_ExecuteInNewPass = _printRePrintCol_ExecuteInNewPass;
  }

  public boolean getPrintRePrintCol_ExecuteInNewPass()
  {
    return printRePrintCol_ExecuteInNewPass;
  }

  /**
   * Always false, for both the reprint collection and printDoc callbacks.
   */
  public boolean getPrintRePrintCol_ExecuteNextExtensionInNewPass()
  {
    return false;
  }

  public boolean getPrintDoc_ExecuteNextExtensionInNewPass()
  {
    return false;
  }

  public void setPrintRePrintCol_EventsToCall(int[] _printRePrintCol_EventsToCall)
  {
    printRePrintCol_EventsToCall = _printRePrintCol_EventsToCall;
  }

  public int[] getPrintRePrintCol_EventsToCall()
  {
    return printRePrintCol_EventsToCall;
  }
  // anyDoc

  public void setPrintDocResourceName(String _printDoc_ResourceName)
  {
    // A null, empty or whitespace-only name is ignored and the previous name ("STACK_PRN" at
    // first) is kept. A non-blank name is stored untrimmed, so " X " stays " X ".
    if ((_printDoc_ResourceName != null) && (_printDoc_ResourceName.trim().length() > 0))
    {
      printDocResourceName = _printDoc_ResourceName;
    }
  }

  public String getPrintDocResourceName()
  {
    return printDocResourceName;
  }

  /**
   * @return the printSystemParameterRefConfiguration
   */
  public PrintSystemParameterRefConfiguration getPrintSystemParameterRefConfiguration()
  {
    // Returns null when no print system parameters were configured.
    return printSystemParameterRefConfiguration;
  }

  /**
   * @param printSystemParameterRefConfiguration the printSystemParameterRefConfiguration to set
   */
  public void setPrintSystemParameterRefConfiguration(PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration)
  {
    this.printSystemParameterRefConfiguration = printSystemParameterRefConfiguration;
  }

}
