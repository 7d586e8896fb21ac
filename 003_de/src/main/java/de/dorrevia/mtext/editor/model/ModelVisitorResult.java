/*
 * Fixed set of four visitor outcomes, compared only by their integer ident; the private
 * constructor means only the constants at the bottom exist. A visit step asks isVisitChildren
 * whether to descend. Once that node is done, changeAfterChildrenVisit turns SKIP_CHILDREN back
 * into CONTINUE, so the skip affects only that one node's subtree.
 */
package de.dorrevia.mtext.editor.model;

public class ModelVisitorResult {

    private final int mIdent;
    private final String mName;

    private ModelVisitorResult(final int ident, final String name) {
        this.mIdent = ident;
        this.mName = name;
    }

    /**
     * Only CONTINUE descends; SKIP_SIBLINGS, SKIP_CHILDREN and ABORT all return false.
     */
    boolean isVisitChildren() {
        return ModelVisitorResult.CONTINUE.equals(this);
    }

    ModelVisitorResult changeAfterChildrenVisit() {
        if (SKIP_CHILDREN.equals(this)) {
            return ModelVisitorResult.CONTINUE;
        }
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.mIdent;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ModelVisitorResult other = (ModelVisitorResult) obj;
        return this.mIdent == other.mIdent;
    }

    @Override
    public String toString() {
        return "ModelVisitorResult." + this.mName;
    }

    public final static ModelVisitorResult CONTINUE = new ModelVisitorResult(0, "Continue");
    public final static ModelVisitorResult SKIP_SIBLINGS = new ModelVisitorResult(1, "SkipSiblings");
    public final static ModelVisitorResult SKIP_CHILDREN = new ModelVisitorResult(2, "SkipChildren");
    public final static ModelVisitorResult ABORT = new ModelVisitorResult(3, "Abort");

}
