/*
 * Holds a model reference and its parameters as one editable element of an M-Text source, renders
 * them back into a line of text, and exposes them as two named properties. Each setter compares
 * the new value with the stored one. Only on a real change does it store the value, call
 * modified() and updateSnippet(true), and fire a property change event named after the property.
 * getPropertyValue and setPropertyValue route by name into the same getters and setters, so a
 * generic edit follows the same change path as a direct call.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * AtomMTextSyntax instance that encapsulates the model call, i.e. the
 * model name and the parameters.
 */
public final class AtomModelCallSyntax extends AtomMTextSyntax {

    /** Model name */
    private DocumentName mModelName;

    /** Parameters */
    private ModelParameters mParameters;

    /**
     * Creates the AtomModelCallSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     * @param modelName Model name
     * @param parameters Parameters
     */
    public AtomModelCallSyntax(ISyntaxElement parent,
                               ISourceSnippet snippet,
                               DocumentName modelName,
                               ModelParameters parameters) {
        // The element is registered under MTextCommand.UNKNOWN with a tag made from the class name
        // plus a uniqueTagIdent() suffix. The fields are then assigned directly, so construction
        // neither calls modified() nor fires events.
        super(parent, snippet, MTextCommand.UNKNOWN, "AtomModelCallSyntax" + uniqueTagIdent());

        mModelName  = modelName;
        mParameters = parameters;
    }

    /**
     * Returns the M-Text line that represents this syntax element.
     * 
     * @return M-Text line for this syntax element
     */
    String generateLine() {
        // An empty element yields null rather than a line.
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        // The model reference comes first and the parameters' string form is appended right after
        // it, with no separator added here.
        result.append(mModelName.toReference(true, false));
        result.append(mParameters.toString());

        return result.toString();
    }

    public DocumentName getModelName() {
        return mModelName;
    }

    public boolean isModelNameChanged(DocumentName modelName) {
        // Null-aware comparison: null against null counts as unchanged, null against a value
        // counts as changed, and otherwise equals() on the stored name decides.
        if ((mModelName == null && modelName != null) ||
            (mModelName != null && !mModelName.equals(modelName))) {
            return true;
        }
        return false;
    }

    public void setModelName(DocumentName modelName) {
        if (isModelNameChanged(modelName)) {
            // The field is stored before modified(), updateSnippet(true) and the event run, so
            // each of them sees the new name; an equal value skips all three.
            mModelName = modelName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_MODEL_NAME);
        }
    }

    public ModelParameters getParameters() {
        return mParameters;
    }

    public boolean isParametersChanged(ModelParameters parameters) {
        if ((mParameters == null && parameters != null) ||
            (mParameters != null && !mParameters.equals(parameters))) {
            return true;
        }
        return false;
    }

    public void setParameters(ModelParameters parameters) {
        if (isParametersChanged(parameters)) {
            mParameters = parameters;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_PARAMETERS);
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(final String propertyName) {

        if (PROPERTY_MODEL_NAME.equals(propertyName)) {
            return toObject(getModelName());
        }

        if (PROPERTY_PARAMETERS.equals(propertyName)) {
            return toObject(getParameters());
        }

        return null;
    }

    public void setPropertyValue(final String propertyName, final Object value) {

        // Names are tested with separate ifs, and since the constants differ at most one branch
        // runs. An unknown name does nothing, and a value of the wrong class fails the cast with a
        // ClassCastException.
        if (PROPERTY_MODEL_NAME.equals(propertyName)) {
            setModelName((DocumentName)value);
        }

        if (PROPERTY_PARAMETERS.equals(propertyName)) {
            setParameters((ModelParameters)value);
        }
    }

    // Property constants
    private static final String PROPERTY_MODEL_NAME = "modelName";
    private static final String PROPERTY_PARAMETERS = "parameters";

    // Static property information
    private static final String[] PROPERTY_NAMES = { PROPERTY_MODEL_NAME,
                                                    PROPERTY_PARAMETERS };

    /**
     * Both entries are null; entry i here, in PROPERTY_NAMES and in PROPERTY_CLASSES describes the
     * same property.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];

    private static final Class[] PROPERTY_CLASSES = { DocumentName.class,
                                                      ModelParameters.class };

    public String[] getPropertyNames() {
        // Returns the static array itself, shared by every instance, not a copy.
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
