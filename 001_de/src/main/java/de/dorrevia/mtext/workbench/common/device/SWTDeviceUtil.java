package de.dorrevia.mtext.workbench.common.device;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.HashMap;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * This class contains general static methods for swt device operations.
 */
public class SWTDeviceUtil
{

    /**
     * Register for color lookup. Each SWT-Device has its own color registry.
     */
    private static class ColorRegistry
    {
        // the register for the mtext color keys
        private final HashMap<Color, org.eclipse.swt.graphics.Color> mRegistry = new 
            HashMap<Color, org.eclipse.swt.graphics.Color>();

        /**
         * Device the cached SWT colors are created on; one registry exists per device.
         */
        private final Device mDevice;

        public ColorRegistry(Device swtDevice)
        {
            mDevice = swtDevice;
        }

        private void put(Color key, org.eclipse.swt.graphics.Color value)
        {
            mRegistry.put(key, value);
        }

        private Resource get(Object key)
        {
            return mRegistry.get(key);
        }

        /**
         * Calculates a swt color from a given mtext color definition. If not
         * already contained in the registry, then register it.
         */
        private org.eclipse.swt.graphics.Color mtextColorToSWTColor(Color color)
        {
            // The mtext color is the map key. On a miss the SWT color is fetched from
            // ResourceHelper and stored, so later calls with the same key return the cached
            // instance.
            org.eclipse.swt.graphics.Color result = (org.eclipse.swt.graphics.Color)get(color);
            if (result == null)
            {
                result = ResourceHelper.getColor(mDevice, color.r(), color.g(), color.b());
                put(color, result);
            }
            return result;
        }
    }

    /**
     * One ColorRegistry per SWT device, created on the first conversion for that device. Nothing
     * in this class removes entries.
     */
    private static HashMap<Device, ColorRegistry> COLOR_REGISTRY = new 
        HashMap<Device, ColorRegistry>();

    /**
     * Converts an mtext ceditor color [r,g,b] into an swt color.
     */
    public static org.eclipse.swt.graphics.Color mtextColorToSWTColor(Device swtDevice,
            Color color)
    {
        ColorRegistry registry = COLOR_REGISTRY.get(swtDevice);
        if (registry == null)
        {
            registry = new ColorRegistry(swtDevice);
            COLOR_REGISTRY.put(swtDevice, registry);
        }
        return registry.mtextColorToSWTColor(color);
    }
    
    /**
     * Converts a mtext pen style into a swt line style.
     */
    public static int mtextPenStyleToSWTLineStyle(PenStyle penStyle) 
    {
        // Ids 0 to 3 map to solid, dot, dash and dash-dot. Id 99 maps to 0. Any other id falls
        // back to solid.
        switch (penStyle.getId()) 
        {
            case 0:            return SWT.LINE_SOLID;
            case 1:            return SWT.LINE_DOT;
            case 2:            return SWT.LINE_DASH;
            case 3:            return SWT.LINE_DASHDOT;
            case 99:           return 0; //empty line style substitute
        }
        return SWT.LINE_SOLID;
    }

    /**
     * Converts a mtext font style into a swt font style.
     */
    public static int mtextFontStyleToSWTFontStyle(int mtextFontStyle)
    {
        // Bit 0x01 adds bold and bit 0x02 adds italic; other bits are ignored. For example, 3
        // gives BOLD | ITALIC and 0 gives NORMAL.
        int style = SWT.NORMAL;
        // bold
        if ((0x01 & mtextFontStyle) == 0x01)
        {
            style |= SWT.BOLD;
        }
        // italic
        if (((0x02) & mtextFontStyle) == 0x02)
        {
            style |= SWT.ITALIC;
        }
        return style;
    }
    
