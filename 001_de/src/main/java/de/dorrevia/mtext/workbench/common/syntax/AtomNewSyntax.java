package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * .NEW tag syntax element.
 */
public final class AtomNewSyntax extends AtomMTextSyntax {

    /**
     * Constructor with parent, source snippet and tag properties.
     */
    public AtomNewSyntax(ISyntaxElement parent, ISourceSnippet snippet, String modelName, boolean clearParameters,
            boolean noMetadataUpdate, CommandNewInsertPositionOption insertPositionOption) {
        // Each .NEW element gets its own identifier by adding uniqueTagIdent() to the class name.
        // .NGT, by contrast, uses a fixed identifier.
        super(parent, snippet, MTextCommand.NEW, "AtomNewSyntax" + uniqueTagIdent());

        mModelName = modelName;
        mClearParameters = clearParameters;
        mNoMetadataUpdate = noMetadataUpdate;
        mInsertPositionOption = insertPositionOption;
    }

    /**
     * Generate .NEW tag.
     */
    @Override
    String generateLine() {
        // An empty element produces no line at all (null), so callers must handle a null result.
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();

        result.append(".NEW ");
        result.append(formatApposString(mModelName));

        // The options are always written in this order: CLR, then NOM, then the position. For
        // example, clear=true, noMetadata=false and INSERT_BOTTOM give ".NEW <name> CLR OUT BOT".
        result.append(mClearParameters ? " CLR" : "");
        result.append(mNoMetadataUpdate ? " NOM" : "");
        // equals is called on the constants, so a null option is safe here. Null, or any option
        // other than INSERT and INSERT_BOTTOM, adds no position suffix.
        result.append(CommandNewInsertPositionOption.INSERT.equals(mInsertPositionOption) ? " OUT" : 
                      CommandNewInsertPositionOption.INSERT_BOTTOM.equals(mInsertPositionOption) ? " OUT BOT" : "");

        return result.toString();
    }

    /**
     * Returns the model name.
     * 
     * @return model name
     */
    public String getModelName() {
        return mModelName;
    }

    /**
     * Returns whether new model name is different from old one.
     * 
     * @param modelName new model name
     * @return true; if new model name differs from old one; false otherwise
     */
    public boolean isModelNameChanged(String modelName) {
        // This is a null-safe comparison. Null against null counts as unchanged, and null against
        // a value counts as changed in both directions.
        if ((mModelName == null && modelName != null) || (mModelName != null && ! mModelName.equals(modelName)))
            return true;
        else
            return false;
    }

