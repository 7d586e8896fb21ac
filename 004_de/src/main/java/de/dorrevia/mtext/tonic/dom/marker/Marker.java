/*
 * Marker groups an ordered list of span items inside a Span, and reports its length and text as
 * the sum and concatenation of those children. Offsets into the marker are mapped to a child index
 * and an offset within that child, and this mapping is used to turn edits into undoable
 * operations. These operations cover inserting and deleting children, typing into Text children
 * and replacing resolvable Data with Text. At redo and undo time each operation finds its marker
 * again by resolving its stored TreePosition against the DOM and calling the span's
 * findMarkerAtPosition. The Builder takes the enclosing span from its parent, and UndeleteImpl
 * snapshots the marker's children so that a deleted marker can be rebuilt.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A named marker grouping a sequence of span items inside a span.
 *
 */
public class Marker extends AbstractContentMarker implements SpanItemParent, Undeletable<Marker> {

	/**
	 * Enclosing span, set by the builder from its parent and by reparentSpanItem. It supplies new
	 * span item ids and the language used for lengths, and operations are positioned on it, so
	 * most offset methods dereference it through getSpan().getStyle().
	 */
	private Span mSpan;
	/**
	 * Children in document order, created empty by the constructor. Length, text and every offset
	 * mapping are computed by walking this list from index 0.
	 */
	private DefaultItemList<SpanItem> mItems;

	private boolean mContinuation;

	private boolean mHasContinuation;

	/**
	 * Each constructor or setParent call with a non-null parent copies that parent's span into the
	 * marker being built. Children cloned later in copyFrom are then bound to that span.
	 */
	public static class Builder extends Span.SpanItemBuilder<Marker, Builder> {
		protected Builder(SpanItemParent parent) {
			super(parent);
			if (parent != null) {
				getBuiltInstance().mSpan = getParent().getSpan();
			}
		}

		@Override
		public void setParent(SpanItemParent parent, int index) {
			super.setParent(parent, index);
			if (parent != null) {
				getBuiltInstance().mSpan = getParent().getSpan();
			}
		}

		public Builder setItems(DefaultItemList<SpanItem> items) {
			getBuiltInstance().mItems = items;
			return this;
		}

		public Builder addItem(SpanItem item) {
			getBuiltInstance().mItems.add(item);
			return this;
		}

		public Builder setName(String name) {
			getBuiltInstance().mName = name;
			return this;
		}

		@Override
		protected Marker createInstance() {
			return new Marker();
		}

		public Builder setRendered(Boolean isRendered) {
			getBuiltInstance().mIsRendered = isRendered;
			return this;
		}

		/**
		 * Deep copy: each child is cloned against the built instance's span, so a builder created
		 * with a null parent produces clones with a null span. Name and rendered flag are copied
		 * as well.
		 */
		@Override
		public Builder copyFrom(Marker instanceToCopy) {
			super.copyFrom(instanceToCopy);

			getBuiltInstance().mName = instanceToCopy.mName;
			for (SpanItem item : instanceToCopy.mItems) {
				getBuiltInstance().mItems.add(item.cloneSpanItem(getBuiltInstance().mSpan));
			}
			getBuiltInstance().mIsRendered = instanceToCopy.mIsRendered;

			return this;
		}

		/**
		 * When withoutContent is true, only superclass state, the name and the rendered flag are
		 * copied, and the new marker starts with no children.
		 */
		public Builder copyFrom(Marker instanceToCopy, boolean withoutContent) {
			super.copyFrom(instanceToCopy);

			getBuiltInstance().mName = instanceToCopy.mName;
			if (!withoutContent) {
				for (SpanItem item : instanceToCopy.mItems) {
					getBuiltInstance().mItems.add(item.cloneSpanItem(getBuiltInstance().mSpan));
				}
			}
			getBuiltInstance().mIsRendered = instanceToCopy.mIsRendered;

			return this;
		}
	}

	private boolean mGenerated = false;


	/**
	 * Boxed Boolean, so the rendered state can also be null when it was never set.
	 */
	private Boolean mIsRendered;

