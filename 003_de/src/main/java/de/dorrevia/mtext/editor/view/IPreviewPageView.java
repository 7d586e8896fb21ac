/*
 * Declares a preview page's size, its rendering into a Device at an x/y offset with optional
 * vertical flip, and access to its IPreviewPage model.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.IPreviewPage;

import java.awt.GraphicsConfiguration;

public interface IPreviewPageView
{
  public int getHeight();
  
  public int getWidth();

  public void render(Device destFreePre, Rectangle Rectangle, int x, int y, boolean flipVertically,
      GraphicsConfiguration gconfig);
  
  public IPreviewPage getPreviewPage();

}
