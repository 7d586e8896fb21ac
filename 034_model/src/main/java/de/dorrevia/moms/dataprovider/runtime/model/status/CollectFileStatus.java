package de.dorrevia.moms.dataprovider.runtime.model.status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Status einer Collectfile-Instanz.
 * 
 * <p>Mit den Konstanten <tt>STATUS_INCOMPLETE</tt>, <tt>STATUS_PRINTABLE</tt>, <tt>STATUS_STARTED</tt>,
 * <tt>STATUS_FINISHED</tt> und <tt>STATUS_ERROR</tt> sind alle ueblichen CollectFile-Status vor-
 * definiert. <br>
 * In der Regel sind diese auch fuer die Anwendungs-Programmierung ausreichend bzw. sorgen selbst schon
 * fuer eine fachliche Anwendbarkeit. Ueber Konstanten des Datentyps CollectFileStatus, die mit
 * einem intStatus-Wert groesser STATUS_ERROR instantiiert werden, ist eine anwendungsdefinierte
 * Erweiterung des Status moeglich.
 * <p>Die Klasse bietet methoden um alle verwendeten und definierten CollectFileStati zu bekommen. (getCollectFileStates())
 * 
 * @stereotype entity
 */
public class CollectFileStatus implements Comparable<Object>, Serializable, IntValueCastable
{
  private static final long serialVersionUID = 1L;
  
  public static final CollectFileStatus STATUS_INCOMPLETE    = new CollectFileStatus(1);
  public static final CollectFileStatus STATUS_PRINTABLE     = new CollectFileStatus(2);
  public static final CollectFileStatus STATUS_STARTED       = new CollectFileStatus(3);
  public static final CollectFileStatus STATUS_FINISHED      = new CollectFileStatus(4);
  public static final CollectFileStatus STATUS_ERROR         = new CollectFileStatus(5);
  
  /**
   * Must stay below the constants. Static fields initialise in text order, so if it were moved
   * above them the list would hold nulls.
   */
  private static final List<CollectFileStatus> COLLECTFILE_STATES = Collections.unmodifiableList(Arrays.asList(
      STATUS_INCOMPLETE, STATUS_PRINTABLE, STATUS_STARTED, STATUS_FINISHED, STATUS_ERROR));

  private final int intStatus;

  public static List<CollectFileStatus> getCollectFileStates()
  {
    return COLLECTFILE_STATES;
  }

  public String toString()
  {
    switch (intStatus)
    {
      case 1:
        return "INCOMPLETE";
      case 2:
        return "PRINTABLE";
      case 3:
        return "STARTED";
      case 4:
        return "FINISHED";
      case 5:
        return "ERROR";
      default:
        return "UNDEFINED (" + intStatus + ")";
    }
  }

  public CollectFileStatus(int intStatus)
  {
    this.intStatus = intStatus;
  }

  /**
   * Names are matched against toString, e.g. "PRINTABLE" gives 2. Any integer text is accepted,
   * including values above 5 for application-defined extensions, which print as UNDEFINED (n).
   * null ends in IllegalArgumentException through parseInt.
   */
  public CollectFileStatus(String nameOrIntValue) throws IllegalArgumentException
  {

    for (CollectFileStatus collectFileStatus : COLLECTFILE_STATES)
    {
      if (collectFileStatus.toString().equals(nameOrIntValue))
      {
        intStatus = collectFileStatus.toInt();
        return;
      }
    }

    // no valid collectFileStatus-String has been passed:
    try
    {
      // try to set the CollectFileStatus through an integer
      intStatus = Integer.parseInt(nameOrIntValue);
    }
    // if this doesn't work throw IllegalArgumentException
    catch (NumberFormatException _e)
    {
      throw new IllegalArgumentException("Value " + nameOrIntValue
              + " is neither a name of a defined CollectFileStatus nor numeric.");
    }
  }

  public int toInt()
  {
    return intStatus;
  }

  public int hashCode()
  {
    return intStatus;
  }

  /**
   * Equality and hash use only the int value, so a status built from "4" equals STATUS_FINISHED.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CollectFileStatus))
    {
      return false;
    }

    CollectFileStatus otherStatus = (CollectFileStatus) obj;

    return intStatus == otherStatus.intStatus;
  }

  /**
   * The sign follows the int difference, e.g. INCOMPLETE against ERROR gives 1 - 5 = -4. A
   * non-CollectFileStatus argument throws ClassCastException, and null throws
   * NullPointerException.
   */
  public int compareTo(Object obj) throws ClassCastException
  {
    CollectFileStatus otherStatus = (CollectFileStatus) obj;
    return (this.intStatus - otherStatus.intStatus);
  }
}