	/**
	 * Name reported by ModifyMarkerTextOperation, the operation that modifyText returns for typing
	 * into a Text child.
	 */
	public static final String MODIFY_MARKER_OPERATION = "ModifyMarkerOperation.Name";

	public static final String RENDERED_PROPERTY = "Marker.Rendered";

	/**
	 * Only reachable through Builder.createInstance, and the name starts as the empty string.
	 */
	private Marker() {
		super("");
		mItems = new DefaultItemList<SpanItem>();
	}

	@Override
	public void add(SpanItem item) {
		mItems.add(item);
	}
	
	@Override
	public void add(int index, SpanItem item) {
		mItems.add(index, item);
	}
	
	@Override
	public void remove(SpanItem value) {
		mItems.remove(value);
	}
	
	@Override
	public SpanItem remove(int index) {
		return mItems.remove(index);
	}
	
	/**
	 * Swaps the item with its neighbour. Nothing happens when the item is absent, is the only
	 * item, or is already at the edge in the requested direction. Example: with [a,b,c], moving b
	 * up gives [b,a,c].
	 */
	public void moveItem(boolean up, SpanItem spanItem) {
		int index = mItems.indexOf(spanItem);
		if (index >= 0 && mItems.size() > 1) {
			if (up && index > 0) {
				Collections.swap(mItems.getList(), index, index - 1);
			} else if (!up && index < mItems.size() -1) {
				Collections.swap(mItems.getList(), index, index + 1);
			}
		}
	}
	
	@Override
	public ItemList<SpanItem> getItems() {
		return mItems;
	}

	@Override
	public String getName() {
		return super.getName();
	}

	/**
	 * The property operation from the superclass is flagged for instantiation only when the parent
	 * span lies under a Document. A null operation from the superclass is passed through
	 * unchanged.
	 */
	@Override
	public Operation setName(Span parent, String name) {
		Operation setMarkerNamePropertyOperation = super.setName(parent, name);
		if (setMarkerNamePropertyOperation != null) {
			Document parentTopic = ElementFinder.getParentElement(parent, Document.class);
			if (parentTopic != null) {
				((AbstractOperation) setMarkerNamePropertyOperation).setInstantiate(true);
			}
		}

		return setMarkerNamePropertyOperation;
	}

	@Attribute
	public Boolean isRendered() {
		return mIsRendered;
	}

	/**
	 * Sum of the children's lengths in the given language, so an empty marker has length 0.
	 */
	@Override
	public int length(AbstractPartInstance instance, Language language) {
		int length = 0;
		if (Utils.isNotEmpty(mItems)) {
			for (SpanItem item : mItems) {
				length += item.length(instance, language);
			}
		}
		return length;
	}

