/*
 * Holds the six event-handler strings of a form command and turns them into one generated line
 * that begins with .FORM. Each value has a getter, a change test and a setter. The setter acts
 * only when the test reports a difference, and then calls modified, updateSnippet(true) and
 * firePropertyChangeEvent in that order. The name-keyed getPropertyValue and setPropertyValue
 * route to those same accessors. The three static arrays describe the properties in one shared
 * order, so a generic property editor can read and write them without knowing the fields.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomFormSyntax extends AtomMTextSyntax {
    /**
     * Each handler field may be null; the change tests below treat null as a distinct value, and
     * generateLine hands every one to appendProperty whatever its value.
     */
    private String mOnLoad;
    private String mOnBeforeSave;
    private String mOnAfterSave;
    private String mOnBeforeClose;
    private String mOnBeforePrint;
    private String mOnAfterPrint;

    public AtomFormSyntax(ISyntaxElement parent,
                          ISourceSnippet snippet,
                          String onLoad,
                          String onBeforeSave,
                          String onAfterSave,
                          String onBeforeClose,
                          String onBeforePrint,
                          String onAfterPrint) {
        // Passes FORM as the command and a tag built from the class name followed by whatever
        // uniqueTagIdent() returns.
        super(parent, snippet, MTextCommand.FORM, "AtomFormSyntax" + uniqueTagIdent());
        mOnLoad = onLoad;
        mOnBeforeSave = onBeforeSave;
        mOnAfterSave = onAfterSave;
        mOnBeforeClose = onBeforeClose;
        mOnBeforePrint = onBeforePrint;
        mOnAfterPrint = onAfterPrint;
    }

    @Override
    String generateLine() {
        // Returns null instead of a line when isEmpty() reports the element empty, so the field
        // values are not consulted in that case.
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".FORM");
        // Properties are appended in a fixed order, onLoad first and onAfterPrint last, each with
        // its name and the flag true; reordering these calls changes the generated text.
        appendProperty(result, "onLoad", mOnLoad, true);
        appendProperty(result, "onBeforeSave", mOnBeforeSave, true);
        appendProperty(result, "onAfterSave", mOnAfterSave, true);
        appendProperty(result, "onBeforeClose", mOnBeforeClose, true);
        appendProperty(result, "onBeforePrint", mOnBeforePrint, true);
        appendProperty(result, "onAfterPrint", mOnAfterPrint, true);
        return result.toString();
    }

    public String getOnLoad() {
        return mOnLoad;
    }

    /**
     * Null-safe inequality: null against null gives false, null against "x" gives true, and "x"
     * against null gives true because "x".equals(null) is false.
     */
    public boolean isOnLoadChanged(String onLoad) {
        if ((mOnLoad == null && onLoad != null) || (mOnLoad != null && !mOnLoad.equals(onLoad))) {
            return true;
        }
        return false;
    }

    public void setOnLoad(String onLoad) {
        // Assigns before notifying so modified, updateSnippet and the property event all see the
        // new value; passing the current value again does nothing and fires no event.
        if (isOnLoadChanged(onLoad)) {
            mOnLoad = onLoad;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onLoad");
        }
    }

    public String getOnBeforeSave() {
        return mOnBeforeSave;
    }

    public boolean isOnBeforeSaveChanged(String onBeforeSave) {
        if ((mOnBeforeSave == null && onBeforeSave != null) || (mOnBeforeSave != null && !mOnBeforeSave.equals(onBeforeSave))) {
            return true;
        }
        return false;
    }

    public void setOnBeforeSave(String onBeforeSave) {
        // The event name onBeforeSave matches its entry in PROPERTY_NAMES, so a listener can read
        // the new value back through getPropertyValue with the same name.
        if (isOnBeforeSaveChanged(onBeforeSave)) {
            mOnBeforeSave = onBeforeSave;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onBeforeSave");
        }
    }

    public String getOnAfterSave() {
        return mOnAfterSave;
    }

    public boolean isOnAfterSaveChanged(String onAfterSave) {
        if ((mOnAfterSave == null && onAfterSave != null) || (mOnAfterSave != null && !mOnAfterSave.equals(onAfterSave))) {
            return true;
        }
        return false;
    }

    public void setOnAfterSave(String onAfterSave) {
        if (isOnAfterSaveChanged(onAfterSave)) {
            mOnAfterSave = onAfterSave;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onAfterSave");
        }
    }

    public String getOnBeforeClose() {
        return mOnBeforeClose;
    }

    public boolean isOnBeforeCloseChanged(String onBeforeClose) {
        if ((mOnBeforeClose == null && onBeforeClose != null) || (mOnBeforeClose != null && !mOnBeforeClose.equals(onBeforeClose))) {
            return true;
        }
        return false;
    }

    public void setOnBeforeClose(String onBeforeClose) {
        if (isOnBeforeCloseChanged(onBeforeClose)) {
            mOnBeforeClose = onBeforeClose;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onBeforeClose");
        }
    }

    public String getOnBeforePrint() {
        return mOnBeforePrint;
    }

    public boolean isOnBeforePrintChanged(String onBeforePrint) {
        if ((mOnBeforePrint == null && onBeforePrint != null) || (mOnBeforePrint != null && !mOnBeforePrint.equals(onBeforePrint))) {
            return true;
        }
        return false;
    }

    public void setOnBeforePrint(String onBeforePrint) {
        if (isOnBeforePrintChanged(onBeforePrint)) {
            mOnBeforePrint = onBeforePrint;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onBeforePrint");
        }
    }

    public String getOnAfterPrint() {
        return mOnAfterPrint;
    }

    public boolean isOnAfterPrintChanged(String onAfterPrint) {
        if ((mOnAfterPrint == null && onAfterPrint != null) || (mOnAfterPrint != null && !mOnAfterPrint.equals(onAfterPrint))) {
            return true;
        }
        return false;
    }

    public void setOnAfterPrint(String onAfterPrint) {
        if (isOnAfterPrintChanged(onAfterPrint)) {
            mOnAfterPrint = onAfterPrint;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onAfterPrint");
        }
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    /**
     * Compares the requested name against each of the six names in turn and wraps the matching
     * getter result with toObject; any other name, including null, yields null.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("onLoad".equals(propertyName)) {
            return toObject(getOnLoad());
        }
        if ("onBeforeSave".equals(propertyName)) {
            return toObject(getOnBeforeSave());
        }
        if ("onAfterSave".equals(propertyName)) {
            return toObject(getOnAfterSave());
        }
        if ("onBeforeClose".equals(propertyName)) {
            return toObject(getOnBeforeClose());
        }
        if ("onBeforePrint".equals(propertyName)) {
            return toObject(getOnBeforePrint());
        }
        if ("onAfterPrint".equals(propertyName)) {
            return toObject(getOnAfterPrint());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("onLoad".equals(propertyName)) {
            setOnLoad((String) value);
        }
        if ("onBeforeSave".equals(propertyName)) {
            setOnBeforeSave((String) value);
        }
        if ("onAfterSave".equals(propertyName)) {
            setOnAfterSave((String) value);
        }
        if ("onBeforeClose".equals(propertyName)) {
            setOnBeforeClose((String) value);
        }
        if ("onBeforePrint".equals(propertyName)) {
            setOnBeforePrint((String) value);
        }
        if ("onAfterPrint".equals(propertyName)) {
            setOnAfterPrint((String) value);
        }
    }

    /**
     * The three arrays are index-aligned: entry i of PROPERTY_NAMES has the type at entry i of
     * PROPERTY_CLASSES and the category at entry i of PROPERTY_CATEGORIES.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"onLoad", "onBeforeSave", "onAfterSave", "onBeforeClose", "onBeforePrint", "onAfterPrint"};
    /**
     * Sized to match the six names but never filled, so every category entry is null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[6];
    private static final Class[] PROPERTY_CLASSES = new Class[]{String.class, String.class, String.class, String.class, String.class, String.class};

    @Override
    public String[] getPropertyNames() {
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

}