    public static int DEFAULT_HATCH_LINE_LEAP = 8;
    /**
     * The pattern image is as wide as one hatch leap, so each tile of the pattern carries one
     * hatch cell.
     */
    public static int DEFAULT_IMAGE_SIZE = DEFAULT_HATCH_LINE_LEAP;
    
    
    /**
     * Converts a mtext fill style into a swt-pattern.
     * @param brushStyle the mtext brush style
     * @param backGroundColor the hatch line color, background color = white
     * @param graphics the graphics
     * @param magnify the globale magnify thats affects all
     * @return a pattern to fill an area or null if no pattern is created
     */
    public static Pattern createFillPattern(BrushStyle brushStyle, org.eclipse.swt.graphics.Color backGroundColor, Graphics graphics, double magnify)
    {
        // Divides the zoom by ten until it is at most 9.9. For example, 25 becomes 2.5, giving a
        // 20 pixel image. A zoom below 0.125 yields size 0 and no pattern.
        while (magnify > 9.9)
        {
            magnify = magnify/10;
        }
        // spread the resulting image bigger at spare zoom
        int imageSize = (int) (DEFAULT_IMAGE_SIZE * magnify);
        // Index of the last pixel, so lines run edge to edge. For example, size 8 gives 7.
        int maxCoordinates = imageSize-1;
        int style = brushStyle.getStyle();
        int direction = brushStyle.getDir();
        
        // an image of size 0 can't be created
        if (imageSize == 0)
        {
            return null;
        }
        
        // Styles 0 and 1 produce no pattern, so the caller gets null.
        if (style == 0)
        {
            return null;
        }
        
        if (style == 1)
        {
            return null;
        }
        
        // we create first the image containing the filing pattern forms
        Image image = new Image(Display.getCurrent(), imageSize, imageSize);
        GC gc = new GC(image);
        try
        {           
            gc.setBackground(SystemColor.WHITE);
            gc.setForeground(backGroundColor);
    
            drawPattern(imageSize, maxCoordinates, style, direction, gc);  
            Pattern pattern = new Pattern(Display.getCurrent(), image);
            // The pattern is installed on the graphics and handed to the caller, who releases it
            // with disposePattern.
            graphics.setBackgroundPattern(pattern);
            return pattern;
        }
        finally
        {
            gc.dispose();
            image.dispose();
        }
    }

    /**
     * For any maxCoordinates of 1 or more the loop body runs once, because the second step already
     * reaches imageSize. Style 2 draws one hatch for directions 0 to 3. Style 3 draws a cross for
     * direction 4 and a diagonal cross for direction 5. Other combinations leave the image white.
     */
    public static void drawPattern(int imageSize, int maxCoordinates, int style, int direction, GC gc)
    {
        // a one pixel image leaves no room for hatch lines
        if (maxCoordinates <= 0)
        {
            return;
        }
        for (int i = maxCoordinates; i < imageSize; i+=maxCoordinates)
        {
            if (style == 2)
            { 
                switch (direction)
                {
                case 0 :
                    drawHorizontal(gc, maxCoordinates);
                    break;
                case 1 :
                    drawBDiagonal(gc, maxCoordinates);
                    break;
                case 2 :
                    drawVertical(gc, maxCoordinates);
                    break;
                case 3 :
                    drawFDiagonal(gc, maxCoordinates);
                    break;                       
                }
            }
            else if (style == 3)
            {
                switch (direction)
                {
                case 4 :                        
                    drawVertical(gc, maxCoordinates);
                    drawHorizontal(gc, maxCoordinates);
                    break;
                case 5 :
                    drawFDiagonal(gc, maxCoordinates);
                    drawBDiagonal(gc, maxCoordinates);
                    break;                       
                }  
            }       
        }   
    }  
     
    /**
     * The pattern is detached from the graphics before it is disposed, so the graphics holds no
     * disposed pattern. A null pattern is ignored.
     */
    public static void disposePattern(Pattern pattern, Graphics graphics)
    {
        if (pattern != null)
        {
            graphics.setBackgroundPattern(null);
            pattern.dispose();
        }
    }
    
    private static void drawHorizontal(GC gc, int maxCoordinates)
    {
        gc.drawLine(0, 0, maxCoordinates, 0);
    }
    
    private static void drawVertical(GC gc, int maxCoordinates)
    {
        gc.drawLine(0, 0, 0, maxCoordinates);       
    }
    
    /**
     * Runs from the top right corner to the bottom left corner.
     */
    private static void drawBDiagonal(GC gc, int maxCoordinates)
    {
        gc.drawLine(maxCoordinates, 0, 0, maxCoordinates);          
    }
    
    private static void drawFDiagonal(GC gc, int maxCoordinates)
    {
        // Runs from the top left corner to the bottom right corner.
        gc.drawLine(0, 0, maxCoordinates, maxCoordinates);         
    }

  
}
