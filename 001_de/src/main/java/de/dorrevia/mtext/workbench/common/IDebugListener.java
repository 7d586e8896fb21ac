package de.dorrevia.mtext.workbench.common;

/**
 * Common interface for connecting debugger and plugin. The plugin must
 * implement this interface and register itself at the IBreakPoint instance.
 */
public interface IDebugListener {
  /**
   * This method is called by the message debugger (ADKMessageDebugger or
   * ADKSharedMessageDebugger) whenever the message break point break into the
   * MessageModel method and the variables have changed. This method should
   * update the UI view according to the new values.
   * 
   * @param variableValueProvider
   *          provides the current variable values
   */
  public void variablesChanged(final IVariableValueProvider variableValueProvider);

  /**
   * This method is called from ADKMessageDebugger or ADKSharedMessageDebugger
   * when the session is finished and the tooling UI should be restored.
   */
  public void debuggingEnded();

  /**
   * The method is called from debugger to compare the current debugger model
   * file name with that from the breakpoint
   * 
   * @return the model file name debugged by this listener
   */
  public String getDebugModelFileName();

  /**
   * Resets the model path of the model that is debugged by this listener.
   */
  public void resetModelPath();

  /**
   * Callback object that delivers new variable values from the environment to
   * the listener
   */
  public interface IVariableValueProvider {
    /**
     * Values are delivered as strings. variablesChanged passes this provider, so listeners query
     * only the variable names they display.
     */
    public String getVariableValue(String variableName);
  }
}
