package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * Receives the outcome of a data provisioning execution: handleResult on success, handleFailure on
 * error. DataProvisioningExecutorJVM itself only calls handleResult and throws failures to its
 * caller.
 */
public interface DataProvisioningResultHandler
{
  /**
   * Called when data provisioning is successfully executed.
   * 
   * @param dataProvisioningResultNode
   *          Result
   */
  public void handleResult(DataProvisioningResultNode dataProvisioningResultNode);

  /**
   * Called when data provisioning execution failed. Typically called with the exception thrown by
   * {@link DataProvisioningExecutor#execute}.
   * The method is expected to display error to the user or create a respective exception for technical
   * handling.
   * 
   * @param exception
   *          Thrown exception
   */
  public void handleFailure(DataProvisioningException exception);

  /**
   * Sets change strategy for change of the value of a {@link DataNode} used in the execution.
   */
  public void setDataNodeChangeStrategy(DataNodeChangeStrategy changeStrategy);

  /**
   * Gets parameter updater for the handled {@link DataProvisioning}.
   */
  public ProvisioningParameterUpdater getParameterUpdater();

  /**
   * Gets the DataProvisioning whose results this handler processes; the parameter updater works on
   * the same provisioning.
   */
  public DataProvisioning getDataProvisioning();

  /**
   * Performs a strategy for change of a data node. In this context a change includes the value to be
   * changed as well as the number of values (e.g. an occurrence).
   */
  public static interface DataNodeChangeStrategy
  {
    /**
     * Sets the value of a data node.
     * 
     * @param dataNode
     *          Data node for which the value is set
     * @param value
     *          Value to be assigned
     */
    public void setValue(DataNode dataNode, Object value);

    /**
     * Creates a node in the tree if not yet existing.
     *
     * @param node
     * @param def
     * @return New data node or existing node if value exist
     */
    public DataNode createNode(DataNode node, AbstractDataNodeDef def);
  }

  /**
   * Updates and restores parameters of the handled {@link DataProvisioning}.
   */
  public interface ProvisioningParameterUpdater
  {
    /**
     * Updates parameters from data tree.
     */
    public void updateParameters();

    /**
     * Restores parameter values to those updated by last call to {@link #updateParameters()}.
     */
    public void restoreParameters();
  }
}
