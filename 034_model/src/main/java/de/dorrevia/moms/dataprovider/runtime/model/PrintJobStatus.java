/*
 * Defines six print-job states with codes 1 to 6 and inherits equality, hashing, ordering and
 * toInt from ProcessMonitorStatus, all based on the integer code. getPrintJobStates builds and
 * caches a list of these six plus the process monitor states. The String constructor searches that
 * list by name and falls back to parsing an integer.
 */
package de.dorrevia.moms.dataprovider.runtime.model;

import de.dorrevia.moms.dataprovider.runtime.model.status.ProcessMonitorStatus;

import java.util.ArrayList;
import java.util.List;

public final class PrintJobStatus extends ProcessMonitorStatus
{
  public static final PrintJobStatus STARTED      = new PrintJobStatus(1);
  public static final PrintJobStatus FINISHED     = new PrintJobStatus(2);
  public static final PrintJobStatus ERROR        = new PrintJobStatus(3);
  public static final PrintJobStatus NOT_PRINTED  = new PrintJobStatus(4);
  public static final PrintJobStatus RUNNING      = new PrintJobStatus(5);
  public static final PrintJobStatus ABORTED      = new PrintJobStatus(6);

  public static final String ADD_INFO_PRINTJOB_IN_MSG_QUEUE                 = "still in message-queue";
  public static final String ADD_INFO_PRINTJOB_COPYING_TO_SPOOLER           = "still copy to printer spooler";
  public static final String ADD_INFO_PRINTJOB_COPYING_TO_SPOOLER_FINISHED  = "copying to printer spooler finished";
  public static final String ADD_INFO_ERROR_THROUGH_CLEAN_UP                = "Error-state set through clean-up-functionality for this node";
  
  /**
   * Stays null until the first call of the synchronized getter, which then fills it once and
   * returns the same list on every later call.
   */
  private static List<PrintJobStatus> printJobStates = null;
    
  public static synchronized List<PrintJobStatus> getPrintJobStates()
  {
    if(printJobStates != null)
    {
      return printJobStates;
    }
    
    List<PrintJobStatus> printJobStates = new ArrayList<PrintJobStatus>();
    printJobStates.add(STARTED);
    printJobStates.add(FINISHED);
    printJobStates.add(ERROR);
    printJobStates.add(NOT_PRINTED);
    printJobStates.add(RUNNING);
    printJobStates.add(ABORTED);
    // Each process monitor state is wrapped as a PrintJobStatus with the same code, so the name
    // search also accepts its name; code 30 prints as "PM_CLEANUP_RUNNING" through super.toString.
    PROCESSMONITOR_STATES.forEach(state -> printJobStates.add(new PrintJobStatus(state.toInt())));
    PrintJobStatus.printJobStates = printJobStates;
    return printJobStates;
  }

  public PrintJobStatus(int intStatus)
  {
    super(intStatus);
  }
 
  public PrintJobStatus(String nameOrIntValue) throws IllegalArgumentException
  {

    // created datastructure for usual statuses (PrintJobStates) plus process monitor states
    List<PrintJobStatus> printJobStates = getPrintJobStates();

    // Names are matched against toString, so "NOT PRINTED" with a space gives code 4, while
    // "NOT_PRINTED" does not match and fails the integer parse. Input "7" falls through to the
    // parse and prints as "UNDEFINED (7)".
    for (PrintJobStatus printJobStatus : printJobStates)
    {
      if (printJobStatus.toString().equals(nameOrIntValue))
      {
        intStatus = printJobStatus.toInt();
        return; // --> PrintJobStatus has already been set 
      }
    }
    // no valid printJobStatus-String has been passed:
    try
    {
      // try to set the PrintJobStatus through an integer
      intStatus = Integer.parseInt(nameOrIntValue);
    }
    // if this doesn't work throw IllegalArgumentException
    catch (NumberFormatException _e)
    {
      // A null argument also ends here, because Integer.parseInt(null) throws
      // NumberFormatException.
      throw new IllegalArgumentException("Value " + nameOrIntValue
              + " is neither a name of a defined PrintJobStatus nor numeric.");
    }
  }

  @Override
  public String toString()
  {
    switch (intStatus)
    {
      case 1:
        return "STARTED";
      case 2:
        return "FINISHED";
      case 3:
        return "ERROR";
      case 4:
        return "NOT PRINTED";
      case 5:
        return "RUNNING";
      case 6:
        return "ABORTED";
      default:
        return super.toString();
    }
  }
}
