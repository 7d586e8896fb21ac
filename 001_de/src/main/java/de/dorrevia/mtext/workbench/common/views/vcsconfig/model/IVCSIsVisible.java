/*
 * Declares isVisible; VCSConfigTreeLeaf asks its parent this to decide its own visibility.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

public interface IVCSIsVisible {

	boolean isVisible();
}
