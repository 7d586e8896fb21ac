package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.DialogFont;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for the font of a dialog item, a {@link DialogFont} chosen in the font
 * dialog. The property sheet and the cell editor show the same label, see
 * {@link #formatFontLabel(Object)}.
 */
public class FontPropertyDescriptor extends PropertyDescriptor
{
    public FontPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
        setLabelProvider(new LabelProvider()
        {
            public String getText(Object element)
            {
                return formatFontLabel(element);
            }
        });
    }

    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new FontDialogCellEditor(parent);
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        return editor;
    }

    /**
     * The label of a font value: name, size in points and styles, e.g. "Arial, 10 pt, bold,
     * italic". Null gives an empty label; any other value its string form.
     */
    public static String formatFontLabel(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (!(value instanceof DialogFont))
        {
            return value.toString();
        }
        DialogFont font = (DialogFont) value;
        StringBuilder result = new StringBuilder();
        result.append(font.getFontName() != null ? font.getFontName() : font.getFontFamily());
        if (font.getPointSize() > 0)
        {
            result.append(", ").append(new DecimalFormat("0.##").format(font.getPointSize())).append(" pt");
        }
        if (font.isBold())
        {
            result.append(", bold");
        }
        if (font.isItalic())
        {
            result.append(", italic");
        }
        if (font.isUnderlined())
        {
            result.append(", underlined");
        }
        if (font.isStrikeout())
        {
            result.append(", strikeout");
        }
        return result.toString();
    }
}
