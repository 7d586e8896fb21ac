package de.dorrevia.tools.xml.config.ui.tree;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * LabelDecorator to decorate the icons of XMLFilteredTree.
 */
public class XMLTreeIconDecorator extends LabelProvider implements ILabelDecorator {


  
	/**
	 * @see ILabelDecorator#decorateImage(Image, Object)
	 */
	public Image decorateImage(Image image, Object element) {
		// Reference items get a blank 8x8 image created on the default display.
		if(element instanceof RefNodeTreeViewerItem) {
      return new Image(Display.getDefault(),8,8);
		}
		// null tells the viewer to keep the image undecorated.
		return null;
	}
	
	/**
	 * @see ILabelDecorator#decorateText(String, Object)
	 */
	public String decorateText(String text, Object element) {
		// null leaves the text unchanged.
		return null;
	}
}