	@Override
	public String resolveText(AbstractPartInstance instance, Language language) {
		StringBuilder text = new StringBuilder();
		if (Utils.isNotEmpty(mItems)) {
			for (SpanItem item : mItems) {
				text.append(item.resolveText(instance, language));
			}
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return "Marker [mName=" + mName + ", mItems=" + mItems + ", mIsRendered=" + mIsRendered + "]";
	}

	/**
	 * Ids come from the enclosing span, which keeps nested items numbered in the span's sequence.
	 * A marker without a span returns 0.
	 */
	@Override
	public int nextSpanItemId() {
		return mSpan == null ? 0 : mSpan.nextSpanItemId();
	}

	/**
	 * The span is assigned before the superclass call and before the children are reparented, so
	 * all of them see the new span. The children are reparented to this marker, not to the outer
	 * parent, which keeps nesting intact.
	 */
	@Override
	public void reparentSpanItem(SpanItemParent parent) {
		mSpan = parent.getSpan();
		super.reparentSpanItem(parent);

		for (SpanItem item : mItems) {
			item.reparentSpanItem(this);
		}
	}


	@Override
	public Span getSpan() {
		return mSpan;
	}

	/**
	 * The position is built from the marker's span alone. The returned operation finds the target
	 * marker again through it when it runs.
	 */
	public Operation insertSpanItem(int index, SpanItem item, AbstractPartInstance instance) throws OperationFailedException {
		TreePosition position = new TreePosition(mSpan);
		return insertSpanItem(position, index, item, instance);
	}

	public Operation insertSpanItem(TreePosition position, int index, SpanItem item, AbstractPartInstance instance)
					throws OperationFailedException {
		return new InsertOperation(false, position, index, item, instance);
	}

	public Operation deleteSpanItem(int index, AbstractPartInstance instance) throws OperationFailedException {
		return deleteSpanItem(index, instance, null);
	}

	/**
	 * Deletion is modelled as an inverted InsertOperation carrying the current child at that
	 * index. Undoing the deletion therefore reinserts that very object at the same index.
	 */
	@Override
	public Operation deleteSpanItem(int index, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {

		SpanItem item = mItems.get(index);
		TreePosition position = new TreePosition(mSpan);

		return new InsertOperation(true, position, index, item, instance);
	}

	public static Builder builder(SpanItemParent parent) {
		return new Builder(parent);
	}

	@Override
	public Builder getBulder(SpanItemParent parent) {
		return builder(parent);
	}

	/**
	 * Inserts mChild into the marker located at the stored position, and removes it by index on
	 * undo. It keeps the child object itself, so the same instance moves in and out of the tree.
	 */
	private static class InsertOperation extends Span.AbstractSpanItemOperation {
		private final int mChildIndex;
		private final SpanItem mChild;
		private final AbstractPartInstance mInstance;

		public InsertOperation(boolean inverted, TreePosition position, int index, SpanItem child, AbstractPartInstance instance) {
			super(inverted, position);
			mChildIndex = index;
			mChild = child;
			mInstance = instance;
		}

		/**
		 * The span is resolved from the DOM on each run instead of being cached. Index -1 means
		 * append. The child is reparented so its span and ids follow the marker. The caret moves
		 * past the child: offset 5 plus a child of length 3 gives 8. When no marker is found, only
		 * the superclass redo runs and the position is unchanged.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span mSpan = (Span) position.resolve(dom);
			notifyChange(mSpan, false);

			Marker marker = mSpan.findMarkerAtPosition(position.getOffset(), position.isInclusive(), mInstance);

			if (marker != null) {
				if (mChildIndex == -1) {
					marker.add(mChild);
				} else {
					marker.add(mChildIndex, mChild);
				}
				mChild.reparentSpanItem(marker);

				Language language = mSpan.getStyle().getLanguage();

				return new TreePosition(mSpan, position.getOffset() + mChild.length(mInstance, language));
			}
			super.doRedo(dom);
			return position;
		}

		/**
		 * For index -1 the last item is removed, which mirrors the append done by redo. With a
		 * concrete index, whatever item sits there is removed.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			TreePosition position = getPosition();
			Span mSpan = (Span) position.resolve(dom);
			notifyChange(mSpan, true);

			Marker marker = mSpan.findMarkerAtPosition(position.getOffset(), position.isInclusive(), mInstance);

			if (marker != null) {
				if (mChildIndex == -1) {
					marker.remove(marker.getItems().size()-1);
				} else {
					marker.remove(mChildIndex);
				}
			}
			super.doUndo(dom);
			return position;
		}

		@Override
		public String name() {
			return isInverted() ? "Span.Delete" : "Span.Insert";
		}

		/**
		 * A supplied listener is notified and the full reformat is skipped. Without a listener a
		 * full reformat is always requested.
		 */
		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			if (fullReformatSuppressedListener != null) {
				fullReformatSuppressedListener.onMarkerFullReformatSuppressed();
				return false;
			}
			return true;
		}

		/**
		 * Selects the child only while it is in the tree: an executed insert, or a delete not yet
		 * executed. In the other two states it returns -1.
		 */
		@Override
		public int getSpanItemIdToSelect() {
			if (isExecuted()) {
				return isInverted() ? -1 : mChild.getSpanItemId();
			} else {
				return isInverted() ? mChild.getSpanItemId() : -1;
			}
		}
		
	}

	@Override
	public Undelete<Marker> createUndelete() {
		return new UndeleteImpl(this);
	}

	/**
	 * Captures the name, the rendered flag and one Undelete per original child with its index.
	 * Replacements registered later through addUndeleteChild take precedence at the same index
	 * when the marker is rebuilt.
	 */
	public static class UndeleteImpl implements Undelete<Marker> {

		private Builder mBuilder;
		private final List<UndeleteMarkerInfo> mUndeleteChangedMarkerItemsList = new ArrayList<>();
		private final List<UndeleteMarkerInfo> mUndeleteOriginalMarkerItems = new ArrayList<>();

		public UndeleteImpl(Marker marker) {
			// A null parent leaves the rebuilt marker without a span until it is reparented.
			mBuilder = Marker.builder(null);

			initOriginalItemsList(marker);
			initializeBuilder(marker);
		}

		/**
		 * Assumes the item list is a DefaultItemList and that every child implements Undeletable;
		 * otherwise the casts fail.
		 */
		private void initOriginalItemsList(Marker marker) {
			List<SpanItem> itemList = ((DefaultItemList<SpanItem>) marker.getItems()).getList();

			for (SpanItem spanItem : itemList) {
				mUndeleteOriginalMarkerItems.add(
								new UndeleteMarkerInfo(((Undeletable) spanItem).createUndelete(),
								itemList.indexOf(spanItem))
				);
			}
		}

		private void initializeBuilder(Marker marker) {
			mBuilder.setName(marker.getName());
			mBuilder.setRendered(marker.isRendered());
		}

		/**
		 * Rebuilds the children in their original index order. For each index a registered
		 * replacement is used if there is one, and otherwise the child is recreated from its
		 * original snapshot.
		 */
		@Override
		public Marker create(Element dom) {

			for (UndeleteMarkerInfo undeleteMarkerItemInfo : mUndeleteOriginalMarkerItems) {
				int index = undeleteMarkerItemInfo.getIndex();

				SpanItem undeleteSpanItem = getUndeleteItem(dom, index);

				if (undeleteSpanItem == null) {
					mBuilder.addItem((SpanItem) undeleteMarkerItemInfo.getUndelete().create(dom));
				} else {
					mBuilder.addItem(undeleteSpanItem);
				}
			}

			Marker result = mBuilder.build();
			return result;
		}

		/**
		 * Each registered undelete is created while scanning, even ones whose index does not
		 * match. The first entry with a matching index wins, and null means there is no
		 * replacement.
		 */
		private SpanItem getUndeleteItem(Element dom, int i) {

			for (UndeleteMarkerInfo info : mUndeleteChangedMarkerItemsList) {
				SpanItem infoItem = (SpanItem) info.getUndelete().create(dom);

				if (i == info.getIndex()) {
					return infoItem;
				}
			}

			return null;
		}

		public void addUndeleteChild(UndeleteMarkerInfo undelete) {
			mUndeleteChangedMarkerItemsList.add(undelete);
		}

		public boolean hasUndeleteChildren() {
			return !mUndeleteChangedMarkerItemsList.isEmpty();
		}
	}

	/**
	 * Pairs a child's Undelete with the index the child had in the marker when the snapshot was
	 * taken.
	 */
	public static class UndeleteMarkerInfo {

		private final int mIndex;
		private final Undelete<? extends SpanItem> mUndelete;

		public UndeleteMarkerInfo(Undelete<? extends SpanItem> undelete, int index) {
			this.mIndex = index;
			this.mUndelete = undelete;
		}

		public Undelete<? extends SpanItem> getUndelete() {
			return mUndelete;
		}

		public int getIndex() {
			return mIndex;
		}
	}

	/**
	 * The tree offset is mapped first to an offset inside this marker through the span, and then
	 * to a child. A Text child is edited in place. Any other child gets a new Text inserted before
	 * it when the offset is 0, and after it otherwise.
	 */
	public Operation modifyText(TreePosition position, String insert, AbstractPartInstance instance)
					throws OperationFailedException {

		Span.CharPosition pos = getSpan().getCharPosition(position.getOffset(), position.isInclusive(),
						instance, position.getSpanItemId());

		MarkerCharPosition markerCharPosition = getCharPosition(pos.getItemOffset(), position.isInclusive(),
						instance, position.getSpanItemId());

		int targetIndex = markerCharPosition.getItemIndex();
		SpanItem targetSpanItem = getItems().get(targetIndex);

		if (!(targetSpanItem instanceof Text)) {
			if (markerCharPosition.getItemOffset() == 0) {
				return insertSpanItem(
								position,
								targetIndex,
								Text.builder(null).setText(insert).build(),
								instance
				);
			} else {
				Language language = getSpan().getStyle().getLanguage();

				// The caret is moved to the end of the non-text child before inserting after it.
				// Example: offset 10, a child of length 4 and an item offset of 1 give 10 + (4 -
				// 1) = 13.
				position = new TreePosition(getSpan(),  position.getOffset() + (targetSpanItem.length(instance, language) - markerCharPosition.getItemOffset()));

				return insertSpanItem(
								position,
								targetIndex + 1,
								Text.builder(null).setText(insert).build(),
								instance
				);
			}
		} else {
			return new ModifyMarkerTextOperation(false, position, (Text) targetSpanItem, markerCharPosition.getItemOffset(), insert);
		}
	}

	/**
	 * Holds the Text item directly rather than resolving it from the DOM. Redo inserts mInsert at
	 * mInsertPosition, and undo deletes mInsert.length() characters at that same position.
	 */
	private static class ModifyMarkerTextOperation extends Span.AbstractSpanItemOperation {

		protected final String mInsert;
		private Text mTextItem;
		private int mInsertPosition;

		private ModifyMarkerTextOperation(boolean inverted, TreePosition treePosition, Text textItem, int insertPosition, String text) {
			super(inverted, treePosition);
			this.mTextItem = textItem;
			this.mInsertPosition = insertPosition;
			this.mInsert = text;
		}

		/**
		 * Only acts when the position resolves to a Span. The returned caret sits after the
		 * inserted text: offset 7 with "abc" gives 10.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Element element = getPosition().resolve(dom);

			if (element instanceof Span) {
				notifyChange((Span) element, false);
				mTextItem.replace(
								mInsertPosition,
								0,
								mInsert
				);
				super.doRedo(dom);
				return new TreePosition(element, getPosition().getOffset() + mInsert.length());
			}

			return getPosition();
		}

		/**
		 * Unlike redo, the undo edits the text without checking what the position resolves to.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			TreePosition position = getPosition();

			notifyChange(getPosition().resolve(dom), true);


			mTextItem.replace(
							mInsertPosition,
							mInsert.length(),
							null
			);
			super.doUndo(dom);
			return position;
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			if (fullReformatSuppressedListener != null) {
				fullReformatSuppressedListener.onMarkerFullReformatSuppressed();
				return false;
			}
			return true;
		}

		@Override
		public String name() {
			return MODIFY_MARKER_OPERATION;
		}

		@Override
		public int getSpanItemIdToSelect() {
			return mTextItem.getSpanItemId();
		}
	}

	/**
	 * Deep copy through the builder, with every cloned child bound to the given span.
	 */
	@Override
	public SpanItem cloneSpanItem(Span parent) {
		return builder(parent).copyFrom(this).build();
	}
	/**
	 * Removes the item from this marker and inserts it into toParent at toIndex. The returned
	 * position uses toIndex as the offset within toParent's span.
	 */
	@Override
	public TreePosition moveItem(SpanItemParent toParent, int toIndex, SpanItem spanItem, boolean undo) {

		int oldIndex = mItems.indexOf(spanItem);
		mItems.remove(oldIndex);
		toParent.add(toIndex, spanItem);

		return new TreePosition(toParent.getSpan(), toIndex);
	}

	/**
	 * Delegates to the span's shared move operation, with this marker as the target parent.
	 */
	@Override
	public Operation moveSpanItem(SpanItem item, int targetIndex, SpanItemParent originalParent,
	                              int originalIndex, TreePosition originalPosition) throws OperationFailedException {
		return new Span.MoveSpanItemOperation(false, item, targetIndex, this, originalParent, originalIndex, originalPosition);
	}

	/**
	 * Delegates to the span's shared copy operation, with this marker as the target parent.
	 */
	@Override
	public Operation copySpanItem(SpanItem item, int targetIndex, TreePosition originalPosition) throws OperationFailedException {
		return new Span.CopySpanItemOperation(false, item, targetIndex, this, originalPosition);
	}

	/**
	 * Element children generate their own ids, and nested markers recurse into their own children.
	 */
	@Override
	public void generateElementId() {
		for (SpanItem spanItem : getItems()) {
			if (spanItem instanceof AbstractElement) {
				((AbstractElement) spanItem).generateElementId();
			} else if (spanItem instanceof Marker) {
				((Marker) spanItem).generateElementId();
			}
		}
	}

	/**
	 * Routed through setSpanItemProperty with the old value and RENDERED_SETTER, so the change is
	 * returned as an operation. The setter writes the field directly when that operation applies.
	 */
	public Operation setRendered(Span parent, Boolean rendered) {
		return setSpanItemProperty(parent, mIsRendered, rendered, RENDERED_SETTER);
	}

    private static final AbstractElement.PropertySetter<Marker, Boolean> RENDERED_SETTER = new AbstractElement.PropertySetter<Marker, Boolean>() {
        @Override
        public void setProperty(Marker element, Boolean value) { element.mIsRendered = value; }
        @Override
        public String getPropertyName() { return RENDERED_PROPERTY; }
    };

	/**
	 * Depth-first search in document order: each child is checked before its descendants, and the
	 * first match wins. localOnly limits the search to direct children.
	 */
	@Override
	public SpanItem findSpanItemById(int spanItemId, boolean localOnly) {
		for (SpanItem item : getItems()) {
			if (item.getSpanItemId() == spanItemId) {
				return item;
			}
			if (!localOnly && item instanceof SpanItemParent) {
				SpanItem result = ((SpanItemParent) item).findSpanItemById(spanItemId, false);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * When an id is given, only the children whose range covers the offset are searched. A match
	 * inside a nested marker yields that marker's index, together with the start offset of the
	 * matched item within it. With no id, or no match, the position is derived from the offset
	 * alone.
	 */
	public MarkerCharPosition getCharPosition(int offset, boolean inclusive, AbstractPartInstance instance, Integer spanItemId) {

		if (spanItemId != null) {

			List<SpanItem> items = getItemsAtTextPosition(offset, instance);

			for (SpanItem spanItem : items) {
				if (spanItem instanceof Marker) {
					SpanItem spanItemById = ((Marker) spanItem).findSpanItemById(spanItemId, false);
					if (spanItemById != null) {
						int itemPositionInMarker = ((Marker) spanItem).getItemTextStartPosition(spanItemById, instance);
						return new MarkerCharPosition(getItems().indexOf(spanItem), itemPositionInMarker);
					}
				} else {
					if (spanItem.getSpanItemId() == spanItemId) {
						return new MarkerCharPosition(getItems().indexOf(spanItem), 0);
					}
				}
			}
		}

		return getCharAtPosition(offset, inclusive, instance);
	}

	/**
	 * Lengths are subtracted child by child. inclusive lets an offset at a child's end belong to
	 * that child. Lengths [3,4] with offset 3 give (0,3) when inclusive and (1,0) when exclusive.
	 * Offset 7 exclusive lands at (1,4). Offset 0 is always (0,0). Any other offset past the end,
	 * including any nonzero offset in an empty marker, throws.
	 */
	private MarkerCharPosition getCharAtPosition(int offset, boolean inclusive, AbstractPartInstance instance) {
		int charPosition = offset;
		if (charPosition == 0) {
			return new MarkerCharPosition(0, 0);
		}

		ItemList<SpanItem> items = getItems();
		int cnt = items.size();

		Language language = getSpan().getStyle().getLanguage();

		for (int index = 0; index < cnt; index++) {
			SpanItem item = items.get(index);
			int maxPosition = inclusive ? item.length(instance, language) : item.length(instance, language) - 1;
			if (charPosition <= maxPosition) {
				return new MarkerCharPosition(index, charPosition);
			} else {
				charPosition -= item.length(instance, language);
			}
		}
		if (charPosition == 0) {
			// Position at very end of text
			return new MarkerCharPosition(cnt - 1, items.get(cnt - 1).length(instance, language));
		}
		throw new IllegalArgumentException("Text position " + offset + " not found in \"" + this + "\"");
	}

	/**
	 * Collects every child whose closed range contains the position, so a boundary returns both
	 * neighbours. Lengths [3,4] with position 3 return both items. The loop stops once the
	 * position lies before the current child.
	 */
	private List<SpanItem> getItemsAtTextPosition(int position, AbstractPartInstance instance) {

		int charPosition = position;

		Language language = getSpan().getStyle().getLanguage();

		List<SpanItem> itemsAtPosition = new ArrayList<SpanItem>();

		for (SpanItem item : getItems()) {
			if (charPosition < 0) {
				break;
			}

			if (charPosition <= item.length(instance, language)) {
				itemsAtPosition.add(item);
			}

			charPosition -= item.length(instance, language);
		}

		return itemsAtPosition;
	}


	/**
	 * Index of a child within the marker, plus an offset inside that child.
	 */
	public static class MarkerCharPosition extends Span.CharPosition {
		public MarkerCharPosition(int itemIndex, int itemOffset) {
			super(itemIndex, itemOffset);
		}
	}

	/**
	 * Sums the lengths of the children before the item, compared by identity. When the item is
	 * absent, the result is the marker's total length.
	 */
	public int getItemTextStartPosition(SpanItem item, AbstractPartInstance instance) {
		int result = 0;

		Language language = getSpan().getStyle().getLanguage();
		for (SpanItem spanItem : getItems()) {
			if (spanItem == item) {
				break;
			}
			result = result + spanItem.length(instance, language);
		}

		return result;
	}

	@Override
	public boolean containsMarkers() {
		return true;
	}

	public boolean isContinuation() {
		return mContinuation;
	}

	/**
	 * Within a ParPartInstance, a continuation is not reported where that instance marks a
	 * generated start for a marker of this name. In any other instance the stored flag decides.
	 */
	public boolean isContinuation(AbstractPartInstance currentInstance) {
		if (mContinuation) {
			if (currentInstance instanceof ParPartInstance) {
				return ! ((ParPartInstance)currentInstance).isGeneratedMarkerStart(getName());
			} else {
				return true;
			}
		}
		return false;
	}

	public void setContinuation(boolean continuation) {
		this.mContinuation = continuation;
	}

	public boolean hasContinuation() {
		return mHasContinuation;
	}

	public void setHasContinuation(boolean hasContinuation) {
		this.mHasContinuation = hasContinuation;
	}

	public boolean isGenerated() {
		return mGenerated;
	}

	public void setGenerated(boolean generated) {
		this.mGenerated = generated;
	}

	/**
	 * A generated, non-empty marker compares only its children, pairwise with equals, against
	 * another Marker's children, ignoring the name and the flags. All other cases fall back to
	 * equals.
	 */
	public boolean compare(Object obj) {
		if (mGenerated && !mItems.isEmpty()) {
			if (! (obj instanceof Marker)) {
				return false;
			}
			if (mItems.size() == ((Marker) obj).getItems().size()) {
				for (int i = 0; i < mItems.size(); i++) {
					if (!mItems.get(i).equals(((Marker) obj).getItems().get(i))) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return equals(obj);
		}
	}

	/**
	 * Finds the child at the position and descends into nested markers with the same position. A
	 * resolvable Data child yields an operation, and any other child yields null.
	 */
	public Operation resolveDataItem(TreePosition position, AbstractPartInstance instance) throws OperationFailedException {
		Span.CharPosition pos = getSpan().getCharPosition(position.getOffset(), position.isInclusive(),
						instance, position.getSpanItemId());

		MarkerCharPosition markerCharPosition = getCharPosition(pos.getItemOffset(), position.isInclusive(),
						instance, position.getSpanItemId());

		SpanItem item = getItems().get(markerCharPosition.getItemIndex());

		if (item instanceof Marker) {
			return ((Marker)item).resolveDataItem(position, instance);
		} else if (item instanceof Data && ((Data) item).isResolve()) {
			return new ResolveDataOperation(position, markerCharPosition.getItemIndex(), instance);
		}
		return null;
	}

	/**
	 * Returns the innermost marker covering the offset, or null when the child there is not a
	 * marker. Offsets out of range throw from getCharAtPosition.
	 */
	public Marker getMarkerAtPosition(int offset, boolean inclusive, AbstractPartInstance instance) {

		MarkerCharPosition charPosition = getCharAtPosition(offset, inclusive, instance);

		SpanItem item = getItems().get(charPosition.getItemIndex());
		if (item instanceof Marker) {
			Marker marker = ((Marker)item).getMarkerAtPosition(charPosition.getItemOffset(), inclusive, instance);
			if (marker != null) {
				return marker;
			} else {
				return (Marker)item;
			}
		} else {
			return null;
		}
	}

	/**
	 * Replaces a Data child with a Text holding its resolved text, and on undo restores the Data
	 * from a snapshot taken during redo.
	 */
	private static class ResolveDataOperation extends Span.AbstractSpanItemOperation {

		private final int mItemIndex;
		private final AbstractPartInstance mInstance;
		private int mSpanItemId = -1;
		private Undelete<Data> mUndelete;

		private ResolveDataOperation(TreePosition treePosition, int itemIndex, AbstractPartInstance instance) {
			super(false, treePosition);
			mItemIndex = itemIndex;
			mInstance = instance;
		}

		/**
		 * The snapshot is taken before the tree changes. The Text is inserted at the index and the
		 * Data is then removed by identity, so the Text ends up at mItemIndex. Its id is kept for
		 * selection.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Element element = getPosition().resolve(dom);

			if (element instanceof Span) {
				notifyChange(element, false);

				Marker marker = ((Span) element).findMarkerAtPosition(
								getPosition().getOffset(),
								getPosition().isInclusive(),
								mInstance
				);
				if (marker != null) {
					SpanItem spanItem = marker.getItems().get(mItemIndex);

					if (spanItem instanceof Data) {
						final Data data = (Data) spanItem;
						String resolvedText = data.resolveText(mInstance, marker.getSpan().getStyle().getLanguage());

						mUndelete = data.createUndelete();

						Text text = Text.builder(null).setText(resolvedText).build();
						marker.add(mItemIndex, text);
						text.reparentSpanItem(marker);
						mSpanItemId = text.getSpanItemId();
						marker.remove(data);
					}
				}
			}

			super.doRedo(dom);
			return getPosition();
		}

		/**
		 * Runs only after a redo has stored a snapshot. The Data is recreated and reparented, and
		 * then inserted at the index, and the item previously there, the Text, is removed by
		 * identity.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			if (mUndelete != null) {
				Element element = getPosition().resolve(dom);

				if (element instanceof Span) {
					notifyChange(element, true);


					Marker marker = ((Span) element).findMarkerAtPosition(
									getPosition().getOffset(),
									getPosition().isInclusive(),
									mInstance
					);

					if (marker != null) {
						SpanItem spanItem = marker.getItems().get(mItemIndex);
						Data data = mUndelete.create(null);
						data.reparentSpanItem(marker);
						mSpanItemId = data.getSpanItemId();
						marker.add(mItemIndex, data);
						marker.remove(spanItem);
					}
				}
			}

			super.doUndo(dom);
			return getPosition();
		}

		@Override
		public int getSpanItemIdToSelect() {
			return mSpanItemId;
		}
	}


}
