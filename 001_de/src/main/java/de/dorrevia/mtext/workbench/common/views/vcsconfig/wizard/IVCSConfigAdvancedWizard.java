/*
 * Implemented by pages that can show or hide an advanced input area.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

public interface IVCSConfigAdvancedWizard
{
	void setAdvancedVisible(boolean visible);
}
