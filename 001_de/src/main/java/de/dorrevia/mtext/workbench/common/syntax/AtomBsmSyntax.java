/*
 * Models a .BSM command line that carries a model name and two flags, and rebuilds its text from
 * those fields. Each setter first compares the new value with the stored one. Only on a change
 * does it store the value, call modified(), call updateSnippet(true) and then fire a property
 * change named after the field, in that order. getPropertyValue and setPropertyValue route the
 * names in PROPERTY_NAMES to these getters and setters, so a generic property editor takes the
 * same change path as direct calls.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBsmSyntax extends AtomMTextSyntax
{
    /**
     * Written out through formatApposString and may be null; isModelNameChanged treats null as a
     * value of its own.
     */
    private String mModelName;

    private boolean mAppendAtBottom;

    private boolean mNoMetadataUpdate;

    public AtomBsmSyntax(ISyntaxElement parent, ISourceSnippet snippet, String modelName, boolean appendAtBottom, boolean noMetadataUpdate)
    {
        super(parent, snippet, MTextCommand.BSM, "AtomBsmSyntax" + uniqueTagIdent());

        mModelName = modelName;
        mAppendAtBottom = appendAtBottom;
        mNoMetadataUpdate = noMetadataUpdate;
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".BSM ");
        result.append(formatApposString(mModelName));
        // Each flag adds an optional keyword after the name. With appendAtBottom true and
        // noMetadataUpdate false, the line is .BSM, the formatted name, then " BOT". With both
        // true it ends in " BOT NOM", in that order.
        result.append(mAppendAtBottom ? " BOT" : "");
        result.append(mNoMetadataUpdate ? " NOM" : "");
        return result.toString();
    }

    public String getModelName()
    {
        return mModelName;
    }

    public boolean isModelNameChanged(String modelName)
    {
        // Null-aware inequality: null against null is unchanged, null against any string is
        // changed, and otherwise String.equals decides.
        if ((mModelName == null && modelName != null) ||
            (mModelName != null && !mModelName.equals(modelName)))
            return true;
        return false;
    }

    public void setModelName(String modelName)
    {
        // Setting the current value does nothing, so there is no modification mark, no snippet
        // update and no event.
        if (isModelNameChanged(modelName))
        {
            mModelName = modelName;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "modelName");
        }
    }

    public boolean isAppendAtBottom()
    {
        return mAppendAtBottom;
    }

    public boolean isAppendAtBottomChanged(boolean appendAtBottom)
    {
        // XOR is true exactly when the two booleans differ; for example, true ^ false is true and
        // true ^ true is false.
        return mAppendAtBottom ^ appendAtBottom;
    }

    public void setAppendAtBottom(boolean appendAtBottom)
    {
        if (isAppendAtBottomChanged(appendAtBottom))
        {
            mAppendAtBottom = appendAtBottom;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "appendAtBottom");
        }
    }

    public boolean isNoMetadataUpdate()
    {
        return mNoMetadataUpdate;
    }

    public boolean isNoMetadataUpdateChanged(boolean noMetadataUpdate)
    {
        return mNoMetadataUpdate ^ noMetadataUpdate;
    }

    public void setNoMetadataUpdate(boolean noMetadataUpdate)
    {
        if (isNoMetadataUpdateChanged(noMetadataUpdate))
        {
            mNoMetadataUpdate = noMetadataUpdate;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "noMetadataUpdate");
        }
    }

    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    @Override
    public Object getPropertyValue(String name)
    {
        if ("modelName".equals(name))
            return toObject(getModelName());

        if ("appendAtBottom".equals(name))
            return toObject(isAppendAtBottom());

        if ("noMetadataUpdate".equals(name))
            return toObject(isNoMetadataUpdate());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        // These are plain ifs rather than else-if, and each name matches at most one branch. A
        // non-String modelName fails the cast with ClassCastException, while the flag values go
        // through booleanValue.
        if ("modelName".equals(name))
            setModelName((String)value);

        if ("appendAtBottom".equals(name))
            setAppendAtBottom(booleanValue(value));

        if ("noMetadataUpdate".equals(name))
            setNoMetadataUpdate(booleanValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "modelName", "appendAtBottom", "noMetadataUpdate" };

    /**
     * Sized from PROPERTY_NAMES so each property has a category slot; every slot stays null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { String.class, boolean.class, boolean.class };

    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class<?>[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
