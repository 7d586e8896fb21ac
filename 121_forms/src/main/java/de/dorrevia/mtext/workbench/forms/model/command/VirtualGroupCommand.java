package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildContainerObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import java.util.ArrayList;
import java.util.List;


/**
 * command to group objects into a {@link VirtualGroupObject}.
 */
public class VirtualGroupCommand extends GroupCommand {

    /**
     * constructor.<br>
     * It uses an internal "default group command" to get information about the
     * elements of the group.
     *
     * @param defaultGroupCommand the default group command
     */
    public VirtualGroupCommand(final GroupCommand defaultGroupCommand) {
        // The label and guideline handler come from the given command, but the group model is
        // always a new VirtualGroupObject. The object list is copied, so later changes to the
        // other command's list do not reach this one.
        super(defaultGroupCommand.getLabel(), defaultGroupCommand.getGuidelineHandler());
        this.mGroupModel = new VirtualGroupObject();
        this.mObjects = new ArrayList<>(defaultGroupCommand.mObjects);
        this.mModelRoot = defaultGroupCommand.mModelRoot;
    }

    /**
     * constructor.
     *
     * @param modelRoot the model root
     * @param list      list of the objects that shall be part of the new group
     */
    public VirtualGroupCommand(final ContainerObject modelRoot, final List<DesignerObject> list) {
        // This constructor passes no label and no guideline handler to the base command.
        super(null, null);
        this.mGroupModel = new VirtualGroupObject();
        this.mObjects = new ArrayList<>(list);
        this.mModelRoot = modelRoot;
    }

    @Override
    protected void initializeCommandStructures() {
        super.initializeCommandStructures();

        // Only a DesignerObjectRoot keeps a list of virtual groups. For any other container the
        // new group is not registered here. The cast is valid because both constructors set
        // mGroupModel to a VirtualGroupObject.
        if (mModelRoot instanceof DesignerObjectRoot) {
            List<VirtualGroupItems> knownVirtualGroups = ((DesignerObjectRoot) mModelRoot).getVirtualGroupItems();
            knownVirtualGroups.add(((VirtualGroupObject) mGroupModel).getGroupItems());
        }
    }

    /**
     * Override: A part of the source-elements (ElementNode) will NOT be
     * added into ElementNode-Container of the new VirtualGroupObject. Consequently
     * they will not be stored in the source code of the document!
     *
     * @param object object to check from super method.
     * @return true: element should be treated as having no source-elements (ElementNode)<br>
     * false: elements source-elements will be added into new group, too.
     */
    @Override
    protected boolean shouldBeObjectDiscardedFromGroup(final DesignerObject object) {
        // An object is left out of the group if the base rule already discards it, or if its
        // element has no id. Members are recorded by element id in moveChildBetweenParents, so an
        // object without an id could not be referenced.
        boolean discardObject = super.shouldBeObjectDiscardedFromGroup(object);

        String elementId = VGUtils.getElementId(object.getElement());
        if (discardObject || StringUtilities.isEmpty(elementId)) {
            return true;
        }

        return false;
    }

    @Override
    protected void moveChildBetweenParents(final int childIndex, final DesignerObject child) {
        // After the base move, the child's bounds are taken into the group's bounds and its
        // element id is recorded as a group item.
        super.moveChildBetweenParents(childIndex, child);

        ((VirtualGroupObject) mGroupModel).initialBoundsHandling(child);
        ((VirtualGroupObject) mGroupModel).attachGroupItem(VGUtils.getElementId(child.getElement()));
    }

    @Override
    protected void finalizeGroupCreation() {
        // Bounds are fired only after the base finalisation, so listeners see the group once all
        // members are attached.
        super.finalizeGroupCreation();
        if (mGroupModel != null) {
            mGroupModel.fireSetBounds();
        }
    }

    @Override
    public void undo() {
        // The base grouping is reversed first. Then the registration made in
        // initializeCommandStructures is removed from the root.
        super.undo();

        // remove virtual group from root
        if (mModelRoot instanceof DesignerObjectRoot) {
            ((DesignerObjectRoot) mModelRoot).unregisterVirtualGroup((VirtualGroupObject) mGroupModel);
        }
    }

    public AbstractVectorGraphicChildContainerObject getGroupModel() {
        return mGroupModel;
    }

}
