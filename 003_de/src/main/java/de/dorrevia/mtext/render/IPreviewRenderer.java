/*
 * Declares what a preview of a paged model must offer: the page count; per-page offsets, sizes and
 * output control; a model iterator for searching; getting and setting the selection; drawing a
 * page or its background onto a Device; and producing a scaled page image. It can also be switched
 * to on-screen output with a graphics configuration.
 */
package de.dorrevia.mtext.render;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ModelIterator;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.SearchOptions;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

public interface IPreviewRenderer
{
  int getNumberOfPages();

  ModelIterator getModelIterator(SearchOptions searchOptions);

  int getStartOffset(int index);

  int getEndOffset(int index);

  OutputControl getOutputControl(int index);

  int getPageHeight(int index);

  int getPageWidth(int index);

  int getMaxWidth();

  Point getSelection();

  void setSelection(Point selection);

  void setRenderOnScreen(boolean renderOnScreen, GraphicsConfiguration graphicsConfig);

  void renderPage(int pageIndex, Device device, int xoffset, int yoffset, int newline);

  Point getOffsetLocation(int index);

  BufferedImage getPageImage(int pageIndex, double scaleX, double scaleY);

  void renderPageBackground(Device device, int[] xtfix, int[] ytfix, Color color);

}
