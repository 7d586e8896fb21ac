/*
 * Tree action that jumps from the structure-tree selection to the matching place in the content
 * designer editor, under a busy cursor. Selected elements take precedence: the first one is
 * activated through the controller. Only when no element is selected does it look at selected span
 * item objects, and it activates the first of them together with its owning span. With neither
 * selected, nothing happens.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The <code>TreeActivateInEditorAction</code> activates an element in the
 * content designer editor.
 */
public class TreeActivateInEditorAction extends AbstractTreeAction
{
  private static final String ACTIVATE_IN_EDITOR_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ActivateInEditorAction";

  public TreeActivateInEditorAction(TreeViewer treeViewer, ContentDesigner contentDesignerPage, ContentDesignerController controller)
  {
    super(treeViewer, contentDesignerPage);
    setActionDefinitionId(ACTIVATE_IN_EDITOR_ACTION_ID);
    setText(Messages.getString("ContentDesignerPage.ActivateInEditorAction"));
    // The controller is stored through the base class, so the getController calls inside run use
    // it.
    setController(controller);
    setId("activateInEditor");
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        Element element = null;
        List<Element> selectedElements = getSelectedElements();
        // For example, if elements A and B and a span item are selected, only A is activated and
        // the span item is ignored.
        if (selectedElements.isEmpty())
        {
          // No element selected => check for selected span items
          List<AbstractSpanItemObject> selectedSpanItemsObjects = getSelectedSpanItemsObjects();
          if (selectedSpanItemsObjects.size() > 0)
          {
            // Only the first selected span item is used, and it is activated together with the
            // span that contains it.
            AbstractSpanItemObject abstractSpanItemObject = selectedSpanItemsObjects.get(0);
            SpanItem spanItem = abstractSpanItemObject.getElement();
            getController().activateSpanItem(abstractSpanItemObject.getSpan(), spanItem);
            // Returning here skips the element branch, where element is still null.
            return;
          }
        }
        else
        {
          element = selectedElements.get(0);
        }
        // element stays null when neither elements nor span items are selected, so nothing is
        // activated.
        if (element != null)
        {
          getController().activateElement(element);
        }
      }
    });
  }

  @Override
  protected boolean isContentModification()
  {
    // Moving the editor to an element is reported as not modifying content.
    return false;
  }
}
