/*
 * Supplies the value column for dialog tree objects and chooses the text by parameter kind. An
 * embedded-model parameter without a provided value shows its parameter expression, an
 * output-settings parameter shows the referenced parameter value, and every other object shows its
 * value formatted for the current language. Parameters that have no provided value are drawn in
 * italics, and provided ones in dark gray.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public class DataNodeDialogObjectValueLabelProvider extends AbstractDataNodeLabelProvider {

  @Override
  public String getText(Object element) {
    if (element instanceof AbstractDataNodeDialogObject) {
      AbstractDataNodeDialogObject dataNodeObject = (AbstractDataNodeDialogObject) element;
      String value;
      // The embedded-model check comes first, so an embedded-model parameter without a provided
      // value shows its expression even when it is also an output-settings parameter.
      if (dataNodeObject.isParamOfEmbeddedModel() && !dataNodeObject.hasProvidedValue()) {
        value = dataNodeObject.getParamExpression();
      } else if (dataNodeObject.isOutputSettingsParam()) {
        value = dataNodeObject.getOutputSettingsRefParamValue();
      } else {
        value = dataNodeObject.getFormattedValue(mLanguage);
      }
      // A null value is shown as empty text.
      return value != null ? value : ""; //$NON-NLS-1$
    }
    return ""; //$NON-NLS-1$
  }

  @Override
  protected Image getImage(Object element) {
    // The value column has no image.
    return null;
  }

  @Override
  protected void updateTextStyle(Object element, TextStyle textStyle) {
    if (element instanceof AbstractDataNodeDialogObject) {
      AbstractDataNodeDialogObject dataNodeObject = (AbstractDataNodeDialogObject) element;
      // This runs after the base styler, so dark gray replaces the red validation color for
      // parameters with a provided value, while italics keep any red.
      if (dataNodeObject.isParamOfEmbeddedModel() || dataNodeObject.isOutputSettingsParam()) {
        if (!dataNodeObject.hasProvidedValue()) {
          textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
        } else {
          textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
        }
      }
    }
  }
}
