/*
 * Exposes the parameter value expressions of an output settings reference to the script editor and
 * writes an edited expression back. The nested factory yields one contributor when the holder
 * carries a reference and an empty list otherwise. getContributions then yields one data parameter
 * contribution per parameter, each with an id built from the reference's parent position and the
 * parameter name. When the editor submits new content, process takes the reference from the
 * contribution's own contributor and runs a parameter expression change operation through the
 * controller. The inherited single-property hooks return null, because the parameters are served
 * through getContributions instead.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.OutputSettingsRefParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;

public class OutputSettingsRefScriptContributor extends ElementScriptContributor {
    public static class Factory implements CommonScriptContributor.Factory<OutputSettingsHolder> {
        public Factory() {
        }

        /**
         * index and superiorElement are not used; only the presence of a reference on the holder
         * decides whether the list is empty or holds one contributor.
         */
        public List<? extends ScriptContributor> createContributor(OutputSettingsHolder outputSettingsHolder,
                                                                   int index, Element superiorElement) {
            List<OutputSettingsRefScriptContributor> result = new ArrayList<>();
            if (outputSettingsHolder.getOutputSettingsRef() != null) {
                result.add(new OutputSettingsRefScriptContributor(outputSettingsHolder.getOutputSettingsRef()));
            }

            return result;
        }

        @Override
        public boolean matchesElement(Object element) {
            // Accepts any output settings holder; whether it actually has a reference is checked
            // only later, in createContributor.
            return element instanceof OutputSettingsHolder;
        }
    }

    private OutputSettingsRef mOutputSettingsRef;

    /**
     * The base class receives the reference's parent element rather than the reference itself.
     */
    protected OutputSettingsRefScriptContributor(OutputSettingsRef outputSettingsRef) {
        super(outputSettingsRef.getParent());
        mOutputSettingsRef = outputSettingsRef;
    }

    public OutputSettingsRef getOutputSettingsRef() {
        return mOutputSettingsRef;
    }

    @Override
    public List<ScriptContribution> getContributions() {
        List<ScriptContribution> result = new ArrayList<>();
        ItemList<Param> parameters = mOutputSettingsRef.getParameters();
        // The running index records each contribution's position in the parameter list: 0 for the
        // first parameter, 1 for the second, and so on.
        int index = 0;
        for (Param param : parameters) {
            result.add(new DataParamScriptContribution(this, param, getPropertyId(param.getName()),
                    param.getValueExpression(), index++));
        }
        return result;
    }

    /**
     * Combines the owner position from getOSRefId, the parameter name and the SCRIPT postfix, so
     * two parameters of the same reference differ only by name.
     */
    protected ScriptContribution.IScriptContributionId getPropertyId(String dataNodeName) {
        return new ScriptContribution.ScriptContributionId(getOSRefId(), dataNodeName, ScriptIdPostfix.SCRIPT);
    }

    /**
     * The position is computed from the reference's parent, not from the reference, so it
     * identifies the owning element in the tree.
     */
    protected String getOSRefId() {
        return TreePosition.getIdentifiablePosition(mOutputSettingsRef.getParent(), true);
    }

    @Override
    public String getObjectDescription() {
        // Example: the URI a\b\report gives report. A URI without a backslash has lastIndexOf -1,
        // so substring(0) returns it whole.
        String refUri = mOutputSettingsRef.getUri();
        // Last segment of the URI after the backslash separator.
        return refUri.substring(refUri.lastIndexOf('\\') + 1);
    }

    @Override
    public String getContributorDisplayId() {
        return null;
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.Parameter";
    }

    @Override
    protected String getPropertyScript() {
        return null;
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        return null;
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        return null;
    }

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController,
            String jsNewContent) {
            // The casts assume the contribution was created by getContributions of an instance of
            // this class; any other contribution type raises a ClassCastException.
            DataParamScriptContribution contr = (DataParamScriptContribution) scriptContribution;
            // The reference is read from the contribution's own contributor, not from this
            // instance, so the change targets whichever reference produced the contribution.
            OutputSettingsRefScriptContributor refContrib =
                (OutputSettingsRefScriptContributor) scriptContribution.getContributor();
            OutputSettingsRef oSRef = refContrib.getOutputSettingsRef();
            OutputSettingsRefParamExpressionChangeOperation op = new OutputSettingsRefParamExpressionChangeOperation(oSRef,
                contr.getParam().getName(), jsNewContent);

            // The change is applied by executing an operation through the controller, not by
            // editing the reference directly.
            contentDesignerController.executeOperation(op);
    }
}
