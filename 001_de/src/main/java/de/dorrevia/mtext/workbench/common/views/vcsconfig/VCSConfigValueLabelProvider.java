/*
 * Supplies styled text for the value cells of the VCS configuration tree by wrapping an anonymous
 * IStyledLabelProvider in a DelegatingStyledCellLabelProvider. For each element it takes the text
 * from the leaf or from the type selection. It then chooses a gray, element-specific or role
 * styler, climbing ancestors through the shared content provider to find role host references. A
 * tooltip is produced only for non-empty ignored-folder leaves.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitAuthTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostRefTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigEnumTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigIgnoredFoldersTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigStringTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigTreeLeaf;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class VCSConfigValueLabelProvider extends DelegatingStyledCellLabelProvider {
	
	public VCSConfigValueLabelProvider(VCSConfigContentProvider provider) {
		super(
			new IStyledLabelProvider() {
				
				@Override
				public void removeListener(ILabelProviderListener listener) {
					
				}
				
				// Listeners are discarded and this returns false, so a property change never makes
				// JFace relabel a cell through this provider.
				@Override
				public boolean isLabelProperty(Object element, String property) {
					return false;
				}
				
				@Override
				public void dispose() {
					
				}
				
				@Override
				public void addListener(ILabelProviderListener listener) {
					
				}
				
				@Override
				public StyledString getStyledText(Object element) {
					// Elements that are neither leaves nor EnumDependentTreeItems keep this empty
					// text, and so do type selections that match neither enum below.
					String elementString = "";
					StyledString.Styler styler = null;
					if (element instanceof VCSConfigTreeLeaf) {
						VCSConfigTreeLeaf elem = (VCSConfigTreeLeaf) element;
						
						elementString = elem.getDisplayedValue();
						if (element instanceof VCSConfigEnumTreeLeaf) {
							VCSConfigEnumTreeLeaf<?> enumElem = (VCSConfigEnumTreeLeaf<?>) element;
							if (enumElem.getValue() instanceof RepoPermission
								&& enumElem.getValue() == RepoPermission.NOT_CONFIGURED) {
								styler = VCSConfigStylerUtils.getGrayStyler();
							}
						}
						
						Object parent = provider.getParent(element);
						
						// Under a GitAuthTreeItem, a string leaf shows its raw string instead of
						// getDisplayedValue, replacing the text chosen above.
						if (element instanceof VCSConfigStringTreeLeaf && parent instanceof GitAuthTreeItem) {
							elementString = ((VCSConfigStringTreeLeaf) element).getString();
						}
					} else if (element instanceof EnumDependentTreeItem) {
						EnumDependentTreeItem elem = (EnumDependentTreeItem) element;
						
						// Only auth-type and user-info-type selections produce text; any other
						// selection type leaves the cell empty.
						if (elem.getTypeSelection().getValue() instanceof GitAuthType 
							|| elem.getTypeSelection().getValue() instanceof GitUserInfoType) {
							elementString = elem.getTypeSelection().getValueAsString();
						}
						
						// A NOT_CONFIGURED auth type and an INHERIT user-info type are drawn gray,
						// matching the unset permission leaf case above.
						if ((elem.getTypeSelection().getValue() instanceof GitAuthType
							&& elem.getTypeSelection().getValue() == GitAuthType.NOT_CONFIGURED)
							|| (elem.getTypeSelection().getValue() instanceof GitUserInfoType
								&& elem.getTypeSelection().getValue() == GitUserInfoType.INHERIT)) {
							styler = VCSConfigStylerUtils.getGrayStyler();
						}
					}
					
					// The element-specific styler applies only when no gray case matched.
					if (styler == null) {
						styler = VCSConfigStylerUtils.getStyler(element);
					}
					
					Object temp = element;
					// Climbs until it reaches a GitHostRefTreeItem or a null parent at the root,
					// calling the provider once per level.
					while (temp != null && !(temp instanceof GitHostRefTreeItem)) {
						temp = provider.getParent(temp);
					}
					// A role host reference overrides every earlier choice, including gray, for
					// that item and for everything beneath it.
					if (temp instanceof GitHostRefTreeItem && ((GitHostRefTreeItem) temp).isRoleItem()) {
						styler = VCSConfigStylerUtils.getRoleStyler();
					}
					
					return new StyledString(elementString, styler);
				}
				
				@Override
				public Image getImage(Object element) {
					return null;
				}
			}
		);
	}
	
	@Override
	public String getToolTipText(Object element) {
		// Only a non-empty ignored-folders leaf gets a tooltip, built with getTooltipString(true);
		// returning null everywhere else means no tooltip is shown.
		if (element instanceof VCSConfigIgnoredFoldersTreeLeaf) {
			VCSConfigIgnoredFoldersTreeLeaf leaf = (VCSConfigIgnoredFoldersTreeLeaf) element;
			return !leaf.isEmpty() ? leaf.getTooltipString(true) : null;
		}
		return null;
	}
}
