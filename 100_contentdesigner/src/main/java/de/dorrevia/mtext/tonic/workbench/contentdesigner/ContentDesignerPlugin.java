/*
 * Starts and stops the content designer bundle in the Eclipse workbench and holds its shared
 * registries and settings. On start it publishes the static instance and schedules a background
 * job that may offer to switch from the dark to the light theme. It also installs the workbench
 * logger factory, adds its class loader to ServiceRegistry and runs the designer context and
 * script runner registration on the UI thread. Finally it reads the external image extension point
 * into a namespace-keyed map that getExternalImageType serves. Stop removes the designer context
 * and class loader and clears the static instance; the remaining accessors read preference values
 * or lazily build the auto-correction provider.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.format.config.ResourceProviderAutoCorrectionConfigurationProvider;
import de.dorrevia.mtext.tonic.data.expression.ScriptRunnerFactory;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfigProvider;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.WorkspaceAutoCorrectionConfigProvider;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheck;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.LoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.WorkbenchScriptRunnerFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfoFactory;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.css.swt.theme.IThemeManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Plugin class for the content designer.
 *
 */
public class ContentDesignerPlugin extends AbstractUIPlugin {

    /**
     * Bundle id used to resolve this plugin's image descriptors, the shared image helper and the
     * placeholder image resource.
     */
    public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.contentDesigner";

    /**
     * Id of the standard Eclipse Properties view.
     */
    public static final String PROPERTIES_VIEW_ID = "org.eclipse.ui.views.PropertySheet";

    public static final String DATA_VIEW_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView";

    /** The plugin. */
    private static ContentDesignerPlugin plugin;

    /**
     * Filled only in start from the externalimageregistry extension point, keyed by each element's
     * namespace attribute.
     */
    private final HashMap<String, PropertyDescriptorInfoFactory> mExternalImageTypes = new HashMap<String, PropertyDescriptorInfoFactory>();

    /**
     * Created with the plugin; its context is added during start and removed again in stop on the
     * UI thread.
     */
    private final DesignerSupport mDesignerSupport = new DesignerSupport();

    /**
     * Null until the first call to getAutoCorrectionConfigProvider, which creates it and then
     * reuses it.
     */
    private WorkspaceAutoCorrectionConfigProvider mAutoCorrectionConfigProvider;

    /**
     * The two theme ids are compared with the engine's active theme and written to the theme
     * bundle's instance preferences when switching.
     */
    private static final String DARK_THEME_ID = "org.eclipse.e4.ui.css.theme.e4_dark";
    private static final String LIGHT_THEME_ID = "org.eclipse.e4.ui.css.theme.e4_default";
    private static final String THEME_BUNDLE_ID = "org.eclipse.e4.ui.css.swt.theme";
    private static final String ACTIVE_THEME_PREF = "themeid";
    /**
     * A missing key counts as true, so the dark theme prompt appears until the plugin stores false
     * after showing it once.
     */
    private static final String SHOW_DARK_THEME_PROMPT_PREF = "showDarkThemePrompt";

    /**
     * Each getLogger call returns a new WorkbenchLogger; get hands out one shared factory for
     * StaticLoggerFactory.init.
     */
    static class WorkbenchLoggerFactory implements LoggerFactory {

        private static LoggerFactory instance;

        @Override
        public Logger getLogger() {
            return new WorkbenchLogger();
        }

