package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.AbstractContentMarker;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerFullReformatSuppressedListener;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInsertionOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDataResolve;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteEnd;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanModifyText;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *         Span element.
 */
public class Span extends LeafContentElement<ParElement, Span, SpanStyle, Par> implements ParChild<ParElement, EmptyListElement>, SpanItemParent,
        AnnotatedElement<ParElement, EmptyListElement> {
	/**
	 * Generator for the ids of the span items.
	 */
	private int mIdGenerator;

	/**
	 * Builder for spans.
	 */
	public static class Builder extends ContentElement.Builder<Span, Builder, ParElement> {
		/**
		 * Sets the generator of the span.
		 * 
		 * @param idGenerator the id generator of the span.
		 * @param parent the parent par element.
		 */
		private Builder(ParElement parent, int idGenerator) {
			// Only createCopyBuilder calls this, so a copied span carries on the id sequence of
			// its source instead of restarting at 0.
			this(parent);
			getBuiltInstance().mIdGenerator = idGenerator;
		}

		/**
		 * Creates a span builder.
		 * 
		 * @param parent the parent.
		 */
		private Builder(ParElement parent) {
			super(parent);
		}

		/**
		 * Sets all properties of the passed <code>span</code> to the span currently being built, including its content items and its hyperlink.
		 * 
		 * @param span the span whose properties will be copied.
		 * 
		 * @return this builder (for fluent call).
		 */
		public Builder setElement(Span span) {
			// This copies the base properties, the items and the hyperlink. Alt text and
			// annotations are left as they are here; copyFrom sets those.
			return super.setElement(span).setItems(span.mItems).setHyperlinkScript(span.mHyperlink);
		}

		/**
		 * Sets all properties of the passed <code>span</code> to the span currently being built. If <code>empty</code> is false then this includes its
		 * content items, otherwise only the base properties and the hyperlink are copied.
		 * 
		 * @param span the span whose properties will be copied.
		 * @param empty if true then the span items of the passed span will not be set.
		 * 
		 * @return this builder (for fluent call).
		 */
		public Builder setElement(Span span, boolean empty) {
			// With empty set, the built span takes no items from the source but still takes its
			// hyperlink.
			if (empty == true) {
				return super.setElement(span).setHyperlinkScript(span.mHyperlink);
			}

			return setElement(span);
		}

		/**
		 * Sets the passed span items, replacing the already contained items.
		 * 
		 * @param items the span items to be set.
		 * 
		 * @return this builder (for fluent calls).
		 */
		public Builder setItems(DefaultItemList<SpanItem> items) {
			// Existing items are dropped first, so a second call replaces the items instead of
			// adding a second set.
			Span span = getBuiltInstance();
			span.mItems.getList().clear();

			// There are three copy paths. Inline fields are cloned against the new span.
			// Undeletable items are rebuilt from their undelete and then attached. All other items
			// are cloned and added.
			for (SpanItem item : items) {
				if (item instanceof AbstractInlineField<?, ?, ?>) {
					((AbstractInlineField) item).cloneSpanItem(span);
				}
				else if (item instanceof Undeletable<?>) {
					// Undeletable items are recreated through their undelete without a DOM, then
					// re-parented to and added to the span being built.
					Undelete<?> undelete = ((Undeletable) item).createUndelete();
					SpanItem copy = (SpanItem) undelete.create(null);

					copy.reparentSpanItem(span);
					span.add(copy);
				}
				else {
					span.add(item.cloneSpanItem(span));
				}
			}

			return this;
		}

		/**
		 * Sets the hyperlink of the span or <code>null</code>.
		 * 
		 * @param hyperlink the hyperlink to be set.
		 * 
		 * @return this builder (for fluent call).
		 */
		public Builder setHyperlink(String hyperlink) {
			getBuiltInstance().mHyperlink = Script.fromString(hyperlink);
			return this;
		}

		/**
		 * Sets the hyperlink of the span or <code>null</code>.
		 * 
		 * @param hyperlink the hyperlink to be set.
		 * 
		 * @return this builder (for fluent call).
		 */
		public Builder setHyperlinkScript(Script hyperlink) {
			getBuiltInstance().mHyperlink = hyperlink;
			return this;
		}

		/**
		 * Sets the alternative text of the span or <code>null</code>.
		 *
		 * @param alt the alt text
		 *
		 * @return this builder (for fluent call).
		 */
		public Builder setAlt(String alt) {
			getBuiltInstance().mAlt = Script.fromString(alt);
			return this;
		}

		/**
		 * Sets the alt of the span or <code>null</code>.
		 *
		 * @param alt the alt to be set.
		 *
		 * @return this builder (for fluent call).
		 */
		public Builder setAltScript(Script alt) {
			getBuiltInstance().mAlt = alt;
			return this;
		}

		/**
		 * Sets the annotations to span is being built.
		 *
		 * @param annotations the annotatinons to be set.
		 *
		 * @return the builder for chaining.
		 */
		public Builder setAnnotations(Annotations annotations) {
			getBuiltInstance().mAnnotations = annotations;
			return this;
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected Span createInstance() {
			// The id generator starts at 0. The copy builder sets it afterwards to the value of its
			// source, so ids handed out by the new span start after it.
			return new Span(mParent);
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public Builder copyFrom(Span instanceToCopy) {
			// Hyperlink and alt scripts are assigned by reference. Annotations are cloned, so
			// changes to the copy's annotations do not reach the source. A source without
			// annotations leaves the builder's value untouched.
			super.copyFrom(instanceToCopy);
			setHyperlinkScript(instanceToCopy.getHyperlinkScript());
			setAltScript(instanceToCopy.getAltScript());
			Annotations annotations = instanceToCopy.getAnnotations();
			if (annotations != null) {
				setAnnotations(annotations.cloneAnnotations());
			}
			return this;
		}

	}

	/**
	 * All span items of the span.
	 */
	private final DefaultItemList<SpanItem> mItems = new DefaultItemList<>();

	/**
	 * The hyperlink of the span or <code>null</code>.
	 */
	private Script mHyperlink;

	/**
	 * The alt of the span or <code>null</code>.
	 */
	private Script mAlt;

	/**
	 * A marker for generated {@link TypedLangPart lang part} markers (if any).
	 */
	private Marker mGeneratedMarker;

	/**
	 * This is null until set by the builder or created by ensureAnnotations.
	 */
	private Annotations mAnnotations;

	/**
	 * Creates an empty span with the specified id generator.
	 * 
	 * @param parent the parent of the span.
	 * @param idGenerator the id generator of the span.
	 */
	protected Span(ParElement parent, int idGenerator) {
		// idGenerator is the last id already used; nextSpanItemId increments it before returning.
		super(parent);
		mIdGenerator = idGenerator;
	}

	/**
	 * Creates an empty span without a value (yet) and assigns its parent.
	 * 
	 * @param parent the parent of the span.
	 */
	protected Span(ParElement parent) {
		// Starting at 0 makes the first span item id handed out 1.
		this(parent, 0);
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public ItemList<SpanItem> getItems() {
		return mItems;
	}

	@Override
	public Annotations getAnnotations() {
		return mAnnotations;
	}

	@Override
	public Annotations ensureAnnotations() {
		// Annotations are created lazily on first request; getAnnotations keeps returning null
		// until then.
		if (mAnnotations == null) {
			mAnnotations = new Annotations.Builder().build();
		}
		return mAnnotations;
	}

	@Override
	public void add(SpanItem value) {
		mItems.add(value);
		// The generated marker holds the same items as mItems, in the same order. Every change
		// below is mirrored into it, so an index means the same item in both lists.
		if (mGeneratedMarker != null) {
			mGeneratedMarker.add(value);
		}
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public void add(int position, SpanItem value) {
		mItems.add(position, value);
		if (mGeneratedMarker != null) {
			mGeneratedMarker.add(position, value);
		}
	}

	@Override
	public void remove(SpanItem value) {
		mItems.remove(value);
		if (mGeneratedMarker != null) {
			mGeneratedMarker.remove(value);
		}
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public SpanItem remove(int index) {
		// The item is removed from the marker first, by the same index, since both lists hold the
		// same items at the same positions.
		if (mGeneratedMarker != null) {
			mGeneratedMarker.remove(index);
		}

		return mItems.remove(index);
	}

	public int getItemCount() {
		return mItems.size();
	}

	public void moveItem(boolean up, SpanItem spanItem) {
		int index = mItems.indexOf(spanItem);

		// A single item, or an item not in this span, is never swapped. The generated marker is
		// still asked to move it.
		if (index >= 0 && mItems.size() > 1) {
			if (up && index > 0) {
				Collections.swap(mItems.getList(), index, index - 1);
			}
			else if (!up && index < mItems.size() - 1) {
				Collections.swap(mItems.getList(), index, index + 1);
			}
		}

		if (mGeneratedMarker != null) {
			mGeneratedMarker.moveItem(up, spanItem);
		}
	}

	@Override
	public TreePosition moveItem(SpanItemParent toParent, int toIndex, SpanItem spanItem, boolean undo) {
		// The item is removed before it is inserted again, so toIndex counts positions in the list
		// without the item. Example: moving A to index 1 in [A, B, C] within this span gives [B,
		// A, C].
		int oldIndex = mItems.indexOf(spanItem);
		mItems.remove(oldIndex);
		if (mGeneratedMarker != null) {
			mGeneratedMarker.remove(oldIndex);
		}

		// Within the same span on redo, the item is put back directly here. On undo, or for
		// another parent, toParent.add does the insert and any mirroring of its own.
		if (this.equals(toParent) && !undo) {
			mItems.add(toIndex, spanItem);
			if (mGeneratedMarker != null) {
				mGeneratedMarker.add(toIndex, spanItem);
			}
		}
		else {
			toParent.add(toIndex, spanItem);
		}

		// The offset of the returned position is the item index toIndex, not a text offset.
		return new TreePosition(toParent.getSpan(), toIndex);
	}

	@Override
	public int getChildElementIndex(Element child) {
		// Span items are looked up in the item list; other children use the inherited lookup.
		if (child instanceof SpanItem) {
			return mItems.indexOf((SpanItem) child);
		}
		return super.getChildElementIndex(child);
	}

	public int getChildItemIndex(SpanItem child) {
		return mItems.indexOf(child);
	}

	@Override
	public Element resolveChildElement(int index) {
		SpanItem item = mItems.get(index);
		// An item that is not an Element falls back to the inherited lookup with the same index.
		if (item instanceof Element) {
			return (Element) item;
		}
		return super.resolveChildElement(index);
	}

	/**
	 * Returns the text length of the span.
	 * 
	 * @param currentInstance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return the length.
	 */
	public int length(AbstractPartInstance currentInstance) {
		// This is the sum of all item lengths in the language of this span's style, and 0 for a
		// span without items.
		int length = 0;
		Language language = getStyle().getLanguage();

		for (SpanItem item : getItems()) {
			length += item.length(currentInstance, language);
		}

		return length;
	}

	/**
	 * Checks if the passed text position is inside of the span.
	 * 
	 * @param textPosition the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return true if so.
	 */
	public boolean isInside(int textPosition, AbstractPartInstance instance) {

		// The end position itself is not inside. Example: for a length of 5, positions 0 to 4 are
		// inside.
		if (textPosition >= 0 && textPosition < length(instance)) {
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Checks if the span is empty.
	 * 
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return true if so.
	 */
	public boolean isEmpty(AbstractPartInstance instance) {
		if (length(instance) == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if the passed text position is the start position of the span.
	 * 
	 * @param offset the offset.
	 * 
	 * @return true if so.
	 */
	public boolean isOnParStart(int offset) {
		ParElement parent = getSpanParent();

		// Only offset 0 can be a par start. The span then counts as first only if no earlier span
		// in the same par or translation has visible content.
		if (offset == 0) {
			// The search visitor reports translations as disabled.
			ElementFindingVisitor visitor = new ElementFindingVisitor() {
				@Override
				public boolean visitTranslationsDisabled() {
					return true;
				}
			};
			Element previousElement = visitor.findNextElementByPredicate(parent, this, false, VisitorTarget.BOTH, true, element -> ((Span) element).hasVisibleContent());
			if (previousElement == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if the passed text position is the end position of the span in a Par.
	 * 
	 * @param offset the offset.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return true if so.
	 */
	public boolean isOnParEnd(int offset, AbstractPartInstance instance) {
		ParElement parent = getSpanParent();

		// Only the end of this span's text qualifies. It counts as the par end only if no later
		// span in the same par or translation has visible content.
		if (offset == length(instance)) {
			ElementFindingVisitor visitor = new ElementFindingVisitor() {
				@Override
				public boolean visitTranslationsDisabled() {
					return true;
				}
			};
			Element nextElement = visitor.findNextElementByPredicate(parent, this, true, VisitorTarget.BOTH, true, element -> ((Span) element).hasVisibleContent());
			if (nextElement == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the translation that contains this span, if any, otherwise the containing par.
	 * 
	 * @return the parent element.
	 */
	public ParElement getSpanParent() {
		// The enclosing Translation is looked up only when the par has translations. Otherwise, or
		// when none is found, the par itself is returned.
		final Par par = getParentContentElement();

		if (par.hasTranslations()) {
			Translation translation = ElementFinder.getParentElement(this, Translation.class);
			if (translation != null) {
				return translation;
			}
		}
		return par;
	}

	/**
	 * Returns the language of the parent .
	 *
	 * @return the language of the parent translation or null
	 */
	public Language getTranslationLanguage() {
		// This walks up until the first Translation or Par. A Translation above the nearest Par is
		// never reached, so a span placed directly in a par returns null.
		Element element = this.getParent();
		while (element != null) {
			if (element instanceof Translation) {
				return ((Translation) element).getLanguage();
			}
			else if (element instanceof Par) {
				return null;
			}
			element = element.getParent();
		}
		return null;
	}

	/**
	 * Checks if the span contains only text.
	 * 
	 * @return true if so.
	 */
	public boolean isTextOnly() {
		// A span without items counts as text only.
		for (SpanItem item : mItems) {
			if (!(item instanceof Text)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isEmptyAfterDeletions(Set<Element> deleted) {
		// The span is empty only if every item is an inline field contained in deleted. Any other
		// item, text included, makes it non-empty. A span with no items is empty.
		ItemList<SpanItem> items = getItems();
		for (SpanItem item : items) {
			if (item instanceof AbstractInlineField<?, ?, ?>) {
				if (deleted.contains((AbstractInlineField<?, ?, ?>) item)) {
					continue;
				}
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the index of the span item a the passed text position of the span.
	 * 
	 * @param textPosition the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param positionSpanItemId possible span item id at the text position. The id might give an insights where the indexed item is inside the span.
	 * 
	 * @return the item index.
	 */
	public int getItemIndex(int textPosition, AbstractPartInstance instance, Integer positionSpanItemId) {
		// Position 0 without an id always maps to item 0, even if that item has length 0.
		if (textPosition == 0 && positionSpanItemId == null) {
			return 0;
		}

		Language language = getStyle().getLanguage();

		List<SpanItem> itemsAtPosition = getItemsAtTextPosition(textPosition, instance);

		// The candidates are the items touching the position. An id match wins; otherwise the
		// first candidate with a non-zero length is used, which at a boundary is the item ending
		// there. Example: with lengths [3, 0, 2], position 3 gives candidates 0, 1 and 2 and
		// returns 0; position 4 returns 2.
		if (Utils.isNotEmpty(itemsAtPosition)) {
			if (positionSpanItemId != null) {
				for (SpanItem spanItem : itemsAtPosition) {
					if (spanItem.getSpanItemId() == positionSpanItemId.intValue()) {
						return getItems().indexOf(spanItem);
					}
				}
			}

			for (SpanItem spanItem : itemsAtPosition) {
				if (spanItem.length(instance, language) == 0) {
					continue;
				}
				else {
					return getItems().indexOf(spanItem);
				}
			}
		}
		// This is also reached for a position past the span, or when every candidate has length 0.
		return 0;
	}

	/**
	 * Returns all span items at a text position.
	 * 
	 * @param textPosition the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return the items at the text position.
	 */
	private List<SpanItem> getItemsAtTextPosition(int textPosition, AbstractPartInstance instance) {
		// An item is included when the remaining position lies within 0 and its length. At a
		// boundary, both neighbours and any zero-length items between them are returned. Example:
		// with lengths [3, 0, 2], position 3 returns all three items and position 4 returns only
		// the last.
		int currentPosition = textPosition;
		Language language = getStyle().getLanguage();
		List<SpanItem> itemsAtPosition = new ArrayList<>();

		for (SpanItem item : getItems()) {
			// Once the position has been passed, later items cannot touch it.
			if (currentPosition < 0) {
				break;
			}
			if (currentPosition <= item.length(instance, language)) {
				itemsAtPosition.add(item);// there may be length 0 items at the text position e.g. notes
			}

			currentPosition -= item.length(instance, language);
		}

		return itemsAtPosition;
	}

	/**
	 * Returns the start position of the passed item in the text of the span.
	 * 
	 * @param item the span item.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return the text position the passed item starts at.
	 */
	public int getItemTextStartPosition(SpanItem item, AbstractPartInstance instance) {
		// This sums the lengths of the items before the given one, compared by identity. An item
		// not in the span yields the full span length.
		int result = 0;
		Language language = getStyle().getLanguage();

		for (SpanItem child : getItems()) {
			if (child == item) {
				break;
			}

			result += child.length(instance, language);
		}

		return result;
	}

	/**
	 * Returns the item index and the position inside the item for the passed character position.
	 * 
	 * @param textPosition the character position counting all items (as text).
	 * @param inclusive if true then the passed position might be the position after the last character in the span.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param positionSpanItemId the span item id at the text position or <code>null</code>; the id might give an insights where the indexed item is inside
	 *        the span.
	 * 
	 * @return the character position in this style at the passed position.
	 */
	public CharPosition getCharPosition(int textPosition, boolean inclusive, AbstractPartInstance instance, Integer positionSpanItemId) {
		// first check if there is a span item with the expected id
		if (positionSpanItemId != null) {
			// there may be empty items so get items at text position
			List<SpanItem> itemsAtTextPosition = getItemsAtTextPosition(textPosition, instance);

			// A marker matches when the id belongs to one of its descendants. The returned offset
			// is then the start of that descendant inside the marker, not inside the span.
			for (SpanItem spanItem : itemsAtTextPosition) {
				if (spanItem instanceof Marker) {
					Marker marker = (Marker) spanItem;
					SpanItem spanItemById = marker.findSpanItemById(positionSpanItemId, false);
					if (spanItemById != null) {
						int itemPositionInMarker = marker.getItemTextStartPosition(spanItemById, instance);
						return new CharPosition(getItems().indexOf(spanItem), itemPositionInMarker);
					}
				}
				else if (spanItem.getSpanItemId() == positionSpanItemId.intValue()) {
					// An item matched directly by its id is addressed at its start, offset 0.
					return new CharPosition(getItems().indexOf(spanItem), 0);
				}
			}
		}

		// else use absolute index
		return getCharAtPosition(textPosition, inclusive, instance);
	}

	/**
	 * Returns the item index and the position inside the item for the passed character position.
	 * 
	 * @param textPosition the character position counting all items (as text).
	 * @param inclusive if true then the passed position might be the position after the last character.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return the character position in this style at the passed position.
	 */
	private CharPosition getCharAtPosition(int textPosition, boolean inclusive, AbstractPartInstance instance) {
		// This maps a span text offset to an item index and an offset in that item. Non-inclusive
		// positions prefer the start of the following item; inclusive ones prefer the end of the
		// preceding item. Example with lengths [3, 2]: offset 3 gives (1, 0) non-inclusive and (0,
		// 3) inclusive, offset 5 gives (1, 2) either way, and offset 6 throws.
		int currentPosition = textPosition;

		// if the textPosition equals to 0 then assume the position is at the beginning independent of inclusive
		if (currentPosition == 0) {
			return new CharPosition(0, 0);
		}

		ItemList<SpanItem> items = getItems();
		int cnt = items.size();
		Language language = getStyle().getLanguage();

		for (int index = 0; index < cnt; index++) {
			SpanItem item = items.get(index);
			int maxPosition = inclusive ? item.length(instance, language) : item.length(instance, language) - 1;
			if (currentPosition <= maxPosition) {
				return new CharPosition(index, currentPosition);
			}

			currentPosition -= item.length(instance, language);
		}

		// also return the position at the last charpos (maybe inclusive was not set)
		if (currentPosition == 0) {
			// Getting here needs at least one item, since a non-zero position in an empty span
			// keeps its value and throws below.
			return new CharPosition(cnt - 1, items.get(cnt - 1).length(instance, language));
		}

		// Positions past the end of the span end up here.
		throw new IllegalArgumentException("Text position " + textPosition + " not found in \"" + getLogId() + "\"");
	}

	/**
	 * Returns the character at the passed text position in the span.
	 * 
	 * @param textPosition the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param spanItemId the span item id at the text position; the id might give an insights where the indexed item is inside the span.
	 * 
	 * @return the character or <code>null</code> (e.g. translation not exists).
	 */
	public Character getCharAt(int textPosition, AbstractPartInstance instance, Integer spanItemId) {
		// An empty span has no character. Otherwise the lookup is non-inclusive, so it finds the
		// item the character starts in. The result is null as well when the item offset lies at or
		// past the end of that item's resolved text.
		if (length(instance) <= 0) {
			return null;
		}

		Language language = getStyle().getLanguage();
		CharPosition pos = getCharPosition(textPosition, false, instance, spanItemId);
		String text = getItems().get(pos.getItemIndex()).resolveText(instance, language);
		int length = text.length();

		int itemOffset = pos.getItemOffset();
		if (length != 0 && length > itemOffset) {
			return text.charAt(itemOffset);
		}

		return null;
	}

	/**
	 * Appends a text (as operation).
	 * 
	 * @param position the optional start tree position or <code>null</code> (then the end of the span is used, that must be the end of a par).
	 * @param text the text to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation appendText(TreePosition position, String text, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		// Without a position, the text is appended through index -1 and the operation is anchored
		// at the span start.
		if (position == null) {
			return insertText(-1, text, instance, userRoles);
		}
		return insertText(position, -1, text, instance, userRoles);
	}

	/**
	 * Appends a data item (as operation).
	 * 
	 * @param position the optional start tree position or <code>null</code>.
	 * @param expression the expression of the data item to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation appendData(TreePosition position, String expression, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		// Without a position, the data item is appended through index -1 and the operation is
		// anchored at the span start.
		if (position == null) {
			return insertData(-1, expression, instance, userRoles);
		}
		return insertData(position, -1, expression, instance, userRoles);
	}

	/**
	 * Inserts a text (as operation).
	 * 
	 * @param index the optional index or -1 if the text is appended (if index >= items size then the item is added after the last item).
	 * @param text the text to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation insertText(int index, String text, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		TreePosition position = new TreePosition(this, 0);
		return insertText(position, index, text, instance, userRoles);
	}

	/**
	 * Inserts a text (as operation).
	 * 
	 * @param position the optional start tree position or <code>null</code>.
	 * @param index the optional index or -1 if the text is appended (if index >= items size then the item is added after the last item).
	 * @param text the text to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation insertText(TreePosition position, int index, String text, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}

		// Instantiation is requested whenever the span style names a generated marker.
		return new InsertOperation(false, position, index, new Text(text), instance, getGeneratedMarkerName() != null);
	}

	/**
	 * Inserts a data (as operation).
	 * 
	 * @param index the optional index or -1 if the text is appended (if index >= items size then the item is added after the last item).
	 * @param expression the expression of the data item to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation insertData(int index, String expression, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		TreePosition position = new TreePosition(this, 0);
		return insertData(position, index, expression, instance, userRoles);
	}

	/**
	 * Inserts a data (as operation).
	 * 
	 * @param position the optional start tree position or <code>null</code>.
	 * @param index the optional index or -1 if the text is appended (if index >= items size then the item is added after the last item).
	 * @param expression the expression of the data item to be inserted, only UTF-8 supported.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation insertData(TreePosition position, int index, String expression, AbstractPartInstance instance, String[] userRoles)
			throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}

		return new InsertOperation(false, position, index, new Data(expression), instance, getGeneratedMarkerName() != null);
	}

	/**
	 * Insert a span item (as operation).
	 * 
	 * @param index the index to be inserted at or -1 if appended.
	 * @param item the span item to be inserted.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param position the optional tree position of the item or <code>null</code> (then the start of the span is used).
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the insert.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation insertSpanItem(int index, SpanItem item, AbstractPartInstance instance, TreePosition position, String[] userRoles)
			throws OperationFailedException {

		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}
		// Without a tree position, the operation is anchored at the span start.
		if (position == null) {
			position = new TreePosition(this, 0);
		}

		// Marker refs get their own operation type, which always asks for a full reformat and
		// requires instantiation for loop scope.
		return item instanceof AbstractMarkerRef ? new InsertMarkerRefOperation(false, position, index, (AbstractMarkerRef) item, this, instance)
				: new InsertOperation(false, position, index, item, instance, getGeneratedMarkerName() != null);
	}

	/**
	 * Inserts a list of items to a marker (as operation).
	 * 
	 * @param itemIndex the index of the marker itself.
	 * @param marker the marker itself.
	 * @param children the items of the marker.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the wrap.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation wrapItemsToMarker(int itemIndex, Marker marker, List<SpanItem> children, AbstractPartInstance instance, String[] userRoles)
			throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}
		// itemIndex is where the marker itself goes. The children are moved out of the span into
		// the marker when the operation runs.
		TreePosition position = new TreePosition(this, 0);

		return new WrapItemsToMarkerOperation(false, position, itemIndex, marker, children, instance);
	}

	/**
	 * Unwrap a list of items into inner items of a marker (as operation).
	 *
	 * @param marker the marker
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation for the unwrap.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation unwrapMarkerItems(Marker marker, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}
		TreePosition position = new TreePosition(this, 0);

		@SuppressWarnings("unchecked")
		List<SpanItem> children = ((DefaultItemList<SpanItem>) marker.getItems()).getList();
		// The marker's live child list is passed in. WrapItemsToMarkerOperation copies it into an
		// array at once, so later changes to the marker do not alter the operation.
		int itemIndex = getItems().indexOf(marker);

		// inverted is true here, which makes the same operation type unwrap instead of wrap.
		return new WrapItemsToMarkerOperation(true, position, itemIndex, marker, children, instance);
	}

	/**
	 * Modify text of a span (as operation).
	 * 
	 * @param textPosition the text position to be modified.
	 * @param insert the text to be inserted.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * @param positionspanItemId the span item id at thw passed position or <code>null</code>.
	 * 
	 * @return the operation or <code>null</code> if the text has not changed.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation modifyText(int textPosition, String insert, AbstractPartInstance instance, String[] userRoles, Integer positionspanItemId)
			throws OperationFailedException {
		// The id, if given, picks the item at an ambiguous offset such as the boundary between two
		// items.
		TreePosition treePosition = new TreePosition(this, textPosition);
		if (positionspanItemId != null) {
			treePosition.setSpanItemId(positionspanItemId);
		}
		return modifyText(treePosition, insert, instance, userRoles);
	}

	/**
	 * This drops control characters below 0x20 except newline and tab, so carriage returns are
	 * dropped too. Example: "x\ry\n" becomes "xy\n". The input string itself is returned when
	 * nothing is dropped.
	 */
	private String filterInvalidChars(String text) {
		int len = text.length();
		int prev = 0;
		StringBuilder result = null;

		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);

			if (c < 0x20 && (c != '\n' && c != '\t')) {
				// The builder is created only on the first dropped character. prev marks the start
				// of the next run of characters that are kept.
				if (result == null) result = new StringBuilder();

				if (i > prev) result.append(text.substring(prev, i));

				prev = i + 1;
			}
		}

		if (result == null) return text;
		if (prev < len) result.append(text.substring(prev));

		return result.toString();
	}

	/**
	 * Modify text of a span (as operation).
	 * 
	 * @param position the tree position to be modified.
	 * @param insert the text to be inserted.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * @return the operation or <code>null</code> if the text has not changed.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation modifyText(TreePosition position, String insert, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		}

		// Filtering happens before the operation is created, so the stored insert never holds the
		// dropped characters.
		insert = filterInvalidChars(insert);

		// An empty span gets an empty Text directly, not through an operation, so the position
		// lookup below has an item to land on.
		if (getItemCount() == 0) {
			add(new Text());
		}

		CharPosition pos = getCharPosition(position.getOffset(), position.isInclusive(), instance, position.getSpanItemId());
		SpanItem item = getItems().get(pos.getItemIndex());

		if (!(item instanceof Text)) {
			return modifyTextNonTextItem(position, insert, instance, pos, item, userRoles); // non-text-item (e.g. like image) will not be modified,
																							// instead text will be added
		}

		// The item at the position is a Text here, which ModifyTextOperation relies on when it
		// casts.
		return new ModifyTextOperation(false, position, insert, instance);
	}

	/**
	 * Handles possible modification text in no-text-items and inserts text into nearby text item instead.
	 */
	private Operation modifyTextNonTextItem(TreePosition position, String insert, AbstractPartInstance instance, CharPosition pos, SpanItem item,
			String[] userRoles) throws OperationFailedException {
		// Text is never written into a non-text item. A marker handles the edit itself; otherwise
		// a neighbouring Text is used, or a new Text item is inserted before or after the item.
		if (item instanceof Marker) {
			Marker marker = (Marker) item;
			return marker.modifyText(position, insert, instance);
		}
		CharPosition pos2;
		// At either edge of the item, the opposite inclusiveness is tried. If it lands in a
		// different item that is a Text, the text goes there. Example with [Text "abc", Image]:
		// offset 3 non-inclusive resolves to the image at (1, 0), inclusive resolves to (0, 3),
		// and the text is appended to "abc".
		if (pos.getItemOffset() == 0 || pos.getItemOffset() == item.length(instance, getStyle().getLanguage())) {
			try {
				pos2 = getCharPosition(position.getOffset(), !position.isInclusive(), instance, position.getSpanItemId());
			}
			catch (IllegalArgumentException e) {
				// edit at end of last item, use default position instead
				pos2 = pos;
			}
			if (!pos.equals(pos2)) {
				SpanItem next = getItems().get(pos2.getItemIndex());
				if (next instanceof Text) {
					// insert into next item instead
					TreePosition nextPosition = new TreePosition(this, position.getOffset(), !position.isInclusive());
					return new ModifyTextOperation(false, nextPosition, insert, instance);
				}
			}
		}
		if (item instanceof Marker) {
			Marker marker = (Marker) item;
			return marker.modifyText(position, insert, instance);
		}
		// At the item start, a new Text is inserted before the item. Otherwise it is inserted
		// after it, with the position moved to the item end. Example: a lone image of length 1 hit
		// at (0, 1) keeps offset 1 + (1 - 1) = 1 and gets the text at index 1.
		if (pos.getItemOffset() == 0) {
			position = new TreePosition(this, position.getOffset() - pos.getItemOffset());
			return insertText(position, pos.getItemIndex(), insert, instance, userRoles);
		}
		else {
			Language language = getStyle().getLanguage();
			position = new TreePosition(this, position.getOffset() + (item.length(instance, language) - pos.getItemOffset()));
			return insertText(position, pos.getItemIndex() + 1, insert, instance, userRoles);
		}
	}

	/**
	 * Deletes a text from span (as operation).
	 * 
	 * @param textPosition the start text position of the text to be deleted.
	 * @param length the max. length of text to be deleted (the delete stops at the end of the affected item or where a new line starts).
	 * @param backspace if true then characters before the text position will be deleted, otherwise characters after the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation or <code>null</code> if the span is empty or length equals 0.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation deleteText(int textPosition, int length, boolean backspace, AbstractPartInstance instance, String[] userRoles)
			throws OperationFailedException {
		TreePosition treePosition = new TreePosition(this, textPosition);
		return deleteText(treePosition, length, backspace, instance, userRoles);
	}

	/**
	 * Deletes a text from span (as operation).
	 * 
	 * @param treePosition the start tree position of the text to be deleted..
	 * @param length the max. length of text to be deleted (the delete stops at the end of the affected item or where a new line starts).
	 * @param backspace if true then characters before the text position will be deleted, otherwise characters after the text position.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation or <code>null</code> if the span is empty or length equals 0.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation deleteText(TreePosition treePosition, int length, boolean backspace, AbstractPartInstance instance, String[] userRoles)
			throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
		}

		// The result is null, not an operation, for a span without items or a length of 0 or less.
		if (getItemCount() == 0 || length <= 0) {
			return null;
		}

		return new DeleteOperation(treePosition, length, backspace, instance);
	}

	/**
	 * Deletes a text from span to the text end (as operation).
	 * 
	 * @param position the tree position the delete will start.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation or <code>null</code> if the span is empty.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation deleteEnd(TreePosition position, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
		}

		if (getItemCount() == 0) {
			return null;
		}

		// This is the length from the position to the span end. DeleteEndOperation takes the end
		// itself from the last item.
		int length = length(instance) - position.getOffset();

		return new DeleteEndOperation(position, length, true, instance);
	}

	/**
	 * Deletes a text from span (as operation).
	 * 
	 * @param selection the text selection to the text to be deleted.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation deleteText(TextSelection selection, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
		}
		// The selection must start and end in this span; the length is the difference of the two
		// offsets.
		return new DeleteOperation(selection);
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Operation deleteSpanItem(int index, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		if (!canBeEdited(userRoles)) {
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
		}
		// The offset sums the resolved text of the items before index. The delete itself is an
		// inverted InsertOperation of the item at that index, named "Span.Delete".
		int offset = 0;

		Language language = getStyle().getLanguage();
		for (int i = 0; i < index; i++) {
			offset += mItems.get(i).resolveText(instance, language).length();
		}

		TreePosition position = new TreePosition(this, offset);

		return new InsertOperation(true, position, index, mItems.get(index), instance, getGeneratedMarkerName() != null);
	}

	/**
	 * Resolves a data field (as operation).
	 * 
	 * @param position the position of the data field.
	 * @param instance the part instance used when resolving part indices or <code>null</code>.
	 * @param userRoles the roles of the editor (for permissions).
	 * 
	 * @return the operation or <code>null</code> if no data field items exists.
	 * @throws OperationFailedException if edit operation failed.
	 */
	public Operation resolveDataItem(TreePosition position, AbstractPartInstance instance, String[] userRoles) throws OperationFailedException {
		// The result is null for an empty span, for a position not on a Data item, and for a Data
		// item whose isResolve is false. A marker decides for its own content.
		if (mItems.isEmpty()) {
			return null;
		}

		CharPosition pos = getCharPosition(position.getOffset(), position.isInclusive(), instance, position.getSpanItemId());
		SpanItem item = getItems().get(pos.getItemIndex());
		if (item instanceof Marker) {
			Marker marker = (Marker) item;
			return marker.resolveDataItem(position, instance);
		}
		if (item instanceof Data && ((Data) item).isResolve()) {
			return new ResolveDataOperation(position, pos.getItemIndex(), instance);
		}
		else {
			return null;
		}
	}

	/**
	 * Name of the hyperlink property (used for logging).
	 */
	public static final String HYPERLINK_PROPERTY = "Span.Hyperlink";

	/**
	 * Property setter for hyperlink.
	 */
	private static final PropertySetter<Span, Script> HYPERLINK_SETTER = new PropertySetter<Span, Script>() {

		@Override
		public void setProperty(Span element, Script value) {
			// The field is written directly; SetPropertyOperation keeps the old value for undo.
			element.mHyperlink = value;
		}

		@Override
		public String getPropertyName() {
			return HYPERLINK_PROPERTY;
		}
	};

	/**
	 * Name of the alt property (used for logging).
	 */
	public static final String ALT_PROPERTY = "Span.Alt";

	/**
	 * Property setter for alt.
	 */
	@SuppressWarnings("rawtypes")
	private static final PropertySetter ALT_SETTER = new PropertySetter<Span, Script>() {

		@Override
		public void setProperty(Span element, Script value) {
			element.mAlt = value;
		}

		@Override
		public String getPropertyName() {
			return ALT_PROPERTY;
		}
	};

	/**
	 * Sets the hyperlink of the span (as operation).
	 * 
	 * @param hyperlink the hyperlink to be set or <code>null</code> if the hyperlink should be deleted.
	 * 
	 * @return the operation for setting the hyperlink.
	 */
	public Operation setHyperlink(Script hyperlink) {
		// The current hyperlink is captured as the old value when the operation is created, not
		// when it runs.
		return new SetPropertyOperation<Span, Script>(new TreePosition(this), mHyperlink, hyperlink, HYPERLINK_SETTER);
	}

	/**
	 * Sets the alt of the span (as operation).
	 *
	 * @param alt the alt to be set or <code>null</code> if the alt should be deleted.
	 *
	 * @return the operation for setting the alt.
	 */
	public Operation setAlt(Script alt) {
		// The current alt is captured as the old value when the operation is created, not when it
		// runs.
		return new SetPropertyOperation<Span, Script>(new TreePosition(this), mAlt, alt, ALT_SETTER);
	}

	/**
	 * Gets all span items contained in the passed text selection. The passed selection must start and end in this span.
	 * 
	 * @param selection the selection in this span
	 * 
	 * @return all span items the passed selection contains
	 */
	public List<SpanItem> getSpanItems(TextSelection selection, AbstractPartInstance instance) {
		// Items are taken by index, from the item under the start to the item under the end.
		// getItemIndex resolves a boundary to the item ending there, so that start item is skipped
		// with +1 unless the selection starts at 0. Example with lengths [3, 1, 2]: selection 3 to
		// 4 gives start index 1 and end index 1, returning only the middle item.
		List<SpanItem> result = new ArrayList<>();

		int startPositionOffset = selection.getStartPosition().getOffset();
		int startIndex = startPositionOffset == 0 ? 0 : getItemIndex(startPositionOffset, instance, null) + 1; // next index if start is not on left marker
																												// refs

		int endIndex = getItemIndex(selection.getEndPosition().getOffset(), instance, null); // array index

		for (int i = startIndex; i < endIndex + 1; i++) { // +1 to include the end item
			result.add(getItems().get(i));
		}

		return result;
	}

	/**
	 * Visitor for searching for span items that contains {@link AbstractMarkerRef}'s.
	 */
	private static class MarkerRefSearch extends DOMVisitorAdapter {

		private boolean mResult;

		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
			// The search stops at the first span holding a marker ref anywhere in its item tree.
			if (hasMarkerRef(element)) {
				mResult = true;
				return DOMVisitorResult.ABORT;
			}

			return super.visitSpanStart(element, userData);
		}

		/**
		 * Checks if the passed item or ots children contains a marker ref.
		 * 
		 * @param parent the parent item.
		 * 
		 * @return true if a marker ref exists.
		 */
		private boolean hasMarkerRef(SpanItemParent parent) {
			for (SpanItem item : parent.getItems()) {
				if (item instanceof AbstractMarkerRef) {
					return true;
				}

				// Nested item parents such as markers are searched recursively.
				if (item instanceof SpanItemParent && hasMarkerRef((SpanItemParent) item)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Gets result.
		 * 
		 * @return the result of the visitor.
		 */
		public boolean isResult() {
			return mResult;
		}

	}

	// TODO: Parent type
	public static abstract class SpanItemBuilder<T extends AbstractSpanItem, B extends SpanItemBuilder>
			extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {

		protected SpanItemParent mParent;

		/**
		 * The index in the parent span item or -1 if the item should be added at the end.
		 */
		protected int mChildIndex = -1;

		/**
		 * Creates a span item builder.
		 */
		protected SpanItemBuilder(SpanItemParent parent) {
			mParent = parent;
		}

		/**
		 * Sets the parent for the span item builder.
		 * 
		 * @param parent the parent for the span item builder.
		 */
		public void setParent(SpanItemParent parent, int childIndex) {
			mParent = parent;
			mChildIndex = childIndex;
		}

		protected SpanItemParent getParent() {
			return mParent;
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected void initialize(T builtInstance) {
			super.initialize(builtInstance);

			if (mParent != null) {

				// add to parent before assigning parents because its more easy to check if the new parent has reparented the child already in listeners
				if (mChildIndex > -1) {
					mParent.add(mChildIndex, builtInstance);
				}
				else {
					mParent.add(builtInstance);
				}
				// The id comes from the parent's generator after the item has been added. Without
				// a parent, no id is assigned and the item is not attached.
				builtInstance.mSpanItemId = mParent.nextSpanItemId();

				builtInstance.reparentSpanItem(mParent);
			}

		}

		@SuppressWarnings("unchecked")
		public B copyFrom(T instanceToCopy) {
			// This returns the builder unchanged; nothing is copied at this level.
			return (B) this;
		}

	}

	/**
	 * Base operation for span item changes that also updates the free text modified metadata.
	 */
	public static abstract class AbstractSpanItemOperation extends AbstractOperation implements IEditorMetadataModifyingOperation {

		private DataNodeValueChangeOperation mMetadataModifyingOperation;

		protected AbstractSpanItemOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter) {
			super(inverted, selection, selectionAfter);
			// Each operation takes the free text modified metadata operation at construction. It
			// may be null, in which case no metadata is touched.
			initMetadataValueOperationIfNeeded();
		}

		protected AbstractSpanItemOperation(boolean inverted, TreePosition position) {
			super(inverted, position);
			initMetadataValueOperationIfNeeded();
		}

		/**
		 * Notifies the nearest translation or par containing the passed span about the change.
		 * 
		 * @param span the changed span.
		 * @param undo true if the change is an undo.
		 */
		protected void notifyChange(Element span, boolean undo) {
			// Only the nearest Translation or Par is notified. A span inside a translation
			// notifies the translation, not the par above it.
			Element parent = span.getParent();
			while (parent != null) {
				if (parent instanceof Translation) {
					((Translation) parent).notifyTranslationChanged(undo);
					return;
				}
				else if (parent instanceof Par) {
					((Par) parent).notifyOriginalChanged(undo);
					return;
				}
				parent = parent.getParent();
			}
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			// This is decided only before execution; once executed, it reports false.
			if (isExecuted()) {
				return false;
			}

			Par par = ElementFinder.getParentElement(getPosition().resolveParent(dom), Par.class);
			if (par == null) {
				return false;
			}

			// marker refs in the par require a full reformat
			MarkerRefSearch visitor = new MarkerRefSearch();
			// A visitor exception also counts as no reformat needed.
			try {
				par.accept(visitor, null);
				return visitor.isResult();
			}
			catch (DOMVisitorException e) {
				return false;
			}
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			doUndoRedoMetadataModifyingOperation(true, dom);
			return null;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			doUndoRedoMetadataModifyingOperation(false, dom);
			return null;
		}

		@Override
		public boolean isInstantiationRequired() {
			// A metadata operation requires instantiation regardless of the inherited answer.
			if (mMetadataModifyingOperation != null) {
				return true;
			}

			return super.isInstantiationRequired();
		}

		@Override
		public List<DataNode> getChangedDataNodes(Element dom) {
			DataNode node = null;
			if (mMetadataModifyingOperation != null) {
				node = mMetadataModifyingOperation.getDataNode(dom);
			}

			// The result is null, not an empty list, when there is no metadata node.
			return node == null ? null : Collections.singletonList(node);
		}

		@Override
		public void initMetadataValueOperationIfNeeded() {
			mMetadataModifyingOperation = IEditorMetadataModifyingOperation.getMetadataOperation(Metadata.FREETEXT_MODIFIED);
		}

		private void doUndoRedoMetadataModifyingOperation(boolean redo, Element dom) throws OperationFailedException {
			if (mMetadataModifyingOperation == null) {
				return;
			}

			// an inverted operation undoes the metadata change on redo
			if (isInverted()) {
				redo = !redo;
			}

			// Whichever direction runs first executes the metadata change; after that, redo and
			// undo alternate it.
			if (redo) {
				if (mMetadataModifyingOperation.isUndone()) {
					mMetadataModifyingOperation.redo(dom);
				}
				else {
					mMetadataModifyingOperation.execute(dom);
				}
			}
			else if (mMetadataModifyingOperation.isExecuted()) {
				mMetadataModifyingOperation.undo(dom);
			}
			else {
				mMetadataModifyingOperation.execute(dom);
			}
		}

		/**
		 * Returns the id of the span item to be selected after the operation.
		 * 
		 * @return the span item id or -1.
		 */
		public abstract int getSpanItemIdToSelect();
	}

	/**
	 * Insert operation for adding or inserting span items.
	 */
	public static class InsertOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final int mItemIndex;

		// TODO final
		public SpanItem mSpanItem;
		public final AbstractPartInstance mInstance;

		public InsertOperation(boolean inverted, TreePosition position, int itemIndex, SpanItem item, AbstractPartInstance instance,
				boolean needsInstantiate) {
			// The instantiation flag comes from the caller, which sets it when the span style
			// names a generated marker.
			super(inverted, position);
			setInstantiate(needsInstantiate);
			mItemIndex = itemIndex;
			mSpanItem = item;
			mInstance = instance;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanItemInsert(isInverted(), getPosition(), new TreePosition(mInstance), Collections.singletonList(mSpanItem), mItemIndex);
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span span = position.resolve(dom);

			notifyChange(span, false);
			// Index -1 appends the item; undo then removes the last item.
			if (mItemIndex == -1) {
				span.add(mSpanItem);
			}
			else {
				span.add(mItemIndex, mSpanItem);
			}

			if (mSpanItem instanceof AbstractInlineField<?, ?, ?>) {
				// Fields must be re-parented after being added to span
				((AbstractInlineField<?, ?, ?>) mSpanItem).reparent(span);
			}
			// Every inserted item is re-parented to the span resolved in this DOM.
			mSpanItem.reparentSpanItem(span);

			Language language = span.getStyle().getLanguage();
			super.doRedo(dom);

			// return position at end of inserted item; not inclusive for inline fields so that the last added item can be marked and selected
			return new TreePosition(span, span.getItemTextStartPosition(mSpanItem, mInstance) + mSpanItem.length(mInstance, language),
					mSpanItem instanceof AbstractInlineField ? false : position.isInclusive());
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span span = position.resolve(dom);

			notifyChange(span, true);
			// With index -1, the item is taken to be still the last one. The removed instance
			// replaces mSpanItem, so a later redo re-adds that same object.
			int index = mItemIndex == -1 ? span.getItemCount() - 1 : mItemIndex;
			mSpanItem = span.remove(index);

			super.doUndo(dom);

			// After undo, the caret goes to the span start, inclusive.
			return new TreePosition(span, 0, true);
		}

		@Override
		public String name() {
			return isInverted() ? "Span.Delete" : "Span.Insert";
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			// This is the id of the item present after the last run: the inserted item after an
			// insert, or the restored item after undoing a delete. It is -1 when the item has just
			// been removed.
			if (isExecuted()) {
				return isInverted() ? -1 : mSpanItem.getSpanItemId();
			}

			return isInverted() ? mSpanItem.getSpanItemId() : -1;
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			// Changing text of in-marked text should resolve the marker
			if (mSpanItem instanceof InlineLabelParent) {
				// Inline label parents with children force a full reformat; other items fall back
				// to the marker ref check.
				if (!((InlineLabelParent) mSpanItem).getChildren().isEmpty()) {
					return true;
				}
			}

			return super.fullReformatNeeded(dom, fullReformatSuppressedListener);
		}

	}

	/**
	 * Operation moving a span item one position up or down within its span.
	 */
	public static class SpanItemVerticalMoveOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final boolean mMoveUp;
		public final TreePosition mParentPosition;
		public final AbstractPartInstance mInstance;

		public int mItemIndex;

		private int mSpanItemId;

		public SpanItemVerticalMoveOperation(boolean inverted, TreePosition position, Span parent, SpanItem item, AbstractPartInstance instance,
				boolean moveUp) {
			super(inverted, position);
			// The index is looked up at construction. mItemIndex then follows the item, moving by
			// one on each redo and undo.
			mItemIndex = parent.getChildItemIndex(item);
			mSpanItemId = item.getSpanItemId();
			mMoveUp = moveUp;
			mParentPosition = new TreePosition(parent);
			mInstance = instance;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			int originalIndex = mItemIndex;

			if (mState == OperationState.EXECUTED) {
				// This reverses the shift applied by the last redo, so the reported index is the
				// one before the move. Example: moving up from index 2 leaves mItemIndex at 1, and
				// tracking reports 2.
				originalIndex += mMoveUp ? 1 : -1;
			}

			return new SpanItemVerticalMove(isInverted(), getPosition(), new TreePosition(mInstance), mParentPosition, originalIndex, mMoveUp);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {

			try {
				Span span = mParentPosition.resolve(dom);
				SpanItem item = span.getItems().get(mItemIndex);
				// The id is read from the DOM being changed, so the selection follows the item
				// there.
				mSpanItemId = item.getSpanItemId();
				span.moveItem(mMoveUp, item);
				mItemIndex += mMoveUp ? -1 : 1;

				notifyChange(span, false);
				super.doRedo(dom);

				return new TreePosition(span, span.getItemTextStartPosition(item, mInstance), false);
			}
			catch (Exception e) {
				throw new OperationFailedException(e.getLocalizedMessage(), e);
			}
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			try {
				Span span = mParentPosition.resolve(dom);
				SpanItem item = span.getItems().get(mItemIndex);
				mSpanItemId = item.getSpanItemId();
				span.moveItem(!mMoveUp, item);
				mItemIndex += !mMoveUp ? -1 : 1;

				notifyChange(span, true);
				super.doUndo(dom);

				return new TreePosition(span, span.getItemTextStartPosition(item, mInstance), false);
			}
			catch (Exception e) {
				throw new OperationFailedException(e.getLocalizedMessage(), e);
			}
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			return mSpanItemId;
		}
	}

	/**
	 * Operation for moving a span item to a new position in this span or another span (inside or outside of a {@link Marker}).
	 */
	public static class MoveSpanItemOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final TreePosition mOriginalParent;
		public final TreePosition mTargetParent;
		private TreePosition mDoneParentPosition;
		private TreePosition mDoneTargetPosition;

		public final boolean mNewParentMarker;
		public final boolean mOldParentMarker;
		public final int mNewIndex;
		private int mDoneIndex;
		public final int mOldIndex;
		private int mItemId;

		private boolean mFirstRun;

		public MoveSpanItemOperation(boolean inverted, SpanItem item, int toIndex, SpanItemParent newParent, SpanItemParent originalParent, int originalIndex,
				TreePosition originalPosition) {
			super(inverted, originalPosition);

			Span newSpan = newParent.getSpan();
			// A target that is a marker other than the span is stored as the span, with the
			// marker's item index in the TreePosition offset. The marker must be a direct item of
			// that span for getChildItemIndex to find it.
			if (newParent instanceof Marker && !newSpan.equals(newParent)) {
				mTargetParent = new TreePosition(newSpan, newSpan.getChildItemIndex((Marker) newParent));
				mNewParentMarker = true;
			}
			else {
				mTargetParent = new TreePosition(newSpan);
				mNewParentMarker = false;
			}

			Span oldSpan = originalParent.getSpan();
			if (originalParent instanceof Marker && !oldSpan.equals(originalParent)) {
				mOriginalParent = new TreePosition(oldSpan, oldSpan.getChildItemIndex((Marker) originalParent));
				mOldParentMarker = true;
			}
			else {
				mOriginalParent = new TreePosition(oldSpan);
				mOldParentMarker = false;
			}

			mItemId = item.getSpanItemId();

			mNewIndex = toIndex;
			mOldIndex = originalIndex;
			mFirstRun = true;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanItemMove(isInverted(), getPosition(), null, mTargetParent, mNewIndex, mNewParentMarker, mOriginalParent, mOldIndex, mOldParentMarker);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Span oldSpan = mOriginalParent.resolve(dom);
			Span newSpan = mTargetParent.resolve(dom);

			notifyChange(oldSpan, false);
			if (!newSpan.equals(oldSpan)) {
				notifyChange(newSpan, false);
			}

			// Markers are found again from the stored item index, so that index must still be
			// valid when this runs.
			SpanItemParent oldParent = mOldParentMarker ? (SpanItemParent) oldSpan.getItems().get(mOriginalParent.getOffset()) : oldSpan;
			SpanItemParent newParent = mNewParentMarker ? (SpanItemParent) newSpan.getItems().get(mTargetParent.getOffset()) : newSpan;

			SpanItem item = oldParent.getItems().get(mOldIndex);

			// The item is re-parented only when its parent changes, and before the move.
			if (!oldParent.equals(newParent)) {
				item.reparentSpanItem(newParent);
			}
			mItemId = item.getSpanItemId();

			// mNewIndex applies after the item has been removed from its old parent, as in
			// moveItem.
			TreePosition newPos = oldParent.moveItem(newParent, mNewIndex, item, false);

			// On the first run, the parent positions and the landing index are recorded, because
			// the move can shift a marker's index within its span. Undo uses these recorded values
			// instead of those from the constructor.
			if (mFirstRun) {
				mDoneIndex = newParent.getItems().indexOf(item);
				if (oldParent instanceof Marker) {
					int index = oldSpan.getChildItemIndex((Marker) oldParent);
					mDoneParentPosition = new TreePosition(oldSpan, index);
				}
				else {
					mDoneParentPosition = new TreePosition(oldSpan);
				}
				if (newParent instanceof Marker) {
					int index = newSpan.getChildItemIndex((Marker) newParent);
					mDoneTargetPosition = new TreePosition(newSpan, index);
				}
				else {
					mDoneTargetPosition = new TreePosition(newSpan);
				}
				mFirstRun = false;
			}

			super.doRedo(dom);

			return newPos;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			Span oldSpan = mDoneParentPosition.resolve(dom);
			Span newSpan = mDoneTargetPosition.resolve(dom);

			notifyChange(oldSpan, true);
			if (!newSpan.equals(oldSpan)) {
				notifyChange(newSpan, true);
			}

			SpanItemParent oldParent = mOldParentMarker ? (SpanItemParent) oldSpan.getItems().get(mDoneParentPosition.getOffset()) : oldSpan;
			SpanItemParent newParent = mNewParentMarker ? (SpanItemParent) newSpan.getItems().get(mDoneTargetPosition.getOffset()) : newSpan;

			// The item is taken from the new parent at the index recorded on the first run and
			// moved back to mOldIndex. The undo flag makes even a same-span move go through add on
			// the old parent.
			SpanItem item = newParent.getItems().get(mDoneIndex);
			if (!oldParent.equals(newParent)) {
				item.reparentSpanItem(oldParent);
			}
			mItemId = item.getSpanItemId();

			TreePosition result = newParent.moveItem(oldParent, mOldIndex, item, true);
			super.doUndo(dom);

			return result;
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			return mItemId;
		}
	}

	/**
	 * Operation for copying a span item to a new position in this span or another span (inside or outside of a {@link Marker}).
	 */
	public static class CopySpanItemOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final SpanItem mItem;
		public final TreePosition mNewPosition;
		public final boolean mMarkerTarget;
		public final int mNewIndex;

		public CopySpanItemOperation(boolean inverted, SpanItem item, int toIndex, SpanItemParent newParent, TreePosition originalPosition) {
			super(inverted, originalPosition);

			Span newSpan = newParent.getSpan();
			if (newParent instanceof Marker && !newSpan.equals(newParent)) {
				mNewPosition = new TreePosition(newSpan, newSpan.getChildItemIndex((Marker) newParent));
				mMarkerTarget = true;
			}
			else {
				mNewPosition = new TreePosition(newSpan);
				mMarkerTarget = false;
			}

			// The copy is made once at construction, without a parent. Every redo inserts this
			// same instance, and undo removes it by index.
			mItem = item.cloneSpanItem(null);
			mNewIndex = toIndex;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanItemCopy(isInverted(), getPosition(), null, mItem, mNewPosition, mMarkerTarget, mNewIndex);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Span newSpan = mNewPosition.resolve(dom);
			// A marker target is found again from its stored item index within the span.
			SpanItemParent newParent = mMarkerTarget ? (SpanItemParent) newSpan.getItems().get(mNewPosition.getOffset()) : newSpan;

			mItem.reparentSpanItem(newParent);
			newParent.add(mNewIndex, mItem);

			super.doRedo(dom);

			return mNewPosition;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			Span newSpan = mNewPosition.resolve(dom);
			SpanItemParent newParent = mMarkerTarget ? (SpanItemParent) newSpan.getItems().get(mNewPosition.getOffset()) : newSpan;

			newParent.remove(mNewIndex);
			super.doUndo(dom);

			return getPosition();
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			if (isExecuted()) {
				return isInverted() ? -1 : mItem.getSpanItemId();
			}

			return isInverted() ? mItem.getSpanItemId() : -1;
		}
	}

	/**
	 * Operation that modifies text of the span.
	 */
	public static final class ModifyTextOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final String mInsert;
		public final AbstractPartInstance mInstance;
		private int mSpanItemId = -1;

		private ModifyTextOperation(boolean inverted, TreePosition treePosition, String text, AbstractPartInstance instance) {
			super(inverted, treePosition);
			mInsert = text;
			mInstance = instance;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanModifyText(isInverted(), getPosition(), new TreePosition(mInstance), mInsert);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();

			Span span = position.resolve(dom);

			notifyChange(span, false);

			CharPosition pos;

			// A span that has no items by now gets an empty Text, written to at (0, 0).
			if (span.getItemCount() == 0) {
				span.add(new Text());
				pos = new CharPosition(0, 0);
			}
			else {
				pos = span.getCharPosition(position.getOffset(), position.isInclusive(), mInstance, position.getSpanItemId());
			}

			// This relies on the position resolving to a Text item; modifyText creates this
			// operation only in that case.
			Text text = (Text) span.getItems().get(pos.getItemIndex());
			text.replace(pos.getItemOffset(), 0, mInsert);
			mSpanItemId = text.getSpanItemId();

			super.doRedo(dom);

			// Example: inserting "ab" at offset 5 returns offset 7. The returned position is
			// inclusive, except after inserting a single newline.
			int newPosition = position.getOffset() + mInsert.length();

			return new TreePosition(span, newPosition, !mInsert.equalsIgnoreCase("\n"));
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span span = position.resolve(dom);

			notifyChange(span, true);

			CharPosition pos = span.getCharPosition(position.getOffset(), position.isInclusive(), mInstance, position.getSpanItemId());
			Text text = (Text) span.getItems().get(pos.getItemIndex());
			// Undo removes exactly mInsert.length() characters at the original char position, so
			// the item must still hold the inserted text there.
			text.replace(pos.getItemOffset(), mInsert.length(), null);

			super.doUndo(dom);

			return position;
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			// A newline always forces a full reformat.
			if (mInsert.equalsIgnoreCase("\n")) {
				return true;
			}

			Span span = getPosition().resolve(dom);
			if (span.getGeneratedMarkerName() != null) { // possibly in-marker containter that has changed
				// With a listener, the reformat is suppressed and reported to it; without one, the
				// reformat runs.
				if (fullReformatSuppressedListener != null) {
					fullReformatSuppressedListener.onMarkerFullReformatSuppressed();
					return false; // no full reformat
				}
				else {
					return true;
				}
			}

			return super.fullReformatNeeded(dom, fullReformatSuppressedListener);
		}

		@Override
		public int getSpanItemIdToSelect() {
			return mSpanItemId;
		}
	}

	/**
	 * Operation that delete text of the span.
	 */
	public static class DeleteOperation extends AbstractSpanItemOperation implements TrackedOperation {

		public final int mLength;
		// TODO use Undeletables instead
		private final List<UndeleteInfo> mUndeleteList = new ArrayList<>();
		public final boolean mBackspace;
		public final AbstractPartInstance mInstance;
		private boolean mDeleteAll = false;
		private TreePosition mAfterPosition;

		private int mSpanItemId = -1;

		private DeleteOperation(TreePosition treePosition, int length, boolean backspace, AbstractPartInstance instance) {
			super(false, treePosition);
			mLength = length;
			mBackspace = backspace;
			mInstance = instance;
		}

		private DeleteOperation(TextSelection selection) {
			super(false, selection, null);

			// Example: a selection from offset 2 to 7 deletes 5 characters, deleting backwards
			// from the selection start.
			mLength = selection.getEndPosition().getOffset() - selection.getStartPosition().getOffset();
			mBackspace = true;
			mInstance = selection.getStartPositionInstance();
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanDeleteText(isInverted(), getPosition(), new TreePosition(mInstance), mLength, mBackspace);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Operations built from a selection have no tree position, so the selection start is
			// used.
			TreePosition position = getPosition() == null ? getTextSelection().getStartPosition() : getPosition();
			Span span = position.resolve(dom);

			notifyChange(span, false);

			// The start is looked up non-inclusive, so it lands on the first character deleted.
			// The end is looked up inclusive, so it can land on the end of the last affected item.
			CharPosition start = span.getCharPosition(position.getOffset(), false, mInstance, position.getSpanItemId());
			CharPosition end = getEndPosition(span, position.getOffset(), position.getSpanItemId());

			SpanItem startSpanItem = span.getItems().get(start.getItemIndex());
			// The caret stays at the original position when the delete starts inside a Text or
			// Marker. Otherwise it moves to the start of the start item, non-inclusive. Example
			// with [Text "abc", Image, Text "de"]: deleting one character at offset 3 removes the
			// image and leaves the caret at offset 3.
			mAfterPosition = (startSpanItem instanceof Text || startSpanItem instanceof Marker) && start.getItemOffset() != 0 ? position
					: new TreePosition(span, position.getOffset() - start.getItemOffset(), false);

			int counter = 0;
			int originalCount = span.getItemCount();
			// Items are walked from end to start, so removing one never shifts the index of an
			// item still to be visited. mUndeleteList is therefore filled in reverse order.
			for (int i = end.getItemIndex(); i >= start.getItemIndex(); i--) {
				SpanItem item = span.getItems().get(i);
				// Every non-text, non-marker item in the range is removed whole, and so is every
				// item strictly between the first and the last.
				if (!(item instanceof Text || item instanceof Marker) || (i > start.getItemIndex() && i < end.getItemIndex())) {
					Undelete<? extends SpanItem> undelete;
					if (item instanceof AbstractInlineField<?, ?, ?>) {
						undelete = ((AbstractInlineField<?, ?, ?>) item).createCloneUndelete();
					}
					else { // Undelete, e.g. Image or Note
						undelete = ((Undeletable) item).createUndelete();
					}
					// TODO prettify?
					mUndeleteList.add(new UndeleteInfo(undelete, true));
					span.remove(i);
					counter++;
				}
				else {
					// A marker is removed whole when the range covers all of it; otherwise only
					// the children it touches are deleted.
					if (item instanceof Marker) {
						Marker marker = (Marker) item;
						@SuppressWarnings({ "unchecked", "rawtypes" })
						List<SpanItem> spanItems = ((DefaultItemList) marker.getItems()).getList();
						SpanItem[] markerItems = spanItems.toArray(new SpanItem[spanItems.size()]);
						Language language = span.getStyle().getLanguage();
						int startOffset = 0;
						int endOffset = marker.length(mInstance, language);

						if (i == start.getItemIndex()) {
							startOffset = start.getItemOffset();
						}
						if (i == end.getItemIndex()) {
							endOffset = end.getItemOffset();
						}

						if (startOffset == 0 && endOffset == marker.length(mInstance, language)) {
							mUndeleteList.add(new UndeleteInfo(marker.createUndelete(), true));
							span.remove(i);
							counter++;

							// Removing a marker may require instantiation.
							setInstantiateIfNeeded(span);
						}
						else {
							// handle mix of non-text items and texts in marker

							int itemStartTextPosition = 0;
							Marker.UndeleteImpl undeleteMarker = (Marker.UndeleteImpl) marker.createUndelete();
							for (SpanItem spanItem : markerItems) {
								int spanItemLength = spanItem.length(mInstance, language);
								int itemEndTextPosition = itemStartTextPosition + spanItemLength;
								// Children overlapping the range from startOffset to endOffset are
								// affected. Fully covered children are removed, partly covered
								// non-text children are removed too, and partly covered Text
								// children are cut.
								if (startOffset < itemEndTextPosition && endOffset > itemStartTextPosition) {
									if (startOffset == itemStartTextPosition && itemEndTextPosition == endOffset) {
										// delete non-text items
										// TODO Undelete, needs to be updated if text can be included in marker directly
										undeleteMarker.addUndeleteChild(
												new Marker.UndeleteMarkerInfo(((Undeletable<? extends SpanItem>) spanItem).createUndelete(), Arrays.asList(markerItems).indexOf(spanItem)));
										marker.remove(spanItem);
									}
									else {
										// delete partial text (or text item)
										if (!(spanItem instanceof Text)) {
											undeleteMarker.addUndeleteChild(
													new Marker.UndeleteMarkerInfo(((Undeletable<? extends SpanItem>) spanItem).createUndelete(), Arrays.asList(markerItems).indexOf(spanItem)));
											marker.remove(spanItem);

											// selection position should be one space before deletion is aplied when undeleted in undo
											if (itemStartTextPosition < startOffset) {
												mAfterPosition = new TreePosition(span, span.getItemTextStartPosition(marker, mInstance) + itemStartTextPosition, true);
											}
										}
										else if (spanItem instanceof Text) {
											Text text = (Text) spanItem;
											undeleteMarker.addUndeleteChild(
													new Marker.UndeleteMarkerInfo(((Undeletable<? extends SpanItem>) spanItem).createUndelete(), Arrays.asList(markerItems).indexOf(spanItem)));
											// The offsets are converted into the child, and a
											// range starting before the child is clamped to 0.
											// Example: a child at marker offsets 2 to 6 loses its
											// characters 1 and 2 for a range 3 to 5 (replace(1,
											// 2)), and its first two characters for a range 0 to 4
											// (replace(0, 2)).
											int textDeletePosition = startOffset - itemStartTextPosition;
											textDeletePosition = textDeletePosition < 0 ? 0 : textDeletePosition;
											text.replace(textDeletePosition, endOffset - itemStartTextPosition - textDeletePosition, null);
										}
									}
								}
								itemStartTextPosition = itemEndTextPosition;
							}
							// Only markers that actually lost children get an undelete entry. An
							// emptied marker is removed as a whole; any other marker stays in
							// place with deleted false, so undo replaces it.
							if (undeleteMarker.hasUndeleteChildren()) {
								if (marker.getItems().isEmpty()) { // remove marker itself if empty
									mAfterPosition = new TreePosition(span, span.getItemTextStartPosition(marker, mInstance), false);
									mUndeleteList.add(new UndeleteInfo(undeleteMarker, true));
									span.remove(i);
									counter++;
									setInstantiateIfNeeded(span);
								}
								else {
									mUndeleteList.add(new UndeleteInfo(undeleteMarker, false));
								}
							}
						}
					}
					else {
						Text textItem = (Text) item;
						String text = textItem.getText();
						int startOffset = 0;
						int endOffset = text.length();

						// handle first item
						if (i == start.getItemIndex()) {
							startOffset = start.getItemOffset();
						}
						// handle last item
						if (i == end.getItemIndex()) {
							endOffset = end.getItemOffset();
						}

						// A fully covered Text item is removed. A partly covered one is cut and
						// its undelete is marked not deleted, so undo swaps in the restored copy.
						// An empty range leaves the item alone. Example: "hello" with start offset
						// 1 and end offset 3 becomes "hlo".
						if (startOffset == 0 && endOffset == text.length()) {
							mUndeleteList.add(new UndeleteInfo(((Undeletable<? extends SpanItem>) item).createUndelete(), true));
							span.remove(i);
							counter++;
						}
						else if (startOffset < endOffset) {
							mUndeleteList.add(new UndeleteInfo(((Undeletable<? extends SpanItem>) item).createUndelete(), false));
							textItem.replace(startOffset, endOffset - startOffset, null);
						}
					}
				}
			}

			// counter counts items removed from the span, not items that were only cut. When all
			// items are gone, an empty Text is added so the span keeps an item, and the caret goes
			// to 0; doUndo clears that item before restoring.
			mDeleteAll = counter == originalCount ? true : false;

			if (mDeleteAll) {
				Text.builder(span).build();

				mAfterPosition = new TreePosition(span, 0);
			}

			// A non-inclusive caret at the span end, or directly before a line break, is returned
			// as inclusive.
			if (!mAfterPosition.isInclusive()) {
				int length = span.length(mInstance);
				if (mAfterPosition.getOffset() == length) {
					return new TreePosition(span, mAfterPosition.getOffset(), true); // update position for inclusive op
				}
				if (mAfterPosition.getOffset() < length) {
					TreePosition adjusted = checkLineEndPosition(span, mAfterPosition);
					if (adjusted != null) {
						return adjusted; // update position for inclusive op
					}
				}
			}
			// The id to select is that of the item under the caret, looked up inclusive.
			CharPosition charPos = span.getCharPosition(mAfterPosition.getOffset(), true, mInstance, mAfterPosition.getSpanItemId());

			int itemIndex = charPos.getItemIndex();
			mSpanItemId = span.getItems().get(itemIndex).getSpanItemId();

			super.doRedo(dom);

			return mAfterPosition;
		}

		/**
		 * A position directly before '\n' or '\r' becomes inclusive. Any other character, or the
		 * end of the item text, yields null.
		 */
		private TreePosition checkLineEndPosition(Span span, TreePosition position) {
			CharPosition charPos = span.getCharPosition(position.getOffset(), false, mInstance, null);
			String text = span.getItems().get(charPos.getItemIndex()).resolveText(mInstance, span.getStyle().getLanguage());
			char current = charPos.getItemOffset() < text.length() ? text.charAt(charPos.mItemOffset) : 0;
			if ('\n' != current && '\r' != current) {
				return null;
			}
			return new TreePosition(span, position.getOffset(), true);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Restoring starts at the caret position that redo left.
			TreePosition position = mAfterPosition;
			Span span = position.resolve(dom);

			notifyChange(span, true);

			CharPosition charPos = span.getCharPosition(position.getOffset(), true, mInstance, position.getSpanItemId());

			int itemIndex = charPos.getItemIndex();

			Language language = span.getStyle().getLanguage();
			SpanItem targetSpanItem = span.getItems().get(itemIndex);
			int length = targetSpanItem.length(mInstance, language);

			// A non-inclusive caret at the end of a non-empty item belongs before the next item,
			// so restoring starts one index later. Example: at (0, 3) on a 3-character Text,
			// restoring starts at index 1.
			if (length != 0 && length == charPos.getItemOffset() && !position.isInclusive()) {
				itemIndex++;
			}

			if (mDeleteAll) {
				// span contains automatically created text item, remove it before
				span.mItems.getList().clear();
			}

			// Reversing turns the end-to-start order of redo into start-to-end, so each restored
			// item goes right after the previous one.
			Collections.reverse(mUndeleteList);
			for (UndeleteInfo item : mUndeleteList) {
				// An entry that is not deleted stands for a cut item still in the span. That item
				// is removed and replaced by the restored original. At the end of the list, the
				// index steps back by one to reach that item.
				if (!item.isDeleted()) {
					// overwrite text and data items
					if (itemIndex == span.getItemCount()) { // fix itemIndex
						itemIndex -= 1;
					}

					span.remove(itemIndex);
				}

				// undelete and re-insert
				SpanItem sItem = item.getUndelete().create(dom);
				span.add(itemIndex, sItem);
				sItem.reparentSpanItem(span);
				itemIndex += 1;
			}

			// The list is emptied so the next redo records a new one.
			mUndeleteList.clear();

			position = getPosition();
			if (position != null) {
				// Selection update after undo delete necessary for span at the end of List
				int offset = mBackspace ? position.getOffset() + mLength : position.getOffset() + mLength - 1;

				// Example: a start of 4 and a length of 3 give 7 for backspace and 6 otherwise. A
				// non-text item, or a non-text child inside a marker, moves the offset to the end
				// of that item.
				CharPosition pos = span.getCharPosition(position.getOffset(), true, mInstance, position.getSpanItemId());
				SpanItem item = span.getItems().get(pos.getItemIndex());
				if (!(item instanceof Text || item instanceof Marker)) {
					offset = span.getItemTextStartPosition(item, mInstance) + item.length(mInstance, language);
				}
				if (item instanceof Marker) {
					Marker marker = (Marker) item;
					setInstantiateIfNeeded(span); // otherwise, marker with inner items may appear empty
					int itemStartPosition = 0;
					for (SpanItem markerItem : marker.getItems()) {
						int markerItemLength = markerItem.length(mInstance, language);
						if ((itemStartPosition + markerItemLength) > pos.getItemOffset()) {
							if (!(markerItem instanceof Text)) {
								offset = span.getItemTextStartPosition(item, mInstance) + itemStartPosition + markerItemLength;
							}
							break;
						}
						itemStartPosition += markerItemLength;
					}
				}

				position = new TreePosition(span, offset);

				charPos = span.getCharPosition(position.getOffset(), true, mInstance, position.getSpanItemId());

				itemIndex = charPos.getItemIndex();
				mSpanItemId = span.getItems().get(itemIndex).getSpanItemId();
			}
			else {
				// Operations created from a selection have no tree position and select nothing
				// after undo.
				mSpanItemId = -1;
			}

			super.doUndo(dom);

			return position;
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			// This is decided only before execution; once executed, it reports false.
			if (isExecuted()) {
				return false;
			}

			TreePosition position = getPosition() == null ? getTextSelection().getStartPosition() : getPosition();
			Span span = position.resolve(dom);

			CharPosition start = span.getCharPosition(position.getOffset(), false, mInstance, position.getSpanItemId());
			CharPosition end = getEndPosition(span, position.getOffset(), position.getSpanItemId());

			for (int i = end.getItemIndex(); i >= start.getItemIndex(); i--) {
				SpanItem item = span.getItems().get(i);
				if (item instanceof NoteRef) {
					// deletion of note with logical mark should resolve the marker and alter notenumbers
					return true;
				}
				else if (item instanceof AbstractContentMarker) {
					// deleting in-Marker and changing loop markers require full reformat
					// if full reformat is suppressed, the marker style will be set to "missing content"
					if (fullReformatSuppressedListener != null) {
						fullReformatSuppressedListener.onMarkerFullReformatSuppressed();
						return false; // no full reformat
					}
					else {
						return true;
					}
				}
			}

			if (span.getGeneratedMarkerName() != null) { // possibly in-marker containter that has changed
				if (fullReformatSuppressedListener != null) {
					fullReformatSuppressedListener.onMarkerFullReformatSuppressed();
					return false; // no full reformat
				}
				else {
					return true;
				}
			}

			return super.fullReformatNeeded(dom, fullReformatSuppressedListener);
		}

		protected CharPosition getEndPosition(Span span, int offset, Integer spanItemId) {
			// The end is the offset plus mLength, looked up inclusive; DeleteEndOperation replaces
			// this with the end of the last item.
			return span.getCharPosition(offset + mLength, true, mInstance, spanItemId);
		}

		@Override
		public String name() {
			return "Span.DeleteText";
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			return mSpanItemId;
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.PARENT;
		}

		private void setInstantiateIfNeeded(Span span) {
			// TODO use dedicated instantiate checker?
			Document document = ElementFinder.getParentElement(span, Document.class);
			// Instantiation is requested only when the document contains for-each markers.
			if (document != null && document.containsForEachMarker()) {
				setInstantiate(true);
			}
		}

	}

	/**
	 * Operation that delete text of the span to the end.
	 */
	public static class DeleteEndOperation extends DeleteOperation {

		private DeleteEndOperation(TreePosition treePosition, int length, boolean backspace, AbstractPartInstance instance) {
			super(treePosition, length, backspace, instance);
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanDeleteEnd(isInverted(), getPosition(), new TreePosition(mInstance), mLength, mBackspace);
		}

		@Override
		protected CharPosition getEndPosition(Span span, int offset, Integer itemId) {
			// This relies on at least one item; deleteEnd returns null for an empty span before
			// creating the operation.
			int count = span.getItemCount();
			SpanItem item = span.getItems().get(count - 1);
			return new CharPosition(count - 1, item.length(mInstance, span.getStyle().getLanguage()));
		}
	}

	public static class WrapItemsToMarkerOperation extends AbstractSpanItemOperation implements MarkerInsertionOperation, TrackedOperation {

		public final int mItemIndex;
		public final Marker mMarker;
		public final AbstractPartInstance mInstance;

		public final SpanItem[] mChildren;

		public WrapItemsToMarkerOperation(boolean inverted, TreePosition position, int itemIndex, Marker marker, List<SpanItem> children,
				AbstractPartInstance instance) {
			super(inverted, position);
			mItemIndex = itemIndex;
			mMarker = marker;
			mInstance = instance;
			// The children are copied into an array, so a live list such as the marker's own items
			// can be passed in.
			mChildren = children.toArray(new SpanItem[children.size()]);
		}

		@Override
		public AbstractOperationData getTrackingData() {
			Span span = getPosition().resolve(mInstance.getRoot());

			Integer[] indices = new Integer[mChildren.length];

			for (int i = 0; i < mChildren.length; i++) {
				indices[i] = span.getChildItemIndex(mChildren[i]);
			}

			return new SpanItemWrapToMarker(isInverted(), getPosition(), new TreePosition(mInstance), Collections.singletonList(mMarker), mItemIndex, indices);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span span = position.resolve(dom);

			// Index -1 appends the marker. Each child then leaves the span and is appended to the
			// marker in the given order. Example: wrapping B and C in [A, B, C] with index 1 gives
			// [A, M], with M holding [B, C].
			if (mItemIndex == -1) {
				span.add(mMarker);
			}
			else {
				span.add(mItemIndex, mMarker);
			}
			mMarker.reparentSpanItem(span);

			for (SpanItem spanItem : mChildren) {
				span.remove(spanItem);
				mMarker.add(spanItem);
				spanItem.reparentSpanItem(mMarker);
			}

			super.doRedo(dom);
			Language language = span.getStyle().getLanguage();
			// return position at end of inserted item
			return new TreePosition(span, position.getOffset() + mMarker.length(mInstance, language));
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			Span span = position.resolve(dom);

			// Children go back directly after the marker in array order, and then the marker is
			// removed at its recorded index. Example: [A, M] with M holding [B, C] and index 1
			// becomes [A, B, C].
			int index = span.getItems().indexOf(mMarker) + 1;
			for (SpanItem spanItem : mChildren) {
				mMarker.remove(spanItem);
				span.add(index, spanItem);
				index++;
			}

			if (mItemIndex == -1) {
				span.remove(span.getItemCount() - 1);
			}
			else {
				span.remove(mItemIndex);
			}

			super.doUndo(dom);

			return position;
		}

		@Override
		public String name() {
			return isInverted() ? "Span.WrapItemsToMarkerOperation" : "Span.UnwrapItemsFromMarkerOperation";
		}

		@Override
		public Object getInsertedObject() {
			return mMarker;
		}

		@Override
		public boolean canSelectObject() {
			// A marker without items cannot be selected.
			return !mMarker.getItems().isEmpty();
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			return -1;
		}

	}

	/**
	 * Insert operation for adding or inserting marker refs.
	 */
	public static class InsertMarkerRefOperation extends InsertOperation implements MarkerInsertionOperation {

		protected InsertMarkerRefOperation(boolean inverted, TreePosition position, int itemIndex, AbstractMarkerRef item, Span span,
				AbstractPartInstance instance) {
			// The span is kept so canSelectObject can check whether the ref is still among its
			// items.
			super(inverted, position, itemIndex, item, instance, span.getGeneratedMarkerName() != null);
			mSpan = span;
		}

		@Override
		public Object getInsertedObject() {
			return mSpanItem;
		}

		@Override
		public boolean canSelectObject() {
			// after undo(insert) element does not exist anymore
			return mSpan.getItems().indexOf(mSpanItem) != -1;
		}

		@Override
		public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
			// always reformatted, because the numbering of refs has changed and the line breaks have to be recalculated
			return true;
		}

		@Override
		public boolean isInstantiationRequired() {
			// Loop-scoped refs always require instantiation.
			if (super.isInstantiationRequired() || MarkerScope.LOOP.equals(((AbstractMarkerRef) mSpanItem).getScope())) {
				return true;
			}

			return false;
		}

		private Span mSpan;

	}

	/**
	 * Data struct for holding data of deleted items and its undelete instance.
	 */
	private static class UndeleteInfo {

		private final boolean mDeleted;
		private final Undelete<? extends SpanItem> mUndelete;

		/**
		 * Creates an undelete info instance.
		 * 
		 * @param undelete the undelete instance.
		 * @param deleted if true then the item that is undeleted will be deleted. Text and Data-Items will be just changed when deleted.
		 */
		public UndeleteInfo(Undelete<? extends SpanItem> undelete, boolean deleted) {
			mDeleted = deleted;
			mUndelete = undelete;
		}

		/**
		 * Checks if the item has been really deleted.
		 * 
		 * @return true if so.
		 */
		public boolean isDeleted() {
			return mDeleted;
		}

		/**
		 * Gets the undelete instance.
		 * 
		 * @return the undelete.
		 */
		public Undelete<? extends SpanItem> getUndelete() {
			return mUndelete;
		}

	}

	/**
	 * Undelete implementation for spans.
	 */
	private static class UndeleteImpl extends ContentElementUndeleteImpl<Span, Builder> {

		public UndeleteImpl(Span element, ParElement parent) {
			super(element, parent);
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected Builder createBuilder() {
			// The builder starts without a parent. initializeBuilder then copies the items,
			// hyperlink, alt and annotations, with annotations passed as the same object.
			return Span.builder(null);
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		protected void initializeBuilder(Span element, Builder builder) {
			super.initializeBuilder(element, builder);

			builder.setItems((DefaultItemList<SpanItem>) element.getItems());
			builder.setHyperlinkScript(element.getHyperlinkScript());
			builder.setAltScript(element.getAltScript());
			builder.setAnnotations(element.getAnnotations());
		}

	}

	/**
	 * A position within a span item - index number of which {@link SpanItem}, offset within a item relative to start position of a item.
	 * <p/>
	 * <b>The offset within item is <i>not</i> absolute within the span!</b>
	 */
	public static class CharPosition {

		/**
		 * Index of item where the position is located.
		 */
		private final int mItemIndex;

		/**
		 * Offset within item.
		 */
		private final int mItemOffset;

		/**
		 * Creates an element position.
		 * 
		 * @param itemIndex index of item where the position is located.
		 * @param itemOffset offset within item.
		 */
		public CharPosition(int itemIndex, int itemOffset) {
			mItemIndex = itemIndex;
			mItemOffset = itemOffset;
		}

		/**
		 * Returns the index of which {@link SpanItem} the position is contained in.
		 * 
		 * @return the SpanItem index of the position.
		 */
		public int getItemIndex() {
			return mItemIndex;
		}

		/**
		 * Returns the offset within the row of the position.
		 * 
		 * @return the offset within the row of the position.
		 */
		public int getItemOffset() {
			return mItemOffset;
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int hashCode() {
			// The hash is built from the same two fields that equals compares.
			final int prime = 31;
			int result = 1;
			result = prime * result + mItemIndex;
			result = prime * result + mItemOffset;
			return result;
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) { // null
				return false;
			}

			if (obj == this) { // identical
				return true;
			}

			if (getClass() != obj.getClass()) { // different
				return false;
			}

			CharPosition other = (CharPosition) obj;

			if (mItemIndex == other.mItemIndex && mItemOffset == other.mItemOffset) {
				return true;
			}

			return false;
		}
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitSpanStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitSpanEnd(this, currentResult);
	}

	/**
	 * Creates an empty style used for initialisation of the style.
	 * 
	 * @return the empty style.
	 */
	@Override
	protected SpanStyle createEmptyStyle() {
		return SpanStyle.builder().setElement(this).build();
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Class<SpanStyle> getStyleType() {
		return SpanStyle.class;
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public int nextSpanItemId() {
		// The counter is pre-incremented, so ids start at generator + 1. Example: a span created
		// with generator 5 hands out 6, then 7.
		return ++mIdGenerator;
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Span getSpan() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Builder getBuilder(ParElement parent) {
		return builder(parent);
	}

	public static Builder builder(ParElement parent) {
		return new Builder(parent);
	}

	/**
	 * Creates an empty span builder that copies members from this object.<br/>
	 * Use {@link #getBuilder(ParElement)} if you do not want to copy member from this object.
	 * 
	 * @param parent the parent of the span to be built
	 * 
	 * @return the builder
	 */
	@Override
	protected Builder createCopyBuilder(ParElement parent) {
		// The current generator is passed on, so items added to the copy get ids above those
		// already used here.
		return new Builder(parent, mIdGenerator);
	}

	/**
	 * Gets the hyperlink of the span or <code>null</code>.
	 * 
	 * @return the hyperlink of the span.
	 */
	public String getHyperlink() {
		return mHyperlink == null ? null : mHyperlink.getScript();
	}

	public Script getHyperlinkScript() {
		return mHyperlink;
	}

	/**
	 * Gets the alt of the span or <code>null</code>.
	 *
	 * @return the alt of the span.
	 */
	public String getAlt() {
		return mAlt == null ? null : mAlt.getScript();
	}

	public Script getAltScript() {
		return mAlt;
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Span(");

		for (SpanItem it : mItems) {
			result.append(it.toString());
		}

		result.append(")");

		return result.toString();
	}

	/**
	 * Gets the text of the span, including contained spanItems.
	 * 
	 * @param currentInstance the part instance used when resolving part indices or <code>null</code>.
	 * 
	 * @return the text of the span.
	 */
	public String getText(AbstractPartInstance currentInstance) {
		// The text of every item is resolved in the language of this span's style.
		Language language = getStyle().getLanguage();
		StringBuilder result = new StringBuilder();

		for (SpanItem it : mItems) {
			result.append(it.resolveText(currentInstance, language));
		}

		return result.toString();
	}

	/**
	 * Creates an undelete of this span.
	 * 
	 * @return the undelete.
	 */
	@Override
	public Undelete<Span> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Operation moveSpanItem(SpanItem item, int targetIndex, SpanItemParent originalParent, int originalIndex, TreePosition originalPosition)
			throws OperationFailedException {
		return new MoveSpanItemOperation(false, item, targetIndex, this, originalParent, originalIndex, originalPosition);
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public Operation copySpanItem(SpanItem item, int targetIndex, TreePosition originalPosition) throws OperationFailedException {
		return new CopySpanItemOperation(false, item, targetIndex, this, originalPosition);
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public void generateElementId() {
		super.generateElementId();

		// Items that are elements get their ids regenerated along with the span; markers are
		// handled separately.
		for (SpanItem spanItem : getItems()) {
			if (spanItem instanceof AbstractElement) {
				((AbstractElement<?, ?, ?>) spanItem).generateElementId();
			}
			else if (spanItem instanceof Marker) {
				((Marker) spanItem).generateElementId();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public SpanItem findSpanItemById(int spanItemId, boolean localOnly) {
		for (SpanItem item : getItems()) {
			// The search is depth-first, and an item's own id is checked before its children.
			// localOnly limits the search to direct items.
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
	 * Returns the generated {@link TypedLangPart lang part} marker of the span.
	 * 
	 * @return the marker or <code>null</code> if the span is not in typed lang part style.
	 */
	public Marker getGeneratedMarker() {
		// The generated marker is built lazily from the style's marker name and cached until
		// resetCaches. It is built without a parent, re-parented to this span and filled with all
		// current items; add and remove keep it in step afterwards.
		if (mGeneratedMarker != null) return mGeneratedMarker;

		String markerName = getGeneratedMarkerName();
		if (markerName != null) {
			Marker.Builder builder = Marker.builder(null).setName(markerName);

			builder.build();

			mGeneratedMarker = builder.getBuiltInstance();

			mGeneratedMarker.reparentSpanItem(this);

			ItemList<SpanItem> items = getItems();
			for (SpanItem spanItem : items) {
				mGeneratedMarker.add(spanItem);
			}

			mGeneratedMarker.setGenerated(true);
		}
		else {
			return null;
		}

		return mGeneratedMarker;
	}

	/*
	 * (non-Javadoc)
	 */
	@Override
	public void resetCaches() {
		super.resetCaches();

		// Dropping the cache makes the next getGeneratedMarker rebuild it from the current items
		// and style.
		mGeneratedMarker = null;
	}

	// TODO: Should be in style?
	private String getGeneratedMarkerName() {
		return getStyle().getMarkerName();
	}

	@Override
	public boolean containsMarkers() {
		// A marker name in the style counts as a marker even before the generated marker is built.
		if (mGeneratedMarker != null || getGeneratedMarkerName() != null) {
			return true;
		}

		for (SpanItem si : mItems) {
			if (si instanceof SpanItemParent && ((SpanItemParent) si).containsMarkers()) {
				return true;
			}
		}

		return false;
	}

	public Marker findMarkerAtPosition(int offset, boolean inclusive, AbstractPartInstance instance) {
		// Offsets are resolved without span item ids, and an offset outside the span throws
		// IllegalArgumentException. The innermost marker at the position is preferred over the
		// outer one; a non-marker item gives null.
		CharPosition charAtPosition = getCharAtPosition(offset, inclusive, instance);
		SpanItem item = getItems().get(charAtPosition.getItemIndex());

		if (item instanceof Marker) {
			Marker marker = (Marker) item;
			Marker innerMarker = marker.getMarkerAtPosition(charAtPosition.getItemOffset(), inclusive, instance);
			if (innerMarker != null) {
				return innerMarker;
			}
			else {
				return marker;
			}
		}

		return null;
	}

	/**
	 * Operation for resolving a {@link Data} item.
	 */
	public static class ResolveDataOperation extends AbstractSpanItemOperation implements TrackedOperation {

		private final int mItemIndex;
		private final AbstractPartInstance mInstance;

		private int mSpanItemId = -1;

		private Undelete<Data> mUndelete;

		/**
		 * Creates a resolve data operation.
		 * 
		 * @param treePosition the position of the data
		 * @param itemIndex the index of the data
		 * @param instance the part instance used when resolving part indices
		 */
		private ResolveDataOperation(TreePosition treePosition, int itemIndex, AbstractPartInstance instance) {
			super(false, treePosition);

			mItemIndex = itemIndex;
			mInstance = instance;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SpanDataResolve(isInverted(), getPosition(), new TreePosition(mInstance));
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Span span = getPosition().resolve(dom);

			notifyChange(span, false);

			// Only a Data item still at the recorded index is replaced. Otherwise redo changes
			// nothing, and undo restores nothing because mUndelete stays unset.
			SpanItem spanItem = span.getItems().get(mItemIndex);
			if (spanItem instanceof Data) {
				Data data = (Data) spanItem;
				String resolvedText = data.resolveText(mInstance, span.getStyle().getLanguage());

				mUndelete = data.createUndelete();
				// The Text gets the value resolved in the span's language and takes the Data's
				// index. The Data is removed afterwards, by identity.
				Text text = Text.builder(null).setText(resolvedText).build();
				span.add(mItemIndex, text);
				text.reparentSpanItem(span);

				mSpanItemId = text.getSpanItemId();
				span.remove(data);
			}

			super.doRedo(dom);

			return getPosition();
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			if (mUndelete != null) {
				Span span = getPosition().resolve(dom);

				notifyChange(span, true);

				SpanItem spanItem = span.getItems().get(mItemIndex);
				// Undo recreates the Data at the same index and removes whatever item is there
				// now.
				Data data = mUndelete.create(null);
				data.reparentSpanItem(span);
				mSpanItemId = data.getSpanItemId();
				span.add(mItemIndex, data);
				span.remove(spanItem);
			}

			super.doUndo(dom);

			return getPosition();
		}

		/*
		 * (non-Javadoc)
		 */
		@Override
		public int getSpanItemIdToSelect() {
			return mSpanItemId;
		}
	}

	/**
	 * Accepts a DOM visitor. Visits this span, its span items (if the span items are span items).
	 * 
	 * @param visitor the visitor to be accepted.
	 * @param userData the user data to be passed to the visitor.
	 * 
	 * @return the visitor result returned by the end visit method of the visitor.
	 * 
	 * @throws DOMVisitorException if visitor throws an exception.
	 */
	@Override
	public DOMVisitorResult accept(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		// endVisit runs in finally on every path. On ABORT, the method still returns ABORT,
		// because the returned value is fixed before finally reassigns result. On normal
		// completion, endVisit receives CONTINUE, not the children's result.
		DOMVisitorResult result = DOMVisitorResult.CONTINUE;

		try {
			result = startVisit(visitor, userData);

			if (DOMVisitorResult.ABORT.equals(result)) {
				return DOMVisitorResult.ABORT;
			}

			if (!DOMVisitorResult.SKIP_CHILDREN.equals(result)) {
				result = visitSpanItems(visitor, userData);

				if (DOMVisitorResult.ABORT.equals(result)) {
					return DOMVisitorResult.ABORT;
				}
			}

			result = DOMVisitorResult.CONTINUE;
		}
		catch (DOMVisitorException e) {
			// A visitor exception goes to handleDOMVisitorException, and endVisit still runs with
			// the last result.
			handleDOMVisitorException(e);
		}
		finally {
			result = endVisit(visitor, result);
		}

		return result;
	}

	/**
	 * Injects the visitor (if the span items are span items) by passing it to its span items. Override this method to visit the members in another order, to
	 * skip the visit due to a condition or to visit only a subset of the members.
	 * 
	 * @param visitor the visitor to be accepted.
	 * @param userData the user data to be passed to the visitor or <code>null</code>.
	 * 
	 * @return the visitor result returned by the last visited object or CONTINUE.
	 * 
	 * @throws DOMVisitorException if visitor throws an exception.
	 */
	protected DOMVisitorResult visitSpanItems(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		DOMVisitorResult result = DOMVisitorResult.CONTINUE;

		Iterator<SpanItem> it = getItems().iterator();
		while (it.hasNext()) {
			SpanItem item = it.next();
			// Content elements use their own accept, so their children are visited too.
			if (item instanceof ContentElement) {
				result = ((ContentElement) item).accept(visitor, userData);
			}
			else if (item instanceof SpanItem) {
				result = item.accept(visitor, userData);
			}

			// ABORT stops the loop and is passed through unchanged.
			if (result.equals(DOMVisitorResult.ABORT)) {
				return result;
			}

			if (result.equals(DOMVisitorResult.SKIP_SIBLINGS)) { // clear result in order to continue with next span item
				result = DOMVisitorResult.CONTINUE;
				break;
			}

		}

		return result;
	}

	public boolean hasVisibleContent() {
		// A marker counts as invisible only when isRendered returns Boolean.FALSE; null counts as
		// visible. Any other item counts as visible, even with length 0. A span without items has
		// no visible content.
		for (SpanItem item : mItems) {
			if (item instanceof Marker && ((Marker) item).isRendered() == Boolean.FALSE) {
				continue;
			}
			return true;
		}
		return false;
	}
}
