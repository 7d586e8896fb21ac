/*
 * Exposes a part's case script for editing in the script editor. The factory yields exactly one
 * contributor per part. getPropertyScript reads the current case, setPropertyScript asks the part
 * for an operation that sets the case, and the id pairs the part with the CASE postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.Collections;
import java.util.List;

public class PartCaseScriptContributor extends PartScriptContributor<Part> {

    public static class Factory extends PartScriptContributor.Factory<Part> {
        public List<? extends ScriptContributor> createContributor(Part part, int index, Element superiorElement) {
            return Collections.singletonList(new PartCaseScriptContributor(part));
        }
    }

    public PartCaseScriptContributor(Part part) {
        super(part);
    }

    @Override
    protected String getPropertyScript() {
        Script caseScript = mElement.getCase();
        // A part without a case shows an empty script rather than null.
        return caseScript != null ? caseScript.getScript() : "";
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        Operation setCaseOperation = mElement.setCase(script);
        // A null operation from setCase becomes an OperationFailedException, so callers receive
        // either a non-null operation or an exception.
        if (setCaseOperation != null) {
            return setCaseOperation;
        }
        throw new OperationFailedException("Operation ForEach failed. operation is null ");
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // No data node name is given; the part and the CASE postfix alone identify this script.
        return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.CASE);
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.Case";
    }
}
