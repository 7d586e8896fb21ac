package de.dorrevia.moms.dataprovider.runtime.model.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Status eines SplitDocuments. Neben den vordefinierten Stati k&ouml;nnen &uuml;ber
 * {@code addUserDefinedSplitDocumentStates} benutzerdefinierte Stati hinzugef&uuml;gt werden.
 * 
 * @stereotype entity
 */
public final class SplitDocumentStatus extends ProcessMonitorStatus
{
  private static final long serialVersionUID = 1L;

  public final static SplitDocumentStatus       WAIT_FOR_STACK_PROCESSING         = new SplitDocumentStatus(1);
  public final static SplitDocumentStatus       IN_STACK_PROCESSING               = new SplitDocumentStatus(2);
  public final static SplitDocumentStatus       ERROR_IN_STACK_PROCESSING         = new SplitDocumentStatus(3);
  public final static SplitDocumentStatus       STACK_PROCESSING_SUCCESSFUL       = new SplitDocumentStatus(4);
  public final static SplitDocumentStatus       PRINTABLE                         = new SplitDocumentStatus(5);
  public final static SplitDocumentStatus       PRINTED                           = new SplitDocumentStatus(6);
  public final static SplitDocumentStatus       ARCHIVED                          = new SplitDocumentStatus(7);
  public final static SplitDocumentStatus       DELETED                           = new SplitDocumentStatus(8);
  public final static SplitDocumentStatus       STACK_INTERRUPTED                 = new SplitDocumentStatus(9);
  public final static SplitDocumentStatus       STACK_ERROR                       = new SplitDocumentStatus(10);
  public final static SplitDocumentStatus       REPLACED                          = new SplitDocumentStatus(11);
  public final static SplitDocumentStatus       WAIT_FOR_INSTANT_STACK_PROCESSING = new SplitDocumentStatus(12);
  public final static SplitDocumentStatus       INSTANT_STACK_START_ABORTED       = new SplitDocumentStatus(13);

  /**
   * Holds only the 13 built-in states. removeUserDefinedStatus restores the registry to a copy of
   * this list.
   */
  public final static List<SplitDocumentStatus> SPLIT_DOCUMENT_STATES;
  
  static {
    List<SplitDocumentStatus> splitDocumentStatusList = new ArrayList<SplitDocumentStatus>();
    splitDocumentStatusList.addAll(Arrays.asList(WAIT_FOR_STACK_PROCESSING, IN_STACK_PROCESSING, ERROR_IN_STACK_PROCESSING,
        STACK_PROCESSING_SUCCESSFUL, PRINTABLE, PRINTED, ARCHIVED, DELETED, STACK_INTERRUPTED, STACK_ERROR, REPLACED,
        WAIT_FOR_INSTANT_STACK_PROCESSING, INSTANT_STACK_START_ABORTED));
    SPLIT_DOCUMENT_STATES = splitDocumentStatusList;    
  }

  /**
   * Must follow the static block. Initialisers run in text order, and copying a not yet assigned
   * SPLIT_DOCUMENT_STATES would throw NullPointerException. Every change replaces this list with a
   * new one instead of editing it.
   */
  private static volatile List<SplitDocumentStatus> splitDocumentStates = new ArrayList<SplitDocumentStatus>(
          SPLIT_DOCUMENT_STATES);

  /**
   * Set for configured states and for instances built from a name. When set, it overrides the
   * switch, even for values 1 to 13.
   */
  private String                                name;

  
  public String toString()
  {
    if (name != null)
    {
      return name;
    }

    switch (intStatus)
    {
      case 1:
        return "WAIT_FOR_STACK_PROCESSING";
      case 2:
        return "IN_STACK_PROCESSING";
      case 3:
        return "ERROR_IN_STACK_PROCESSING";
      case 4:
        return "STACK_PROCESSING_SUCCESSFUL";
      case 5:
        return "PRINTABLE";
      case 6:
        return "PRINTED";
      case 7:
        return "ARCHIVED";
      case 8:
        return "DELETED";
      case 9:
        return "STACK_INTERRUPTED";
      case 10:
        return "STACK_ERROR";
      case 11:
        return "REPLACED";
      case 12:
        return "WAIT_FOR_INSTANT_STACK_PROCESSING";
      case 13:
        return "INSTANT_STACK_START_ABORTED";
      default:
        // Values outside 1 to 13 take the name of the first registered entry with the same value.
        return _getName(intStatus);
    }
  }

