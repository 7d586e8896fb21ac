/*
 * Declares one accessor that returns a value as a plain Object.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

public interface PropertyValue {

  public Object getValue();
  
}
