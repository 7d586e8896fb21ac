/*
 * Shared base for contributors that expose scripts stored on an output-settings Target. The
 * target's grandparent element is handed to the superclass. Its factory inspects an
 * OutputSettingsHolder and creates eight contributors per target, covering the various target
 * script properties. It takes the targets of the inline output settings, or failing that those of
 * the referenced output settings. Subclasses supply the ID postfix, and contributions reach the
 * Target through the nested TargetScriptContribution. process turns an edited script into an
 * operation and has the controller execute it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;

/**
 * Base ScriptContributor for {@link Target} elements.
 * So each handling of such elements can share the same functionality.
 */
public abstract class TargetScriptContributor extends ElementScriptContributor
{
    /**
     * {@link CommonScriptContributor.Factory} implementation for all Target elements
     * creating all specific implementations of TargetScriptContributors.
     */
    public static class Factory implements CommonScriptContributor.Factory<OutputSettingsHolder>
    {
        @Override
	public List<? extends ScriptContributor> createContributor(OutputSettingsHolder element, int index, Element superiorElement)
        {
            List<TargetScriptContributor> result = new ArrayList<>();
            OutputSettingsHolder holder = (OutputSettingsHolder)element;
            // Inline settings win: when they have a target list, the referenced settings are never
            // consulted, even if that list is empty.
            if (holder.getOutputSettingsInline() != null && holder.getOutputSettingsInline().getTargets() != null)
            {
                for (Target target : holder.getOutputSettingsInline().getTargets())
                {
                    // Every target gets all eight contributors whether or not the property holds a
                    // script; the replace-from contributor, for instance, does its own filtering
                    // in getContributions.
                    result.add(new TargetVisibleIfScriptContributor(target));
                    result.add(new TargetForEachScriptContributor(target));
                    result.add(new TargetCopiesScriptContributor(target));
                    result.add(new TargetParamScriptContributor(target));
                    result.add(new TargetInstanceIdExpressionScriptContributor(target));

		    result.add(new TargetReplaceScriptContributor(target));
		    result.add(new TargetReplaceForEachScriptContributor(target));
		    result.add(new TargetReplaceFromScriptContributor(target));
                }

                return result;
            }

            // Reached only when there is no inline target list. A null reference, null resolved
            // settings or null targets yields an empty list.
            if( holder.getOutputSettingsRef() != null )
            {
                if( holder.getOutputSettingsRef().getOutputSettings() != null &&
                    holder.getOutputSettingsRef().getOutputSettings().getTargets() != null )
                {
                    for (Target target : holder.getOutputSettingsRef().getOutputSettings().getTargets())
                    {
                        result.add(new TargetVisibleIfScriptContributor(target));
                        result.add(new TargetForEachScriptContributor(target));
                        result.add(new TargetCopiesScriptContributor(target));
                        result.add(new TargetParamScriptContributor(target));
                        result.add(new TargetInstanceIdExpressionScriptContributor(target));
                        
                        result.add(new TargetReplaceScriptContributor(target));
    		        result.add(new TargetReplaceForEachScriptContributor(target));
    			result.add(new TargetReplaceFromScriptContributor(target));
                    }

                    return result;
                }
            }
            
            return result;
        }

        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof OutputSettingsHolder;
        }
    }

    protected final Target mTarget;

    protected TargetScriptContributor(Target target)
    {
        // The element given to the superclass is the target's grandparent, not the target itself.
        super(target.getParent().getParent());
        mTarget = target;
    }

    @Override
    public Object getSource()
    {
        return mTarget;
    }

    @Override
    public String getObjectDescription()
    {
        return "ContentDesignerScriptEditor.Target";
    }

    @Override
    public String getContributorDisplayId()
    {
        return mTarget.getMedium();
    }

    @Override
    protected String getRef()
    {
        // if referenced then return uri of the referred outputsettings
        // else return the default ref
        OutputSettingsHolder holder = (OutputSettingsHolder)mElement;
        OutputSettingsRef outputSettingsRef = null;
        // Referenced output settings are addressed by their URI; inline settings fall back to the
        // inherited ref.
        if((outputSettingsRef = holder.getOutputSettingsRef()) != null)
        {
            return outputSettingsRef.getUri();
        }
        return super.getRef();
    }

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController, String jsNewContent)
        throws OperationFailedException
    {
        Operation op;
        try
        {
            // A failed setScript is logged and rethrown to the caller. No operation is executed.
            op = (Operation)scriptContribution.setScript(jsNewContent);
            contentDesignerController.executeOperation(op);
        }
        catch( OperationFailedException e )
        {
            logError("can not find scriptID.", e);
            throw e;
        }
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // Null for both the parameter name and the index gives the target-level path, used by
        // subclasses that have one script per target.
        String path = mTarget.generateScriptIDPath(null, null);
        ScriptIdPostfix propertyIdPostfix = getPropertyIdPostfix();
        return new ScriptContribution.ScriptContributionId(path, propertyIdPostfix);
    }

    protected abstract ScriptIdPostfix getPropertyIdPostfix();

    public static abstract class TargetScriptContribution extends ScriptContribution<TargetScriptContributor>
    {
        public TargetScriptContribution(TargetScriptContributor contributor, IScriptContributionId iD, String script)
        {
            super(contributor, iD, script);
        }

        protected Target getTarget()
        {
            // Reads the contributor's field directly, so the contribution refers to the Target its
            // contributor was built for.
            return getContributor().mTarget;
        }

        protected TreePosition getTreePosition()
        {
            Element element = getContributor().mElement;
            // A fresh TreePosition is made on each call from the contributor's element, not from
            // the Target.
            return new TreePosition(element);
        }
    }
}
