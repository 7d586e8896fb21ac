/*
 * Fixed set of four visitor results. The private constructor means only the constants below exist,
 * and equality and hashing use the ident alone.
 */
package de.dorrevia.mtext.editor.model;

public class ModelVisitorResult {
  private final int mIdent;
  private final String mName;
  private ModelVisitorResult(int ident, String name) {
    mIdent = ident;
    mName = name;
  }

  /**
   * Continue visitor normal.
   */
  public static final ModelVisitorResult CONTINUE = new ModelVisitorResult(0, "Continue");
  
  /**
   * Skip the siblings of this model element.
   */
  public static final ModelVisitorResult SKIP_SIBLINGS = new ModelVisitorResult(1, "SkipSiblings");
  
  /**
   * Skip the children of the current model element.
   */
  public static final ModelVisitorResult SKIP_CHILDREN = new ModelVisitorResult(2, "SkipChildren");
  
  /**
   * Abort all items.
   */
  public static final ModelVisitorResult ABORT = new ModelVisitorResult(3, "Abort");
  
  /**
   * Only CONTINUE allows children to be visited; both skip results and ABORT do not.
   */
  boolean isVisitChildren() {
    return CONTINUE.equals(this);
  }
  
  /**
   * Once children are done, SKIP_CHILDREN has had its effect and turns into CONTINUE; all other
   * results pass through unchanged.
   */
  ModelVisitorResult changeAfterChildrenVisit() {
    if (SKIP_CHILDREN.equals(this)) {
      return CONTINUE;
    }
    return this;
  }
  
  /**
   * Derived from the ident only, matching equals: CONTINUE hashes to 31.
   */
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + mIdent;
    return result;
  }
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ModelVisitorResult other = (ModelVisitorResult) obj;
    if (mIdent != other.mIdent) {
      return false;
    }
    return true;
  }
  public String toString() {
    return "ModelVisitorResult." + mName;
  }
}
