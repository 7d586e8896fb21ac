/*
 * Carries a named data-provisioning request (its parameters and base folder) together with the
 * promise and the resolve and reject functions handed to the superclass. The result tree is stored
 * later through setResultNode. When the promise is resolved, createPromiseResolveParameters turns
 * that tree into script-side result objects, so the result has to be set before that call to be
 * delivered.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.data.script.DataProvisioningResult;

import java.util.List;

public class ExecuteDataProvisioningActionParameter extends AbstractPromiseActionParameter {

  private final String mName;

  private final List<DataProvisioningParam> mParams;

  private final FolderName mBase;

  /**
   * Starts out null and is the only field that can change after construction.
   */
  private DataProvisioningResultNode mResultNode;

  public ExecuteDataProvisioningActionParameter(String name, List<DataProvisioningParam> params, FolderName base, JavaScriptObject promise, FunctionProp promiseResolveFunc, FunctionProp promiseRejectFunc) {
    super(promise, promiseResolveFunc, promiseRejectFunc);
    mName = name;
    mParams = params;
    mBase = base;
  }

  public String getName() {
    return mName;
  }

  public List<DataProvisioningParam> getParams() {
    return mParams;
  }

  public DataProvisioningResultNode getResultNode() {
    return mResultNode;
  }

  public void setResultNode(DataProvisioningResultNode resultNode) {
    mResultNode = resultNode;
  }

  public FolderName getBase() {
    return mBase;
  }

  /**
   * Copies the name and value of each node, then recurses into its children depth-first and keeps
   * their order. A null node becomes null, and a node whose child list is null becomes a leaf.
   */
  private DataProvisioningResult createDataProvisioningResult(DataProvisioningResultNode resultNode) {
    if (resultNode != null) {
      DataProvisioningResult result = DataProvisioningResult.create();
      result.setName(resultNode.getName());
      result.setValue(resultNode.getValue());
      if (resultNode.getChildren() != null) {
        for (DataProvisioningResultNode childNode : resultNode.getChildren()) {
          DataProvisioningResult child = createDataProvisioningResult(childNode);
          result.addChild(child);
        }
      }
      return result;
    }
    return null;
  }

  @Override
  public Object[] createPromiseResolveParameters() {
    DataProvisioningResult provisioningResult = createDataProvisioningResult(mResultNode);
    // The promise is resolved with exactly one argument. That argument is null if no result node
    // has been set.
    return new Object[] { provisioningResult };
  }
}
