/*
 * Converts the single selected element of the structure tree into the container kind chosen when
 * the action is built. On run it reads the tree selection under a busy cursor and checks that
 * exactly one object is selected and that its element is an AbstractSectionContainer. It then
 * passes that element and the SwitchType's target class to the controller's switchContainer. A
 * selected element of any other type, or a failing controller call, ends in
 * OperationFailedException, which is reported through notifyTreeActionFailed and an error dialog.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

public class SwitchContainerTypeAction extends AbstractTreeAction {

    public final static String ACTION_SWITCH_CONTAINER_ID =
            "de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SwitchContainerAction";

    /**
     * Each constant fixes the DOM class the selected container is converted into; that class's
     * simple name also selects the action's label.
     */
    public enum SwitchType {
        OPTIONAL_CONTAINER(OptionalContainer.class), STATIC_CONTAINER(StaticContainer.class), CONTAINER(Container.class);

        private Class mTargetClass;

        SwitchType(Class targetClass) {
            mTargetClass = targetClass;
        }

        public Class getTargetClass() {
            return mTargetClass;
        }
    }

    private SwitchType mSwitchType;

    public SwitchContainerTypeAction(TreeViewer treeViewer, ContentDesigner designer,
                                     ContentDesignerController controller, SwitchType switchType) {
        super(treeViewer, designer);
        mSwitchType = switchType;
        setController(controller);
        setActionDefinitionId(ACTION_SWITCH_CONTAINER_ID);
        // The message key comes from the target class, so OPTIONAL_CONTAINER looks up
        // "OptionalContainer.Label" and CONTAINER looks up "Container.Label".
        setText(Messages.getString(switchType.mTargetClass.getSimpleName() + ".Label"));
        setId("switchContainer");
    }

    @Override
    public void run() {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            @Override
            public void run() {
                List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mTreeViewer);
                try {
                    // A null or empty selection, or one with several objects, does nothing and
                    // shows no error.
                    if ((selectedObjects != null) && (selectedObjects.size() == 1)) {
                        AbstractObject ao = selectedObjects.get(0);
                        if (ao.getElement() instanceof AbstractSectionContainer) {
                            getController().switchContainer((AbstractSectionContainer) ao.getElement(),
                                    mSwitchType.getTargetClass());
                        } else {
                            // Elements that are not section containers take the same error path as
                            // a failing switchContainer call.
                            throw new OperationFailedException("Unsupported object type");
                        }
                    }
                } catch (OperationFailedException e) {
                    notifyTreeActionFailed(selectedObjects);
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
                            Messages.getString("SwitchContainerAction.error"));
                }
            }
        });
    }


}
