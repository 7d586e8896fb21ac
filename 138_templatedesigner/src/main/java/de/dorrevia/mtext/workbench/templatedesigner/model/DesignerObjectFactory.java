/*
 * Builds the designer object tree that mirrors a template's syntax tree, and creates syntax
 * skeletons for objects the user adds. The three-argument createDesignerObject picks a wrapper by
 * syntax type, attaches it to its parent and recurses into every syntax child. Children go under
 * the new wrapper, or under the same parent when no wrapper was made. The Class-based overload
 * first builds a new syntax element with createSyntaxElement and then runs it through the tree
 * builder with syntax handling switched on, so the new syntax is attached to the parent's syntax.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AbstractConditionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomElsSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomEndSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomForeachSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomIPEndSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomIPStartSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomIfSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomIncSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelCallSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSerialSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSetSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSwitchSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomWithSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CaseDefaultSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EnhancedConditionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ForeachSyntax;
import de.dorrevia.mtext.workbench.common.syntax.InsertionPointSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelParameters;
import de.dorrevia.mtext.workbench.common.syntax.SwitchCaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.WithSyntax;

public class DesignerObjectFactory
{
    /**
     * Default data provider name given to new serial, foreach and with atoms.
     */
    private static final String DEFAULT_DATA_PROVIDER_NAME = "Current";

    public static AbstractDesignerObject createDesignerObject(AbstractDesignerObject parent,
                    ISyntaxElement element, boolean handleSyntaxElements)
    {
        // Stays null for syntax types that get no designer object, such as the if and end atoms.
        // Their children are still walked and are attached to the nearest wrapped ancestor.
        AbstractDesignerObject result = null;
        boolean disableHandleSyntaxElements = false;
        if (element instanceof AtomUsesSyntax)
        {
            result = new UsesObject((AtomUsesSyntax) element);
        }
        else if (element instanceof AtomSerialSyntax)
        {
            result = new SerialObject((AtomSerialSyntax) element);
        }
        else if (element instanceof ForeachSyntax)
        {
            result = new LoopObject((ForeachSyntax) element);
        }
        else if (element instanceof AtomSetSyntax)
        {
            result = new SetObject((AtomSetSyntax) element);
        }
        else if (element instanceof WithSyntax)
        {
            result = new WithObject((WithSyntax) element);
        }
        else if (element instanceof InsertionPointSyntax)
        {
            result = new InsertionPointObject((InsertionPointSyntax) element);
        }
        else if (element instanceof EnhancedConditionSyntax)
        {
            result = new ConditionObject((EnhancedConditionSyntax) element);
        }
        else if (element instanceof AtomModelCallSyntax)
        {
            result = new ModelObject((AtomModelCallSyntax) element);
        }
        else if (element instanceof AtomIncSyntax)
        {
            result = new IncludeObject((AtomIncSyntax) element);
        }
        else if (element instanceof MTextDocumentSyntax)
        {
            result = new DocumentTemplateObject((MTextDocumentSyntax) element);
        }
        else if (element instanceof BlockCommandSyntax && parent instanceof ConditionObject
                  && !element.equals(((AbstractConditionSyntax) parent.getElement()).getIfBlock()))
        {
            result = new ConditionElseBlockObject((BlockCommandSyntax) element);
        }
        else if (element instanceof BlockCommandSyntax && parent instanceof ConditionObject
                  && (!((AbstractConditionSyntax) parent.getElement()).hasElseBlock() || !element
                                  .equals(((AbstractConditionSyntax) parent.getElement())
                                                  .getElseBlock())))
        {
            result = new ConditionThenBlockObject((BlockCommandSyntax) element);
            // The block is already a child of the condition syntax being walked, so no syntax is
            // added for it.
            disableHandleSyntaxElements = true;
        }
        else if (element instanceof SwitchCaseSyntax)
        {
            result = new SwitchObject((SwitchCaseSyntax) element);
        }
        else if (element instanceof CaseSyntax)
        {
            result = new CaseObject(element);
        }
        else if (element instanceof CaseDefaultSyntax)
        {
            result = new CaseDefaultObject(element);
        }
        // Uses and serial objects are attached only directly under the document template.
        // Elsewhere they are not attached, and their children go to the original parent.
        if (result != null && (!isRootChild(result) || parent instanceof DocumentTemplateObject))
        {
            result.setParent(parent, handleSyntaxElements && !disableHandleSyntaxElements, true);
            // Later children, and all their descendants, attach to the new object.
            parent = result;
        }
        // A null element (for example from createSyntaxElement with an unknown class) yields null
        // without any attaching.
        if (element != null)
        {
            for (int i = 0; i < element.getChildCount(); i++)
            {
                ISyntaxElement child = element.getChild(i);
                createDesignerObject(parent, child, handleSyntaxElements);
            }
        }
        return result;
    }

    private static boolean isRootChild(AbstractDesignerObject result)
    {
        if (result instanceof UsesObject || result instanceof SerialObject)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null when childClass is not one of the classes createSyntaxElement handles.
     */
    public static AbstractDesignerObject createDesignerObject(AbstractDesignerObject parent,
                    Class childClass)
    {
        // children of a condition, except its else block, are added to the condition's then block
        if (parent instanceof ConditionObject && !ConditionElseBlockObject.class.equals(childClass))
        {
            parent = ((ConditionObject) parent).getThenBlock();
        }

        // create the syntax element
        ISyntaxElement element = createSyntaxElement(parent.getElement(), childClass);

        // build the model and add the element to the parent
        // the parameter handleSyntaxElement is set to true - the syntax element has to be added
        // because the syntax element object was created in createSyntaxElement()
        return createDesignerObject(parent, element, true);
    }

    /**
     * Builds a detached syntax skeleton: each element has a null parent and single-line snippets
     * over the parent's source code, which is null when there is no parent. Block kinds get their
     * start atom followed by an AtomEndSyntax, in that order.
     */
    private static ISyntaxElement createSyntaxElement(ISyntaxElement parent, Class childClass)
    {
        ISyntaxElement result = null;
        ISourceCode sourceCode = parent == null ? null : parent.getSourceCode();
        if (UsesObject.class == childClass)
        {
            AtomUsesSyntax atomUsesSyntax = new AtomUsesSyntax(null, new SingleLineSourceSnippet(
                            sourceCode), "", "", VariableName.newDataProviderName(""),
                            UsesInstance.REQUIRED, null);
            atomUsesSyntax.setSourceCode(sourceCode);
            result = atomUsesSyntax;
        }
        else if (SerialObject.class == childClass)
        {
            AtomSerialSyntax atomSerialSyntax = new AtomSerialSyntax(null,
                            new SingleLineSourceSnippet(sourceCode),
                            VariableName.newDataProviderName(DEFAULT_DATA_PROVIDER_NAME), null);
            atomSerialSyntax.setSourceCode(sourceCode);
            result = atomSerialSyntax;
        }
        else if (ModelObject.class == childClass)
        {
            result = new AtomModelCallSyntax(null, new SingleLineSourceSnippet(sourceCode),
                            DocumentName.fromResourceName(""), new ModelParameters(null));
        }
        else if (IncludeObject.class == childClass)
        {
            result = new AtomIncSyntax(null, new SingleLineSourceSnippet(sourceCode), "", true);
        }
        else if (SetObject.class == childClass)
        {
            AtomSetSyntax atomSetSyntax = new AtomSetSyntax(null, new SingleLineSourceSnippet(
                            sourceCode), VariableName.newVariableName("", ""), "");
            result = atomSetSyntax;
        }
        else if (LoopObject.class == childClass)
        {
            AtomForeachSyntax atomForeachSyntax = new AtomForeachSyntax(null,
                            new SingleLineSourceSnippet(sourceCode),
                            VariableName.newDataProviderName(DEFAULT_DATA_PROVIDER_NAME), null);
            ForeachSyntax foreachSyntax = new ForeachSyntax(null, sourceCode, null);
            foreachSyntax.addChild(atomForeachSyntax);
            foreachSyntax.addChild(new AtomEndSyntax(null, new SingleLineSourceSnippet(sourceCode)));
            result = foreachSyntax;
        }
        else if (WithObject.class == childClass)
        {
            AtomWithSyntax atomWithSyntax = new AtomWithSyntax(null, new SingleLineSourceSnippet(
                            sourceCode), VariableName.newDataProviderName(DEFAULT_DATA_PROVIDER_NAME),
                            null);
            WithSyntax withSyntax = new WithSyntax(null, sourceCode, null);
            withSyntax.addChild(atomWithSyntax);
            withSyntax.addChild(new AtomEndSyntax(null, new SingleLineSourceSnippet(sourceCode)));
            result = withSyntax;
        }
        else if (InsertionPointObject.class == childClass)
        {
            AtomIPStartSyntax atomIPStartSyntax = new AtomIPStartSyntax(null,
                            new SingleLineSourceSnippet(sourceCode), null, null);
            InsertionPointSyntax ipSyntax = new InsertionPointSyntax(null, sourceCode, null);
            ipSyntax.addChild(atomIPStartSyntax);
            ipSyntax.addChild(new AtomIPEndSyntax(null, new SingleLineSourceSnippet(sourceCode)));
            result = ipSyntax;
        }
        else if (ConditionObject.class == childClass)
        {
            AtomIfSyntax atomIfSyntax = new AtomIfSyntax(null, new SingleLineSourceSnippet(
                            sourceCode), null);
            EnhancedConditionSyntax conditionSyntax = new EnhancedConditionSyntax(null, sourceCode,
                            null);
            conditionSyntax.addChild(atomIfSyntax);
            conditionSyntax.addChild(new AtomEndSyntax(null, new SingleLineSourceSnippet(
                            sourceCode)));
            result = conditionSyntax;
        }
        else if (ConditionElseBlockObject.class == childClass)
        {
            // The ELS atom is created with the condition syntax as its parent and is not kept. The
            // result is the else block read back from the condition, which is sorted afterwards. A
            // parent that is not a condition gives null.
            if (parent instanceof AbstractConditionSyntax)
            {
                new AtomElsSyntax(parent, new SingleLineSourceSnippet(sourceCode));
                result = ((AbstractConditionSyntax) parent).getElseBlock();
                ((AbstractConditionSyntax) parent).sort();
            }
        }
        else if (SwitchObject.class == childClass)
        {
            // The switch atom is passed to the constructor, so only the end atom is added here.
            AtomSwitchSyntax atomSwitchSyntax = new AtomSwitchSyntax(null,
                            new SingleLineSourceSnippet(sourceCode), null);
            SwitchCaseSyntax switchCaseSyntax = new SwitchCaseSyntax(null, sourceCode,
                            atomSwitchSyntax);
            switchCaseSyntax.addChild(new AtomEndSyntax(null, new SingleLineSourceSnippet(
                            sourceCode)));
            result = switchCaseSyntax;
        }
        else if (CaseObject.class == childClass)
        {
            // Case and default entries get no end atom.
            result = new CaseSyntax(null, sourceCode, new SingleLineSourceSnippet(sourceCode), null);
        }
        else if (CaseDefaultObject.class == childClass)
        {
            result = new CaseDefaultSyntax(null, sourceCode, new SingleLineSourceSnippet(sourceCode));
        }
        return result;
    }
}
