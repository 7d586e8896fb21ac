package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.swt.widgets.Display;

/**
 * Property source to set and get properties for the target pages of a marking.
 * 
 *
 */
public class TargetPagesPropertySource extends AbstractPropertySource
{
    // parent marking wrapper 
    private MarkingWrapper mMarkingWrapper;
    
    /**
     * Creates the property source class.
     * 
     * @param markingWrapper The parent marking.
     * @param momsConfigurationHandler The moms configuration handler.
     */
    public TargetPagesPropertySource(MarkingWrapper markingWrapper, MomsConfigurationHandler momsConfigurationHandler)
    {
        super(momsConfigurationHandler);
        mMarkingWrapper = markingWrapper;
        TargetPagesPropertyHelper.addPropertyDescriptors(mPropertiesTable);
    }

    /**
     * Sets the property value for the specified property id.
     * 
     * @param id The property id.
     * @param value The property value.
     */
    public void setPropertyValue(Object id, Object value)
    {
        // Ids that are not target page ids are ignored, and so are wrappers without a marking.
        if (TargetPagesPropertyHelper.isValidPageOccurencesId(id) && mMarkingWrapper != null && mMarkingWrapper.getMarking() != null) {
            PagePositionConfiguration positions = mMarkingWrapper.getMarking().getPagePositionConfiguration();

            // The configuration is created on the first write and attached to the marking, so
            // later reads see the stored values.
            if (positions == null) {
                positions = new PagePositionConfiguration();
                mMarkingWrapper.getMarking().setPagePositionConfiguration(positions);
            }

            TargetPagesPropertyHelper.setPropertyValue(id, positions, value);
            
            // Only the first marking format wrapper is checked against the editor's current page.
            // If it can no longer be displayed, the model is rebuilt.
            if (mMarkingWrapper.getMarkingFormatWrappers().size() > 0  && !mHandler.canDisplayMarkingFormat((MarkingFormatWrapper)mMarkingWrapper.getMarkingFormatWrappers().get(0),
                    mHandler.getEditor().getCurrentPageIndex()))
            {
                // Display.getCurrent() is only non-null on the UI thread. asyncExec defers the
                // rebuild until the current property edit has finished.
                Display.getCurrent().asyncExec(new Runnable() {
                    public void run()
                    {
                        // recreate the model to have the changed visible/hidden
                        // handling applied to the model
                        mHandler.recreateModel();                      
                    }                    
                });
            }                             
        }        
    }

    /**
     * Gets the property value for the specified property id.
     * 
     * @param id The property id.
     * 
     * @return The property value.
     */
    public Object getPropertyValue(Object id)
    {
        if (TargetPagesPropertyHelper.isValidPageOccurencesId(id) && mMarkingWrapper != null && mMarkingWrapper.getMarking() != null) {
            PagePositionConfiguration positions = mMarkingWrapper.getMarking().getPagePositionConfiguration();

            // Reads use a default configuration that is not attached to the marking, so reading
            // never modifies the marking.
            if (positions == null) {
                positions = new PagePositionConfiguration();
            }

            return TargetPagesPropertyHelper.getPropertyValue(id, positions);
        }

        return null;
    }
    
    public String toString()
    {
        return "";
    }
}
