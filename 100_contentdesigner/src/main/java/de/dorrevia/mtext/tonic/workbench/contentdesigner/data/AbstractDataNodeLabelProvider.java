/*
 * Draws data node cells in a viewer as styled text with an optional image. For each cell, update
 * asks the subclass for the image and plain text and wraps the text in a StyledString. The styler
 * colors nodes that the registered validation manager reports as invalid red, then lets the
 * subclass adjust the style through updateTextStyle. COLORS_ON_SELECTION keeps these colors on
 * selected rows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;

public abstract class AbstractDataNodeLabelProvider extends StyledCellLabelProvider {
  protected Language mLanguage;

  public AbstractDataNodeLabelProvider() {
    // COLORS_ON_SELECTION keeps the foreground and background colors visible on selected rows.
    super(StyledCellLabelProvider.COLORS_ON_SELECTION);
  }

  public void setLanguage(Language language) {
    mLanguage = language;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  /**
   * Returns red for an AbstractDataNodeObject whose node has a validation error, and null
   * otherwise, which keeps the default color. Without a ValidationManagerContext in the registry,
   * no error is reported.
   */
  protected Color getForeground(Object element) {
    if (element instanceof AbstractDataNodeObject) {
      DataNode dataNode = ((AbstractDataNodeObject) element).getDataNode();
      ContentDesignerPage.ValidationManagerContext validationManagerContext =
          ContextRegistry.getInstance().get(ContentDesignerPage.ValidationManagerContext.class);
      // An exception handler that discards every error is pushed for the duration of the
      // validation check.
      ContextRegistry.getInstance().push(ContextExceptionHandler.class,
          new DataExceptionHandler() {
            @Override
            public void handleUncategorizedException(Exception e) {
              // ignore
            }

            @Override
            public void handleDataException(DataException e) {
              // ignore
            }

          });
      try {
        if (validationManagerContext != null && validationManagerContext.hasValidationError(dataNode)) {
          return SystemColor.RED;
        }
      } finally {
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
      }
    }
    return null;
  }

  protected abstract Image getImage(Object element);

  public abstract String getText(Object element);

  @Override
  public void update(ViewerCell cell) {
    Object element = cell.getElement();
    cell.setImage(getImage(element));
    StyledString text = getStyledText(element);
    // The style ranges come from the styled string, which covers its whole text.
    cell.setStyleRanges(text.getStyleRanges());
    // the displayed text gets a trailing space
    cell.setText(text.getString() + " ");
    super.update(cell);
  }

  private StyledString getStyledText(Object element) {
    String text = getText(element);
    // The styler applies to the whole text, and the foreground is looked up each time the styles
    // are applied.
    return new StyledString(text, new StyledString.Styler() {
      @Override
      public void applyStyles(TextStyle textStyle) {
        Color foreground = getForeground(element);
        if (foreground != null) {
          textStyle.foreground = foreground;
        }
        updateTextStyle(element, textStyle);
      }
    });
  }

  /**
   * The hook runs after the red validation color is set, so an override can replace that color or
   * change the font.
   */
  protected void updateTextStyle(Object element, TextStyle textStyle) {
    // nothing to do here
  }
}
