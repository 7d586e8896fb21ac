/*
 * Extracts a list of elements into a new model file of a given part type. doExecute extracts
 * expressions from the elements, builds an empty part of the model type that carries the extracted
 * parameter definitions, and queues expression updates plus one move per element into that part.
 * It then runs these through the superclass, serialises the part and writes it as the new file,
 * keeping the stream so redo can write it again.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.expression.ExpressionExtractor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;

import java.util.List;

public class CreateNewModelFileOperation extends CreateNewExtractedResourceFileOperation {
    private Class mModelType;

    private List<Element> mElements;

    private ElementOperator mOperator;

    private Element mPart;

    public CreateNewModelFileOperation(String containerName, String fileName, Class modelType, List<Element> elements,
            ElementOperator operator, ContentDesigner designer, ExpressionExtractor expressionExtractor) {
        super(containerName, fileName, designer, expressionExtractor);
        mElements = elements;
        mModelType = modelType;
        mOperator = operator;
    }

    @Override
    protected TreePosition doExecute(Element dom) throws OperationFailedException {
        // Extraction runs first so that getExtractedParamDef has the definitions that createPart
        // copies into the new part.
        mExpressionExtractor.extract(mElements);
        mPart = createPart(mModelType);
        addUpdateExpressionOperations();
        for (Element element : mElements) {
            addOperation(mOperator.moveElementToDom(element, mPart));
        }

        // The part is serialised only after this call, so the stream captures mPart after the
        // queued operations have run.
        TreePosition result = super.doExecute(dom);
        mResourceContent = ContentDesignerDOMUtils.elementToStream(mPart);
        createFile(mResourceContent);
        return result;
    }

    /**
     * The builder for modelType is cast to Part.Builder, so modelType has to be a part type. Each
     * extracted parameter definition becomes a data definition of the new part.
     */
    private Element createPart(Class modelType) {
        @SuppressWarnings("unchecked")
        Part.Builder builder = (Part.Builder) ContentDesignerDOMUtils.createElementBuilder(modelType);
        for (ParamDef paramDef : getExtractedParamDef()) {
            builder.addDataDefinition(paramDef);
        }
        return (Part) builder.build();
    }

}
