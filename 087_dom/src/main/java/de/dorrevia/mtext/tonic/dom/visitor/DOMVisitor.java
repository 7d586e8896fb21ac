/*
 * Declares the callbacks a visitor supplies for the document model: each element type has a start
 * method that gets the element and a context map, and an end method that gets the element and the
 * result so far. Both return a DOMVisitorResult and may throw DOMVisitorException. Alongside these
 * pairs sit boolean flags and child-index methods that take part in no pair; their defaults
 * describe indices from 0 up to the child count, stepping by 1, forward. A push, pop and get trio
 * for a parallel element does nothing by default, and get yields null. Only the span-item pair and
 * these extra methods have defaults, so every other callback, and getPartRefVisitorSupport, must
 * be written by each implementer.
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
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.Element;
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

public interface DOMVisitor {
	/**
	 * As with every start method here, visitRootStart gets the context map, while visitRootEnd
	 * gets only the result carried so far. Anything an end method needs from the context must
	 * therefore be kept by the visitor itself between the two calls. The context is a raw Map, so
	 * its entries come back as Object and need casts.
	 */
	public DOMVisitorResult visitRootStart(Root rootElement, Map context) throws DOMVisitorException;
	/**
	 * Returning currentResult as is hands it back unchanged, while returning another constant
	 * replaces it. An end method may also throw; DOMVisitorException then reports itself fatal
	 * unless setFatal(false) was called on it first.
	 */
	public DOMVisitorResult visitRootEnd(Root rootElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Besides Root, root appears as a part, a part instance and a part reference, each with its
	 * own pair. The reference pair sits with the other references further down.
	 */
	public DOMVisitorResult visitRootPartStart(RootPart rootPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRootPartEnd(RootPart rootPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance rootPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRootPartInstanceEnd(RootPartInstance rootPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentStart(Document documentElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentEnd(Document documentElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionStart(Section sectionElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionEnd(Section sectionElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection attachmentSectionElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection attachmentSectionElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * This pair takes AbstractContainer, while OptionalContainer and StaticContainer each have a
	 * pair of their own. This interface does not decide which pair a given container reaches; that
	 * is up to the caller.
	 */
	public DOMVisitorResult visitContainerStart(AbstractContainer containerElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerEnd(AbstractContainer containerElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitOptionalContainerStart(OptionalContainer optionalContainerElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer optionalContainerElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitStaticContainerStart(StaticContainer staticContainerElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitStaticContainerEnd(StaticContainer staticContainerElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitParStart(Par parElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParEnd(Par parElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Span callbacks are abstract, while the span-item pair right after them has default bodies.
	 * So every visitor must handle spans but may leave their items alone.
	 */
	public DOMVisitorResult visitSpanStart(Span spanElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSpanEnd(Span spanElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	
	/**
	 * Span items are the only element callback pair with a default body. This start returns
	 * CONTINUE without looking at the element or the context, so a visitor that ignores span items
	 * need not implement it.
	 */
	default public DOMVisitorResult visitSpanItemStart(SpanItem spanItemElement, Map context) throws DOMVisitorException {
		return DOMVisitorResult.CONTINUE;
	}
	
	/**
	 * Unlike a pass-through, this default ignores currentResult and always returns CONTINUE. An
	 * earlier non-CONTINUE result therefore does not survive this call unless an override returns
	 * currentResult instead.
	 */
	default public DOMVisitorResult visitSpanItemEnd(SpanItem spanItemElement, DOMVisitorResult currentResult) throws DOMVisitorException {
		return DOMVisitorResult.CONTINUE;
	}
	
	/**
	 * Block-level Image and the InlineImage further down each have their own abstract pair, and
	 * nothing here makes one call the other.
	 */
	public DOMVisitorResult visitImageStart(Image imageElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitImageEnd(Image imageElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTableStart(Table tableElement, Map context) throws DOMVisitorException;
	
	/**
	 * It takes no table argument, so its answer cannot differ from one table to the next. The
	 * default is a constant false, so a visitor that wants true must override it.
	 */
	default public boolean visitTableColumns() {
		return false;
	}
	
	public DOMVisitorResult visitTableEnd(Table tableElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTableHeaderStart(TableHeader tableHeaderElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTableHeaderEnd(TableHeader tableHeaderElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTableFooterStart(TableFooter tableFooterElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTableFooterEnd(TableFooter tableFooterElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowStart(Row rowElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowEnd(Row rowElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitColumnStart(Column columnElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitColumnEnd(Column columnElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitCellStart(Cell cellElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitCellEnd(Cell cellElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitNumberingStart(Numbering numberingElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitNumberingEnd(Numbering numberingElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitNoteStart(Note noteElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitNoteEnd(Note noteElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Parts, part instances, part references and part selectors each cover Document, Section,
	 * Container, Par, Table and Row, in that order. Root has a part, an instance and a reference,
	 * but no selector.
	 */
	public DOMVisitorResult visitDocumentPartStart(DocumentPart documentPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentPartEnd(DocumentPart documentPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartStart(SectionPart sectionPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartEnd(SectionPart sectionPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartStart(ContainerPart containerPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartEnd(ContainerPart containerPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitParPartStart(ParPart parPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParPartEnd(ParPart parPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartStart(TablePart tablePartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartEnd(TablePart tablePartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartStart(RowPart rowPartElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartEnd(RowPart rowPartElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Instance callbacks take the ...PartInstance types rather than the part types above them, so
	 * a visitor that must handle both has to implement both sets of pairs.
	 */
	public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance documentPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentPartInstanceEnd(DocumentPartInstance documentPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance sectionPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartInstanceEnd(SectionPartInstance sectionPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance containerPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartInstanceEnd(ContainerPartInstance containerPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitParPartInstanceStart(ParPartInstance parPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParPartInstanceEnd(ParPartInstance parPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance tablePartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartInstanceEnd(TablePartInstance tablePartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance rowPartInstanceElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartInstanceEnd(RowPartInstance rowPartInstanceElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Reference callbacks follow the same six kinds as the parts, with the root reference pair
	 * placed last in this group rather than next to the other root pairs.
	 */
	public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef documentPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentPartRefEnd(DocumentPartRef documentPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartRefStart(SectionPartRef sectionPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartRefEnd(SectionPartRef sectionPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef containerPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartRefEnd(ContainerPartRef containerPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitParPartRefStart(ParPartRef parPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParPartRefEnd(ParPartRef parPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartRefStart(TablePartRef tablePartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartRefEnd(TablePartRef tablePartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartRefStart(RowPartRef rowPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartRefEnd(RowPartRef rowPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRootPartRefStart(RootPartRef rootPartRefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRootPartRefEnd(RootPartRef rootPartRefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Selector pairs cover the same six kinds as the parts, but, unlike parts, instances and
	 * references, there is none for root.
	 */
	public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector documentPartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentPartSelectorEnd(DocumentPartSelector documentPartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector sectionPartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionPartSelectorEnd(SectionPartSelector sectionPartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector containerPartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerPartSelectorEnd(ContainerPartSelector containerPartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitParPartSelectorStart(ParPartSelector parPartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParPartSelectorEnd(ParPartSelector parPartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector tablePartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTablePartSelectorEnd(TablePartSelector tablePartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector rowPartSelectorElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowPartSelectorEnd(RowPartSelector rowPartSelectorElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * The pair takes AbstractExternalObject, so this one pair accepts every subtype of it. Telling
	 * those subtypes apart is left to the implementation.
	 */
	public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject externalObjectElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitExternalObjectEnd(AbstractExternalObject externalObjectElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	/**
	 * Extension definitions have pairs for Par, Container, Document, Row, Section and Table, in a
	 * different order from the part families, and none for root.
	 */
	public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef parExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitParExtensionDefEnd(ParExtensionDef parExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef containerExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitContainerExtensionDefEnd(ContainerExtensionDef containerExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef documentExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitDocumentExtensionDefEnd(DocumentExtensionDef documentExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef rowExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitRowExtensionDefEnd(RowExtensionDef rowExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef sectionExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitSectionExtensionDefEnd(SectionExtensionDef sectionExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef tableExtensionDefElement, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitTableExtensionDefEnd(TableExtensionDef tableExtensionDefElement, DOMVisitorResult currentResult) throws DOMVisitorException;
	
	/**
	 * Like visitTableColumns, these two translation flags take no argument, so their answers
	 * cannot depend on the element being visited. Both default to false. They are independent
	 * methods, and nothing here stops a visitor from returning true from both.
	 */
	default public boolean visitAllTranslations() {
		return false;
	}
	
	default public boolean visitTranslationsDisabled() {
		return false;
	}
	
	/**
	 * This is abstract with no default, so every implementer must return a PartRef.VisitorSupport.
	 * It takes no argument, so what it returns cannot depend on the reference being visited.
	 */
	public PartRef.VisitorSupport getPartRefVisitorSupport();
	
	/**
	 * Each inline control has a start/end pair shaped like the block pairs: the context map at
	 * start and the result so far at end. Unlike span items, none of them has a default body.
	 */
	public DOMVisitorResult visitInlineFieldStart(InlineField inlineField, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlineFieldEnd(InlineField inlineField, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton inlinePushButton, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlinePushButtonEnd(InlinePushButton inlinePushButton, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton inlineRadioButton, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlineRadioButtonEnd(InlineRadioButton inlineRadioButton, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitInlineSignatureStart(InlineSignature inlineSignature, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlineSignatureEnd(InlineSignature inlineSignature, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer inlineLabelContainer, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlineLabelContainerEnd(InlineLabelContainer inlineLabelContainer, DOMVisitorResult currentResult) throws DOMVisitorException;
	public DOMVisitorResult visitInlineImageStart(InlineImage inlineImage, Map context) throws DOMVisitorException;
	public DOMVisitorResult visitInlineImageEnd(InlineImage inlineImage, DOMVisitorResult currentResult) throws DOMVisitorException;
	
	/**
	 * This gives the start of the child index range. Together with the other two index methods,
	 * the defaults give 0, size() and 1. For an element with three children that is 0, 3 and 1;
	 * since 3 is not a valid index into a three-element list, the end value only works as an
	 * exclusive bound, leaving indices 0, 1 and 2.
	 */
	default public int getChildrenStartIndex(Element current) {
		return 0;
	}
	
	/**
	 * This reads current.getChildren(), so current and its child list must be non-null or a
	 * NullPointerException follows. An element with no children yields 0, the same as the default
	 * start, which makes the default range empty.
	 */
	default public int getChildrenEndIndex(Element current) {
		return current.getChildren().size();
	}
	
	/**
	 * The default step of 1 only moves upward, from the default start 0 toward the default end.
	 * These defaults agree with isVisitingForward, so overriding only one of them, for instance
	 * isVisitingForward alone, leaves the others still describing a forward pass.
	 */
	default public int getChildrenVisitingIncrement(Element current) {
		return 1;
	}
	
	/**
	 * This is a constant true by default. Nothing in this interface ties it to the three index
	 * methods, so overriding it does not change their values.
	 */
	default public boolean isVisitingForward() {
		return true;
	}
	
	/**
	 * This returns null by default and is unaffected by push and pop, because the default push
	 * stores nothing. A caller must therefore accept null here unless the visitor overrides all
	 * three methods together.
	 */
	default public Element getCurrentParallelElement() {
		return null;
	}
	
	/**
	 * The default body is empty and drops the element, so pushes and pops need not balance, and a
	 * later get still returns null.
	 */
	default public void pushCurrentParallelElement(Element element) {
	}
	
	/**
	 * The default body is empty, so an unmatched pop is harmless for a visitor that does not
	 * override it.
	 */
	default public void popCurrentParallelElement() {
	}
	
}
