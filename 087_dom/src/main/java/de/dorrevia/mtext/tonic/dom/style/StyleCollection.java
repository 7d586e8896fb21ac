package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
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
 * Implements a collection of {@link Style}s. Additional style declarations that do not directly belong to the 
 * collection can also exist as children of the corresponding {@link Style}s (which are defined within the collection).
 * 
 */
public class StyleCollection implements Nullable, StyleParent<StyleCollection>, SourceTrack.SourceTrackAware 
{
	/**
	 * Direct named children only. mChildren holds every direct child, anonymous or named, in the
	 * order it was added.
	 */
	private final List<Style> mEntries = new ArrayList<>();
	
	/**
	 * Stores all named styles (on each level) for quick access (see #get/#getNamedStyles).
	 */
	private final Map<Class,Entry> mAllNamedStyles = new HashMap<>(); 
	
	/**
	 * Stores only those named styles which are not nested within another named style
	 * (see #getStyleNamesFromUnnamedParentStyles). 
	 */
	private final Map<Class,Entry> mAllNamedStylesFromUnamedParents = new HashMap<>(); 
	
	/**
	 * Stores all anonymous styles.
	 */
	private final List<Style<?>> mAnonymousStyles = new ArrayList<>();
	
	/**
	 * Stores all children. 
	 */
	private final List<Style> mChildren = new ArrayList<>();
	
	private Constants mConstants;
	
	public final static Resource.RepresentationKey<StyleCollection> STYLE_COLLECTION 
			= new Resource.RepresentationKey<> ("style_collection");
	
	public final static String DEFAULT_RESOURCE_NAME = "Default.styleCollection";

	public final static String ADD_CHILD_STYLE_OPERATION = "StyleCollection.AddChildStyleOperation";
	public final static String MOVE_CHILD_STYLE_OPERATION = "StyleCollection.MoveChildStyleOperation";
	
	static 
	{
		RepresentationFactoryRegistry.getInstance().register((RepresentationFactory) new DeserializedObjectRepresentationFactory
				(StyleCollection.class, STYLE_COLLECTION, false));		
	}
	
	public StyleCollection ()
	{
	}
	
	/**
	 * Provides access to the collection constants. 
	 * @return The constants of the collection.
	 */
	public Constants getConstants ()
	{
		if (mConstants == null) 
			mConstants = new Constants();
		return mConstants;
	}

	public StyleCollection (Iterable<Style> styles)
	{
		add (styles);
	}
	
	public StyleCollection (Iterable<Style> styles, Constants constants)
	{
		this (styles);
		mConstants = constants;
	}
	
	/**
	 * Fills three structures: mChildren in insertion order, one of mAnonymousStyles or mEntries,
	 * and the name maps for every named style in the subtree. A style counts as named only if its
	 * name is not empty.
	 */
	public <T extends Style> void add (T style)
	{
		mChildren.add (style);
		
		boolean namedStyle = ! Utils.isEmpty(style.getName());
		if (! namedStyle)
			mAnonymousStyles.add(style);
		else
			mEntries.add(style);
		
		// add child styles 
		addChildStyles (style, 0, false);
	}
	
	public <T extends Style> void add (Iterable<T> styles)
	{
		if (styles != null) 
			for (T style : styles)
				add (style);
	}
	
	/**
	 * Entries are keyed by the style's runtime class, so lookups must pass that exact class; a
	 * superclass or interface finds nothing.
	 */
	private <T extends Style> void addChildStyle (String name, T style, int priority, boolean inNamedStyle)
	{
		// Once any ancestor is named, the style is left out of mAllNamedStylesFromUnamedParents
		// but still recorded in mAllNamedStyles.
		if (! inNamedStyle)
		{
			Entry entry = mAllNamedStylesFromUnamedParents.get (style.getClass());
			if (entry == null)
			{
				entry = new Entry<>();
				mAllNamedStylesFromUnamedParents.put (style.getClass(), entry);
			}	
			entry.put (name, style, priority);
		}
		
		Entry entry = mAllNamedStyles.get (style.getClass());
		if (entry == null)
		{
			entry = new Entry<>();
			mAllNamedStyles.put (style.getClass(), entry);
		}	
		entry.put (name, style, priority);
	}
	
