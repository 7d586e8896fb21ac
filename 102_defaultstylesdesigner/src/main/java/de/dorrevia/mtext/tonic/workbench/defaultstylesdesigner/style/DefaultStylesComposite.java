/*
 * Builds and maintains the scrollable tree of editor composites for a default style collection: a
 * constants item first, then one item per style with its variants and child styles nested beneath
 * it. A factory walks the collection from the manager and records each style and variant against
 * its composite, and each style against its StyleInfo, in two maps that lookups, filtering,
 * refresh and structural updates all read. Full rebuilds go through updateContents, which disposes
 * the old tree and restores the scroll position. Add, delete and move notifications instead patch
 * single tree items in place. Loop references in the style tree are checked after every rebuild
 * and after style property changes.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.LoopReferenceException;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleCompositesFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStylesComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.InfoProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler.DefaultStylesDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.UpdateType;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class DefaultStylesComposite extends AbstractStylesComposite
{
	/**
	 * Set before init() runs, because init and every later tree rebuild read the preview resize
	 * listener from it.
	 */
	private DefaultStylesManager mManager;
	/**
	 * Keeps the first StyleInfo stored for each style, in insertion order; read by
	 * DefaultStylesDesignerInfoProvider and cleared on every full rebuild.
	 */
	private Map<Style<?>, StyleInfo> mStyleStyleInfoMap = new LinkedHashMap<Style<?>, StyleInfo>();
	private DefaultStylesDesignerInfoProvider mInfoProvider;
	private DefaultStylesDesignerExpansionStorage mExpansionStorage;
	/**
	 * Maps each style and style variant to its composite; the constants composite is not in this
	 * map, so filtering and refreshConstants handle it separately.
	 */
	private Map<IStyleElement, AbstractDefaultStyleComposite> mStyleElementStyleCompositesMap = new HashMap<IStyleElement, AbstractDefaultStyleComposite>();
	private ConstantsComposite mConstantsComposite;
	/**
	 * Set by highlightConstantsComposite and reset by the manager listener on the next preview
	 * change, so the constants border shows only until another element is previewed.
	 */
	private boolean mConstantsSelected = false;

	public DefaultStylesComposite(Composite parent, DefaultStylesManager manager)
	{
		super(parent, SWT.DOUBLE_BUFFERED | SWT.H_SCROLL | SWT.V_SCROLL);
		mManager = manager;
		// Registers with the manager before init() and the listener below; both read state through
		// this manager.
		mManager.setStylesViewComposite(this);
		mInfoProvider = new DefaultStylesDesignerInfoProvider();
		init();
		// On each preview change, any constants highlight is dropped and the border moves to the
		// new element's composite, or is removed when there is none or it is disposed.
		mManager.addDefaultStylesManagerListener(new DefaultStylesManager.DefaultStylesManagerListener()
		{		
			@Override
			public void previewStyleElementChanged(DefaultStylesManager.PreviewStyleElementEvent event)
			{
				//remove border around constants composite
				if(mConstantsSelected)
				{
					mConstantsSelected = false;
					mConstantsComposite.selectionChanged();
				}
				AbstractDefaultStyleComposite styleElementComposite = event.getStyleElementComposite();
				CompositeTree compositeTree = getCompositeTree();
				if (styleElementComposite != null && !styleElementComposite.isDisposed())
					highlightComposite(styleElementComposite,compositeTree);
				else
					compositeTree.setBorderedItem(null);
			}
		});
	}

	@Override
	protected void init()
	{
		super.init();
		// Created once here, so stored expansion states outlive the tree rebuilds done by
		// updateContents.
		mExpansionStorage = new DefaultStylesDesignerExpansionStorage();
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		setExpandHorizontal(true);
		setExpandVertical(true);

		// The same resize listener is removed and re-added in createMainComposite, so it stays
		// registered once across rebuilds.
		addListener(SWT.Resize, mManager.getPreviewResizeListener());
	}

	private void createMainComposite()
	{
		// Border settings allow only one bordered item at a time, drawn around the outer item;
		// highlightComposite later picks the item and replaces the blue color.
		final CompositeTree compositeTree = new CompositeTree(this, SWT.DOUBLE_BUFFERED, getFormToolkit());
		compositeTree.setBorderType(CompositeTree.BorderType.ONE_ITEM);
		compositeTree.setBorderPosition(CompositeTree.BorderPosition.OUTTER_ITEM);
		compositeTree.setBorderColor(SystemColor.BLUE);
		mMainComposite = compositeTree;
		// The tree becomes the scrolled content, so origin and client area in showControl refer to
		// it.
		setContent(mMainComposite);
		// The preview resize listener is registered once per tree, replacing any earlier entry.
		removeListener(SWT.Resize, mManager.getPreviewResizeListener());
		addListener(SWT.Resize, mManager.getPreviewResizeListener());
		// Disposing the tree detaches the preview resize listener and clears the scrolled content.
		mMainComposite.addDisposeListener(e -> {
			removeListener(SWT.Resize, mManager.getPreviewResizeListener());
			setContent(null);
		});
		GridData mainCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mMainComposite.setLayoutData(mainCompositeLayoutData);
		GridLayout mainCompositeLayout = new GridLayout(1, false);
		mainCompositeLayout.marginWidth = 0;
		mainCompositeLayout.marginHeight = 0;
		mainCompositeLayout.verticalSpacing = 0;
		mMainComposite.setLayout(mainCompositeLayout);

		// Fills the fresh tree; the maps are cleared inside before the new composites are
		// recorded.
		createStyleComposites();
	}

	private CompositeTree getCompositeTree()
	{
		// Assumes mMainComposite was created by createMainComposite; any other content type fails
		// this cast.
		return (CompositeTree)mMainComposite;
	}

	/**
	 * Creates the composites for the constants and styles of the default style collection and checks for loop references.
	 */
	public void createStyleComposites()
	{
		AbstractStyleCompositesFactory factory = createFactory();
		// Maps are cleared before the factory runs, so entries for composites of a disposed tree
		// never mix with the new ones.
		clear();
		if (factory != null)	
			factory.createStyleComposites();
		// Runs after every rebuild, even when the collection is empty, so error markers match the
		// current collection.
		checkLoopReference();
	}
	

	private void clear()
	{
		mStyleElementStyleCompositesMap.clear();
		mStyleStyleInfoMap.clear();
	}

	private AbstractStyleCompositesFactory createFactory()
	{
		return new DefaultStylesCompositesFactory();
	}
	
	/**
	 * Full rebuild: drawing is suspended, the old tree is disposed (its dispose listener detaches
	 * the resize listener and clears the content), a new tree is built, and the previous scroll
	 * origin is put back so the view does not jump to the top.
	 */
	public void updateContents()
	{
		disableDrawing();
		try
		{
			Point origin = getOrigin();
			if (mMainComposite != null)
			{
				mMainComposite.dispose();
				mMainComposite = null;
			}
			createMainComposite();
			setOrigin(origin);
		}
		finally
		{
			enableDrawing();
		}
	}

	/**
	 * Keeps the first info per style; a later call for the same style is ignored unless the stored
	 * value is null.
	 */
	public void storeStyleInfo(Style<?> style, StyleInfo info)
	{
		if (mStyleStyleInfoMap.get(style) == null)
			mStyleStyleInfoMap.put(style, info);
	}

	/**
	 * Style composites factory for creating style composites. 
	 *
	 */
	private class DefaultStylesCompositesFactory extends AbstractStyleCompositesFactory
	{
		
		@Override
		public void createStyleComposites()
		{
			StyleCollection defaultStyleCollection = mManager.getDefaultStyleCollection();
			if(defaultStyleCollection != null)
			{
				createConstantsComposite(defaultStyleCollection.getConstants());
				for(Style<?> style : defaultStyleCollection.getChildren())
				{
					createStyleComposite((AbstractStyle)style, false);
				}	
				// Reflows once after the whole collection is built instead of once per style,
				// since root styles are created with doFlow false.
				reflow(false);
			}		
		}

		protected DefaultStyleComposite createStyleComposite(AbstractStyle style, boolean doFlow)
		{
			return createStyleComposite(style, null, -1, doFlow);
		}
		
		private void createConstantsComposite(Constants constants)
		{
			CompositeTree.Item item = getCompositeTree().createItem(null, SWT.DOUBLE_BUFFERED, -1);
			Composite composite = item.getComposite();
			getFormToolkit().adapt(composite);
			// The constants composite is kept in a field rather than the element map, which is why
			// refreshConstants and highlightConstantsComposite reach it directly.
			mConstantsComposite = new ConstantsComposite(mManager, constants, composite , getFormToolkit(), SWT.DOUBLE_BUFFERED, DefaultStylesComposite.this);
			mConstantsComposite.setInput();
			SWTUtils.reflow(mConstantsComposite);			
		}

		/**
		 * Creates the item at the given position under parent (root when null), stores the style's
		 * info and composite, then recursively builds variant and child-style items beneath it;
		 * doFlow is true only for single insertions that need an immediate reflow.
		 */
		protected DefaultStyleComposite createStyleComposite(AbstractStyle style, CompositeTree.Item parent, int index, boolean doFlow)
		{
			CompositeTree.Item item = getCompositeTree().createItem(parent, SWT.DOUBLE_BUFFERED, index);
			Composite composite = item.getComposite();
			getFormToolkit().adapt(composite);
			StyleInfo styleInfo = DefaultStylesDesignerStyleHelper.findStyleInfo(mManager.getDefaultStyleCollection(), style);
			// Stored before the composite is built, since the composite receives mInfoProvider,
			// which reads this map.
			storeStyleInfo(style, styleInfo);
			DefaultStyleComposite styleComposite = new DefaultStyleComposite<ContentElement, AbstractStyle<ContentElement>>(composite, getFormToolkit(), mManager,style, mInfoProvider, SWT.DOUBLE_BUFFERED);
			styleComposite.setInput();
			storeStyleComposite(style, styleComposite);
			// Variants are created before child styles, so under a style item the first entries
			// are variants; structureChanged offsets child indexes by the variant count for this
			// reason.
			cresteStyleVariantsComposites(style, item);
			createChildStylesComposites(style, item);	
			if (doFlow)
				reflow(false);
			return styleComposite;
		}
		
		protected DefaultStyleComposite createStyleComposite(Style<?> style, Composite parent, int index)
		{
			// Resolves the tree item that owns the given composite, so a later insert can be
			// positioned by index among that item's children.
			CompositeTree.Item parentItem = getCompositeTree().findItem(parent);
			return createStyleComposite((AbstractStyle)style, parentItem, index, true);
		}

		protected DefaultStyleComposite createStyleComposite(Style<?> style, CompositeTree.Item parent, boolean doFlow)
		{
			return createStyleComposite(style, parent, -1, doFlow);
		}
		
		protected DefaultStyleComposite createStyleComposite(Style style, CompositeTree.Item parent, int index, boolean doFlow)
		{
			return createStyleComposite((AbstractStyle)style, parent, index, doFlow);
		}


		private <E extends ContentElement, S extends AbstractStyle<E>> void cresteStyleVariantsComposites(S style, CompositeTree.Item parent)
		{
			Iterable<AbstractStyleVariant<E, AbstractStyle<E>>> variants = style.getVariants();
			for (AbstractStyleVariant<E, AbstractStyle<E>> abstractStyleVariant : variants)
				createStyleVariantComposite(abstractStyleVariant, style, parent);
		}
		
		private <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void createStyleVariantComposite(V styleVariant, S style, CompositeTree.Item parent)
		{
			createStyleVariantComposite(styleVariant, style, parent, -1);
		}
		
		/**
		 * Variant items get no StyleInfo entry; only the composite is recorded, keyed by the
		 * variant.
		 */
		private <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void createStyleVariantComposite(V styleVariant, S style, CompositeTree.Item parent, int index)
		{
			CompositeTree.Item item = createItem(parent, index);
			DefaultStyleVariantComposite<E, S, V> styleVariantComposite = new DefaultStyleVariantComposite<E, S, V>( item.getComposite(), getFormToolkit(), mManager, styleVariant, style, mInfoProvider, SWT.DOUBLE_BUFFERED );
			styleVariantComposite.setInput(); // retrieve the input from the styleVariant
			storeStyleComposite(styleVariant, styleVariantComposite);
		}

		/*
		 * Erzeugt Composites für die direkten ChildStyles des übergebenen Styles. Es werden nur Composites für direkte Kinder des Styles erzeugt
		 */
		private void createChildStylesComposites(Style<?> style, CompositeTree.Item parentStyleComposite)
		{
			Iterator iterator = ((AbstractStyle) style).getChildElementsStyles().iterator();
			while (iterator.hasNext())
			{
				Style<?> childStyle = (Style<?>) iterator.next();
				// Wir gehen davon aus das alle Kinder eines Style content style sind
				createStyleComposite(childStyle, parentStyleComposite, false);
			}
		}
	}
	
	/**
	 * Class delivering the styleinfo for a given style. 
	 *
	 */
	public class DefaultStylesDesignerInfoProvider extends InfoProvider 
	{
		public StyleInfo getStyleInfo(Style<?> style)
		{
			// Returns null for any style not stored since the last rebuild, including variants.
			return mStyleStyleInfoMap.get(style);
		}
	}

	/*
	 * Stores the expansion state of a style subtree in this styles composite
	 */
	public void storeTreeState(IStyleElement styleElement, List<StyleTreePath> expandedTreePaths)
	{
		mExpansionStorage.addExpansion(styleElement, expandedTreePaths);
	}

	/*
	 * Gets the expansion state of a style subtree from this styles composite.
	 * Returns null if no state of the subtree is known in this composite.
	 */
	public List<StyleTreePath> getTreeState(IStyleElement styleElement)
	{
		return mExpansionStorage.getExpandedPaths(styleElement);
	}

	/**
	 * Storage class for storing and retrieving the expanded paths of style subtrees.
	 * 
	 *
	 */
	public class DefaultStylesDesignerExpansionStorage
	{
		private Map<IStyleElement, List<StyleTreePath>> mExpansions;

		public DefaultStylesDesignerExpansionStorage()
		{
			mExpansions = new HashMap<IStyleElement, List<StyleTreePath>>();
		}

		public void addExpansion(IStyleElement styleElement, List<StyleTreePath> expandedTreePaths)
		{
			mExpansions.put(styleElement, expandedTreePaths);
		}

		public List<StyleTreePath> getExpandedPaths(IStyleElement styleElement)
		{
			// Returns null when no state was ever stored for the element; a stored list is
			// returned as is, not copied.
			if (mExpansions != null)
				return mExpansions.get(styleElement);
			else
				return null;
		}

	}
	
	/**
	 * A later call for the same element replaces the earlier composite.
	 */
	private void storeStyleComposite(IStyleElement styleElement, AbstractDefaultStyleComposite styleComposite)
	{
		mStyleElementStyleCompositesMap.put(styleElement, styleComposite);
	}

	/*
	 * Selects a property object inside the corresponding property composite of the 
	 * style element.
	 */
	public void selectProperty(IStyleElement styleElement, Property property, List<Integer> path, boolean activateCellEditor, boolean autoScroll)
	{
		// Does nothing when no composite is recorded for the element.
		AbstractDefaultStyleComposite defaultStyleComposite = mStyleElementStyleCompositesMap.get(styleElement);
		if (defaultStyleComposite != null)
			defaultStyleComposite.selectPropertyObject(property, path, activateCellEditor, autoScroll);
	}

	/*
	 * Makes the corresponding composite of given style element visible.
	 */
	public void scrollToStyleComposite(IStyleElement styleElement)
	{
		AbstractDefaultStyleComposite defaultStyleComposite = mStyleElementStyleCompositesMap.get(styleElement);
		if (defaultStyleComposite != null)
			showControl(defaultStyleComposite);
	}
	
	/*
	 * Selects the corresponding additional property object inside the corresponding property composite of given style element. 
	 */
	public void selectAdditionalProperty(String additionalPropertyName, IStyleElement styleElement, boolean autoScroll)
	{
		AbstractDefaultStyleComposite defaultStyleComposite = mStyleElementStyleCompositesMap.get(styleElement);
		if (defaultStyleComposite != null)
			defaultStyleComposite.selectAdditionalPropertyObject(additionalPropertyName, autoScroll);
	}
	
	/*
	 * Performs filtering on the style composites with the given text.
	 * Resets the preview selection. A composite matches if its section title contains the text, ignoring case.
	 */
	public void doFilter(String text)
	{	
		// An empty filter restores all composites instead of matching every title against the
		// empty string.
		if (Utils.isEmpty(text))
		{
			clearFilter();
		}
		else
		{
			List<AbstractDefaultStyleComposite> passedFilter = new ArrayList<AbstractDefaultStyleComposite>();
			try
			{
				disableDrawing();
				
				// The preview is reset first so no hidden composite stays highlighted; the manager
				// listener then clears the border.
				mManager.changePreview(null); // select null section

				Collection<AbstractDefaultStyleComposite> compositeList = mStyleElementStyleCompositesMap.values();
				for (AbstractDefaultStyleComposite defaultStyleComposite : compositeList) 
				{
					// Matching is case-insensitive substring: a filter "head" matches a title
					// "Heading 1" because "heading 1" contains "head".
					String sectionTitle = defaultStyleComposite.getSectionTitle().toLowerCase();
					String filterText = text.toLowerCase();
					if(sectionTitle.contains(filterText))
					{
						passedFilter.add(defaultStyleComposite);
						defaultStyleComposite.setMatchingFilter(true);
						// Layout is false here so that the whole pass reflows only once, in the
						// finally block.
						updateCompositeVisibility(defaultStyleComposite, true, false);			
					}
					else
					{
						defaultStyleComposite.setMatchingFilter(false);
						updateCompositeVisibility(defaultStyleComposite, false, false);
					}
				}
				// expand filterd composites
				for (AbstractDefaultStyleComposite passedDefaultStyleComposite : passedFilter)
				{
					showCompositeChildren(passedDefaultStyleComposite.getParent());										
					showCompositeParents(passedDefaultStyleComposite.getParent());
				}				
				
			}
			finally
			{	
				// Reflow and enableDrawing sit in finally so the view is redrawn even if a
				// composite throws while being shown or hidden.
				reflow(true);
				enableDrawing();
			}
		}
	}
	

	/**
	 * Walks upward via the item stored under the "CompositeTree.Item" data key, stopping below the
	 * item whose composite is the tree itself; each composite on the way has its direct style
	 * composites shown.
	 */
	private void showCompositeParents(Composite composite)
	{
		Object data = composite.getData("CompositeTree.Item");
		if(data instanceof CompositeTree.Item)
		{
			CompositeTree.Item item = (CompositeTree.Item)data;
			CompositeTree.Item parent = item.getParent();
			if(parent != null && parent.getComposite() != mMainComposite)
				showCompositeParents(parent.getComposite());					
		}
		
		for(Control child : composite.getChildren())
			if(child instanceof AbstractDefaultStyleComposite)
				updateCompositeVisibility((AbstractDefaultStyleComposite) child, true, false);
	}
	
	/**
	 * Walks downward recursively through all descendant items, showing the style composite held by
	 * each item composite.
	 */
	private void showCompositeChildren(Composite parent)
	{
		Object data = parent.getData("CompositeTree.Item");
		if(data instanceof CompositeTree.Item)
		{
			CompositeTree.Item item = (CompositeTree.Item)data;
			for(CompositeTree.Item c : item.getChildren())			
				showCompositeChildren(c.getComposite());						
		}
		
		for(Control child : parent.getChildren())
		if(child instanceof AbstractDefaultStyleComposite)
			updateCompositeVisibility((AbstractDefaultStyleComposite) child, true, false);
	}

	/*
	 * Clears the filtering on the style composites
	 */
	public void clearFilter()
	{
		try
		{
			disableDrawing();
			Collection<AbstractDefaultStyleComposite> compositeList = mStyleElementStyleCompositesMap.values();
			for (AbstractDefaultStyleComposite defaultStyleComposite : compositeList)
			{
				// Clears the match marking as well as visibility, so no composite keeps a filter
				// highlight after the filter text is emptied.
				defaultStyleComposite.setMatchingFilter(false);
				updateCompositeVisibility(defaultStyleComposite, true, false);
			}
		}
		finally
		{
			reflow(true);
			enableDrawing();
		}
	}	
	
	private void updateCompositeVisibility(AbstractDefaultStyleComposite composite, boolean show, boolean layout)
	{
		// when updating the contents of the style view this method maybe is called after
		// the selected composite is disposed.
		if (composite.isDisposed())
			return;
	
		// Skips composites already in the requested state, so repeated calls do no layout or
		// redraw work.
		if (show != composite.getVisible())
		{
			try
			{
				disableDrawing();
				composite.setVisible(show);
				((GridData)composite.getLayoutData()).exclude = !show;
				if (layout)
				{
					reflow(true);
				}
			}
			finally
			{
				enableDrawing();
			}
		}
	}

	public DefaultStylesDesignerInfoProvider getInfoProvider()
	{
		return mInfoProvider;
	}

	public AbstractDefaultStyleComposite getStyleElementComposite(IStyleElement styleElement)
	{
		// A null element returns null rather than looking up a null key.
		if (styleElement != null)
			return mStyleElementStyleCompositesMap.get(styleElement);
		else
			return null;
	}


	public void structureChanged(StyleParent styleParent, IStyleElement child, UpdateType updateType, int targetIndex)
	{
		if (UpdateType.DELETE.equals(updateType))
		{
			// For DELETE, the item is removed only if its composite still exists; the map entries
			// are removed either way, so later lookups for the deleted element return null.
			AbstractDefaultStyleComposite childComposite = mStyleElementStyleCompositesMap.get(child);
			if (!childComposite.isDisposed())
			{
				CompositeTree compositeTree = getCompositeTree();
				CompositeTree.Item item = compositeTree.findItem(childComposite);
				compositeTree.removeItem(item);
			}
			mStyleElementStyleCompositesMap.remove(child);
			if (child instanceof AbstractStyle)
				mStyleStyleInfoMap.remove((AbstractStyle)child);
		}
		else if (UpdateType.ADD.equals(updateType))
		{
			DefaultStylesCompositesFactory defaultStylesCompositesFactory = (DefaultStylesCompositesFactory) createFactory();

			if (child instanceof AbstractStyle)
			{
				AbstractStyle childStyle = (AbstractStyle) child;
				Composite parentComposite = null;
				if (styleParent instanceof StyleCollection)
				{
					List<Style> childrenStyles = (List<Style>) ((StyleCollection) styleParent).getChildren();
					// At root the constants item occupies index 0, so a style at position 0 in the
					// collection goes to tree index 1, position 2 goes to index 3, and so on.
					int childStyleIndex = 1 + childrenStyles.indexOf(childStyle);
					defaultStylesCompositesFactory.createStyleComposite(childStyle, (CompositeTree.Item) null, childStyleIndex, true);
				}
				else if (styleParent instanceof AbstractStyle)
				{
					parentComposite = mStyleElementStyleCompositesMap.get((AbstractStyle) styleParent);
					if (parentComposite != null && parentComposite instanceof AbstractDefaultStyleComposite)
					{
						AbstractDefaultStyleComposite defaultStyleComposite = ((AbstractDefaultStyleComposite) parentComposite);
						try
						{
							defaultStyleComposite.setRedraw(false);
							// The parent style composite reloads its input first, so it shows the
							// new child before the child's own item is added.
							defaultStyleComposite.setInput();
						}
						finally
						{
							defaultStyleComposite.setRedraw(true);
						}

						List<Style> childElementsStyles = (List<Style>) ((AbstractStyle) styleParent).getChildElementsStyles();
						int childStyleIndex = childElementsStyles.indexOf(childStyle);

						Iterable<AbstractStyleVariant> variants = ((AbstractStyle) styleParent).getVariants();
						List<AbstractStyleVariant> styleVariantsList = new ArrayList<>();
						variants.forEach(styleVariantsList::add);
						// Variant items precede child-style items under a style item, so the child
						// index is shifted by the variant count: with 2 variants, a child at
						// position 1 goes to item index 3.
						childStyleIndex += styleVariantsList.size();

						// This overload looks up the parent item from its composite and reflows
						// immediately.
						defaultStylesCompositesFactory.createStyleComposite(childStyle, parentComposite, childStyleIndex);
					}
				}
			}
			else if (child instanceof AbstractStyleVariant && styleParent instanceof AbstractStyle)
			{
				AbstractStyleVariant abstractStyleVariant = (AbstractStyleVariant) child;
				DefaultStyleComposite defaultStyleComposite = (DefaultStyleComposite) mStyleElementStyleCompositesMap.get((AbstractStyle) styleParent);
				if (defaultStyleComposite != null)
				{
					try
					{
						defaultStyleComposite.setRedraw(false);
						defaultStyleComposite.setInput();
					}
					finally
					{
						defaultStyleComposite.setRedraw(true);
					}

					Iterable<AbstractStyleVariant> variants = ((AbstractStyle) styleParent).getVariants();
					List<AbstractStyleVariant> styleVariantsList = new ArrayList<>();
					variants.forEach(styleVariantsList::add);
					// Variants come first under a style item, so the variant's position in the
					// variant list is also its item index.
					int styleVariantIndex = styleVariantsList.indexOf(abstractStyleVariant);

					CompositeTree compositeTree = getCompositeTree();
					CompositeTree.Item item = compositeTree.findItem(defaultStyleComposite);

					defaultStylesCompositesFactory.createStyleVariantComposite(abstractStyleVariant, (AbstractStyle) styleParent, item, styleVariantIndex);

				}

			}
		}
		else if (UpdateType.MOVE.equals(updateType))
		{
			AbstractDefaultStyleComposite childComposite = mStyleElementStyleCompositesMap.get(child);
			if (!childComposite.isDisposed())
			{
				CompositeTree compositeTree = getCompositeTree();
				CompositeTree.Item item = compositeTree.findItem(childComposite);
				// As with ADD, the target index is shifted by the variant count the manager
				// reports for the parent, so the moved item lands after the variant items.
				int variantsSize = mManager.getVariantsSize(styleParent);
				item.moveToParentIndex(targetIndex+variantsSize);
			}
		}
	}

	
	public void propertyChanged(AbstractStyle style)
	{
		if(style != null)
		{
			// The changed style is reported directly before refreshing; checkLoopReference then
			// re-checks the whole collection and updates markers.
			if (AbstractStyle.isLoopReference(style))
				LoopReferenceException.globalHandler(new LoopReferenceException("Style " + style.getName() + " has loop in style tree"));
			refreshComposite(style);
			checkLoopReference();
		}
	}
	
	public void propertyChanged(AbstractStyleVariant styleVariant)
	{
		if(styleVariant != null)
			refreshComposite(styleVariant);
	}

	private void refreshComposite(IStyleElement styleElement)
	{		
		AbstractDefaultStyleComposite defaultStyleComposite = mStyleElementStyleCompositesMap.get(styleElement);
		if (defaultStyleComposite != null && !defaultStyleComposite.isDisposed())
		{
			try
			{
				// Redraw is switched off around setInput so the composite repaints once after all
				// its inputs are reset.
				defaultStyleComposite.setRedraw(false);
				defaultStyleComposite.setInput();
			}
			finally
			{
				defaultStyleComposite.setRedraw(true);
			}
		}
	}

	public void checkLoopReference()
	{
		if (mManager.getDefaultStyleCollection() != null)
		{
			DefaultStylesDesignerExceptionHandler loopReferenceExceptionHandler = mManager.getLoopReferenceExceptionHandler();

			try
			{
				// The designer's handler is pushed for the duration of the checks, so exception
				// handling looked up through the ContextRegistry goes to it; the pop in finally
				// keeps the stack balanced even if a check throws.
				ContextRegistry.getInstance().push(ContextExceptionHandler.class, loopReferenceExceptionHandler);

				List<Style<?>> list = new ArrayList<Style<?>>();
				// Flattens the whole style tree depth-first, so nested child styles are checked
				// too, not only root styles.
				getList(mManager.getDefaultStyleCollection().getChildren(), list);

				loopReferenceExceptionHandler.init(mManager.getCurrentFile());

				for (Style<?> style : list)
					if (AbstractStyle.isLoopReference(style))
						LoopReferenceException.globalHandler(new LoopReferenceException(Messages.format("DefaultStylesDesigner.LoopReferenceException", style.getName())));

			}
			finally
			{
				ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
				// Markers are updated after the pop, whether or not any loop was reported, so old
				// markers are refreshed as well.
				loopReferenceExceptionHandler.updateErrorMarkers();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void getList(Iterable<Style> children, List<Style<?>> result)
	{
		// Adds each style before its children (pre-order): for root A with child B and root C the
		// list becomes A, B, C.
		for (Style<?> style : children)
		{
			result.add(style);
			if (style instanceof AbstractStyle)
			{
				if (((AbstractStyle) style).getChildElementsStyles() != null)
					getList(((AbstractStyle) style).getChildElementsStyles(), result);
			}
		}

	}

	public Map<IStyleElement, AbstractDefaultStyleComposite> getStyleElementStyleCompositesMap()
	{
		// Returns the live map itself, so callers see later additions and removals.
		return mStyleElementStyleCompositesMap;
	}

	protected CompositeTree.Item createItem(CompositeTree.Item parent)
	{
		CompositeTree compositeTree = getCompositeTree();
		CompositeTree.Item item = compositeTree.createItem(parent, SWT.DOUBLE_BUFFERED);
		return item;
	}
	
	protected CompositeTree.Item createItem(CompositeTree.Item parent, int index)
	{
		CompositeTree compositeTree = getCompositeTree();
		CompositeTree.Item item = compositeTree.createItem(parent, SWT.DOUBLE_BUFFERED, index);
		return item;
	}
	
	/*
	 * For a DefaultStyleComposite within a CompositeTree.Item, scrolls so that the item
	 * down to its last child becomes visible.
	 */  
	@Override
	public void showControl(Control control)
	{
		// Non-style controls, including variant composites, use the inherited scrolling; style
		// composites scroll to show their whole subtree.
		if(!(control instanceof DefaultStyleComposite))
		{
			super.showControl(control);
			return;
		}
		
		CompositeTree.Item item = getCompositeTree().findItem(control);
		
		Composite itemComposite = item.getComposite();
		Composite lastItemComposite = item.getLastChild().getComposite();
		checkWidget();
		if (itemComposite == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
		if (itemComposite.isDisposed()) SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		Rectangle itemRect = getDisplay().map(itemComposite.getParent(), this, itemComposite.getBounds());
		Rectangle lastItemRect = getDisplay().map(lastItemComposite.getParent(), this, lastItemComposite.getBounds());
		// The height is stretched from the item's top to the bottom of its last child: with the
		// item at y 300 and the last child at y 500 with height 40, the height becomes 240.
		itemRect.height = lastItemRect.y - itemRect.y + lastItemRect.height;
		Rectangle area = getClientArea();
		Point origin = getOrigin();
		if (itemRect.x < 0) {
			origin.x = Math.max(0, origin.x + itemRect.x);
		} else {
			if (area.width < itemRect.x + itemRect.width) {
				origin.x = Math.max(0, origin.x + (itemRect.x + Math.min(itemRect.width, area.width) - area.width));
			}
		}
		if (itemRect.y < 0) {
			origin.y = Math.max(0, origin.y + itemRect.y);
		} else {
			if (area.height < itemRect.y + itemRect.height) {
				// Scrolls just enough to bring the bottom into view, but never hides the top: with
				// client height 400, y 300 and height 240, the origin moves down by 300 + 240 -
				// 400 = 140; a subtree taller than 400 is aligned at its top instead.
				origin.y = Math.max(0, origin.y + (itemRect.y + Math.min(itemRect.height, area.height) - area.height));
			}
		}
		setOrigin(origin);

	}

	public void refreshConstants()
	{
		// The constants composite is refreshed first, then every live style and variant composite,
		// since their displays can depend on constant values.
		mConstantsComposite.refreshConstants();
		
		Collection<AbstractDefaultStyleComposite> compositeList = mStyleElementStyleCompositesMap.values();
		for (AbstractDefaultStyleComposite defaultStyleComposite : compositeList)
		{
			if (defaultStyleComposite != null && !defaultStyleComposite.isDisposed())
				defaultStyleComposite.refresh();
		}
	}
	
	private void highlightComposite(Composite styleElementComposite, CompositeTree compositeTree)
	{
		CompositeTree.Item item  = compositeTree.findItem(styleElementComposite);
		// Stays null when the composite is not an AbstractStyleComposite, in which case the border
		// color is set to null.
		Color sectionTextColor = null;
		if(styleElementComposite instanceof AbstractStyleComposite)
			sectionTextColor = ((AbstractStyleComposite)styleElementComposite).getSectionTextColor();
		compositeTree.setBorderedItem(item);
		compositeTree.setBorderColor(sectionTextColor);
	}
	
	public void highlightConstantsComposite()
	{
		// The flag is set before the manager is told, so the manager listener can clear it and the
		// border on the next preview change.
		mConstantsSelected = true;
		highlightComposite(mConstantsComposite, getCompositeTree());
		mManager.constantsSelected();
	}

	public boolean isConstantsSelected()
	{
		return mConstantsSelected;
	}

}
