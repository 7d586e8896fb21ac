package de.dorrevia.mtext.workbench.common.handlers;

import java.util.Properties;

/**
 * A checkout of projects from a version control system, contributed by a version control
 * plug-in: it is given the properties of the checkout (repository, credentials, target), then run.
 */
public interface ICheckoutAction
{
	/**
	 * @param properties the properties of the checkout
	 */
	void setProperties(Properties properties);

	/** Checks the projects out. */
	void run();
}
