/*
 * Builds a part-reference element that points to an extracted model and passes it the data nodes
 * that an ExpressionExtractor gathered. The constructor picks a reference builder from the model's
 * part class. createElementToInsert then fills that builder, turning each extracted candidate into
 * a Param. It sets the URI supplied by the subclass and builds the element. While params are
 * created, it keeps the parent's contexts and a ParentContext pushed on the ContextRegistry and
 * pops them in reverse order.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartRefContextHelper;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;
import java.util.Map;

public abstract class AbstractExtractModelOperation extends ComplexOperation {

    public static final String NAME = "ExtractModelOperation.Name";

    /**
     * The list of input elements
     */
    protected List<Element> mElements;

    /**
     * The operator responsible for identifying the DataNodes of interest.
     */
    protected ElementOperator mOperator;

    /**
     * The element into which the expression will be inserted.
     */
    protected AbstractElement mParent;

    /**
     * The extractor for extracting all expressions from the selected elements.
     */
    protected ExpressionExtractor mExpressionExtractor;

    protected int mFirstElementIndex;

    private PartRef.Builder mPartRefBuilder;

    public AbstractExtractModelOperation(List<Element> elements, AbstractElement parent, ElementOperator elementOperator, Class type) {
        super(false/* makeUndoable */);
        mElements = elements;
        mParent = parent;
        mOperator = elementOperator;
        mExpressionExtractor = new ExpressionExtractor();
        // The builder is chosen once here, so the type given at construction fixes which kind of
        // reference this operation produces. A null builder makes createElementToInsert return
        // null.
        mPartRefBuilder = getBuilder(type);
    }

    public AbstractExtractModelOperation(List<Element> elements, AbstractElement parent, ElementOperator elementOperator, Class type,
            ExpressionExtractor extractor) {
        super(false/* makeUndoable */);
        mElements = elements;
        mParent = parent;
        mOperator = elementOperator;
        // Unlike the other constructor, this one uses the caller's extractor, so candidates
        // collected there feed createElementToInsert.
        mExpressionExtractor = extractor;
        mPartRefBuilder = getBuilder(type);
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Returns null when the model type matched no builder; otherwise returns the instance the
     * builder is assembling, even before build() is called.
     */
    public PartRef getPartRefBuilderInstance() {
        return mPartRefBuilder != null ? (PartRef) mPartRefBuilder.getBuiltInstance() : null;
    }

    protected abstract String getModelUri();

    protected AbstractElement createElementToInsert() throws OperationFailedException {
        if (mPartRefBuilder != null) {
            // The contexts pushed for the parent must be popped in the outer finally, so they are
            // removed even when creating a Param throws.
            List<Class<? extends Context>> contexts = PartRefContextHelper.pushContexts(mParent);
            try {
                // Makes the reference under construction the ParentContext while the params are
                // created. It is popped before the parent contexts, the reverse of the order in
                // which they were pushed.
                ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(mPartRefBuilder.getBuiltInstance()));
                try {
                    Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidatesMap = mExpressionExtractor
                            .getDataNodeDefinitionsCandidates();
                    DefaultItemList<Param> paramItemList = new DefaultItemList<>();
                    for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : dataNodeDefinitionsCandidatesMap.entrySet()) {
                        AbstractDataNodeDef candidate = entry.getKey();
                        CandidateParamAttributes candidateParamAttributes = entry.getValue();
                        // Each candidate path gets a leading dollar sign, so a path "p" becomes
                        // "$p".
                        String candidatePath = '$' + candidateParamAttributes.getPath();
                        try {
                            // An empty alias falls back to the data node's own name; otherwise the
                            // alias name becomes the parameter name.
                            paramItemList
                                    .add(candidateParamAttributes.getAlias().isEmpty() ? Param.newParam(candidate.getName(), candidatePath)
                                            : Param.newParam(candidateParamAttributes.getAliasName(), candidatePath));
                        } catch (SerializationException e) {
                            // A serialization failure on any candidate aborts the whole element
                            // creation as an OperationFailedException, keeping the original as its
                            // cause.
                            throw new OperationFailedException(e.getMessage(), e);
                        }
                    }
                    // With no candidates, params are left unset on the builder rather than set to
                    // an empty list.
                    if (!paramItemList.isEmpty()) {
                        mPartRefBuilder.setParams(paramItemList);
                    }
                    mPartRefBuilder.setUri(getModelUri());
                } finally {
                    ContextRegistry.getInstance().pop(ParentContext.class);
                }
            } finally {
                PartRefContextHelper.popContexts(contexts);
            }
            // build() runs only after both context levels have been popped.
            return (AbstractElement) mPartRefBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Matches by exact class equality, so a subclass of one of these part types, or any other
     * type, yields null.
     */
    private static PartRef.Builder getBuilder(Class modelType) {
        if (modelType.equals(ContainerPart.class)) {
            return ContainerPartRef.builder(null/*parent*/);
        }
        if (modelType.equals(SectionPart.class)) {
            return SectionPartRef.builder(null/*parent*/);
        }
        if (modelType.equals(DocumentPart.class)) {
            return DocumentPartRef.builder(null/*parent*/);
        }
        if (modelType.equals(ParPart.class)) {
            return ParPartRef.builder(null/*parent*/);
        }
        if (modelType.equals(TablePart.class)) {
            return TablePartRef.builder(null/*parent*/);
        }
        if (modelType.equals(RowPart.class)) {
            return RowPartRef.builder(null/*parent*/);
        }
        return null;
    }

    @Override
    public boolean isInstantiationRequired() {
        return true;
    }
}
