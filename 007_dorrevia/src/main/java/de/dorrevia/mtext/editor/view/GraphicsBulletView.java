package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;

/**
 * View implementation for the rendering of a graphics bullet.
 *
 */
public class GraphicsBulletView extends LineView implements Renderable {
  
  private static final boolean ANTIALIASED_BULLETS = true;

  private GraphicsBulletData mGrData = null;
  
  /**
   * Constructor for GraphicsBulletView.
   * 
   * @param documentStartOffset the absolute start offset inside the document
   * @param grDat the data describing the bullet
   */
  public GraphicsBulletView(ParagraphView paragraph, int documentStartOffset, boolean showSpellErrors,
      GraphicsBulletData grDat) {
    super(paragraph, documentStartOffset, showSpellErrors);
    mGrData = grDat;
  }

  public GraphicsBulletView(ParagraphView paragraph, int documentStartOffset, GraphicsBulletData grDat) 
  {
    super(paragraph, documentStartOffset);
    mGrData = grDat;
  }

  @Override
  public View getChild(int index) {
    throw new IndexOutOfBoundsException("GraphicsBulletView does not have any children");
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  /**
   * @see de.dorrevia.mtext.editor.view.LineView#repaint(int, int, Device, int, int)
   */
  @Override
  void repaint(int startPosition, int endPosition, Device device, int x, int y)
  {
    // Positions passed in are relative to the parent. mLeft and mTop move them to this view.
    x += mLeft;
    y += mTop;
    device.repaint(x, y, getWidth(), getHeight());
  }

  @Override
  public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) 
  {
    x += mLeft;
    y += mTop;

    // The selected argument is overridden. The bullet is inverted only when its document start
    // offset lies inside the selection.
    selected = isPositionSelected(getDocumentStartOffset());
    
    if (mGrData != null) {
      int size;
      Color color = mGrData.getColor();
      
      if (selected) {
        color = color.invert();
      }
      
      // Example: a bullet size of 200 twips gives 200 / 2.5 = 80 device units. getWidth uses the
      // same formula and must stay in step.
      size = (int) (Constants.pointToTwips(mGrData.getSize()) / 2.5); // to laser sized bullet
      
      // vertical center of the bullet
      int gCenter = getDrawY(y);
      int gTop = gCenter - size / 2;
      
      // Type idents 0 to 5 here must match the cases in getWidth, or the reported width will not
      // fit what is drawn. Unknown idents draw nothing.
      switch (mGrData.getType().getIdent()) {
        case 0: // circle
          device.drawEllipse(color, x, gTop, size, size, true);
          device.fillEllipse(color, BrushStyle.BS_SOLID, x, gTop, size, size, true);
          break;
        case 1: // square
          device.drawRectangle(color, x, gTop, size, size);
          device.fillRectangle(color, BrushStyle.BS_SOLID, x, gTop, size, size);
          break;
        case 2: // square with small shadow
          {
            // The black shadow is drawn first so the bullet paints over it. gTop is raised by half
            // the shadow offset to keep the pair centred. With size 80: rDelta 20, the top rises
            // 10, and getWidth gives 100.
            int rDelta = size / 4;
            gTop = gTop - (rDelta / 2);
            
            device.drawRectangle(Color.BLACK, x + rDelta, gTop + rDelta, size, size);
            device.fillRectangle(Color.BLACK, BrushStyle.BS_SOLID, x + rDelta, gTop + rDelta, size, size);
            device.drawRectangle(color, x, gTop, size, size);
            device.fillRectangle(color, BrushStyle.BS_SOLID, x, gTop, size, size);
          }
          break;
        case 3: // square with large shadow
          {
            int rDelta = size / 2;
            gTop = gTop - (rDelta / 2);
            
            device.drawRectangle(Color.BLACK, x + rDelta, gTop + rDelta, size, size);
            device.fillRectangle(Color.BLACK, BrushStyle.BS_SOLID, x + rDelta, gTop + rDelta, size, size);
            device.drawRectangle(color, x, gTop, size, size);
            device.fillRectangle(color, BrushStyle.BS_SOLID, x, gTop, size, size);
          }
          break;
        case 4: // diamond
          // With size 80 the diamond size becomes 53. The right vertex sits at x + 70, and the top
          // and bottom lie 70 above and below gCenter.
          size = (int) (size / 1.5);

          device.drawPolygon(color,
            new int[] { 
              x + (int) (size / 1.5), // bottom a
              x + (int) ((2 * size) / 1.5), // right b 
              x + (int) (size / 1.5), // top c
              x}, // left d
            new int[] { 
              gCenter + (int) ((2 * size) / 1.5), // bottom a
              gCenter, // right b 
              gCenter - (int) ((2 * size) / 1.5), // top c
              gCenter}, true); // left d
                
          device.fillPolygon(color, BrushStyle.BS_SOLID, 
            new int[] { 
              x + (int) (size / 1.5), // bottom a
              x + (int) ((2 * size) / 1.5), // right b 
              x + (int) (size / 1.5), // top c
              x}, // left d
            new int[] { 
              gCenter + (int) ((2 * size) / 1.5), // bottom a
              gCenter, // right b 
              gCenter - (int) ((2 * size) / 1.5), // top c
              gCenter}, true); // left d
          break;
        case 5: // triangle pointing right
          // With size 80 the triangle size becomes 53. The tip sits at x + 53, and the height
          // spans gCenter ± 53.
          size = (int) (size / 1.5);
          device.drawPolygon(color, new int[] { x, x + size, x }, new int[] { gCenter + size, gCenter, gCenter - size }, true);
          device.fillPolygon(color, BrushStyle.BS_SOLID, 
              new int[] { x, x + size, x }, new int[] { gCenter + size, gCenter, gCenter - size }, true);
          break;
        default:
          break;
      }
    }
  }

  /**
   * The result must cover the horizontal extent drawn in render for the same bullet type.
   */
  @Override
	public int getWidth() 
	{
    int size;
    
    size = (int) (Constants.pointToTwips(mGrData.getSize()) / 2.5); // to laser sized bullet
    
    switch (mGrData.getType().getIdent()) {
      case 0:
      case 1:
        return size;
      case 2:
      {
        int rDelta;
        
        rDelta = size / 4;
        return rDelta + size;
      }
      case 3:
      {
        int rDelta;
        
        rDelta = size / 2;
        return rDelta + size;
      }
      case 4:
        size = (int) (size / 1.5);
        return 2 * size;
      case 5:
        size = (int) (size / 1.5);
        return size;
      default:
        return size;
    }
	}

	/**
	 * Returns the vertical position (y) where the bullet is drawn.
	 * @param y position where view is located      
	 * @return y position where bullet is rendered
	 */
	public int getDrawY(int y) 
	{
	  int baseline;
	  
	  // calculate the baseline of the line
	  baseline = y + mGrData.getLineHeight() - mGrData.getLineDescent();
	  return baseline - (mGrData.getLineCapHeight() / 2);
	}

  public GraphicsBulletData getGrData() {
    return mGrData;
  }

}
