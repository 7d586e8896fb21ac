/*
 * Supplies table text and fonts for syntax-element rows. Column 0 shows the element name and
 * column 1 its document's full name. The font shows the state reported by the dirty-element
 * provider: a modified element is italic, one in the dirty list is bold, and one that is both gets
 * a bold-italic font. That bold-italic font is built once from the default font and released on
 * dispose.
 */
package de.dorrevia.mtext.workbench.styles.views;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

final class StylesLabelProvider extends LabelProvider implements
		ILabelProvider, ITableLabelProvider, IFontProvider {

	final IDirtySyntaxElementProvider mDirtySyntaxElementProvider;

	public StylesLabelProvider(
			IDirtySyntaxElementProvider dirtySyntaxElementProvider) {
		mDirtySyntaxElementProvider = dirtySyntaxElementProvider;
	}

	@Override
	public Image getImage(Object element) {
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		return super.getText(element);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof SyntaxElementDesc) {
			switch (columnIndex) {
			case 0:
				return ((SyntaxElementDesc) element).getName();
			case 1:
				DocumentName docName = ((SyntaxElementDesc) element)
						.getDocName();
				// An element without a document shows an empty cell.
				return docName == null ? "" : docName.getFullName(true);
			default:
				break;
			}
		}

		// Non-syntax elements and columns beyond 1 get no text.
		return null;
	}

	private Font mBoldItalicFont;

	public Font getFont(Object element) {
		boolean italic = mDirtySyntaxElementProvider
				.isElementModified((SyntaxElementDesc) element);

		boolean bold = false;
		if (mDirtySyntaxElementProvider != null) {
			// The list's equals-based contains decides bold, so an equal element in the dirty list
			// is enough.
			bold = mDirtySyntaxElementProvider.getDirtyElements().contains(
					element);
		}

		// For example, modified and dirty gives bold-italic, only dirty gives bold, and neither
		// gives the plain default font.
		if (bold && italic) {
			return getBoldItalicFont(JFaceResources.getFontRegistry().get(
					JFaceResources.DEFAULT_FONT));
		} else if (bold) {
			return JFaceResources.getFontRegistry().getBold(
					JFaceResources.DEFAULT_FONT);
		} else if (italic) {
			return JFaceResources.getFontRegistry().getItalic(
					JFaceResources.DEFAULT_FONT);
		}

		return JFaceResources.getFontRegistry().get(
				JFaceResources.DEFAULT_FONT);
	}

	private Font getBoldItalicFont(Font font) {
		// The font is built lazily and cached, so later calls ignore the passed font and keep the
		// one derived first.
		if (mBoldItalicFont == null) {
			FontData[] fontData = font.getFontData();
			for (FontData data : fontData) {
				int style = data.getStyle();
				// Adds both bits while keeping any style bits already set.
				data.setStyle(style | SWT.BOLD | SWT.ITALIC);
			}

			mBoldItalicFont = ResourceHelper.getFont(font.getDevice(), fontData);
		}

		return mBoldItalicFont;
	}

	@Override
	public void dispose() {
		// Frees the cached bold-italic font, the only font created here; registry fonts are not
		// destroyed.
		ResourceHelper.destroyFont(mBoldItalicFont);

		super.dispose();
	}

}