        public static LoggerFactory get() {
            // The second null check inside the lock covers a thread that waited while another
            // thread created the instance.
            if (instance == null) {
                synchronized (WorkbenchLoggerFactory.class) {
                    if (instance == null) {
                        instance = new WorkbenchLoggerFactory();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set early so that getDefault, which getActiveWorkbenchShell uses, already works when the
        // theme job runs.
        plugin = this;
        // The job runs off the UI thread; promptDarkToLightThemeChange moves its dialog work onto
        // the UI thread through CommonPlugin.syncExec.
        Job checkTheme = new Job(Messages.getString("DarkThemePrompt.JobName")) {
            protected IStatus run(IProgressMonitor monitor) {
                promptDarkToLightThemeChange(context);
                return Status.OK_STATUS;
            }
        };
        checkTheme.schedule();

        StaticLoggerFactory.init(WorkbenchLoggerFactory.get());

        // stop removes this class loader again.
        ServiceRegistry.addClassLoader(this.getClass().getClassLoader());
        // Display.getCurrent is null off the UI thread, so both registrations are queued with
        // asyncExec and run later in the order queued; on the UI thread they run at once.
        if (Display.getCurrent() == null)
        {
            Display.getDefault().asyncExec(() -> addDesignerContext());
            Display.getDefault().asyncExec(() -> registerTimingOutScriptRunnerFactory());
        }
        else
        {
            addDesignerContext();
            registerTimingOutScriptRunnerFactory();
        }

        // initialize extension points
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint("de.dorrevia.mtext.tonic.contentdesigner.externalimageregistry");
        IExtension[] extensions = extensionPoint.getExtensions();
        for (int j = 0; j < extensions.length; j++) {
            IConfigurationElement[] points = extensions[j].getConfigurationElements();
            for (int i = 0; i < points.length; i++) {
                // Elements with any other name are ignored.
                if ("ExternalImage".equals(points[i].getName())) {
                    try {
                        // createExecutableExtension instantiates the class named by the factory
                        // attribute; a CoreException is logged and the loop continues with the
                        // next element.
                        PropertyDescriptorInfoFactory objImpl = (PropertyDescriptorInfoFactory) points[i].createExecutableExtension("factory");
                        registerExternalImageType(points[i].getAttribute("namespace"), objImpl);
                    } catch (CoreException e) {
                        CommonPlugin.logError(this.getClass(), e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Looks up the theme manager service, then on the UI thread checks whether the dark theme is
     * active. If it is, it asks the user once, records that the prompt was shown, and on a yes
     * persists and applies the light theme and offers a workbench restart.
     */
    private void promptDarkToLightThemeChange(BundleContext context) {
        ServiceReference<IThemeManager> tmServiceRef =
                context.getServiceReference(IThemeManager.class);
        IThemeManager tmService = (IThemeManager) context.getService(tmServiceRef);

        // True when the key was never stored or is still true, so a first start always reaches the
        // theme check.
        if (!getPreferenceStore().contains(SHOW_DARK_THEME_PROMPT_PREF) || getPreferenceStore().getBoolean(SHOW_DARK_THEME_PROMPT_PREF)) {
            CommonPlugin.syncExec(() ->
            {
                Display current = Display.getCurrent();
                // The theme engine is looked up per display, so nothing happens when no current
                // display exists.
                if (current != null) {
                    IThemeEngine tmEngine = tmService.getEngineForDisplay(current);
                    String activeThemeId = tmEngine.getActiveTheme().getId();
                    if (activeThemeId.equals(DARK_THEME_ID)) {
                        boolean switchToLightTheme =
                                MessageDialog.openQuestion(
                                        getActiveWorkbenchShell(),
                                        Messages.getString("DarkThemePrompt.Title"),
                                        Messages.getString("DarkThemePrompt.Message"));
                        // The flag is stored as false whatever the answer, so the question is
                        // asked only once; it is saved at once if the store can persist.
                        IPreferenceStore ps = getPreferenceStore();
                        ps.setValue(SHOW_DARK_THEME_PROMPT_PREF, Boolean.FALSE.toString());
                        if (ps instanceof IPersistentPreferenceStore) {
                            try {
                                ((IPersistentPreferenceStore) ps).save();
                            } catch (IOException e) {
                                CommonPlugin.logError(this.getClass(), "Error saving preference key 'showDarkThemePrompt' value", e);
                            }
                        }

                        if (switchToLightTheme) {
                            IEclipsePreferences themeBundleNode =
                                    InstanceScope.INSTANCE.getNode(THEME_BUNDLE_ID);
                            // Writing themeid into the theme bundle's instance scope and flushing
                            // it keeps the light theme after a restart; a failed flush is only
                            // logged.
                            themeBundleNode.put(ACTIVE_THEME_PREF, LIGHT_THEME_ID);
                            try {
                                themeBundleNode.flush();
                            } catch (BackingStoreException e) {
                                CommonPlugin.logError(this.getClass(), "Error saving preference key 'org.eclipse.e4.ui.css.swt.theme' value", e);
                            }
                            // Applies the light theme to the running display right away.
                            tmEngine.setTheme(LIGHT_THEME_ID, false);

                            MessageDialog restartDialog = new MessageDialog(
                                    null,
                                    WorkbenchMessages.ThemeChangeWarningTitle,
                                    null,
                                    WorkbenchMessages.ThemeChangeWarningText,
                                    MessageDialog.QUESTION,
                                    2,
                                    new String[] {
                                            WorkbenchMessages.Workbench_RestartButton,
                                            WorkbenchMessages.Workbench_DontRestartButton
                                    });
                            // Index 0 is the Restart button; the restart is posted with asyncExec
                            // so it runs after this dialog and the surrounding syncExec have
                            // finished.
                            if (restartDialog.open() == 0) {
                                Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().restart());
                            }
                        }
                    }
                }
            });
        }
    }

    private void registerTimingOutScriptRunnerFactory() {
        // Publishes WorkbenchScriptRunnerFactory under the ScriptRunnerFactory key of the shared
        // ContextRegistry.
        ContextRegistry.getInstance().push(ScriptRunnerFactory.class, new WorkbenchScriptRunnerFactory());
    }

    private void addDesignerContext() {
        mDesignerSupport.addContext();
    }

    public static String getNoImagePlaceholderURL() {
        // Resolves icons/placeholder_image.png inside this bundle and returns its URL in external
        // string form.
        return Platform.getBundle(PLUGIN_ID).getResource("/icons/placeholder_image.png").toExternalForm();
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // syncExec blocks until the context is removed on the UI thread, before the class loader
        // and static instance are cleared.
        Display.getDefault().syncExec(() ->mDesignerSupport.removeContext());
        ServiceRegistry.removeClassLoader(this.getClass().getClassLoader());
        // After stop, getDefault returns null.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static ContentDesignerPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path.
     *
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Liefert das Bild für den übergebenen String.
     * @param path Namen des Bildes
     * @return das zugehörige Bild
     */
    public static Image getImage(String path)
    {
        // Images come from the shared helper bound to PLUGIN_ID.
        EditorPluginImageHelper editorPluginImageHelper = ContentDesignerPlugin.getPluginImageHelper();
        Image result = editorPluginImageHelper.getImage(path);
        return result;
    }

    public static EditorPluginImageHelper getPluginImageHelper() {
        return EditorPluginImageHelper.getInstance(PLUGIN_ID);
    }

    public static Shell getActiveWorkbenchShell()
    {
        // With no active workbench window, for example when called off the UI thread, the method
        // returns null.
        IWorkbenchWindow window = getDefault().getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        return null;
    }

    /**
     * Liefert die Instanz der Designer Support-Klasse
     * @return die Designer Support-Klasse
     */
    public DesignerSupport getDesignerSupport() {
        return mDesignerSupport;
    }

    void registerExternalImageType(String namespace, PropertyDescriptorInfoFactory propertyDescriptors) {
        // A later registration for the same namespace replaces the earlier one.
        mExternalImageTypes.put(namespace, propertyDescriptors);
    }

    public PropertyDescriptorInfoFactory getExternalImageType(String namespace) {
        // Returns null for a namespace that no extension registered.
        return mExternalImageTypes.get(namespace);
    }

    public boolean isScriptExecutionTimeoutEnabled() {
        // An unset key reads as the preference store's default for booleans.
        return getPreferenceStore().getBoolean("maxScriptTimeoutCheck");
    }

    public boolean isAutomaticRefreshOfMultipleReferencedModels() {
        return getPreferenceStore().getBoolean("automaticRefreshOfMultipleReferencedModels");
    }

    public int getScriptExecutionTimeout() {
        // An unset key reads as the store's int default.
        return getPreferenceStore().getInt("maxScriptTimeout");
    }

    public boolean isEditableInlineFields() {
        return getPreferenceStore().getBoolean("editableInlineFields");
    }

    public boolean isShowValidationProblems() {
        return getPreferenceStore().getBoolean("showValidationProblems");
    }

    public String getTemplateTestingLocalhostIPAddress() {
        return getPreferenceStore().getString("templateTestingLocalHostIPAddress");
    }

    /**
     * Turns the validateTextInsertion preference into a check type and code page, defaulting to
     * NONE with Cp1252. Example: AUTO gives AUTO with Cp1252, while UTF-8 gives CODEPAGE with
     * UTF-8.
     */
    public TextInsertionCheckOption getTextInsertionCheckOption() {
        String option = getPreferenceStore().getString("validateTextInsertion");
        TextInsertionCheck type = TextInsertionCheck.NONE;
        String codepage = "Cp1252";
        if (option != null && !option.isEmpty()) {
            // Only "none" and "auto" are matched, ignoring case; any other text is taken as a code
            // page name, kept in its stored case.
            switch (option.toLowerCase())
            {
                case "none":
                    type = TextInsertionCheck.NONE;
                    break;
                case "auto":
                    type = TextInsertionCheck.AUTO;
                    break;
                default:
                    type = TextInsertionCheck.CODEPAGE;
                    codepage = option;
                    break;

            }
        }
        return new TextInsertionCheckOption(type, codepage);
    }

    public AutoCorrectionConfigProvider getAutoCorrectionConfigProvider()
    {
        if (mAutoCorrectionConfigProvider == null)
        {
            mAutoCorrectionConfigProvider = new WorkspaceAutoCorrectionConfigProvider(new ResourceProviderAutoCorrectionConfigurationProvider(CommonPlugin.getWorkbenchResourceProvider()));
        }
        return mAutoCorrectionConfigProvider;
    }
}
