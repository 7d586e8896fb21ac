package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.GuidelineAttachment;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.rulers.RulerChangeListener;

/**
 * Provides all functionality for handling guidelines:
 *
 * - adding guidelines to the rulers
 * - removing all guidelines from the rulers
 * - attaching model objects to guidelines
 * - detaching model objects from guidelines
 * - getting the attached guidelines for a given model object
 * - guideline handler listener support
 */
public class GuidelineHandler
{
    private final DesignerRulerProvider mVerticalRuler;
    private final DesignerRulerProvider mHorizontalRuler;
    private final ArrayList<GuidelineHandlerListener> mListeners = new ArrayList<GuidelineHandlerListener>();

    /**
     * The horizontal ruler comes first in the arguments, although the vertical field is declared
     * first.
     */
    public GuidelineHandler(DesignerRulerProvider horizontalRuler, DesignerRulerProvider verticalRuler)
    {
        mHorizontalRuler = horizontalRuler;
        mVerticalRuler = verticalRuler;

        // add a RulerChangeListener to be notified when a model object
        // has been attached to a guideline
        RulerChangeListener listener = new RulerChangeListener()
        {
            // Only attachments of a DesignerObject to a Guideline are forwarded. All other ruler
            // notifications are ignored.
            public void notifyPartAttachmentChanged(Object attachment, Object model)
            {
                if(attachment instanceof DesignerObject && model instanceof Guideline)
                    fireGuideLineAttached((Guideline)model, (DesignerObject)attachment);
            }

            public void notifyUnitsChanged(int newUnit)
            {
            }

            public void notifyGuideReparented(Object guideline)
            {
            }

            public void notifyGuideMoved(Object guideline)
            {
            }
        };

        // The same listener instance serves both rulers.
        mHorizontalRuler.addRulerChangeListener(listener);
        mVerticalRuler.addRulerChangeListener(listener);
    }

    public void removeGuidelines()
    {
        mHorizontalRuler.removeGuidelines();
        mVerticalRuler.removeGuidelines();
    }

    /**
     * Creates the guidelines for the given document (if any).
     * Also calls the method attachToGuideline for each created guideline.
     * 
     * @param modelRoot the model root providing the page info with the guideline data
     */
    public void createGuidelines(DesignerObjectRoot modelRoot)
    {
        // modelRoot and its page info must not be null.
        FormsDesignerPageInfo pageInfo = modelRoot.getPageInfo();
        List<AbstractGuidelineData> guidelineDataList = pageInfo.getGuidelineDataList();
        for(int i = 0; i < guidelineDataList.size(); i++)
        {
            AbstractGuidelineData data = guidelineDataList.get(i);
            Guideline guideline = new Guideline(data);
            // Guideline data of any other type is skipped and added to no ruler.
            if(GuidelineType.HORIZONTAL.equals(guideline.getType()))
            {
                mHorizontalRuler.addGuide(guideline);
                // The guideline is placed on its ruler before objects are attached, so listeners
                // already find it there.
                attachToGuideline(guideline, modelRoot);
            }
            else if(GuidelineType.VERTICAL.equals(guideline.getType()))
            {
                mVerticalRuler.addGuide(guideline);
                attachToGuideline(guideline, modelRoot);
            }
        }
    }

    private void attachToGuideline(Guideline guideline, DesignerObjectRoot modelRoot)
    {
        // Ids without a matching model object are dropped silently.
        List<String> attachments = guideline.getAttachedIds();
        if(attachments == null)
            return;

        for(int i = 0; i < attachments.size(); i++)
        {
            String id = attachments.get(i);
            DesignerObject model = modelRoot.findById(id);
            if(model != null)
            {
                // The attachment is added directly instead of through attach(). One event with a
                // single-element array is then fired per object.
                guideline.getAttachments().add(new GuidelineAttachment(model, guideline.getType()));
                fireGuideLineAttached(guideline, model);
            }
        }
    }

    private void fireGuideLineAttached(Guideline guideline, DesignerObject model)
    {
        // Listeners must not add or remove handler listeners while being notified, because the
        // list is iterated directly.
        for(GuidelineHandlerListener l : mListeners)
            l.guideLinesAttached(new Guideline[] { guideline }, model);
    }

    public void attachModelToGuidelines(Guideline[] guidelines, DesignerObject model)
    {
        // A null array is ignored and no event is sent. Otherwise listeners are notified once,
        // with the whole array, after every guideline is changed.
        if(guidelines != null)
        {
            for(Guideline guideline : guidelines)
                guideline.attach(model);

            for(GuidelineHandlerListener l : mListeners)
                l.guideLinesAttached(guidelines, model);
        }
    }

    public void detachModelFromGuidelines(Guideline[] guidelines, DesignerObject model)
    {
        if(guidelines != null)
        {
            for(Guideline guideline : guidelines)
                guideline.detach(model);

            for(GuidelineHandlerListener l : mListeners)
                l.guideLinesDetached(guidelines, model);
        }
    }

    public Guideline[] getAttachedGuidelines(DesignerObject model)
    {
        ArrayList<Guideline> result = new ArrayList<Guideline>();

        // Horizontal guidelines come first in the result, then vertical ones.
        getAttachedGuidelines(model, result, mHorizontalRuler);
        getAttachedGuidelines(model, result, mVerticalRuler);

        return result.toArray(new Guideline[result.size()]);
    }

    private void getAttachedGuidelines(DesignerObject model, ArrayList<Guideline> result, DesignerRulerProvider ruler)
    {
        for(Object o : ruler.getGuides())
        {
            // Assumes the rulers hold only Guideline objects.
            Guideline guideline = (Guideline)o;
            if(guideline.isAttached(model))
                result.add(guideline);
        }
    }

    public void addGuidelineHandlerListener(GuidelineHandlerListener l)
    {
        // Duplicates are kept, so a listener added twice is notified twice. Removing it drops one
        // occurrence.
        mListeners.add(l);
    }

    public void removeGuidelineHandlerListener(GuidelineHandlerListener l)
    {
        mListeners.remove(l);
    }

    public List<Guideline> getGuidelines()
    {
        // Returns a new list on each call, horizontal guides first.
        List<Guideline> result = new ArrayList<Guideline>();
        result.addAll(mHorizontalRuler.getGuides());
        result.addAll(mVerticalRuler.getGuides());
        return result;
    }

    /**
     * Returns each guideline which touches the given model object,
     * optionally only those not yet attached to that model object.
     *
     * @param model the model object for which touching guidelines should be returned
     * @param onlyDetached if true, only not yet attached guidelines will be returned, else
     *                     all guidelines which touch the model object, even attached ones
     * @return the touching guidelines
     */
    public Guideline[] getTouchingGuidelines(DesignerObject model, boolean onlyDetached)
    {
        List<Guideline> result = new ArrayList<Guideline>();

        List<Guideline> guidelines = getGuidelines();
        for (Guideline guideline : guidelines)
        {
            if(guideline.isTouchingGuideline(model) && (!onlyDetached || !guideline.isAttached(model)))
                result.add(guideline);
        }

        return result.toArray(new Guideline[result.size()]);
    }

    public DesignerRulerProvider getVerticalRuler()
    {
        return mVerticalRuler;
    }

    public DesignerRulerProvider getHorizontalRuler()
    {
        return mHorizontalRuler;
    }
}
