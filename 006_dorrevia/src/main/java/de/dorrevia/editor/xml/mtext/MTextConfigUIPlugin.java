package de.dorrevia.editor.xml.mtext;

import de.dorrevia.tools.xml.config.mtext.views.ConfigurationView;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * UI bundle for plugins and views to edit the M-Text configuration.
 */
public class MTextConfigUIPlugin extends AbstractUIPlugin {

	public MTextConfigUIPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The bundle is started before the stored environment is loaded.
		ConfigurationView.loadStoredEnviroment();
	}
}
