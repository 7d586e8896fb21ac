package de.dorrevia.moms.dataprovider.runtime.model.status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repr&auml;sentiert einen Prozess-&Uuml;berwachungs-spezifischen Status eines Objektes des Rts-Systems.
 * <p>
 * Ein solcher Status hat stets einen Integer-Wert. Diese Klasse bietet die Implementierung um mit den
 * vordefinierten System-Stati umzugehen.
 * <p>
 *  {@code intStatus} ist stets ein Integer-Wert, dessen Interpretation vom jeweiligen Implementierenden abh&auml;ngt.
 *  <p>
 *  {@code EqualsAndCompare}: Es kann ein &Uuml;bereinstimmen von Status-Instanzen festgestellt und Gr&ouml;ssenvergleiche
 *  anhand des Integer-Werts angestellt werden.
 *  <p>
 *  {@code toString}: R&uuml;ckgabe ist der spezifische String-Wert, der f&uuml;r diesen Integer-Wert definiert wurde. 
 */
public class ProcessMonitorStatus implements Comparable<Object>, Serializable, IntValueCastable
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries a fixed name for the four system states, and toString returns it directly.
   */
  private static class StandardProcessMonitorStatus extends ProcessMonitorStatus
  {
    private static final long serialVersionUID = 1L;
    private String strStatus;
    private StandardProcessMonitorStatus(int intStatus, String strStatus)
    {
      super(intStatus);
      this.strStatus = strStatus;
    }
    
    @Override
    public String toString()
    {
      return strStatus;
    }
    
  }

  public static final ProcessMonitorStatus PM_CLEANUP_RUNNING              = new StandardProcessMonitorStatus(30, "PM_CLEANUP_RUNNING");
  public static final ProcessMonitorStatus PM_CLEANUP_RUNNING_SR           = new StandardProcessMonitorStatus(31, "PM_CLEANUP_RUNNING_SR");
  public static final ProcessMonitorStatus PM_CLEANUP_RUNNING_ABORTED      = new StandardProcessMonitorStatus(32, "PM_CLEANUP_RUNNING_ABORTED");
  public static final ProcessMonitorStatus PM_CLEANUP_RUNNING_SR_ABORTED   = new StandardProcessMonitorStatus(33, "PM_CLEANUP_RUNNING_SR_ABORTED");
  /**
   * Must stay below the four constants, since static fields initialise in text order. The map
   * block below also needs them already built.
   */
  public static final List<ProcessMonitorStatus> PROCESSMONITOR_STATES = Collections.unmodifiableList(Arrays.asList
        (PM_CLEANUP_RUNNING, 
         PM_CLEANUP_RUNNING_SR,
         PM_CLEANUP_RUNNING_ABORTED,
         PM_CLEANUP_RUNNING_SR_ABORTED));
 
  /**
   * Lets any subclass instance with value 30 to 33 resolve the system name, e.g. new
   * PrintJobStatus(32) gives "PM_CLEANUP_RUNNING_ABORTED".
   */
  private static final Map<Integer, String> PROCESSMONITOR_INTEGER_TO_STRING_MAP = new HashMap<Integer, String>();
  static 
  {
        PROCESSMONITOR_INTEGER_TO_STRING_MAP.put(PM_CLEANUP_RUNNING.toInt(), PM_CLEANUP_RUNNING.toString());
        PROCESSMONITOR_INTEGER_TO_STRING_MAP.put(PM_CLEANUP_RUNNING_SR.toInt(), PM_CLEANUP_RUNNING_SR.toString());
        PROCESSMONITOR_INTEGER_TO_STRING_MAP.put(PM_CLEANUP_RUNNING_ABORTED.toInt(), PM_CLEANUP_RUNNING_ABORTED.toString());
        PROCESSMONITOR_INTEGER_TO_STRING_MAP.put(PM_CLEANUP_RUNNING_SR_ABORTED.toInt(), PM_CLEANUP_RUNNING_SR_ABORTED.toString());
  }
  
  protected int intStatus;
  
  /**
   * Subclass String constructors call this implicitly and assign intStatus afterwards. Until then
   * the value is 0.
   */
  protected ProcessMonitorStatus()
  {
    // intentionally empty implementation
  }

  public ProcessMonitorStatus(int intStatus)
  {
    this.intStatus = intStatus;
  }

  public String toString()
  {
    String name = PROCESSMONITOR_INTEGER_TO_STRING_MAP.get(intStatus);
    if(name != null)
    {
      return name;
    }

    return "UNDEFINED (" + intStatus + ")";
  }

  public final int hashCode()
  {
    return intStatus;
  }

  /**
   * Final and based only on the int value, so instances of different subclasses are equal when
   * their values match. E.g. PrintJobStatus.STARTED equals
   * SplitDocumentStatus.WAIT_FOR_STACK_PROCESSING (both 1).
   */
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof ProcessMonitorStatus))
    {
      return false;
    }
    ProcessMonitorStatus otherStatus = (ProcessMonitorStatus) obj;

    return intStatus == otherStatus.intStatus;
  }

  /**
   * Orders across subclasses by value in the same way. null throws NullPointerException.
   */
  public final int compareTo(Object obj) throws ClassCastException
  {
    ProcessMonitorStatus otherStatus = (ProcessMonitorStatus) obj;
    return (this.intStatus - otherStatus.intStatus);
  }

  @Override
  public final int toInt()
  {
    return intStatus;
  }
}
