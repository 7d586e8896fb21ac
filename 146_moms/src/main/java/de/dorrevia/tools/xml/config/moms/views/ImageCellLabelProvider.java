package de.dorrevia.tools.xml.config.moms.views;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

/**
 * Cell label provider drawing an image.
 * 
 */
public abstract class ImageCellLabelProvider extends OwnerDrawLabelProvider {

	/**
	 * Get the image for the specified element. This method is called every time anew to get the image.
	 * @param element			element
	 * @return					image (must not be <code>null</code>)
	 */
	protected abstract Image getImage(Object element);
	
	@Override
	protected void measure(Event event, Object element) {
		// nothing to do here
	}

	@Override
	protected void erase(Event event, Object element) {
		// nothing to do here
	}
	
	/**
	 * Get the alignment.
	 * @return	alignment
	 */
	protected ImageAlignment getAlignment() {
		return ImageAlignment.LEFT;
	}
	
	@Override
	protected void paint(Event event, Object element) {
		
		// get table item and column bounds rectangle 
		TableItem item 		= (TableItem) event.item;
		// Only the cell's width and height are used; the drawing origin comes from the event.
		Rectangle itemBounds = item.getBounds(event.index);
		
		Image image 		= getImage(element);
		// getImage must not return null, or painting fails here.
		Rectangle imageBounds = image.getBounds();
		int x;
		switch (getAlignment()) {
		case CENTER:
			// Math.max pins the image to the left edge when it is wider than the cell. A 40-pixel
			// image in a 30-pixel cell gets offset 0 instead of -5.
			x = event.x + Math.max(0, (itemBounds.width - imageBounds.width) / 2);
			break;
		case RIGHT:
			x = event.x + Math.max(0, itemBounds.width - imageBounds.width);
			break;
		default:
		    // left initial alignment
			x = event.x;
		}
		
		// image is centered vertically
		int y = event.y + Math.max(0, (itemBounds.height - imageBounds.height) / 2);
		
		// draw the image
		event.gc.drawImage(image, x, y);
	}
	
	/**
	 * Image alignment.
	 * 
	 */
	public enum ImageAlignment {
		/** Align to left. */ 
		LEFT,
		/** Center the image. */
		CENTER, 
		/** Align to right. */
		RIGHT
	}
}
