/*
 * Offers an image's alternative text as a script. Reading returns the alt text. Writing returns
 * whatever the image's setAlt gives back, and the element base executes that if it is an
 * Operation, skips it if it is null and rejects it otherwise.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.util.Collections;
import java.util.List;

public class ImageAltTextPropertyScriptContributor extends ImageScriptContributor
{
    public static class Factory extends ImageScriptContributor.Factory
    {
        @Override
        public List<? extends ScriptContributor> createContributor(AbstractImage element, int index, Element superiorElement)
        {
            return Collections.singletonList(new ImageAltTextPropertyScriptContributor(element));
        }
    }

    public ImageAltTextPropertyScriptContributor(AbstractImage image)
    {
        super(image);
    }

    @Override
    protected String getPropertyScript()
    {
        return getImage().getAlt();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        return getImage().setAlt(script);
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // The id names the image element with no path and the alt-text postfix.
        return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.ALT_TEXT);
    }

    @Override
    public String getPropertyDescription()
    {
        // The label comes from the message bundle, while the description methods elsewhere here
        // return fixed keys.
        return Messages.getString("AbstractImage.Alt");
    }
}
