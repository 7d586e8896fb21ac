/*
 * Lets the data URI of an attachment section be edited as a script. The factory makes one
 * contributor per attachment section. Reading falls back to an empty string when there is no data
 * URI or it has no URI. Writing builds a new DataUri and applies it through the attachment with
 * the user roles of the current context, returning the resulting operation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;

import java.util.Collections;
import java.util.List;

public class AttachmentSectionDataUriPropertyScriptContributor extends AttachmentSectionScriptContributor {


    public static class Factory extends AttachmentSectionScriptContributor.Factory {

        @Override
        public List<? extends ScriptContributor> createContributor(AttachmentSection element, int index,
                                                                   Element superiorElement) {
            // Index and superior element are ignored; the contributor is built from the attachment
            // alone.
            return Collections.singletonList(new AttachmentSectionDataUriPropertyScriptContributor(element));
        }
    }

    public AttachmentSectionDataUriPropertyScriptContributor(AttachmentSection element) {
        super(element);
    }

    @Override
    protected String getPropertyScript() {
        DataUri dataUri = getAttachment().getDataUri();
        // A missing DataUri and a DataUri whose URI is null both read as the empty string, so the
        // editor is never handed null.
        return dataUri != null ? dataUri.getUri() != null ? dataUri.getUri() : "" : "";
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        AttachmentSection attachment = getAttachment();
        // The roles are taken from the current context and handed to setDataUri along with the new
        // value.
        String[] userRolesFromContext = UserRolesContext.getUserRolesFromContext();
        // Only the URI is replaced; an existing data URI's alternative URI and
        // if-not-exist setting are carried over unchanged.
        DataUri currentDataUri = attachment.getDataUri();
        DataUri dataUri;
        if (currentDataUri != null) {
            dataUri = (DataUri) DataUri.builder()
                    .setUri(script)
                    .setAlternativeUri(currentDataUri.getAlternativeUri())
                    .setIfNotExist(currentDataUri.getIfNotExist())
                    .build();
        } else {
            // With no current data URI, only the URI is set; the alternative URI and if-not-exist
            // stay at whatever the builder defaults to.
            dataUri = (DataUri) DataUri.builder()
                    .setUri(script)
                    .build();
        }
        Operation setDataUriOperation = attachment.setDataUri(dataUri, userRolesFromContext);
        // A null operation counts as failure and is turned into an OperationFailedException
        // instead of being returned.
        if (setDataUriOperation != null) {
            return setDataUriOperation;
        } else {
            throw new OperationFailedException("Operation SetDataUri failed. operation is null");
        }
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // No sub-path is given, since getDataUri yields a single data URI per attachment.
        return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.DATA_URI);
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.DataUri";
    }
}
