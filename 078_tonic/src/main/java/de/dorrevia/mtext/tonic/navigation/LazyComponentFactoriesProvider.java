package de.dorrevia.mtext.tonic.navigation;

import de.dorrevia.mtext.tonic.ui.common.ComponentUI;

/**
 * Loads component factories on demand for the given component key.
 */
public interface LazyComponentFactoriesProvider {

    /**
     * Loads the factory for the component key of the given request.
     *
     * @param request the load request with the component key and its init container
     * @return true if component was supported by provider. False otherwise
     */
    boolean loadComponentFactory(ComponentLoadRequest request);

    /**
     * Carries the init container because FlowControl neither adds nor initializes the component
     * once the provider accepts the request. The container may be null.
     */
    class ComponentLoadRequest {

        private final ComponentUI.UIComponentKey mKey;
        private final ComponentInitContainer mComponentInit;

        public ComponentLoadRequest(ComponentUI.UIComponentKey key, ComponentInitContainer componentInit) {
            mKey = key;
            mComponentInit = componentInit;
        }

        public ComponentUI.UIComponentKey getKey() {
            return mKey;
        }

        public ComponentInitContainer getComponentInit() {
            return mComponentInit;
        }
    }
}
