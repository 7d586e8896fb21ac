/*
 * Locates the nearest element that can hold a given child by walking up from a starting element
 * and asking each element, through a visitor callback, whether the child's type fits it.
 * findParent stores the child in mChild and clears mParent. It then calls startVisit on the start
 * element and on each successive getParent result. The callback for that element's kind tests
 * mChild with instanceof against the child type it accepts and, on a match, stores the element in
 * mParent. The walk stops at the first match or when the chain runs out of parents, and since both
 * fields hold per-search state an instance serves one search at a time.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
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
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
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
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorStartAdapter;

import java.util.Map;

/**
 * Finds the parent of an element in a document by checking which element types may contain the child.
 */
public class ElementParentFinder extends DOMVisitorStartAdapter
{
	/**
	 * The element whose parent is sought; set at the start of each findParent call and read by the
	 * visit callbacks.
	 */
	private Element mChild;
	/**
	 * Result of the current search: reset to null per call, set by the first callback whose
	 * element accepts mChild, and checked by the findParent loop to stop walking.
	 */
	private AbstractElement mParent;

	/**
	 * Creates a ParentFinder for the specified document.
	 * @param elementInDocument any element in the document
	 */
	public static ElementParentFinder create(Element elementInDocument)
	{
		// A non-null element that itself has a parent yields a RootElementParentFinder built from
		// it. A null element or one with no parent yields a plain finder that relies only on the
		// upward walk in findParent.
		return (elementInDocument != null && elementInDocument.getParent() != null) ? new RootElementParentFinder(elementInDocument) : new ElementParentFinder();
	}
	
	
	/**
	 * Finds the parent of an element.
	 * Attachment sections are ignored.
	 * @param start suggestion where to start searching for the parent
	 * @param child the child element the parent should be searched
	 * @return the parent element, null if no parent could be found
	 */
	public AbstractElement findParent(Element start, Element child)
	{
		// Both fields are overwritten first so a result from an earlier search on this instance
		// cannot carry over into this one.
		mChild = child;
		mParent = null;

		// The start element and then its ancestors are tried in turn, so the result is the nearest
		// one, the start itself included, whose kind accepts the child's type; that need not be
		// the element actually holding the child. Example: with a Par as start and a ParChild as
		// child, the Par is returned at once; with a SectionChild as child, the Par declines and
		// the walk moves on to the Par's parent, where a Section would accept it. A null start
		// visits nothing and returns null.
		Element currentStart = start;
		while (currentStart != null && mParent == null)
		{
			// A visitor failure ends the whole search with null, even if an element further up
			// could have accepted the child; an UnsupportedOperationException, as thrown by
			// EmptyListElement, is not caught here and propagates.
			try
			{
				// Dispatches to the callback for the current element's kind, which may set
				// mParent; userData is null because none of the callbacks here read it.
				currentStart.startVisit(this, null);
			}
			catch (DOMVisitorException ex)
			{
				// we cant do anything about it
				return null;
			}
			// Advances one level; a null parent at the top ends the loop with mParent still null.
			currentStart = currentStart.getParent();

		}
		return mParent;
	}

	/**
	 * The root accepts any RootChild. Every callback returns ABORT whether or not it matched,
	 * because only the visited element's own start callback is needed and findParent moves on to
	 * the parent itself.
	 */
	public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RootChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A root part accepts only a Document, not the wider RootChild type the root accepts.
	 */
	public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof Document)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A root part instance accepts any AbstractPartInstance, whatever kind of instance the child
	 * is.
	 */
	public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A document accepts any DocumentChild.
	 */
	public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof DocumentChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A section accepts any SectionChild.
	 */
	public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof SectionChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Never matches, so the walk passes over an attachment section to its parent; this is how
	 * attachment sections are ignored.
	 */
	public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Plain containers, optional and static containers and notes all accept the same
	 * ContainerChild type.
	 */
	public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}


	public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A paragraph accepts any ParChild.
	 */
	public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A span yields a parent only when its own parent is a Translation: for a ParChild the
	 * Translation is returned, cast to AbstractElement, rather than the span. Otherwise the walk
	 * continues above the span.
	 */
	public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParChild && element.getParent() instanceof Translation)
			mParent = (AbstractElement) element.getParent();
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Images, external objects, columns, numberings and inline images accept no child here, so the
	 * search continues with their parents.
	 */
	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}
			
	/**
	 * Tables and their header and footer sections all accept TableChild.
	 */
	public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TableChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TableChild)
			mParent = element;
		return DOMVisitorResult.ABORT;

	}
	public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TableChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	/**
	 * A row accepts any RowChild.
	 */
	public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RowChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}

	/**
	 * A cell accepts only Container elements, a narrower test than the ContainerChild test used by
	 * containers.
	 */
	public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof Container)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Each part definition accepts the same child type as the element kind it stands for, e.g. a
	 * SectionPart accepts SectionChild as a Section does.
	 */
	public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof DocumentChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof SectionChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TableChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitRowPartStart(RowPart element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RowChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Every part instance kind accepts any AbstractPartInstance, regardless of which instance kind
	 * the child is.
	 */
	public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitParPartInstanceStart(ParPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof AbstractPartInstance)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}				
	
	
	/**
	 * Part references accept only the part type they refer to: a DocumentPartRef becomes the
	 * parent only of a DocumentPart, and so on down to RootPartRef with RootPart.
	 */
	public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof DocumentPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
			
	public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof SectionPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	
	public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	
	public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
		
	public DOMVisitorResult visitTablePartRefStart(TablePartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TablePart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
		
	
	public DOMVisitorResult visitRowPartRefStart(RowPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RowPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
		
	public DOMVisitorResult visitRootPartRefStart(RootPartRef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RootPart)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Extension definitions mirror the element they extend: ParExtensionDef accepts ParChild,
	 * ContainerExtensionDef ContainerChild, and likewise for document, row, section and table.
	 */
	public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof DocumentChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RowChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof SectionChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TableChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	/**
	 * Inline fields, push buttons, radio buttons and signatures accept only an
	 * InlineLabelContainer. The label container in turn accepts ContainerChild, so a
	 * ContainerChild below a label resolves to the label container rather than the field.
	 */
	public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof InlineLabelContainer)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof InlineLabelContainer)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof InlineLabelContainer)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof InlineLabelContainer)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ContainerChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitInlineImageStart(InlineImage element, Map userData) throws DOMVisitorException
	{
		return DOMVisitorResult.ABORT;
	}

	/*
	 * ------------------------------------- Selectors
	 * -------------------------------------
	 */
	public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData)
			throws DOMVisitorException
	{
		// Each selector accepts only its own selector child type, e.g. a DocumentPartSelector
		// accepts a DocumentPartSelectorChild.
		if (mChild instanceof DocumentPartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData)
			throws DOMVisitorException
	{
		if (mChild instanceof SectionPartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData)
			throws DOMVisitorException
	{
		if (mChild instanceof ContainerPartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}

	public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof ParPartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof TablePartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}
	public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData) throws DOMVisitorException
	{
		if (mChild instanceof RowPartSelectorChild)
			mParent = element;
		return DOMVisitorResult.ABORT;
	}				


}
