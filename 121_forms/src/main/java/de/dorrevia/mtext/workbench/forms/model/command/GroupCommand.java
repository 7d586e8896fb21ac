package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.AbstractBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildContainerObject;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildObject;
import de.dorrevia.mtext.workbench.forms.model.BarcodeObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.GroupObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.StructureChangeEvent;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Command that groups a set of designer objects into a {@link GroupObject}.
 * If only a virtual group is possible, the command can be upgraded to a {@link VirtualGroupCommand}.
 */
public class GroupCommand extends Command implements IDesignerObjectCommand {
    /**
     * Designer object all others are in
     */
    protected ContainerObject mModelRoot;
    /**
     * Objects to merge into a group
     */
    protected ArrayList<DesignerObject> mObjects = new ArrayList<DesignerObject>();
    /**
     * Parent object of the grouped objects
     */
    protected ContainerObject mGroupParentModel;
    /**
     * The created group object
     */
    protected AbstractVectorGraphicChildContainerObject mGroupModel;
    /**
     * Original parent models of the object from {@link #mObjects}
     */
    protected ContainerObject[] mOriginalParents;
    /**
     * Original positions of the objects within their parents
     */
    protected int[] mOriginalPositions;
    /**
     * Guidelines detached from each grouped object, keyed by that object. The map is cleared and
     * refilled on every redo().
     */
    protected Map<DesignerObject, Guideline[]> mModelGuidelines = new HashMap<DesignerObject, Guideline[]>();
    /**
     * May be null, in which case guidelines are left untouched.
     */
    protected GuidelineHandler mGuidelineHandler;


    protected GuidelineHandler getGuidelineHandler() {
        return mGuidelineHandler;
    }

    public GroupCommand(String label, GuidelineHandler guidelineHandler) {
        super(label);
        mGuidelineHandler = guidelineHandler;
        // The group is created once and reused on every redo(). finalizeGroupCreation() sets it to
        // null if nothing was moved.
        mGroupModel = new GroupObject();
    }

    /**
     * Creates the group with discarding textchunk objects
     */
    @Override
    public void execute() {
        // The first run and later repeats share one path.
        redo();
    }

    /**
     * Creates the group with discarding textchunk objects
     */
    @Override
    public void redo() {
        // Resets per-run state so that a repeated redo() after undo() starts clean.
        initializeCommandStructures();
        DesignerObject object;
        int size = mObjects.size();
        for (int i = 0; i < size; i++) {
            object = mObjects.get(i);
            // A skipped object leaves a null parent and position 0 at its index.
            if (shouldBeObjectDiscardedFromGroup(object)) {
                continue;
            }
            // Guidelines are detached before the object leaves its parent.
            guidelinesHandling(object);
            moveChildBetweenParents(i, object);
        }
        finalizeGroupCreation();
    }

    /**
     * Command structures to initial state for current redo/undo execution
     */
    protected void initializeCommandStructures() {
        mGroupParentModel = null;
        // Indexed like mObjects, so entry i belongs to mObjects.get(i).
        mOriginalParents = new ContainerObject[mObjects.size()];
        mOriginalPositions = new int[mObjects.size()];
        mModelGuidelines.clear();
    }

    protected boolean shouldBeObjectDiscardedFromGroup(DesignerObject object) {
        if(object instanceof  TextChunkObject) {
            return true;
        }
        return false;
    }

    protected void guidelinesHandling(DesignerObject object) {
        if (mGuidelineHandler != null) {
            // save the connected guidelines
            Guideline[] attachedGuidelines = mGuidelineHandler.getAttachedGuidelines(object);
            mModelGuidelines.put(object, attachedGuidelines);
            // detach from guideline
            mGuidelineHandler.detachModelFromGuidelines(attachedGuidelines, object);
        }
    }

