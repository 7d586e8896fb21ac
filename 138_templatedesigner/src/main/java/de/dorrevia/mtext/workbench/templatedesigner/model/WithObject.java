package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomWithSyntax;
import de.dorrevia.mtext.workbench.common.syntax.WithSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

/**
 * Designer object for a WITH block. Alias and provider are read from and written to the inner with
 * atom returned by getWithSyntax, not the wrapping element.
 */
public class WithObject extends AbstractDataProviderDesignerObject {

    /**
     * Creates an object on the specified syntax element.
     *
     * @param element the with syntax element used by this object
     */
    public WithObject(WithSyntax element) {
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
        return Messages.format("WithObjectDescription", getDataProvider());
    }

    /**
     * Returns the alias name.
     *
     * @return the alias name
     */
    @Override
    public String getAlias() {
        VariableName loopVariable = ((WithSyntax) getElement()).getWithSyntax().getLoopVariable();
        // Returns the plain name of the loop variable, or "" when there is none; an empty value
        // passed to setAlias clears it.
        return loopVariable == null ? "" : loopVariable.getName();
    }

    /**
     * Sets the alias name.
     *
     * @param value the alias name
     */
    @Override
    public void setAlias(String value) {
        ((WithSyntax) getElement()).getWithSyntax()
                .setLoopVariable(StringUtilities.isEmpty(value) ? null : VariableName.newDataProviderName(value));
    }

    /**
     * Returns the data provider
     *
     * @return The data provider
     */
    @Override
    public String getDataProvider() {
        VariableName provider = ((WithSyntax) getElement()).getWithSyntax().getProvider();
        // A missing provider is shown as "".
        return provider == null ? "" : provider.getName();
    }

    /**
     * Sets the data provider
     *
     * @param value The data provider
     */
    @Override
    public void setDataProvider(String value) {
        ((WithSyntax) getElement()).getWithSyntax().setProvider(VariableName.newDataProviderName(value));
    }

    /**
     * Returns the first source line of the with element
     *
     * @return The source line, or null if there is no with element
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {

        // The starting line is taken from the inner with atom, and null is returned when there is
        // no such atom.
        AtomWithSyntax withSyntax = ((WithSyntax) getElement()).getWithSyntax();
        if (withSyntax != null) {
            ISourceSnippet snippet = withSyntax.getSnippet();
            return snippet.get(withSyntax.getTag());
        }
        return null;
    }
}
