/*
 * Forwards every DOMVisitor callback, unchanged, to one wrapped visitor and returns that visitor's
 * result. Each Start callback passes on the element and the user data map, and each End callback
 * passes on the element and the result it was given. Exceptions thrown by the wrapped visitor
 * reach the caller as they are, because no method catches anything. Since a DelegatingDOMVisitor
 * may wrap another DelegatingDOMVisitor, calls can pass through a chain of wrappers before
 * reaching a plain visitor, and getTarget walks that chain. A subclass changes behaviour for a
 * chosen callback by overriding it, while every callback it leaves alone keeps reaching the
 * delegate.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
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
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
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
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;

import java.util.Map;

/**
 * Implementation of a DOMVisitor that delegates all calls to another DOM visitor.
 * <p>
 *     This is useful if you want to implement a {@link DOMVisitor} and not all callbacks of
 *     {@link DOMVisitor} interface are relevant for your implementation.
 * </p>
 * <p>
 *     On its own this implementation does nothing but pass the calls to the delegate.
 *     It can be extended and only the required methods must be overwritten.
 * </p>
 *
 */
public class DelegatingDOMVisitor implements DOMVisitor {

    /**
     * The single visitor that every callback is passed to. It is private and is assigned only in
     * setDelegate, after the null check, so subclasses must go through getDelegate and setDelegate
     * to read or replace it.
     */
    private DOMVisitor mDelegate;

    /**
     * Creates a new delegated DOM visitor with the provided delegate.
     * @param delegate
     *   the visitor all calls are passed to.
     * @throws NullPointerException if delegate is null;
     */
    public DelegatingDOMVisitor(DOMVisitor delegate) {
        // Going through setDelegate rather than assigning the field gives the constructor the same
        // null check, so a null delegate fails here with a NullPointerException instead of on the
        // first visit call.
        setDelegate(delegate);
    }

    /**
     * Returns the immediate delegate, which may itself be another DelegatingDOMVisitor; use
     * getTarget to reach the end of such a chain.
     */
    public DOMVisitor getDelegate() {
        return mDelegate;
    }

    /**
     * Replaces the visitor that all later calls are forwarded to. Calls already made are not
     * affected, so if this is called between a Start callback and its End counterpart, the two
     * calls reach different visitors.
     */
    public void setDelegate(DOMVisitor delegate) {
        // A null delegate is rejected before the field is touched, so on failure the previous
        // delegate stays in place and the wrapper keeps forwarding to it.
        if (delegate == null) {
            throw new NullPointerException("Delegate must not be null");
        }
        // Only reached with a non-null value, which is why the visit methods can call mDelegate
        // without their own null checks.
        mDelegate = delegate;
    }

    /**
     * The target of this delegated DOMVisitor is the last delegate in the delegate chain that
     * is not of type {@link DelegatingDOMVisitor}.
     * @return
     *   the target, i.e. the last delegate in the delegate chain that is not of type
     *   {@link DelegatingDOMVisitor}. Will never be null.
     */
    public DOMVisitor getTarget() {
        // Follows the chain one wrapper at a time. Example: wrapper A holds wrapper B, and B holds
        // a plain visitor C. A.getTarget sees that B is a DelegatingDOMVisitor and asks B, B sees
        // that C is not one and returns C, so A returns C.
        if (mDelegate instanceof DelegatingDOMVisitor) {
            // Recursion depth equals the number of wrappers in the chain, since each step moves to
            // the next delegate.
            return ((DelegatingDOMVisitor)mDelegate).getTarget();
        } else {
            // A delegate that is not a DelegatingDOMVisitor ends the walk, so subclasses of
            // DelegatingDOMVisitor count as wrappers and are passed over, even if they override
            // visit methods.
            return mDelegate;
        }
    }

