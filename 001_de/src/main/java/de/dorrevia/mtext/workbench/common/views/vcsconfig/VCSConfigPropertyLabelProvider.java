/*
 * Draws the rows of the VCS configuration tree, with an icon and styled text for each node. The
 * delegate built in getLabelProvider chooses the icon from the item's id prefix, or from its
 * suffix for host nodes. It styles the text by walking up the given content provider's parents to
 * find a host reference node. Every element is expected to be an IVCSConfigLabeledItem, because
 * getImage and getStyledText cast to that type without checking.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostRefTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.IVCSConfigLabeledItem;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class VCSConfigPropertyLabelProvider extends DelegatingStyledCellLabelProvider {

	public VCSConfigPropertyLabelProvider(VCSConfigContentProvider cp) {
		super(getLabelProvider(cp));
	}

	@Override
	public void update(ViewerCell cell) {
		// super.update then fills the cell from the delegate below, replacing this text with the
		// delegate's styled label and setting its image.
		cell.setText("Content");
		var display = cell.getControl().getDisplay();
		
		cell.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
		cell.setForeground(display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		super.update(cell);
	}
	
	private static IStyledLabelProvider getLabelProvider(VCSConfigContentProvider cp) {

		return new IStyledLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) { 
				// ignored
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) { 
				// Returning false means a property change never forces a row to be relabeled.
				return false;
			}
			
			@Override
			public void dispose() { 
				// ignored
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) { 
				// ignored
			}
			@Override
			public Image getImage(Object element) {
				// Ids that no branch below matches keep this default icon.
				String filename = "icons/datamodelnode.gif";
				IVCSConfigLabeledItem labeledItem = (IVCSConfigLabeledItem) element;
				String itemId = labeledItem.getItemId();		

				// The id prefixes pick the icon. Role roots, both inherited and plain, get the
				// role icon, and the global role root gets the server icon.
				if (itemId.startsWith("ContentHubConfigUtils.Hosts.User.Root")) {
					filename = "icons/vcs/user.gif";
				} else if (itemId.startsWith("ContentHubConfigUtils.Hosts.Role.Inherited.Root")
						|| itemId.startsWith("ContentHubConfigUtils.Hosts.Role.Root")) {
					filename = "icons/vcs/role.gif";
				} else if (itemId.startsWith("ContentHubConfigUtils.Hosts.Role.Global.Root")) {
					filename = "icons/vcs/server.gif";
				} else if (itemId.startsWith("ContentHubConfigUtils.Hosts.Root")) {
					filename = "icons/vcs/user.gif";
				} else if (itemId.startsWith("ContentHubConfigUtils.Hosts.Host.") 
						|| itemId.startsWith("ContentHub.VCSConfig.Hosts.HostRef."))  {
					// Host nodes are recognized by the host type name at the end of the id. For
					// example, an id ending in "GITLAB" gets gitlab.png, both Bitbucket types
					// share one icon, and any other ending falls back to server.gif.
					if (itemId.endsWith(GitHostType.GITEA.name())) {
						filename =  "icons/vcs/gitea.png";
					} else if (itemId.endsWith(GitHostType.GITLAB.name())) {
						filename =  "icons/vcs/gitlab.png";
					} else if (itemId.endsWith(GitHostType.GITHUB.name())) {
						filename =  "icons/vcs/github.png";
					} else if (itemId.endsWith(GitHostType.BITBUCKET_CLOUD.name()) || itemId.endsWith(GitHostType.BITBUCKET_SERVER.name())) {
						filename =  "icons/vcs/bitbucket.png";
					} else {
						filename =  "icons/vcs/server.gif";
					}
				} else if (itemId.equals("ContentHubConfigUtils.Repos")) {
					filename = "icons/vcs/repos.png";
				} else if (itemId.startsWith("ContentHubConfigUtils.Repos.RepoRef.")
						|| itemId.startsWith("ContentHubConfigUtils.Repos.Repo."))  {
					filename =  "icons/vcs/repo.gif";
				} else if (itemId.equals("ContentHubConfigUtils.Authorization")) {
					filename =  "icons/vcs/lock.png";
				} else if (itemId.equals("ContentHubConfigUtils.IgnoredFolders")) {
					filename =  "icons/vcs/ignored-folders.png";
				} else if (itemId.equals("ContentHubConfigUtils.DefaultUserInformation")
						|| itemId.equals("ContentHubConfigUtils.UserInformaion")){
					filename =  "icons/vcs/user.gif";
				}
				return CommonPlugin.getImage(filename);
			}
			
			@Override
			public StyledString getStyledText(Object element) {
				Object temp = element;
				
				// search for the enclosing host reference node
				
				while (temp != null && !(temp instanceof GitHostRefTreeItem)) {
					temp = cp.getParent(temp);
				}
				StyledString.Styler styler = null;
				
				if (temp instanceof GitHostRefTreeItem hostRefNode) {
					if (hostRefNode.isRoleItem()) {
						styler = VCSConfigStylerUtils.getRoleStyler();
					} 
				}
				if (element != null) {
					String itemId= ((IVCSConfigLabeledItem) element).getItemId();
					
					// Items under the inherited or global role roots are grayed by their id alone,
					// even when no host reference node is found above them.
					if (itemId.startsWith("ContentHubConfigUtils.Hosts.Role.Inherited.Root")
							|| itemId.startsWith("ContentHubConfigUtils.Hosts.Role.Global.Root")) {
						styler = VCSConfigStylerUtils.getRoleStyler();
					}
				}
				return new StyledString(getText(element), styler);
			}
			public String getText(Object element) { 
				// Labeled items show their label, and other elements fall back to toString.
				if (element instanceof IVCSConfigLabeledItem labeledItem) {
					return labeledItem.getLabel();
				} else {
					return element.toString();
				}
			}
		};
	}
	
}
