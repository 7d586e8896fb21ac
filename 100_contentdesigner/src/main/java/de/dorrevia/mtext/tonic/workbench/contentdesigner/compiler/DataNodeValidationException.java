package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * A data exception that refers to the data-node whose validation failed.
 */
public class DataNodeValidationException extends DataException
{
  private final DataNode mDataNode;

  /**
   * Keeps the given node as the one whose validation failed, without checks.
   */
  public DataNodeValidationException(DataNode dataNode, String message)
  {
    super(message);
    mDataNode = dataNode;
  }

  public DataNode getDataNode()
  {
    return mDataNode;
  }

}
