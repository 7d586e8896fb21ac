package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.SourceTrack.CommentsPosition;
import de.dorrevia.mtext.tonic.serialize.SourceTrack.Info;
import de.dorrevia.mtext.tonic.serialize.XMLComment;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A collection of styles that may be used within different contents, e.g. to create a footer.
 */
public class StyleCollection implements Nullable, StyleParent<StyleCollection>, SourceTrack.SourceTrackAware
{
	/**
	 * Named direct children, in the order they were added. Anonymous direct children are kept in
	 * mAnonymousStyles instead.
	 */
	private final List<Style> mEntries = new ArrayList<>();
	
	/**
	 * Maps the exact runtime class of a style to its named styles, including styles nested at any
	 * depth. A lookup with a superclass finds nothing.
	 */
	private final Map<Class, Entry> mAllNamedStyles = new HashMap<>();
	
	/**
	 * Subset of mAllNamedStyles: named styles with no named ancestor. A named style directly in
	 * the collection counts, since its ancestors are all unnamed.
	 */
	private final Map<Class, Entry> mAllNamedStylesFromUnamedParents = new HashMap<>();

	private final List<Style<?>> mAnonymousStyles = new ArrayList<>();

	/**
	 * All direct children, named and anonymous, in insertion order. This is the only list that
	 * keeps the original mixed order, so the operations rebuild from it.
	 */
	private final List<Style> mChildren = new ArrayList<>();
	
	/**
	 * Created lazily by getConstants(). clone() relies on it staying null until first requested.
	 */
	private Constants mConstants;
	
	public static final String DEFAULT_RESOURCE_NAME = "Default.styleCollection";
	
	public static final Resource.RepresentationKey<StyleCollection> STYLE_COLLECTION = new Resource.RepresentationKey<>("style_collection");
	
	/**
	 * Runs once, when the class is loaded, so the factory is registered before any resource can
	 * ask for STYLE_COLLECTION.
	 */
	static
	{
		RepresentationFactoryRegistry.getInstance()
			.register(new DeserializedObjectRepresentationFactory<>(StyleCollection.class, STYLE_COLLECTION, false));
	}
	
	public Constants getConstants()
	{
		if (mConstants == null)
		{
			mConstants = new Constants();
		}
	
		return mConstants;
	}
	
	public StyleCollection()
	{
	}
	
	public StyleCollection(Iterable<Style> children)
	{
		add(children);
	}
	
	public StyleCollection(Iterable<Style> children, Constants constants)
	{
		this(children);
		
		this.mConstants = constants;
	}
	
	public <T extends Style> void add(T value)
	{
		mChildren.add(value);

		// A null or empty name makes the style anonymous. Its named descendants are still
		// registered below.
		final boolean namedStyle = !Utils.isEmpty(value.getName());
		if (!namedStyle) mAnonymousStyles.add(value);
		else mEntries.add(value);

		addChildStyles(value, 0, false);
	}
	
	public <T extends Style> void add(Iterable<T> values)
	{
		if (values == null) return;
		
		for (T value : values) add(value);
	}
	
	/**
	 * Registered under value.getClass(), so get() must be called with the exact class, not a
	 * supertype.
	 */
	private <T extends Style> void addChildStyle(String name, T value, int priority, boolean inNamedStyle)
	{
		// Named styles that are not nested within a named style are additionally tracked in a separate collection
		if (!inNamedStyle)
		{
			Entry entry = mAllNamedStylesFromUnamedParents.get(value.getClass());
			if (entry == null)
			{
				entry = new Entry<>();
				mAllNamedStylesFromUnamedParents.put(value.getClass(), entry);
			}
			
			entry.put(name, value, priority);
		}
		
		Entry entry = mAllNamedStyles.get(value.getClass());
		if (entry == null)
		{
			entry = new Entry<>();
			mAllNamedStyles.put(value.getClass(), entry);
		}
		entry.put(name, value, priority);
	}

