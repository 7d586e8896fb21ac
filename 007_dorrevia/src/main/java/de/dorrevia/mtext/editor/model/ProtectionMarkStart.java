/*
 * Marker that opens a protected range and holds the set of operations allowed inside it. It
 * registers with its document after insertion and unregisters before removal, and its MText form
 * lists the allowed operations after ON.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashSet;
import java.util.Set;

public class ProtectionMarkStart extends ProtectionMark {

  private final Set<AllowedOperation> mAllowedOperation = new HashSet<>();

  public ProtectionMarkStart(AbstractDocumentPart parent, FontData font) {
    super(parent, font);
  }

  @Override
  public ElementType getType() {
    return ElementType.PROTECTION_MARK;
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    // The allowed set is copied into an array so that undoing the deletion rebuilds a start mark
    // with the same operations.
    return new UndoInsertProtectionMark(true, position, getFont(), ProtectionMarkType.PROTECTION_START,
        mAllowedOperation.toArray(new AllowedOperation[mAllowedOperation.size()]));
  }

  @Override
  public boolean isProtectionStart() {
    return true;
  }

  @Override
  public boolean isProtectionEnd() {
    return false;
  }

  @Override
  public String toString() {
    return "\r\n" + getTag("pstart");
  }
  
  @Override
  void beforeRemoval() {
    getParent().getDocument().removeProtectionMark(this);
  }

  @Override
  void afterInsert() {
    getParent().getDocument().addProtectionMark(this);
  }

  @Override
  public String toMTextString() {
    StringBuilder result = new StringBuilder();

    result.append(MTextCommand.PRO.getValue());
    result.append(" ON");

    // With operations A and B allowed, the text is the PRO value followed by " ON allow=A,B", in
    // no fixed HashSet order; an empty set leaves just " ON".
    if (!mAllowedOperation.isEmpty()) {
      result.append(" allow=");
      boolean first = true;
      for(AllowedOperation op : mAllowedOperation) {
        if (!first) {
          result.append(",");
        }
        result.append(op.toString());
        first = false;
      }
    }

    return result.toString();
  }

  public void setAllowedOperation(AllowedOperation[] allowedOperation) {
    // Replaces rather than adds: the old set is cleared first, so null or an empty array allows
    // nothing, and duplicates collapse.
    mAllowedOperation.clear();
    if (allowedOperation != null) {
      for (AllowedOperation op : allowedOperation) {
        mAllowedOperation.add(op);
      }
    }
  }

  public boolean isAllowed(AllowedOperation op) {
    return mAllowedOperation.contains(op);
  }
}
