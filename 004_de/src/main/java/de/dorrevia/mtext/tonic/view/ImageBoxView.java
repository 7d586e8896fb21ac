package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Box around image views. For inline images, children may be passed in as InlineObjectView
 * wrappers.
 */
public class ImageBoxView extends BoxView<ParentedView> {

	private boolean mInlineImage;
	
	ImageBoxView(ParentedView parent, boolean inlineImage) {
		super(parent);
		mInlineImage = inlineImage;
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor handler, Map renderInfo) {
		return handler.visitImageBoxStart(this, renderInfo);
	}
	
	@Override
	public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
		return handler.visitImageBoxEnd(this, currentResult);
	}
	
	public boolean isInlineImage() {
		return mInlineImage;
	}

	@Override
	public int getChildIndex(ParentedView view) {
		// The wrapper is not itself a child, so the index of the view it wraps is returned
		// instead.
		if (mInlineImage && view instanceof InlineObjectView) {
			return super.getChildIndex(((InlineObjectView) view).getOriginalView());
		}
		return super.getChildIndex(view);
	}

	@Override
	public void stretchChildrenVertically(Set stretchedViews, int lineHeightDifference, HashMap images) {
		// Only the image dimensions of the children are adjusted here
		if (images != null) {
			for (Object child : getChildren()) {
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					// Children with no entry in images are left unchanged.
					ImageDimensionHandler dimensionHandler = (ImageDimensionHandler) images.get(imageView);
					if (dimensionHandler != null) {
						// Only a vertical stretch update of the image is done
						dimensionHandler.setImageBoxHeight(getHeight());
						
						// The width runs from this box's left edge to the parent's right edge. A
						// parent width of 1000 and a left of 200 give 800.
						int imageBoxWidth = getParent().getWidth() - getLeft();
						dimensionHandler.setImageBoxWidth(imageBoxWidth);
						
						dimensionHandler.setVerticalStretchUpdate(true);
						dimensionHandler.updateImageDimensions();
						imageView.setSize(dimensionHandler.getImageSize());
						imageView.setPosition(dimensionHandler.getImagePosition());
						
						// The box only grows horizontally here and never shrinks.
						if (imageBoxWidth > getWidth()) {
							// TODO is this correct? it might even be the intersection of the former and the new
							// width!
							// Image box got bigger horizontally
							setSize(imageBoxWidth, getHeight());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when there are no children, or when every one of several children is a box
	 * view.
	 */
	public ParentedView getLeafChild() {
		int childCount = getChildCount();
		if (childCount == 0) {
			return null;
		}
		if (childCount == 1) {
			return getChild(0);
		}

		// With more than one child, the first child which is not a box view is the leaf
		for (int i = 0; i < childCount; i++) {
			ParentedView child = getChild(i);
			if (!(child instanceof BoxView)) {
				return child;
			}
		}
		return null;
	}
}
