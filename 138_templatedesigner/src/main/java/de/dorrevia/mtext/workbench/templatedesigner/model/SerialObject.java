package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomBaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSerialSyntax;

import java.util.List;

/**
 * Designer object for a serial element. It has no children and cannot be moved up or down by the
 * user; its source position is derived from the data providers of the document.
 */
public class SerialObject extends AbstractDesignerObject {

    /**
     * Creates an object on the specified syntax element.
     *
     * @param element the serial syntax element used by this object
     */
    public SerialObject(AtomSerialSyntax element) {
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
        return "";
    }

    /**
     * Returns the alias name
     *
     * @return The alias name
     */
    public String getAlias() {
        // A missing loop variable is shown as "", and setAlias turns "" back into no loop
        // variable.
        VariableName loopVariable = ((AtomSerialSyntax) getElement()).getLoopVariable();
        return loopVariable == null ? "" : loopVariable.toViewString();
    }

    /**
     * Sets the alias name
     *
     * @param value The alias name
     */
    public void setAlias(String value) {
        ((AtomSerialSyntax) getElement())
                .setLoopVariable(StringUtilities.isEmpty(value) ? null : VariableName.newDataProviderName(value));
    }

    /**
     * Returns the data provider
     *
     * @return The data provider
     */
    public String getDataProvider() {
        VariableName provider = ((AtomSerialSyntax) getElement()).getProvider();
        return provider == null ? "" : provider.getName();
    }

    /**
     * Sets the data provider
     *
     * @param value The data provider
     */
    public void setDataProvider(String value) {
        ((AtomSerialSyntax) getElement()).setProvider(VariableName.newDataProviderName(value));
    }

    /**
     * Returns whether this object can have child elements (always false for serial)
     */
    @Override
    public boolean canHaveChildren() {
        return false;
    }

    /**
     * Returns whether this object can be moved down (always false for serial)
     */
    @Override
    public boolean canMoveDown() {
        return false;
    }

    /**
     * Returns whether this object can be moved up (always false for serial)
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

            /* If the document contains data provider objects, move it after the last provider */
            if (dataProviders.size() > 0) {
                // Placing the serial after the last provider puts it behind all USES elements.
                parent.moveSourceCodeAfter(getElement(), dataProviders.get(dataProviders.size() - 1).getElement());
            }

            /* If not, move it before the first other element which is neither a base nor a .DSC element */
            else {
                ISyntaxElement parentElement = parent.getElement();

                if (parentElement != null) {
                    // Base and .DSC elements and the serial itself are skipped by exact class, so
                    // subclasses of those classes count as other elements. If no other element
                    // exists, the source is not moved.
                    for (int i = 0; i < parentElement.getChildCount(); i++) {
                        ISyntaxElement child = parentElement.getChild(i);

                        if (child.getClass() != AtomBaseSyntax.class && child.getClass() != AtomDscSyntax.class
                                && !child.equals(getElement())) {
                            parent.moveSourceCodeBefore(getElement(), child);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first source line of the serial element
     *
     * @return The source line, or null if there is no element
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {

        AtomSerialSyntax serialSyntax = (AtomSerialSyntax) getElement();
        if (serialSyntax != null) {
            ISourceSnippet snippet = serialSyntax.getSnippet();
            return snippet.get(serialSyntax.getTag());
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
        // An empty alias from the source becomes no loop variable in the target.
        if (source instanceof SerialObject) {
            setAlias(((SerialObject) source).getAlias());
            setDataProvider(((SerialObject) source).getDataProvider());
        }
    }
}
