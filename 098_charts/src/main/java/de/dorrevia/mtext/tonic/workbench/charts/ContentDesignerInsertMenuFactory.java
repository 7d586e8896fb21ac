/*
 * Contributes an "insert chart" action to two content-designer menus. The editor popup gets the
 * action only when the target class is exactly Container or ContainerPart. The structure tree gets
 * it when the selected parent is an AbstractSectionContainer or a ContainerPart, including
 * subclasses. Each menu receives a single InsertChartAction, or an empty array otherwise. The
 * popup action is built with the controller and no parent element; the tree action gets the parent
 * and no controller.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.InsertMenuActionFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.swt.widgets.Shell;

public class ContentDesignerInsertMenuFactory implements InsertMenuActionFactory
{
  @SuppressWarnings("unchecked")
  @Override
  public Class<? extends Element>[] getTargetElementClasses()
  {
    // These are the same two classes that createPopupActions accepts.
    return new Class[] { Container.class, ContainerPart.class };
  }

  @Override
  public AbstractContentDesignerAction[] createPopupActions(Class<? extends Element> target, Shell shell, ContentDesigner contentDesigner, ContentDesignerController controller)
  {
    // Compares class identity, so a subclass of Container or ContainerPart passed as the target
    // gets no action here.
    if (target != Container.class && target != ContainerPart.class)
      return new AbstractContentDesignerAction[0];
    
    return new AbstractContentDesignerAction[]
    { 
        new InsertChartAction(shell, contentDesigner, null, controller)
    };
  }

  @Override
  public AbstractContentDesignerAction[] createStructureTreePopupActions(Element parent, Shell shell, ContentDesigner contentDesigner)
  {
    // Here, unlike the popup, instanceof is used, so subclasses of either type also qualify.
    if (!(parent instanceof AbstractSectionContainer) && !(parent instanceof ContainerPart))
      return new AbstractContentDesignerAction[0];

    return new AbstractContentDesignerAction[]
    { 
        new InsertChartAction(shell, contentDesigner, parent, null)
    };
  }
}