	/**
	 * Adds all named style declarations within the given {@link Style}.
	 */
	private <T extends Style> void addChildStyles (T parentStyle, int priority, boolean inNamedStyle)
	{
		// Priority is the nesting depth. Top-level styles get 0 and each nested level adds 1, so a
		// same-named style two levels down (priority 2) loses to a top-level one (priority 0).
		boolean namedStyle = ! Utils.isEmpty(parentStyle.getName());
		
		if (namedStyle)
			addChildStyle (parentStyle.getName(), parentStyle, priority, inNamedStyle);
		
		Iterable<Style<?>>  childElementsStyles = parentStyle.childElementsStylesByPriority();
		for (Style<?> childStyle : childElementsStyles) 
			addChildStyles (childStyle, priority + 1, namedStyle || inNamedStyle);
	}
	
	/**
	 * Gets a named {@link Style} of the given class and with the given name. 
	 * {@link Style}s will be searched anywhere throughout the style declaration hierarchy.
	 * @param t The class of the Style.
	 * @param name The name of the Style.
	 * @return The style or null if no such style exists.
	 */
	public <T extends Style> T get (Class<T> t, String name)
	{
		// Returns null when no style of exactly this class was registered, or when no style of
		// that class has this name.
		Entry<T> entry = (Entry<T>)mAllNamedStyles.get (t);
		if (entry == null)
			return null;
		return entry.get (name);
	}

