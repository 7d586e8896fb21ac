/*
 * Offers the URI of an image's data URI as a script. Writing builds a new data URI around the
 * script text and returns the image's operation for it, which the element base runs through the
 * controller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;

import java.util.Collections;
import java.util.List;

public class ImageDataUriPropertyScriptContributor extends ImageScriptContributor
{
    public static class Factory extends ImageScriptContributor.Factory
    {
        @Override
        public List<? extends ScriptContributor> createContributor(AbstractImage element, int index, Element superiorElement)
        {
            return Collections.singletonList(new ImageDataUriPropertyScriptContributor(element));
        }
    }

    public ImageDataUriPropertyScriptContributor(AbstractImage image)
    {
        super(image);
    }

    @Override
    protected String getPropertyScript()
    {
        DataUri dataUri = getImage().getDataUri();
        // When the image has no data URI, or the data URI has no URI, the result is an empty
        // string, so callers never receive null here.
        return dataUri != null ? dataUri.getUri() != null ? dataUri.getUri() : "" : "";
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        AbstractImage image = getImage();
        // Only the URI is replaced, while the alternative URI and the if-not-exist setting are
        // carried over. If the image has no data URI yet, a data URI with only the URI is built.
        DataUri existingDataUri = image.getDataUri();
        DataUri dataUri = existingDataUri == null ? (DataUri) DataUri.builder().setUri(script).build()
                : (DataUri) DataUri.builder().setUri(script)
                .setAlternativeUri(existingDataUri.getAlternativeUri())
                .setIfNotExist(existingDataUri.getIfNotExist()).build();
        Operation setDataUriOperation = image.setImageDataUri(dataUri);
        // A null operation becomes an OperationFailedException, so this method never returns null
        // and the base process always gets an Operation to execute.
        if(setDataUriOperation != null)
        {
            return setDataUriOperation;
        }
        throw new OperationFailedException("Operation SetDataUri failed. operation is null");
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // The id names the image element with no path and the data-URI postfix.
        return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.DATA_URI);
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.DataUri";
    }
}
