/*
 * Swing rendering and input adapter for the editor ruler. RulerPanel.paint calls render, which
 * stores the Graphics in mGraphics before super.render runs, so every draw method here relies on
 * being called during that pass. Mouse events on the panel are passed to the base class's
 * mouseDown, mouseUp, mouseDragged and mouseMoved handlers, while checkCollision and
 * checkInTabArea give hit testing in twips. The component repaints when the reference device
 * reports a change of document width.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.TabStop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SwingRuler extends Ruler implements MouseListener, MouseMotionListener, DeviceListener
{
    RulerPanel mComponent = new RulerPanel();

    /**
     * Valid only during render; the draw and string-width methods use it and depend on that call
     * order.
     */
    private Graphics mGraphics;
    
    SwingRuler(SwingScreenDevice referenceDevice)
    {
        super(referenceDevice);

        // Fixed 12x20 pixel size; the layout stretches the width, while the 20 pixels set the
        // height that the mark geometry below is derived from.
        Dimension size = new Dimension(12, 20);
        mComponent.setMinimumSize(size);
        mComponent.setMaximumSize(size);
        mComponent.setPreferredSize(size);

        mComponent.setBackground(new Color(216, 216, 216));
        

        mComponent.addMouseListener(this);
        mComponent.addMouseMotionListener(this);
        
        referenceDevice.addDeviceListener(this);
    }

    JComponent getComponent()
    {
        return mComponent;
    }

    void render(Graphics g)
    {
        mGraphics = g;
        g.setFont(new Font("Arial", Font.PLAIN, 10));
        super.render();
    }

    void drawLine(int position, byte lineType)
    {
        int x = twipsToDeviceX(position);

        int h = 0;
        switch (lineType) {
            case 1 :
                h = 10;
                break;
            case 2 :
                h = 5;
                break;
            case 3 :
                h = 2;
                break;
        }

        int y = (mComponent.getHeight() - h) / 2;

        mGraphics.setColor(Color.BLACK);
        mGraphics.drawLine(x, y, x, y + h);
    }
    
    int getStringWidth(String value)
    {
    	int w = mGraphics.getFontMetrics().stringWidth(value);
    	
    	// Returns the width in twips, so the base class can space labels in document units.
    	return deviceToTwipsXDif(w);
    }

    void drawText(int position, String text)
    {
        int w = mGraphics.getFontMetrics().stringWidth(text);
        int x = twipsToDeviceX(position) - (int) (w / 2.0);
        mGraphics.setColor(Color.BLACK);
        // Text sits 2 pixels above the bottom edge, with its baseline there, centred horizontally
        // on the position.
        mGraphics.drawString(text, x, mComponent.getHeight() - 2);
    }

    void drawRulerMark(int position, int markType, boolean indeterminate)
    {
        // Mark positions are relative to the section's inner left edge, so that edge is added
        // before the conversion.
        int x = twipsToDeviceX(position + getSectionInnerLeft());

        Dimension dim = mComponent.getSize();
        
        // For a 20 pixel ruler: ry=10, ry2=8, rx=8, and the mark is drawn 4 pixels either side of
        // x; type 0 sits at y=9, filling the lower half, and type 1 hangs from y=1.
        int ry = (int) dim.getHeight() / 2;
        int ry2 = ry - 2;
        int rx = ry - 2;

        int xx = x - rx / 2;
        switch (markType) {
            case 0 :
                drawLeftIndent(xx, (int) dim.getHeight() - ry - 1, rx, ry, indeterminate);
                break;
            case 1 :
                drawFirstIndent(xx, 1, rx, ry2, indeterminate);
                break;
            case 2 :
                drawRightIndent(xx, (int) dim.getHeight() - ry - 1, rx, ry2, indeterminate);
                break;
        }
    }

    void drawLeftIndent(int x, int y, int w, int h, boolean indeterminate)
    {
        int hh = y / 2;

        int[] xpoints = {x, x, x + w / 2, x + w, x + w, x};
        int[] ypoints = {y + h, y + hh, y, y + hh, y + h, y + h};

        
        // Filling with the background first hides the ticks behind the marker before the outline
        // is drawn; an indeterminate value draws the outline in grey.
        mGraphics.setColor(mComponent.getBackground());
        Polygon poly = new Polygon(xpoints, ypoints, xpoints.length);
        mGraphics.fillPolygon(poly);
        
        if (indeterminate) {
            mGraphics.setColor(Color.GRAY);
        } else {
            mGraphics.setColor(Color.BLACK);
        }
        mGraphics.drawPolygon(poly);

        mGraphics.setColor(Color.GRAY);
        mGraphics.drawLine(x, y + h, x, y + hh + 1);

        int mid = y + h - hh;
        mGraphics.setColor(Color.WHITE);
        mGraphics.drawLine(x, mid, x + w - 1, mid);

        mGraphics.setColor(Color.GRAY);
        mGraphics.drawLine(x, mid - 1, x + w - 1, mid - 1);
    }

    void drawFirstIndent(int x, int y, int w, int h, boolean indeterminate)
    {
        // Pentagon pointing downward: straight sides down to y+hr, then slopes meeting at the tip
        // y+h; with h=8, w=8, hr=4.
        int hr = h - w / 2;

        int[] xpoints = {x, x, x + w / 2, x + w, x + w, x};
        int[] ypoints = {y, y + hr, y + h, y + hr, y, y};
        
        mGraphics.setColor(mComponent.getBackground());
        mGraphics.fillPolygon(xpoints, ypoints, ypoints.length);
        
        
        if (indeterminate) {
            mGraphics.setColor(Color.GRAY);
        } else {
            mGraphics.setColor(Color.BLACK);
        }
        
        mGraphics.drawPolyline(xpoints, ypoints, xpoints.length);

    }

    void drawRightIndent(int x, int y, int w, int h, boolean indeterminate)
    {
        int hh = w / 2;

        // Pentagon pointing upward, with its tip at y and slopes reaching the sides hh=w/2 pixels
        // lower.
        int[] xpoints = {x, x, x + w / 2, x + w, x + w, x};
        int[] ypoints = {y + h, y + hh, y, y + hh, y + h, y + h};

        mGraphics.setColor(mComponent.getBackground());
        mGraphics.fillPolygon(xpoints, ypoints, ypoints.length);
        if (indeterminate) {
            mGraphics.setColor(Color.GRAY);
        } else {
            mGraphics.setColor(Color.BLACK);
        }
        mGraphics.drawPolyline(xpoints, ypoints, xpoints.length);
    }

    void drawTabMark(int position, TabStop.Type tabType, boolean indeterminate, boolean invisible)
    {
    	if (!invisible) {
	        int x = twipsToDeviceX(position + getSectionInnerLeft());
	        Dimension dim = mComponent.getSize();
	        // Rounds the height down to even and subtracts 1, so a 20 or 21 pixel ruler both put
	        // the tab baseline at y=19.
	        int y = 2 * ((int) dim.getHeight() / 2) - 1;

	        if (indeterminate) {
	            mGraphics.setColor(Color.GRAY);
	        } else {
	            mGraphics.setColor(Color.BLACK);
	        }
	        
	        drawTabMark(mGraphics, x, y, tabType);
    	}
    }
   
    void drawDefaultTabMark(int position) {
    	int x = twipsToDeviceX(position + getSectionInnerLeft());
    	
        int h = 2;
        int y = mComponent.getHeight() - h - 1;

        mGraphics.setColor(Color.GRAY);
        mGraphics.drawLine(x, y, x, y + h);
        mGraphics.drawLine(x - 1, y + h, x + 1, y + h);
    }

    static void drawTabMark(Graphics graphics, int x, int y, TabStop.Type tabType)
    {
        // Each shape is drawn with doubled 2-pixel lines: id 1 extends right of x, id 2 left of x,
        // id 3 is an inverted T, and id 4 is the same with an extra dot up and to the right.
        // Unknown ids draw nothing.
        switch (tabType.getId()) {
            case 1 :
                graphics.drawLine(x, y, x + 5, y);
                graphics.drawLine(x, y - 1, x + 5, y - 1);
                graphics.drawLine(x + 1, y, x + 1, y - 5);
                graphics.drawLine(x, y, x, y - 5);
                break;
            case 2 :
                graphics.drawLine(x - 5, y, x, y);
                graphics.drawLine(x - 5, y - 1, x, y - 1);
                graphics.drawLine(x, y, x, y - 5);
                graphics.drawLine(x - 1, y, x - 1, y - 5);
                break;
            case 3 :
                graphics.drawLine(x - 3, y, x + 4, y);
                graphics.drawLine(x - 3, y - 1, x + 4, y - 1);
                graphics.drawLine(x, y, x, y - 5);
                graphics.drawLine(x + 1, y, x + 1, y - 5);
                break;
            case 4 :
                graphics.drawLine(x - 3, y, x + 4, y);
                graphics.drawLine(x - 3, y - 1, x + 4, y - 1);
                graphics.drawLine(x + 1, y, x + 1, y - 5);
                graphics.drawLine(x, y, x, y - 5);

                //also set decimal
                graphics.drawLine(x + 3, y - 5, x + 4, y - 5);
                graphics.drawLine(x + 3, y - 4, x + 4, y - 4);
                break;
        }
    }

    void repaint() {
        mComponent.repaint();
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        // Takes focus before passing the press on, so later key input reaches the ruler.
        e.getComponent().requestFocus();
        super.mouseDown(e.getX(), e.getY(), e.getModifiers());
    }

    public void mouseReleased(MouseEvent e)
    {
        super.mouseUp(e.getX(), e.getY(), e.getModifiers());
    }

    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e.getX(), e.getY(), e.getModifiers());
    }

    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e.getX(), e.getY(), e.getModifiers());
    }

    /**
     * Hit test in twips against a box one half ruler-height wide centred on the mark. By default
     * the box covers the lower half; indent type 1 uses the upper half and types 3 and 4 the full
     * height. For type 0, a hit in the upper half of the box gives TOP_HALF, any other hit gives
     * INSIDE, and a disabled mark never hits.
     */
    CollisionPosition checkCollision(AbstractMark mark, int sectionLeft, int posX, int posY)
    {
    	if (!mark.isEnabled()) {
    		return CollisionPosition.NONE;
    	}
    	
        Dimension dim = mComponent.getSize();

        if (mark.isRelativeToSection()) {
            // Section-relative marks store positions from the section edge, so the pointer is
            // shifted into the same coordinates.
            posX -= sectionLeft;
        }

        int h = deviceToTwipsYDif((int) dim.getHeight());
        int w = deviceToTwipsXDif((int) dim.getHeight() / 2);

        int rectx = mark.getPosition() - (w / 2);

        int rectw = w;
        int recty = h / 2;
        int recth = h / 2;

    	int indentType = -1;
    	
        if (mark instanceof RulerMark) {
            indentType = ((RulerMark)mark).getIndentType();
            switch (indentType) {
            	case 1 :
            		recty = 0;
            		break;
            	case 3 : 
            	case 4 :
            		recth = h;
            		recty = 0;
            		break;
            }
        }

        Rectangle rect = new Rectangle(rectx, recty, rectw, recth);
        
        if (CollisionDetector.checkRectangle(rect, posX, posY)) {
            if (indentType == 0) {
                rect = new Rectangle(rectx, recty, rectw, recth / 2);

                if (CollisionDetector.checkRectangle(rect, posX, posY)) {
                    return CollisionPosition.TOP_HALF;
                }
            }

            return CollisionPosition.INSIDE;
        }

        return CollisionPosition.NONE;
    }

    boolean checkInTabArea(int posX, int posY)
    {
        int h = deviceToTwipsY(mComponent.getHeight());
        // The lower half of the ruler is the tab area; exactly half the height is not included.
        if (posY > h / 2) {
            return true;
        }

        return false;
    }
    
    void drawSectionExtent(int sectionLeft, int sectionWidth) {
    	mGraphics.setColor(Color.WHITE);
    	
    	// White band inset 3 pixels at top and bottom, marking the section's horizontal extent
    	// behind the ticks.
    	mGraphics.fillRect(twipsToDeviceX(sectionLeft), 3, twipsToDeviceY(sectionWidth), mComponent.getHeight() - 6);
    }

    private class RulerPanel extends JPanel
    {
        private static final long serialVersionUID = -5377251520431218641L;

        public void paint(Graphics g)
        {
            super.paint(g);

            SwingRuler.this.render(g);
        }
    }

    void setCursorShape(CursorShape cursor) {
        mComponent.setCursor(SwingDeviceUtil.cursorShapeToAwtCursor(cursor));
    }
    
    int getRulerTwipsHeight() {
    	// A hidden ruler reports zero height, and zero size below, so callers reserve no space for
    	// it.
    	if (!isVisible()) {
    		return 0;
    	}
    	
        Dimension dim = mComponent.getSize();

        return deviceToTwipsY((int)dim.getHeight());
    }

	@Override
	Dimension getComponentSize() {
    	if (!isVisible()) {
    		return new Dimension(0, 0);
    	}

		return mComponent.getSize();
	}

	@Override
	public void documentWidthChanged() {
		repaint();
	}

	public void setVisible(boolean visible) {
		mComponent.setVisible(visible);
	}
	
	public boolean isVisible() {
		return mComponent.isVisible();
	}
}
