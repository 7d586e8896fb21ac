/*
 * Supplies the control center's server registry as an Eclipse UI service. Each create() call
 * returns a new ServerDescriptorRegistry, whatever interface or locators are passed.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class ServerDescriptorRegistryServiceFactory extends AbstractServiceFactory
{

	/**
	 * @see org.eclipse.ui.services.AbstractServiceFactory#create(java.lang.Class,
	 *      org.eclipse.ui.services.IServiceLocator,
	 *      org.eclipse.ui.services.IServiceLocator)
	 */
	public Object create(Class serviceInterface, IServiceLocator parentLocator,
			IServiceLocator locator)
	{
		return new ServerDescriptorRegistry();
	}

}
