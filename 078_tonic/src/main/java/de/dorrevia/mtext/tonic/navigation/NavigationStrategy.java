package de.dorrevia.mtext.tonic.navigation;

import com.google.gwt.user.client.Window;

import de.dorrevia.mtext.tonic.client.NativeUtils;

/**
 * Provides the navigation strategy to get the params of the calling
 *
 */
public interface NavigationStrategy {

    /**
     * Returns param value by it's key
     * @param paramKey key of param
     * @return param value
     */
    Object getNavigationParam(String paramKey);

    /**
     * Get the params of the calling URL
     */
    class ParamsNavigationStrategy implements NavigationStrategy {

        @Override
        public Object getNavigationParam(String paramKey) {
            // Returns null when the query string lacks the parameter.
            return Window.Location.getParameter(paramKey);
        }
    }

    /**
     * Get the params from JS variables
     */
    class JSNavigationStrategy implements NavigationStrategy {

        @Override
        public Object getNavigationParam(String paramKey) {
            // Values come from script variables rather than the URL, so they need not be strings.
            return NativeUtils.getVariableValue(paramKey);
        }
    }
}
