package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;
import java.util.Stack;

/**
 * DOM visitor which creates a builder tree
 * of an {@link Element}.
 */
public class ElementBuilderVisitor extends DOMVisitorAdapter
{
	/**
	 * The builder stack.
	 */
	protected Stack<BuilderOperation.BuilderTree> mBuilderStack;

	/**
	 * Controls whether {@link Part}s should be built.
	 */
	private boolean mSkipParts;

	/**
	 * When true, only the top element and first children are built, and span items only at the top
	 * level. Spans get one empty text, paragraph translations are cleared and images are passed
	 * over.
	 */
	private boolean mEmptyContent;

	/**
	 * When true, every builder's id is set to null after its properties are copied.
	 */
	private boolean mClearId;

	/**
	 * Tracks whether the latest builder has been added to the builder tree.
	 */
	protected boolean mBuilderAdded = false;

	/**
	 * Index of the dynamic part to keep, or -1 to keep all parts.
	 */
	private int mDynamicPartIndex = -1;

	/**
	 * Nesting depth of {@link PartRef}s with a dynamic reference.
	 */
	private int mDynamicPartRefCount;

	/**
	 * Constructs a new instance which does not visit part instances.
	 */
	public ElementBuilderVisitor()
	{
		super(false, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param visitPartInstances
	 *            Whether part instances shall be visited
	 */
	protected ElementBuilderVisitor(boolean visitPartInstances)
	{
		super(visitPartInstances, null);
	}


	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @return A builder tree representing the given element
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 */
	public BuilderOperation.BuilderTree getBuilderTree(Element element) throws DOMVisitorException
	{
		return getBuilderTree(element, -1);
	}

	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @param dynamicPartIndex
	 *            If specified, all parts will be resolved except the dynamic part with the given item index
	 * @return A builder tree representing the given element
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 */
	public BuilderOperation.BuilderTree getBuilderTree(Element element, int dynamicPartIndex) throws DOMVisitorException
	{
		return getBuilderTree(element, false, false, false, dynamicPartIndex);
	}

	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @param skipParts
	 *            Controls whether built-in {@link Part}s should be built.
	 * @param empty
	 *            Whether to built empty text elements
	 * @return A builder tree representing the given element
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 */
	public BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty) throws DOMVisitorException
	{
		return getBuilderTree(element, skipParts, empty, false, -1);
	}

	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @param skipParts
	 *            Controls whether built-in {@link Part}s should be built.
	 * @param empty
	 *            Whether to built empty text elements
	 * @param clearId
	 *            Controls whether the element ID shall be removed from builders
	 * @return A builder tree representing the given element
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 */
	public BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty, boolean clearId)
		throws DOMVisitorException
	{
		return getBuilderTree(element, skipParts, empty, clearId, -1);
	}

	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @param skipParts
	 *            Controls whether built-in {@link Part}s should be built.
	 * @param empty
	 *            Whether to built empty text elements
	 * @param clearId Omit ids for builders
	 * @param dynamicPartIndex
	 *            Keep dynamic part <em>dynamicPartIndex</em> in tree
	 * @return A builder tree representing the given element
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 */
	private BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty, boolean clearId, int dynamicPartIndex) throws DOMVisitorException
	{
		// Each call starts a fresh stack. The root pushed first stays at index 0 because the end
		// handlers never pop the last entry.
		mBuilderStack = new Stack<BuilderOperation.BuilderTree>();
		mSkipParts = skipParts;
		mEmptyContent = empty;
		mClearId = clearId;
		mDynamicPartIndex = dynamicPartIndex;
		element.accept(this, null);
		// If the visit pushed nothing, Stack.get(0) throws ArrayIndexOutOfBoundsException.
		return mBuilderStack.get(0);
	}

	/**
	 * Initializes the visitor.
	 * 
	 * @param element
	 *            Top level element to create the builder chain for
	 * @param skipParts
	 *            Controls whether built-in {@link Part}s should be built
	 * @param empty
	 *            Whether to create empty builders for non-leaf elements
	 * @param builderStack
	 *            A stack instance to use for creating builder instances
	 * @throws DOMVisitorException
	 *             if visitor encountered illegal element
	 * @see {@link BuilderOperation.BuilderTree}
	 */
	public void getBuilderTree(Element element, boolean skipParts, boolean empty, Stack<BuilderOperation.BuilderTree> builderStack)
		throws DOMVisitorException
	{
		// The caller owns this stack. If it is not empty, the element's builder becomes a child of
		// the tree currently on top.
		mBuilderStack = builderStack;
		mSkipParts = skipParts;
		mEmptyContent = empty;
		mClearId = false;
		mDynamicPartIndex = -1;
		element.accept(this, null);
	}

	@Override
	protected PartRef.VisitorSupport createPartRefVisitorSupport()
	{
		return new PartRef.VisitorSupport(true);
	}

	/**
	 * Creates the element builder instance. Note that internal builder stack is pushed iff true is returned.
	 * 
	 * @param element
	 *            AbstractElement to be processed
	 * @return Whether builder element was added
	 */
	protected boolean abstractElementStart(AbstractElement element)
	{
		// Counted before any skip check so that abstractElementEnd, which is still called for
		// skipped elements, decrements it evenly.
		if(isDynamicPartRef(element))
			mDynamicPartRefCount++;
		BuilderOperation.BuilderTree tree;
		// An empty stack means this is the top element. It is built without a parent and is never
		// filtered.
		if(mBuilderStack.isEmpty())
		{
			AbstractElement.Builder builder = element.getBuilder(null);
			copyElementProperties(element, builder);
			tree = new BuilderOperation.ElementBuilderTree<AbstractElement>(builder);
		}
		else
		{
			@SuppressWarnings("unchecked")
			BuilderOperation.BuilderTree<AbstractElement> parent = (BuilderOperation.BuilderTree<AbstractElement>)mBuilderStack.peek();
			// The flag tells the matching end call not to pop, since nothing was pushed. Skipped
			// elements return SKIP_CHILDREN, so no child can overwrite the flag before that end
			// call.
			if((!shouldBuild(element)) || !shouldBuildDynamicPart(element))
			{
				mBuilderAdded = false;
				return false;
			}
			// The child builder is created against the parent's built instance so it belongs to
			// the new tree.
			AbstractElement.Builder builder = element.getBuilder((Element)parent.getBuilder().getBuiltInstance());
			copyElementProperties(element, builder);
			tree = new BuilderOperation.ElementBuilderTree<AbstractElement>(builder);
			parent.addChild(tree);
		}
		mBuilderStack.push(tree);
		mBuilderAdded = true;
		return true;
	}

	/**
	 * Filters only a Part that sits directly under the outermost dynamic PartRef (count of 1). For
	 * example, with index 2 only the Part at child index 2 of that PartRef is kept. Parts under
	 * nested dynamic refs are always kept.
	 */
	private boolean shouldBuildDynamicPart(AbstractElement element)
	{
		if(mDynamicPartIndex == -1 || mDynamicPartRefCount > 1)
			return true;
		if(!(element instanceof Part))
			return true;
		if(!(element.getParent() instanceof PartRef))
			return true;
		PartRef parentPartRef = (PartRef)element.getParent();
		if(!parentPartRef.hasDynamicReference())
			return true;
		if(mDynamicPartIndex == parentPartRef.getChildElementIndex(element))
			return true;
		return false;
	}

	private boolean isDynamicPartRef(AbstractElement element)
	{
		if(!(element instanceof PartRef))
			return false;
		PartRef parentPartRef = (PartRef)element;
		return parentPartRef.hasDynamicReference();
	}


	protected void copyElementProperties(AbstractElement element, AbstractElement.Builder builder)
	{
		if((builder instanceof Span.Builder) && element instanceof Span)
			((Span.Builder)builder).setElement((Span)element, true);
		else
			builder.setElement(element);
		// When parts are skipped and at least one enclosing part, including this one, has a
		// non-empty data definition, dynamic style references are dropped.
		if(mSkipParts && mPartsWithData > 0 && builder instanceof ContentElement.Builder)
			((ContentElement.Builder<?>)builder).clearDynamicStyleReferences();
		if(mClearId)
			builder.setId(null);
	}


	/**
	 * Creates the span item builder instance. Note that internal builder stack is pushed iff true is returned.
	 * 
	 * @param spanItem
	 *            AbstractSpanItem to be processed
	 * @return Whether builder item was added
	 */
	protected boolean spanItemStart(AbstractSpanItem spanItem)
	{
		BuilderOperation.BuilderTree tree;
		if(mBuilderStack.isEmpty())
		{
			// The root item is built without a parent and is never filtered.
			Span.SpanItemBuilder builder = spanItem.getBulder(null).copyFrom(spanItem);
			tree = new BuilderOperation.SpanItemBuilderTree<Element>(builder);
		}
		else
		{
			@SuppressWarnings("unchecked")
			BuilderOperation.BuilderTree<AbstractElement> parent = (BuilderOperation.BuilderTree<AbstractElement>)mBuilderStack.peek();
			if(!shouldBuildSpanItem(spanItem))
			{
				mBuilderAdded = false;
				return false;
			}
			Span.SpanItemBuilder builder = spanItem.getBulder(null);
			// Markers take the two-argument copy; all other items use the plain copy.
			if(builder instanceof Marker.Builder && spanItem instanceof Marker)
				((Marker.Builder)builder).copyFrom((Marker)spanItem, true);
			else
				builder.copyFrom(spanItem);
			tree = new BuilderOperation.SpanItemBuilderTree<Element>(builder);
			parent.addChild(tree);
		}
		mBuilderStack.push(tree);
		mBuilderAdded = true;
		return true;
	}

	protected void spanItemEnd(AbstractSpanItem spanItem)
	{
		// The root is never popped. After a skipped item the flag is reset to true so the
		// enclosing end pops normally.
		if(mBuilderStack.size() > 1)
			if(mBuilderAdded)
				mBuilderStack.pop();
			else
				mBuilderAdded = true;
	}

	/**
	 * Decides whether to build the given {@link AbstractElement} as builder or not. With empty content only the first
	 * child and the top level are built; subclasses may override to skip the element instance.
	 * 
	 * @param element
	 *            {@link AbstractElement} to be built
	 * @return Whether to include {@link AbstractElement} in built tree
	 */
	protected boolean shouldBuild(AbstractElement element)
	{
		// With empty content, children of the root (stack size 1) are all built. Deeper down, only
		// elements at index 0 are built, so siblings and their subtrees are dropped.
		return !mEmptyContent || element.getIndex() == 0 || mBuilderStack.size() <= 1;
	}

	/**
	 * Decides whether to build the given {@link AbstractSpanItem} as builder or not. With empty content only items at
	 * the top level are built; subclasses may override to skip the item instance.
	 * 
	 * @param spanItem
	 *            {@link AbstractSpanItem} to be built
	 * @return Whether to include {@link AbstractSpanItem} in built tree
	 */
	protected boolean shouldBuildSpanItem(AbstractSpanItem spanItem)
	{
		// With empty content, items are built only directly under the root.
		return !mEmptyContent || mBuilderStack.size() <= 1;
	}

	protected void abstractElementEnd(AbstractElement element)
	{
		// Same pop rule as spanItemEnd. The dynamic ref count is decremented even when the element
		// was skipped, mirroring abstractElementStart.
		if(mBuilderStack.size() > 1)
			if(mBuilderAdded)
				mBuilderStack.pop();
			else
				mBuilderAdded = true;
		if(isDynamicPartRef(element))
			mDynamicPartRefCount--;
	}

	/**
	 * Returns the builder currently on the stack.
	 * 
	 * @return current element builder, may be null
	 */
	protected AbstractElement.Builder getCurrentBuilder()
	{
		// Throws EmptyStackException if called while nothing is on the stack.
		return (AbstractElement.Builder)mBuilderStack.peek().getBuilder();
	}

	@Override
	protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
	{
		if(!abstractElementStart(element))
			return DOMVisitorResult.SKIP_CHILDREN;
		return super.contentElementStart(visitor, element, userData);
	}

	@Override
	protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		abstractElementEnd(element);
		return super.contentElementEnd(visitor, element, currentResult);
	}

	@Override
	public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
	{
		// The super call runs first so the span's builder is on top before it is replaced with
		// empty content.
		DOMVisitorResult result = super.visitSpanStart(element, userData);
		if(result != DOMVisitorResult.SKIP_CHILDREN && this.mEmptyContent)
		{
			// The span keeps a single empty text, and its own items are skipped so they are never
			// added.
			buildEmptySpan();
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		else
			return result;
	}

	protected void buildEmptySpan()
	{
		Span.Builder builder = (Span.Builder)mBuilderStack.peek().getBuilder();
		DefaultItemList<SpanItem> itemList = new DefaultItemList<SpanItem>();
		// The text is built against the span builder's instance so it belongs to the new span.
		itemList.add(Text.builder((SpanItemParent)builder.getBuiltInstance()).setText("").build());
		builder.setItems(itemList);
	}

	@Override
	public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
	{
		DOMVisitorResult result = super.visitParStart(element, userData);
		if(result != DOMVisitorResult.SKIP_CHILDREN && this.mEmptyContent)
		{
			Par.Builder builder = (Par.Builder)mBuilderStack.peek().getBuilder();
			builder.setTranslations(null);
		}
		return result;
	}


	@Override
	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
	{
		// In empty mode images bypass the superclass handling entirely.
		return this.mEmptyContent ? DOMVisitorResult.CONTINUE : super.visitImageStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return this.mEmptyContent ? DOMVisitorResult.CONTINUE : super.visitImageEnd(element, currentResult);
	}

	/**
	 * Number of enclosing parts, part refs and selectors with a non-empty data definition. It is
	 * tracked even when parts are skipped.
	 */
	private int mPartsWithData;

	/**
	 * Creates a builder for the given part instance unless parts are skipped. The element's properties
	 * are copied into the builder immediately.
	 */
	@Override
	protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
	{
		// Counted before the builder is created so copyElementProperties already sees this part.
		abstractPartStart(element);
		// When parts are skipped no builder is pushed, and the part's children attach to the
		// enclosing builder.
		if(!mSkipParts && !abstractElementStart(element))
			return DOMVisitorResult.SKIP_CHILDREN;
		return super.partStart(visitor, element, userData);
	}


	@Override
	protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// Mirrors partStart: the count is always decremented, and the pop happens only when a
		// builder could have been pushed.
		abstractPartEnd(element);
		if(!mSkipParts)
			abstractElementEnd(element);
		return super.partEnd(visitor, element, currentResult);
	}

	protected void abstractPartStart(AbstractPart element)
	{
		// Start and end must test the same condition, or the count drifts.
		if(!element.getDataDefinition().isEmpty())
			mPartsWithData++;
	}

	protected void abstractPartEnd(AbstractPart element)
	{
		if(!element.getDataDefinition().isEmpty())
			mPartsWithData--;
	}

	@Override
	protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException
	{
		abstractPartStart(element);
		if(!mSkipParts && !abstractElementStart(element))
			return DOMVisitorResult.SKIP_CHILDREN;
		return super.partRefStart(visitor, element, userData);
	}

	@Override
	protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		abstractPartEnd(element);
		if(!mSkipParts)
			abstractElementEnd(element);
		return super.partRefEnd(visitor, element, currentResult);
	}

	@Override
	protected DOMVisitorResult visitExtensionDefStart(ExtensionDef element, Map userData)
	{
		if(!abstractElementStart(element))
			return DOMVisitorResult.SKIP_CHILDREN;
		return super.visitExtensionDefStart(element, userData);
	}

	@Override
	protected DOMVisitorResult visitExtensionDefEnd(ExtensionDef element, DOMVisitorResult currentResult)
	{
		abstractElementEnd(element);
		return super.visitExtensionDefEnd(element, currentResult);
	}

	@Override
	protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException
	{
		abstractPartStart(element);
		if(!mSkipParts && !abstractElementStart(element))
			return DOMVisitorResult.SKIP_CHILDREN;
		return super.partSelectorStart(visitor, element, userData);
	}

	@Override
	protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor, PartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		abstractPartEnd(element);
		if(!mSkipParts)
			abstractElementEnd(element);
		return super.partSelectorEnd(visitor, element, currentResult);
	}

	@Override
	public DOMVisitorResult visitSpanItemStart(SpanItem item, Map userData) throws DOMVisitorException
	{
		// Throws ClassCastException for items that are not AbstractSpanItem.
		if(!spanItemStart((AbstractSpanItem)item))
			return DOMVisitorResult.SKIP_CHILDREN;
		else
			return super.visitSpanItemStart(item, userData);
	}

	@Override
	public DOMVisitorResult visitSpanItemEnd(SpanItem item, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		spanItemEnd((AbstractSpanItem)item);
		return super.visitSpanItemEnd(item, currentResult);
	}

	@Override
	public boolean visitTableColumns()
	{
		// Table columns are visited so they are copied into the builder tree.
		return true;
	}


}