    /**
     * Each Start method hands over the same element and the same userData map reference it
     * received, so anything the delegate puts into the map is seen by the caller and by later
     * callbacks that share that map.
     */
    @Override
    public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRootStart(element, userData);
    }

    /**
     * Each End method passes currentResult through untouched and returns whatever the delegate
     * returns, so this wrapper adds no result of its own.
     */
    @Override
    public DOMVisitorResult visitRootEnd(Root element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRootEnd(element, currentResult);
    }

    /**
     * Part definitions, part instances and part references of the root each have their own Start
     * and End pair, and each pair is forwarded separately, so overriding one does not change how
     * the others are handled.
     */
    @Override
    public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRootPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRootPartEnd(RootPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRootPartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRootPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRootPartInstanceEnd(RootPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRootPartInstanceEnd(element, currentResult);
    }

    /**
     * The element keeps the static type declared here; the delegate receives the same object, so
     * it can still inspect its runtime type if it needs to.
     */
    @Override
    public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentEnd(Document element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
        return mDelegate.visitAttachmentSectionStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitAttachmentSectionEnd(element, currentResult);
    }

    /**
     * The element is declared only as AbstractContainer, and this method forwards it as such. It
     * does not pick a more specific callback such as visitOptionalContainerStart based on the
     * element's class, so the delegate receives exactly the callback the caller chose.
     */
    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerEnd(element, currentResult);
    }

    /**
     * Optional and static containers have their own callbacks in addition to visitContainerStart.
     * A subclass that wants to handle all containers must override each of these variants that the
     * caller may use.
     */
    @Override
    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
        return mDelegate.visitOptionalContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitOptionalContainerEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        return mDelegate.visitStaticContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitStaticContainerEnd(element, currentResult);
    }

    /**
     * A typical subclass overrides a method like this one, does its own work, and then calls
     * super.visitParStart to keep forwarding. If it returns without calling super, the delegate
     * never sees this paragraph's Start callback, while the End counterpart is still forwarded
     * unless that method is overridden too.
     */
    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSpanStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSpanEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        return mDelegate.visitImageStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitImageEnd(element, currentResult);
    }

    /**
     * Tables have separate callbacks for the table, its header, footer, rows, columns and cells;
     * each one forwards only its own event.
     */
    @Override
    public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTableStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTableEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTableHeaderStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTableHeaderEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTableFooterStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTableFooterEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException {
        return mDelegate.visitColumnStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitColumnEnd(Column element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitColumnEnd(element, currentResult);
    }

    /**
     * Forwarded like every other callback, so a cell reaches the delegate only if the caller
     * invokes this method on the wrapper.
     */
    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
        return mDelegate.visitCellStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitCellEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
        return mDelegate.visitNumberingStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitNumberingEnd(Numbering element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitNumberingEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
        return mDelegate.visitNoteStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitNoteEnd(Note element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitNoteEnd(element, currentResult);
    }

    /**
     * Document, section, container, paragraph, table and row parts each have their own Start and
     * End pair here. All of them forward to the same delegate with no shared handling.
     */
    @Override
    public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentPartEnd(DocumentPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentPartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionPartEnd(SectionPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionPartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerPartEnd(ContainerPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerPartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParPartEnd(ParPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParPartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTablePartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTablePartEnd(TablePart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTablePartEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowPartStart(RowPart element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowPartStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRowPartEnd(RowPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowPartEnd(element, currentResult);
    }

    /**
     * The part instance callbacks follow the same pattern as the part callbacks above, one pair
     * for each kind of part, and each pair forwards independently.
     */
    @Override
    public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentPartInstanceEnd(DocumentPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentPartInstanceEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionPartInstanceEnd(SectionPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionPartInstanceEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerPartInstanceEnd(ContainerPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerPartInstanceEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitParPartInstanceStart(ParPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParPartInstanceEnd(ParPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParPartInstanceEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTablePartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTablePartInstanceEnd(TablePartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTablePartInstanceEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowPartInstanceStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRowPartInstanceEnd(RowPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowPartInstanceEnd(element, currentResult);
    }

    /**
     * The part reference callbacks forward like the rest. How references are followed is decided
     * by the object returned from getPartRefVisitorSupport, which also comes from the delegate.
     */
    @Override
    public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentPartRefEnd(DocumentPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentPartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionPartRefEnd(SectionPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionPartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerPartRefEnd(ContainerPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerPartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParPartRefEnd(ParPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParPartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTablePartRefStart(TablePartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTablePartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTablePartRefEnd(TablePartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTablePartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowPartRefStart(RowPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRowPartRefEnd(RowPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowPartRefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRootPartRefStart(RootPartRef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRootPartRefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRootPartRefEnd(RootPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRootPartRefEnd(element, currentResult);
    }

    /**
     * External objects arrive as AbstractExternalObject and are forwarded without checking their
     * concrete class.
     */
    @Override
    public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData) throws DOMVisitorException {
        return mDelegate.visitExternalObjectStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitExternalObjectEnd(AbstractExternalObject element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitExternalObjectEnd(element, currentResult);
    }

    /**
     * One Start and End pair exists for each extension definition kind: paragraph, container,
     * document, row, section and table.
     */
    @Override
    public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParExtensionDefEnd(ParExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParExtensionDefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerExtensionDefEnd(ContainerExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerExtensionDefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentExtensionDefEnd(DocumentExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentExtensionDefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRowExtensionDefEnd(RowExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowExtensionDefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionExtensionDefEnd(SectionExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionExtensionDefEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTableExtensionDefStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableExtensionDefEnd(TableExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTableExtensionDefEnd(element, currentResult);
    }

    /**
     * Unlike the visit methods, this takes no element and returns the delegate's
     * PartRef.VisitorSupport, not a DOMVisitorResult. Because the value comes from the immediate
     * delegate, a chain of wrappers yields whatever the first wrapper's delegate returns; in a
     * chain with no overrides, that is the target's value.
     */
    @Override
    public PartRef.VisitorSupport getPartRefVisitorSupport() {
        return mDelegate.getPartRefVisitorSupport();
    }

    /**
     * The inline element callbacks, for fields, push buttons, radio buttons, signatures, images
     * and label containers, each forward their own Start and End events.
     */
    @Override
    public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlineFieldStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlineFieldEnd(InlineField element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlineFieldEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlinePushButtonStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlinePushButtonEnd(InlinePushButton element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlinePushButtonEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlineRadioButtonStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlineRadioButtonEnd(InlineRadioButton element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlineRadioButtonEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlineSignatureStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlineSignatureEnd(InlineSignature element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlineSignatureEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitInlineImageStart(InlineImage element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlineImageStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlineImageEnd(InlineImage element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlineImageEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
        return mDelegate.visitInlineLabelContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitInlineLabelContainerEnd(InlineLabelContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitInlineLabelContainerEnd(element, currentResult);
    }

    /**
     * The part selector callbacks cover the same six part kinds as parts, instances and
     * references, with one Start and End pair each.
     */
    @Override
    public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitDocumentPartSelectorStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitDocumentPartSelectorEnd(DocumentPartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitDocumentPartSelectorEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitSectionPartSelectorStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitSectionPartSelectorEnd(SectionPartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitSectionPartSelectorEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitContainerPartSelectorStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerPartSelectorEnd(ContainerPartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitContainerPartSelectorEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitParPartSelectorStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitParPartSelectorEnd(ParPartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitParPartSelectorEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitTablePartSelectorStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTablePartSelectorEnd(TablePartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitTablePartSelectorEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData) throws DOMVisitorException {
        return mDelegate.visitRowPartSelectorStart(element, userData);
    }

    /**
     * The last forwarding method. Any callback added to DOMVisitor must also be forwarded here;
     * otherwise this class no longer implements the full interface and will not compile.
     */
    @Override
    public DOMVisitorResult visitRowPartSelectorEnd(RowPartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return mDelegate.visitRowPartSelectorEnd(element, currentResult);
    }

}
