/*
 * Base for contributors that expose scripts stored in an element's output settings; subclasses
 * supply the individual scripts. Its factory accepts only output settings holders that are also a
 * document, a section or a document part, and each subclass decides in createContributor whether
 * settings exist. The contributor keeps the output settings and passes their parent element to the
 * base class. That parent anchors the ids, the reference URI, the resource base and the edit
 * check. Edits go through process, which turns the contribution's new script into an operation and
 * executes it on the controller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

/**
 * Script contributor for output settings.
 */
public abstract class OutputSettingsScriptContributor extends ElementScriptContributor {

    public static abstract class Factory implements CommonScriptContributor.Factory<OutputSettingsHolder> {
        @Override
        public boolean matchesElement(Object outputSettings) {
            // Both conditions must hold: a holder of any other kind is rejected, and so is a
            // document, section or part that is not a holder.
            if (outputSettings instanceof OutputSettingsHolder && (outputSettings instanceof Document
                || outputSettings instanceof Section || outputSettings instanceof DocumentPart)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Set once in the constructor; every lookup in this class reaches the tree through the parent
     * of these settings.
     */
    private OutputSettings mOutputSettings;

    /**
     * The settings must be non-null, since their parent is read before the field is assigned.
     */
    protected OutputSettingsScriptContributor(OutputSettings outputSettings) {
        super(outputSettings.getParent());
        mOutputSettings = outputSettings;
    }

    @Override
    public Object getSource() {
        return mOutputSettings;
    }

    @Override
    public String getObjectDescription() {
        return "ContentDesignerScriptEditor.OutputSettings";
    }

    @Override
    public String getContributorDisplayId() {
        return null;
    }

    @Override
    protected String getPropertyScript() {
        return null;
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        return null;
    }

    /**
     * There is no single property id here; subclasses build one id per entry through the overloads
     * below.
     */
    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        return null;
    }

    protected ScriptContribution.IScriptContributionId getPropertyId(String paramName, UserData userData) {
        return getPropertyId(paramName, userData, ScriptIdPostfix.SCRIPT);
    }

    /**
     * The output settings build a log id from the parameter name and the user data, and the
     * contribution id wraps that path with the given postfix; the two-argument overload uses
     * SCRIPT.
     */
    protected ScriptContribution.IScriptContributionId getPropertyId(String paramName, UserData userData, ScriptIdPostfix scriptIdPostfix) {
        String path = mOutputSettings.getLogId(null, paramName, userData);
        return new ScriptContribution.ScriptContributionId(path, scriptIdPostfix);
    }

    /**
     * Example: a parent at identifiable position P yields the id OutputSettings@P.
     */
    protected String getOSRefId() {
        return "OutputSettings@" + TreePosition.getIdentifiablePosition(mOutputSettings.getParent(), true);
    }

    @Override
    public String getRef() {

        // The cast requires the parent of the settings to be a holder. The URI of the holder's
        // output settings reference is preferred; without a reference, the URI comes from
        // TonicDOMUtils.getUriOwner for the parent.
        Element parent = mOutputSettings.getParent();
        OutputSettingsRef outputSettingsRef = ((OutputSettingsHolder)parent).getOutputSettingsRef();
        String uri = null;

        if (outputSettingsRef != null) {
            uri = outputSettingsRef.getUri();
        } else {
            uri = TonicDOMUtils.getUriOwner(parent);
        }

        return uri;
    }

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController,
        String jsNewContent) throws OperationFailedException {
        // The result of setScript must be an Operation. A failure is logged here and rethrown
        // to the caller.
        try {
            Operation op = (Operation)scriptContribution.setScript(jsNewContent);
            contentDesignerController.executeOperation(op);
        } catch (OperationFailedException e) {
            logError("can not find scriptID.", e);
            throw e;
        }
    }

    @Override
    public FolderName getBase() {
        // The base folder is taken from the root of the tree that contains the parent.
        return mOutputSettings.getParent().getRoot().getBase();
    }

    @Override
    public boolean canBeEdited() {
        // Editability follows the parent element and the user roles in the current context; the
        // cast requires the parent to be an AbstractElement.
        return ((AbstractElement)mOutputSettings.getParent()).canBeEdited(UserRolesContext.getUserRolesFromContext());
    }

    public OutputSettings getOutputSettings() {
        return mOutputSettings;
    }
}
