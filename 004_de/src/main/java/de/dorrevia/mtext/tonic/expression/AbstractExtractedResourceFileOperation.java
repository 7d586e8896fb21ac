/*
 * Turns the data nodes gathered by an ExpressionExtractor into parameter definitions and into
 * operations that rewrite the source expressions. getExtractedParamDef builds one ParamDef per
 * candidate, either referencing the node or embedding its definition, and settles whether it is
 * multiple. addUpdateExpressionOperations adds an update operation to this ComplexOperation for
 * every pair of expression info and candidate path. Both methods read the extractor's candidate
 * map, so they see the same candidates.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractExtractedResourceFileOperation extends ComplexOperation {

    /**
     * The extractor for extracting all expressions from the selected elements.
     */
    protected ExpressionExtractor mExpressionExtractor;

    public AbstractExtractedResourceFileOperation(ExpressionExtractor expressionExtractor) {
        super(false/* makeUndoable */);
        mExpressionExtractor = expressionExtractor;
    }

    /**
     * Used only to compute the base folder in effect while a parameter reference is set.
     */
    protected abstract String getProjectName();

    /**
     * Creates ParamDef's for all candidates, which were extracted from the selected expressions.
     *
     * @return a list of ParamDef's (maybe pointing to newly extracted ones)
     */
    protected List<ParamDef> getExtractedParamDef() {
        List<ParamDef> result = new ArrayList<>();
        Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidatesMap = mExpressionExtractor
                .getDataNodeDefinitionsCandidates();
        for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : dataNodeDefinitionsCandidatesMap.entrySet()) {
            AbstractDataNodeDef dataNodeDef = entry.getKey();
            String ref = dataNodeDef.getRef();
            ParamDef.Builder paramDefBuilder = ParamDef.builder();
            try {
                // Read before the branch because the alias name also feeds the for-each check
                // further down.
                String aliasName = entry.getValue().getAliasName();
                if (ref != null && !ref.isEmpty()) {

                    // When the alias name is empty according to Utils.isEmpty, the data node's
                    // name is used instead.
                    String name = Utils.isEmpty(aliasName) ? dataNodeDef.getName() : aliasName;
                    paramDefBuilder.setName(name);
                    // This base context is pushed only around setRef and popped in the finally
                    // block, so it never outlives the call, even if setRef throws. Its base folder
                    // is derived from the subclass's project name.
                    ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {

                        @Override
                        protected FolderName getBase() {
                            return FolderName.fromProjectName(AbstractExtractedResourceFileOperation.this.getProjectName());
                        }
                    });
                    try {
                        paramDefBuilder.setRef(ref);
                    } finally {
                        ContextRegistry.getInstance().pop(BaseContext.class);
                    }
                } else {
                    // A node without a ref is embedded as a definition, and no name is set in this
                    // branch.
                    paramDefBuilder.setDefinition(dataNodeDef);
                }
                boolean multiple = dataNodeDef.isMultiple();
                // A multiple node used as the for-each data definition under this alias becomes a
                // single-valued parameter.
                if (multiple && mExpressionExtractor.isForEachDataDef(dataNodeDef, aliasName)) {
                    multiple = false;
                }
                paramDefBuilder.setMultiple(multiple);
            } catch (SerializationException e) {
                // The failure is logged, not rethrown; the ParamDef is still built from whatever
                // was set before it, so every candidate yields exactly one entry.
                Logger logger = StaticLoggerFactory.getLogger(getClass());
                logger.error(e.getLocalizedMessage(), e);
            }
            result.add(paramDefBuilder.build());
        }
        return result;
    }

    /**
     * Adds UpdateExpressionOperations for all ExpressionInfo's and all DataNodeDef's.
     * Those operations will create a modified copy of the original selected Expression model element, replacing
     * the extracted expressions by the new param PartRefs.
     */
    protected void addUpdateExpressionOperations() {
        List<ExpressionInfo> expressionInfos = mExpressionExtractor.getExpressionInfos();
        Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidatesMap = mExpressionExtractor
                .getDataNodeDefinitionsCandidates();
        // Creates one operation per expression and candidate pair. For example, two expression
        // infos and three candidates add six update operations.
        for (ExpressionInfo expressionInfo : expressionInfos) {
            for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : dataNodeDefinitionsCandidatesMap.entrySet()) {
                String path = entry.getValue().getPath();
                addOperation(expressionInfo.createUpdateExpressionOperation(path));
            }
        }
    }
}
