/*
 * Hands every service request the single test user provider that the plugin activator creates
 * lazily on first use and then keeps.
 */
package de.dorrevia.mtext.workbench.testuser;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Factory for {@link DocumentUserInformationProvider}.
 */
public class DocumentUserInformationProviderServiceFactory extends AbstractServiceFactory
{

    /**
     * Ignores the requested interface and both locators, so the same provider comes back whatever
     * is asked; the plugin must already be started.
     */
    @Override
    public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator)
    {
        return TestUserPlugin.getDefault().getTestUserProvider();
    }
}
