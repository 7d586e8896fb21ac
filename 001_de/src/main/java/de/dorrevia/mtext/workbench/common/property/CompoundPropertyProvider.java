/*
 * Reports whether the object is a compound descriptor and supplies it.
 */
package de.dorrevia.mtext.workbench.common.property;

public interface CompoundPropertyProvider {
  boolean isCompoundPropertyDescriptor ();
  CompoundProperty getCompoundProperty ();
}
