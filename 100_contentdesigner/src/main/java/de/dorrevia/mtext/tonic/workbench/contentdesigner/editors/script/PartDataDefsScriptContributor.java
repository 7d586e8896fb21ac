/*
 * Lists every data definition node of a part, nested children included, as an editable script, and
 * writes an edited script back as a new node definition. The factory passes its context to each
 * contributor it creates, so setContext must come before createContributor for the contributors to
 * share it. getContributions uses that context to emit a referenced part's definitions only once:
 * the first contributor for a reference URI records it, and later ones return an empty list. Each
 * node gets an id from its dotted path. process rebuilds the node with a builder, sets the script
 * that fits the contribution's kind, and runs the part's edit operation through the controller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contributor for scripts from data definitions of parts.
 */
public class PartDataDefsScriptContributor extends PartScriptContributor<Part> {
    // Helper object storing already processed references.
    private ElementScriptContributor.IContributorContext mContext;

    /**
     * Factory for data definition script contributors. Sets a contributor context before returning the contributors.
     */
    public static class Factory extends PartScriptContributor.Factory<Part> {

        // Helper object storing already processed references.
        ElementScriptContributor.IContributorContext mContext;

        /**
         * Every contributor made after the same setContext call shares one context object; it must
         * be set before getContributions runs for a part that has a reference URI, because the
         * context is called then.
         */
        public List<? extends ScriptContributor>
            createContributor(final Part part, int index, final Element superiorElement) {
            return Collections.singletonList(new PartDataDefsScriptContributor(part, mContext));
        }

        /**
         * Set helper context for all data def script contributors of current part.
         * 
         * @param context Help object containing tags of already handled references.
         */
        public void setContext(ElementScriptContributor.IContributorContext context) {
            mContext = context;
        }
    }

    protected PartDataDefsScriptContributor(Part part, ElementScriptContributor.IContributorContext context) {
        super(part);
        mContext = context;
    }

    @Override
    protected String getPropertyScript() {
        return null;
    }

    @Override
    protected TreePosition setPropertyScript(String script) throws OperationFailedException {
        // Editing goes through process instead; this single-property setter is not supported.
        throw new UnsupportedOperationException();
    }

    protected ScriptContribution.IScriptContributionId getPropertyId(String dataNodeName) {
        // Ids differ only by the dotted data node path; the empty path used by getPropertyId()
        // stands for the part itself.
        return new ScriptContribution.ElementScriptContributionId(mElement, null, dataNodeName, null, ScriptIdPostfix.SCRIPT);
    }

    /**
     * Get the referenced Uri, if exists.
     * 
     * @return the referenced Uri, if exists.
     */
    protected String getRefUri() {
        String refUri = null;
        // Only a part whose parent is a PartRef has a reference URI. A non-empty plain URI is used
        // first; otherwise a set data URI leads to the part's resolved URI; otherwise the result
        // is null.
        Element parent = mElement.getParent();
        if (parent instanceof PartRef partRef) {
            String uri = partRef.getUri();
            if (!Utils.isEmpty(uri)) {
                refUri = uri;
            } else {
                DataUri dataUriDef = partRef.getDataUri();
                if (DataUri.hasUriSet(dataUriDef)) {
                    refUri = mElement.getResolvedUri();
                }
            }

            return refUri;

        }
        return null;
    }

    @Override
    public List<ScriptContribution> getContributions() {
        List<ScriptContribution> result = new ArrayList<>();
        String refUri = getRefUri();

        // If refUri has already been processed, because the part is referenced multiple times, no additional
        // ScriptContributions are returned.
        if (refUri != null) {
            if (mContext.processedReference(refUri)) {
                return result;
            } else {
                mContext.addProcessedReference(refUri);
            }
        }

        // Top-level nodes get an empty parent path, and their own name becomes the start of the
        // dotted path for their children.
        ItemList<AbstractDataNodeDef> dataDefinition = mElement.getSerializedDataDefinition();
        for (AbstractDataNodeDef dataNodeDef : dataDefinition) {
            String name = dataNodeDef.getName();
            ScriptContribution.IScriptContributionId propertyId = getPropertyId(name);
            result.add(new DataNodeDefScriptContribution(this, dataNodeDef, propertyId, dataNodeDef.getScript(), refUri,
                ""));
            // Children of a top-level node are walked only when that node has no ref of its own;
            // processDataDefinition descends into nested nodes without this check.
            if (dataNodeDef.getRef() == null) {
                Iterable<DataNodeDef> children = dataNodeDef.getChildren();
                processDataDefinition(children, result, refUri, name);
            }
        }
        return result;
    }

    private void processDataDefinition(Iterable<DataNodeDef> iterable, List<ScriptContribution> result, String ref,
        String path) {
        for (AbstractDataNodeDef dataNodeDef : iterable) {
            String name = dataNodeDef.getName();
            // Example: parent path customer and child address give customer.address, and that
            // node's children then get customer.address.street. The id uses the new path, while
            // the contribution stores the parent path with every slash turned into a dot.
            String newPath = path.length() == 0 ? name : path + "." + name;

            result.add(new DataNodeDefScriptContribution(this, dataNodeDef, getPropertyId(newPath), dataNodeDef
                .getScript(), ref, path.replaceAll("/", ".")));
            // The recursion depth follows the nesting depth of the definition.
            processDataDefinition(dataNodeDef.getChildren(), result, ref, newPath);
        }
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        return getPropertyId("");
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.DataNode";
    }

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController,
        String jsNewContent) {

        DataNodeDefScriptContribution contr = (DataNodeDefScriptContribution)scriptContribution;
        PartDataDefsScriptContributor contributor =
            (PartDataDefsScriptContributor)scriptContribution.getContributor();
        Part part;
        if (contr.getRef() != null) {
            part = contributor.getElement();
        } else {
            part = contributor.getElement();
        }
        String parentPath = contr.getPath();
        AbstractDataNodeDef oldDataNode = contr.getDataNode();
        AbstractDataNodeDef.Builder builder;
        // The builder matches the old node's kind, so a parameter definition stays a parameter
        // definition.
        if (oldDataNode instanceof ParamDef) {
            builder = new ParamDef.Builder();
        } else {
            builder = new DataNodeDef.Builder();
        }
        // Starting from the old definition keeps every field that the edit below does not replace.
        builder.setDefinition(oldDataNode);
        // The main script is carried over unless the contribution is none of the validation, input
        // or output kinds; in that case the new content replaces it.
        String dataNodeScript = oldDataNode.getScript();
        if (scriptContribution instanceof DataNodeDefValidationfScriptContribution) {
            builder.setValidationScript(jsNewContent);
        } else if (scriptContribution instanceof DataNodeDefInputScriptContribution) {
            builder.setInputFormatScript(jsNewContent);
        } else if (scriptContribution instanceof DataNodeDefOutputScriptContribution) {
            builder.setOutputFormatScript(jsNewContent);
        } else {
            dataNodeScript = jsNewContent;
        }
        builder.setScript(dataNodeScript);
        AbstractDataNodeDef newDataNode = (AbstractDataNodeDef) builder.build();
        // The contribution is pointed at the new node before the operation runs, so a later edit
        // of the same contribution treats it as the old node.
        contr.setDataNode(newDataNode);
        // The part applies the change at the stored parent path, replacing the old node with the
        // new one.
        Operation op = part.editDataDefinition(parentPath, oldDataNode, newDataNode);
        contentDesignerController.executeOperation(op);
    }
}
