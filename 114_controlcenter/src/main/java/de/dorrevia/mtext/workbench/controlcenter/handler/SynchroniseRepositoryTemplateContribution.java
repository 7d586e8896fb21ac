/*
 * Adds a dynamic menu entry that lists repository synchronisation script templates, and copies a
 * chosen template into the active server's script file before opening that file in the script
 * editor. fill adds a cascade item only when the active server descriptor is CONNECTED and at
 * least one template is resolved; each template item is enabled only if the user has PACKAGE_ADMIN
 * permission. Choosing an item calls useTemplate, which asks before replacing an existing local or
 * server-side script; failures are only logged.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Contribution that dynamically creates repository synchronisation script templates.
 */
public class SynchroniseRepositoryTemplateContribution extends ContributionItem {

	@Override
	public void fill(Menu menu, int index) {
		super.fill(menu, index);

		// only activate if current selected server is connected
		ServerDescriptor descriptor = ControlCenterPlugin.getDefault()
				.getServerDescriptorRegistry().getActiveServerDescriptor();
		if (descriptor != null
				&& descriptor.getState() == IServerDescriptor.ServerState.CONNECTED) {

			MText mtext = descriptor.getMText();
			// A null MText leaves the template items visible but disabled.
			boolean isPermited = mtext == null ? false : mtext
					.isUserPermissionGranted(UserPermission.PACKAGE_ADMIN);

			RepositorySynchronisationTemplateProvidersResolver sftResolver = new RepositorySynchronisationTemplateProvidersResolver();
			Map<String, URL> extensions = sftResolver.getElementMap();

			// create single selectable x-template menu item
			if (extensions.size() > 0) {
				// The item is inserted at the index the menu passes in, so it takes this
				// contribution's slot.
				MenuItem menuItem = new MenuItem(menu, SWT.CASCADE, index);
				menuItem
						.setText(Messages
								.getString("SynchroniseRepositoryTemplateContribution.use_script_template")); //$NON-NLS-1$
				Image image = ControlCenterPlugin
						.getImage("icons/repositorySynchronisationScriptTemplates.gif"); //$NON-NLS-1$
				menuItem.setImage(image);

				Menu submenu = new Menu(menu);
				menuItem.setMenu(submenu);

				// create x-template menu items
				for (Map.Entry<String, URL> entry : extensions.entrySet()) {
					// Map keys become the item labels; the values are the template URLs to copy
					// from.
					createMenuItem(submenu, entry.getKey(), entry.getValue(), isPermited);
				}
			}

		}
	}

	/**
	 * Creates a menu item for the x-tempaltes.
	 * 
	 * @param menu
	 * @param displayName
	 * @param isPermited
	 * @param template
	 */
	private void createMenuItem(Menu menu, String displayName, final URL template,
			boolean isPermited) {
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(displayName);
		// Without permission the items stay visible but cannot be clicked.
		menuItem.setEnabled(isPermited);
		menuItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useTemplate(template);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	/**
	 * Inserts the x-template to repository sync script and open in script editor and prompts for
	 * overriding existing scripts.
	 * 
	 * @param template
	 *            The template to insert repository sync script.
	 */
	private void useTemplate(URL template) {
		// The active descriptor is looked up again at click time, so it may differ from the one in
		// place when the menu was built.
		ServerDescriptor descriptor = ControlCenterPlugin.getDefault()
				.getServerDescriptorRegistry().getActiveServerDescriptor();
		try {
			IFileStore scriptFile = RepositorySynchronisationScriptEditingSupport
					.getRepositorySynchronisationScriptFile(descriptor);
			// A script counts as existing if either the local file exists or the server already
			// holds a synchronisation script.
			boolean existingFile = scriptFile.fetchInfo().exists()
					|| RepositorySynchronisationScriptEditingSupport
							.serverHasRepositorySynchronisationScript(descriptor);
			if (existingFile) {
				// Only a Boolean.FALSE answer cancels before anything is written; any other result
				// goes on to replace the script.
				if (CommonPlugin
						.questionYesNoMessage(
								Messages
										.getString("SynchroniseRepositoryTemplateContribution.confirmation"), Messages.getString("SynchroniseRepositoryTemplateContribution.use_tempate_confirm")) == Boolean.FALSE) { //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}

			// Options 0 means no append flag, so the file's previous contents are replaced rather
			// than extended.
			OutputStream outputStream = scriptFile.openOutputStream(0, null);
			try {
				InputStream inputStream = template.openStream();
				try {
					// Copies in 1 KB chunks until read returns -1; the nested finally blocks close
					// both streams even when the copy fails.
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					inputStream.close();
				}
			} finally {
				outputStream.close();
			}

			RepositorySynchronisationScriptEditingSupport.editRepositorySynchronisationScript(
					descriptor, scriptFile, true);

		} catch (ExecutionException e) {
			// Each failure is only logged here; the menu action reports nothing else.
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		} catch (CoreException e) {
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		} catch (IOException e) {
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}
}
