package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FormattedView extends View implements Cloneable {

	ArrayListEx<View> mViews = new ArrayListEx<>();

	FormattedView mParent;
	int mWidth;
	int mHeight;
	int mTop = 0;
	int mLeft = 0;
	
	private int mStartOffset;
	private int mEndOffset;
	private boolean mHasDragging;
	private boolean mNeedsResetLastFormatted;
	private int mColumn;
	private boolean mTruncated;

	// Methods
	void copyTo(FormattedView target) {
		// ArrayList.clone is shallow, so both views share the same child view objects. Dragging,
		// column, truncation and the reset flag are not copied.
		target.mViews = (ArrayListEx<View>) mViews.clone();
		target.setParent(mParent);
		target.mWidth = mWidth;
		target.mHeight = mHeight;
		target.mTop = mTop;
		target.mLeft = mLeft;
		target.mStartOffset = mStartOffset;
		target.mEndOffset = mEndOffset;
	}
	
	FormattedView(FormattedView parent) {
		setParent(parent);
	}

	void initViews(FormattedState state) {
		mViews = createViews(mViews, state);
	}
	
	void addRenderRegion(FormattedState state) {
		state.addRenderRegion(getAbsLeft(), getAbsTop(), getWidth(), getHeight());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	ArrayListEx createViews(ArrayList oldViews, FormattedState state) {
		ArrayListEx result = new ArrayListEx<>();
		int size = getElementCount();
		DocumentView documentView = getDocumentView();
		ViewFactory factory = documentView.getViewFactory();

		int oldSize = oldViews == null ? 0 : oldViews.size();
		int viewIdx = 0;
		for (int i = 0; i < size; i++) {
			Element element = getElement(i);
			FormattedView fv = null;
			View v = null;
			// Elements that are not document parts, and elements that come after the old list is
			// used up, always get a new view from the factory.
			if (oldViews != null && viewIdx < oldSize && element instanceof AbstractDocumentPart part) {
				int id = part.getPartId();
				for (; viewIdx < oldSize; viewIdx++) {
					fv = (FormattedView) oldViews.get(viewIdx);
					if (fv.getPartId() == id) {
						Element parent = part.getParent();
						// A view with a matching id is reused only if the part belongs to this
						// element or has no parent. Otherwise the old view is passed over and a
						// fresh view is built for the element.
						if (parent == null || parent == getElement()) {
							result.add(fv);
							fv.setParent(this);
							v = fv;
						}
						viewIdx++;
						break;
					}
	
					// Old views skipped while searching for a match are dropped: their area is
					// queued for redraw and they lose their parent.
					fv.addRenderRegion(state);
					fv.setParent(null);
				}
			}

			if (v == null) {
				v = factory.modelToView(this, element);
				result.add(v);
			}
		}
		
		if (oldViews == null) {
			return result;
		}
		
		// Old views after the last match were not reused, so they are dropped the same way.
		for (int i = viewIdx; i < oldSize; i++) {
			FormattedView fv = (FormattedView) oldViews.get(i);
			fv.addRenderRegion(state);
			fv.setParent(null);
		}
		
		return result;
	}


	int getSpaceBefore() {
		return 0;
	}

	int getConfiguredSpaceBefore() {
		return getSpaceBefore();
	}

	int getSpaceAfter() {
		return 0;
	}

	SpaceResolution getSpaceAfterResolution() {
		return SpaceResolution.COMBINE;
	}

	SpaceResolution getSpaceBeforeResolution() {
		return SpaceResolution.COMBINE;
	}

	/**
	 * Collapses adjacent spacing. A non-zero space after is kept when this view overwrites, or
	 * when no real next sibling exists. It becomes 0 when the next real sibling overwrites its
	 * space before, so that value wins. Without OVERWRITE here, a parent is required.
	 */
	int resolveSpaceAfter(int spaceAfter) {
		if (spaceAfter == 0) {
			return 0;
		}
		
		if (SpaceResolution.OVERWRITE.equals(getSpaceAfterResolution())) {
			return spaceAfter;
		}

		FormattedView parent = getParent();
		View nextSibling = parent.getNextSibling(this);
		// Overlayed views, non-FormattedView wrappers and invisible paragraphs are stepped over,
		// so a view that comes out of the loop non-null is always a FormattedView.
		while (skipNextSibling(nextSibling)) {
			if (nextSibling instanceof FormattedView) {
				parent = ((FormattedView)nextSibling).getParent();
			}
			nextSibling = parent.getNextSibling(nextSibling);
		}
		if (nextSibling != null) {
			SpaceResolution spaceBeforeResolution = ((FormattedView) nextSibling).getSpaceBeforeResolution();
			if (SpaceResolution.OVERWRITE.equals(spaceBeforeResolution)) {
				return 0;
			}
		}

		return spaceAfter;
	}

	/**
	 * Used in both directions. Returning false for null ends the walk at the edge of the parent.
	 */
	private boolean skipNextSibling(View nextSibling) {
		if (nextSibling == null) {
			return false;
		}

		if (nextSibling.isOverlayed()) {
			return true;
		}

		// Phantom items, like cell-wrappers
		if (!(nextSibling instanceof FormattedView)) {
			return true;
		}

		// invisible paragraphs
		if (nextSibling instanceof ParagraphView) {
			Paragraph p = (Paragraph) nextSibling.getElement();
			if (p.isInvisibleParagraph()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Mirror of resolveSpaceAfter: the space before becomes 0 when the previous real sibling
	 * overwrites its space after.
	 */
	int resolveSpaceBefore(int spaceBefore) {
		if (spaceBefore == 0) {
			return 0;
		}

		if (SpaceResolution.OVERWRITE.equals(getSpaceBeforeResolution())) {
			return spaceBefore;
		}

		FormattedView parent = getParent();
		View prevSibling = parent.getPrevSibling(this);
		while (skipNextSibling(prevSibling)) {
			if (prevSibling instanceof FormattedView) {
				parent = ((FormattedView)prevSibling).getParent();
			}
			prevSibling = parent.getPrevSibling(prevSibling);
		}
		
		if (prevSibling != null) {
			SpaceResolution spaceAfterResolution = ((FormattedView)prevSibling).getSpaceAfterResolution();
			if (SpaceResolution.OVERWRITE.equals(spaceAfterResolution)) {
				return 0;
			}
		}

		return spaceBefore;
	}
	
	/**
	 * Width restarts at 0 because it is recomputed as the widest non-overlayed child. Height
	 * starts with the space before, and the inner loop adds the space after.
	 */
	public void reformat(FormattedState state) {
		mViews = createViews(mViews, state);
		mWidth = 0;
		mHeight = getSpaceBefore();
		ReformatData reformatData = initReformat(state);
		reformat(state, 0, getElementCount(), 0, reformatData);
		finishReformat(state, reformatData);
	}

	/**
	 * startElement is not read. endElement bounds the index into mViews, so this relies on one
	 * view per model element. mHeight must already hold the running top, which
	 * reformat(FormattedState) seeds with getSpaceBefore().
	 */
	void reformat(FormattedState state, int startElement, int endElement, int startView, ReformatData reformatData) {
		boolean moved = false;
		for (int i = startView; i < endElement; i++) {
			View v = mViews.get(i);

			int oriHeight = -1;
			int oriWidth = -1;
			FormattedView fv = null;
			if (v instanceof FormattedView) {
				fv = (FormattedView) v;
				oriHeight = fv.getHeight();
				oriWidth = fv.getWidth();

				HeightCounter sectionHeightCounter = state.sectionHeightCounter();
				int pageTop = sectionHeightCounter == null ? 0 : sectionHeightCounter.getAbsCurrentPageTop();

				// The child is moved to the current running height before it reformats, so any
				// render regions it records use its new absolute position.
				fv.setPosition(state, fv.mLeft, mHeight, pageTop);
				fv.reformat(state);
				// Once an earlier child has changed size, every later child has shifted, so its
				// whole area is redrawn.
				if (moved) {
					state.addRenderRegion(fv.getAbsLeft(), fv.getAbsTop(), fv.getWidth(), fv.getHeight());
				}
				
				afterViewFormatted(fv);
			}

			// Overlayed children are laid out but take no vertical space and do not widen this
			// view.
			if (!v.isOverlayed()) {
				int newHeight = v.getHeight();
				int newWidth = v.getWidth();
				
				// Only the first child whose size changes records the strip between its old and
				// new bottom. For example, top 100, height 40 growing to 55 marks y 140 to 155,
				// across the wider of the two widths.
				if (!moved && oriHeight > -1 && oriWidth > -1 && fv != null && 
						(newHeight != oriHeight || newWidth != oriWidth)) {
					moved = true;
					int top = fv.getAbsTop();
					state.addRenderRegion(fv.getAbsLeft(), top + Math.min(newHeight, oriHeight), Math.max(oriWidth, newWidth), 
							Math.abs(newHeight - oriHeight)); 
				}
				
				mHeight += newHeight;
				int width = newWidth;
				if (width > mWidth) {
					mWidth = width;
				}

			}
		}
		mHeight += getSpaceAfter();
	}
	
	protected void afterViewFormatted(FormattedView fv) {
		// overwrite in sub-classes
	}

	/**
	 * Casts every child to FormattedView, so this only works when all children are formatted
	 * views. Unlike reformat, it adds no space before or after.
	 */
	void updateDimensions() {
		int newWidth = 0;
		int newHeight = 0;
		for (int i = 0; i < mViews.size(); i++) {
			FormattedView view = (FormattedView)mViews.get(i);
			if (!view.isOverlayed()) {
				int viewWidth = view.getWidth();
				if (newWidth < viewWidth) {
					newWidth = viewWidth;
				}
				newHeight += view.getHeight();
			}
		}
		mHeight = newHeight;
		mWidth = newWidth;
	}

	void finishReformat(FormattedState state, ReformatData reformatData) {
		// To be overwritten 
	}

	/**
	 * Get the parent of this object.
	 * 
	 * @return the parent
	 */
	public FormattedView getParent() {
		return mParent;
	}
	
	/**
	 * If this view needs its last-formatted state reset, every ancestor is flagged too.
	 * resetLastFormatted only descends through flagged views, so the flag has to reach the root.
	 */
	void setParent(FormattedView value) {
		mParent = value;
		if (isNeedsResetLastFormatted()) {
			while (value != null) {
				value.mNeedsResetLastFormatted = true;
				value = value.getParent();
			}
		}
	}
	
	/**
	 * Get the number of children for this View.
	 * 
	 * @return the number of children
	 */
	@Override
	public int getChildCount() {
		return mViews.size();
	}

	/**
	 * Get the child view at index <code>index</code>.
	 * 
	 * @param index
	 *            the index
	 * @return the view
	 */
	@Override
	public View getChild(int index) {
		return mViews.get(index);
	}

	/**
	 * Append a new child.
	 * 
	 * @param view
	 */
	public void addChild(View view) {
		mViews.add(view);
	}

	/**
	 * Add a new child.
	 * 
	 * @param index
	 *            the index where the new object will be inserted 
	 * @param view
	 *            the view
	 */
	public void addChild(int index, View view) {
		mViews.add(index, view);
	}

	/**
	 * Remove the child view at <code>index</code>.
	 * 
	 * @param index
	 *            the index
	 */
	public View removeChild(int index) {
		return mViews.remove(index);
	}
	
	/**
	 * Remove children in a range.
	 * 
	 * @param fromIndex
	 * @param toIndex
	 */
	public void removeRange(int fromIndex, int toIndex) {
	    mViews.removeRange(fromIndex, toIndex);
	}

	/**
	 * Remove a list of children.
	 */
	@SuppressWarnings("rawtypes")
	void removeAllChildren(Collection c) {
		mViews.removeAll(c);
	}

	void ensureCapacity(int size) {
		mViews.ensureCapacity(size);
	}

	/**
	 * Returns the next sibling of a given child.
	 * 
	 * @param child
	 * @return Returns the next sibling or null if there is no sibling
	 */
	public View getNextSibling(View child) {
		return getNextSibling(child, null, false);
	}
	
	/**
	 * Returns the next sibling of the same class or null if there is no sibling.
	 * 
	 * @param child
	 * @return Returns the next sibling of the same class or null if there is no sibling
	 */
	public View getNextSameClassSibling(View child) {
		return getNextSibling(child, child.getClass(), false);
	}

	/**
	 * Returns the next sibling of a given child. Phantom items are skipped, if <b>skipPhantoms</b> is true.
	 * 
	 * @param child
	 * @param skipPhantoms
	 * 			If true, phantom items are skipped, otherwise they are returned as well
	 * @return Returns the next sibling or null if there is no sibling
	 */
	public View getNextSibling(View child, boolean skipPhantoms) {
		return getNextSibling(child, null, skipPhantoms);
	}
	
	/**
	 * Returns the next sibling of the same class. Phantom items are skipped, if <b>skipPhantoms</b> is true.
	 * 
	 * @param child
	 * @param skipPhantoms
	 * 			If true, phantom items are skipped, otherwise they are returned as well
	 * @return Returns the next sibling or null if there is no sibling
	 */
	public View getNextSameClassSibling(View child, boolean skipPhantoms) {
		return getNextSibling(child, child.getClass(), skipPhantoms);
	}
	
	/**
	 * Returns the next sibling of a given child and the same class. Phantom items are skipped, if <b>skipPhantoms</b> is true.
	 * 
	 * @param child
	 * @param siblingClass
	 * @param skipPhantoms
	 * 			If true, phantom items are skipped, otherwise they are returned as well
	 * @return Returns the next sibling or null if there is no sibling
	 */
	private View getNextSibling(View child, Class siblingClass, 
			boolean skipPhantoms) {
		int count = getChildCount();
		boolean childFound = false;
		for (int i = 0; i < count; i++) {
			View sibling = getChild(i);
			if (childFound) {
				if ((!skipPhantoms || !sibling.isPhantom()) && 
						(siblingClass == null || siblingClass.equals(sibling.getClass()))) {
					return sibling;
				}
				
			} else if (i < count - 1 && sibling == child) {
				// Looking for next element
				childFound = true;
			}
		}

		return null;
	}

	/**
	 * Returns the previous sibling of a given child.
	 * 
	 * @param child
	 * @return
	 */
	public View getPrevSibling(View child) {
		return getPrevSibling(child, null, false);
	}
	
	/**
	 * Returns the previous sibling of the same class or null, if there is no sibling
	 * 
	 * @param child
	 * @return
	 */
	public View getPrevSameClassSibling(View child)	{
		return getPrevSibling(child, child.getClass(), false);
	}

	/**
	 * Returns the previous sibling of a given child. Phantom items are skipped, if <b>skipPhantoms</b> is true.
	 * 
	 * @param child
	 * @param skipPhantoms
	 * 			If true, phantom items are skipped, otherwise they are returned as well
	 * @return Returns the previous sibling or null if there is no sibling
	 */
	public View getPrevSibling(View child, boolean skipPhantoms) {
		return getPrevSibling(child, null, skipPhantoms);
	}
	
	/**
	 * Returns the previous sibling of the same class. Phantom items are skipped, if <b>skipPhantoms</b> is true.
	 * 
	 * @param child
	 * @param skipPhantoms
	 * 
	 * @return Returns the previous sibling or null if there is no sibling
	 */
	public View getPrevSameClassSibling(View child, boolean skipPhantoms) {
		return getPrevSibling(child, child.getClass(), skipPhantoms);
	}

	/**
	 * Returns the previous sibling, if the item was found within the list of children.
	 * 
	 * @param child
	 * @param siblingClass
	 * @param skipPhantoms
	 * @return Returns the previous sibling.
	 */
	public View getPrevSibling(View child, Class siblingClass, boolean skipPhantoms) {
		int count = getChildCount();
		boolean childFound = false;
		for (int i = count - 1; i >= 0; i--) {
			View sibling = getChild(i);
			if (childFound) {
				if ((!skipPhantoms || !sibling.isPhantom()) && 
						(siblingClass == null || siblingClass.equals(sibling.getClass()))) {
					return sibling;
				}
				
			} else if (i > 0 && sibling == child) { 
				// Looking for previous element
				childFound = true;
			}
		}

		return null;
	}

	/**
	 * The child index of the given child.
	 * 
	 * @param child
	 * @return the child index or -1 if the child was not found.
	 */
	public int getChildIndex(View child) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChild(i) == child) {
				return i;
			}
		}
		return -1;
	}

	public int getChildIndexBwd(View child) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChild(i) == child) {
				return i;
			}
		}
		return -1;
	}

	// Abstract Methods
	public abstract DocumentView getDocumentView();

	// Methods
	public int getAbsLeft() {
		return mParent == null ? getRelLeft() : getRelLeft() + mParent.getAbsLeft();
	}

	public int getRelLeft() {
		return mLeft;
	}
	
	public int getBackgroundRelLeft() {
		return 0;
	}

	public int getAbsTop() {
		return mParent == null ? getRelTop() : getRelTop() + mParent.getAbsTop();
	}

	public int getRelTop() {
		return mTop;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	public int getRelBottom() {
		return getRelTop() + getHeight();
	}
	
	public int getRelRight() {
		return getRelLeft() + getWidth();
	}
	
	public int getAbsBottom() {
		return getAbsTop() + getHeight();
	}
	
	public int getAbsRight() {
		return getAbsLeft() + getWidth();
	}
	
	/**
	 * Helper method to provide access to the model representation
	 * 
	 * @return
	 */
	protected int getElementCount() {
		return getElement().getChildCount();
	}

	/**
	 * Helper method to provide access to the model representation
	 * 
	 * @return
	 */
	protected Element getElement(int index) {
		return getElement().getChild(index);
	}

	ViewFactoryColors getColors() {
		return getDocumentView().getViewFactory().getColors();
	}

	public boolean isPositionSelected(int position) {
		return mParent == null ? false : mParent.isPositionSelected(position);
	}

	public Caret.RangeSelection getRangeSelection(int from, int to) {
		return mParent == null ? Caret.RangeSelection.NONE : mParent.getRangeSelection(from, to);
	}
	
	public Caret.RangeSelection getRangeHighlighted(int from, int to) {
		return mParent == null ? Caret.RangeSelection.NONE : mParent.getRangeHighlighted(from, to);
	}

	public boolean isPositionHighlighted(int position) {
		return mParent == null ? false : mParent.isPositionHighlighted(position);
	}

	ColorRectangle modelToViewPosition(int documentPosition, Drift drift, int parentLeft, int parentTop) {
		int count = getChildCount();
		parentTop += mTop;
		parentLeft += mLeft;
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				if (!fv.isPhantom() && fv.getDocumentStartOffset() <= documentPosition && fv.getDocumentEndOffset() > documentPosition) {
					return fv.modelToViewPosition(documentPosition, drift, parentLeft, parentTop);
				}
			}
		}
		return null;
	}

	/**
	 * @param x the position x, might be Integer.MIN_VALUE, if only the y position is relevant
	 * @param y the position y
	 * @param searchRange
	 * @param minDistance
	 * @param isLast
	 * @return the closest document position found, otherwise the start offset of this view
	 */
	DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance, boolean isLast) {
		int count = getChildCount();
		DocumentPosition result = new DocumentPosition(getDocumentStartOffset());
		// Containment is tested in parent coordinates. x and y are shifted into this view's space
		// only afterwards, because the child offsets are relative to this view.
		if (getRelTop() <= y && getRelBottom() > y && (x == Integer.MIN_VALUE || (getRelLeft() <= x && getRelRight() > x))) {
			minDistance.setDistance(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		x -= mLeft;
		y -= mTop;

		Distance currentDistance = new VerticalPriorityDistance(minDistance);
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				// Only children within searchRange above or below y are searched. Of these, the
				// closest child result wins, with vertical distance taking priority.
				if (!fv.isPhantom() && fv.getRelTop() <= y + searchRange && fv.getRelBottom() > y - searchRange) {
					DocumentPosition res = fv.viewPositionToModel(x, y, searchRange, minDistance, i == count - 1);
					if (res != null && res.getPosition() >= 0 && minDistance.isCloserOrEqual(currentDistance)) {
						result = res;
						currentDistance.setDistance(minDistance);
					}
				}
			}
		}

		minDistance.setDistance(currentDistance);
		return result;
	}

	ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range) {
		int count = getChildCount();
		ViewPosition result = null;
		if (getRelTop() <= y && getRelBottom() > y && (x == Integer.MIN_VALUE || (getRelLeft() <= x && getRelRight() > x))) {
			result = new ViewPosition(this, 0);
			minDistance.setDistance(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		x -= mLeft;
		y -= mTop;

		Distance currentDistance = new VerticalPriorityDistance(minDistance);
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				// Children with zero height are never hit-tested.
				if (!fv.isPhantom() && fv.getHeight() > 0) {
					ViewPosition res = fv.getViewAtPosition(x, y, minDistance, range);
					if (res != null && minDistance.isCloserOrEqual(currentDistance)) {
						result = res;
						currentDistance.setDistance(minDistance);
					}
				}
			}
		}

		minDistance.setDistance(currentDistance);
		return result;
	}
	
	ViewPosition modelToView(int documentPosition, Drift drift) {
		FormattedView fv = modelToFormattedView(documentPosition, drift, false);
		if (fv != this && fv != null) {
			return fv.modelToView(documentPosition, drift);
		}

		// If no deeper view holds the position, the position maps to the end of this view's
		// children.
		return new ViewPosition(this, getChildCount());
	}

	/**
	 * Descends to the deepest non-phantom view containing the position, unless phantomView is set.
	 * Once the header/footer instance has been matched, null is passed down so it is not matched
	 * again. If no child matches, this view is the result.
	 */
	public FormattedView modelToFormattedView(int documentPosition, Drift drift, boolean phantomView, 
			AbstractPageHeaderInstance parentHeaderOrFooter) {
		// Search for leaf element
		View v = findChild(documentPosition, parentHeaderOrFooter, Drift.TOP.equals(drift));
		if (v instanceof FormattedView fv) {
			if (phantomView || !fv.isPhantom()) {
				boolean isParentHeaderOrFooter = fv.getElement().equals(parentHeaderOrFooter);
				if ((fv.getDocumentStartOffset() <= documentPosition && fv.getDocumentEndOffset() > documentPosition) ||
					isParentHeaderOrFooter) {
					return fv.modelToFormattedView(documentPosition, drift, phantomView, 
							isParentHeaderOrFooter ? null : parentHeaderOrFooter);
				}
			}
		}

		return this;
	}
	
	public FormattedView modelToFormattedView(int documentPosition, Drift drift, boolean phantomView) {
		return modelToFormattedView(documentPosition, drift, phantomView, null);
	}

	void repaint(int startPosition, int endPosition, Device device, int x, int y) {
		int cnt = getChildCount();

		x += mLeft;
		y += mTop;

		// posy stacks every child's height, overlayed ones included, to find each child's row.
		int posy = y;
		for (int i = 0; i < cnt; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				int start = fv.getDocumentStartOffset();
				int end = fv.getDocumentEndOffset();
				if (start <= endPosition && end > startPosition) {
					fv.repaint(startPosition, endPosition, device, x, y);
				}

				// When a child ends inside the range, the part of its row to the right of the
				// child, up to this view's width, is repainted as well.
				if (end > startPosition && end <= endPosition) {
					int x1 = x+fv.getRelLeft()+fv.getWidth();
					device.repaint(x1, posy, x + getWidth() - x1, v.getHeight());
				}
			}
			
			posy += v.getHeight();
		}
	}

	int[] getLineBreaks(int documentPosition) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				if ((fv.getDocumentStartOffset() <= documentPosition && fv.getDocumentEndOffset() > documentPosition)) {
					return fv.getLineBreaks(documentPosition);
				}
			}
		}

		// Without a matching child the result is a single-element array holding 0.
		return new int[1];
	}

	int getTableRowHeight(int documentPosition) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				if ((fv.getDocumentStartOffset() <= documentPosition && fv.getDocumentEndOffset() > documentPosition)) {
					return fv.getTableRowHeight(documentPosition);
				}
			}
		}

		return 0;
	}

	/**
	 * Calculates the end of the line. The line end is equal to the document position after the last letter in the line. 
	 * 
	 * @return
	 */
	int getLineEnd() {
		int cnt = getChildCount();
		int skip = 0;
		// Each trailing child whose breakCandidate is at least 500 moves the line end back by one.
		// For example, end offset 120 with two such children gives 118.
		for (int i = cnt - 1; i >= 0; i--) {
			if (getChild(i).breakCandidate() >= 500) {
				skip++;
			} else {
				break;
			}
		}
		return getDocumentEndOffset() - skip;
	}

	public void setHeight(int height) {
		mHeight = height;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public abstract int getPartId();

	@SuppressWarnings({"unused"})
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		int cnt = mViews.size();

		for (int i = 0; i < cnt; i++) {
			result.append(mViews.get(i).toString());
			result.append('\n');
		}

		return result.toString();
	}
	
	public String getAsText() {
		StringBuilder result = new StringBuilder();
		
		getAsText(result);
		
		return result.toString();
	}
	
	@Override
	void getAsText(StringBuilder result) {
		int cnt = mViews.size();

		for (int i = 0; i < cnt; i++) {
			getChild(i).getAsText(result);
		}
	}

	public void updateOffsets(int start, int end) {
		mStartOffset = start;
		mEndOffset = end;
	}

	void moveOffset(int diff) {
		mStartOffset += diff;
		mEndOffset += diff;
	}
	
	/**
	 * An end offset of 0 is taken as an empty range at the start offset.
	 */
	void setDocumentEndOffset(int value) {
		mEndOffset = value;
		if (mEndOffset == 0) {
			mEndOffset = mStartOffset;
		}
	}

	public int getDocumentStartOffset() {
		return mStartOffset;
	}
	
	public int getDocumentEndOffset() {
		return mEndOffset;
	}

	FormattedView getLastItem() {
		int cnt = getChildCount();
		if (cnt > 0) {
			return (FormattedView) getChild(cnt - 1);
		}

		return null;
	}
	
	FormattedView getFirstItem() {
		int cnt = getChildCount();
		if (cnt > 0) {
			return (FormattedView) getChild(0);
		}

		return null;
	}
	
	/**
	 * Trailing phantom children are skipped. If all children are phantom, or the last real child
	 * is not a FormattedView, this view is the leaf.
	 */
	public FormattedView getLastLeaf() {
		int cnt = getChildCount();
		if (cnt == 0) {
			return this;
		}
		
		View child = getChild(cnt - 1);
		while (cnt > 0 && child.isPhantom()) {
			if (--cnt > 0) {
				child = getChild(cnt-1);
			}
		}
		if (cnt == 0) {
			return this;
		}
		
		if (!(child instanceof FormattedView)) {
			return this;
		}
		return ((FormattedView)child).getLastLeaf();
	}
	
	/**
	 * Leading phantom children are skipped, with the same fallbacks as getLastLeaf.
	 */
	public FormattedView getFirstLeaf() {
		int cnt = getChildCount();
		if (cnt == 0) {
			return this;
		}
		
		int i = 0; 
		View child = getChild(i);
		while (i < cnt && child.isPhantom()) {
			if (++i < cnt) {
				child = getChild(i);
			}
		}
		if (i >= cnt) {
			return this;
		}
		
		if (!(child instanceof FormattedView)) {
			return this;
		}
		return ((FormattedView)child).getFirstLeaf();
	}
	
	public FormattedView getPreviousLeaf(boolean skipPhantoms) {
		if (mParent == null) {
			return null;
		}
		
		FormattedView sibling = (FormattedView) mParent.getPrevSibling(this, skipPhantoms);
		if (sibling != null) {
			return sibling.getLastLeaf();
		}
		
		FormattedView result = mParent.getPreviousLeaf(skipPhantoms);
		if (result != null) {
			return result.getLastLeaf();
		}
		
		return null;
	}
	
	public FormattedView getNextLeaf(boolean skipPhantoms) {
		if (mParent == null) {
			return null;
		}
		
		FormattedView sibling = (FormattedView) mParent.getNextSibling(this, skipPhantoms);
		if (sibling != null) {
			return sibling.getFirstLeaf();
		}
		
		FormattedView result = mParent.getNextLeaf(skipPhantoms);
		if (result != null) {
			return result.getFirstLeaf();
		}
		
		return null;
	}
	
	public FormattedView getPreviousParagraph(boolean skipPhantoms) {
		FormattedView result = this;
		
		while (true) {
			result = result.getPreviousLeaf(skipPhantoms);
			if (result == null) {
				return null;
			}
			
			if (result instanceof ParagraphView) {
				return result;
			}
			
			// Table, Frame, etc.
			if (result.getParent() instanceof ParagraphView) {
				result = result.getParent();
				break;
			}
		}
		
		return result;
	}
	
	public FormattedView getNextParagraph(boolean skipPhantoms) {
		FormattedView result = this;
		
		while (true) {
			result = result.getNextLeaf(skipPhantoms);
			if (result == null) {
				return null;
			}
			
			if (result instanceof ParagraphView) {
				return result;
			}
			
			// Table, Frame, etc.
			if (result.getParent() instanceof ParagraphView) {
				result = result.getParent();
				break;
			}
		}
		
		return result;
	}
	
	int getColumn() {
		return mColumn;
	}

	void setColumn(int column) {
		mColumn = column;
	}

	public boolean hasDragging() {
		return mHasDragging;
	}

	/**
	 * Sets the flag on every ancestor as well as this view.
	 */
	public void setDragging(boolean dragging) {
		if (mParent != null) {
			mParent.setDragging(dragging);
		}
		mHasDragging = dragging;
	}

	int getColumnAt(int documentPosition) {
		return getColumn();
	}

	/**
	 * Sequential search with an O(childcount) complexity.
	 * 
	 * @param documentPosition
	 * @return
	 */
	private View findChildSequential(int documentPosition, AbstractPageHeaderInstance parentHeaderOrFooter, boolean endInclusive) {
		int cnt = getChildCount();
		View result = null;
		for (int i = 0; i < cnt; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView fv) {
				int start = fv.getDocumentStartOffset();
				if (endInclusive && start > 0) {
					start++;
				}
				if (start <= documentPosition) {
					// A view for the requested header/footer instance wins immediately even if its
					// offsets do not contain the position. Otherwise the first view that contains
					// the position is remembered.
					if (parentHeaderOrFooter != null && parentHeaderOrFooter.equals(v.getElement())) {
						return v;
					}
					int end = fv.getDocumentEndOffset();
					if (endInclusive) {
						end++;
					}
					if (end > documentPosition) {
						if (parentHeaderOrFooter == null) {
							return v;
						} else if (result == null) {
							result = v;
						}
					}
				}
				
				// Stop loop if the sub-views are sorted (optimization)
				if (!hasUnsortedChildren() && start > documentPosition) {
					return result;
				}
			}
		}
		return result;
	}
	
	private View findChild(int documentPosition) {
		return findChild(documentPosition, null, false);
	}

	/**
	 * This is a non-recursive binary search. If a child is no formatted-view, the method falls back
	 * to a sequential algorithm. If the method is called with a parentHeaderOrFooter argument, the algorithm 
	 * falls back to sequential search too. 
	 * 
	 * @param documentPosition
	 * @param parentHeaderOrFooter
	 * @return
	 */
	private View findChild(int documentPosition, AbstractPageHeaderInstance parentHeaderOrFooter, boolean endInclusive) {
		if (hasUnsortedChildren() || parentHeaderOrFooter != null) {
			return findChildSequential(documentPosition, parentHeaderOrFooter, endInclusive);
		}
		int from = 0, to = getChildCount();
		while (from < to) {
			int sample = (from+to)/2;
			View v = getChild(sample);
			if (v instanceof FormattedView fv) {
				int start = fv.getDocumentStartOffset();
				int end = fv.getDocumentEndOffset();
				// endInclusive turns [start, end) into (start, end], except at start 0. For
				// example, a view at [10,20) matches 10..19 normally and 11..20 with endInclusive,
				// while a view at [0,20) matches 0..20.
				if (endInclusive) {
					if (start > 0) {
						start++;
					}
					end++;
				}

				if (start <= documentPosition && end > documentPosition) {
					return v;
				}

				if (end <= documentPosition) { 
					from = sample > from ? sample : from+1;
				} else {
					to = sample < to ? sample : to-1;
				}
			} else {
				// A child that is not a FormattedView has no offsets, so the search restarts
				// sequentially.
				return findChildSequential(documentPosition, parentHeaderOrFooter, endInclusive);
			}
		}

		return null; 
	}

	protected boolean hasUnsortedChildren() {
		return false;
	}

	void getUsedTabstops(int documentPosition, @SuppressWarnings("rawtypes") Collection result) {
		View v = findChild(documentPosition);
		if (v == null) {
			// Cross-checks the binary search against the sequential one and only logs when they
			// disagree.
			if (findChildSequential(documentPosition, null, false) != null) {
				Debug.message("Search alg failed"+documentPosition, 2);
			}
		}
		if (v instanceof FormattedView fv) {
			fv.getUsedTabstops(documentPosition, result);
		}
	}

	/**
	 * The old area is queued for redraw before the move, while getAbsLeft and getAbsTop still
	 * report the old position.
	 */
	public void setPosition(FormattedState state, int left, int top, int pageTop) {
		if (mTop != top || mLeft != left) {
			state.addRenderRegion(getAbsLeft(), getAbsTop(), getWidth(), getHeight());
			mTop = top;
			mLeft = left;
		}
	}

	/**
	 * Returns true, if view contains text or DrawingComponents view.
	 * 
	 * @param ignoreEmptyLines
	 * 			If true, then empty lines are ignored and the method returns false.
	 * @return true, if element contains text
	 */
	public boolean containsText(boolean ignoreEmptyLines) {
		int cnt = getChildCount();
		
		for (int i = 0; i < cnt; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView && ((FormattedView)v).containsText(ignoreEmptyLines)) {
				return true;
			}
		}
		
		return false;
	}

	public ViewVisitorResult visit(ViewVisitor handler) throws ViewVisitorException {
		return ViewVisitorUtil.visit(this, handler);
	}
	
	abstract ViewVisitorResult startVisit(ViewVisitor visitor) throws ViewVisitorException;

	abstract ViewVisitorResult endVisit(ViewVisitor visitor, ViewVisitorResult result) throws ViewVisitorException;
	
	boolean isBindWithNext() {
		return false;
	}
	
	boolean isBindLines() {
		return false;
	}

	/**
	 * True when this index falls within the last widows children. For example, 10 children, index
	 * 8 and widows 2 give 10 - 8 = 2, which is within the limit.
	 */
	public boolean checkProtectWidows(int currentIndex, int widows) {
		if ((getChildCount() - currentIndex) <= widows) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when this index falls within the first orphans children.
	 */
	public boolean checkProtectOrphans(int currentIndex, int orphans) {
		if (currentIndex < orphans) {
			return true;
		}
		return false;
	}

	ReformatData initReformat(FormattedState state) {
		return null;
	}

	void setLeft(int value) {
		mLeft = value;
	}
	
	void setTop(int value) {
		mTop = value;
	}

	int getOverlayedBottom() {
		return getRelBottom();
	}
	
	int getOverlayedRight() {
		return getRelRight();
	}

	int getOverlayedTop() {
		return getRelTop();
	}
	
	int getOverlayedLeft() {
		return getRelLeft();
	}

	/**
	 * Returns true, if the element has a related overlay
	 * 
	 * @return
	 */
	public boolean hasOverlay() {
		return false;
	}

	/**
	 * Unlike setPosition(FormattedState, ...), this queues no redraw.
	 */
	public void setPosition(int newLeft, int newTop) {
		mLeft = newLeft;
		mTop = newTop;
	}

	void addPageLeftInset(int leftInset) {
		mLeft += leftInset;
	}
	
	void addPageTopInset(int topInset) {
		mTop += topInset;
	}

	protected int getSectionRelativeTop() {
		int result = getRelTop();
		
		// Section views are the reference frame, so a section's direct children return their
		// relative top unchanged.
		if (mParent != null && !(mParent instanceof DocumentSectionView)) {
			return result + mParent.getSectionRelativeTop();
		}
		
		return result;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<View> getChildren() {
		return mViews;
	}
	
	/**
	 * Replaces the list rather than emptying it, so a list obtained earlier from getChildren keeps
	 * its old entries.
	 */
	public void clearChildren() {
		if (mViews.size() > 0) {
			mViews = new ArrayListEx<>(); 
		}
	}
	
	public int getOrphans() {
		return 0;
	}

	public int getWidows() {
		return 0;
	}

	public int getMinSpace(FormattedState fs) {
		return 0;
	}	
	
	boolean hasBindWithPrevious() {
		return false;
	}

	boolean isBindWithPrevious() {
		return false;
	}
	
	public int getPrevWidows() {
		return 0;
	}
	
	public boolean hasPrevWidows() {
		return false;
	}
	
	public int calculateMinUnbreakedHeight(FormattedState fs, DocumentSectionReformatData reformatData, boolean usePartialReformat) {
		return getFormattedHeight();
	}

	/**
	 * The largest page offset reported by any child. Without children the result is 0.
	 */
	public int getPageOffset(int documentPosition) {
		int result = 0;
		int cnt = getChildCount();
		
		for (int i = 0; i < cnt; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView) {
				int res = ((FormattedView)v).getPageOffset(documentPosition);
				if (res > result) {
					result = res;
				}
			}
		}
		return result;
	}

	boolean isPagebreakInsideNeeded() {
		return false;
	}

	boolean isPagebreakBefore(int viewIndex, HeightCounter hc, FormattedState formattedState) {
		return false;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone is shallow: the clone shares mViews and its children with this view
			// until one of them replaces the list.
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			return this;
		}
	}
	
	@Override
	public boolean isBackgroundView() {
		FormattedView parent = getParent();
		// Being in the background is inherited from any ancestor.
		return Layer.BACKGROUND.equals(getLayer()) || (parent != null && parent.isBackgroundView());
	}

	Color getBackgroundColor(boolean selected, boolean highlighted) {
		// Only the root view decides the colour. Every other view defers to its parent.
		FormattedView parent = getParent();
		if (parent != null) {
			return parent.getBackgroundColor(selected, highlighted);
		}
		return highlighted ? getColors().getHighlightBgColor(selected) : getColors().getWindowColor(selected);
	}
	
	/**
	 * In this base implementation a view with no parent counts as disposed. Otherwise the result
	 * follows the parent chain.
	 */
	public boolean isDisposed() {
		FormattedView parent = getParent();
		if (parent != null && !parent.isDisposed()) {
			return false;
		}
		
		return true;
	}

	/**
	 * This is 0 unless a subclass makes getSpaceBefore differ from getConfiguredSpaceBefore.
	 */
	int getSpaceBeforeCorrection() {
		return getSpaceBefore() - getConfiguredSpaceBefore();
		
	}
	
	public int getFooterHeight(FormattedState formattedState) {
		return 0;
	}

	public void afterPageBreak(FormattedState state) {
		// nothing to do here
	}

	/**
	 * Recurses only while views are flagged, so an unflagged subtree is left untouched.
	 */
	public void resetLastFormatted() {
		if (isNeedsResetLastFormatted()) {
			int cnt = mViews.size();
			for (int i = 0; i < cnt; i++) {
				View child = mViews.get(i);
				if (child instanceof FormattedView) {
					((FormattedView)child).resetLastFormatted();
				}
			}
		}
	}

	public boolean isNeedsResetLastFormatted() {
		return mNeedsResetLastFormatted;
	}

	public boolean isTruncated() {
		return mTruncated;
	}

	public void setTruncated(boolean mTruncated) {
		this.mTruncated = mTruncated;
	}

	/**
	 * A null alignment is treated as TOP. ypos and ypos2 are compared with the relative top, so
	 * they must be in the parent's coordinates.
	 */
	public boolean checkTruncated(int ypos, int ypos2, VerticalAlignment al) {
		if (al == null) {
			al = VerticalAlignment.TOP;
		}
		
		boolean truncated = false;
		switch (al) {
			case TOP:
				truncated = getRelTop() + getHeight() > ypos2;
				break;
			case CENTER:
				truncated = getRelTop() < ypos || getRelTop() + getHeight() > ypos2;
				break;
			case BOTTOM:
				truncated = getRelTop() < ypos;
				break;
			default:
				break;
			
		}
		
		setTruncated(truncated);

		return truncated;
	}

	Rectangle getFormFieldBounds(FormComponent c) {
		int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			View v = getChild(i);
			if (v instanceof FormattedView) {
				Rectangle result = ((FormattedView)v).getFormFieldBounds(c);
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}

	public String getHyperlinkAt(int position) {
		return null;
	}

	/**
	 * Widens removeRange, which ArrayList declares protected, so removeRange(int, int) above can
	 * call it.
	 */
	static class ArrayListEx<T> extends ArrayList<T> {
		@Override
		protected void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	}
	
	@Override
	public void positionChanged(Device device, int x, int y) {
		// Children receive this view's absolute origin, built up as the call descends.
		x += mLeft;
		y += mTop;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			View v = getChild(i);
			v.positionChanged(device, x, y);
		}
	}
}
