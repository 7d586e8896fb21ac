/*
 * Base for layout designer actions that narrows the GEF selection to Part objects, so subclasses
 * can treat it as a List of Part.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base class for selection actions.
 *
 */
abstract class AbstractSelectionAction extends SelectionAction {

  public AbstractSelectionAction(IWorkbenchPart part) {
    super(part);
  }


  public AbstractSelectionAction(IWorkbenchPart part, int style) {
    super(part, style);
  }


  /**
   * If every selected object is a Part, or the selection is empty, the inherited list is returned
   * as is; otherwise a new list keeps only the Parts, e.g. [partA, other, partB] gives [partA,
   * partB], and with no Part at all an empty list.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected List<Part> getSelectedObjects() {
    List result = super.getSelectedObjects();

    boolean sane = true, empty = true;
    for (Object o : result) {
      if (o instanceof Part) {
        empty = false;
      } else {
        sane = false;
      }
    }

    if (!sane) {
      if (empty)
        return Collections.emptyList();
      List<Part> parts = new ArrayList<Part>();
      for (Object o : result) {
        if (o instanceof Part)
          parts.add((Part)o);
      }
      return parts;
    }
    return result;
  }

}
