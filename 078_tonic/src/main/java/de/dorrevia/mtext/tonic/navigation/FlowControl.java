package de.dorrevia.mtext.tonic.navigation;

import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import de.dorrevia.mtext.tonic.client.ClientContext;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.module.AbstractKeysAwareFactory;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.ComponentUI;
import de.dorrevia.mtext.tonic.ui.common.ComponentUI.UIComponentKey;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls the UI flow of the tonic web-application by providing interaction points to create a new document, show existing documents
 * or initialize the first UI step of the tonic web-application.
 */
public class FlowControl {

    /**
     * Id of the host page element that holds the content root. The constructor and getRootPanel
     * both look the element up by this id, so the page must contain it.
     */
    private static final String CONTENT = "content";
    private static final Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(FlowControl.class);
    /**
     * Set once by init and never replaced. get() returns null until init has run.
     */
    private static FlowControl mInstance;

    private final Map<UIComponentKey, UIComponent> mComponentMap = new HashMap<UIComponentKey,UIComponent>();
    private final Map<ComponentUI.UIComponentKey, UIComponentFactory> mComponentFactories = new HashMap<ComponentUI.UIComponentKey, UIComponentFactory>();
    private final FlowControlContext mContext;
    private final ContentRoot mContentRoot = new ContentRoot();

    /**
     * The content root is attached to the page during construction, so the content element must
     * exist before init is called.
     */
    private FlowControl(FlowControlContext context) {
        mContext = context;
        RootPanel.get(CONTENT).add(mContentRoot);
    }

    /**
     * Gets the root panel for this {@link FlowControl} instance.
     *
     * @return the root panel for this {@link FlowControl} instance.
     */
    public static RootPanel getRootPanel() {
        return RootPanel.get(CONTENT);
    }

