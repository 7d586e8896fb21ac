package de.dorrevia.mtext.workbench.common.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

/**
 * Die Klasse stellt statische Hilfsfunktionen zum Zeichnen von Komponenten
 * bereit.
 */
public class SwingComponentDrawer
{	
	/**
	 * Adds the referenced component to the content pane of an
	 * undecorated dummy frame, packs the frame and paints the
	 * component into a new ARGB image.
	 * 
	 * @param cmp The component to paint; if its width is 0 it is
	 *              resized to its preferred size
	 * 
	 * @return The snapshot-image of the painted component, or
	 *         <code>null</code> if the component has no extent.
	 */
	public static BufferedImage printComponent(Component cmp)
	{
		// Only a zero width triggers the fallback to the preferred size; a component with a width
		// but zero height is left as is and yields null.
		Dimension d = cmp.getSize();
		
		if (d.width == 0) {
			d = cmp.getPreferredSize();
			cmp.setSize(d);
		}
		
		int iWidth = d.width;
		int iHeight = d.height;
		
		if (iWidth != 0 && iHeight != 0) {
			// a dummy frame is needed so that the component gets
			// laid out and can be painted into the image
			final JFrame f = new JFrame("Invisible");
			f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Adding the component to the frame removes it from any container it was in before.
			f.getContentPane().add(cmp);
			f.setUndecorated(true);
			f.pack();
			f.validate();
			
			BufferedImage componentImage = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
			// Paint the component's graphics to the
			// given Graphics2D-image
			Graphics2D g2 = componentImage.createGraphics();
			
			RepaintManager currentManager = RepaintManager.currentManager(cmp);
			boolean doubleBuffered = currentManager.isDoubleBufferingEnabled();
			// Double buffering is switched off so that paint draws straight into g2, then the
			// previous setting is restored.
			currentManager.setDoubleBufferingEnabled(false);
			cmp.paint(g2);
			currentManager.setDoubleBufferingEnabled(doubleBuffered);
			g2.dispose();

			// The frame is disposed later on the event thread; the image is already complete here.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					f.dispose();
				}
				
			});
			
			return componentImage;
		}
		
		return null;
	}
}
