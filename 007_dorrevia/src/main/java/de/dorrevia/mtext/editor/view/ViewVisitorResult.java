/*
 * Represents a closed set of four walk outcomes, because the constructor is private and only the
 * constants below are created. Equality and hashing use only the integer identity, and the name is
 * used only for toString.
 */
package de.dorrevia.mtext.editor.view;

public class ViewVisitorResult {
  private final int mIdent;
    private final String mName;

    private ViewVisitorResult(int ident, String name) {
        mIdent = ident;
        mName = name;
    }

    public static final ViewVisitorResult CONTINUE = new ViewVisitorResult(0, "Continue");

    public static final ViewVisitorResult SKIP_SIBLINGS = new ViewVisitorResult(1, "SkipSiblings");

    public static final ViewVisitorResult SKIP_CHILDREN = new ViewVisitorResult(2, "SkipChildren");

    public static final ViewVisitorResult ABORT = new ViewVisitorResult(3, "Abort");

    /**
     * Only CONTINUE lets the walk enter a view's children.
     */
    boolean isVisitChildren() {
        return CONTINUE.equals(this);
    }

    /**
     * SKIP_CHILDREN applies only to the current view, so once its children are skipped it becomes
     * CONTINUE and the parent goes on to the siblings; every other result passes through
     * unchanged.
     */
    ViewVisitorResult changeAfterChildrenVisit() {
        if (SKIP_CHILDREN.equals(this)) {
            return CONTINUE;
        }
        return this;
    }

    /**
     * Derived from mIdent alone, which keeps it consistent with equals.
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + mIdent;
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ViewVisitorResult other = (ViewVisitorResult) obj;
        if (mIdent != other.mIdent) return false;
        return true;
    }

    public String toString() {
        return "ViewVisitorResult." + mName;
    }
}
