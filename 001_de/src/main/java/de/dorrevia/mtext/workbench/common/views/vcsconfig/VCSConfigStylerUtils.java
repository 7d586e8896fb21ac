/*
 * Holds shared, stateless text stylers for the VCS configuration tree, plus getStyler, which
 * decides when a node's text is bold. Each styler fetches its fonts and colors from the JFace
 * registries when applyStyles runs, so it must run on the UI thread. A null styler leaves the
 * default style. The class has a private constructor and cannot be instantiated.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigTreeLeaf;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.TextStyle;

public class VCSConfigStylerUtils {
	private static final Styler BOLD_STYLER  = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			// The font is looked up at paint time, so it follows the current registry font.
			textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}
		
	};
	private static final Styler RED_STYLER  = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			textStyle.foreground = SystemColor.RED;
		}
		
	};
	private static final Styler GRAY_STYLER  = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);;
			textStyle.foreground = SystemColor.DARK_GRAY;
		}
		
	};
	
	private static final StyledString.Styler ROLE_STYLER  = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			// Only the color changes, so the font stays as it is.
			textStyle.foreground = SystemColor.DARK_GRAY;
		}
		
	};
	
	private static final Styler ORANGE_STYLER  = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);;
			// Needs the UI thread. The colour is created once in the JFace colour registry,
			// which disposes it together with the display.
			final String colorKey = VCSConfigStylerUtils.class.getName() + ".orange";
			if (!JFaceResources.getColorRegistry().hasValueFor(colorKey)) {
				JFaceResources.getColorRegistry().put(colorKey, new RGB(255, 140, 0));
			}
			textStyle.foreground = JFaceResources.getColorRegistry().get(colorKey);
		}
		
	};
		
	private VCSConfigStylerUtils() {

	}
	public static Styler getStyler(Object element) {
		boolean bold = false;
		
		if (element instanceof EnumDependentTreeItem edti) {
			// An enum-dependent item whose selected value is an auth or user-info type is styled
			// by its type-selection child instead of by itself.
			Enum<?> value = edti.getTypeSelection().getValue();
			
			if (value instanceof GitAuthType || value instanceof GitUserInfoType) {
				element = edti.getTypeSelection();
			}
		}
		if (element instanceof VCSConfigTreeLeaf treeLeaf) {
			// Bold marks an editable leaf that holds a non-empty value. For example, an empty
			// editable value stays plain.
			bold = treeLeaf.isEditable() && treeLeaf.isValue() && !treeLeaf.isEmpty();
		} 
		return bold ? BOLD_STYLER : null;
		
	}
	public static Styler getRedStyler() {
		return RED_STYLER;
	}
	public static Styler getGrayStyler() {
		return GRAY_STYLER;
	}
	public static Styler getOrangeStyler() {
		return ORANGE_STYLER;
	}
	public static Styler getRoleStyler() {
		return ROLE_STYLER;
	}
	
}