  /**
   * A non-null list is merged with isNewConfig false. The current registry list is returned, and
   * later changes swap in a new list without altering it.
   */
  public static List<SplitDocumentStatus> getSplitDocumentStates(
          List<de.dorrevia.moms.configuration.model.SplitDocumentStatus> statusList)
  {
    if(statusList != null)
    {
      addUserDefinedSplitDocumentStates(statusList, false);
    }
    return splitDocumentStates;
  }

  /**
   * F&uuml;gt der Liste der Stati die konfigurierten Stati hinzu
   * 
   * @param configurationSplitDocumentStates, Liste von Stati, die hinzugef&uuml;gt werden sollen.
   * @param isNewConfig, ob die Stati aus einer neuen Konfiguration stammen und bestehende ersetzen
   */
  public static synchronized void addUserDefinedSplitDocumentStates(
          List<de.dorrevia.moms.configuration.model.SplitDocumentStatus> configurationSplitDocumentStates,
          boolean isNewConfig)
  {
    // null or empty input leaves the registry unchanged.
    if (configurationSplitDocumentStates == null || configurationSplitDocumentStates.size() < 1)
    {
      return;
    }
    
    // ---> Split status from config into
    // - new ones that to be added (splitDocumentStatesToAdd)
    // - already existing ones that stay as they are (splitDocumentStatesWithoutNewOnesToFromEndToBeginning)
    List<SplitDocumentStatus> splitDocumentStatesToAdd = new ArrayList<SplitDocumentStatus>();
    // copy stati to delete new ones
    List<SplitDocumentStatus> splitDocumentStatesWithoutNewOnesToFromEndToBeginning = 
        new ArrayList<SplitDocumentStatus>(splitDocumentStates);
    
    for (de.dorrevia.moms.configuration.model.SplitDocumentStatus configSplitDocumentStatus : configurationSplitDocumentStates)
    {
      boolean add = false;
      
      boolean intValueFound = false;
      boolean nameFound = false;
      
      int indexOfValueAndNameEqualStatus = -1;
      // Value and name are tested separately over all entries. Without isNewConfig, a value
      // matching one entry and a name matching another counts as present and is not added.
      for(int i = 0; i < splitDocumentStatesWithoutNewOnesToFromEndToBeginning.size(); i++)
      {
        SplitDocumentStatus existingSplitDocumentStatus = splitDocumentStatesWithoutNewOnesToFromEndToBeginning.get(i);
        boolean _intValueFound = false;
        if (existingSplitDocumentStatus.toInt() == configSplitDocumentStatus.getValue())
        {
          intValueFound = true;
          _intValueFound = true;
        }
        boolean _nameFound = false;
        if (configSplitDocumentStatus.getName().equals(existingSplitDocumentStatus.toString()))
        {
          nameFound = true;
          _nameFound = true;
        }
        if(_intValueFound && _nameFound)
        {
          // 'already there'-status found (value and name equal)
          indexOfValueAndNameEqualStatus = i;
        }
      }
      
      // An entry whose value exists under another name is added, giving two equal entries, e.g.
      // {5, "MY_PRINTABLE"} next to PRINTABLE.
      if(intValueFound && nameFound)
      {
        // value and name already exist --> not to be added

        // isNewConfig --> status to be read from config is invalidated
        if(intValueFound && nameFound && isNewConfig)
        {
          // consider the status to be a new one and to be added
          add = true;
          // but this status will be represented by the config (its settings)
          if (indexOfValueAndNameEqualStatus != -1)
          {
            splitDocumentStatesWithoutNewOnesToFromEndToBeginning.remove(indexOfValueAndNameEqualStatus);
          }
         
        }
      }
      else
      {
        // add only if either value or name doesn't exist
        add = true;
      }
      
   
      if(add)
      {
        SplitDocumentStatus newSplitDocumentStatus = new SplitDocumentStatus(configSplitDocumentStatus
          .getValue());
        newSplitDocumentStatus.setName(configSplitDocumentStatus.getName());
        splitDocumentStatesToAdd.add(newSplitDocumentStatus);
      }
    }
    // <--- Split status from config
    
    // ---> Add stati in the right order:
    List<SplitDocumentStatus> _splitDocumentStates = new ArrayList<SplitDocumentStatus>();
    // Order decides lookups, because _getName and the String constructor take the first match.
    // With isNewConfig, configured entries win, e.g. [1..13] plus {20, "X"} gives [X, 1..13].
    if (isNewConfig)
    {
      // use "new" ones as the first list, then existing ones
      _splitDocumentStates.addAll(splitDocumentStatesToAdd);
      _splitDocumentStates.addAll(splitDocumentStatesWithoutNewOnesToFromEndToBeginning);
    }
    else
    {
      // use existing ones as first list, then add new ones
      _splitDocumentStates.addAll(splitDocumentStatesWithoutNewOnesToFromEndToBeginning);
      _splitDocumentStates.addAll(splitDocumentStatesToAdd);
    }
    // Publishes the fully built list in one assignment.
    splitDocumentStates = _splitDocumentStates;
    // <---
  }
  
