/*
 * Holds the settings of a .MODEL command (a model type, a singleton type, a title and a static
 * flag), turns them back into one .MODEL line, and exposes them as four named properties. Each
 * setter first runs the matching change test. Only when that test reports a difference does it
 * store the value, call modified() and updateSnippet(true), and fire an event carrying that
 * property's name. getPropertyValue and setPropertyValue dispatch by name onto these accessors,
 * converting the untyped flag value through booleanValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * AtomMTextSyntax instance that encapsulates the settings of a .MODEL
 * command.
 */
public final class AtomModelSyntax extends AtomMTextSyntax {

    /** Model type */
    private MTextModelType mModelType;

    /** Singleton type */
    private MTextModelSingletonType mSingletonType;

    /** Model title */
    private String mTitle;

    /** Static model */
    private boolean mStaticModel;

    /**
     * Creates the AtomModelSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     * @param modelType Model type
     * @param singletonType Singleton type
     * @param title Model title
     * @param staticModel Static model
     */
    public AtomModelSyntax(ISyntaxElement parent,
                           ISourceSnippet snippet,
                           MTextModelType modelType,
                           MTextModelSingletonType singletonType,
                           String title,
                           boolean staticModel) {
        // Unlike the model call element, this one is registered under MTextCommand.MODEL. The four
        // values are then assigned without any change handling or events.
        super(parent, snippet, MTextCommand.MODEL, "AtomModelSyntax" + uniqueTagIdent());

        mModelType     = modelType;
        mSingletonType = singletonType;
        mTitle         = title;
        mStaticModel   = staticModel;
    }

    /**
     * Returns the M-Text line that represents this syntax element.
     * 
     * @return M-Text line for this syntax element
     */
    String generateLine() {
        // Null is returned for an empty element, so no .MODEL line is produced at all.
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        // The keyword is written first, and the inherited helpers then append each setting in a
        // fixed order: type, singleton, title, static. The title call passes an extra true
        // argument, and the static flag goes through the boolean helper with false as its last
        // argument.
        result.append(".MODEL");
        appendProperty(result, "type", mModelType);
        appendProperty(result, "singleton", mSingletonType);
        appendProperty(result, true, "title", mTitle);
        appendBooleanProperty(result, "static", mStaticModel, false);

        return result.toString();
    }

    public MTextModelType getModelType() {
        return mModelType;
    }

    public boolean isModelTypeChanged(MTextModelType modelType) {
        // Null-aware: two nulls count as equal, and otherwise equals() on the stored type decides.
        if ((mModelType == null && modelType != null) ||
            (mModelType != null && !mModelType.equals(modelType))) {
            return true;
        }
        return false;
    }

    public void setModelType(MTextModelType modelType) {
        if (isModelTypeChanged(modelType)) {
            mModelType = modelType;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_MODEL_TYPE);
        }
    }

    public MTextModelSingletonType getSingletonType() {
        return mSingletonType;
    }

    public boolean isSingletonTypeChanged(MTextModelSingletonType type) {
        if ((mSingletonType == null && type != null) ||
            (mSingletonType != null && !mSingletonType.equals(type))) {
            return true;
        }
        return false;
    }

    public void setSingletonType(MTextModelSingletonType singletonType) {
        if (isSingletonTypeChanged(singletonType)) {
            mSingletonType = singletonType;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_SINGLETON_TYPE);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isTitleChanged(String title) {
        // String.equals is case-sensitive and returns false for a null argument, so changing a
        // title "Draft" to null or to "draft" both count as changes.
        if ((mTitle == null && title != null) ||
            (mTitle != null && !mTitle.equals(title))) {
            return true;
        }
        return false;
    }

    public void setTitle(String title) {
        if (isTitleChanged(title)) {
            mTitle = title;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_TITLE);
        }
    }

    public boolean isStaticModel() {
        return mStaticModel;
    }

    public boolean isStaticModelChanged(boolean staticModel) {
        // Exclusive or is true only when the flags differ: true ^ false is true and true ^ true is
        // false, so setting the same flag again does nothing.
        return mStaticModel ^ staticModel;
    }

    public void setStaticModel(boolean staticModel) {
        if (isStaticModelChanged(staticModel)) {
            // Storing first means modified(), updateSnippet(true) and the event all see the new
            // flag.
            mStaticModel = staticModel;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_STATIC_MODEL);
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(final String propertyName) {

        if (PROPERTY_MODEL_TYPE.equals(propertyName)) {
            return toObject(getModelType());
        }

        if (PROPERTY_SINGLETON_TYPE.equals(propertyName)) {
            return toObject(getSingletonType());
        }

        if (PROPERTY_TITLE.equals(propertyName)) {
            return toObject(getTitle());
        }

        if (PROPERTY_STATIC_MODEL.equals(propertyName)) {
            return toObject(isStaticModel());
        }

        return null;
    }

    public void setPropertyValue(final String propertyName, final Object value) {

        if (PROPERTY_MODEL_TYPE.equals(propertyName)) {
            setModelType((MTextModelType)value);
        }

        if (PROPERTY_SINGLETON_TYPE.equals(propertyName)) {
            setSingletonType((MTextModelSingletonType)value);
        }

        if (PROPERTY_TITLE.equals(propertyName)) {
            setTitle((String)value);
        }

        if (PROPERTY_STATIC_MODEL.equals(propertyName)) {
            // booleanValue converts the untyped value to the primitive that setStaticModel takes.
            // The other three properties are cast directly, so a value of the wrong class raises a
            // ClassCastException.
            setStaticModel(booleanValue(value));
        }
    }

    // Property constants
    private static final String PROPERTY_MODEL_TYPE     = "modelType";
    /**
     * These strings double as the event names passed to firePropertyChangeEvent and as the only
     * keys that getPropertyValue and setPropertyValue act on.
     */
    private static final String PROPERTY_SINGLETON_TYPE = "singletonType";
    private static final String PROPERTY_TITLE          = "title";
    private static final String PROPERTY_STATIC_MODEL   = "staticModel";

    // Static property information
    private static final String[] PROPERTY_NAMES = { PROPERTY_MODEL_TYPE,
                                                     PROPERTY_SINGLETON_TYPE,
                                                     PROPERTY_TITLE,
                                                     PROPERTY_STATIC_MODEL };

    /**
     * Four null entries, one per property, aligned by index with PROPERTY_NAMES and
     * PROPERTY_CLASSES; boolean.class there marks the static flag as a primitive property.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[4];

    private static final Class[] PROPERTY_CLASSES = { MTextModelType.class,
                                                      MTextModelSingletonType.class,
                                                      String.class,
                                                      boolean.class };

    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