	/**
	 * Registers the style, if it has a name, and all its descendant styles as named styles of the collection.
	 *
	 * @param value the style
	 * @param priority specifies within a hierarchy which element styles take precedence; smaller values lead
	 * 	to higher priority, e.g. the priority 0 is used for styles that are directly added to the style collection
	 * 	and each nesting level increases it by one.
	 */
	private <T extends Style> void addChildStyles(T value, int priority, boolean inNamedStyle)
	{
		final boolean namedStyle = !Utils.isEmpty(value.getName());
		if (namedStyle) {
			addChildStyle(value.getName(), value, priority, inNamedStyle);
		}

		final Iterable<Style<?>> childElementsStyles = value.childElementsStylesByPriority();
		for (Style<?> childStyle : childElementsStyles) {
			// Once any ancestor is named, inNamedStyle stays true for the whole subtree. Anonymous
			// levels still increase the priority.
			addChildStyles(childStyle, priority + 1, namedStyle || inNamedStyle);
		}
	}

	/**
	 * Returns the style with the given name.
	 *
	 * @param styleType the type of the style
	 * @param styleName the name of the style
	 *
	 * @return the style or null if not found
	 */
	public <T extends Style> T get(Class<T> styleType, String styleName)
	{
		Entry<T> entry = mAllNamedStyles.get(styleType);
		if (entry == null) return null;
		
		return entry.get(styleName);
	}

	private class StyleReferenceResolver extends AbstractStyleRefResolverImpl
	{
		@Override
		@SuppressWarnings("unchecked")
		public <E extends ContentElement> Style<E> resolveStyleReference(String elementName, Class styleClass)
		{
			// Anonymous styles are searched before named ones, each in insertion order. The first
			// match wins.
			for (Style style : mAnonymousStyles) {
				Style<E> result = resolveStyleReference(style, elementName, styleClass);
				if (result != null) return result;
			}
			for (Style style : mEntries) {
				Style<E> result = resolveStyleReference(style, elementName, styleClass);
				if (result != null) return result;
			}
			return null;
		}
	}
	
	/**
	 * Resolve style references to parent styles.
	 */
	public void resolveParentStyles(boolean includeContent)
	{
		// The resolver must be on the context stack while parent styles resolve. The finally block
		// pops it even if a style throws, keeping the stack balanced.
		ContextRegistry.getInstance().push(StyleRefResolver.class, new StyleReferenceResolver());
		try {
			forEach(s -> s.resolveParentStyle(includeContent));
		}
		finally {
			ContextRegistry.getInstance().pop(StyleRefResolver.class);
		}
	}

	/**
	 * Return all direct children styles of this collection.
	 */
	public Iterable<Style> getChildren()
	{   // Return a copy, callers may modify the returned list
		return new ArrayList<>(mChildren);
	}

	public void forEach(Consumer<Style> consumer) {
		// Visits anonymous styles first, then named ones. This is not the order of getChildren()
		// when the two kinds are interleaved.
		for (Style s : mAnonymousStyles) {
			consumer.accept(s);
		}
		for (Style s : mEntries) {
			consumer.accept(s);
		}
	}

	/**
	 * Returns all style names of the given style type.
	 *
	 * @param styleType the type of the style
	 * @return the style names of the given style type.
	 */
	public <T extends Style> Iterable<String> getStyleNames(Class<T> styleType)
	{
		final Entry entry = mAllNamedStyles.get(styleType);
		// Returns the map's live key set, in no defined order. It changes on later add() or
		// clear() and must not be modified by callers.
		return entry == null ? Collections.<String>emptyList() : entry.mStyles.keySet();
	}
	
	public <T extends Style> Iterable<String> getStyleNamesFromUnnamedParentStyles(Class<T> styleType)
	{
		final Entry entry = mAllNamedStylesFromUnamedParents.get(styleType);
		return entry == null ? Collections.<String>emptyList() : entry.mStyles.keySet();
	}

	/**
	 * Return all styles that don't have a name. Consider that child styles are embedded in their parent style.
	 */
	public Iterable<Style<?>> getAnonymousStyles()
	{
		// Returns the internal list itself, not a copy.
		return mAnonymousStyles;
	}
	
	/**
	 * Returns all named styles, either on their own or as child styles, of the given style type.
	 *
	 * @param styleType the type of the style
	 * @return the named styles of the given style type.
	 */
	public <T extends Style> List<T> getNamedStyles(Class<T> styleType)
	{
		Entry<T> entry = mAllNamedStyles.get(styleType);
		// A new list on each call, in no defined order. Only the highest-priority style per name
		// is included.
		if (entry != null) return entry.getAllStyles();
		
		return Collections.emptyList();
	}

	///////////////////////////////////////////////////////////////////////////////
	
	private static class StyleWithPriority<T extends Style>
	{
		private final int mPriority;
		
