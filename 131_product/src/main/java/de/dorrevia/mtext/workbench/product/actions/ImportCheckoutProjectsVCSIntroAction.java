/*
 * Loads the checkout configuration file named by ProductUtils into Properties and reads its "type"
 * entry. Only "SVN" or "GIT" go on. For those, it creates the checkout action contributed under
 * the extension point whose "id" equals the type, passes it all the loaded properties and runs it.
 * Every failure is reported to the user as a message.
 */
package de.dorrevia.mtext.workbench.product.actions;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.handlers.ICheckoutAction;
import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.mtext.workbench.product.ProductUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * An example intro part action that runs creating VCS projects
 * <p>
 * DE: An example intro part action that runs creating VCS projects
 */
public class ImportCheckoutProjectsVCSIntroAction implements IIntroAction {

	/**
	 * Contributions under this point are matched by their "id" attribute against the type, and
	 * their "class" attribute is instantiated.
	 */
	private static final String EXTENSION_POINT_ID = "de.dorrevia.mtext.product.checkoutAction";

	public void run(IIntroSite site, Properties params) {
		// Load the checkout configuration file
		final String checkoutConfFilename = ProductUtils.getCheckoutConfigurationFileName();
		Properties checkoutConfProperties = new Properties();
		try (FileInputStream inputStream = new FileInputStream(checkoutConfFilename)) {
			checkoutConfProperties.load(inputStream);
		} catch (FileNotFoundException e) {
			// A missing file is reported but execution continues with empty properties. The type
			// is then null, so the type check below shows its message and returns.
			CommonPlugin.errorMessage(this.getClass(), "", e.getMessage());
			CommonPlugin.logError(this.getClass(), "File \"" + checkoutConfFilename + "\" not found.", e);
		} catch (IOException e) {
			// Any other read error is rethrown unchecked and ends the action.
			throw new RuntimeException(e);
		}
		String type = checkoutConfProperties.getProperty("type");

		// Only "SVN" and "GIT" are supported:
		if ("SVN".equals(type) || "GIT".equals(type)) {
		} else {
			CommonPlugin.errorMessage(ImportCheckoutProjectsVCSIntroAction.class, "Wrong type parameter", "type parameter must be \"GIT\" or \"SVN\"");
			return;
		}
		// Null means no contribution matches the type, and that case is reported below.
		ICheckoutAction checkoutOperation = (ICheckoutAction) ExtensionPointUtils.createObjectByElementId(EXTENSION_POINT_ID, "id", type, "class");
		if (checkoutOperation != null) {
			checkoutOperation.setProperties(checkoutConfProperties);
			checkoutOperation.run();
		} else {
			CommonPlugin.errorMessage(ImportCheckoutProjectsVCSIntroAction.class, "Connection error", "This workbench installation probably does not include necessary plugins for this vcs type: " + type);
		}
	}

}
