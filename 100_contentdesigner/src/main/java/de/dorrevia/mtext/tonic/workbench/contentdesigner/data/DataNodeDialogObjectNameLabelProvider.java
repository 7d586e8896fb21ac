/*
 * Supplies the name column for dialog tree objects. Definition objects get their image from
 * DataTreeUtils based on their definition, other dialog objects supply their own image, and the
 * text is the display name.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDefDialogObject;

import org.eclipse.swt.graphics.Image;

public class DataNodeDialogObjectNameLabelProvider extends AbstractDataNodeLabelProvider {
  @Override
  protected Image getImage(Object element) {
    if (element instanceof AbstractDataNodeDialogObject) {
      // Definition objects take the image computed from their definition, not the object's own
      // image.
      if (element instanceof DataNodeDefDialogObject) {
        return DataTreeUtils.getImage(((DataNodeDefDialogObject) element).getDefinition());
      } else {
        return ((AbstractDataNodeDialogObject) element).getImage();
      }
    }
    return null;
  }

  @Override
  public String getText(Object element) {
    String result = null;
    if (element instanceof AbstractDataNodeDialogObject) {
      result = ((AbstractDataNodeDialogObject) element).getDisplayName();
    }

    // A missing display name becomes empty text, so the StyledString built by the base class
    // always gets a string.
    if (result == null) {
      result = ""; //$NON-NLS-1$
    }

    return result;
  }

  @Override
  public void setLanguage(Language language) {
    this.mLanguage = language;

  }

  @Override
  public Language getLanguage() {
    return this.mLanguage;
  }
}
