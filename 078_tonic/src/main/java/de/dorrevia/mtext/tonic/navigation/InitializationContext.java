package de.dorrevia.mtext.tonic.navigation;

import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;

/**
 * Context holding the {@link UIActionManager}, {@link I18N}, {@link ResourceLoader}, controller and {@link IDialogManager}
 * used for the initialization of components.
 */
public class InitializationContext<T extends ModuleController> {

    /**
     * These references are fixed at construction.
     */
    private final UIActionManager mActionManager;
    private final I18N mI18n;
    private final ResourceLoader mResourceLoader;
    private final T mController;
    private final IDialogManager mDialogManager;

    /**
     * The only mutable field. It stays null until the setter is called.
     */
    private ResponsiveContentSizeProvider mResponsiveContentSizeProvider;

    public InitializationContext(UIActionManager actionManager, I18N i18n, T controller, IDialogManager dialogManager,
            ResourceLoader resourceLoader) {
        mActionManager = actionManager;
        mI18n = i18n;
        mController = controller;
        mDialogManager = dialogManager;
        mResourceLoader = resourceLoader;
    }

    /**
     * Gets the {@link UIActionManager}.
     *
     * @return The {@link UIActionManager}.
     */
    public UIActionManager getActionManager() {
        return mActionManager;
    }

    /**
     * Gets the {@link I18N}.
     *
     * @return The {@link I18N}.
     */
    public I18N getI18n() {
        return mI18n;
    }

    /**
     * Returns resource loader
     *
     * @return resource loader
     */
    public ResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    /**
     * Gets the controller.
     *
     * @return The controller.
     */
    public T getController() {
        return mController;
    }

    /**
     * Gets the {@link IDialogManager}.
     *
     * @return The {@link IDialogManager}.
     */
    public IDialogManager getDialogManager() {
        return mDialogManager;
    }

    /**
     * Sets instance of responsive content size provider.
     *
     * @param responsiveContentSizeProvider the responsive content size provider
     */
    public void setResponsiveContentSizeProvider(ResponsiveContentSizeProvider responsiveContentSizeProvider) {
        mResponsiveContentSizeProvider = responsiveContentSizeProvider;
    }

    /**
     * Gets responsive content size provider instance
     *
     * @return responsive content size provider
     */
    public ResponsiveContentSizeProvider getResponsiveContentSizeProvider() {
        // Returns null if setResponsiveContentSizeProvider was never called.
        return mResponsiveContentSizeProvider;
    }
}
