// Written from its caller (ExportOpenXMLWizard).
package de.dorrevia.mtext.workbench.convert;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in <code>de.dorrevia.mtext.workbench.convert</code>. The export wizard
 * keeps its last export folder in this plug-in's dialog settings.
 */
public class ConvertPlugin extends AbstractUIPlugin {

    private static ConvertPlugin plugin;

    public ConvertPlugin() {
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // The wizards read and write classic documents through the editor UI; as the document
        // editor does, it is given the workbench's provider, so it loads the configuration and
        // fonts from the workspace.
        UI.getInstance().setResourceProviderFactory(null, CommonPlugin::getWorkbenchResourceProvider);
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ConvertPlugin getDefault() {
        return plugin;
    }
}
