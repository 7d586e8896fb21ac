/*
 * Reorders the selected layout regions in the page's stacking order. It does this either with one
 * ChangeRegionOrderCommand over the page's whole ordered region list, or with one
 * ChangeZOrderCommand per selected part. needList() chooses between the two paths and caches that
 * choice in mNeedList. The action holds two direction enums that mirror each other, and
 * readZType() and setType() translate between them. In the ordered list index 0 is the lowest
 * layer, so moving toward the front means moving to a higher index. Enablement and execution both
 * read the selection each time, unless setSelectedRegion() has fixed it.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeRegionOrderCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeRegionOrderCommand.ChangeOrderType;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeZOrderCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeZOrderCommand.ChangeZOrderType;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ParentRegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.ParentRegionPart;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeRegionOrderAction extends AbstractSelectionAction {
    /**
     * Cast to LayoutDesignerGraphicalEditor when the list-based command is built, so the list path
     * needs that editor type.
     */
    private IWorkbenchPart mPart;

    /**
     * Direction in list terms. readZType() derives it from mZType when a z type is set; otherwise
     * only setType() sets it.
     */
    private ChangeRegionOrderCommand.ChangeOrderType mType;

    private ChangeZOrderCommand.ChangeZOrderType mZType;

    /**
     * Once true, needList() returns it without checking again, so the list path stays chosen until
     * setNeedList(false) is called. Both getSelectedRegions() and needList() can set it to true.
     */
    private boolean mNeedList = false;

    /**
     * When non-null, getSelectedRegions() uses this list instead of the live editor selection.
     */
    private List<RegionModel> mSelectedRegion;

    /**
     * Leaves both direction fields null until setType() is called; with no direction,
     * calculateEnabled() returns false.
     */
    public ChangeRegionOrderAction(IWorkbenchPart part) {
        super(part);
        setId(getActionId());
        mPart = part;
    }

    /**
     * The id and label come from the z type, and enablement is computed when it is asked for
     * rather than on every selection change.
     */
    public ChangeRegionOrderAction(IWorkbenchPart part, ChangeZOrderType type) {
        super(part);
        mZType = type;
        mPart = part;
        init(type);
        setLazyEnablementCalculation(true);
    }

    /**
     * Returns true at once if any selected region is a ParentRegionModel. Otherwise it returns
     * true only when the region the move would pass is a ParentRegionModel. UP looks at the entry
     * just before the first selected region, DOWN at the entry just after the last one, and TOP
     * scans backwards until it meets a parent region; BOTTOM looks at no entry and so yields
     * false. Example for TOP with the list [A, P, B, C], where P is a parent and C is selected:
     * start at index 3, skip B at 2, and P at 1 sets the flag.
     */
    private boolean needList() {
        List<RegionModel> selected = getSelectedRegions();
        List<RegionModel> regionList = getRegionList(selected);
        if (!mNeedList) {

            // This early return does not store its result in mNeedList.
            for (RegionModel rm : selected) {
                if (rm instanceof ParentRegionModel) {
                    return true;
                }
            }

            RegionModel target = null;
            // Brings mType in line with the z type before the switch reads it.
            readZType();
            int newIndex = -1;
            int originalIndex = -1;
            switch (mType) {
            case UP:
                originalIndex = regionList.indexOf(selected.get(0));
                newIndex = originalIndex - 1;
                target = regionList.get(newIndex);
                break;
            case DOWN:
                originalIndex = regionList.indexOf(selected.get(selected
                        .size() - 1));
                newIndex = originalIndex + 1;
                target = regionList.get(newIndex);
                break;
            case TOP:
                originalIndex = regionList.indexOf(selected.get(0));
                newIndex = originalIndex - 1;
                do {
                    target = regionList.get(newIndex);
                    mNeedList = (target != null)
                            && (target instanceof ParentRegionModel);
                } while (!mNeedList && (--newIndex > -1));
                break;
            default:
                break;
            }

            mNeedList = (target != null) && (target instanceof ParentRegionModel);

        }

        return mNeedList;
    }

    /**
     * Finds the ordered region list of the page that owns the first selected model. A page model
     * supplies its own list; any other region goes through its root, which is cast to
     * PageLayoutModel. A null or empty selection gives an empty list.
     */
    private List<RegionModel> getRegionList(List<RegionModel> selected) {
        List<RegionModel> result = new ArrayList<RegionModel>();
        if ((selected != null) && (!selected.isEmpty())) {
            Object regionModel = selected.get(0);
            if (regionModel instanceof PageLayoutModel) {
                result = ((PageLayoutModel) regionModel).getOrderedRegions();
            } else {
                result = ((PageLayoutModel) ((RegionModel) regionModel)
                        .getRoot()).getOrderedRegions();
            }
        }
        return result;
    }

    /**
     * Maps the z-order direction to the list direction in reverse (BACK to TOP, UP to DOWN and so
     * on), because the list starts at the lowest layer. With no z type, mType keeps the value
     * setType() gave it.
     */
    private void readZType() {
        if (mZType != null) {
            switch (mZType) {
            case BACK:
                mType = ChangeOrderType.TOP;
                break;
            case FRONT:
                mType = ChangeOrderType.BOTTOM;
                break;
            case UP:
                mType = ChangeOrderType.DOWN;
                break;
            case DOWN:
                mType = ChangeOrderType.UP;
                break;
            default:
                break;
            }
        }
    }

    /**
     * If the first selected model is the page itself, the result is empty, and mNeedList is set
     * only when the page has a non-empty REGIONORDER list. Otherwise each selected part's model is
     * cast to RegionModel and kept in selection order.
     */
    private List<RegionModel> getSelectedRegions() {
        if (mSelectedRegion != null) {
            return mSelectedRegion;
        }
        Object firstSelected = getFirstSelected();
        ArrayList<RegionModel> result = new ArrayList<RegionModel>();
        if ((firstSelected != null)
                && (firstSelected instanceof PageLayoutModel)) {
            List list = (List) ((PageLayoutModel) firstSelected)
                    .get(PageLayoutProperties.REGIONORDER);
            if ((list != null) && !list.isEmpty()) {
                mNeedList = true;
            }
            return result;
        }
        List<Part> selectedObjects = getSelectedObjects();
        for (Part part : selectedObjects) {
            result.add((RegionModel) part.getModel());
        }

        return result;
    }

    /**
     * Model of the first selected part, or null when the selection is null or empty.
     */
    private Object getFirstSelected() {
        List<Part> selectedObjects = getSelectedObjects();
        if ((selectedObjects != null) && !selectedObjects.isEmpty()) {
            return selectedObjects.get(0).getModel();
        }
        return null;
    }

    /**
     * Picks the action id and localized label for the z type; a type that matches no case leaves
     * the id null and the label empty.
     */
    private void init(ChangeZOrderType type) {
        String id = null;
        String label = "";

        switch (type) {
        case BACK:
            id = LayoutDesignerActionFactory.SEND_TO_BACK.getId();
            label = Messages
                    .getString("LayoutDesignerGraphicalEditor.ChangeZOrderCommand.ChangeType.BACK"); //$NON-NLS-1$
            break;

        case FRONT:
            id = LayoutDesignerActionFactory.BRING_TO_FRONT.getId();
            label = Messages
                    .getString("LayoutDesignerGraphicalEditor.ChangeZOrderCommand.ChangeType.FRONT"); //$NON-NLS-1$
            break;

        case UP:
            id = LayoutDesignerActionFactory.MOVE_UP.getId();
            label = Messages
                    .getString("LayoutDesignerGraphicalEditor.ChangeZOrderCommand.ChangeType.UP"); //$NON-NLS-1$
            break;

        case DOWN:
            id = LayoutDesignerActionFactory.MOVE_DOWN.getId();
            label = Messages
                    .getString("LayoutDesignerGraphicalEditor.ChangeZOrderCommand.ChangeType.DOWN"); //$NON-NLS-1$
            break;

        default:
            break;
        }

        setId(id);
        setText(label);
    }

    /**
     * When there is no first selected model, or it is a ParentRegionPart, the XOR yields true and
     * an empty compound is unwrapped, which GEF turns into an unexecutable command. Otherwise
     * needList() sends the call to the whole-list command or to the per-part z-order commands.
     */
    private Command createCommand() {
        Object firstSelected = getFirstSelected();
        if ((firstSelected == null) ^ ((firstSelected != null)
                && (firstSelected instanceof ParentRegionPart))) {
            return new CompoundCommand().unwrap();
        }

        if (!needList()) {
            return createZOrdrerCommand(mZType);
        } else {
            return createChangeCommand();
        }
    }

    /**
     * Passes the full ordered list and the selection together, so ChangeRegionOrderCommand can
     * move the regions within the list. Returns null when no list direction is known.
     */
    private Command createChangeCommand() {
        ModelProvider modelProvider = ((LayoutDesignerGraphicalEditor) mPart)
                .getModelProvider();
        ModelPageTypeProvider pageProvider = ((LayoutDesignerGraphicalEditor) mPart)
                .getPageProvider();
        List<RegionModel> selectedObjects = getSelectedRegions();
        List<RegionModel> regionList = getRegionList(selectedObjects);
        if ((mType != null) && (selectedObjects != null)
                && (regionList != null)) {
            return new ChangeRegionOrderCommand(regionList, selectedObjects,
                    mType, modelProvider, pageProvider);
        } else {
            return null;
        }
    }

    /**
     * Builds one ChangeZOrderCommand per selected part, addressed through the parent's property
     * that holds the child. Parts whose parent has no typed model are skipped. unwrap() returns
     * the command itself when there is exactly one.
     */
    private Command createZOrdrerCommand(ChangeZOrderType changeType) {
        List<Part> selectedObjects = getSelectedObjects();
        CompoundCommand result = new CompoundCommand();
        for (Part part : selectedObjects) {
            Part parentPart = part.getParent();
            BasicModel parentModel = parentPart.getTypedModel();
            if (parentModel != null) {
                BasicModel model = part.getTypedModel();
                Property property = parentModel.getChildProperty(model);
                result.add(new ChangeZOrderCommand(part.getModelProvider(), part
                        .getPageProvider(), property, model, changeType));
            }
        }
        return result.unwrap();
    }

    @Override
    protected boolean calculateEnabled() {
        List<RegionModel> selected = getSelectedRegions();
        List<RegionModel> regionList = getRegionList(selected);
        // Also covers a selected page, for which getSelectedRegions() returns an empty list.
        if (selected.isEmpty()) {
            return false;
        }
        readZType();
        int newIndex = -1;
        int originalIndex = -1;
        if (mType != null) {
            switch (mType) {
            case UP:
            case TOP:
                originalIndex = regionList.indexOf(selected.get(0));
                newIndex = originalIndex - 1;
                return newIndex >= 0; // index 0 ist die unterste Ebene
            case DOWN:
            case BOTTOM:
                originalIndex = regionList.indexOf(selected.get(selected
                        .size() - 1));
                newIndex = originalIndex + 1;
                return newIndex <= regionList.size() - 1;
            default:
                break;
            }
        }

        return false;
    }

    @Override
    public void run() {
        // The command is built here from the current selection and direction, not reused from the
        // enablement check.
        Command command = createCommand();
        execute(command);
    }

    public String getActionId() {
        return LayoutDesignerActionFactory.CHANGE_REGION_ORDER_ACTION.getId();
    }

    /**
     * Sets the list direction and keeps the z type as its mirror (UP to DOWN, TOP to BACK and so
     * on), so readZType() later restores the same mType. A null argument clears both fields.
     */
    public void setType(ChangeOrderType type) {
        mType = type;
        if (mType == null) {
            mZType = null;
            return;
        }
        switch (mType) {
        case UP:
            mZType = ChangeZOrderType.DOWN;
            break;
        case DOWN:
            mZType = ChangeZOrderType.UP;
            break;
        case TOP:
            mZType = ChangeZOrderType.BACK;
            break;
        case BOTTOM:
            mZType = ChangeZOrderType.FRONT;
            break;

        default:
            break;
        }
    }

    /**
     * Lets a caller force the list path, or clear the cached choice so needList() checks again.
     */
    public void setNeedList(boolean needList) {
        this.mNeedList = needList;
    }

    /**
     * A null argument makes the action use the editor selection again.
     */
    public void setSelectedRegion(List<RegionModel> selectedRegion) {
        this.mSelectedRegion = selectedRegion;
    }
}
