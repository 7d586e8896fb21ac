/*
 * Walks the DOM part instance by part instance and, outside design mode, runs each part's
 * validation script against that instance's data. Part selectors are also handed to the
 * PartSelectorValidator shared through the ContextRegistry. The constructor clears that validator
 * before any visit takes place.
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

public class ValidationVisitor extends DOMVisitorAdapter
{
    public ValidationVisitor()
    {
        // init must follow the base constructor so the shared validator is reset before the
        // visitor is used.
        super(true, new PartInstancePath());
        init();
    }

    private void init()
    {
        PartSelectorValidator validator = ContextRegistry.getInstance().get(PartSelectorValidator.class);
        if(validator != null)
        {
            validator.clear();
        }
    }

    /**
     * Looks up the document name for a part through the registered DocumentNameContext, which must
     * be a DocumentNameContextDOM. Returns null when no context is registered.
     */
    public DocumentName getScriptResourceName(AbstractPart part)
    {
        DocumentNameContextDOM ctx = (DocumentNameContextDOM)ContextRegistry.getInstance().get(DocumentNameContext.class);
        DocumentName docName = null;
        if(ctx != null)
        {
            docName = ctx.getDocumentName(part);
        }
        return docName;
    }

    /**
     * The script ID is built from the part and the validation postfix. The expression context is
     * filled from this instance's data container before the script runs as a void expression, so
     * any return value is discarded. A selector part is then validated whether or not it has a
     * script, and traversal always continues.
     */
    @Override
    protected DOMVisitorResult partInstanceStart(DOMVisitor visitor, AbstractPartInstance partInstance, Map userData)
            throws DOMVisitorException
    {
        AbstractPart part = partInstance.getPart();
        String validationScript = part.getValidation();
        if(validationScript != null && !Root.getDesignMode())
        {
            ExpressionContext ctx = new ExpressionContext();
            String scriptID = AbstractElement.generateScriptID(part, "", "", ScriptIdPostfix.VALIDATION);
            ctx.setScriptID(scriptID);
            partInstance.getDataContainer().fillExpressionContext(ctx, partInstance.getPart());
            ExpressionUtil.execute(new Expression(validationScript, void.class), ctx, null);
        }
        if(part instanceof PartSelector)
        {
            validatePartSelectorInstance((PartSelector)part, partInstance);
        }
        return DOMVisitorResult.CONTINUE;
    }

    private void validatePartSelectorInstance(PartSelector partSelector, AbstractPartInstance partSelectorInstance)
    {
        // Skipped when no validator is registered. The visitor's current instance is passed along
        // with the selector's own instance.
        PartSelectorValidator validator = ContextRegistry.getInstance().get(PartSelectorValidator.class);
        if(validator != null)
        {
            validator.validate(partSelector, partSelectorInstance, getCurrentInstance());
        }
    }
}
