/*
 * Adapts a content-designer data node to the dialog data-node model, so dialogs can show and
 * address it. Most methods pass straight through to the wrapped node. The exceptions treat a
 * multiple node's parent and its instances differently: multiplicity, formatted value and path
 * item each depend on which of these concrete types the wrapped node is.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;

import org.eclipse.swt.graphics.Image;

public class DataNodeObjectDialogObject extends AbstractDataNodeDialogObject
{

  /**
   * The wrapped node; every method reads it, so a null node makes any of them throw.
   */
  private AbstractDataNodeObject mDataNodeObject;
  
  public DataNodeObjectDialogObject(
      AbstractDataNodeObject dataNodeObject)
  {
    mDataNodeObject = dataNodeObject;
  }
  
  public String getName()
  {
    return mDataNodeObject.getName();
  }
  
  public String getDisplayName()
  {
    return mDataNodeObject.getDisplayName();
  }
  
  public Object getValue()
  {
    return mDataNodeObject.getValue();
  }
  
  /**
   * True only when the node reports itself as multiple and is also the parent object, so a single
   * instance of a multiple node (a MultipleDataNodeObject) reports false here.
   */
  public boolean isMultiple()
  {
    if (mDataNodeObject.isMultiple())
    {
      return mDataNodeObject instanceof MultipleDataNodeParentObject;
    }
    return false;
  }
  
  public Image getImage()
  {
    return mDataNodeObject.getImage();
  }
  
  public boolean isParamOfEmbeddedModel()
  {
    return mDataNodeObject.isParamOfEmbeddedModel();
  }
  
  public boolean hasProvidedValue()
  {
    return mDataNodeObject.hasProvidedValue();
  }
  
  public String getParamExpression()
  {
    return mDataNodeObject.getParamExpression();
  }
  
  public boolean isOutputSettingsParam()
  {
    return mDataNodeObject.isOutputSettingsParam();
  }
  
  public String getOutputSettingsRefParamValue()
  {
    return mDataNodeObject.getOutputSettingsRefParamValue();
  }
  
  /**
   * The parent of a multiple node does not have one value of its own, so it has no formatted text
   * and yields null.
   */
  public String getFormattedValue(Language language)
  {
    if (mDataNodeObject instanceof MultipleDataNodeParentObject)
    {
      return null;
    }
    return mDataNodeObject.getFormattedValue(language);
  }
  
  public String getPath()
  {
    return mDataNodeObject.getPath();
  }

  /** {@inheritDoc} */
  @Override
  protected String getPathItem()
  {
    // The superclass item is kept for every node except an instance of a multiple node.
    String pathItem = super.getPathItem();
    if (mDataNodeObject.isMultiple())
    {
      if (mDataNodeObject instanceof MultipleDataNodeObject)
      {
        // An index of -1 is kept unless the parent has exactly one child, in which case it becomes
        // 0: a sole instance gives "instance(0)", while one among three gives "instance(-1)".
        int instanceIndex = mDataNodeObject.getDataNode().getInstanceIndex();
        if (instanceIndex == -1)
        {
          if (mDataNodeObject.getParent().getChildren().size() == 1)
          {
            instanceIndex = 0;
          }
        }
        pathItem = "instance(" + instanceIndex + ")";
      }
    }
    return pathItem;
  }
  
  public boolean isComputed()
  {
    return mDataNodeObject.isComputed();
  }
  
  public AbstractDataNodeObject getDataNodeObject()
  {
    return mDataNodeObject;
  }

  public boolean isLeaf()
  {
    return mDataNodeObject.isLeaf();
  }

  public AbstractDataNodeDef getDefinition()
  {
    return mDataNodeObject.getDataNode().getDefinition();
  }

  public String getDefinitionPath(AbstractDataNodeDialogObject toParent)
  {
    // A non-null toParent must be a DataNodeObjectDialogObject, or the cast throws
    // ClassCastException; null is passed on as null.
    return mDataNodeObject.getDefinitionPath(toParent == null ? null : ((DataNodeObjectDialogObject)toParent).getDataNodeObject());
  }

  public boolean isLoopNode()
  {
    return mDataNodeObject.isLoopNode();
  }

}
