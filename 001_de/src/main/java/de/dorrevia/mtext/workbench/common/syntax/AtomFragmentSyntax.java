/*
 * Wraps a list of fragment names as a .FRAGMENT command, building the line from the text
 * ProjectFragmentUtils.getFragments returns for the stored array. The array is read and written
 * through the same change-test, assign, then notify pattern as the other syntax atoms. It is
 * exposed to property editors under the single name fragments.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Arrays;

public final class AtomFragmentSyntax extends AtomMTextSyntax {
    /**
     * Stored as given, without copying, so later changes to the caller's array show up here and in
     * getFragments.
     */
    private String[] mFragments;

    public AtomFragmentSyntax(ISyntaxElement parent,
                              ISourceSnippet snippet,
                              String[] fragments) {
        super(parent, snippet, MTextCommand.FRAGMENT, "AtomFragmentSyntax" + uniqueTagIdent());
        mFragments = fragments;
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".FRAGMENT ");
        result.append(ProjectFragmentUtils.getFragments(mFragments));
        return result.toString();
    }

    public String[] getFragments() {
        return mFragments;
    }

    public boolean isFragmentsChanged(String[] fragments) {
        // Uses Arrays.equals for an element-by-element comparison, so a new array {"a","b"} counts
        // as unchanged against a stored {"a","b"}, whereas plain equals would compare identity.
        if ((mFragments == null && fragments != null) || (mFragments != null && !Arrays.equals(mFragments, fragments))) {
            return true;
        }
        return false;
    }

    public void setFragments(String[] fragments) {
        if (isFragmentsChanged(fragments)) {
            mFragments = fragments;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fragments");
        }
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("fragments".equals(propertyName)) {
            return toObject(getFragments());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("fragments".equals(propertyName)) {
            // The value must be a String[] or null; any other type throws ClassCastException at
            // this cast.
            setFragments((String[]) value);
        }
    }

    private static final String[] PROPERTY_NAMES = new String[]{"fragments"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = new Class[]{String[].class};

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
