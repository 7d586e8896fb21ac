/*
 * Contract for an object that supplies script contributions for a source and writes changes back.
 * ScriptContribution forwards setScript, processContribution and canBeEdited to the matching
 * methods here.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.List;

public interface ScriptContributor {

    public List<? extends ScriptContribution> getContributions();

    public Object applyChanges(ScriptContribution<?> contribution) throws OperationFailedException;

    public Object getSource();

    public String getProperty(String name);

    public String getObjectDescription();

    public String formatPropertyDescription(ScriptContribution<?> contribution);

    public String getContributorDisplayId();

    public void process(ScriptContribution<?> scriptContribution, ContentDesignerController contentDesignerController, String jsNewContent) throws OperationFailedException;

    public FolderName getBase();

    public boolean canBeEdited();

    /**
     * Implementations that do not override this report no language (null).
     */
    default public String getLanguage() {
        return null;
    }
}
