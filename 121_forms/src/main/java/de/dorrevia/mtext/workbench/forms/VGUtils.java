/*
 * Static helpers for the forms designer that copy draw2d rectangles, convert those copies between
 * model and screen coordinates through DesignerXYLayoutPolicy, read the id of syntax elements and
 * test objects for virtual groups.
 */
package de.dorrevia.mtext.workbench.forms;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.figures.VirtualGroupRectangleFigure;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerXYLayoutPolicy;

import org.eclipse.draw2d.geometry.Rectangle;

public class VGUtils {
	/**
	 * Creates a new rectangle and updates it from src.
	 */
	static public Rectangle createModelRectangle(Rectangle src) {
		return new Rectangle(src.x, src.y, src.width, src.height);
	}

	static public Rectangle createModelRectangle(de.dorrevia.mtext.editor.device.Rectangle src) {
		// Maps the device rectangle's left, top, width and height onto draw2d's x, y, width and
		// height.
		return new Rectangle(src.getLeft(), src.getTop(), src.getWidth(), src.getHeight());
	}

	static public Rectangle createUpdatedScreenRectangle(Rectangle src) {
		// The conversion works on a copy, so src keeps its model coordinates.
		Rectangle rect = createModelRectangle(src);
		DesignerXYLayoutPolicy.modelToScreen(rect);
		return rect;
	}

	static public Rectangle createUpdatedModelRectangle(Rectangle src) {
		Rectangle rect = createModelRectangle(src);
		DesignerXYLayoutPolicy.screenToModel(rect);
		return rect;
	}
	
	static public String getElementId(ISyntaxElement e) {
		String id = null;
		if (e instanceof IIdentifiableSyntax) {
			id = ((IIdentifiableSyntax) e).getId(true);
		}
		// Null for any element that is not an IIdentifiableSyntax.
		return id;
	}


	static public boolean isNotVirtualGroupObject(Object pObject) {
		return !(pObject instanceof VirtualGroupObject);
	}
	
	static public boolean isVirtualGroupFigure(Object pObject) {
		return (pObject instanceof VirtualGroupRectangleFigure);
	}
}
