/*
 * Contract for contributing insert actions to the content designer. A factory names the element
 * classes it targets and builds popup actions either for a target class or for a concrete element
 * in the structure tree.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.swt.widgets.Shell;

public interface InsertMenuActionFactory
{
    public Class<? extends Element>[] getTargetElementClasses();

    public AbstractContentDesignerAction[] createPopupActions(Class<? extends Element> aTarget, Shell aShell, ContentDesigner aContentDesigner, ContentDesignerController aContentDesignerController);

    public AbstractContentDesignerAction[] createStructureTreePopupActions(Element aTargetElement, Shell aShell, ContentDesigner aContentDesigner);
}
