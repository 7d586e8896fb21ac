/*
 * Holds an int key and an arbitrary parameter object. Both are fixed at construction.
 */
package de.dorrevia.mtext.tonic.ui.common;

public class GridActionParameter {

  private final int mKey;
  private final Object mParameter;
  
  public GridActionParameter(final int key, final Object parameter) {
    mKey = key;
    mParameter = parameter;
  }
  
  public int getKey() {
    return mKey;
  }
  
  public Object getParameter() {
    return mParameter;
  }
  
}
