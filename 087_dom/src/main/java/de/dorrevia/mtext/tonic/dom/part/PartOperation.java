/*
 * Lists four part operations; all() returns them in declaration order as a new ArrayList on each
 * call, so callers may change it freely.
 */
package de.dorrevia.mtext.tonic.dom.part;

import java.util.ArrayList;
import java.util.List;

public enum PartOperation {

  EDIT,
  INPUT,
  ANNOTATE,
  REMOVE;

  public static List<PartOperation> all() {
    List<PartOperation> result = new ArrayList<PartOperation>();
    for (PartOperation partOperation : values()) {
      result.add(partOperation);
    }
    return result;
  }

}
