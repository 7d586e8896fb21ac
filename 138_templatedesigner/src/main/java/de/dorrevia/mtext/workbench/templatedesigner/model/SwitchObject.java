package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.SwitchCondition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AbstractCaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSwitchSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.SwitchCaseSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import java.io.IOException;

/**
 * Designer object for a switch. The element must be a SwitchCaseSyntax, because every accessor
 * casts to it even though the constructor accepts any syntax element.
 */
public class SwitchObject extends AbstractDesignerObject {

    /**
     * Command prefix of a switch statement
     */
    public static final String SWITCH_COMMAND = ".SWITCH ";

    /**
     * Document name used when parsing a copied condition
     */
    public static final String DUMMY_DOCUMENT_NAME = "dummy";

    /**
     * Creates an object on the specified syntax element
     *
     * @param element the switch syntax element used by this object
     */
    public SwitchObject(ISyntaxElement element) {
        super(element);
    }

    /**
     * Returns the first source line of the switch element
     *
     * @return The source line, or null if there are no lines
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {
        ISourceCodeLine[] lines = ((SwitchCaseSyntax) getElement()).getLines();
        if (lines != null) {
            return lines[0];
        }
        return null;
    }

    /**
     * Copies the condition of the given object into this one
     *
     * @param source The source of the model object
     */
    @Override
    public void copyFrom(AbstractDesignerObject source) {
        // The condition is copied by parsing its source text again as the single line ".SWITCH
        // <condition>". The target therefore gets a condition built from text and does not share
        // the source's object.
        if (source instanceof SwitchObject) {
            String condition = ((SwitchObject) source).getConditionSource();
            SourceCode sc = new SourceCode();
            sc.add(SWITCH_COMMAND + condition, this);

            // An empty condition clears the target's condition without parsing.
            if (StringUtilities.isEmpty(condition)) {
                setCondition(null);
                return;
            }

            MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
            try {
                // creating a valid syntax tree
                DocumentName documentName = new DocumentName(DUMMY_DOCUMENT_NAME);
                MTextDocumentSyntax syntaxTree = syntaxFactory.buildSyntaxTree(documentName, sc);

                // If the parse yields anything other than one switch element, the target's
                // condition is left unchanged.
                if (syntaxTree.getChildCount() == 1
                        // the tree only holds a switch element if the condition could be parsed
                        && syntaxTree.getChild(0) instanceof SwitchCaseSyntax) {
                    AtomSwitchSyntax atomSwitchSyntax = ((SwitchCaseSyntax) syntaxTree.getChild(0)).getSwitch();
                    setCondition(atomSwitchSyntax.getCondition());
                }
            } catch (IOException e) {
                CommonPlugin.logError(ConditionObject.class, "Error reading condition syntax element from source", e);
            } catch (RuntimeException e) {
                CommonPlugin.logError(ConditionObject.class, "Error reading condition syntax element from source", e);
            }
        }
    }

    /**
     * Generates the description which is shown as the view element in the graphical representation
     * of the syntax element.
     *
     * @return the description
     */
    @Override
    public String generateDescription() {
        return Messages.format("SwitchObjectDescription", getConditionSource());
    }

    /**
     * Returns the original source of the switch condition
     *
     * @return The requested value
     */
    public String getConditionSource() {
        // Only the first switch atom among the children is read. If there is none, or it has no
        // condition, the result is "".
        String condition = null;

        int childCount = ((SwitchCaseSyntax) getElement()).getChildCount();

        for (int index = 0; index < childCount; index++) {
            ISyntaxElement child = ((SwitchCaseSyntax) getElement()).getChild(index);

            if (child instanceof AtomSwitchSyntax) {
                AtomSwitchSyntax atomSwitchSyntax = (AtomSwitchSyntax) child;
                SwitchCondition switchCondition = atomSwitchSyntax.getCondition();

                if (switchCondition != null) {
                    condition = switchCondition.getOriginalCondition();
                }

                break;
            }
        }

        return condition == null ? "" : condition;
    }

    /**
     * Sets the condition of the switch statement
     *
     * @param condition The condition
     */
    public void setCondition(SwitchCondition condition) {
        int childCount = ((SwitchCaseSyntax) getElement()).getChildCount();

        // Only the first switch atom is updated; without one, nothing changes.
        for (int index = 0; index < childCount; index++) {
            ISyntaxElement child = ((SwitchCaseSyntax) getElement()).getChild(index);

            if (child instanceof AtomSwitchSyntax) {
                AtomSwitchSyntax atomSwitchSyntax = (AtomSwitchSyntax) child;
                atomSwitchSyntax.setCondition(condition);
                break;
            }
        }
    }

    /**
     * Adds a child to this object
     *
     * @param child the child to be added
     */
    @Override
    public void addChildElement(ISyntaxElement child) {
        SwitchCaseSyntax switchCaseSyntax = (SwitchCaseSyntax) getElement();

        if (switchCaseSyntax != null && child != null) {
            switchCaseSyntax.addChild(child);

            switchCaseSyntax.fullUpdate();

            CaseDefaultObject caseDefaultObject = getCaseDefaultObject();

            // The last designer child is taken as the object for the newly added case, so this
            // relies on new children being appended at the end.
            int childrenCount = getChildren().size();

            // Keeps the default case last, both among the designer children and in the source.
            // When a default exists, the added child must be an AbstractCaseSyntax because of the
            // cast below.
            if (caseDefaultObject != null && childrenCount > 0) {
                AbstractDesignerObject newOne = (AbstractDesignerObject) getChildren().get(childrenCount - 1);

                // keep the default case last
                moveChildBefore(newOne, caseDefaultObject);

                // move source
                moveSourceCodeBefore(((AbstractCaseSyntax) child).getCaseSyntax(),
                        ((AbstractCaseSyntax) caseDefaultObject.getElement()).getCaseSyntax());
            }
        }
    }

    /**
     * Returns the default case of this switch
     *
     * @return The default case, or null if there is none
     */
    private CaseDefaultObject getCaseDefaultObject() {
        // Returns the first default case found.
        for (Object abstractDesignerObject : getChildren()) {
            if (abstractDesignerObject instanceof CaseDefaultObject) {
                return (CaseDefaultObject) abstractDesignerObject;
            }
        }

        return null;
    }
}
