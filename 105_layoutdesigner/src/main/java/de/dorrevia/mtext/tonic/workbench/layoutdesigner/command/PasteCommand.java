/*
 * Pastes a serialized page layout into a target model as an undoable editor command. The
 * constructor parses the XML reader once; each redo builds fresh models from that parsed layout,
 * copies its non-null properties onto the target, appends its child lists, and selects the pasted
 * objects in the viewer. When both sides are page layouts, pasted regions are first renamed to
 * avoid name clashes and nudged so they do not sit exactly on top of an existing region. Every
 * change pushes an Undo entry onto a shared stack, which undo pops in reverse order.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class PasteCommand extends AbstractModelCommand {
    /**
     * Offset, in MPT units, added to or subtracted from each anchor distance of a region on every
     * shift step.
     */
    private static final int SHIFT_DELTA = 13000;
    private final EditPartViewer mViewer;
    /**
     * Path to the paste target, resolved again on every redo and undo instead of holding the model
     * object.
     */
    private final ModelTreePath mTarget;
    private final PageLayout mSourceDom;
    /**
     * Undo entries pushed by redo; undo empties it, so the next redo starts from an empty stack.
     */
    private final Stack<Undo> mUndoStack = new Stack<Undo>();

    public PasteCommand(EditPartViewer viewer, ModelProvider modelProvider, ModelPageTypeProvider pageProvider,
            BasicModel target, Reader source) {
        super(Messages.getString("PasteCommand.Name"), modelProvider, pageProvider);
        mTarget = new ModelTreePath(target);
        ModelFactory f = new ModelFactory();
        PageLayout sourceDom;
        // A parse failure of either kind leaves the layout null, which makes canExecute report
        // false instead of failing here.
        try {
            sourceDom = f.deserializeDom(source);
        } catch (SerializationException e) {
            sourceDom = null;
        } catch (XMLStreamException e) {
            sourceDom = null;
        }
        mSourceDom = sourceDom == null ? null : (PageLayout) sourceDom;
        mViewer = viewer;
    }

    public boolean canExecute() {
        if (mSourceDom != null) {
            return true;
        }
        return false;
    }

    public void execute() {
        redo();
    }

    /**
     * One reversible step of a paste, applied to the freshly resolved target.
     */
    private static abstract class Undo {
        abstract void undo(BasicModel target);
    }

    @SuppressWarnings("unchecked")
    private static class UndoAdd extends Undo {
        private final Property mUndoProperty;
        private final int mInitialSize;

        UndoAdd(Property undoProperty, int initialSize) {
            mUndoProperty = undoProperty;
            mInitialSize = initialSize;
        }

        @Override
        void undo(BasicModel target) {
            // Drops the elements from the recorded size up to the current size, so a list that had
            // 3 entries before the paste and 5 after loses the last 2.
            target.removeRange(mUndoProperty, mInitialSize, target.size(mUndoProperty));
        }
    }

    @SuppressWarnings("unchecked")
    private static class UndoSetProperty<T> extends Undo {
        private final Property<T> mProperty;
        private final T mValue;

        UndoSetProperty(Property<T> property, T value) {
            mProperty = property;
            mValue = value;
        }

        @Override
        void undo(BasicModel target) {
            // Writes back the value the property had before the paste, which may be null.
            target.set(mProperty, mValue);
        }
    }

    public void undo() {
        // Pops in last-in-first-out order so property values and list sizes are restored in
        // reverse of how redo changed them.
        while (!mUndoStack.isEmpty()) {
            Undo undo = mUndoStack.pop();
            undo.undo(resolve(mTarget));
        }
    }

    @SuppressWarnings("unchecked")
    public void redo() {
        ModelFactory f = new ModelFactory();
        // A new model tree is built from the parsed layout on each call, so a redo after undo
        // pastes new objects rather than re-adding the removed ones.
        BasicModel source = f.createModel(mSourceDom);
        Property[] props = source.getPropertyNames();
        BasicModel target = resolve(mTarget);
        if (source instanceof PageLayoutModel && target instanceof PageLayoutModel) {
            List<RegionModel> regions = (List<RegionModel>) ((PageLayoutModel) source).
                    get(PageLayoutProperties.REGIONS);
            List<RegionModel> targetRegions = ((PageLayoutModel) target).getOrderedRegions();
        
            // Starts with the target's region names; each pasted name is added as well, so pasted
            // regions cannot clash with one another either.
            List<String> names = new ArrayList<String>();
            for(RegionModel targetModel : targetRegions) {
                names.add(targetModel.get(RegionProperties.NAME));
            }
            for(RegionModel regionModel : regions) {
                String name = regionModel.get(RegionProperties.NAME);
                if(names.contains(name)) {
                    // A clashing name gets the localized copy suffix, e.g. "Header" becomes
                    // "Header_" followed by that suffix.
                    name = name + "_" + Messages.getString("PasteCommand.CopyNameExtension");
                }
                
                String newName = name;
                // If the suffixed name is also taken, a counter is tried from 1 upward, giving
                // "name (1)", "name (2)" and so on until a free name is found.
                for(int i = 1; names.contains(newName); i++) {
                    newName = name + " (" + i + ")";
                }
                regionModel.set(RegionProperties.NAME, newName);
                names.add(newName);
            }
            // Runs after renaming and moves pasted regions in place before the list is written
            // back to the source model.
            shiftPosition(regions, targetRegions);
            ((PageLayoutModel) source).set(PageLayoutProperties.REGIONS, regions);
        }
        // Only non-null values are copied; each copied property first records the target's
        // previous value for undo.
        for (Property property : props) {
            Object value = source.get(property);
            if (value != null) {
                mUndoStack.add(new UndoSetProperty(property, target.get(property)));
                target.set(property, value);
            }
        }

        Property[] childProperties = source.getChildrenPropertyNames();
        List<BasicModel> pastedModels = new ArrayList<BasicModel>();
        for (Property property : childProperties) {
            List<BasicModel> children = (List<BasicModel>) source.get(property);
            if (children != null) {
                // Size before appending, so undo can cut the list back to it.
                int initialSize = target.size(property);
                for (BasicModel object : children) {
                    target.add(property, object);
                    pastedModels.add(object);
                }
                // An undo entry is pushed only when the list actually grew.
                if (initialSize < target.size(property)) {
                    mUndoStack.add(new UndoAdd(property, initialSize));
                }
            }
        }

        // When no children were pasted, the target itself is selected so the selection still
        // reflects the paste.
        if (pastedModels.size() == 0) {
            pastedModels.add(target);
        }

        selectPastedObjects(pastedModels);
    }
    
    /**
     * For each pasted region, repeatedly checks all pasted and target regions for one whose four
     * anchors have the same side and the same MPT distance; on a match the region is shifted one
     * step and checked again. The loop ends once no other region matches, or when shiftRegion
     * refuses a shift. Since pasted regions are changed in place, later ones are also compared
     * against the already shifted earlier ones.
     */
    private void shiftPosition(List<RegionModel> regions, List<RegionModel> targetRegions) {
        List<RegionModel> allRegions = new ArrayList<RegionModel>();
        allRegions.addAll(regions);
        allRegions.addAll(targetRegions);
        for(int i = 0; i < regions.size(); i++) {
            RegionModel regionModel = regions.get(i);
            boolean needShift = true;
            while(needShift) {
            boolean shifted = false;
                for(RegionModel region : allRegions) {
                    // Identity check skips the region being placed, since it always matches
                    // itself.
                    if(region == regionModel) {
                        continue;
                    }
                    RegionAnchor regionLeft = (RegionAnchor) region.get(RegionProperties.LEFT);
                    RegionAnchor regionRight = (RegionAnchor) region.get(RegionProperties.RIGHT);
                    RegionAnchor regionTop = (RegionAnchor) region.get(RegionProperties.TOP);
                    RegionAnchor regionBottom = (RegionAnchor) region.get(RegionProperties.BOTTOM);
                    
                    if(regionLeft.getAnchorSide() == ((RegionModel) regionModel).get(RegionProperties.LEFT).getAnchorSide() 
                        && regionLeft.getDistance().getMpt() == ((RegionModel) regionModel).get(RegionProperties.LEFT).getDistance().getMpt()
                        && regionRight.getAnchorSide() == ((RegionModel) regionModel).get(RegionProperties.RIGHT).getAnchorSide() 
                        && regionRight.getDistance().getMpt() == ((RegionModel) regionModel).get(RegionProperties.RIGHT).getDistance().getMpt()
                        && regionTop.getAnchorSide() == ((RegionModel) regionModel).get(RegionProperties.TOP).getAnchorSide() 
                        && regionTop.getDistance().getMpt() == ((RegionModel) regionModel).get(RegionProperties.TOP).getDistance().getMpt()
                        && regionBottom.getAnchorSide() == ((RegionModel) regionModel).get(RegionProperties.BOTTOM).getAnchorSide() 
                        && regionBottom.getDistance().getMpt() == ((RegionModel) regionModel).get(RegionProperties.BOTTOM).getDistance().getMpt()
                        )
                        {
                        // A refused shift leaves shifted false, which ends the while loop with the
                        // overlap left as it is.
                        shifted = shiftRegion(regionModel);
                        break;
                    }
                }
                if(!shifted) {
                    needShift = false;
                }
            }
        }
    }
    
    /**
     * Computes all four shifted anchors before changing anything, so the region is updated either
     * fully or not at all. The shift is refused when the new bottom or right distance would be
     * negative, e.g. a right anchor on the SAME side at 10000 would become -3000.
     */
    private boolean shiftRegion(RegionModel regionModel) {
        RegionAnchor left = regionModel.get(RegionProperties.LEFT);
        RegionAnchor regionAnchorLeft = new RegionAnchor(UnitValue.valueOf(shift(RegionProperties.LEFT, left), UnitValue.Unit.MPT), ((RegionAnchor) left).getAnchorSide());
        RegionAnchor top = regionModel.get(RegionProperties.TOP);
        RegionAnchor regionAnchorTop = new RegionAnchor(UnitValue.valueOf(shift(RegionProperties.TOP, top), UnitValue.Unit.MPT), ((RegionAnchor) top).getAnchorSide());
        RegionAnchor bottom = regionModel.get(RegionProperties.BOTTOM);
        RegionAnchor regionAnchorBottom = new RegionAnchor(UnitValue.valueOf(shift(RegionProperties.BOTTOM, bottom), UnitValue.Unit.MPT), ((RegionAnchor) bottom).getAnchorSide());
        RegionAnchor right = regionModel.get(RegionProperties.RIGHT);
        RegionAnchor regionAnchorRight = new RegionAnchor(UnitValue.valueOf(shift(RegionProperties.RIGHT, right), UnitValue.Unit.MPT), ((RegionAnchor) right).getAnchorSide()); 
        if (regionAnchorBottom.getDistance().getMpt() < 0 || regionAnchorRight.getDistance().getMpt() < 0) {
            return false;
        }
        
        else {
            regionModel.set(RegionProperties.LEFT, regionAnchorLeft);
            regionModel.set(RegionProperties.TOP, regionAnchorTop);
            regionModel.set(RegionProperties.BOTTOM, regionAnchorBottom);
            regionModel.set(RegionProperties.RIGHT, regionAnchorRight);
        }
        return true;
    }
    
    /**
     * For left and top, a SAME side adds SHIFT_DELTA and any other side subtracts it; for right
     * and bottom the signs are reversed. For example a left anchor on SAME at 5000 becomes 18000,
     * and a right anchor on SAME at 20000 becomes 7000.
     */
    private int shift(Property prop, RegionAnchor anchor) {
        if(prop == RegionProperties.LEFT || prop == RegionProperties.TOP) {
            return ((RegionAnchor) anchor).getDistance().getMpt() 
            + (((RegionAnchor) anchor).getAnchorSide() == AnchorSide.SAME ? SHIFT_DELTA : - SHIFT_DELTA);
        }
        else if(prop == RegionProperties.RIGHT || prop == RegionProperties.BOTTOM) {
            return ((RegionAnchor) anchor).getDistance().getMpt() 
            + (((RegionAnchor) anchor).getAnchorSide() == AnchorSide.SAME ? - SHIFT_DELTA : SHIFT_DELTA);
        }
        // Any property other than the four anchors yields 0.
        return 0;
    }
    
    private void selectPastedObjects(List<BasicModel> pastedModels) {
        List<EditPart> selObjectParts = new ArrayList<EditPart>(pastedModels.size());
        // Flushes so edit parts for the newly added models exist in the registry before the
        // lookup.
        mViewer.flush();

        for (BasicModel model : pastedModels) {
            Object editPart = mViewer.getEditPartRegistry().get(
                    model);
            // Models with no registered edit part are left out of the selection.
            if (editPart instanceof EditPart) {
                selObjectParts.add((EditPart) editPart);
            }
        }
        ISelection sel = new StructuredSelection(selObjectParts);
        mViewer.setSelection(sel);
    }
}
