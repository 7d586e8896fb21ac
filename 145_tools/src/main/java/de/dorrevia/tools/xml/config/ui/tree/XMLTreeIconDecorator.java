package de.dorrevia.tools.xml.config.ui.tree;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * LabelDecorator to decorate the icons of XMLFilteredTree.
 */
public class XMLTreeIconDecorator extends LabelProvider implements ILabelDecorator {

	private Image refImage;


  
	/**
	 * @see ILabelDecorator#decorateImage(Image, Object)
	 */
	public Image decorateImage(Image image, Object element) {
		// Reference items share one blank 8x8 image created on the default display; dispose()
		// releases it.
		if(element instanceof RefNodeTreeViewerItem) {
      if(refImage == null || refImage.isDisposed()) {
        refImage = new Image(Display.getDefault(),8,8);
      }
      return refImage;
		}
		// null tells the viewer to keep the image undecorated.
		return null;
	}
	
	public void dispose() {
		if(refImage != null && !refImage.isDisposed()) {
			refImage.dispose();
		}
		refImage = null;
		super.dispose();
	}

	/**
	 * @see ILabelDecorator#decorateText(String, Object)
	 */
	public String decorateText(String text, Object element) {
		// null leaves the text unchanged.
		return null;
	}
}
