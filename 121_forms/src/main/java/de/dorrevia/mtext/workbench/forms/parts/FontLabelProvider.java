/*
 * Turns a FontInformation into a text of the form "MText name, size, styles" for property views.
 * Style names are localized through Messages, and other elements get the default LabelProvider
 * text.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.viewers.LabelProvider;

public class FontLabelProvider extends LabelProvider {
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
     */
    @Override
	public String getText(Object element) {
        if (element instanceof FontInformation) {
			FontInformation fontInfo = (FontInformation) element;
			String fontStyle = getStyles(fontInfo);

			// Rounds the size to one decimal: 12.345 gives round(123.45) = 123, which becomes
			// 12.3.
			return fontInfo.getMTextName() + ", " + (Math.round(fontInfo.getPointSize() * 10) / 10.0)
					+ (fontStyle != null ? ", " + fontStyle : "");
        } else {
			return super.getText(element);
		}
    }

    private String getStyles(FontInformation fontInfo) {
        // Null means there is no style part, so no trailing comma is appended.
        if ((fontInfo == null) || (fontInfo.getStyle() == 0)) {
			return null;
		}

        StringBuilder result = new StringBuilder();
        if (fontInfo.isBold()) {
            String tmp = Messages.getString("FontStyle.BOLD"); //$NON-NLS-1$
            result.append(tmp);
        }
        if (fontInfo.isItalic()) {
            // The separator is only needed when bold was written first.
            if (result.length() != 0) {
                result.append(", "); //$NON-NLS-1$
            }
            result.append(Messages.getString("FontStyle.ITALIC")); //$NON-NLS-1$
        }

        return result.toString();
    }
}
