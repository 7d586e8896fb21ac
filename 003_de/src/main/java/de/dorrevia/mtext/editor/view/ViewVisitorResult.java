package de.dorrevia.mtext.editor.view;

/**
 * Represents the result of starting a visitor.
 */
public class ViewVisitorResult {

    /** The identifier. */
    private final int mIdent;

    /** The name only used for debug message. */
    private final String mName;

    /**
     * Creates a new ViewVisitorResult
     * @param ident The identifier
     * @param name The name only for debug messages
     */
    private ViewVisitorResult(int ident, String name) {
        mIdent = ident;
        mName = name;
    }

    /** Visit of elements may be continued. */
    public static final ViewVisitorResult CONTINUE = new ViewVisitorResult(0, "Continue");

    /** Visit of elements shall be continued at the element starting after the end of the current element. */
    public static final ViewVisitorResult SKIP_SIBLINGS = new ViewVisitorResult(1, "SkipSiblings");

    /** Visit of elements shall be continued at the end element of the current element. */
    public static final ViewVisitorResult SKIP_CHILDREN = new ViewVisitorResult(2, "SkipChildren");

    /** Visit is aborted. */
    public static final ViewVisitorResult ABORT = new ViewVisitorResult(3, "Abort");

    /**
     * Decides, if children should be visited.
     *
     * @return true, if children should be visited
     */
    boolean isVisitChildren() {
        // Only CONTINUE descends into children. SKIP_CHILDREN, SKIP_SIBLINGS and ABORT do not.
        return CONTINUE.equals(this);
    }
    /**
     * Allows to change the result after visiting children.
     *
     * @return The possibly changed result
     */
    ViewVisitorResult changeAfterChildrenVisit() {
        // Once the children are behind, SKIP_CHILDREN has done its work and the visit continues
        // normally.
        if (SKIP_CHILDREN.equals(this)) {
            return CONTINUE;
        } else {
            return this;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on the identifier, so ABORT hashes to 31 + 3 = 34. The
        // name is ignored.
        result = prime * result + mIdent;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ViewVisitorResult other = (ViewVisitorResult) obj;
        if (mIdent != other.mIdent)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ViewVisitorResult." + mName;
    }

}
