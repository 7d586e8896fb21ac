/*
 * Checked exception carrying a width and a height; the constructor takes width first.
 */
package de.dorrevia.mtext.editor.device.swing;

class ResizeDimensionException extends Exception
{      
  private static final long serialVersionUID = -1694668298596624539L;

  int height, width;
  public ResizeDimensionException(int w, int h)
  {
    height = h;
    width = w;
  }
}