  /**
   * Drops all configured states. Instances that already cached a name keep it.
   */
  public static synchronized void removeUserDefinedStatus()
  {
    List<SplitDocumentStatus> _splitDocumentStates = new ArrayList<SplitDocumentStatus>(SPLIT_DOCUMENT_STATES);
    splitDocumentStates = _splitDocumentStates; 
  }

  /**
   * Erzeugt einen SplitDocumentStatus f&uuml;r einen expliziten (numerischen) Integer-Wert.
   * 
   * <p>
   * Dies ist für die Implementierung von Konstanten innerhalb einer Anwendung, die den Status
   * erweitert, erforderlich
   */
  public SplitDocumentStatus(int intStatus)
  {
    super(intStatus);
  }

  /**
   * Erzeugt einen SplitDocumentStatus f&uuml;r einen expliziten (numerischen) Integer-Wert oder den
   * Namen eines vordefinierten Status. Falls nein g&uuml;ltiger numerischer Wert und kein
   * vordefinierter Statusname, wird eine IllegalArgumentException geworfen.
   */
  public SplitDocumentStatus(String nameOrIntValue) throws IllegalArgumentException
  {
    this(nameOrIntValue, (List<de.dorrevia.moms.configuration.model.SplitDocumentStatus>)null);
  }

  /**
   * Merges the given configuration first, and null merges nothing. A matched name is stored so
   * toString returns exactly the input. "PM_CLEANUP_RUNNING" is not registered here, so it throws.
   */
  public SplitDocumentStatus(String nameOrIntValue, List<de.dorrevia.moms.configuration.model.SplitDocumentStatus> configurationSplitDocumentStates)
      throws IllegalArgumentException
  {

    addUserDefinedSplitDocumentStates(configurationSplitDocumentStates, false);

    for (SplitDocumentStatus splitDocumentStatus : splitDocumentStates)
    {
      if (splitDocumentStatus.toString().equals(nameOrIntValue))
      {
        intStatus = splitDocumentStatus.toInt();
        this.name = nameOrIntValue;
        return;
      }
    }

    // no valid SplitDocumentStatus-String has been passed:
    try
    {
      // try to set the SplitDocumentStatus through an integer
      intStatus = Integer.parseInt(nameOrIntValue);
    }
    // if this doesn't work throw IllegalArgumentException
    catch (NumberFormatException _e)
    {
      throw new IllegalArgumentException("Value \"" + nameOrIntValue
              + "\" is neither a name of a defined SplitDocumentStatus nor numeric.");
    }
  }

  /**
   * Lookup uses equals, so only the value counts. A found name is cached in this instance, and
   * later registry changes do not affect it. Without a name it falls back to a system name for 30
   * to 33 or UNDEFINED (n).
   */
  private String _getName(int value)
  {
    List<SplitDocumentStatus> states = splitDocumentStates;
    int i = states.indexOf(this);
    if (i != -1)
    {
      if ((this.name = states.get(i).getName()) != null)
      {
        return this.name;
      }
    }

    return super.toString();
  }

  /**
   * Returns null when no matching registered entry has a name. For values 1 to 13 this holds
   * unless a configured entry with that value precedes the built-in one.
   */
  public String initName()
  {
    if (name == null)
    {
      _getName(this.intStatus);
    }

    return name;
  }

  private String getName()
  {
    return name;
  }

  private void setName(String name)
  {
    this.name = name;
  }

  
  
}
