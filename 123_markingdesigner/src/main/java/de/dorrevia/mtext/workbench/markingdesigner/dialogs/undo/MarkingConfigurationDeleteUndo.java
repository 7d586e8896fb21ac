/*
 * Records enough about a deleted owner, marking configuration or marking to put it back later. The
 * constructor sorts the object into one of three cases and stores the owner plus, for the two
 * wrapper cases, the configuration object that the owner maps to its wrapper. Undo then hands the
 * owner back to its handler, re-registers the configuration wrapper, or re-registers the parent
 * configuration if it is gone and re-attaches the marking.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;

public class MarkingConfigurationDeleteUndo implements IUndoItem {
    private AbstractExtensionOwner       mOwner;
    private MarkingWrapper               mMarkingWrapper;
    private Object                       mExtensionConfiguration;
    private MarkingConfigurationWrapper  mMarkingConfWrapper;

    public MarkingConfigurationDeleteUndo(AbstractMomsConfigurationObject object)
    {
        // Checked first, so an owner records only mOwner; any other type leaves every field null
        // and undo does nothing.
        if(object instanceof AbstractExtensionOwner) {
            mOwner = (AbstractExtensionOwner)object;
        }
        else if(object instanceof MarkingConfigurationWrapper) {
            mMarkingConfWrapper = (MarkingConfigurationWrapper)object;
            mOwner = mMarkingConfWrapper.getOwner();
            // Captured at construction because undo needs this key to find or recreate the wrapper
            // entry.
            mExtensionConfiguration = mOwner.getConfigurationParent(mMarkingConfWrapper);
        }
        else if(object instanceof MarkingWrapper) {
            mMarkingWrapper = (MarkingWrapper)object;
            mOwner = mMarkingWrapper.getParent().getOwner();
            mExtensionConfiguration = mOwner.getConfigurationParent(mMarkingWrapper.getParent());
        }
        
    }
    
    /*
     * (nicht-Javadoc)
     * @see de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.IUndoItem#undo()
     */
    @Override
    public void undo()
    {
        if(mMarkingWrapper != null) {
            // If the parent configuration is no longer registered, it is added again under the
            // stored key before the marking is re-attached.
            if(!mOwner.getConfigurationWrappers().containsKey(mExtensionConfiguration)) {
                mOwner.addConfigurationWrapper(mMarkingWrapper.getParent(), mExtensionConfiguration, "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
            }
            // Looked up again from the owner's map, so the marking goes into whatever wrapper the
            // owner now holds for that key.
            MarkingConfigurationWrapper conf = (MarkingConfigurationWrapper)mOwner.getConfigurationWrappers().get(mExtensionConfiguration);
            if(conf != null) {
                conf.addMarkingWrapper(mMarkingWrapper);
            }
        }
        else if(mMarkingConfWrapper != null) {
            if(!mOwner.getConfigurationWrappers().containsKey(mExtensionConfiguration)) {
                mOwner.addConfigurationWrapper(mMarkingConfWrapper, mExtensionConfiguration, "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
            }
        }
        else if(mOwner != null && mOwner instanceof ExtensionOwner){
            mOwner.getHandler().addOwner((ExtensionOwner)mOwner);
        }
    }
}
