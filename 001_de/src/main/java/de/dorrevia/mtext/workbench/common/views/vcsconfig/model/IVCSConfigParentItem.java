/*
 * Declares getChildren, returning a config item's children as an untyped object array.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

public interface IVCSConfigParentItem {

	Object[] getChildren();

}