    /**
     * Set the new model name. If model name has changed, the source snippet
     * is updated and all listeners are notified.
     * 
     * @param modelName the new model name
     */
    public void setModelName(String modelName) {
        if (isModelNameChanged(modelName)) {
            mModelName = modelName;
            // The field is assigned before modified(), updateSnippet and the event, so all three
            // see the new value. An unchanged value triggers none of them.
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "modelName");
        }
    }
    
    /**
     * Returns whether parameters should be cleared before inserting
     * model.
     * 
     * @return true; or false
     */
    public boolean isClearParameters() {
        return mClearParameters;
    }

    /**
     * Returns whether new clear parameter flag is different from old flag.
     * 
     * @param clearParameters new flag
     * @return true; if flag is modified
     */
    public boolean isClearParametersChanged(boolean clearParameters) {
        // XOR is true exactly when the old and new flags differ.
        return mClearParameters ^ clearParameters;
    }
    
    /**
     * Updates clear parameter flag. If flag has been changed, the source snippet is
     * updated and all listeners are notified.
     * 
     * @param clearParameters new flag
     */
    public void setClearParameters(boolean clearParameters) {
        if (isClearParametersChanged(clearParameters)) {
            mClearParameters = clearParameters;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "clearParameters");
        }
    }

    /**
     * Returns whether no metadata update is active.
     * 
     * @return flag
     */
    public boolean isNoMetadataUpdate() {
        return mNoMetadataUpdate;
    }

    /**
     * Returns whether new metadata update flag differs from old one.
     * 
     * @param noMetadataUpdate new metadata update flag
     * @return true; when flag state has been changed
     */
    public boolean isNoMetadataUpdateChanged(boolean noMetadataUpdate) {
        return mNoMetadataUpdate ^ noMetadataUpdate;
    }

    /**
     * Update metadata update flag. When modified source snippet is
     * updated and all listeners are notified.
     * 
     * @param noMetadataUpdate new flag state
     */
    public void setNoMetadataUpdate(boolean noMetadataUpdate) {
        if (isNoMetadataUpdateChanged(noMetadataUpdate)) {
            mNoMetadataUpdate = noMetadataUpdate;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "noMetadataUpdate");
        }
    }

    /**
     * Returns insert position option.
     * 
     * @return position option
     */
    public CommandNewInsertPositionOption getInsertPositionOption() {
        return mInsertPositionOption;
    }

    /**
     * Returns whether new insert position option differs from 
     * old one.
     * 
     * @param insertPositionOption new insert position option
     * @return true; when position has been changed
     */
    public boolean isInsertPositionOptionChanged(CommandNewInsertPositionOption insertPositionOption) {
        if ((mInsertPositionOption == null && insertPositionOption != null) || (mInsertPositionOption != null && ! mInsertPositionOption.equals(insertPositionOption)))
            return true;
        else
            return false;
    }

    /**
     * Updates current insert position option. If new position differs from old
     * one the source snippet is updated and all listeners are notified.
     * 
     * @param insertPositionOption new position option
     */
    public void setInsertPositionOption(CommandNewInsertPositionOption insertPositionOption) {
        if (isInsertPositionOptionChanged(insertPositionOption)) {
            mInsertPositionOption = insertPositionOption;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "insertPositionOption");
        }
    }

    /**
     * Returns false (.NEW tag cannot be used as global command).
     */
    @Override
    boolean isGlobalValue() {
        return false;
    }

    /**
     * Returns internal properties for property sheets.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("modelName".equals(propertyName))
            return toObject(getModelName());
        if ("clearParameters".equals(propertyName))
            return toObject(isClearParameters());
        if ("noMetadataUpdate".equals(propertyName))
            return toObject(isNoMetadataUpdate());
        if ("insertPositionOption".equals(propertyName))
            return toObject(getInsertPositionOption());
        // Unknown property names return null instead of failing.
        return null;
    }

    /**
     * Default processing of set property calls.
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        // Each name matches at most one branch. A value of the wrong type throws
        // ClassCastException. A null model name is passed through and stored.
        if ("modelName".equals(propertyName))
            setModelName((String) value);
        if ("clearParameters".equals(propertyName))
            setClearParameters(booleanValue(value));
        if ("noMetadataUpdate".equals(propertyName))
            setNoMetadataUpdate(booleanValue(value));
        if ("insertPositionOption".equals(propertyName))
            setInsertPositionOption((CommandNewInsertPositionOption) value);
    }

    /**
     * The three arrays are index-aligned and must stay the same length. Each name must also match
     * the strings used in getPropertyValue, setPropertyValue and the change events. Boolean.TYPE
     * stands for primitive boolean.
     */
    private static final String[] PROPERTY_NAMES = {
        "modelName",
        "clearParameters",
        "noMetadataUpdate",
        "insertPositionOption",
    };
    private static final String[] PROPERTY_CATEGORIES = {
        null,
        null,
        null,
        null,
    };
    private static final Class[] PROPERTY_CLASSES = {
        String.class,
        Boolean.TYPE,
        Boolean.TYPE,
        CommandNewInsertPositionOption.class,
    };
    
    @Override
    public String[] getPropertyNames() {
        // All instances share this static array, so callers must not modify it.
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

    /**
     * Model name.
     */
    private String mModelName;
    
    /**
     * Flag whether parameters should be cleared.
     */
    private boolean mClearParameters;
    
    /**
     * Flag if no metadata shall be updated.
     */
    private boolean mNoMetadataUpdate;
    
    /**
     * Insertion position option.
     */
    private CommandNewInsertPositionOption mInsertPositionOption;
}
