/*
 * Supplies a default for every DOMVisitor callback, so subclasses override only what they need.
 * Most callbacks funnel into a few protected hooks that return CONTINUE: one pair for content
 * elements, one for part instances, one for parts, part refs and part selectors, and one for
 * extension definitions. Part, part-ref and part-selector starts all reach abstractPartStart. When
 * part instances are visited, it walks the matching instances, pushes each one onto the shared
 * PartInstancePath, visits the part's children once per instance, and then returns SKIP_CHILDREN.
 * The root start publishes that path in ContextRegistry and the root end removes it, so the two
 * must run as a pair. An optional initial marker skips instances until the marked one has been
 * reached.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;
import java.util.Map;

public abstract class DOMVisitorAdapter implements DOMVisitor {
    /**
     * Stack of the part instances being visited, pushed and popped around each instance in
     * abstractPartStart; getCurrentInstance reads its top. setCurrentInstancePath can make it
     * null, which is why the code checks for null before pushing, popping or reading.
     */
    private PartInstancePath mCurrentInstancePath;
    /**
     * Optional marker that limits which instances are visited until it is consumed. Null means no
     * instance is ever skipped because of a marker.
     */
    private PartInstancePath.InstancePathMarker mInitialInstancePath;
    /**
     * Fixed at construction. When false, part starts return CONTINUE and the part's children are
     * visited once by the normal traversal, with no instance pushed onto the path.
     */
    private final boolean mVisitPartInstances;
    /**
     * Cached by getPartRefVisitorSupport and set back to null in visitRootEnd, so each traversal
     * from a root starts with a new support object.
     */
    protected PartRef.VisitorSupport mPartRefVisitorSupport;

    /**
     * Visits part instances, starting from a new empty path and with no initial marker.
     */
    public DOMVisitorAdapter() {
        this(true, new PartInstancePath());
    }

    /**
     * Passes a null marker, so no instance is ever skipped by isSkippedBasedOnInitialMarker.
     */
    public DOMVisitorAdapter(boolean visitPartInstances, PartInstancePath currentInstancePath) {
        this(visitPartInstances, currentInstancePath, null);
    }

    /**
     * Constructs the visitor to operate on the given part instance path with optional initial marker.
     *
     * @param visitPartInstances    if true, visit part instances (if existing), otherwise visit under part
     * @param currentInstancePath   instance path to operate on; a new empty path is used if null
     * @param initialInstancePath   initial mark for restricting visitor's operation; part instances that do not
     *                              match this marker are skipped until the marked instance has been reached
     *                              @see PartInstancePath.InstancePathMarker
     */
    public DOMVisitorAdapter(
            boolean visitPartInstances,
            PartInstancePath currentInstancePath,
            PartInstancePath.InstancePathMarker initialInstancePath) {

        mVisitPartInstances = visitPartInstances;
        mCurrentInstancePath = currentInstancePath == null ? new PartInstancePath() : currentInstancePath;
        mInitialInstancePath = initialInstancePath;
    }

    protected boolean isVisitPartInstances() {
        return mVisitPartInstances;
    }

    /**
     * Registers the current path under the PartInstancePath.class key before anything else is
     * visited, so code reached during the traversal can look it up. An override that does not call
     * this leaves the pop in visitRootEnd unbalanced.
     */
    public DOMVisitorResult visitRootStart(Root element, final Map userData) throws DOMVisitorException {
        ContextRegistry.getInstance().push(PartInstancePath.class, mCurrentInstancePath);
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Undoes the push from visitRootStart. It also drops the cached PartRef.VisitorSupport, so a
     * later traversal with this visitor gets a fresh one from getPartRefVisitorSupport.
     */
    public DOMVisitorResult visitRootEnd(Root element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        ContextRegistry.getInstance().pop(PartInstancePath.class);
        mPartRefVisitorSupport = null;
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Root parts go through the same partStart hook as every other part type, so their instances
     * are iterated by abstractPartStart.
     */
    public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    /**
     * Gives priority to the result of the partEnd hook. If that result is CONTINUE, the setting
     * picks the result: with instance visiting on, SKIP_SIBLINGS is returned, and with it off,
     * CONTINUE. For example, an ABORT from partEnd comes back as ABORT whatever the setting.
     */
    public DOMVisitorResult visitRootPartEnd(RootPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        DOMVisitorResult result = partEnd(this, element, currentResult);
        if (result != DOMVisitorResult.CONTINUE) {
            return result;
        }
        return mVisitPartInstances ? DOMVisitorResult.SKIP_SIBLINGS : DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared start hook for every content element type, from documents and sections down to inline
     * fields and external objects. Overriding it handles all of them in one place. The visitor
     * passed in is always this adapter.
     */
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, final Map userData) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared end hook for content elements. The default ignores currentResult and returns
     * CONTINUE.
     */
    protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared start hook that every visit*PartInstanceStart callback delegates to.
     */
    protected DOMVisitorResult partInstanceStart(DOMVisitor visitor, AbstractPartInstance element, final Map userData)
            throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared end hook for part instances. The default ignores currentResult and returns CONTINUE.
     */
    protected DOMVisitorResult partInstanceEnd(
            DOMVisitor visitor, AbstractPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Root part instance callbacks use the same partInstanceStart and partInstanceEnd hooks as the
     * other instance types.
     */
    public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitRootPartInstanceEnd(RootPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    /**
     * Document, section, attachment section and the container variants below differ only in
     * parameter type. Each one forwards unchanged to contentElementStart or contentElementEnd.
     */
    public DOMVisitorResult visitDocumentStart(Document element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitDocumentEnd(Document element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSectionStart(Section element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitSectionEnd(Section element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitContainerStart(AbstractContainer element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitContainerEnd(AbstractContainer element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitParStart(Par element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitParEnd(Par element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSpanStart(Span element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitSpanEnd(Span element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitImageStart(Image element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitImageEnd(Image element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    /**
     * The columns are visited only when the start hook returns CONTINUE and visitTableColumns()
     * returns true. Each column goes through its own accept on this visitor, and the hook's result
     * is returned whatever the columns return.
     */
    public DOMVisitorResult visitTableStart(Table element, final Map userData) throws DOMVisitorException {
        DOMVisitorResult result = contentElementStart(this, element, userData);
        // A SKIP or ABORT result from the hook is returned right away, and no column is visited.
        if (!DOMVisitorResult.CONTINUE.equals(result)) {
            return result;
        }

        if (visitTableColumns()) {
            // The result of each column's accept is not looked at, so every column is visited in
            // order.
            for (Column column : element.getColumns()) {
                column.accept(this, userData);
            }
        }
        return result;
    }

    public DOMVisitorResult visitTableEnd(Table element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTableHeaderStart(TableHeader element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTableFooterStart(TableFooter element, final Map userData)
            throws DOMVisitorException {

        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitTableFooterEnd(TableFooter element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    /**
     * Visits every header and then every footer through accept, and stops only on ABORT. Otherwise
     * it returns the result of the last accept, or CONTINUE when the table has neither. For
     * example, two headers returning CONTINUE and one footer returning SKIP_SIBLINGS give
     * SKIP_SIBLINGS, because SKIP results do not end the loops.
     */
    protected DOMVisitorResult visitTableElements(Table element, final Map userData) throws DOMVisitorException {
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        for (TableHeader tableHeader : element.getHeaders()) {
            result = tableHeader.accept(this, userData);
            if (DOMVisitorResult.ABORT == result) {
                return result;
            }
        }
        for (TableFooter tableFooter : element.getFooters()) {
            result = tableFooter.accept(this, userData);
            if (DOMVisitorResult.ABORT == result) {
                return result;
            }
        }
        return result;
    }

    /**
     * Rows, columns and cells forward unchanged to the shared content element hooks.
     */
    public DOMVisitorResult visitRowStart(Row element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitRowEnd(Row element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitColumnStart(Column element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitColumnEnd(Column element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitCellStart(Cell element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitCellEnd(Cell element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    /**
     * Numberings and notes also forward unchanged to the shared content element hooks.
     */
    public DOMVisitorResult visitNumberingStart(Numbering element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitNumberingEnd(Numbering element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitNoteStart(Note element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitNoteEnd(Note element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    /**
     * Every part type below forwards to partStart and partEnd. Only the root part end adds its own
     * choice of result.
     */
    public DOMVisitorResult visitDocumentPartStart(DocumentPart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    public DOMVisitorResult visitDocumentPartEnd(DocumentPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSectionPartStart(SectionPart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    public DOMVisitorResult visitSectionPartEnd(SectionPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitContainerPartStart(ContainerPart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    public DOMVisitorResult visitContainerPartEnd(ContainerPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitParPartStart(ParPart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    /**
     * Visits the children of a part once for each matching instance instead of once for the part
     * itself. The result is ABORT if the last endVisit returned ABORT, and SKIP_CHILDREN
     * otherwise. Parts, part refs and part selectors all reach this method through their start
     * hooks.
     */
    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, final Map userData)
            throws DOMVisitorException {

        // With instance visiting off, returning CONTINUE lets the traversal descend into the
        // part's children itself.
        if (!mVisitPartInstances) {
            return DOMVisitorResult.CONTINUE;
        }

        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        // Starts from every instance that the part's instance index lists for this part.
        List<AbstractPartInstance> instanceList = element.getPartInstanceIndex().getPartInstanceList(element);

        Iterable<AbstractPartInstance> instances = instanceList;
        AbstractPartInstance currentInstance = getCurrentInstance();
        // Inside an instance, the loop may use that instance's children instead of the index list.
        // It does so only when the index list is longer, and the filter below is applied to
        // whichever list is chosen. For example, 40 indexed instances against 3 children means the
        // loop runs 3 times.
        if (currentInstance != null) {
            ElementList<AbstractPartInstance> children = currentInstance.getChildren();
            if (instanceList.size() > children.size()) {
                instances = children;
            }
        }
        for (AbstractPartInstance instance : instances) {
            // An instance is skipped when it is invisible, not selected, belongs to another part,
            // has a different parent than the current instance, or has not yet reached the initial
            // marker.
            if (!isVisitPartInstance(instance, element, currentInstance) || isSkippedBasedOnInitialMarker(instance)) {
                continue;
            }
            // The push comes before startVisit, so the instance is the current one for its start
            // callback, its children and its end callback.
            if (mCurrentInstancePath != null) {
                mCurrentInstancePath.push(instance);
            }
            instance.startVisit(visitor, userData);
            // The finally block makes sure endVisit and the pop happen even on an ABORT return or
            // an exception, so the path stays balanced.
            try {
                // The children are visited again for each instance, each time with a different
                // instance on top of the path.
                DOMVisitorResult visit = visitAbstractPartChildren(visitor, element, userData);
                // The finally block still calls endVisit, but its result is discarded because
                // ABORT is returned.
                if (DOMVisitorResult.ABORT.equals(visit)) {
                    return DOMVisitorResult.ABORT;
                } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(visit)) {
                    break;
                }
            } finally {
                // Each endVisit receives the previous endVisit's result, and CONTINUE for the
                // first. The loop does not stop on an ABORT from endVisit, and a later endVisit
                // may replace it. Only the final value is checked after the loop.
                result = instance.endVisit(visitor, result);
                if (mCurrentInstancePath != null) {
                    mCurrentInstancePath.pop();
                }
            }
        }
        if (DOMVisitorResult.ABORT.equals(result)) {
            return result;
        }
        // The children have already been visited once per instance, so the traversal must not
        // visit them again with no instance on the path. With zero matching instances, the part's
        // children are not visited at all.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * All comparisons are by identity. The parent check applies only when an instance is current,
     * so at top level an instance with any parent is accepted.
     */
    protected boolean isVisitPartInstance(
            AbstractPartInstance instance, AbstractPart element,
            AbstractPartInstance currentInstance) {

        if (!instance.isVisible() || !isSelectedInSelector(instance) || instance.getPart() != element
                || (currentInstance != null && instance.getParent() != currentInstance)) {
            return false;
        }
        return true;
    }

    /**
     * The selection test can be overridden. By default it asks the instance.
     */
    protected boolean isSelectedInSelector(AbstractPartInstance instance) {
        return instance.isSelectedInSelector();
    }

    /**
     * The visit of a part's children for one instance can be overridden. By default the part
     * visits its own children with the given visitor.
     */
    protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor visitor, AbstractPart element, final Map userData)
            throws DOMVisitorException {

        return element.visitChildren(visitor, userData);
    }

    /**
     * The marker is used up only by an exact match, and after that no instance is skipped. An
     * instance that matches but not exactly is visited while the marker stays active, so instances
     * below it are still filtered. An instance that does not match is skipped, together with its
     * children, because they are visited only through a visited instance.
     */
    private boolean isSkippedBasedOnInitialMarker(AbstractPartInstance instance) {
        if (mInitialInstancePath != null) {
            if (mInitialInstancePath.isConsumed()) {
                return false;
            }
            if (mInitialInstancePath.isMatchFor(instance)) {
                if (mInitialInstancePath.isExactMatchFor(instance)) {
                    mInitialInstancePath.setConsumed();
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Overriding this without calling it bypasses the per-instance iteration, and the part's
     * children are then visited the normal way.
     */
    protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, final Map userData) throws DOMVisitorException {
        return abstractPartStart(visitor, element, userData);
    }

    /**
     * Shared end hook for parts. The default ignores currentResult and returns CONTINUE.
     */
    protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitParPartEnd(ParPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTablePartStart(TablePart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    public DOMVisitorResult visitTablePartEnd(TablePart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitRowPartStart(RowPart element, final Map userData) throws DOMVisitorException {
        return partStart(this, element, userData);
    }

    public DOMVisitorResult visitRowPartEnd(RowPart element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partEnd(this, element, currentResult);
    }

    /**
     * Each instance type below forwards unchanged to partInstanceStart or partInstanceEnd.
     */
    public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitDocumentPartInstanceEnd(DocumentPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitSectionPartInstanceEnd(SectionPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance element, final Map userData)
            throws DOMVisitorException {

        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitContainerPartInstanceEnd(ContainerPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitParPartInstanceStart(ParPartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitParPartInstanceEnd(ParPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitTablePartInstanceEnd(TablePartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance element, final Map userData) throws DOMVisitorException {
        return partInstanceStart(this, element, userData);
    }

    public DOMVisitorResult visitRowPartInstanceEnd(RowPartInstance element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partInstanceEnd(this, element, currentResult);
    }

    /**
     * Part refs get the same per-instance child visiting as parts, through abstractPartStart with
     * this ref as the part.
     */
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, final Map userData) throws DOMVisitorException {
        return abstractPartStart(visitor, element, userData);
    }

    /**
     * Shared end hook for part refs. The default ignores currentResult and returns CONTINUE.
     */
    protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Each ref type below forwards unchanged to partRefStart or partRefEnd.
     */
    public DOMVisitorResult visitRootPartRefStart(RootPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitRootPartRefEnd(RootPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitContainerPartRefEnd(ContainerPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitDocumentPartRefEnd(DocumentPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitSectionPartRefEnd(SectionPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitParPartRefStart(ParPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitParPartRefEnd(ParPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTablePartRefStart(TablePartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitTablePartRefEnd(TablePartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitRowPartRefStart(RowPartRef element, final Map userData) throws DOMVisitorException {
        return partRefStart(this, element, userData);
    }

    public DOMVisitorResult visitRowPartRefEnd(RowPartRef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return partRefEnd(this, element, currentResult);
    }

    /**
     * This is the live path object, so it changes as instances are pushed and popped. It is null
     * after setCurrentInstancePath(null).
     */
    public PartInstancePath getCurrentInstancePath() {
        return mCurrentInstancePath;
    }

    /**
     * Returns the given backup if it already belongs to the current path, which avoids a new
     * backup. If the given backup is null or belongs to another path, a new one is made.
     */
    public PartInstancePath.Backup getCurrentInstancePathBackup(PartInstancePath.Backup currentBackup) {
        return currentBackup != null && currentBackup.isSamePath(mCurrentInstancePath)
                ? currentBackup : mCurrentInstancePath.backup();
    }

    /**
     * Returns null when no path is set. Otherwise it returns whatever the path reports as its
     * current instance, which is the instance pushed most recently by abstractPartStart.
     */
    public AbstractPartInstance getCurrentInstance() {
        return mCurrentInstancePath != null ? mCurrentInstancePath.getCurrent() : null;
    }

    public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, final Map userData)
            throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitExternalObjectEnd(AbstractExternalObject element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    /**
     * Shared start hook for all six extension definition types. Unlike the other hooks, it gets no
     * visitor argument and declares no DOMVisitorException.
     */
    protected DOMVisitorResult visitExtensionDefStart(ExtensionDef element, final Map userData) {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared end hook for extension definitions. The default ignores currentResult and returns
     * CONTINUE.
     */
    protected DOMVisitorResult visitExtensionDefEnd(ExtensionDef element, final DOMVisitorResult currentResult) {
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitParExtensionDefEnd(ParExtensionDef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return visitExtensionDefEnd(element, currentResult);
    }

    public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitContainerExtensionDefEnd(ContainerExtensionDef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return visitExtensionDefEnd(element, currentResult);
    }

    public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitDocumentExtensionDefEnd(DocumentExtensionDef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return visitExtensionDefEnd(element, currentResult);
    }

    public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitRowExtensionDefEnd(RowExtensionDef element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitExtensionDefEnd(element, currentResult);
    }

    public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitSectionExtensionDefEnd(SectionExtensionDef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return visitExtensionDefEnd(element, currentResult);
    }

    public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, final Map userData) throws DOMVisitorException {
        return visitExtensionDefStart(element, userData);
    }

    public DOMVisitorResult visitTableExtensionDefEnd(TableExtensionDef element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return visitExtensionDefEnd(element, currentResult);
    }

    /**
     * Created on first use and then reused until visitRootEnd sets it back to null.
     */
    public PartRef.VisitorSupport getPartRefVisitorSupport() {
        if (mPartRefVisitorSupport == null) {
            mPartRefVisitorSupport = createPartRefVisitorSupport();
        }
        return mPartRefVisitorSupport;
    }

    /**
     * Factory that subclasses can override to supply their own VisitorSupport to
     * getPartRefVisitorSupport.
     */
    protected PartRef.VisitorSupport createPartRefVisitorSupport() {
        return new PartRef.VisitorSupport();
    }

    /**
     * Replaces the path with a new empty one and leaves the old object untouched, including any
     * copy already pushed into ContextRegistry. The marker and the cached support object are kept.
     */
    protected void clear() {
        mCurrentInstancePath = new PartInstancePath();
    }

    /**
     * Null is accepted. abstractPartStart and getCurrentInstance then skip the push, pop and
     * lookup.
     */
    protected void setCurrentInstancePath(PartInstancePath currentInstancePath) {
        mCurrentInstancePath = currentInstancePath;
    }

    /**
     * Inline fields, buttons, signatures, label containers and images forward unchanged to the
     * shared content element hooks.
     */
    public DOMVisitorResult visitInlineFieldStart(InlineField element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlineFieldEnd(InlineField element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlinePushButtonEnd(InlinePushButton element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlineRadioButtonEnd(InlineRadioButton element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlineSignatureEnd(InlineSignature element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, final Map userData)
            throws DOMVisitorException {

        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlineLabelContainerEnd(InlineLabelContainer element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return contentElementEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitInlineImageStart(InlineImage element, final Map userData) throws DOMVisitorException {
        return contentElementStart(this, element, userData);
    }

    public DOMVisitorResult visitInlineImageEnd(InlineImage element, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return contentElementEnd(this, element, currentResult);
    }

    /**
     * Part selectors, like parts and refs, get per-instance child visiting through
     * abstractPartStart.
     */
    protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, final Map userData) throws DOMVisitorException {
        return abstractPartStart(visitor, element, userData);
    }

    /**
     * Shared end hook for part selectors. The default ignores currentResult and returns CONTINUE.
     */
    protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor, PartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Each selector type below forwards unchanged to partSelectorStart or partSelectorEnd.
     */
    public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, final Map userData)
            throws DOMVisitorException {

        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitDocumentPartSelectorEnd(DocumentPartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, final Map userData)
            throws DOMVisitorException {

        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitSectionPartSelectorEnd(SectionPartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, final Map userData)
            throws DOMVisitorException {

        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitContainerPartSelectorEnd(ContainerPartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, final Map userData) throws DOMVisitorException {
        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitParPartSelectorEnd(ParPartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, final Map userData) throws DOMVisitorException {
        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitTablePartSelectorEnd(TablePartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }

    public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, final Map userData) throws DOMVisitorException {
        return partSelectorStart(this, element, userData);
    }

    public DOMVisitorResult visitRowPartSelectorEnd(RowPartSelector element, final DOMVisitorResult currentResult)
            throws DOMVisitorException {

        return partSelectorEnd(this, element, currentResult);
    }
}
