package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomSetSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

/**
 * Designer object for a set element that assigns an expression to a variable. It has no children.
 */
public class SetObject extends AbstractDesignerObject {

    /**
     * Creates an object on the specified syntax element.
     *
     * @param element the set syntax element used by this object
     */
    public SetObject(AtomSetSyntax element) {
        super(element);
    }

    /**
     * Generates the description which is shown as the view element in the graphical representation
     * of the syntax element.
     *
     * @return the description
     */
    @Override
    public String generateDescription() {
        // An unset variable or expression appears as "" in the description.
        return Messages.format("SetObjectDescription", getVariable(), getExpression());
    }

    /**
     * Returns the name of the variable to set
     *
     * @return The name of the variable to set
     */
    public String getVariable() {
        // Returns only the name part of the variable name, or "" when none is set.
        VariableName variableName = ((AtomSetSyntax) getElement()).getVariableName();
        return variableName == null ? "" : variableName.getName();
    }

    /**
     * Sets the name of the variable to set
     *
     * @param value The name of the variable to set
     */
    public void setVariable(String value) {
        ((AtomSetSyntax) getElement()).setVariableName(VariableName.newVariableName(value, ""));
    }

    /**
     * Returns the expression to be used to initialize the variable
     *
     * @return The expression
     */
    public String getExpression() {
        String expression = ((AtomSetSyntax) getElement()).getExpression();
        return expression == null ? "" : expression;
    }

    /**
     * Sets the expression to be used to initialize the variable
     *
     * @param value The expression
     */
    public void setExpression(String value) {
        ((AtomSetSyntax) getElement()).setExpression(value);
    }

    /**
     * Returns whether this object can have child elements (always false for set)
     */
    @Override
    public boolean canHaveChildren() {
        return false;
    }

    /**
     * Returns the first source line of the set element
     *
     * @return The source line, or null if there is no element
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {
        AtomSetSyntax setSyntax = (AtomSetSyntax) getElement();
        if (setSyntax != null) {
            ISourceSnippet snippet = setSyntax.getSnippet();
            return snippet.get(setSyntax.getTag());
        }
        return null;
    }

    /**
     * Copies the values of the given object into this one
     *
     * @param source The source of the model object
     */
    @Override
    public void copyFrom(AbstractDesignerObject source) {
        // The variable is rebuilt from its name alone, using an empty second argument, so only the
        // name carries over from the source.
        if (source instanceof SetObject) {
            setVariable(((SetObject) source).getVariable());
            setExpression(((SetObject) source).getExpression());
        }
    }
}
