/*
 * Orders JFace viewer elements by one kind of value and applies a direction sign to every result.
 * compare first asks the subclass's compareInternal, which returns null when the pair is not of
 * the type it handles. It then falls back to the elements' natural ordering, and last to a rule
 * that puts non-Comparable values first. Each static SORT_ field holds a single shared object, so
 * calling setDirection on one of them changes the order for every viewer that uses it.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.clientserver.updates.PackageVersionNumber;

import java.security.Principal;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

/**
 * Sorting of content by type.
 *
 *
 */
public abstract class TypeViewerSorter extends ViewerSorter implements
        IDirectionalSorter {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_NAME = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_INTEGER = 3;
    public static final int TYPE_USER = 4;
    public static final int TYPE_VERSION = 5;
    public static final int TYPE_CUSTOM = 9999;

    /**
     * Kind of sort, fixed at construction and only read back by getType; compare does not look at
     * it.
     */
    private int mType = TYPE_DEFAULT;
    /**
     * Factor applied to every compare result; setDirection replaces it with 1 or -1.
     */
    private int mDir = SWT.DOWN;

    protected TypeViewerSorter(int type) {
        super();

        mType = type;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.controlcenter.views.IDirectionalSorter#setDirection(int)
     */
    @Override
    public void setDirection(int swtDir) {
        // SWT.UP keeps the order from the comparison, and any other value, not just SWT.DOWN,
        // flips the sign of every result.
        if (swtDir == SWT.UP) {
            mDir = 1;
        } else {
            mDir = -1;
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.controlcenter.views.IDirectionalSorter#getDirection()
     */
    @Override
    public int getDirection() {
        return (mDir > 0) ? SWT.UP : SWT.DOWN;
    }

    public int getType() {
        return mType;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // A pair that neither compareInternal nor natural ordering can rank puts null and
        // non-Comparable values before Comparable ones, and ties otherwise, before the direction
        // is applied.
        int result;

        Integer resultObject = compareInternal(viewer, e1, e2);

        if (resultObject != null) {
            result = resultObject;
        } else if (e1 != null
                && e1 instanceof Comparable
                && e2 instanceof Comparable) {
            // Natural ordering of the first element, e.g. Integer 3 against Integer 7 gives a
            // negative value, which is then multiplied by mDir.
            result = ((Comparable<Object>) e1).compareTo(e2);
        } else {
            result = Boolean.compare(e1 instanceof Comparable, e2 instanceof Comparable);
        }

        // Multiplying by -1 only swaps the sign, so ties stay 0 in both directions.
        return mDir * result;
    }

    protected abstract Integer compareInternal(Viewer viewer, Object e1,
            Object e2);

    // ----------------------------------------------------------------------
    // global values
    // ----------------------------------------------------------------------

    public static TypeViewerSorter SORT_DEFAULT = new TypeViewerSorter(
            TYPE_DEFAULT) {

        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            // Always null, so this sorter ranks only by natural ordering and by the non-Comparable
            // rule in compare.
            return null;
        }
    };

    public static TypeViewerSorter SORT_NAME = new TypeViewerSorter(TYPE_NAME) {

        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            Integer result = null;
            if (e1 != null && e1 instanceof String && e2 instanceof String) {
                // Both sides are upper-cased in the default locale before the default-locale
                // Collator compares them, so "apple" and "Banana" become "APPLE" and "BANANA" and
                // rank without regard to case.
                result = Collator.getInstance().compare(
                        ((String) e1).toUpperCase(Locale.getDefault()),
                        ((String) e2).toUpperCase(Locale.getDefault()));
            }
            return result;
        }
    };

    public static TypeViewerSorter SORT_DATE = new TypeViewerSorter(TYPE_DATE) {
        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            Integer result = null;
            if (e1 != null && e1 instanceof Date && e2 instanceof Date) {
                result = ((Date) e1).compareTo((Date) e2);
            }
            return result;
        }
    };

    public static TypeViewerSorter SORT_USER = new TypeViewerSorter(TYPE_USER) {

        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            Integer result = null;
            if ((e1 != null) && (e1 instanceof Principal)
                    && (e2 != null) && (e2 instanceof Principal)) {
                String userName1 = ((Principal) e1).getName();
                String userName2 = ((Principal) e2).getName();
                // Principals are ranked by getName with String.compareTo, which is case-sensitive:
                // "Zoe" sorts before "adam" because upper-case letters have lower char values.
                result = userName1.compareTo(userName2);
            }
            return result;
        }
    };

    public static TypeViewerSorter SORT_INTEGER = new TypeViewerSorter(
            TYPE_INTEGER) {

        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            Integer result = null;
            if (e1 != null && e1 instanceof Integer && e2 instanceof Integer) {
                Integer first = (Integer) e1;
                Integer second = (Integer) e2;
                // Numeric comparison: 10 ranks after 9, whereas the strings "10" and "9" would
                // rank the other way round.
                result = first.compareTo(second);
            }
            return result;
        }
    };

    public static TypeViewerSorter SORT_VERSION = new TypeViewerSorter(
            TYPE_VERSION) {

        @Override
        protected Integer compareInternal(Viewer viewer, Object e1, Object e2) {
            Integer result = null;
            if (e1 != null && e1 instanceof String && e2 instanceof String) {
                String version1 = (String) e1;
                String version2 = (String) e2;

                // Only String pairs reach the version comparison; any other pair returns null and
                // falls back to the generic rules in compare.
                result = PackageVersionNumber.compareVersionStrings(version1, version2);
            }
            return result;
        }
    };
}
