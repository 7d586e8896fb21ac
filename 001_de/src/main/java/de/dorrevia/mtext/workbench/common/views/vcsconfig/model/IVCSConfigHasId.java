/*
 * Lets a config item expose its identifying string through getId.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

public interface IVCSConfigHasId
{
	String getId();
}
