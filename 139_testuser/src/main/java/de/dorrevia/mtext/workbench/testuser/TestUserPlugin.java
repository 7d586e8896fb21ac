package de.dorrevia.mtext.workbench.testuser;

import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.testuser.userprovider.TestUserInformationProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle/plugin class.
 * Used to create the path stuff for accessing files.
 */
public class TestUserPlugin extends AbstractUIPlugin
{
    /** the plugin/bundle ID */
    public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.testuser";
        
    // -------------------------- static interface -----------------------------

    /** the only instance of this plugin/bundle */
    private static TestUserPlugin plugin;
    /** Listener for changes of interest to the test users. */
    private TestUserHandler mTestUserHandler;
    /**
     * User information provider, only used by the registered factory to deliver a provider for the user.
     */
    private DocumentUserInformationProvider mTestUserProvider;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set before the handler is created, so getDefault already returns this instance for
        // anything the handler triggers.
        plugin = this;
        this.mTestUserHandler = new TestUserHandler();
        // The handler receives user saves and active server changes only through these two
        // registrations; stop undoes both.
        ControlCenterPlugin.getDefault().getMUserOperations().registerUserChangeListener(
            mTestUserHandler.getUserChangeListener());
        ControlCenterPlugin.getDefault().getServerDescriptorRegistry().addActiveDescriptorChangeListener(
            mTestUserHandler.getActiveServerDescriptorListener());

    }
    
    public void stop(final BundleContext aContext) throws Exception
    {
        // The listeners are removed before the instance is cleared, so no callback runs after
        // getDefault starts returning null.
        ControlCenterPlugin.getDefault().getServerDescriptorRegistry().removeActiveDescriptorChangeListener(
            mTestUserHandler.getActiveServerDescriptorListener());
        ControlCenterPlugin.getDefault().getMUserOperations().unregisterUserChangeListener(
            mTestUserHandler.getUserChangeListener());

        // From here on getDefault returns null.
        plugin = null;
        super.stop(aContext);
    }

    /**
     * get access to the active test user handler
     *
     * @return the test user handler used for updates and synchronisations
     */
    public TestUserHandler getTestUserHandler()
    {
        return mTestUserHandler;
    }

    // ------------------------------ useful static methods ----------------------
    
    /**
     * Get the only instance of the plugin to be accessed.
     */
    public static TestUserPlugin getDefault()
    {
        return plugin;
    }
    
    public static ImageDescriptor getImageDescriptor(final String aFilePath)
    {
        // Resolves the path inside this plugin's bundle.
        return imageDescriptorFromPlugin(TestUserPlugin.PLUGIN_ID, aFilePath);
    }

    /**
     * Shortcut method to get an image from the choosen path.
     *
     * @param aFilePath the path to the image within the plugin.
     * @return the image
     * @see EditorPluginImageHelper
     */
    public static Image getImage(String aFilePath)
    {
        EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(TestUserPlugin.PLUGIN_ID);
        Image image = editorPluginImageHelper.getImage(aFilePath);
        return image;
    }
    
    /**
     * get access to the test user provider, constructed to represent the current test user.
     *
     * @return the user provider for the current test user as defined in the user handler
     */
    public DocumentUserInformationProvider getTestUserProvider()
    {
        // Created on first request, after start has set the handler; every later call returns the
        // same instance.
        if (mTestUserProvider == null)
            mTestUserProvider = new TestUserInformationProvider(mTestUserHandler);
        return mTestUserProvider;
    }
}
