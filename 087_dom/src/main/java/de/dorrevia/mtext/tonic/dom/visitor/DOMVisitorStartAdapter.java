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

/**
 * Base class for a {@link de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor} implementation.
 * The <code>xyzEnd</code> methods do nothing, they just return the passed result.
 * <p>To implement a concrete DOM visitor, implement the <code>xyzStart</code> methods
 * and overwrite the needed <code>xyzEnd</code> methods to handle the wanted element types.
 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor
 */
public abstract class DOMVisitorStartAdapter implements DOMVisitor
{
    /**
     * Default impl for Root end.
     */
    public DOMVisitorResult visitRootEnd(
        Root element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        // Hands back the result it was given, so a subclass that overrides only the start method
        // leaves the result of the end step as the traversal passed it in.
        return currentResult;
    }

    /**
     * Default impl for RootPart end.
     */
    public DOMVisitorResult visitRootPartEnd(
    	RootPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for RootPartInstance end.
     */
    public DOMVisitorResult visitRootPartInstanceEnd(
    	RootPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for Document end.
     */
    public DOMVisitorResult visitDocumentEnd(
        Document element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Section end.
     */
    public DOMVisitorResult visitSectionEnd(
        Section element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for attachment section.
     */
    public DOMVisitorResult visitAttachmentSectionEnd(
        AttachmentSection element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Container end.
     */
    public DOMVisitorResult visitContainerEnd(
        AbstractContainer element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        // Takes the abstract container type; the optional and static container variants below have
        // their own end methods with the same pass-through default.
        return currentResult;
    }

   /**
     * Default impl for OptionalContainer end.
     */
    public DOMVisitorResult visitOptionalContainerEnd(
        OptionalContainer element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for StaticContainer end.
     */
    public DOMVisitorResult visitStaticContainerEnd(
        StaticContainer element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

   /**
     * Default impl for Par end.
     */
    public DOMVisitorResult visitParEnd(
        Par element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Span end.
     */
    public DOMVisitorResult visitSpanEnd(
        Span element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Image end.
     */
    public DOMVisitorResult visitImageEnd(
        Image element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Table end.
     */
    public DOMVisitorResult visitTableEnd(
        Table element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for TableHeader end.
     */
    public DOMVisitorResult visitTableHeaderEnd(
        TableHeader element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for TableFooter end.
     */
    public DOMVisitorResult visitTableFooterEnd(
        TableFooter element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Row end.
     */
    public DOMVisitorResult visitRowEnd(
        Row element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

   /**
     * Default impl for column end.
     */
    public DOMVisitorResult visitColumnEnd(
        Column element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

   /**
     * Default impl for Cell end.
     */
    public DOMVisitorResult visitCellEnd(
        Cell element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for Numbering end.
     */
    public DOMVisitorResult visitNumberingEnd(
        Numbering element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return currentResult;
    }

	/**
	 * Default impl for note end.
	 */
	public DOMVisitorResult visitNoteEnd(
		Note element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

    /**
     * Default impl for DocumentPart end.
     */
    public DOMVisitorResult visitDocumentPartEnd(
    	DocumentPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // The part end methods below follow the same pass-through rule; override one only when
        // work is needed after the part's children have been visited.
        return currentResult;
    }
	
    /**
     * Default impl for SectionPart end.
     */
    public DOMVisitorResult visitSectionPartEnd(
    	SectionPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for ContainerPart end.
     */
    public DOMVisitorResult visitContainerPartEnd(
    	ContainerPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for ParPart end.
     */
    public DOMVisitorResult visitParPartEnd(
    	ParPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for TablePart end.
     */
    public DOMVisitorResult visitTablePartEnd(
    	TablePart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for RowPart end.
     */
    public DOMVisitorResult visitRowPartEnd(
    	RowPart element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for DocumentPartInstance end.
     */
    public DOMVisitorResult visitDocumentPartInstanceEnd(
    	DocumentPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // Part instances get their own end callbacks, separate from the part end callbacks above,
        // so a subclass can react to either one without the other firing its code.
        return currentResult;
    }
	
    /**
     * Default impl for SectionPartInstance end.
     */
    public DOMVisitorResult visitSectionPartInstanceEnd(
    	SectionPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for ContainerPartInstance end.
     */
    public DOMVisitorResult visitContainerPartInstanceEnd(
    	ContainerPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for ParPartInstance end.
     */
    public DOMVisitorResult visitParPartInstanceEnd(
    	ParPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for TablePartInstance end.
     */
    public DOMVisitorResult visitTablePartInstanceEnd(
    	TablePartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
    /**
     * Default impl for RowPartInstance end.
     */
    public DOMVisitorResult visitRowPartInstanceEnd(
    	RowPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }
	
   /**
     * Default impl for ContainerPartRef end.
     */
    public DOMVisitorResult visitContainerPartRefEnd(
        ContainerPartRef element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        // Part ref end callbacks return the passed result unchanged; handling of the refs
        // themselves goes through getPartRefVisitorSupport.
        return currentResult;
    }

	
    /**
     * Default impl for RootPartRef end.
     */
	public DOMVisitorResult visitRootPartRefEnd(RootPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for DocumentPartRef end.
     */
	public DOMVisitorResult visitDocumentPartRefEnd(DocumentPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for SectionPartRef end.
     */
	public DOMVisitorResult visitSectionPartRefEnd(SectionPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for ParPartRef end.
     */
	public DOMVisitorResult visitParPartRefEnd(ParPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for TablePartRef end.
     */
	public DOMVisitorResult visitTablePartRefEnd(TablePartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for RowPartRef end.
     */
	public DOMVisitorResult visitRowPartRefEnd(RowPartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
    /**
     * Default impl for external object end.
     */
	public DOMVisitorResult visitExternalObjectEnd(AbstractExternalObject element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		// Declared on the abstract external object type, so one override covers every subclass
		// handed to this callback.
		return currentResult;
	}
    
    /**
     * Default impl for ParExtensionDef end.
     */
    public DOMVisitorResult visitParExtensionDefEnd(
    	ParExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // Extension definition end callbacks are pass-through by default, like the element
        // callbacks above.
        return currentResult;
    }

    /**
     * Default impl for ContainerExtensionDef end.
     */
    public DOMVisitorResult visitContainerExtensionDefEnd(
    	ContainerExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for DocumentExtensionDef end.
     */
    public DOMVisitorResult visitDocumentExtensionDefEnd(
    	DocumentExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for RowExtensionDef end.
     */
    public DOMVisitorResult visitRowExtensionDefEnd(
    	RowExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for SectionExtensionDef end.
     */
    public DOMVisitorResult visitSectionExtensionDefEnd(
    	SectionExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for TableExtensionDef end.
     */
    public DOMVisitorResult visitTableExtensionDefEnd(
    	TableExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    /**
     * Default impl for InlineField end.
     */
    public DOMVisitorResult visitInlineFieldEnd(
        InlineField element, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        // Inline element end callbacks (field, buttons, signature, image, label container)
        // likewise return the incoming result untouched.
        return currentResult;
    }

    /**
     * Default impl for InlinePushButton end.
     */
	public DOMVisitorResult visitInlinePushButtonEnd(
		InlinePushButton element,
		DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}

    /**
     * Default impl for InlineRadioButton end.
     */
	public DOMVisitorResult visitInlineRadioButtonEnd(
		InlineRadioButton element,
		DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}
	
	
    /**
     * Default impl for InlineSignature end.
     */
	public DOMVisitorResult visitInlineSignatureEnd(
		InlineSignature element,
		DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}

    /**
     * Default impl for InlineImage end.
     */
	public DOMVisitorResult visitInlineImageEnd(
		InlineImage element,
		DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for InlineLabelContainer end.
	 */
	public DOMVisitorResult visitInlineLabelContainerEnd(
		InlineLabelContainer inlineLabelContainer,
		DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for document part selector end.
	 */
	public DOMVisitorResult visitDocumentPartSelectorEnd(
		DocumentPartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		// Selector end callbacks are pass-through by default; a subclass adds only the ones it
		// needs.
		return currentResult;
	}

	/**
	 * Default impl for section part selector end.
	 */
	public DOMVisitorResult visitSectionPartSelectorEnd(
		SectionPartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for container part selector end.
	 */
	public DOMVisitorResult visitContainerPartSelectorEnd(
		ContainerPartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for par part selector end.
	 */
	public DOMVisitorResult visitParPartSelectorEnd(
		ParPartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for table part selector end.
	 */
	public DOMVisitorResult visitTablePartSelectorEnd(
		TablePartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Default impl for row part selector end.
	 */
	public DOMVisitorResult visitRowPartSelectorEnd(
		RowPartSelector element, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return currentResult;
	}

	/**
	 * Created on first use by getPartRefVisitorSupport and kept for the life of this visitor, so
	 * every call on the same visitor sees the same support object and its state.
	 */
	private PartRef.VisitorSupport mPartRefVisitorSupport;

	/**
	 * Gets the PartRef.VisitorSupport object responsible for handling
	 * part refs.
	 * @return PartRef.VisitorSupport object.
	 */
	public PartRef.VisitorSupport getPartRefVisitorSupport()
	{
		// Lazy creation: a visitor that never reaches a part ref never allocates the support
		// object.
		if (mPartRefVisitorSupport == null)
		{
			mPartRefVisitorSupport = new PartRef.VisitorSupport();
		}
		return mPartRefVisitorSupport;
	}

}