	/**
	 * Only direct children are searched, anonymous ones before named ones. The first match wins.
	 */
	private class StyleReferenceResolver extends AbstractStyleRefResolverImpl
	{
		@Override
		public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) 
		{
			// first search anonymous styles directly in the collection
			// (these can be nested)
			for (Style style : mAnonymousStyles) 
			{
				Style<E> result = resolveStyleReference (style, name, styleType);
				if (result != null)
					return result;
			}
			
			for (Style style : mEntries) 
			{
				Style<E> result = resolveStyleReference (style, name, styleType);
				if (result != null)
					return result;
			}
			return null;
		}
	}
	
	/**
	 * Resolves all inheritances declared within the collection. Style references will only be resolved with reference
	 * to the collection itself and not with reference to the style definition file hierarchy.
	 * 
	 * @param resolveAll - passed on to each direct child style when resolving its parent style.
	 */
	public void resolveParentStyles (boolean resolveAll)
	{
		// note: a style reference resolver must be active. First look for named styles within the collection itself
		ContextRegistry.getInstance().push(StyleRefResolver.class, new StyleReferenceResolver());
		// The resolver is popped in finally, so an exception from resolveParentStyle does not
		// leave it active for later lookups.
		try
		{
			forEach (style -> style.resolveParentStyle(resolveAll));
		}
		finally
		{
			ContextRegistry.getInstance().pop(StyleRefResolver.class);
		}
	}
	
	/**
	 * Provides access to all anonymous child styles and all named style definitions within the collection in a non-recursive manner. 
	 * All contents (aka styles) can be modified by client code.  
	 * @return All anonymous and named style children of the collection.
	 */
	public Iterable<Style> getChildren ()
	{
		// create a copy because of the write access provided (possibly used for modification)
		return new ArrayList<>(mChildren);
	}
	
	/**
	 * Iterates through all direct children (without any recursion) and does not change the style collection itself.
	 * @param consumer 
	 */
	public void forEach (Consumer<Style> consumer)
	{
		for (Style style : mAnonymousStyles) 
			consumer.accept(style);
		
		for (Style style : mEntries) 
			consumer.accept(style);
	}
	
	/**
	 * For details , see {@link #get(Class, String)}.
	 * @param t -
	 * @return -
	 */
	public <T extends Style> Iterable<String> getStyleNames (Class<T> t)
	{
		Entry entry = mAllNamedStyles.get (t);
		// Returns a live key view of the internal map, so names added later show through it.
		return entry != null ? entry.mStyles.keySet() : Collections.emptyList();
	}

	/**
	 * Gets the names of all named styles of the given type that are not nested within another named style.
	 * @param t -
	 * @return -
	 */
	public <T extends Style> Iterable<String> getStyleNamesFromUnnamedParentStyles (Class<T> t)
	{
		Entry entry = mAllNamedStylesFromUnamedParents.get (t);
		return entry != null ? entry.mStyles.keySet() : Collections.emptyList();
	}
	
	/**
	 * Gets all anonymous aka local styles from the {@link StyleCollection}. 
	 * @return -
	 */
	public Iterable<Style<?>> getAnonymousStyles ()
	{
		// Returns the internal list itself, not a copy.
		return mAnonymousStyles;
	}

	/**
	 * Gets all named styles of the given type, found on any nesting level of the collection. 
	 * @param t
	 * @return
	 */
	public <T extends Style> List<T> getNamedStyles(Class<T> t)
	{
		Entry entry = mAllNamedStyles.get(t);
		// Order follows the hash map, not the declaration order. At most one style per name is
		// returned.
		return entry != null ? entry.getAllStyles() : Collections.EMPTY_LIST;
	}

	private static class StyleWithPriority <T extends Style>
	{
		private final int mPriority;
		private final T  mStyle;
		
		StyleWithPriority (int priority, T style)
		{
			mPriority = priority;
			mStyle = style;
		}
	}
	
	/**
	 * An entry that groups or collects all styles of a specific type that have a specific name. 
	 * @param <T>
	 */
	private static class Entry <T extends Style>
	{
		/**
		 *  per name, the style with the highest priority (lowest priority value)
		 */
		private final Map<String,StyleWithPriority> mStyles = new HashMap<>(); 
		
		void put (String name, T style, int priority)
		{
			// if the style has not been added yet or it has a lower priority, use the new style;
			// therefore styles near the document root have highest priority
			StyleWithPriority prev = mStyles.get(name);
			// Strict comparison: on equal priority the style added first is kept.
			if (prev == null || prev.mPriority > priority)
				mStyles.put (name, new StyleWithPriority<>(priority, style));
		}
		
		T get (String name)
		{
			StyleWithPriority<T> result = mStyles.get(name);
			return result == null ? null : result.mStyle;
		}
		
		List<T> getAllStyles() 
		{
			List<T> result = new ArrayList<>();
			for (StyleWithPriority styleWithPriority : mStyles.values()) 
			{
				result.add((T)styleWithPriority.mStyle);
			}
			return result;
		}
	}

	/**
	 * Checks whether no style declarations exists within the collection.
	 */
	public boolean isNull() 
	{
		// Together these two lists hold every direct child, so this matches mChildren being empty.
		return mEntries.isEmpty() && mAnonymousStyles.isEmpty();
	}
	
	public static StyleCollection getDefault ()
	{
		StyleCollection collection = new StyleCollection();
		collection.add (Numbering.getDefaultStyles());	
		return collection;
	}
	
	protected void clear ()
	{
		// All five structures must be reset together. The operations rebuild the collection by
		// re-adding its children, because no single style can be removed from the name maps.
		mAllNamedStyles.clear();
		mAllNamedStylesFromUnamedParents.clear();
		mEntries.clear();
		mAnonymousStyles.clear();
		mChildren.clear();
	}
	
	@Override
	public StyleCollection clone()
	{
		ArrayList<Style> clones = new ArrayList<>();
		// Only direct children are cloned, in the same order as in the original.
		mChildren.forEach(style -> clones.add(style.clone()));
		
		return mConstants == null ? new StyleCollection (clones) 
				: new StyleCollection (clones, new Constants(mConstants.getConstants()));
	}

	@Override
	public AbstractStyleOperation<StyleCollection> addChildStyle(AbstractElement element, Style newChild, 
			AbstractElement parentElement)
	{
		return new AddStyleCollectionChildStyleOperation (false, element != null ? new TreePosition(element) : null, newChild, 
				parentElement);
	}
	
	@Override
	public AbstractStyleOperation<StyleCollection> removeChildStyle (AbstractElement element, Style styleRemoved, 
			AbstractElement parentElement)
	{
		// Removal reuses the add operation, built inverted. affectParentStyles reports true only
		// in this case.
		return new AddStyleCollectionChildStyleOperation(true, element != null ? new TreePosition(element) : null, styleRemoved, parentElement);
	}
	
	@Override
	public AbstractStyleOperation<StyleCollection> moveChildStyle (Style styleMoved, int targetIndex)
	{
		return new MoveStyleCollectionChildStyleOperation(false, styleMoved, targetIndex);
	}
	
	public abstract class StyleCollectionOperation extends AbstractStyleOperation<StyleCollection>
	{
		protected StyleCollectionOperation(boolean inverted, TreePosition position)
		{
			super(inverted, position);
		}

		/**
		 *  for undo / redo
		 */
		public StyleCollectionOperation (boolean inverted, TextSelection selection, 
				TextSelection selectionAfter)
		{
			super (inverted, selection, selectionAfter);
		}

		@Override
		public StyleCollection getStyle()
		{
			return StyleCollection.this;
		}
	}

	/**
	 * Operation that adds (or removes) the given new style to (or from) 
	 * the collection (by reference). 
	 */
	protected class AddStyleCollectionChildStyleOperation extends StyleCollectionOperation
		implements IInsertChildStyleOperation, IAffectParentStyleOperation
	{
		private final Style mNewChildStyle;
	
		/**
		 * The element holding the style declarations (optional); used for the source track and to reset
		 * its child element style properties.
		 */
		private final AbstractElement mParentElement;

		private int mChildIndex = -1;
		
		public AddStyleCollectionChildStyleOperation (boolean inverted, TreePosition caretPosition, Style newChildStyle, 
				AbstractElement parentElement)
		{
			super(inverted, caretPosition);
			mNewChildStyle = newChildStyle;
			mParentElement = parentElement;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			StyleCollection styleCollection = getStyle();

			// This must run before clear(). moveComments looks up the style's neighbours through
			// getChildren(), which is empty after clearing.
			removeSourceTrackInfo (mNewChildStyle);
			
			// with a new style, the old index (for example) is no longer valid -> rebuild
			@SuppressWarnings("unchecked")
			List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			styleCollection.clear();
			
			// The index is remembered so that a later redo reinserts the style at its old
			// position.
			mChildIndex = childElementsStyles.indexOf(mNewChildStyle);
			childElementsStyles.remove (mNewChildStyle);
			if (mParentElement != null)
				mParentElement.resetChildElementStyleProperties();
			
			// rebuild
			styleCollection.add(childElementsStyles); 

			return getPosition();
		}
		
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			StyleCollection styleCollection = getStyle();

			// with a new style, the old index (for example) is no longer valid -> rebuild
			@SuppressWarnings("unchecked")
			List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			styleCollection.clear();
			
			// -1 means the style was never removed by this operation, so it is appended.
			if (mChildIndex != -1)
				childElementsStyles.add(mChildIndex, mNewChildStyle);
			else
				childElementsStyles.add (mNewChildStyle);
			if (mParentElement != null)
				mParentElement.resetChildElementStyleProperties();

			// rebuild
			styleCollection.add(childElementsStyles);
			
			return getPosition();
		}

		@Override
		public String name() 
		{
			return StyleCollection.ADD_CHILD_STYLE_OPERATION;
		}

		@Override
		public StyleCollection getStyle()
		{
			return StyleCollection.this;
		}

		@Override
		public Style getChildStyle ()
		{
			return mNewChildStyle;
		}

		@Override
		public boolean isInstantiationRequired() 
		{
			// Only named styles require instantiation.
			return Utils.isNotEmpty(mNewChildStyle.getName());
		}
		
		private void removeSourceTrackInfo (Style removedChildStyle)
		{
			// remove any comments associated with removed styles
			DesignerContext designerContext = ContextRegistry.getInstance().get (DesignerContext.class);
			if (designerContext != null)
			{
				SourceTrack sourceTrack = designerContext.getSourceTrack(mParentElement);
				if (sourceTrack != null)
				{
					SourceTrack.Info info = sourceTrack.remove(removedChildStyle);
					if (info != null)
					{
						moveComments (removedChildStyle, sourceTrack, info, true);
						moveComments (removedChildStyle, sourceTrack, info, false);
					}
				}
			}
		}

		private void moveComments (Style removedChildStyle, SourceTrack sourceTrack, SourceTrack.Info info, boolean up)
		{
			SourceTrack.CommentsPosition sourcePosition = up ? SourceTrack.CommentsPosition.BEFORE_START_ELEMENT
					: SourceTrack.CommentsPosition.AFTER_END_ELEMENT;
			
			// some comments exist which must be moved up or down
			List<XMLComment> sourceComments = info.getCommentsForPosition(sourcePosition);
			if (! sourceComments.isEmpty())
			{
				StyleCollection styleCollection = getStyle();
				
				// find the neighbouring elements
				@SuppressWarnings("unchecked")
				List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren(); 

				// Up looks at the previous sibling and down at the next. Removing index 0 with up
				// gives -1, so those comments go into the collection itself, after its start
				// element.
				int siblingIndex = childElementsStyles.indexOf(removedChildStyle) + (up ? -1 : 1);
				if (siblingIndex >= 0 && siblingIndex < childElementsStyles.size())
				{
					AbstractStyle sibling = (AbstractStyle)childElementsStyles.get(siblingIndex);
					
					// a) move the comment(s) below the previous sibling
					// b) move the comment(s) to the above next sibling
					moveCommentsToElement (sourceTrack, sourceComments, sibling,
							up ? SourceTrack.CommentsPosition.AFTER_END_ELEMENT
							: SourceTrack.CommentsPosition.BEFORE_START_ELEMENT);
				}
				else
				{
					moveCommentsToElement (sourceTrack, sourceComments, getStyle(),
							up ? SourceTrack.CommentsPosition.AFTER_START_ELEMENT
							: SourceTrack.CommentsPosition.BEFORE_END_ELEMENT);
				}
			}
		}
		
		private void moveCommentsToElement (SourceTrack sourceTrack, List<XMLComment> sourceComments, 
				SourceTrack.SourceTrackAware sourceTrackAware, 
				SourceTrack.CommentsPosition targetPosition)
		{
			// check whether there are comments associated
			SourceTrack.Info targetInfo = sourceTrack.get (sourceTrackAware);
			if (targetInfo == null)
			{
				targetInfo = new SourceTrack.Info();
				sourceTrack.put (sourceTrackAware, targetInfo);
			}
			
			List<XMLComment> targetComments = targetInfo.getCommentsForPosition (targetPosition);
			// After-element comments are appended. Before-element comments are inserted ahead of
			// the existing ones in their original order: target [c] with source [a, b] becomes [a,
			// b, c].
			if (targetPosition.isAfterElement())
				targetComments.addAll (sourceComments);
			else
				for (int i = 0; i < sourceComments.size(); i++) 
					targetComments.add(i, sourceComments.get (i));	
		}
		
		@Override
		public boolean affectParentStyles()
		{
			// note: inverted -> removal
			return isInverted();
		}
	}

	/**
	 * Operation that moves the given child style to a new index;
	 * by this, the reference by instance to the DOM tree is preserved;
	 */
	public class MoveStyleCollectionChildStyleOperation extends StyleCollectionOperation 
		implements IMoveChildStyleOperation
	{
		private final Style mChildStyle;
		
		private int mTargetIndex;
		
		private int mChildStyleIndex;
		
		private MoveStyleCollectionChildStyleOperation (boolean inverted, Style style, int targetIndex)
		{
			super (inverted, null);
			mChildStyle = style;
			
			mTargetIndex = targetIndex;
			
			// remember the current index
			mChildStyleIndex = getIndexByStyle (mChildStyle);
		}
		
		@Override
		public int getIndex()
		{
			// during undo, the current index is the movement target and the old position (the start before
			// the change has started) can be retrieved from the local variable mChildStyleIndex
			if (isUndone())
				return mChildStyleIndex;
			return mTargetIndex;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			StyleCollection styleCollection = getStyle();
			List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			// This is a move. [A, B, C] moved from 0 to 2 becomes [B, C, A]. Undo moves the style
			// back from the target index to its old index.
			childElementsStyles.add (mTargetIndex, childElementsStyles.remove (mChildStyleIndex));
			
			styleCollection.clear();
			styleCollection.add (childElementsStyles);
			return getPosition();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			StyleCollection styleCollection = getStyle();
			List<Style> childElementsStyles = (List<Style>)styleCollection.getChildren();
			childElementsStyles.add (mChildStyleIndex, childElementsStyles.remove (mTargetIndex));
			
			styleCollection.clear();
			styleCollection.add (childElementsStyles);
			return getPosition();
		}
		
		@Override
		public Style getChildStyle()
		{
			return mChildStyle;
		}
		
		private int getIndexByStyle (Style wantedStyle)
		{
		    Iterable<Style> children = getStyle().getChildren();
		    return getIndexByStyleByChildren(wantedStyle, children);
		}
		
		/**
		 * Returns -1 when the style is not found. A match inside a nested style returns its index
		 * within that nested list. Only top-level children advance i.
		 */
		private int getIndexByStyleByChildren (Style wantedStyle, Iterable<Style> children)
		{
			int i = 0;
		    for (Style style : children) 
		    {
		        if (style.equals(wantedStyle)) 
		        	return i;

		        // check in subtree of the current node
		        @SuppressWarnings("unchecked")
		        Iterable<Style> innerChildren = ((AbstractStyle)style).getChildElementsStyles();
		        int indexResult = getIndexByStyleByChildren (wantedStyle, innerChildren);
		        if (indexResult != -1) 
		        	return indexResult;
		        
		        // we found one more child
		        i++;
		    }			
		    return -1;
		}
		
		@Override
		public String name()
		{
			return MOVE_CHILD_STYLE_OPERATION;
		}
	}
}