    protected void moveChildBetweenParents(int childIndex, DesignerObject child) {
        ContainerObject parent = mModelRoot.findParent(child);
        // Overwritten for each moved object, so the group ends up in the parent of the last moved
        // one.
        mGroupParentModel = parent;
        mOriginalParents[childIndex] = parent;
        // The position is taken before removal, while the child is still in the parent.
        mOriginalPositions[childIndex] = parent.indexOf(child);
        // The removal event is fired only when the target is a real group.
        parent.remove(child, VGUtils.isNotVirtualGroupObject(mGroupModel)/*fireEvent*/);
        mGroupModel.add(child);
    }

    protected void finalizeGroupCreation() {
        // Null when every object was discarded, for example when all were text chunks. The group
        // is then dropped, and canUndo() returns false.
        if (mGroupParentModel != null) {
            mGroupParentModel.add(mGroupModel);
        }
        else {
            mGroupModel = null;
        }
    }

    /**
     * Checks current object structure if group object cant be used for group and only virtual group object can be
     * used.
     * @return true if virtual group object can be used, otherwise false
     */
    public boolean isVirtualGroupOnlyAvailable() {
        if(commonCanExecuteConditions()) { // check for other important conditions
            // True only when a real group is impossible but a virtual group is possible.
            if(!useGroupObject() && useVirtualGroupObject()) {
                return true;
            }
        }
        return false;
    }

    public GroupCommand upgradeToVirtualGroupCommand() {
        return new VirtualGroupCommand(this);
    }

    /**
     * Dissolves the created group again.
     */
    public void undo() {
        // The ungroup variant is chosen by the class of the group actually created.
        AbstractUngroupCommand ungroupCommand;
        if(mGroupModel instanceof GroupObject) {
            ungroupCommand = new UngroupCommand("", this.mGuidelineHandler);
        }
        else {
            ungroupCommand = new UngroupVirtualGroupCommand("", this.mGuidelineHandler);
        }
        ungroupCommand.setGroup(mGroupModel, mModelRoot);
        ungroupCommand.ungroup();
        // After ungrouping, the parent is notified of the structure change with -1 indices and
        // then fully updated. This requires a non-null mGroupParentModel, which canUndo() checks.
        mGroupParentModel.fireModelEvent(new StructureChangeEvent(mGroupParentModel, -1, -1));
        mGroupParentModel.getElement().fullUpdate();
    }

    public boolean canUndo() {
        if (mGroupParentModel != null) {
            return true;
        }
        return false;
    }

    /**
     * Allows grouping objects if {@link #useGroupObject()} or {@link #useVirtualGroupObject()} is true.
     * @return true if command can be executed otherwise false
     */
    @Override
    public boolean canExecute() {
        if(commonCanExecuteConditions()) { // check for other important conditions
            if(useGroupObject() || useVirtualGroupObject()) {
                return true;
            }
        }
        return false;
    }

    private boolean commonCanExecuteConditions() {
        // Requires a root and at least two objects. Groups and virtual groups cannot be grouped
        // again. Every object needs an element that has a parent.
        if (mModelRoot != null && mObjects.size() >= 2) {
            boolean canExecute = true;
            // Check object class compatibility
            for (int i = 0; i < mObjects.size(); i++) {
                DesignerObject designerObject = mObjects.get(i);
                if (designerObject instanceof GroupObject || designerObject instanceof VirtualGroupObject) {
                    canExecute = false;
                    break;
                }
                else if(designerObject.getElement() == null || designerObject.getElement().getParent() == null) {
                    canExecute = false;
                    break;
                }
            }
            return canExecute;
        }
        return false;
    }

    /**
     * A real group allows no barcodes, bitmaps, form fields or text frames. All objects other than
     * text chunks must share one parent element, so two objects under different parent elements
     * give false.
     */
    private boolean useGroupObject() {
        ISyntaxElement parentElement = null;
        boolean canExecute = true;
        // Check object class compatibility
        for (int i = 0; i < mObjects.size(); i++) {
            DesignerObject designerObject = mObjects.get(i);
            if (designerObject instanceof BarcodeObject
                || designerObject instanceof AbstractBitmapObject
                || designerObject instanceof AbstractFormFieldObject
                || designerObject instanceof TextFrameObject) {
                canExecute = false;
                break;
            }
            else {
                // All objects must have the same parent element in common
                // not check TextChunkObject !
                if (!(designerObject instanceof TextChunkObject)) {
                    if (parentElement == null) {
                        parentElement = designerObject.getElement().getParent();
                    }
                    else if (!designerObject.getElement().getParent().equals(parentElement)) {
                        canExecute = false;
                        break;
                    }
                }
            }
        }
        return canExecute;
    }

