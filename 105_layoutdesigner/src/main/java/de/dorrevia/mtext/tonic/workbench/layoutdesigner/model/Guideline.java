package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.MoveGuidelineCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * The model class for a Guideline.
 * A Guideline is a horizontal or a vertical line which is positioned within the current editor.
 * Several {@link RegionModel}s can be attached to a guideline.
 * 
 */
public class Guideline extends AbstractGuideline {
    
    /**
     * Distance in Twips to check the overlapping of a regionmodel and a guideline, which can be used
     * while setbounds-commands are executed for a region. So it is possible to allow a small tolerance
     * instead of checking only the exact distance. Value is 1 mm in Twips
     */
    private static final int ALLOWED_TOLERANCE = Constants.mmToTwipsI(1.0);
    
    /**
     * Stays null until setLayoutDesignerRulerProvider is called. createGuidelineAttachment
     * dereferences it, so it must be set first.
     */
    private LayoutDesignerRulerProvider mLayoutDesignerRulerProvider;

    public Guideline(AbstractGuidelineData guidelineData) {
        super(guidelineData);
    }
    
    /**
     * The given ids are added to the data's own list; the passed list itself is not kept. A null
     * list means no attachments.
     */
    public Guideline(List<AttachedId> attachedIds, int position, GuidelineType type) {
        super(new GuidelineData(position, type));
        if (attachedIds != null) {
            getAttachedIds().addAll(attachedIds);
        }
    }

    /**
     * Creates a command to move the current guideline
     *
     * @param rulerProvider
     * @param positionDelta the distance in which the guideline is moved
     */
    public Command createMoveGuideCommand(RulerProvider rulerProvider, int positionDelta) {
        // The ruler provider must be a LayoutDesignerRulerProvider, otherwise this cast throws
        // ClassCastException.
        Command move = new MoveGuidelineCommand((LayoutDesignerRulerProvider)rulerProvider, this, positionDelta);
        // The guideline move and one bounds change per attachment go into a single compound
        // command, so undo reverts them together. unwrap returns the lone move command when there
        // are no attachments.
        CompoundCommand result = new CompoundCommand(move.getLabel());
        result.add(move);

        int cnt = mAttachments.size();
        for (int i = 0; i < cnt; i++)
        {
            result.add(((AbstractGuidelineAttachment)mAttachments.get(i)).createChangeBoundsCommand(
                    positionDelta));

        }
        return result.unwrap();
    }

    public List<AttachedId> getAttachedIds() {
        return ((GuidelineData) mGuidelineData).getAttachedIds();
    }

    /**
     * Returns the position of the Guideline
     *
     * @return the position (Twips)
     */
    @Attribute
    @Override
    public int getPosition() {
        return mGuidelineData.getPosition();
    }

    @Attribute
    public GuidelineType getType() {
        return mGuidelineData.getType();
    }

    @Override
    public void attach(Object modelObject) {
        super.attach(modelObject);
        PageLayoutModel pageLayoutModel = (PageLayoutModel) ((RegionModel) modelObject).getRoot();
        List<RegionModel> regionModelList = (List<RegionModel>) pageLayoutModel.get(PageLayoutProperties.REGIONS);
        // The id is the region's index in the page layout's REGIONS list. It is therefore only
        // meaningful while that order is unchanged. A region not in the list gives -1 and is not
        // recorded, and duplicate ids are never added.
        AttachedId id = new AttachedId(regionModelList.indexOf((RegionModel) modelObject));
        if (id.getId() != -1) {
            if (!getAttachedIds().contains(id)) {
                getAttachedIds().add(id);
            }
        }
    }

    @Override
    public void detach(Object modelObject) {
        super.detach(modelObject);
        PageLayoutModel pageLayoutModel = (PageLayoutModel) ((RegionModel) modelObject).getRoot();
        List<RegionModel> regionModelList = (List<RegionModel>) pageLayoutModel.get(PageLayoutProperties.REGIONS);
        // Removal matches by index, so the region must still be at the index it had when it was
        // attached.
        AttachedId id = new AttachedId(regionModelList.indexOf((RegionModel) modelObject));
        getAttachedIds().remove(id);
    }

    @Override
    public AbstractGuidelineAttachment createGuidelineAttachment(Object modelObject) {
        // Requires the ruler provider to have been set, and its editor to be a
        // LayoutDesignerGraphicalEditor.
        return new GuidelineAttachment(getLayoutDesignerRulerProvider().getEditor(), modelObject, getType());
    }

    /**
     * Checks if the Guideline is over a region.
     *
     * @return <code>true</code> if the guideline is within region bounds, <code>false</code> if not.
     */
    public boolean isTouchingGuideline(RegionModel modelObject) {

        if (modelObject == null)
            return false;

        // Rectangle
        Rectangle bounds = modelObject.getBounds((PageLayoutModel) modelObject.getRoot());
        // Guideline
        int position = getPosition();

        // Widens the bounds by ALLOWED_TOLERANCE t on every side. For example, x=1000 and
        // width=2000 match positions from 1000-t to 3000+t.
        int left = bounds.x - ALLOWED_TOLERANCE;
        int top = bounds.y - ALLOWED_TOLERANCE;
        int right = bounds.right() + ALLOWED_TOLERANCE;
        int bottom = bounds.bottom() + ALLOWED_TOLERANCE;

        switch (getType()) {
            // A HORIZONTAL guideline's position is compared with the x extent. This matches
            // GuidelineAttachment, which moves a HORIZONTAL attachment along x.
            case HORIZONTAL:
                if (position >= left && position <= right)
                    return true;
                else
                    return false;
            case VERTICAL:
                if (position >= top && position <= bottom)
                    return true;
                else
                    return false;
        }
        // Reached only for a type other than HORIZONTAL or VERTICAL.
        return false;
    }

    public LayoutDesignerRulerProvider getLayoutDesignerRulerProvider() {
        return mLayoutDesignerRulerProvider;
    }

    public void setLayoutDesignerRulerProvider(AbstractGuidelineRulerProvider layoutDesignerRulerProvider) {
        mLayoutDesignerRulerProvider = (LayoutDesignerRulerProvider) layoutDesignerRulerProvider;
    }

 }
