/*
 * Wraps an existing view so it can take part in a line's content flow as a one-character content
 * view. At construction it takes the original's parent, position, size and shared properties.
 * Every visitor entry point returns CONTINUE without calling the handler, so traversals skip it.
 * Equality and hashing depend only on which original it wraps, and ImageBoxView.getChildIndex
 * unwraps it to find the original's index.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;

import java.util.Map;

public class InlineObjectView extends ContentView {

	private final ParentedView mOriginal;
	
	public InlineObjectView(ParentedView original) {
		// No token, and the formatter span item id constant.
		this(original, null, FORMATTER_VIEW_SPAN_ITEM_ID);
	}
	
	public InlineObjectView(ParentedView original, FormattingToken token, int spanItemId) {
		// original must be non-null: its parent is read before anything else, so the wrapper sits
		// beside the original.
		super(original.getParent(), spanItemId, token, false);
		mOriginal = original;
		// Adjust superclass attributes to represent the original view we are based on
		init(original);
	}
	
	private void init(ParentedView image) {
		setPosition(image.getPosition());
		setSize(image.getSize());
		shareProperties(image);		
	}

	public ParentedView getOriginalView() {
		return mOriginal;
	}

	@Override
	public String getValue(boolean calculatedOutput) {
		return String.valueOf('\0');
	}
	
	@Override
	public int length(boolean calculatedOutput) {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public ViewVisitorResult accept(ViewVisitor handler, Map renderInfo) {
		// We are not a view to be visited!
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	protected ViewVisitorResult acceptChildren(ViewVisitor handler, Map renderInfo) {
		// We don't have accessible child views
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	protected ViewVisitorResult startVisit(ViewVisitor handler, Map renderInfo) {
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
	    if (this == o) {
	        return true;
	    }
		if (getClass() != o.getClass()) {
			return false;
		}
		
		InlineObjectView other = (InlineObjectView) o;		
	    // Reference identity of the wrapped view decides equality, not its equals method.
	    if (this.mOriginal == other.mOriginal) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Hash depends only on the original, consistent with equals.
		result = 31 * result + mOriginal.hashCode();
		return result;
	}
}