		private final T mStyle;
		
		StyleWithPriority(int priority, T style)
		{
			mPriority = priority;
			mStyle = style;
		}
	}
	
	private static class Entry<T extends Style>
	{
		private final Map<String, StyleWithPriority> mStyles = new HashMap<>();

		void put(String name, T style, int priority)
		{
			StyleWithPriority prev = mStyles.get(name);
			// Lower priority wins. On equal priority the first registered style is kept. Example:
			// "X" at depth 2, then "X" at depth 1, keeps the depth-1 style.
			if (prev == null || prev.mPriority > priority) {
				mStyles.put(name, new StyleWithPriority<>(priority, style));
			}
		}

		T get(String name)
		{
			StyleWithPriority<T> result = mStyles.get(name);
			return (result == null) ? null : result.mStyle;
		}

		List<T> getAllStyles()
		{
			List<T> result = new ArrayList<>();
			for (StyleWithPriority styleWithPriority : mStyles.values()) {
				result.add((T)styleWithPriority.mStyle);
			}
			return result;
		}
	}
	
	@Override
	public boolean isNull()
	{
		// True only when the collection has no direct children at all.
		return mEntries.isEmpty() && mAnonymousStyles.isEmpty();
	}
	
	/**
	 * Creates a standard styles collections with predefined styles.
	 */
	public static StyleCollection getDefault()
	{
		final StyleCollection result = new StyleCollection();
		result.add(Numbering.getDefaultStyles());
		return result;
	}
	
	/**
	 * Empties every index together. Callers then re-add the children so the derived maps are
	 * rebuilt from scratch.
	 */
	protected void clear()
	{
		mAllNamedStyles.clear();
		mAllNamedStylesFromUnamedParents.clear();
		mEntries.clear();
		mAnonymousStyles.clear();

		mChildren.clear();
	}
	
	@Override
	public StyleCollection clone()
	{
		final ArrayList<Style> clones = new ArrayList<>();
		// Children are re-added in forEach order, so the clone lists anonymous styles before named
		// ones. Constants get a new holder rather than the shared instance.
		forEach(s -> clones.add(s.clone()));
		
		return (mConstants == null) ? new StyleCollection(clones) : 
			new StyleCollection(clones, new Constants(mConstants.getConstants()));
	}
	
	public static final String ADD_CHILD_STYLE_OPERATION = "StyleCollection.AddChildStyleOperation";
	
	@Override
	public AbstractStyleOperation<StyleCollection> addChildStyle(AbstractElement triggerContextElement, 
		Style childStyle, AbstractElement elementToDelete)
	{
		// Adding and removing share one operation class. Removal is the inverted form, so undo of
		// a removal re-adds the style.
		return new AddStyleCollectionChildStyleOperation(false, 
			(triggerContextElement != null) ? new TreePosition(triggerContextElement) : null, childStyle, elementToDelete);
	}
	
	@Override
	public AbstractStyleOperation<StyleCollection> removeChildStyle(AbstractElement triggerContextElement, 
		Style childStyle, AbstractElement elementToUpdate)
	{
		return new AddStyleCollectionChildStyleOperation(true, 
			(triggerContextElement != null) ? new TreePosition(triggerContextElement) : null, childStyle, elementToUpdate);
	}
	
	/**
	 * An undoable operation that modifies a style collection by adding an additional child style.
	 *
	 * Attention: the caret position must not be modified for that operation.
	 */
	@SuppressWarnings("serial")
	protected class AddStyleCollectionChildStyleOperation extends StyleCollectionOperation implements 
		IInsertChildStyleOperation, IAffectParentStyleOperation
	{
		private final Style mNewChildStyle;
		
		// the element whose child element style properties must be reset after adding or removing the child style
		private final AbstractElement mParentElement;
		
		private int mChildIndex = -1;
	
		public AddStyleCollectionChildStyleOperation(boolean inverted, TreePosition caretPosition, 
			Style newChildStyle, AbstractElement parentElement)
		{
			super(inverted, caretPosition);
	
			mNewChildStyle = newChildStyle;
			mParentElement = parentElement;
		}
	
		// Attention: the caret position will not be modified for that operation.
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			final StyleCollection styleCollection = getStyle();
			
			// Must run before the children change. moveComments looks up the removed style's
			// neighbours in the current child list.
			removeSourceTrackInfo(mNewChildStyle);
			
			// All children styles including the new added style
			final List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			
			styleCollection.clear();
			
			// Remembered so a later redo reinserts the style at the same position. It is -1
			// (append) until the first undo has run.
			mChildIndex = childElementsStyles.indexOf(mNewChildStyle);
			childElementsStyles.remove(mNewChildStyle);
			
			// Reset before re-adding, so cached child-element style properties do not keep the
			// removed style.
			if (mParentElement != null) mParentElement.resetChildElementStyleProperties();
			
			styleCollection.add(childElementsStyles);
			
			return getPosition();
		}
	
