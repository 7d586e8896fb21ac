package de.dorrevia.moms.dataprovider.runtime.model.status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Status einer InputDocument-Instanz.
 * 
 * <p> Mit den Konstanten <tt>RECEIVED</tt>, <tt>SPLITTED</tt>, <tt>ERROR</tt>,
 * <tt>POSTPONED</tt> und <tt>DELETED</tt> sind alle definierten InputDocument-Status vordefiniert.
 * 
 * <p>
 * Die Klasse bietet methoden um alle verwendeten und definierten InputDocumentStati zu bekommen.
 * (getInputDocumentStates())
 * 
 * @stereotype entity
 */
public final class InputDocumentStatus implements Comparable<Object>, Serializable, IntValueCastable
{
  private static final long serialVersionUID = 1L;
  
  public static final InputDocumentStatus RECEIVED = new InputDocumentStatus(1);
  public static final InputDocumentStatus SPLITTED = new InputDocumentStatus(2);
  public static final InputDocumentStatus ERROR = new InputDocumentStatus(3);
  public static final InputDocumentStatus POSTPONED = new InputDocumentStatus(4);
  public static final InputDocumentStatus DELETED = new InputDocumentStatus(5);

  /**
   * Must stay below the constants, because static fields initialise in text order and the list
   * would otherwise hold nulls.
   */
  private static final List<InputDocumentStatus> INPUT_DOCUMENT_STATES = Collections
          .unmodifiableList(Arrays.asList(RECEIVED, SPLITTED, ERROR, POSTPONED, DELETED));

  private int intStatus;

  public static List<InputDocumentStatus> getInputDocumentStates()
  {
    return INPUT_DOCUMENT_STATES;
  }

  /**
   * Erzeugt einen InputDocumentStatus f&uuml;r einen expliziten (numerischen) Integer-Wert.
   * 
   * <p>
   * Dies ist f&uuml;r die Implementierung von Konstanten innerhalb einer Anwendung, die den Status
   * erweitert, erforderlich
   */
  public InputDocumentStatus(int intStatus)
  {
    this.intStatus = intStatus;
  }

  /**
   * Erzeugt einen InputDocumentStatus f&uuml;r einen expliziten (numerischen) Integer-Wert oder
   * den Namen eines vordefinierten Status. Falls nein g&uuml;ltiger numerischer Wert und kein
   * vordefinierter Statusname, wird eine IllegalArgumentException geworfen.
   */
  public InputDocumentStatus(String nameOrIntValue) throws IllegalArgumentException
  {

    getInputDocumentStates();
    // Only the five predefined names match, e.g. "POSTPONED" gives 4. Anything else must be
    // integer text, such as "7".
    for (InputDocumentStatus inputDocumentStatus : INPUT_DOCUMENT_STATES)
    {
      if (inputDocumentStatus.toString().equals(nameOrIntValue))
      {
        intStatus = inputDocumentStatus.toInt();
        return;
      }
    }

    // no valid InputDocumentStatus-String has been passed:
    try
    {
      // try to set the InputDocumentStatus through an integer
      intStatus = Integer.parseInt(nameOrIntValue);
    }
    // if this doesn't work throw IllegalArgumentException
    catch (NumberFormatException _e)
    {
      throw new IllegalArgumentException("Value " + nameOrIntValue
              + " is neither a name of a defined InputDocumentStatus nor numeric.");
    }
  }

  public int toInt()
  {
    return intStatus;
  }

  public String toString()
  {
    switch (intStatus)
    {
      case 1:
        return "RECEIVED";
      case 2:
        return "SPLITTED";
      case 3:
        return "ERROR";
      case 4:
        return "POSTPONED";
      case 5:
        return "DELETED";

      // This text is not accepted back by the String constructor. "UNDEFINED (7)" is neither a
      // name nor numeric and throws.
      default:
        return "UNDEFINED (" + intStatus + ")";
    }
  }

  public int hashCode()
  {
    return intStatus;
  }

  /**
   * Only another InputDocumentStatus can be equal. A CollectFileStatus with the same int value is
   * not.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof InputDocumentStatus))
    {
      return false;
    }

    InputDocumentStatus otherStatus = (InputDocumentStatus) obj;

    return intStatus == otherStatus.intStatus;
  }

  /**
   * Ordering follows the int difference. Other types throw ClassCastException, and null throws
   * NullPointerException.
   */
  public int compareTo(Object obj) throws ClassCastException
  {
    InputDocumentStatus otherStatus = (InputDocumentStatus) obj;
    return (this.intStatus - otherStatus.intStatus);
  }
}
