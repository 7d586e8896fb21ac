/*
 * Describes a border-valued property in the property sheet. The cell editor and the label provider
 * both get their text from formatBorderValue. That method turns a border into a comma-separated
 * line with margin, style, color and width, in that order, and skips any part that is unset. In
 * the other direction, editorToProperty turns a Border whose four parts are all null into null, so
 * the property is cleared instead of holding an empty border.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Iterator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class BorderPropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter {

  public BorderPropertyDescriptor(Object id, String displayName) {
    super(id, displayName);
    // Even if we have a cell editor we need an explicit LabelProvider
    setLabelProvider(new BorderLabelProvider());
  }

  public CellEditor createPropertyEditor(Composite parent) {
    return new BorderPropertyCellEditor(parent);
  }

  private static class BorderLabelProvider extends LabelProvider implements ILabelProvider {
    @Override
    public String getText(Object value) {
      return formatBorderValue(value);
    }
  }

  /**
   * Builds the visible summary of a border; any value that is not a Border is shown as
   * DEFAULT_BORDER.
   */
  static String formatBorderValue(Object value) {
    // get border instance, if no border is assigned use default border instance
    Border input;
    if (value instanceof Border) {
      input = (Border) value;
    } else {
      input = BorderPropertyCellEditor.DEFAULT_BORDER;
    }

    // Format as comma separated list with margin width, style, color, width
    StringBuffer result = new StringBuffer();
    // Tail items with comma separators
    boolean firstItem = true;
    // Format inset
    double inset = 0.0d;
    Integer insetValue = input.getInset();
    if (insetValue != null) {
      // The inset is stored in internal units and converted to centimetres for display; a zero
      // inset is still shown.
      UnitValue unit = new UnitValue(insetValue.intValue(), UnitValue.INTERNAL);
      inset = unit.getValue(UnitValue.CM);
      // Show margin even if zero
      if (!firstItem) {
        result.append(", ");
      }
      result.append(Messages.format("BorderPropertyDescriptor.MARGIN_CAPTION", inset));
      firstItem = false;
    }

    // Format style
    BorderType type = input.getType();
    // Simple is the default text: ids 0, 2, 3 and 5 get their own captions, and any other id,
    // including 1, keeps the simple caption. The style part is appended only when a type is set.
    String typeString = Messages.getString("BorderPropertyDescriptor.BORDER_SIMPLE"); //$NON-NLS-1$
    if (type != null) {
      switch (type.getId()) {
        case 0:
          typeString = Messages.getString("BorderPropertyDescriptor.BORDER_NONE"); //$NON-NLS-1$
          break;
        case 2:
          typeString = Messages.getString("BorderPropertyDescriptor.BORDER_LINES"); //$NON-NLS-1$
          break;
        case 3:
          typeString = Messages.getString("BorderPropertyDescriptor.BORDER_DOTS"); //$NON-NLS-1$
          break;
        case 5:
          typeString = Messages.getString("BorderPropertyDescriptor.BORDER_DOUBLE_LINES"); //$NON-NLS-1$
          break;
      }
      if (!firstItem) {
        result.append(", ");
      }
      result.append(typeString);
      firstItem = false;
    }
    
    // Format color
    String colorName = "black";
    Color color = input.getColor();
    if (color != null) {
      colorName = color.getName();
      // lookup predefined color symbolic name
      // if pure color components are stored look if matching one of the predefined colors
      Iterator<Color> colors = Color.listSystemColors();
      // The name of the first system color with a positive ident whose components equal this color
      // replaces the stored name.
      while (colors.hasNext()) {
        Color next = colors.next();
        if (next.getIdent() > 0 && next.colorEquals(color)) {
          colorName = next.getName();
          break;
        }
      }

      // Names beginning with RGB or CMYK are shown as they are. Other names are looked up under
      // "color_" plus the name, and a "TRANSLATE:" prefix in the result is stripped and trimmed.
      // For example, "TRANSLATE: red" becomes "red".
      if (!(colorName.startsWith("RGB") || colorName.startsWith("CMYK"))) {
        String translated = Messages.getString("color_" + colorName);
        if (translated.startsWith("TRANSLATE:")) {
          translated = translated.substring("TRANSLATE:".length()).trim();
        }
        colorName = translated;
      }
      if (!firstItem) {
        result.append(", ");
      }
      result.append(Messages.format("BorderPropertyDescriptor.COLOR_CAPTION", colorName));
      firstItem = false;
    }

    // Format width
    Integer width = input.getWidth();
    // The width number is passed unchanged to the caption format.
    if (width != null) {
      if (!firstItem) {
        result.append(", ");
      }
      firstItem = false;
      result.append(Messages.format("BorderPropertyDescriptor.WIDTH_CAPTION", input.getWidth()));
    }
    return result.toString();
  }

  /**
   * Values go to the editor unchanged; only the reverse direction is converted.
   */
  public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
    return value;
  }

  /**
   * check for empty border and return null if so
   */
  public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
    // A value that is not a Border, including null, is returned unchanged.
    if (value instanceof Border) {
      Border border = (Border) value;
      if (border.getColor() == null && border.getInset() == null && border.getType() == null
          && border.getWidth() == null) {
        return null;
      }
    }
    return value;
  }
}
