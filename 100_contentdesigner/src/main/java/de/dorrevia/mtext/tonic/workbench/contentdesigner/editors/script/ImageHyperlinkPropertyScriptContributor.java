/*
 * Offers an image's hyperlink as a script, for images of the Image type only. Any other kind of
 * AbstractImage yields null when read and null when written, and the element base runs no
 * operation for a null result.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.util.Collections;
import java.util.List;

public class ImageHyperlinkPropertyScriptContributor extends ImageScriptContributor
{
    public static class Factory extends ImageScriptContributor.Factory
    {
        @Override
        public List<? extends ScriptContributor> createContributor(AbstractImage element, int index, Element superiorElement)
        {
            return Collections.singletonList(new ImageHyperlinkPropertyScriptContributor(element));
        }
    }

    public ImageHyperlinkPropertyScriptContributor(AbstractImage image)
    {
        super(image);
    }

    @Override
    protected String getPropertyScript()
    {
        Image image = getImage();
        // A null image here means the element is not an Image, because getImage below filters by
        // type.
        return image != null ? image.getHyperlink() : null;

    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        Image image = getImage();
        // The script text is wrapped as a Script before it is set, and the image's result goes
        // back to process.
        return image != null ? image.setHyperlink(Script.fromString(script)) : null;
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.HYPERLINK);
    }

    @Override
    public String getPropertyDescription()
    {
        return Messages.getString("Image.Hyperlink");
    }

    @Override
    public Image getImage()
    {
        // Narrows the base image to Image; any other AbstractImage gives null, which the read and
        // write methods check for.
        return super.getImage() instanceof Image ? (Image) super.getImage() : null;
    }

}
