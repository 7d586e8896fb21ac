package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomBaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.WithAliases;

import java.util.List;

/**
 * Designer object for a USES element that declares a data provider from a data model file. It has
 * no children and cannot be moved by the user; its source position follows the other providers.
 */
public class UsesObject extends AbstractDesignerObject {

    /**
     * Creates an object on the specified syntax element.
     *
     * @param element the uses syntax element used by this object
     */
    public UsesObject(AtomUsesSyntax element) {
        super(element);
    }

    /**
     * Generates the description which is shown as the view element in the graphical
     * representation of the syntax element.
     *
     * @return the description
     */
    @Override
    public String generateDescription() {
        return "";
    }

    /**
     * Returns the data model file
     *
     * @return The data model file
     */
    public String getDataModelFile() {
        String modelResourceName = ((AtomUsesSyntax) getElement()).getModelResourceName();
        return modelResourceName == null ? "" : modelResourceName;
    }

    /**
     * Returns the kind of uses
     *
     * @return The kind of uses
     */
    public UsesInstance getKind() {
        return ((AtomUsesSyntax) getElement()).getKind();
    }

    /**
     * Returns the alias used by the uses provider
     *
     * @return The alias used by the uses provider
     */
    public String getAlias() {
        // A missing provider is shown as "".
        VariableName provider = ((AtomUsesSyntax) getElement()).getProvider();
        return provider == null ? "" : provider.toViewString();
    }

    /**
     * Returns the path within the data model document which is used by the provider
     *
     * @return The path within the data model document
     */
    public String getDataModelElement() {
        String modelPath = ((AtomUsesSyntax) getElement()).getModelPath();
        return modelPath == null ? "" : modelPath;
    }

    /**
     * Sets the data model file
     *
     * @param value The data model file
     */
    public void setDataModelFile(String value) {
        ((AtomUsesSyntax) getElement()).setModelResourceName(value);
    }

    /**
     * Sets the alias used by the uses provider
     *
     * @param value The alias used by the uses provider
     */
    public void setAlias(String value) {
        // An empty value still creates a provider name here; it is never turned into null.
        VariableName provider = VariableName.newDataProviderName(value);
        ((AtomUsesSyntax) getElement()).setProvider(provider);
    }

    /**
     * Sets the path within the data model document which is used by the provider
     *
     * @param value The path within the data model document
     */
    public void setDataModelPath(String value) {
        ((AtomUsesSyntax) getElement()).setModelPath(value);
    }

    /**
     * Returns the settings defined within WITH clause
     *
     * @return The settings defined within WITH clause
     */
    public WithAliases getWithAliases() {
        return ((AtomUsesSyntax) getElement()).getAliases();
    }

    /**
     * Sets the settings to be used to create a WITH clause for this USES element
     *
     * @param aliases The settings to be used to create a WITH clause for this USES element
     */
    public void setWithAliases(WithAliases aliases) {
        ((AtomUsesSyntax) getElement()).setAliases(aliases);
    }

    /**
     * Returns whether this object can have child elements (always false for uses)
     */
    @Override
    public boolean canHaveChildren() {
        return false;
    }

    /**
     * Returns whether this object can be moved down (always false for uses)
     */
    @Override
    public boolean canMoveDown() {
        return false;
    }

    /**
     * Returns whether this object can be moved up (always false for uses)
     */
    @Override
    public boolean canMoveUp() {
        return false;
    }

    /**
     * Moves the element to its position in the source code.
     */
    @Override
    public void updateSourceCodePosition() {
        // The parent must be a DocumentTemplateObject, otherwise this cast throws.
        DocumentTemplateObject parent = (DocumentTemplateObject) getParent();

        if (parent != null) {
            List<UsesObject> dataProviders = parent.getDataProviders();

            /* If the document contains other data provider objects, move it after the previous provider */
            if (dataProviders.size() > 1) {
                // Using size() - 2 assumes this object is the last entry of the provider list, so
                // it is placed directly after the provider before it.
                parent.moveSourceCodeAfter(getElement(), dataProviders.get(dataProviders.size() - 2).getElement());
            }

            /* If not, move it before the first other element which is neither a base nor a .DSC element */
            else {
                ISyntaxElement parentElement = parent.getElement();
                if (parentElement != null) {
                    for (int i = 0; i < parentElement.getChildCount(); i++) {
                        // Base and .DSC elements and this element itself are skipped by exact
                        // class comparison. If no other element exists, the source stays where it
                        // is.
                        ISyntaxElement child = parentElement.getChild(i);
                        if (child.getClass() != AtomBaseSyntax.class
                                && child.getClass() != AtomDscSyntax.class
                                && !child.equals(getElement())) {
                            parent.moveSourceCodeBefore(getElement(), child);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first source line of the uses element
     *
     * @return The source line, or null if there is no element
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {

        AtomUsesSyntax usesSyntax = (AtomUsesSyntax) getElement();
        if (usesSyntax != null) {
            ISourceSnippet snippet = usesSyntax.getSnippet();
            return snippet.get(usesSyntax.getTag());
        }
        return null;
    }

    /**
     * Sets the kind of uses
     *
     * @param kind The kind of uses
     */
    public void setKind(UsesInstance kind) {
        ((AtomUsesSyntax) getElement()).setKind(kind);
    }

    /**
     * Does nothing; nothing is copied for this object.
     *
     * @param source The source of the model object
     */
    @Override
    public void copyFrom(AbstractDesignerObject source) {
    }
}