		// Attention: the caret position will not be modified for that operation.
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			final StyleCollection styleCollection = getStyle();
			
			// All children styles of the old version.
			final List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
	
			styleCollection.clear();
			
			// Before any undo, mChildIndex is -1 and the style is appended at the end.
			if (mChildIndex != -1) childElementsStyles.add(mChildIndex, mNewChildStyle);
			else childElementsStyles.add(mNewChildStyle);
			
			// Add all children styles including the new added style
			if (mParentElement != null) mParentElement.resetChildElementStyleProperties();
	
			styleCollection.add(childElementsStyles);
			
			return getPosition();
		}
	
		@Override
		public String name()
		{
			return ADD_CHILD_STYLE_OPERATION;
		}
	
		@Override
		public StyleCollection getStyle()
		{
			return StyleCollection.this;
		}
	
		@Override
		public Style getChildStyle()
		{
			return mNewChildStyle;
		}
		
		@Override
		public boolean isInstantiationRequired()
		{
			// Only named styles need instantiation. Anonymous ones are embedded in their parent.
			return Utils.isNotEmpty(mNewChildStyle.getName());
		}
		
		private void removeSourceTrackInfo(Style removedChildStyle)
		{
			final DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
			if (designerContext == null) return;
			
			final SourceTrack sourceTrack = designerContext.getSourceTrack(mParentElement);
			if (sourceTrack == null) return;
			
			// Remove info from source track but keep its comments by moving them
			Info infoRemovedChildStyle = sourceTrack.remove(removedChildStyle);
			
			if (infoRemovedChildStyle != null)
			{
				moveComments(removedChildStyle, sourceTrack, infoRemovedChildStyle, true); // before start
				moveComments(removedChildStyle, sourceTrack, infoRemovedChildStyle, false); // after end
			}
		}
		
		private void moveComments(Style removedChildStyle, SourceTrack sourceTrack, 
			Info infoRemovedChildStyle, boolean beforeStartElement)
		{
			CommentsPosition sourcePosition = beforeStartElement? CommentsPosition.BEFORE_START_ELEMENT : CommentsPosition.AFTER_END_ELEMENT;
			
			List<XMLComment> sourceComments = infoRemovedChildStyle.getCommentsForPosition(sourcePosition);
			
			if (sourceComments.isEmpty()) return;  // nothing to move. done.
			
			final StyleCollection styleCollection = getStyle();
			
			final List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			
			// Comments before the start tag go to the previous sibling, and comments after the end
			// tag go to the next sibling.
			final int indexAdjuster = beforeStartElement? -1 : 1; // look behind or in front
			
			// index of the sibling before or after the removed style
			final int adjacentChildIndex = childElementsStyles.indexOf(removedChildStyle) + indexAdjuster;
			
			// With no sibling on that side, the comments go inside the collection itself. Example:
			// removing index 0 sends its leading comments to AFTER_START_ELEMENT of the
			// collection.
			boolean atEndOfParentElement = adjacentChildIndex < 0 || adjacentChildIndex >= childElementsStyles.size();
			
			if (atEndOfParentElement) {
				moveCommentsToElement(sourceTrack, sourceComments, getStyle(), beforeStartElement ? 
					CommentsPosition.AFTER_START_ELEMENT : CommentsPosition.BEFORE_END_ELEMENT);
			}
			else {
				// Only AbstractStyle children can be targets here; any other Style type fails this
				// cast.
				AbstractStyle<?> adjacentChild = (AbstractStyle<?>)childElementsStyles.get(adjacentChildIndex);
				moveCommentsToElement(sourceTrack, sourceComments, adjacentChild,
					beforeStartElement ? CommentsPosition.AFTER_END_ELEMENT : CommentsPosition.BEFORE_START_ELEMENT);
			}
		}

		private void moveCommentsToElement(SourceTrack sourceTrack, List<XMLComment> sourceComments, 
			SourceTrackAware targetElement, CommentsPosition position)
		{
			Info infoTarget = sourceTrack.get(targetElement);
			
			if (infoTarget == null) {
				infoTarget = new Info();
				sourceTrack.put(targetElement, infoTarget);
			}
			
			List<XMLComment> commentsForPosition = infoTarget.getCommentsForPosition(position);
			
			// After-positions append and before-positions prepend. Either way the moved comments
			// stay next to the gap the removed style left.
			if (position.isAfterElement()) commentsForPosition.addAll(sourceComments);
			else {
				// prepend the comments, keeping their order
				for (int i = 0; i < sourceComments.size(); i++)
					commentsForPosition.add(i, sourceComments.get(i));
			}
		}
	
		@Override
		public boolean affectParentStyles()
		{
			// Only the inverted (removing) form reports an effect on parent styles.
			return isInverted();
		}
	}
	
	/**
	 * Base class of operations that modify a style collection.
	 */
	public abstract class StyleCollectionOperation extends AbstractStyleOperation<StyleCollection>
	{
		protected StyleCollectionOperation(boolean inverted, TreePosition position)
		{
			super(inverted, position);
		}

		public StyleCollectionOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter)
		{
			super(inverted, selection, selectionAfter);
		}
		
		@Override
		public StyleCollection getStyle()
		{
			return StyleCollection.this;
		}
	
	}
	
	public static final String MOVE_CHILD_STYLE_OPERATION = "StyleCollection.MoveChildStyleOperation";
	
	@Override
	public AbstractStyleOperation<StyleCollection> moveChildStyle(Style childStyle, int toPosition)
	{
		return new MoveStyleCollectionChildStyleOperation(false, childStyle, toPosition);
	}
	
	@SuppressWarnings("serial")
	public class MoveStyleCollectionChildStyleOperation extends StyleCollectionOperation implements IMoveChildStyleOperation
	{
		// child style being moved
		private final Style mChildStyle;
	
		// anticipated future index for child style
		private int mTargetIndex;
	
		// past index of child style
		private int mChildStyleIndex;
	
		private MoveStyleCollectionChildStyleOperation(boolean inverted, Style style, int targetIndex)
		{
			super(inverted, null);
	
			mChildStyle = style;
			mTargetIndex = targetIndex;
			// Captured at construction, so the collection must not change between creating and
			// running the operation.
			mChildStyleIndex = getIndexByStyle(mChildStyle);
		}

		@Override
		public int getIndex() {
			// While undone, the style sits at its original index; otherwise it sits at the target
			// index.
			return isUndone()? mChildStyleIndex : mTargetIndex;
		}
		
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			final StyleCollection collection = getStyle();
			
			List<Style> childList = (List<Style>)collection.getChildren();
			// A swap, not a shift: moving index 0 to 2 in [A, B, C] gives [C, B, A]. Because a
			// swap is its own inverse, doUndo repeats it unchanged.
			Collections.swap(childList, mChildStyleIndex, mTargetIndex);
			
			collection.clear();
			collection.add(childList);
			
			return getPosition();
		}
	
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			final StyleCollection collection = getStyle();
			
			List<Style> childList = (List<Style>)collection.getChildren();
			Collections.swap(childList, mChildStyleIndex, mTargetIndex);
			
			collection.clear();
			collection.add(childList);
			
			return getPosition();
		}
	
		@Override
		public String name()
		{
			return MOVE_CHILD_STYLE_OPERATION;
		}
	
		@Override
		public Style getChildStyle()
		{
			return mChildStyle;
		}
	
		private int getIndexByStyle(Style wantedStyle)
		{
			Iterable<Style> children = getStyle().getChildren();
			return getIndexByStyleByChildren(wantedStyle, children);
		}

		private int getIndexByStyleByChildren(Style wantedStyle, Iterable<Style> children)
		{
			int i = 0;
			for (Style style : children) {
				if (style.equals(wantedStyle)) return i;
				Iterable<Style> innerChildren = ((AbstractStyle) style).getChildElementsStyles();
				int indexResult = getIndexByStyleByChildren(wantedStyle, innerChildren);
				if (indexResult != -1) return indexResult;
				++i;
			}
			return -1;
		}
	}
}