    /**
     * A virtual group is possible only if every object is one of the listed types. Any other type
     * gives false.
     */
    private boolean useVirtualGroupObject() {
        boolean canExecute = true;
        // Check object class compatibility
        for (int i = 0; i < mObjects.size(); i++) {
            DesignerObject designerObject = mObjects.get(i);
            if (designerObject instanceof AbstractVectorGraphicChildObject
                || designerObject instanceof BarcodeObject
                || designerObject instanceof AbstractBitmapObject
                || designerObject instanceof AbstractFormFieldObject 
                || designerObject instanceof TextChunkObject // allow TextChunks, will be discarded at redo()
                || designerObject instanceof TextFrameObject
                || designerObject instanceof TextWindowObject) {
                // all available
            }
            else {
                canExecute = false;
                break;
            }
        }
        return canExecute;
    }

    /**
     * Adds an element into set of elements to be grouped
     * @param editPart element to add
     * @return {@code true} if the element was added (really added only if the
     * model of the {@code editPart} dont exist in {@link #mObjects} yet)
     */
    public boolean addElement(SimpleObjectEditorPart editPart) {
        DesignerObject model = editPart.getModel();
        if (mModelRoot == null) {
            // Determine model root
            DesignerEditorPart parent = editPart;
            // Walks to the top edit part. Each ContainerObject found overwrites the previous one,
            // so the outermost container becomes the root.
            while (parent != null) {
                if (parent.getModel() instanceof ContainerObject) {
                    mModelRoot = (ContainerObject)parent.getModel();
                }
                // continue with next parent
                parent = (parent.getParent() instanceof DesignerEditorPart) ? (DesignerEditorPart) parent.getParent() : null;
            }
        }
        // A model that is already present is not added again, and false is returned.
        if (!mObjects.contains(model)) {
            return mObjects.add(model);
        }
        return false;
    }

    @Override
    public DesignerObject[] getDesignerObjects() {
        // The result may contain nulls, such as the group parent before any redo() or the parent
        // slots of discarded objects.
        List<DesignerObject> list = new ArrayList<DesignerObject>();
        list.add(mModelRoot);
        list.add(mGroupParentModel);
        list.add(mGroupModel);
        list.addAll(mObjects);
        if (mOriginalParents != null) {
            list.addAll(Arrays.asList(mOriginalParents));
        }
        return list.toArray(new DesignerObject[list.size()]);
    }

    @Override
    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects) {
        DesignerObject value = objects.get(mModelRoot);
        if (value != null) {
            mModelRoot = (ContainerObject)value;
        }
        value = objects.get(mGroupParentModel);
        if (value != null) {
            mGroupParentModel = (ContainerObject)value;
        }
        value = objects.get(mGroupModel);
        // The group is replaced only by a GroupObject. Any other mapping keeps the current group.
        if (value instanceof GroupObject) {
            mGroupModel = (GroupObject)value;
        }
        for (int i = 0; i < mObjects.size(); ++i) {
            DesignerObject old = mObjects.get(i);
            value = objects.get(old);
            if (value != null) {
                mObjects.set(i, value);
            }
        }
        // Parents are replaced only by ContainerObject values. Other mappings leave the entry as
        // it is.
        for (int i = 0; i < mOriginalParents.length; ++i) {
            DesignerObject old = mOriginalParents[i];
            value = objects.get(old);
            if (value instanceof ContainerObject) {
                mOriginalParents[i] = (ContainerObject)value;
            }
        }
    }
}
