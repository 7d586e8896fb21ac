/*
 * Carries the translation, percentage scale and optional id of a .GRF .BCF graphics command and
 * renders them as one line: translation, a space, scale, then an Id= suffix when an id is set. A
 * point that is not set is written as 0/0 in its place. Each of the three properties has a getter,
 * a null-safe change test and a setter that assigns and then calls modified, updateSnippet(true)
 * and firePropertyChangeEvent. The name-keyed property methods and the index-aligned static arrays
 * expose the same three properties to editors.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomGrfBcfSyntax extends AbstractGrfSyntax {
    private Point mTranslation;
    private Point mScalePercent;
    /**
     * All three fields may be null; generateLine writes 0/0 for a point that is not set and leaves
     * the id out instead of failing.
     */
    private String mId;

    public AtomGrfBcfSyntax(ISyntaxElement parent,
                            ISourceSnippet snippet,
                            Point translation,
                            Point scalePercent,
                            String id) {
        super(parent, snippet, MGrafCommand.BCF, "AtomGrfBcfSyntax" + uniqueTagIdent());
        mTranslation = translation;
        mScalePercent = scalePercent;
        mId = id;
        // Insertion point and sort order are set after super returns, so they hold for this
        // instance from construction on.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
        setSortOrder(-1);
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".GRF .BCF ");
        // Each point is formatted only when isSet accepts it, and otherwise the literal 0/0 is
        // written. Example: translation not set, scale set and id "img" give ".GRF .BCF 0/0 ",
        // then the text from formatPercent, then " Id=img".
        result.append(isSet(mTranslation) ? formatPoint(mTranslation) : "0/0");
        result.append(" ");
        result.append(isSet(mScalePercent) ? formatPercent(mScalePercent) : "0/0");
        // The leading space sits inside the suffix, so an id that is not set leaves no trailing
        // space after the scale.
        result.append(isSet(mId) ? " Id=" + mId : "");
        return result.toString();
    }

    public Point getTranslation() {
        return mTranslation;
    }

    public boolean isTranslationChanged(Point translation) {
        // Relies on Point.equals, so an equal but distinct Point does not count as a change.
        if ((mTranslation == null && translation != null) || (mTranslation != null && !mTranslation.equals(translation))) {
            return true;
        }
        return false;
    }

    public void setTranslation(Point translation) {
        if (isTranslationChanged(translation)) {
            mTranslation = translation;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "translation");
        }
    }

    public Point getScalePercent() {
        return mScalePercent;
    }

    public boolean isScalePercentChanged(Point scalePercent) {
        if ((mScalePercent == null && scalePercent != null) || (mScalePercent != null && !mScalePercent.equals(scalePercent))) {
            return true;
        }
        return false;
    }

    public void setScalePercent(Point scalePercent) {
        if (isScalePercentChanged(scalePercent)) {
            mScalePercent = scalePercent;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "scalePercent");
        }
    }

    public String getId() {
        return mId;
    }

    public boolean isIdChanged(String id) {
        if ((mId == null && id != null) || (mId != null && !mId.equals(id))) {
            return true;
        }
        return false;
    }

    public void setId(String id) {
        if (isIdChanged(id)) {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("translation".equals(propertyName)) {
            return toObject(getTranslation());
        }
        if ("scalePercent".equals(propertyName)) {
            return toObject(getScalePercent());
        }
        if ("id".equals(propertyName)) {
            return toObject(getId());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        // Casts each value to the declared type of its name, Point for translation and
        // scalePercent and String for id; a mismatch throws ClassCastException.
        if ("translation".equals(propertyName)) {
            setTranslation((Point) value);
        }
        if ("scalePercent".equals(propertyName)) {
            setScalePercent((Point) value);
        }
        if ("id".equals(propertyName)) {
            setId((String) value);
        }
    }

    private static final String[] PROPERTY_NAMES = new String[]{"translation", "scalePercent", "id"};
    private static final String[] PROPERTY_CATEGORIES = new String[3];
    private static final Class[] PROPERTY_CLASSES = new Class[]{Point.class, Point.class, String.class};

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