    /**
     * Initializes the flow control in a thread safe way.
     *
     * @param context The {@link FlowControlContext} of this instance.
     * @return The initialized instance of {@link FlowControl}.
     */
    public static FlowControl init(FlowControlContext context) {
        // Only the first call creates the instance. Later calls return that instance, and the
        // context they pass is ignored.
        if (mInstance == null) {
            synchronized (FlowControl.class) {
                if (mInstance == null) {
                    mInstance = new FlowControl(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Gets the initialized instance of {@link FlowControl}.
     *
     * @return The initialized instance of {@link FlowControl}.
     */
    public static FlowControl get() {
        return mInstance;
    }

    /**
     * Registers a new {@link UIComponentFactory} to the {@link FlowControl}.
     *
     * @param factories The {@link UIComponentFactory} to register.
     */
    public void addFactories(UIComponentFactory... factories) {
        // A null or empty array registers nothing. Every key a factory supports maps to that
        // factory, and a later factory for the same key replaces the earlier one.
        if (Utils.isNotEmpty(factories)) {
            for (UIComponentFactory factory : factories) {
                UIComponentKey[] componentKeys = factory.getSupportedKeys();

                for (UIComponentKey componentKey : componentKeys) {
                    mComponentFactories.put(componentKey, factory);
                }

                LOGGER.info("Registered component factory " + factory);
            }
        }
    }

    private void go(ComponentUI.UIComponentKey key, ComponentInitContainer componentInit) {
        go(key, componentInit, null);
    }

    /**
     * A cached component is reused. Otherwise it is created through a factory, the lazy provider
     * or a remote redirect. Any exception is caught here and reported as an error dialog, so
     * callers never see it.
     */
    private void go(ComponentUI.UIComponentKey key, ComponentInitContainer componentInit, RemoteComponentRequest remoteRequest) {

        UIComponent component = getComponent(key);

        try {
            if (component == null) {
                newComponentRequest(key, componentInit, remoteRequest);
            } else {
                addComponent(key, component, componentInit);
            }
        } catch (Exception e) {
            LOGGER.warn("Navigation failed: " + e.getMessage(), e);
            // addComponent caches the component before attaching and initializing it. Removing the
            // key means the next navigation creates the component anew instead of reusing one that
            // failed halfway.
            unregister(key);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    /**
     * Lookup order is a registered factory, then the lazy provider, then a browser redirect. If
     * none applies, the IllegalStateException is caught by go and shown as an error dialog.
     */
    private void newComponentRequest(ComponentUI.UIComponentKey key, ComponentInitContainer componentInit, RemoteComponentRequest remoteRequest) {
        // throws IllegalStateException if neither factory nor remoteRequest is given
        UIComponentFactory factory = mComponentFactories.get(key);

        if (factory != null) {
            // factory was found and component created
            UIComponent component = factory.create(key);
            addComponent(key, component, componentInit);
            return;
        }

        boolean isFactoryIdentified = false;
        if (mContext.getFactoriesProvider() != null) {
            // need to init lazy load
            isFactoryIdentified = mContext.getFactoriesProvider().loadComponentFactory(new LazyComponentFactoriesProvider.ComponentLoadRequest(key, componentInit));
        }

        // Once the provider accepts the request, nothing is cached, added or initialized here; the
        // provider receives the init container for that reason.
        if (isFactoryIdentified) {
            // loading was successful
            return;
        }

        if (remoteRequest != null) {
            // Reached only when no factory is registered and the provider declined or is absent.
            locationRedirectToComponent(key, remoteRequest);
        } else {
            throw new IllegalStateException("Navigation failed: Neither component factory nor remoteRequest for '" + key + "' found.");
        }
    }

    /**
     * Order matters: the component is cached, attached, initialized with the container, and only
     * then gets postBuildInit, as the UIComponent contract states.
     */
    private void addComponent(UIComponentKey key, UIComponent component, ComponentInitContainer componentInit) {
        // at this point we have the component
        GWT.log("Navigation: " + key);
        mComponentMap.put(key, component);
        add(component);
        init(component, componentInit);
        component.postBuildInit();
    }

    private void locationRedirectToComponent(UIComponentKey key, RemoteComponentRequest remoteRequest) {
        LOGGER.warn("Component factory for " + key + " not found.");

        final String remoteUrl = remoteRequest.buildComponentURL();
        LOGGER.info(key + " component remote request: " + remoteUrl);
        // The browser leaves the page, so the current client state is lost.
        Window.Location.assign(remoteUrl);
    }

    /**
     * A null component adds nothing to the screen, although its key has already been put in the
     * cache.
     */
    private void add(UIComponent c) {
        if (c == null) {
            return;
        }
        mContentRoot.addComponent(c.getComponent(), c.getLayoutData());
    }

    /**
     * Shows the {@link de.dorrevia.mtext.tonic.module.Dialog} for the given {@link Enum} code without any parameters.
     *
     * @param code The code for which the {@link de.dorrevia.mtext.tonic.module.Dialog} should be shown.
     */
    public void showDialog(Enum code) {
        // The cast picks the String-varargs overload and passes a null params array.
        this.showDialog(code, null, (String[]) null);
    }

    /**
     * Shows the {@link de.dorrevia.mtext.tonic.module.Dialog} for the given {@link Enum} code and an array of string parameters.
     *
     * @param code   The code for which the {@link de.dorrevia.mtext.tonic.module.Dialog}
     *               should be shown.
     * @param params The string parameters that are needed to properly show the
     *               {@link de.dorrevia.mtext.tonic.module.Dialog}.
     */
    public void showDialog(Enum code, Object parameter, String... params) {
        // The cast on the null listener makes the four-argument overload the target.
        showDialog(code, parameter, (DialogHandlerListener) null, params);
    }

    /**
     * Shows the {@link de.dorrevia.mtext.tonic.module.Dialog} for the given {@link Enum} code and an array of string parameters.
     *
     * @param code     The code for which the {@link de.dorrevia.mtext.tonic.module.Dialog}
     *                 should be shown.
     * @param listener An implementation of {@link DialogHandlerListener} that can be used to
     *                 get notified after the show dialog interaction.
     * @param params   The string parameters that are needed to properly show the
     *                 {@link de.dorrevia.mtext.tonic.module.Dialog}.
     */
    public void showDialog(Enum code, Object parameter, DialogHandlerListener listener, String... params) {
        try {
            // Only ComponentInitializationException is caught and logged, so such a failure shows
            // no dialog. Other exceptions reach the caller.
            mContext.getDialogManager().showDialog(code, parameter, listener, params);
        } catch (ComponentInitializationException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Method for the application root navigation to the login page.
     */
    public void navigateToLogin() {
        Window.setTitle("Login");
        clearWholeScreen();
        // The screen is cleared first. The current URL is then stored in a global originalPath
        // variable of the top window. JsonUtils.escapeValue turns it into a quoted script string,
        // so quotes in the URL cannot end the literal.
        ScriptInjector.fromString(
                "var originalPath = " + JsonUtils.escapeValue(Window.Location.getHref()) + ";"
        ).setWindow(ScriptInjector.TOP_WINDOW).inject();

        // With SSO no login dialog is shown.
        if (!ClientContext.get().isUsingSSO()) {
            showDialog(DialogCode.LOGIN);
        }
    }

    /**
     * Method for the application root navigation to the main menu.
     * If there is no main menu existing, it will be created.
     */
    public void navigateToMainMenu() {
        navigateToMainMenu(new FullMenuInitContainer(null));
    }

    /**
     * Method for the application root navigation to the main menu.
     * If there is no main menu existing, it will be created.
     */
    public void navigateToMainMenu(UIComponentKey uiKey) {
        navigateToMainMenu(new FullMenuInitContainer(uiKey));
    }

    /**
     * Method for the application root navigation to the main menu.
     * If there is no main menu existing, it will be created.
     *
     * @param dataContainer A {@link de.dorrevia.mtext.tonic.navigation.ComponentInitContainer.MenuInitContainer} that gets initialized in the main menu view.
     */
    public void navigateToMainMenu(ComponentInitContainer dataContainer) {
        // A menu that is still on the screen is only re-initialized and the screen is left as it
        // is. The screen is cleared when the menu is built or has to be attached again.
        UIComponent menu = mComponentMap.get(UIComponentKey.MENU);
        if (menu == null || !menu.getComponent().isAttached()) {
            clearWholeScreen();
            go(UIComponentKey.MENU, dataContainer);
        } else {
            init(menu, dataContainer);
        }
    }

    /**
     * Method for the application root navigation to editor container.
     * If there is no editor container existing, it will be created.
     *
     * @param dataContainer A {@link DocumentDataContainer} that gets initialized in the editor container view.
     */
    public void navigateToEditor(DocumentDataContainer dataContainer) {
        if (dataContainer != null) {
            // The scroll position must be read before clearWholeScreen and before the editor is
            // re-added. A null container skips this step.
            dataContainer.setEditorScrollPanelVerticalScrollPosition(getEditorScrollPanelVerticalScrollPosition());
        }

        clearWholeScreen();

        UIComponent component = getComponent(ComponentUI.UIComponentKey.EDITOR_CONTAINER);
        // The flag reaches only a cached editor container. One newly created by a factory does not
        // get it here.
        if (component instanceof ScrollToPositionSupport) {
            ((ScrollToPositionSupport) component).setScrollToPosition(true);
        }

        go(UIComponentKey.EDITOR_CONTAINER, dataContainer);
    }

    /**
     * Method for navigation to a component.
     *
     * @param key The key of the {@link UIComponent}.
     */
    public void navigateTo(UIComponentKey key, ComponentInitContainer componentInit,
            FlowControl.RemoteComponentRequest remoteRequest) {
        // Makes sure the menu exists, with key as its main component key, before the main content
        // is replaced. For the MENU key nothing more is done.
        navigateToMainMenu(key);
        if (!UIComponentKey.MENU.equals(key)) {
            // Only the main content area is cleared, so the menu stays.
            mContentRoot.clearMainContent();
            go(key, componentInit, remoteRequest);
        }
    }

    /**
     * Method for navigation to a component.
     *
     * @param key The key of the {@link UIComponent}.
     */
    public void navigateTo(UIComponentKey key) {
        navigateTo(key, null);
    }

    /**
     * Method for navigation to a component.
     *
     * @param key           The key of the {@link UIComponent}.
     * @param componentInit A component init
     */
    public void navigateTo(UIComponentKey key, ComponentInitContainer componentInit) {
        navigateTo(key, componentInit, null);
    }

    /**
     * Clears the whole UI. Should only be used in cases where the navigation to another base component is needed.
     * Otherwise sub-menus can be destroyed unintentionally.
     */
    public void clearWholeScreen() {
        // Only the screen is cleared. Cached components stay in the map and are re-added on the
        // next navigation to their key.
        mContentRoot.clearAll();
    }

    /**
     * This method can be used by {@link Initializable}s to remove themselves before
     * they are getting destroyed in case there is a cache of {@link FlowControl.UIComponent} components.
     *
     * @param uiKey The key of the {@link FlowControl.UIComponent}
     */
    public void unregister(UIComponentKey uiKey) {
        mComponentMap.remove(uiKey);
    }

    private UIComponent getComponent(ComponentUI.UIComponentKey key) {
        return mComponentMap.get(key);
    }

    /**
     * Nothing happens for a null container or a component that is not Initializable. The unchecked
     * cast does no type check, so the container must be the type the component's init expects.
     */
    private void init(UIComponent component, ComponentInitContainer container) {
        if (container != null && component instanceof Initializable) {
            Initializable<ComponentInitContainer> initializable = (Initializable<ComponentInitContainer>) component;
            initializable.init(container);
        }
    }

    /**
     * A simple factory implementation that can be used to create new {@link FlowControl.UIComponent} instances.
     */
    public interface UIComponentFactory extends AbstractKeysAwareFactory<UIComponent, UIComponentKey> {
    }

    /**
     * The base component class that is needed for the components that are added to a {@link FlowControl}.
     * It contains a method to get the component itself as a {@link Component} and it's {@link VerticalLayoutContainer.VerticalLayoutData}.
     */
    public interface UIComponent<T extends Component> {
        /**
         * Method to get the id of this {@link UIComponent}.
         *
         * @return The {@link String} id of the component.
         */
        String getId();

        /**
         * Method to get the {@link Component} of this {@link UIComponent}.
         *
         * @return The {@link Component}.
         */
        T getComponent();

        /**
         * Method to get the {@link VerticalLayoutContainer.VerticalLayoutData} of this {@link UIComponent}.
         *
         * @return The {@link VerticalLayoutContainer.VerticalLayoutData}.
         */
        VerticalLayoutContainer.VerticalLayoutData getLayoutData();

        /**
         * Method for post build initiation. Called after this component is added and initialized.
         */
        void postBuildInit();
    }

    /**
     * A {@link ComponentInitContainer} to build a full menu view.
     */
    static class FullMenuInitContainer implements ComponentInitContainer.MenuInitContainer {

        /**
         * May be null, meaning the menu gets no default view.
         */
        private final UIComponentKey mKey;

        /**
         * Constructor for the menu data container.
         *
         * @param key The key of the UI component that should be the default view of the menu.
         */
        public FullMenuInitContainer(UIComponentKey key) {
            mKey = key;
        }

        /**
         * Method to check if there is a toolbar needed.
         *
         * @return True if the toolbar is needed.
         */
        @Override
        public boolean useToolbar() {
            return true;
        }

        /**
         * Method to get the default view of the menu.
         *
         * @return The key of the component that should be the default view.
         */
        @Override
        public UIComponentKey getMainComponentKey() {
            return mKey;
        }
    }

    /**
     * buildComponentURL is package-private, so subclasses must live in this package. It is used
     * only when no component factory can be found.
     */
    public abstract static class RemoteComponentRequest {

        /**
         * Append params etc if required.
         *
         * @return URL for remote request
         */
        abstract String buildComponentURL();
    }

    /**
     * The factories provider may be null; newComponentRequest then skips lazy loading. The dialog
     * manager is used by showDialog without a null check.
     */
    public static class FlowControlContext {

        private final LazyComponentFactoriesProvider mFactoriesProvider;
        private final IDialogManager mDialogManager;

        public FlowControlContext(LazyComponentFactoriesProvider factoriesProvider,
                IDialogManager dialogManager) {
            mFactoriesProvider = factoriesProvider;
            mDialogManager = dialogManager;
        }

        public LazyComponentFactoriesProvider getFactoriesProvider() {
            return mFactoriesProvider;
        }

        public IDialogManager getDialogManager() {
            return mDialogManager;
        }
    }

    public interface ScrollToPositionSupport {
        void setScrollToPosition(boolean scrollToPosition);

        int getEditorScrollPanelVerticalScrollPosition();
    }

    /**
     * Gets the vertical scroll position of the editor.
     *
     * @return The position in pixel.
     */
    public int getEditorScrollPanelVerticalScrollPosition() {
        UIComponent component = getComponent(UIComponentKey.EDITOR_CONTAINER);
        if (component instanceof ScrollToPositionSupport) {
            return ((ScrollToPositionSupport) component).getEditorScrollPanelVerticalScrollPosition();
        }
        // Returns 0 when no editor container is cached or it lacks scroll support.
        return 0;
    }
}
