/*
 * Configures a persisting extension on top of BasicFileConfiguration: the resource name to persist
 * under, an event string, a group name, an int event type and an unzip flag. getEventsToCall
 * derives its array from eventType on the first call and caches it. After that call, changing the
 * event type no longer affects the result. Parallel running and parallel stack start are always
 * reported as allowed.
 */
package de.dorrevia.moms.configuration.extension.stack.persistenter.model;

import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * PersistenterConfiguration
 */
public class PersistenterConfiguration extends BasicFileConfiguration implements Serializable
{

  /**
   * field for serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /** String definitions */
  public static final String ELEMENT_NAME_PERSISTENTER_CONFIGURATION  = "PersistenterConfiguration";
  public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_PERSISTENTER   = "RuntimeFilenamePersistenter";

  /**
   * Arrays.asList gives a fixed-size list, so add or remove on it throws
   * UnsupportedOperationException; it currently names only the runtime filename parameter.
   */
  public static List<String> VALID_VALUES_FOR_RUNTIME_PARAMETERS = Arrays.asList(STACK_EXT_CTX_PARAM_NAME_FILENAME_PERSISTENTER);

  /** member variables */
  private String nameOfResource;
  private String event;
  private String groupName;
  /**
   * Read only when eventsToCall is first built, so it must be set before the first getEventsToCall
   * call to take effect.
   */
  private int eventType = 2;
  private int[] eventsToCall;
  private boolean unzip;



  /**
   * defines the resource name, which is used for persisting this extension
   * 
   * @param _nameOfResource
   */
  public void setNameOfResource(String _nameOfResource)
  {
    nameOfResource = _nameOfResource;
  }

  /**
   * delivers the resource name, which is used for persisting this extension
   * 
   * @return
   */
  public String getNameOfResource()
  {
    return nameOfResource;
  }


  public String getEvent()
  {
    return event;
  }

  public void setEvent(String event)
  {
    this.event = event;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public int getEventType()
  {
    return eventType;
  }

  public void setEventType(int eventType)
  {
    this.eventType = eventType;
  }

  @Override
  public int[] getEventsToCall()
  {
    // Example: with the default eventType of 2 the first call builds and returns {2}; a later
    // setEventType(5) still leaves the cached {2}, because the array is never rebuilt once
    // created.
    if(eventsToCall == null)
    {
      eventsToCall = new int[]{eventType};
    }
    return eventsToCall;
  }

  public boolean getCanRunParallel()
  {
    return true;
  }

  @Override
  public boolean getIsParallelStackStartAllowed()
  {
    return true;
  }

  public boolean isUnzip()
  {
    return unzip;
  }

  /**
   * Returns the same field as isUnzip, so both getter spellings agree.
   */
  public boolean getUnzip()
  {
    return unzip;
  }

  public void setUnzip(boolean unzip)
  {
    this.unzip = unzip;
  }
}
