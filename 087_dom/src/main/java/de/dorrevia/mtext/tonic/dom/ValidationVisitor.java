/*
 * A DOM visitor that validates each part instance as it is entered. When the part defines a
 * validation expression and the DOM is not in design mode, it runs that expression with a context
 * filled from the instance's data container. Part selector instances are then handed, with the
 * visitor's current instance, to a PartSelectorValidator taken from ContextRegistry. The
 * constructor clears that validator first, so each run starts empty.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorValidator;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Map;

public class ValidationVisitor extends DOMVisitorAdapter {

    public ValidationVisitor() {
        // Passes a PartInstancePath so the visitor can track which instance is current;
        // validatePartSelectorInstance reads it through getCurrentInstance.
        super(true, new PartInstancePath());
        init();
    }

    // ----------------------------------------------------- INIT -------------------------------------------------------
    private void init() {
        // Resets the validator shared through ContextRegistry before this traversal; if none is
        // registered, selector validation is skipped later as well.
        PartSelectorValidator validator = ContextRegistry.getInstance().get(PartSelectorValidator.class);
        if (validator != null) {
            validator.clear();
        }
    }

    public DocumentName getScriptResourceName(AbstractPart abstractPart) {
        DocumentName docName = null;
        // The registered DocumentNameContext is cast to DocumentNameContextDOM, so another
        // implementation would throw ClassCastException. Null is returned when no context is
        // registered.
        DocumentNameContextDOM documentResourceContext = (DocumentNameContextDOM) ContextRegistry.getInstance().get(DocumentNameContext.class);
        if (documentResourceContext != null) {
            docName = documentResourceContext.getDocumentName(abstractPart);
        }
        return docName;
    }

    // ----------------------------------------------------- PARTINSTANCE START -------------------------------------------------------
    @Override
    protected DOMVisitorResult partInstanceStart(DOMVisitor visitor, AbstractPartInstance element, Map userData) throws DOMVisitorException {
        AbstractPart part = element.getPart();
        String validationDef = part.getValidation();

        // Parts without a validation are skipped, and so is every expression while Root reports
        // design mode.
        if (validationDef != null && !Root.getDesignMode()) {
            ExpressionContext expressionContext = new ExpressionContext();
            // The script ID is derived from the part with empty strings for the other two
            // arguments and the VALIDATION postfix.
            String code = AbstractElement.generateScriptID(part, "", "", ScriptIdPostfix.VALIDATION);
            expressionContext.setScriptID(code);
            element.getDataContainer().fillExpressionContext(expressionContext, element.getPart());
            // Runs for its effects only: the result type is void and nothing is read back.
            Expression expression = new Expression(validationDef, void.class);
            ExpressionUtil.execute(expression, expressionContext, null);
        }

        // for partSelector, we add it in the validator (after validation if any)
        if (part instanceof PartSelector) {
            validatePartSelectorInstance((PartSelector) part, element);
        }

        return DOMVisitorResult.CONTINUE;
    }

    private void validatePartSelectorInstance(PartSelector partSelector, AbstractPartInstance partSelectorInstance) {
        PartSelectorValidator validator = ContextRegistry.getInstance().get(PartSelectorValidator.class);
        if (validator != null) {
            // The current instance comes from the visitor's PartInstancePath, in addition to the
            // selector's part and its instance.
            validator.validate(partSelector, partSelectorInstance, getCurrentInstance());
        }
    }
}
