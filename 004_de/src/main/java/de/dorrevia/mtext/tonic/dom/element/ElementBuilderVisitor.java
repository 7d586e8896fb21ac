/*
 * Mirrors an element tree as a tree of builders by walking it with the DOM visitor. Each start
 * callback for an element or span item creates a builder, links it under the builder at the top of
 * a shared stack and pushes it. The matching end callback pops it again. Every builder-tree entry
 * point resets the flags and runs the visit; the non-void ones return stack entry 0, the root
 * builder tree. Options produce an empty copy, skip part wrappers, clear ids, or keep a single
 * child of a dynamic part reference. Start and end callbacks must pair up, because the stack and
 * the counters are changed symmetrically.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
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

public class ElementBuilderVisitor extends DOMVisitorAdapter {
    /**
     * Builder trees from the root down to the element being visited. Entry 0 is the root and the
     * end callbacks never pop it.
     */
    protected Stack<BuilderOperation.BuilderTree> mBuilderStack;
    /**
     * When set, parts, part references and part selectors get no builder of their own, so their
     * children attach to the nearest enclosing builder.
     */
    private boolean mSkipParts;
    /**
     * Empty mode: below the root's direct children only first children are built, span items are
     * dropped and spans get one empty text item.
     */
    private boolean mEmptyContent;
    private boolean mClearId;
    /**
     * Number of currently open parts whose data definition is not empty.
     */
    private int mPartsWithData;
    /**
     * Records whether the last start callback pushed a builder, so the matching end callback knows
     * whether to pop.
     */
    protected boolean mBuilderAdded = false;
    /**
     * Child index to keep under a dynamic part reference, or -1 to keep every child.
     */
    private int mDynamicPartIndex = -1;

    /**
     * Nesting depth of the dynamic part references being visited.
     */
    private int mDynamicPartRefCount;

    public ElementBuilderVisitor() {
        super(false, null);
    }

    protected ElementBuilderVisitor(boolean visitPartInstances) {
        super(visitPartInstances, null);
    }


    public BuilderOperation.BuilderTree getBuilderTree(Element element) throws DOMVisitorException {
        return getBuilderTree(element, -1);
    }

    public BuilderOperation.BuilderTree getBuilderTree(Element element, int dynamicPartIndex) throws DOMVisitorException {
        return getBuilderTree(element, false, false, false, dynamicPartIndex);
    }

    public BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty) throws DOMVisitorException {
        return getBuilderTree(element, skipParts, empty, false, -1);
    }

    public BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty, boolean clearId) throws DOMVisitorException {
        return getBuilderTree(element, skipParts, empty, clearId, -1);
    }

    /**
     * The stack is replaced on every call, so nothing from an earlier run leaks into the result.
     * Entry 0 is the tree pushed by the first start callback, that is, the root element's builder.
     */
    private BuilderOperation.BuilderTree getBuilderTree(Element element, boolean skipParts, boolean empty, boolean clearId, int dynamicPartIndex) throws DOMVisitorException {
        mBuilderStack = new Stack<>();
        mSkipParts = skipParts;
        mEmptyContent = empty;
        mClearId = clearId;
        mDynamicPartIndex = dynamicPartIndex;
        element.accept(this, null);
        return mBuilderStack.get(0);
    }

    /**
     * Uses the caller's stack instead of a fresh one. If that stack already has entries, the
     * element's builder becomes a child of its top instead of a new root. Nothing is returned; the
     * caller reads the stack.
     */
    public void getBuilderTree(Element element, boolean skipParts, boolean empty, Stack<BuilderOperation.BuilderTree> builderStack) throws DOMVisitorException {
        mBuilderStack = builderStack;
        mSkipParts = skipParts;
        mEmptyContent = empty;
        mClearId = false;
        mDynamicPartIndex = -1;
        element.accept(this, null);
    }

    @Override
    protected PartRef.VisitorSupport createPartRefVisitorSupport() {
        return new PartRef.VisitorSupport(true);
    }

    /**
     * Returns false without pushing when the element is filtered out. Setting mBuilderAdded to
     * false stops the end callback from popping the parent's builder.
     */
    protected boolean abstractElementStart(AbstractElement element) {
        // The counter rises before any filtering, and abstractElementEnd lowers it
        // unconditionally, so the two stay balanced even for skipped elements.
        if (isDynamicPartRef(element)) {
            mDynamicPartRefCount++;
        }
        BuilderOperation.ElementBuilderTree newBuilderTree;
        if(mBuilderStack.isEmpty()) {
            // The root builder gets no parent element.
            AbstractElement.Builder builder = element.getBuilder(null);

            copyElementProperties(element, builder);
            newBuilderTree = new BuilderOperation.ElementBuilderTree<>(builder);
        } else {
            BuilderOperation.BuilderTree<AbstractElement> parent = mBuilderStack.peek();

            if(this.shouldBuild(element) && shouldBuildDynamicPart(element)) {
                // The child builder is given the parent builder's built instance as its parent
                // element.
                AbstractElement.Builder builder = element.getBuilder((Element) parent.getBuilder().getBuiltInstance());

                copyElementProperties(element, builder);

                newBuilderTree = new BuilderOperation.ElementBuilderTree<>(builder);
                parent.addChild(newBuilderTree);
            } else {
                mBuilderAdded = false;
                return false;
            }
        }
        mBuilderStack.push(newBuilderTree);
        mBuilderAdded = true;
        return true;
    }

    /**
     * Filters only a Part whose direct parent is a PartRef with a dynamic reference, and only
     * while no outer dynamic reference is open. Example: with index 1 and a dynamic reference
     * holding three parts, only the part at child index 1 is built and the other two are skipped
     * with their subtrees.
     */
    private boolean shouldBuildDynamicPart(AbstractElement element) {
        // While visiting the Part, its own dynamic parent already counts 1. A count above 1
        // therefore means an outer dynamic reference encloses it, and then every part is kept.
        if (mDynamicPartIndex == -1 || mDynamicPartRefCount > 1) {
            return true;
        }
        if (!(element instanceof Part)) {
            return true;
        }
        if (!(element.getParent() instanceof PartRef)) {
            return true;
        }

        PartRef parentPartRef = (PartRef)element.getParent();
        if(!parentPartRef.hasDynamicReference()) {
            return true;
        }
        if (mDynamicPartIndex == parentPartRef.getChildElementIndex(element)) {
            return true;
        }

        return false;
    }

    private boolean isDynamicPartRef(AbstractElement element) {
        if (!(element instanceof PartRef)) {
            return false;
        }
        PartRef parentPartRef = (PartRef)element;
        return parentPartRef.hasDynamicReference();
    }


    /**
     * Copies the element's state into the builder. Spans use the two-argument setElement with
     * true; every other builder uses the single-argument form.
     */
    protected void copyElementProperties(AbstractElement element, AbstractElement.Builder builder) {
        if (builder instanceof Span.Builder && element instanceof Span) {
            ((Span.Builder) builder).setElement((Span) element, true);
        } else {
            builder.setElement(element);
        }

        // Dynamic style references are cleared only when parts are being skipped and at least one
        // enclosing part has a data definition.
        if (mSkipParts && mPartsWithData > 0 && (builder instanceof ContentElement.Builder)) {
            ((ContentElement.Builder)builder).clearDynamicStyleReferences();
        }

        if (mClearId) {
            builder.setId(null);
        }
    }

    /**
     * Follows the same scheme as abstractElementStart but for span items. A root item is copied
     * straight away; otherwise the item is built only if allowed and is linked under the current
     * top.
     */
    protected boolean spanItemStart(AbstractSpanItem spanItem) {
        BuilderOperation.SpanItemBuilderTree newBuilderTree;
        if(mBuilderStack.isEmpty()) {
            Span.SpanItemBuilder builder = spanItem.getBulder(null).copyFrom(spanItem);
            newBuilderTree = new BuilderOperation.SpanItemBuilderTree<>(builder);
        } else {
            BuilderOperation.BuilderTree<AbstractElement> parent = mBuilderStack.peek();

            if (shouldBuildSpanItem(spanItem)) {
                Span.SpanItemBuilder builder = spanItem.getBulder(null);

                // Markers are copied through the two-argument copyFrom with true; other items use
                // the plain copy.
                if ((builder instanceof Marker.Builder) && spanItem instanceof Marker) {
                    ((Marker.Builder) builder).copyFrom((Marker)spanItem, true);
                } else {
                    builder.copyFrom(spanItem);
                }
                newBuilderTree = new BuilderOperation.SpanItemBuilderTree<>(builder);
                parent.addChild(newBuilderTree);
            } else {
                mBuilderAdded = false;
                return false;
            }
        }
        mBuilderStack.push(newBuilderTree);
        mBuilderAdded = true;
        return true;
    }

    /**
     * A refused item returned SKIP_CHILDREN, so no nested callback ran before this end. Resetting
     * the flag to true makes the parent's later end callback pop normally.
     */
    protected void spanItemEnd(AbstractSpanItem spanItem) {
        if(mBuilderStack.size() > 1) { // never pop the root span builder
            if(mBuilderAdded) {
                mBuilderStack.pop();
            } else {
                mBuilderAdded = true;
            }
        }
    }

    /**
     * In empty mode only index-0 elements are built once the stack holds more than the root.
     * Example: children of the root are all built whatever their index, but of a child's own
     * children only the one at index 0 is kept.
     */
    protected boolean shouldBuild(AbstractElement element) {
        if(mEmptyContent && element.getIndex() != 0 && mBuilderStack.size() > 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * In empty mode span items are built only directly under the root or as the root.
     */
    protected boolean shouldBuildSpanItem(AbstractSpanItem element) {
        return !mEmptyContent || mBuilderStack.size() <= 1;
    }


    /**
     * Same pop rule as spanItemEnd, then the dynamic reference depth is lowered to undo the
     * increment from abstractElementStart.
     */
    protected void abstractElementEnd(AbstractElement element) {
        if(mBuilderStack.size() > 1) { // never pop the root builder
            if(mBuilderAdded) {
                mBuilderStack.pop();
            } else {
                mBuilderAdded = true;
            }
        }

        if (isDynamicPartRef(element)) {
            mDynamicPartRefCount--;
        }
    }

    protected AbstractElement.Builder getCurrentBuilder() {
        // Requires a non-empty stack; the top is the builder of the element currently visited.
        return (AbstractElement.Builder) mBuilderStack.peek().getBuilder();
    }

    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException {
        if (!abstractElementStart(element)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.contentElementStart(visitor, element, userData);
    }

    @Override
    protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException {
        abstractElementEnd(element);
        return super.contentElementEnd(visitor, element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        // The base start call is expected to have pushed the span's builder. In empty mode
        // buildEmptySpan reads that builder from the top of the stack, and the real items are
        // skipped.
        DOMVisitorResult result = super.visitSpanStart(element, userData);
        if (result != DOMVisitorResult.SKIP_CHILDREN && mEmptyContent) {
            buildEmptySpan();
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return result;
    }

    protected void buildEmptySpan() {
        final Span.Builder builder = (Span.Builder)mBuilderStack.peek().getBuilder();
        DefaultItemList<SpanItem> itemList = new DefaultItemList<>();
        // The empty Text is built with the span's built instance as its parent.
        itemList.add(Text.builder(builder.getBuiltInstance()).setText("").build());
        builder.setItems(itemList);
    }

    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        DOMVisitorResult result = super.visitParStart(element, userData);
        if (result != DOMVisitorResult.SKIP_CHILDREN && mEmptyContent) {
            // In empty mode the paragraph's builder keeps no translations.
            final Par.Builder builder = (Par.Builder)mBuilderStack.peek().getBuilder();
            builder.setTranslations(null);
        }

        return result;
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        // In empty mode both image callbacks bypass the base class, so no builder is pushed or
        // popped and the stack stays balanced.
        return mEmptyContent ? DOMVisitorResult.CONTINUE : super.visitImageStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mEmptyContent ? DOMVisitorResult.CONTINUE : super.visitImageEnd(element, currentResult);
    }

    @Override
    protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {
        // The data-part count is updated even when parts are skipped, so copyElementProperties can
        // see enclosing data parts. With mSkipParts set, no builder is pushed here, and partEnd
        // likewise pops none.
        abstractPartStart(element);
        if (!mSkipParts && !abstractElementStart(element)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        return super.partStart(visitor, element, userData);
    }

    @Override
    protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException {
        abstractPartEnd(element);
        if (!mSkipParts) {
            abstractElementEnd(element);
        }
        return super.partEnd(visitor, element, currentResult);
    }

    /**
     * Only parts whose data definition is not empty are counted; abstractPartEnd undoes the
     * increment for the same element.
     */
    protected void abstractPartStart(AbstractPart element) {
        if (!element.getDataDefinition().isEmpty()) {
            mPartsWithData++;
        }
    }

    protected void abstractPartEnd(AbstractPart element) {
        if (!element.getDataDefinition().isEmpty()) {
            mPartsWithData--;
        }
    }

    @Override
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
        abstractPartStart(element);
        // Same handling as partStart: the data count is always updated, but a builder is pushed
        // only when parts are not skipped.
        if (!mSkipParts && !abstractElementStart(element)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.partRefStart(visitor, element, userData);
    }

    @Override
    protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        abstractPartEnd(element);
        if (!mSkipParts) {
            abstractElementEnd(element);
        }
        return super.partRefEnd(visitor, element, currentResult);
    }

    @Override
    protected DOMVisitorResult visitExtensionDefStart(ExtensionDef element, Map userData) {
        if (!abstractElementStart(element)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.visitExtensionDefStart(element, userData);
    }

    @Override
    protected DOMVisitorResult visitExtensionDefEnd(ExtensionDef element, DOMVisitorResult currentResult) {
        abstractElementEnd(element);
        return super.visitExtensionDefEnd(element, currentResult);
    }

    @Override
    protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException {
        abstractPartStart(element);
        if (!mSkipParts && !abstractElementStart(element)) {
                return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.partSelectorStart(visitor, element, userData);
    }

    @Override
    protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor, PartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        abstractPartEnd(element);
        if (!mSkipParts) {
            abstractElementEnd(element);
        }
        return super.partSelectorEnd(visitor, element, currentResult);
    }

    @Override
    public boolean visitTableColumns() {
        return true;
    }

    @Override
    public DOMVisitorResult visitSpanItemStart(SpanItem item, Map userData) throws DOMVisitorException {
        // Items are cast to AbstractSpanItem, so every span item reaching this visitor must be an
        // AbstractSpanItem.
        if(!spanItemStart((AbstractSpanItem) item)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.visitSpanItemStart(item, userData);
    }

    @Override
    public DOMVisitorResult visitSpanItemEnd(SpanItem item, DOMVisitorResult currentResult) throws DOMVisitorException {
        spanItemEnd((AbstractSpanItem) item);
        return super.visitSpanItemEnd(item, currentResult);
    }
}
