package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowParentContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.TargetInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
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
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Search for a specified class of DOM elements defined by a root element. Use visitors for this purpose.
 *
 */
public class ElementFinder
{
	/** The logger. */
	private static final Logger LOGGER = StaticLoggerFactory.getLogger(ElementFinder.class);

	/**
	 * Private constructor.
	 */
	private ElementFinder()
	{
		// nothing to do
	}

	/**
	 * Get the parent Root for the given element. The given element itself is returned if it is a Root.
	 *
	 * @param pElement the element to get the parent from
	 * @return the parent for the given element or null
	 */
	public static Root getRoot(Element pElement)
	{
		return getParentElement(pElement, Root.class);
	}

	/**
	 * Get the parent Document for the given element. The given element itself is returned if it is a Document.
	 *
	 * @param pElement the element to get the parent Document from.
	 * @return the parent Document for the given element or null.
	 */
	private static Document getDocument(Element pElement)
	{
		return getParentElement(pElement, Document.class);
	}

	/**
	 * Get the parent table cell for the given element.
	 *
	 * @param pElement the element to get the parent Cell from.
	 * @return the parent Cell for the given element or null.
	 */
	public static Cell getParentCell(Element pElement)
	{
		return getParentElement(pElement, Cell.class);
	}

	/**
	 * Get the parent section for the given element. The given element itself is returned if it is a section.
	 *
	 * @param pElement the element to get the parent section from.
	 * @return the parent AbstractSection for the given element or null.
	 */
	public static AbstractSection getParentSection(Element pElement)
	{
		// A Section anywhere above wins over a nearer AttachmentSection, because both walks start
		// at the element.
		Section s = getParentElement(pElement, Section.class);
		if (s != null)
			return s;

		return getParentElement(pElement, AttachmentSection.class);
	}

	/**
	 * Get the parent element with the exact type of the given clazz for the given pElement. The given element itself
	 * is returned if it has this type. If there is no such element then null will be returned.
	 *
	 * @param pElement the element to get the parent from
	 * @param clazz the exact class of the parent to lookup
	 * @return the parent for the given element or null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T getParentElement(Element pElement, Class<T> clazz)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			// Exact class match: subclasses of clazz are not found. The element itself is tested
			// first.
			if (element.getClass() == clazz)
				return (T) element;
			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Get the parent element of class AbstractInlineField for the given pElement or the given pElement itself if it is
	 * AbstractInlineFieldElement. If there is no parent then null will be returned.
	 *
	 * @param pElement the element to get the parent AbstractInlineFieldElement from
	 * @return the parent AbstractInlineFieldElement of the given element or null
	 */
	public static AbstractInlineField getParentAbstractInlineFieldElement(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof AbstractInlineField)
				return (AbstractInlineField) element;
			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Get a list of all available parent nodes from the given type if existing. If the given element itself is from the
	 * given type it will be added to the result list as well.
	 *
	 * @param pElement the element to inspect.
	 * @param clazz the class of the parents to lookup.
	 * @return a (possible empty) list of all parent nodes from the given class.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> List<T> getAllParentElements(Element pElement, Class<T> clazz)
	{
		List<T> result = new ArrayList<T>();
		// Each next search starts above the last match so it is not found again. The list runs
		// from innermost to outermost.
		for (T parent = getParentElement(pElement, clazz); parent != null; parent = getParentElement(parent
			.getParent(), clazz))
		{
			result.add(parent);
		}
		return result;
	}

	/**
	 * Get the top level parent node from the given type if existing. The given element itself is considered as well.
	 *
	 * @param pElement the element to inspect.
	 * @param clazz the class of the parents to lookup.
	 * @return the top level parent node from the given class or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T getTopLevelParentElement(Element pElement, Class<T> clazz)
	{
		T result = null;
		// The last match of the upward walk is the outermost one.
		for (T parent = getParentElement(pElement, clazz); parent != null; parent = getParentElement(parent
			.getParent(), clazz))
		{
			result = parent;
		}
		return result;
	}

	/**
	 * Get the parent Part for the given pElement.
	 *
	 * @param pElement the element to get the parent Part from.
	 * @return the parent Part for the given element or null if there is no.
	 */
	public static Part getParentPart(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof Part)
				return (Part) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Same as getParentPart but take care of extensions. If an extension is found the element is moved to the extension
	 * target. If not moved a Part is not valid if it contains an extension. The exception is if the Part is the parent
	 * for a PartRef. In this case the PartRef (and the extension) has the really valid part scope.
	 *
	 * @param pElement the element to get the parent Part from.
	 * @return the parent Part for the given element .
	 */
	public static Part getExtensionParentPart(Element pElement)
	{
		// result keeps the first (innermost) Part seen. It is the answer unless an ExtensionDef
		// lies between it and the next Part up, or a PartRef is reached first.
		Part result = null;
		ExtensionDef lastExtensionDef = null;
		Element element = pElement;

		while (element != null)
		{
			if (element instanceof Part)
			{
				// Once an ExtensionDef has been passed, the next Part reached is the scope of the
				// extension target and is returned at once, replacing any Part remembered below.
				if (lastExtensionDef != null)
					return (Part) element;
				else if (result == null)
					result = (Part) element;
			}
			else if (element instanceof PartRef)
			{
				// A PartRef ends the walk. The Part found below it, or null if there was none, is
				// the valid scope.
				return result;
			}
			else if (element instanceof ExtensionDef)
			{
				lastExtensionDef = (ExtensionDef) element;
				Extension extension = lastExtensionDef.getExtension();
				// Jumps to the extension's parent. Together with the getParent() below, the walk
				// continues two levels above the extension, so the extension's direct parent is
				// not tested. An ExtensionDef without an extension simply continues with its own
				// parent.
				if (extension != null)
					element = extension.getParent();
			}

			element = element.getParent();
		}

		return result;
	}

	/**
	 * Get the parent PartRef for the given pElement.
	 *
	 * @param pElement the element to get the parent PartRef from.
	 * @return the parent PartRef for the given pElement or null if there is no parent.
	 */
	public static PartRef getParentPartRef(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof PartRef)
				return (PartRef) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Same as getParentPartRef but load parents from target of ExtensionDef if found.
	 *
	 * @param pElement the element to get the parent PartRef from.
	 * @return the parent PartRef for the given pElement or null if there is no parent.
	 */
	public static PartRef getExtensionParentPartRef(Element pElement)
	{
		Element element = pElement;
		while (element != null)
		{
			if (element instanceof PartRef)
				return (PartRef) element;
			else if (element instanceof ExtensionDef)
			{
				Extension extension = ((ExtensionDef) element).getExtension();
				// Same jump as in getExtensionParentPart: the walk resumes two levels above the
				// extension, and an ExtensionDef without an extension continues with its own
				// parent.
				if (extension != null)
					element = extension.getParent();
			}

			element = element.getParent();
		}

		return null;
	}

	/**
	 * Get the parent Part for the given pElement.
	 *
	 * @param pElement the element to get the parent Part from.
	 * @return the parent Part for the given pElement or null if there is no parent.
	 */
	public static AbstractPart getParentAbstractPart(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof AbstractPart)
				return (AbstractPart) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Get the first parent part with a defined forEach marker or null if there is no.
	 *
	 * @param pElement the element to get the AbstractPart for.
	 * @return an AbstractPart instance with defined forEach or null.
	 */
	public static AbstractPart getParentAbstractPartWithForEachMarker(Element pElement)
	{
		if (pElement == null)
			return null;

		// Each step starts from the parent of the last part, so a part is never tested twice.
		for (AbstractPart part = getParentAbstractPart(pElement); part != null; part = getParentAbstractPart(part
			.getParent()))
		{
			if (part.getForEachMarker() != null)
				return part;
		}
		return null;
	}

	/**
	 * Get the parent container element for the given pElement.
	 *
	 * @param pElement the element to get the parent ContainerElement from.
	 * @return the parent ContainerElement for the given pElement or null if there is no parent.
	 */
	public static ContainerElement getParentContainerElement(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof ContainerElement)
				return (ContainerElement) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Get the parent AbstractContainer for the given pElement. The given element itself is not considered.
	 *
	 * @param pElement the element to get the parent AbstractContainer from.
	 * @return the parent AbstractContainer for the given pElement or null if there is no parent.
	 */
	public static AbstractContainer getParentContainer(Element pElement)
	{
		if (pElement == null)
			return null;

		// Starts at the parent, so an AbstractContainer argument yields its enclosing container.
		// getTopLevelAbstractContainer and isInColumns rely on this to climb.
		Element element = pElement.getParent();
		if (element == null)
			return null;

		do
		{
			if (element instanceof AbstractContainer)
				return (AbstractContainer) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Get the parent table for the given pElement.
	 *
	 * @param pElement the element to get the parent table from.
	 * @return the parent table of the given element or null.
	 */
	public static Table getParentTable(Element pElement)
	{
		Element element = pElement;
		while (element != null)
		{
			if (element instanceof Table)
				return (Table) element;

			element = element.getParent();
		}
		return null;
	}

	/**
	 * Get the top level parent AbstractContainer for the given pElement.
	 *
	 * @param pElement the element to get the top level parent AbstractContainer from.
	 * @return the top level AbstractContainer or null.
	 */
	public static AbstractContainer getTopLevelAbstractContainer(Element pElement)
	{
		AbstractContainer container = getParentContainer(pElement);
		if (container == null)
			return container;

		AbstractContainer result = null;
		while (container != null)
		{
			result = container;
			container = getParentContainer(container);
		}
		return result;
	}

	/**
	 * Get the top level ContainerElement for the given element which is nested below a Section.
	 *
	 * @param pElement the child to start the search from.
	 * @return the top level ContainerElement or null.
	 */
	public static ContainerElement getTopLevelContainer(Element pElement)
	{
		ContainerElement result = getParentContainerElement(pElement);
		if (result == null)
			return result;

		Element parent = result.getParent();
		if (parent instanceof SectionElement)
			return result;

		// Recursing from the parent avoids finding the same container again. The result is the
		// container whose direct parent is a SectionElement, or null if the chain never reaches
		// one.
		return getTopLevelContainer(parent);
	}

	/**
	 * Get the parent row parent (cell, header or footer) for the given pElement.
	 *
	 * @param pElement the element to get the parent RowParentContentElement from.
	 * @return the parent RowParentContentElement for the given pElement or null if there is no parent.
	 */
	public static RowParentContentElement getRowParent(Element pElement)
	{
		if (pElement == null)
			return null;

		Element element = pElement;
		do
		{
			if (element instanceof RowParentContentElement)
				return (RowParentContentElement) element;

			element = element.getParent();
		}
		while (element != null);

		return null;
	}

	/**
	 * Examine if the the given pElement is located in a static container instance.
	 *
	 * @param pElement the pElement to examine.
	 * @return true if the the given pElement is located in a static container instance.
	 */
	public static boolean isInStaticContainer(Element pElement)
	{
		if (ElementFinder.getParentElement(pElement, StaticContainer.class) != null)
			return true;
		return false;
	}

	/**
	 * Examine if the the given pElement is located in an optional container instance.
	 *
	 * @param pElement the pElement to examine.
	 * @return true if the the given pElement is located in an optional container instance.
	 */
	public static boolean isInOptionalContainer(Element pElement)
	{
		if (ElementFinder.getParentElement(pElement, OptionalContainer.class) != null)
			return true;
		return false;
	}

	/**
	 * Examine if the the given pElement is nested below a static content (table header, footer, static or optional
	 * container).
	 *
	 * @param pElement the pElement to examine.
	 * @return true if the the given pElement is nested below a static content.
	 */
	public static boolean isStaticContent(Element pElement)
	{
		// Each check uses an exact class match, so subclasses of these types are not detected.
		if (ElementFinder.getParentElement(pElement, TableHeader.class) != null || //
			ElementFinder.getParentElement(pElement, TableFooter.class) != null || //
			isInStaticContainer(pElement) || //
			isInOptionalContainer(pElement))
		{
			return true;
		}
		return false;
	}

	public static LeafContentElement getNextEditableElement(LeafContentElement pElement, boolean forward,
		boolean includingImages, AbstractPartInstance originalInstance)
	{
		EditableElementVisitor v = new EditableElementVisitor();
		// Empty spans next to the original are skipped by default.
		return v.findNextEditableElement(pElement, forward, includingImages, true, originalInstance)
				.getResultElement();
	}
	
	public static LeafContentElement getNextEditableElement(LeafContentElement pElement, boolean forward,
		boolean includingImages, boolean skipEmptySpans, AbstractPartInstance originalInstance)
	{
		EditableElementVisitor v = new EditableElementVisitor();
		return v.findNextEditableElement(pElement, forward, includingImages, skipEmptySpans, originalInstance)
				.getResultElement();
	}

	public static NextEditableElementResult getNextEditableElementWithInstance(LeafContentElement pElement,
		boolean forward, boolean includingImages, AbstractPartInstance originalInstance)
	{
		EditableElementVisitor v = new EditableElementVisitor();
		return v.findNextEditableElement(pElement, forward, includingImages, true, originalInstance);
	}
	
	public static NextEditableElementResult getNextEditableElementWithInstance(LeafContentElement pElement,
		boolean forward, boolean includingImages, boolean skipEmptySpans, AbstractPartInstance originalInstance)
	{
		EditableElementVisitor v = new EditableElementVisitor();
		return v.findNextEditableElement(pElement, forward, includingImages, skipEmptySpans, originalInstance);
	}

	/**
	 * Find the first Span from the given root element.
	 *
	 * @param pRoot the root element to find the first span for.
	 * @return the Span or null.
	 */
	public static Span findFirstSpan(Element pRoot)
	{
		return findFirstDomElement(pRoot, Span.class);
	}

	/**
	 * Find the last Span from the given root element.
	 *
	 * @param pRoot the root element to find the last span for.
	 * @return the Span or null.
	 */
	public static Span findLastSpan(Element pRoot)
	{
		return findLastDomElement(pRoot, Span.class);
	}

	/**
	 * Find the last Span from the given root element which passes the given visibility test.
	 *
	 * @param pRoot          the root element to find the last span for.
	 * @param visibilityTest the filter a span has to pass.
	 * @return the Span or null.
	 */
	public static Span findLastVisibleSpan(Element pRoot, Predicate<Element> visibilityTest)
	{
		// Forward with count -1 keeps the last span that passes visibilityTest. Table headers and
		// footers are not skipped.
		return (Span) createElementVisitor().findElement(pRoot, Span.class, true, -1, null, true, false,
			visibilityTest);
	}

	/**
	 * Find the last Span from the given root element.
	 *
	 * @param pRoot            the root element to find the last span for.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the Span or null.
	 */
	public static Span findLastSpan(Element pRoot, boolean ignoreHeadersFooters)
	{
		return findLastDomElement(pRoot, Span.class, ignoreHeadersFooters);
	}

	/**
	 * Find the first Span from the given root element.
	 *
	 * @param pRoot            the root element to find the first span for.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the Span or null.
	 */
	public static Span findFirstSpan(Element pRoot, boolean ignoreHeadersFooters)
	{
		return findFirstDomElement(pRoot, Span.class, ignoreHeadersFooters);
	}

	/**
	 * Find the next instance of the given original DOMElement in the visible tree.
	 *
	 * @param original the element to find the next element for.
	 * @param next     a flag, if true the next element is searched, otherwise the previous.
	 * @return the next element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findNextElement(T original, boolean next)
	{
		DOMElementVisitor visitor = createElementVisitor();
		return (T) visitor.findNextElement(original, next, VisitorTarget.BOTH);
	}

	/**
	 * Find the next instance of the given original DOMElement in the visible tree included in the given pRoot element.
	 *
	 * @param root     the containing element to search additional to.
	 * @param original the element to find the next element for.
	 * @param next     a flag, if true the next element is searched, otherwise the previous.
	 * @return the next element or null.
	 */
	public static <T extends Element> T findNextElement(Element root, T original, boolean next)
	{
		return findNextElement(root, original, next, VisitorTarget.BOTH);
	}

	/**
	 * Find the next instance of the given original DOMElement in the visible tree included in the given pRoot element.
	 *
	 * @param root     the containing element to search additional to.
	 * @param original the element to find the next element for.
	 * @param next     a flag, if true the next element is searched, otherwise the previous.
	 * @param target   the target element (MAIN exclude header, footer and static containers)
	 * @return the next element or null.
	 */
	public static <T extends Element> T findNextElement(Element root, T original, boolean next, VisitorTarget target)
	{
		return findNextElement(root, original, next, target, false);
	}

	/**
	 * Find the next instance of the given original DOMElement in the visible tree included in the given pRoot element.
	 *
	 * @param root     the containing element to search additional to.
	 * @param original the element to find the next element for.
	 * @param next     a flag, if true the next element is searched, otherwise the previous.
	 * @param target   the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly should be true if only visible data (partinstance) are taken into account.
	 * @return the next element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findNextElement(Element root, T original, boolean next, VisitorTarget target,
		boolean visibleOnly)
	{
		DOMElementVisitor visitor = createElementVisitor();
		return (T) visitor.findNextElement(root, original, next, -1, target, visibleOnly, null);
	}

	/**
	 * Search for the first instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root the containing element to search additional to.
	 * @param clazz the class to search for.
	 * @return the element or null.
	 */
	public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz)
	{
		return findFirstDomElement(root, clazz, VisitorTarget.BOTH);
	}
	
	public static <T extends Element> T findFirstVisibleDomElement(Element root, Class<T> clazz)
	{
		return findFirstDomElement(root, clazz, VisitorTarget.BOTH, true);
	}
	
	/**
	 * Search for the first instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root             the containing element to search additional to.
	 * @param clazz            the class to search for.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, boolean ignoreHeadersFooters)
	{
		// Unlike the matching findLastDomElement overload, this one restricts the search to parts
		// with a visible instance.
		return findFirstDomElement(root, clazz, VisitorTarget.BOTH, true, ignoreHeadersFooters);
	}

	/**
	 * Search for the first instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @return the element or null.
	 */
	public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target)
	{
		return findFirstDomElement(root, clazz, target, false);
	}

	/**
	 * Search for the first instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly should be true if only visible data (partinstance) are taken into account.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target,
		boolean visibleOnly)
	{
		DOMElementVisitor visitor = createElementVisitor();
		// pForward false makes the visitor abort on the first match, so this returns the first
		// element, not one searched backwards.
		return (T) visitor.findElement(root, clazz, false, -1, target, visibleOnly, false);
	}

	/**
	 * Search for the first instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root             the containing element to search additional to.
	 * @param clazz            the class to search for.
	 * @param target           the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly      should be true if only visible data (partinstance) are taken into account.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target,
		boolean visibleOnly, boolean ignoreHeadersFooters)
	{
		DOMElementVisitor visitor = createElementVisitor();
		return (T) visitor
			.findElement(root, clazz, false, -1, target, visibleOnly, ignoreHeadersFooters);
	}

	/**
	 * Search for the Nth instance of the given DOM Element class from the given pRoot element. If n is
	 * Integer.MIN_VALUE the last element will be returned, other values below 1 return null.
	 *
	 * @param root  the containing element to search additional to.
	 * @param clazz the class to search for.
	 * @param n     the number of the element to get. If the number is greater than the occurrences in the containing
	 *              root then null will be returned.
	 * @return the element or null.
	 */
	public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int n)
	{
		return findNthDomElement(root, clazz, n, VisitorTarget.BOTH);
	}

	/**
	 * Search for the Nth instance of the given DOM Element class from the given pRoot element. If n is
	 * Integer.MIN_VALUE the last element will be returned, other values below 1 return null.
	 *
	 * @param root             the containing element to search additional to.
	 * @param clazz            the class to search for.
	 * @param n                the number of the element to get. If the number is greater than the occurrences in the
	 *                         containing root then null will be returned.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int n,
		boolean ignoreHeadersFooters)
	{
		// The flag is forwarded in the visitor's ignoreHeadersFooters position; visibleOnly is
		// false.
		return findNthDomElement(root, clazz, n, VisitorTarget.BOTH, false, ignoreHeadersFooters);
	}

	/**
	 * Search for the Nth instance of the given DOM Element class from the given pRoot element. If n is
	 * Integer.MIN_VALUE the last element will be returned, other values below 1 return null.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param n      the number of the element to get. If the number is greater than the occurrences in the containing
	 *               root then null will be returned.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @return the element or null.
	 */
	public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int n, VisitorTarget target)
	{
		return findNthDomElement(root, clazz, n, target, false);
	}

	/**
	 * Search for the Nth instance of the given DOM Element class from the given pRoot element. If n is
	 * Integer.MIN_VALUE the last element will be returned, other values below 1 return null.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param n      the number of the element to get. If the number is greater than the occurrences in the containing
	 *               root then null will be returned.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly should be true if only visible data (partinstance) are taken into account.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int n, VisitorTarget target,
		boolean visibleOnly)
	{
		// Integer.MIN_VALUE is let through on purpose. As count it is never reached by mCounter,
		// so the visitor ends with the last match, and the count > 0 check in the visitor returns
		// it.
		if ((n < 1) && (n != Integer.MIN_VALUE))
			return null;

		DOMElementVisitor visitor = createElementVisitor();
		return (T) visitor.findElement(root, clazz, true, n, target, visibleOnly, false);
	}

	/**
	 * Search for the Nth instance of the given DOM Element class from the given pRoot element. If n is
	 * Integer.MIN_VALUE the last element will be returned, other values below 1 return null.
	 *
	 * @param root             the containing element to search additional to.
	 * @param clazz            the class to search for.
	 * @param n                the number of the element to get. If the number is greater than the occurrences in the
	 *                         containing root then null will be returned.
	 * @param target           the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly      should be true if only visible data (partinstance) are taken into account.
	 * @param includeHeaderFooter a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int n, VisitorTarget target,
		boolean visibleOnly, boolean includeHeaderFooter)
	{
		if ((n < 1) && (n != Integer.MIN_VALUE))
			return null;

		DOMElementVisitor visitor = createElementVisitor();
		// The last argument reaches the visitor as its ignoreHeadersFooters flag, so true skips
		// table headers and footers.
		return (T) visitor.findElement(root, clazz, true, n, target, visibleOnly, includeHeaderFooter);
	}

	/**
	 * Search for the last instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root  the containing element to search additional to.
	 * @param clazz the class to search for.
	 * @return the element or null.
	 */
	public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz)
	{
		return findLastDomElement(root, clazz, VisitorTarget.BOTH);
	}

	/**
	 * Search for the last instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, boolean ignoreHeadersFooters)
	{
		return findLastDomElement(root, clazz, VisitorTarget.BOTH, false, ignoreHeadersFooters);
	}
		
	/**
	 * Search for the last instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @return the element or null.
	 */
	public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target)
	{
		return findLastDomElement(root, clazz, target, false);
	}

	/**
	 * Search for the last instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root   the containing element to search additional to.
	 * @param clazz  the class to search for.
	 * @param target the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly should be true if only visible data (partinstance) are taken into account.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target,
		boolean visibleOnly)
	{
		DOMElementVisitor visitor = createElementVisitor();
		// pForward true with count -1 never aborts, so the last match in visit order is returned.
		return (T) visitor.findElement(root, clazz, true, -1, target, visibleOnly, false);
	}

	/**
	 * Search for the last instance of the given DOM Element class from the given pRoot element.
	 *
	 * @param root             the containing element to search additional to.
	 * @param clazz            the class to search for.
	 * @param target           the target element (MAIN exclude header, footer and static containers)
	 * @param visibleOnly      should be true if only visible data (partinstance) are taken into account.
	 * @param ignoreHeadersFooters a flag to skip table headers and footers.
	 * @return the element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target,
		boolean visibleOnly, boolean ignoreHeadersFooters)
	{
		DOMElementVisitor visitor = createElementVisitor();
		return (T) visitor
			.findElement(root, clazz, true, -1, target, visibleOnly, ignoreHeadersFooters);
	}

	/**
	 * Find the last element from the given pRoot element.
	 *
	 * @param pRoot the root element to find the last element for.
	 * @return the element (pRoot will be returned if pRoot is an leaf element).
	 */
	public static final Element findLastElement(Element pRoot)
	{
		// Descends through the last child at every level and returns the deepest last element.
		// pRoot must not be null.
		int size = pRoot.getChildren().size();
		if (size == 0)
			return pRoot;

		return findLastElement((Element) pRoot.getChildren().get(size - 1));
	}

	/**
	 * Search for the next span from the given start position (navigation in the visible tree).
	 *
	 * @param start the start position.
	 * @return the next span or null.
	 */
	public static Span findFirstSpanStartingAt(Element start)
	{
		SpanVisitor visitor = new SpanVisitor();
		return visitor.findNextSpan(start);
	}

	/**
	 * Get the the number of the given element in the given pRoot.
	 *
	 * @param pRoot the the element to search from.
	 * @param toFind the element to step search for.
	 * @return the number of the given element ether from pRoot.
	 */
	public static int getElementNumber(Element pRoot, Element toFind)
	{
		if ((pRoot == null) || (toFind == null))
			return -1;

		ElementCounter cv = new ElementCounter();
		return cv.getElementNumber(pRoot, toFind);
	}

	/**
	 * Get the number of elements of the given class inside the given element and its children.
	 *
	 * @param root  subtree in which the elements get counted.
	 * @param clazz class to count.
	 * @return number of counted elements
	 */
	public static int getElementCount(Element root, Class<? extends Element> clazz)

	{
		return getElementCount(root, clazz, false);
	}

	/**
	 * Determine the Language focused by the given Element in this instance. In order to determine this information it
	 * will traverse up the element tree until an Element with a defined language is found. If no such element is found,
	 * the function returns null. In case the {@link Element} contains a {@link ScriptableLanguage} the language is
	 * determined.
	 *
	 * @return The computed locale or null.
	 */
	public static Language getElementLanguage(Element element, AbstractPartInstance currentInstance)
	{
		// The element's own language is tried before any ancestor's.
		if (element instanceof NonLeafContentElement)
		{
			ScriptableLanguage lang = ((NonLeafContentElement) element).getLanguage();
			Language result = evaluateLanguage(currentInstance, lang);
			if (result != null)
				return result;
		}

		while (element != null)
		{
			element = element.getParent();
			if (element instanceof NonLeafContentElement)
			{
				ScriptableLanguage lang = ((NonLeafContentElement) element).getLanguage();
				Language result = evaluateLanguage(currentInstance, lang);
				if (result != null)
					return result;
			}

			// When the walk passes an AbstractPart, the instance moves to the parent instance.
			// Scripted languages above the part are then evaluated in the matching outer instance.
			if ((element instanceof AbstractPart) && (currentInstance != null)
				&& (currentInstance.getParent() instanceof AbstractPartInstance))
			{
				currentInstance = (AbstractPartInstance) currentInstance.getParent();
			}
		}
		return null;
	}

	private static Language evaluateLanguage(AbstractPartInstance currentInstance, ScriptableLanguage lang)
	{
		if (lang != null && !lang.isNull())
		{
			// Constant languages need no instance. A scripted language without an instance yields
			// null, and the search moves on to the ancestors.
			if (!lang.needsExecuteScript())
				return lang.getConstantLanguage();
			else if (currentInstance != null)
				return lang.getComputed(currentInstance);
		}
		return null;
	}
	
	/**
	 * Get the number of elements of the given class inside the given element and its children.
	 *
	 * @param root                 subtree in which the elements get counted.
	 * @param clazz                class to count.
	 * @param ignoreHeadersFooters flag for skipping header/footer.
	 * @return number of counted elements
	 */
	public static int getElementCount(Element root, Class<? extends Element> clazz, boolean ignoreHeadersFooters)
	{
		if ((root == null) || (clazz == null))
			return 0;

		ElementCounter cv = new ElementCounter();
		return cv.getElementCount(root, clazz, ignoreHeadersFooters);
	}

	/**
	 * Finds the sections inside the given root part instance tree.
	 *
	 * @param root        The root of the visit.
	 * @param visibleOnly if true, parts with an invisible current instance are skipped.
	 * @return List of AbstractSections found.
	 */
	public static List<AbstractSection> findSections(Element root, boolean visibleOnly)
	{
		final List<AbstractSection> sections = new ArrayList<AbstractSection>();

		try
		{
			root.accept(new DOMVisitorAdapter()
			{
				@Override
				protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
					throws DOMVisitorException
				{
					// Visibility here uses the current instance only. An invisible instance hides
					// the part and all sections below it.
					if (visibleOnly)
					{
						AbstractPartInstance i = getCurrentInstance();
						if ((i != null) && (!i.isVisible()))
						{
							return DOMVisitorResult.SKIP_CHILDREN;
						}
					}
					return super.abstractPartStart(visitor, element, userData);
				}

				@Override
				public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
				{
					sections.add(element);
					// Sections nested inside a found section are not collected.
					return DOMVisitorResult.SKIP_CHILDREN;
				}

				@Override
				public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection attachmentSection, Map userData)
					throws DOMVisitorException
				{
					sections.add(attachmentSection);
					return DOMVisitorResult.SKIP_CHILDREN;
				}

			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return sections;
	}

	/**
	 * Finds the visible configured target media inside the given root part instance tree.
	 *
	 * @param root The root of the visit.
	 * @return configured target media.
	 */
	public static List<String> findOutputSettingsTargetMedias(Element root)
	{

		final List<String> medias = new ArrayList<String>();

		try
		{
			root.accept(new DOMVisitorAdapter()
			{
				private void checkTargetMedia(OutputSettingsInstancesHolder element)
				{
					List<OutputSettingsInstance> outputSettingsInstances = element.getOutputSettingsInstances();
					// A holder without output settings contributes nothing. Targets that are not
					// visible are ignored.
					if (outputSettingsInstances == null)
						return;

					for (OutputSettingsInstance outputSettingsInstance : outputSettingsInstances)
					{
						for (TargetInstance targetElement : outputSettingsInstance.getTargets())
						{
							if (targetElement.isVisible())
							{
								medias.add(targetElement.getMedium());
							}
						}
					}
				}

				@Override
				public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
					throws DOMVisitorException
				{
					checkTargetMedia(element);
					return DOMVisitorResult.CONTINUE;
				}

				@Override
				public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData)
					throws DOMVisitorException
				{
					checkTargetMedia(element);
					return DOMVisitorResult.CONTINUE;
				}

				@Override
				public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance sectionPartInstance,
					Map userData) throws DOMVisitorException
				{
					// Only root and document part instances contribute media. Section part
					// instances and everything below them are skipped. The same medium may appear
					// more than once.
					return DOMVisitorResult.SKIP_CHILDREN;
				}

			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return medias;
	}

	/**
	 * Get a list of all available AbstractParts {@see TreePosition} above the given element (as root for tree
	 * navigation).
	 *
	 * @param position the position of the origin element starting at the dom root element.
	 * @param dom      the dom root to resolve position and go up in the tree to find available AbstractParts.
	 * @param selParts a flag if Parts should be included in the result.
	 * @param selRefs  a flag if PartRefs should be included in the result.
	 * @return the list of parts or refs (or both).
	 */
	public static List<? extends AbstractPart> getParts(TreePosition position, Element dom, boolean selParts,
		boolean selRefs)
	{
		if (position == null)
			return Collections.EMPTY_LIST;

		Element element;
		try
		{
			element = position.resolve(dom);
		}
		catch (Exception ex)
		{
			// A position that cannot be resolved against dom yields an empty list.
			return Collections.EMPTY_LIST;
		}

		List<AbstractPart> result = new ArrayList<AbstractPart>();
		// Counts open ExtensionDefs between the start element and the current element. While the
		// count is above zero and refs are selected, nothing is added, not even Parts. The test
		// runs before the decrement, so the PartRef that closes an extension is itself left out.
		// Example: span < ExtensionDef < PartRef < Part. The ExtensionDef raises the count to 1.
		// The PartRef is skipped and lowers it to 0. Then the Part is added.
		int skipUpToNextPartRef = 0;
		while (element != null)
		{
			// With selRefs false the skip counter never suppresses anything, so every Part on the
			// way up is added regardless of extensions.
			if (!(selRefs && (skipUpToNextPartRef > 0)) && //
				((selParts && (element instanceof Part)) || //
					(selRefs && (element instanceof PartRef))))
			{
				result.add((AbstractPart) element);
			}

			if (element instanceof ExtensionDef)
			{
				skipUpToNextPartRef += 1;
			}

			if ((element instanceof PartRef) && (skipUpToNextPartRef > 0))
			{
				skipUpToNextPartRef -= 1;
			}
			element = element.getParent();
		}
		return result;
	}

	public static List<AbstractPart> getAbstractParts(TextSelection selection, Element dom)
	{
		List<AbstractPart> result = (List<AbstractPart>) getParts(dom, true, true);
		removeNotSelected(result, selection);

		return result;
	}

	public static List<Part> getParts(TextSelection selection, Element dom)
	{
		List<Part> result = (List<Part>) getParts(dom, true, false);
		removeNotSelected(result, selection);

		return result;
	}

	public static List<PartRef> getPartRefs(TextSelection selection, Element dom)
	{
		List<PartRef> result = (List<PartRef>) getParts(dom, false, true);
		removeNotSelected(result, selection);

		return result;
	}

	public static List<? extends AbstractPart> getParts(Element dom, boolean parts, boolean refs)
	{
		// For a Table root the headers and footers are fed to the visitor explicitly at the table
		// start. A failed visit discards partial results and returns an empty list.
		PartVisitor visitor = dom instanceof Table ? new TablePartVisitor(parts, refs) : new PartVisitor(parts, refs);
		try
		{
			dom.accept(visitor, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.debug(e.getMessage(), e);
			return Collections.emptyList();
		}

		return visitor.getParts();
	}

	public static List<? extends PartSelector> getPartSelectors(Element dom)
	{
		PartSelectorVisitor visitor = new PartSelectorVisitor();
		try
		{
			dom.accept(visitor, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.debug(e.getMessage(), e);
			return Collections.emptyList();
		}

		return visitor.getPartSelectors();
	}

	public static List<AbstractPart> getModels(Element dom, boolean selectableOnly)
	{
		PartVisitor visitor = new ModelVisitor(selectableOnly);
		try
		{
			dom.accept(visitor, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.debug(e.getMessage(), e);
			return Collections.emptyList();
		}

		return visitor.getParts();
	}

	public static AbstractPart getTopPart(Element element, Element root)
	{
		AbstractPart result = null;
		// root must be an ancestor of element or null. The result is the outermost AbstractPart
		// strictly below root.
		while (element != root)
		{
			if (element instanceof AbstractPart)
			{
				result = (AbstractPart) element;
			}

			element = element.getParent();
		}

		return result;
	}

	public static DocumentPart getEditableDocumentPart(Element element, String[] userRoles)
	{
		DocumentPart docPart = getParentElement(element, DocumentPart.class);
		// Returns the nearest DocumentPart, the element itself included, that grants EDIT to the
		// given roles.
		while (docPart != null)
		{
			if (docPart.isAllowed(userRoles, PartOperation.EDIT))
				return docPart;

			docPart = getParentElement(docPart.getParent(), DocumentPart.class);
		}

		return null;
	}

	public static boolean hasParts(List<Element> contentElement)
	{
		for (Element element : contentElement)
		{
			if (hasParts(element))
				return true;
		}
		return false;
	}

	public static boolean hasParts(Element<?, ?> element)
	{
		// The element itself counts, then its subtree depth-first.
		if (element instanceof AbstractPart)
			return true;
		for (Element c : element.getChildren())
		{
			if (hasParts(c))
				return true;
		}
		return false;
	}

	public static List<Element> getContent(Element root)
	{
		final List<Element> result = new ArrayList<Element>();

		try
		{
			// Collects top-level content only: children of paragraphs, images, tables and
			// attachment sections are not entered.
			root.accept(new DOMVisitorAdapter(false, null)
			{
				@Override
				protected PartRef.VisitorSupport createPartRefVisitorSupport()
				{
					return new PartRef.VisitorSupport(true);
				}

				@Override
				public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
				{
					result.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}

				@Override
				public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
				{
					result.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}

				@Override
				public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException
				{
					result.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}

				@Override
				public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData)
					throws DOMVisitorException
				{
					result.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}

			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return result;
	}

	public static TreePosition[] getVisibleContentStartEnd(Element root)
	{
		return getVisibleContentStartEnd(root, null);
	}

	public static TreePosition[] getVisibleContentStartEnd(Element root, Language language)
	{
		return getVisibleContentStartEnd(root, language, false);
	}

	public static TreePosition[] getVisibleContentStartEnd(Element root, boolean startOnly)
	{
		return getVisibleContentStartEnd(root, null, startOnly);
	}

	public static TreePosition[] getVisibleContentStartEnd(Element root, Language language, boolean startOnly)
	{
		// The language context lets visibility be evaluated in the given language. It is pushed
		// only when a language is given, and only then popped, in finally so a failure cannot
		// leave it behind.
		if (language != null)
			ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(language));

		try
		{
			VisibleContentVisitor visitor = startOnly ? new VisibleContentStartVisitor() : new VisibleContentVisitor();
			return visitor.getStartEnd(root);
		}
		finally
		{
			if (language != null)
				ContextRegistry.getInstance().pop(LanguageContext.class);
		}
	}

	private static void removeNotSelected(List<? extends AbstractPart> parts, TextSelection selection)
	{
		TreePosition closestCommonParent = null;
		// A null selection leaves the list untouched, so every part found by getParts is returned.
		if (selection != null)
		{
			List<AbstractPart> toRemove = new ArrayList<AbstractPart>();
			for (AbstractPart part : parts)
			{
				if (!selection.isInside(new TreePosition(part), true))
				{
					toRemove.add(part);
				}
				else
				{
					// The common parent is computed only once, on the first selected part. Only
					// that part's extension parents are pruned; later selected parts do not
					// trigger it again.
					if (closestCommonParent == null)
					{
						closestCommonParent = TreePosition.getClosestCommonParent(selection.getStartPosition(),
							selection.getEndPosition());

						Element parent = closestCommonParent.resolve(part);
						removeExtensionParents(parent, toRemove);
					}
				}
			}
			// Removal is deferred until after the loop so the list is not modified while it is
			// iterated. toRemove may hold an element twice; each remove call drops one occurrence.
			for (AbstractPart partToRemove : toRemove)
			{
				parts.remove(partToRemove);
			}
		}
	}

	private static void removeExtensionParents(Element parent, List<AbstractPart> toRemove)
	{
		// Same counting rule as getParts(TreePosition, ...). Every AbstractPart met while at least
		// one ExtensionDef is open goes into toRemove. Because the test comes before the
		// decrement, that includes the PartRef that closes the extension. An ExtensionDef met with
		// the counter at zero is not removed itself.
		int skipNextPartRef = 0;
		while (parent != null)
		{
			if ((skipNextPartRef > 0) && (parent instanceof AbstractPart))
				toRemove.add((AbstractPart) parent);
			if (parent instanceof ExtensionDef)
				skipNextPartRef += 1;
			if ((parent instanceof PartRef) && (skipNextPartRef > 0))
				skipNextPartRef -= 1;

			parent = parent.getParent();
		}
	}

	/**
	 * Determine if a {@link de.dorrevia.mtext.tonic.dom.element.Element} has a provided container as parent.
	 *
	 * @param element   The element that contains the container to check.
	 * @param container The provided container to check for on the element parent.
	 * @return Flag indicating if the provided container is a parent.
	 */
	public static boolean hasParent(Element element, Element container)
	{
		Element parentContainer = element;
		while (parentContainer != null)
		{
			// The element itself counts as its own parent here.
			if (parentContainer == container)
				return true;

			parentContainer = parentContainer.getParent();
		}

		return false;
	}

	/**
	 * Get all cells which are in the selection.
	 *
	 * @param selection The selection
	 * @param dom the dom root to resolve the selection positions.
	 * @return the selected cells or an empty list if the selection is no table selection.
	 */
	public static List<Cell> findSelectedCells(TextSelection selection, Element dom)
	{
		if (selection.isTableSelection(dom))
		{
			Cell firstCell = (Cell) selection.getStartPosition().resolve(dom);
			Table.TablePosition start = Table.getCellPosition(firstCell);
			Cell lastCell = (Cell) selection.getEndPosition().resolve(dom);
			Table.TablePosition end = Table.getCellPosition(lastCell);

			RowParentContentElement firstCellParent = getRowParent(firstCell);
			RowParentContentElement lastCellParent = getRowParent(lastCell);
			// Cells under the same header, footer or body are taken as a rectangle between the two
			// positions.
			if (firstCellParent.equals(lastCellParent))
			{
				return Table.getCells(start, end, (TableElement) lastCellParent);
			}
			else if (firstCellParent instanceof TableHeader || lastCellParent instanceof TableFooter)
			{
				List<Cell> result = new ArrayList<Cell>();
				Table.TablePosition endCellOfFirstParent = Table.getCellPosition(findLastDomElement(
					(Element) firstCellParent, Cell.class, false));

				result.addAll(Table.getCells(start, endCellOfFirstParent, (TableElement) firstCellParent));

				// A selection from header to footer also takes all body cells of the table, with
				// headers and footers left out.
				if (firstCellParent instanceof TableHeader && lastCellParent instanceof TableFooter)
				{
					Table table = getParentElement(lastCell, Table.class);
					Table.TablePosition startCellOfTable = Table.getCellPosition(findFirstDomElement(table,
						Cell.class,
						true));
					Table.TablePosition endCellOfTable = Table.getCellPosition(findLastDomElement(table, Cell.class,
						true));

					result.addAll(
						Table.getCells(startCellOfTable, endCellOfTable, getParentElement(lastCell, Table.class)));
				}

				Table.TablePosition startCellOfSecondParent = Table.getCellPosition(findFirstDomElement(
					(Element) lastCellParent, Cell.class, !(lastCellParent instanceof TableFooter)));
				result.addAll(Table.getCells(startCellOfSecondParent, end, (TableElement) lastCellParent));

				return result;
			}
			else
			{
				return Table.getCells(start, end, getParentElement(lastCell, Table.class));
			}
		}
		else
		{
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Does the given Element contains content recursively.
	 */
	public static boolean hasContent(Element element)
	{
		return hasContent(element, false);
	}
	
	public static boolean hasContent(Element element, boolean allowEmptySpanItems)
	{
		if (element != null)
		{
			ElementContentVisitor visitor = new ElementContentVisitor(allowEmptySpanItems);
			return visitor.hasContent(element);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Find the numbering container element for Elements. This searches the container elements in the parent tree for a
	 * Numbering child with the given id which is located before the element.
	 *
	 * @param element the element to get the Numbering container from.
	 * @param numberingId the numbering id
	 * @return the Numbering container or null.
	 */
	public static Numbering getNumberingFor(Element element, String numberingId)
	{
		if (numberingId != null)
		{
			Element<?, ?> previous = null;
			Element<?, ?> parent = element;
			// Containers are searched from the innermost outwards, so the nearest preceding
			// numbering with the id wins.
			while (parent != null)
			{
				if (parent instanceof ContainerElement)
				{
					ElementList<?> children = parent.getChildren();
					// Children are scanned only up to the child on the path to the element, so
					// only numberings placed before it count. Example: container children N1, P,
					// N2 with the element inside P: N1 is found, N2 is not. On the element itself
					// previous is null, so all its children are scanned.
					for (Element<?, ?> child : children)
					{
						if (child == previous)
							break;
						if ((child instanceof Numbering) && (numberingId.equals(((Numbering) child).getId())))
							return (Numbering) child;
					}
				}
				previous = parent;
				parent = parent.getParent();
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public static List<Numbering> getNumberingsFor(Element element)
	{
		List<Numbering> result = new ArrayList<Numbering>();
		// Same before-the-element rule as getNumberingFor. The list is ordered innermost container
		// first and, within one container, in child order.
		Element<?, ?> previous = null;
		Element<?, ?> parent = element;
		while (parent != null)
		{
			if (parent instanceof ContainerElement)
			{
				ElementList<?> children = parent.getChildren();
				for (Element<?, ?> child : children)
				{
					if (child == previous)
						break;
					if (child instanceof Numbering)
						result.add((Numbering) child);
				}
			}
			previous = parent;
			parent = parent.getParent();
		}
		return result;
	}

	/**
	 * Get all numbering containers located below the given pRoot element.
	 *
	 * @param root the element to search below.
	 * @return all numbering container elements below the given pRoot element.
	 */
	public static List<Numbering> getNumberings(Element root)
	{
		final List<Numbering> result = new ArrayList<Numbering>();

		try
		{
			root.accept(new DOMVisitorAdapter(false, null)
			{
				@Override
				protected PartRef.VisitorSupport createPartRefVisitorSupport()
				{
					return new PartRef.VisitorSupport(true);
				}

				// Numberings nested inside paragraphs are not collected, because paragraph
				// contents are skipped below.
				public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException
				{
					result.add(element);
					return super.visitNumberingStart(element, userData);
				}

				@Override
				public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
				{
					return DOMVisitorResult.SKIP_CHILDREN;
				}

			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Get all numbering pars located below the given pRoot element.
	 *
	 * @param root the element to search below.
	 * @return all numbering pars located below the given pRoot element
	 */
	public static List<Par> getNumberingPars(Element root)
	{
		final List<Par> result = new ArrayList<Par>();

		try
		{
			root.accept(new DOMVisitorAdapter(false, null)
			{
				@Override
				protected PartRef.VisitorSupport createPartRefVisitorSupport()
				{
					return new PartRef.VisitorSupport(true);
				}

				@Override
				public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
				{
					if (element.getNumberingRef() != null)
						result.add(element);

					return DOMVisitorResult.SKIP_CHILDREN;
				}

			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Get all numbering pars located below the given pRoot element for the given numbering container.
	 *
	 * @param root the element to search below.
	 * @return all numbering pars located below the given pRoot element
	 */
	public static List<Par> getNumberingParsForNumbering(Element root, final Numbering numbering)
	{
		final List<Par> result = new ArrayList<Par>();

		try
		{
			root.accept(new DOMVisitorAdapter(false, null)
			{
				@Override
				protected PartRef.VisitorSupport createPartRefVisitorSupport()
				{
					return new PartRef.VisitorSupport(true);
				}

				@Override
				public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
				{
					if (numbering.isReferencedBy(element))
						result.add(element);

					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}, null);
		}
		catch (DOMVisitorException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Get all numberings which are direct children of the given parent.
	 *
	 * @param parent the parent element to get the numberings from.
	 * @return the children as list
	 */
	public static List<Numbering> getNumberingChildren(ContainerElement parent)
	{
		List<Numbering> result = null;

		ElementList<ContainerChild> children = parent.getChildren();
		for (ContainerChild element : children)
		{
			if (element instanceof Numbering)
			{
				if (result == null)
					result = new ArrayList<Numbering>();
				result.add((Numbering) element);
			}
		}

		// The shared empty list is immutable; callers must not add to the result when nothing was
		// found.
		return result == null ? Collections.EMPTY_LIST : result;
	}

	/**
	 * Try to find an editable position (for force editing) in one of the PartRefs in which the span is located.
	 *
	 * @param position the original position to find a new startposition besides one of the parents there.
	 * @param instance the original part to get an editable instance from.
	 * @param userRoles the roles for editing.
	 * @return an editable start position or null.
	 */
	public static TreePosition checkModelStartEndPosition(TreePosition position, Span span,
		AbstractPartInstance instance, String[] userRoles)
	{
		PartRef model = ElementFinder.getParentPartRef(span);
		List<PartRef> models = new ArrayList<PartRef>();
		boolean start = false;
		boolean end = false;
		while (model != null)
		{
			// PartRefs are examined from the innermost outwards. The innermost one decides whether
			// the position is at the start or at the end of its visible content; anything else
			// returns null.
			TreePosition[] startEnd = getVisibleContentStartEnd(model, span.getTranslationLanguage());
			if (startEnd[0] == null)
				break;

			if ((!start) && (!end))
			{
				// End means same element as the last visible position and an offset equal to the
				// span's full length in this instance. Start is only checked when end failed.
				end = position.equalElement(startEnd[1]) && (position.getOffset() == span.length(instance));
				start = (!end) && (position.equals(startEnd[0]));
				if (!(start || end))
					return null;
			}
			else
			{
				// Outer refs are collected only while the position is still at one of their
				// visible edges.
				if (!(position.equalElement(startEnd[0]) || position.equalElement(startEnd[1])))
					break;
			}

			// Inserting at index 0 orders the list outermost first, so the outermost editable ref
			// is preferred.
			models.add(0, model);
			model = ElementFinder.getParentPartRef(model.getParent());
		}

		for (PartRef ref : models)
		{
			Element parent = ref.getParent();
			Part part = ElementFinder.getParentPart(parent);

			// Refs whose enclosing Part denies EDIT, and paragraph refs, are not offered as
			// positions.
			if (!part.isAllowed(userRoles, PartOperation.EDIT) || (ref instanceof ParPartRef))
				continue;

			TreePosition parentPosition = new TreePosition(parent);
			int index = parent.getChildElementIndex(ref);
			// Position inside the ref's parent, before the ref for start or after it for end.
			// Example: ref at child index 2 gives index 2 for start and 3 for end.
			return new TreePosition(parentPosition, start ? index : index + 1);
		}

		return null;
	}

	/**
	 * Get all cells which are in the column at the given index
	 *
	 * @param table the table to search in.
	 * @param index the column index.
	 * @return the cells of the given table whose computed index equals the given index.
	 */
	public static List<Cell> getCellsByColumnIndex(TableElement table, int index)
	{
		TableColumnIndexCellSearcher s = new TableColumnIndexCellSearcher();
		return s.getCellsAtIndex(table, index);
	}

	/**
	 * Get all notes of a footnote or endnote container.
	 *
	 * @param noteContainer The note container
	 * @return a list of notes or an empty list.
	 */
	public static List<Note> getNotes(INoteContainer noteContainer)
	{
		if ((noteContainer instanceof FootnoteContainer) || (noteContainer instanceof EndnoteContainer))
		{
			NoteSearcher s = new NoteSearcher(noteContainer instanceof FootnoteContainer ? NoteType.FOOTNOTE
				: NoteType.ENDNOTE);

			return s.getNotes(noteContainer);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Find all note references in the dom for the given note id.
	 *
	 * @param noteId - the id to get the note references.
	 * @return a list of all spans with NoteRef for the given id.
	 */
	public static List<Span> findNotesRef(Element root, String noteId)
	{
		NoteRefSearcher s = new NoteRefSearcher();
		return s.getNotes(root, noteId);
	}

	/**
	 * Find the first ContainerElement child given pRoot.
	 *
	 * @param root the containing pRoot element to search additional to.
	 * @return the first ContainerElement from pRoot.
	 */
	public static ContainerElement findFirstContainerElement(Element root)
	{
		return new ContainerElementVisitor().findFirst(root);
	}

	/**
	 * Find all parent parts which has a forEach marker
	 *
	 * @param dom              Element
	 * @param parentThreshold, a ancestor element
	 * @return List of ForEachMarker parents of the given dom child.
	 */
	public static List<Part> findForEachInParents(Element dom, Element parentThreshold)
	{
		List<Part> result = new ArrayList<Part>();
		Element parent = dom;
		while (parent != null)
		{
			// parentThreshold must not be null. The threshold and everything above it are
			// excluded, and the list runs innermost first.
			if (parentThreshold.equals(parent))
				break;

			if (parent instanceof Part)
			{
				Part parentPart = (Part) parent;
				if (parentPart.getForEach() != null)
					result.add(parentPart);
			}
			parent = parent.getParent();
		}
		return result;
	}

	/**
	 * Find if the given element dom is located in a forEach.
	 *
	 * @param dom Element
	 * @return true if the given dom is a child in a forEach.
	 */
	public static boolean isInForEach(Element dom)
	{
		// The element itself counts when it is an AbstractPart.
		while (dom != null)
		{
			if (dom instanceof AbstractPart)
			{
				AbstractPart p = (AbstractPart) dom;
				if (p.hasForEach())
					return true;
			}

			dom = dom.getParent();
		}
		return false;
	}

	/**
	 * Find if the given element recursively contains a marker.
	 *
	 * @param element Element
	 * @return true if the given element contains a marker.
	 */
	public static boolean containsMarker(AbstractElement element)
	{
		MarkerChecker m = new MarkerChecker();
		return m.containsMarker(element);
	}

	/**
	 * Find the next instance of the given original DOMElement in the visible tree.
	 *
	 * @param regionName name of the region where the search starts
	 * @param original   the element to find the next element for.
	 * @param next       a flag, if true the next element is searched, otherwise the previous.
	 * @return the next element or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T findNextElementInRegion(String regionName, T original, boolean next)
	{
		return (T) new DOMElementVisitorByRegion(regionName).findNextElement(original, next, VisitorTarget.BOTH);
	}

	public static boolean hasResponsiveLayoutRef(Document document)
	{
		return new ResponsiveLayoutFinder().hasResponsiveLayoutRef(document);
	}

	public static List<ResponsiveLayouts> getResponsiveLayouts(Document document)
	{
		return new ResponsiveLayoutFinder().findResponsiveLayouts(document);
	}

	public static List<PartRef> findPartRefWithModelEditingTarget(RootPart rootPart, List<String> pattern)
	{
		return new ModelEditingTargetPatternFinder().findPartRefWithPattern(rootPart, pattern);
	}

	/**
	 * Finds for a given element whether it is placed in a multiple column context or not.
	 *
	 * @param element the element to find
	 * @return true if element is placed in columns, otherwise false
	 */
	public static boolean isInColumns(Element element)
	{
		AbstractContainer container = getParentContainer(element);
		while (container != null)
		{
			Style style = container.getStyle();
			// Only styles that support the column property group are checked. More than one column
			// in any enclosing container is enough.
			if (style.isPropertyGroupSupported("ColumnPropertyGroup"))
			{
				ColumnsDefinition columnsDef = (ColumnsDefinition) style.getProperty(ColumnProperties.COLUMNS_DEFINITION);
				if (columnsDef != null)
				{
					if (columnsDef.getColumnsCount() > 1)
					{
						return true;
					}
				}
			}
			container = getParentContainer(container);
		}

		return false;
	}

	/**
	 * Visitor implementation to find the first Span after the given start position.
	 */
	private static class SpanVisitor extends DOMVisitorAdapter
	{
		private TreePosition mStart;
		private Span mResult;

		public Span findNextSpan(Element start)
		{
			try
			{
				mStart = new TreePosition(start);
				// The whole Root is visited, not only the subtree of start. Without a Root the
				// result is null.
				Root root = getParentElement(start, Root.class);
				if (root != null)
					root.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			return mResult;
		}

		// Visitor support
		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
			throws DOMVisitorException
		{
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
		{
			// Spans without items are never a result.
			if (element.getItemCount() == 0)
				return DOMVisitorResult.CONTINUE;

			TreePosition position = new TreePosition(element);

			// if the start position is inside element then skip also other children.
			if (mStart.isInParentTreeOf(position) && (position.compareTo(mStart) > 0))
			{
				mResult = element;
				return DOMVisitorResult.ABORT;
			}

			// Only the first span ordered after the start is kept; later ones do not replace it.
			if ((mResult == null) && (position.compareTo(mStart) > 0))
			{
				mResult = element;
			}
			return DOMVisitorResult.CONTINUE;
		}
	}

	/**
	 * The result of findNextEditableElement consists of the next editable element and the partInstance.
	 */
	public static class NextEditableElementResult
	{
		private final LeafContentElement mResultElement;
		private final AbstractPartInstance mResultInstance;

		public NextEditableElementResult(LeafContentElement result, AbstractPartInstance resultInstance)
		{
			mResultElement = result;
			mResultInstance = resultInstance;
		}

		/**
		 * @return the result
		 */
		public LeafContentElement getResultElement()
		{
			return mResultElement;
		}

		/**
		 * @return the resultInstance
		 */
		public AbstractPartInstance getResultInstance()
		{
			return mResultInstance;
		}

	}
	
	/**
	 * Visitor implementation to find the next editable element after the given start position.
	 */
	private static class EditableElementVisitor extends DOMVisitorAdapter
	{
		private LeafContentElement mOriginal;
		private LeafContentElement mPrevious;
		private LeafContentElement mResult;
		private boolean mForward;
		private boolean mIncludingImages;
		private VisitorTarget mTarget;
		private boolean mSkipEmptySpans;

		// the instance-related information
		private AbstractPartInstance mOriginalInstance;
		private AbstractPartInstance mPreviousInstance;
		private AbstractPartInstance mResultInstance;

		public NextEditableElementResult findNextEditableElement(LeafContentElement pOriginal, boolean pForward,
			boolean pIncudingImages, boolean pSkipEmptySpans, AbstractPartInstance originalInstance)
		{
			mForward = pForward;
			mIncludingImages = pIncudingImages;
			mSkipEmptySpans = pSkipEmptySpans;
			mOriginal = pOriginal;
			mPrevious = null;
			mResult = null;

			mOriginalInstance = originalInstance;
			mPreviousInstance = null;
			mResultInstance = null;

			try
			{
				// Search scope: the enclosing InlineLabelContainer, else the outermost
				// AbstractContainer. Static, footnote, endnote and inline label containers are
				// searched on their own as REPEATED_CONTENT. Anything else widens the scope to the
				// whole RootPart as MAIN_CONTENT, where static containers are skipped.
				Element root = getParentElement(mOriginal, InlineLabelContainer.class);
				if (root == null)
				{
					root = getTopLevelAbstractContainer(mOriginal);
				}
				if (!shouldVisitContainerOnly(root))
				{
					root = getParentElement(mOriginal, RootPart.class);
					mTarget = VisitorTarget.MAIN_CONTENT;
				}
				else
				{
					mTarget = VisitorTarget.REPEATED_CONTENT;
				}
					
				if (root != null)
				{
					// initialize the current instance stack
					if (mOriginalInstance != null)
					{
						AbstractPartInstance rootInstance = null;
						if (!(root instanceof RootPart))
						{
							// we want to search only in the scope of the parent part
							AbstractPart rootParentAbstractPart = getParentAbstractPart(root.getParent());
							
							// Climbs the instance chain until it reaches the instance of the part
							// that encloses the search root. If no instance matches, tmp ends as
							// null and nothing is pushed. Pushing it makes getCurrentInstance()
							// during the visit line up with the part tree below root.
							AbstractPartInstance tmp = originalInstance;
							while (tmp != null && !tmp.getPart().equals(rootParentAbstractPart))
							{
									tmp = tmp.getParent() instanceof AbstractPartInstance ? (AbstractPartInstance) tmp.getParent() : null;
							}
							rootInstance = tmp;
						}
						if (rootInstance != null)
						{
							getCurrentInstancePath().push(rootInstance);
						}
					}
	
					// The instance path is published through ContextRegistry for the duration of
					// the visit. It is popped in finally so a failing visit does not leave it on
					// the stack.
					ContextRegistry.getInstance().push(PartInstancePath.class, getCurrentInstancePath());
					try
					{
						root.accept(this, null);
					}
					finally
					{
						ContextRegistry.getInstance().pop(PartInstancePath.class);
					}
				}
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			return new NextEditableElementResult(mResult, mResultInstance);
		}

		private boolean shouldVisitContainerOnly(Element element)
		{
			// Only these container kinds are searched on their own. Any other scope widens to the
			// RootPart.
			if ((element instanceof StaticContainer)
				|| (element instanceof FootnoteContainer)
				|| (element instanceof EndnoteContainer)
				|| element instanceof InlineLabelContainer)
			{
				return true;
			}
			return false;
		}

		private DOMVisitorResult checkElement(LeafContentElement element)
		{
			DOMVisitorResult result = DOMVisitorResult.CONTINUE;
			if (mForward)
			{
				// Forward: the element visited right after the original is the result. Backward:
				// the element visited before it is the result, and that is null when the original
				// is the first candidate.
				if (mOriginal.equals(mPrevious) && checkInstances(mPreviousInstance))
				{
					mResult = element;
					mResultInstance = getCurrentInstance();
					result = DOMVisitorResult.ABORT;
				}
			}
			else
			{
				if (mOriginal.equals(element) && checkInstances(getCurrentInstance()))
				{
					mResult = mPrevious;
					mResultInstance = mPreviousInstance;
					result = DOMVisitorResult.ABORT;
				}
			}
			// mPrevious must be updated for every checked element, including non-matches, or the
			// forward and backward steps lose their neighbour.
			mPrevious = element;
			mPreviousInstance = getCurrentInstance();
			return result;
		}

		// true if one of the instances is unknown or both instances are equal
		private boolean checkInstances(AbstractPartInstance instanceToCheck)
		{
			if ((mOriginalInstance == null) || (instanceToCheck == null))
				return true;
			else
				return mOriginalInstance.equals(instanceToCheck);
		}

		/* Start Visitor implementations */

		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
			throws DOMVisitorException
		{
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
			throws DOMVisitorException
		{
			if (mTarget != VisitorTarget.REPEATED_CONTENT)
				return DOMVisitorResult.SKIP_CHILDREN;

			return super.visitStaticContainerStart(element, userData);
		}	
					
		public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element,
			Map userData) throws DOMVisitorException
		{
			// filter other InlineLabelContainer 
			return getParentElement(mOriginal, InlineLabelContainer.class) == element
				? super.visitInlineLabelContainerStart(element, userData)
				: DOMVisitorResult.SKIP_CHILDREN;
		}
		
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
		{
			// The original is always checked, even when empty or invisible, so the search can find
			// its own starting point.
			if (element.equals(mOriginal))
				return checkElement(element);
			
			AbstractPartInstance currentInstance = getCurrentInstance();
			if (element.isEmpty(currentInstance))
			{
				// An empty span is a candidate only if it has at least one item. It must also sit
				// in another paragraph than the original or mSkipEmptySpans must be false. With
				// the default true, empty spans beside the original are stepped over.
				if ((element.getParentContentElement() != mOriginal.getParentContentElement() || //
					 !mSkipEmptySpans) && //
					(element.getItemCount() != 0))
				{
					return checkElement(element);
				}
			}
			else
			{
				if (element.hasVisibleContent())
					return checkElement(element);
			}

			return DOMVisitorResult.CONTINUE;
		}

		public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
		{
			// Images are candidates only when requested, but the original image is always checked
			// so navigation can start from it.
			if (element.equals(mOriginal) || (mIncludingImages))
				return checkElement(element);

			return DOMVisitorResult.CONTINUE;
		}

		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
		{
			// if the original is within the header we have to visit it else we have to ignore it
			if (getParentElement(mOriginal, TableHeader.class) != null)
				return super.visitTableHeaderStart(element, userData);

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException
		{
			// if the original is within the footer we have to visit it else we have to ignore it
			if (getParentElement(mOriginal, TableFooter.class) != null)
				return super.visitTableFooterStart(element, userData);

			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Visitor implementation to find the next, previous or nth element of a given Element class.
	 */
	private static class DOMElementVisitor extends DOMVisitorAdapter
	{
		private Element mRoot;
		private Element mOriginal;
		private Element mPrevious;
		private Element mResult;
		private Class mClass;
		private boolean mForward;
		private int mCount;
		private int mCounter;
		private VisitorTarget mTarget;
		private boolean mVisibleOnly;
		private boolean mIgnoreHeadersFooters = false;
		private Predicate<Element> mFilter;

		/**
		 * Private constructor.
		 */
		private DOMElementVisitor()
		{
			super(false, null);
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		public Element findNextElement(Element pOriginal, boolean pForward, VisitorTarget pTarget)
		{
			// Navigation stays inside the enclosing InlineLabelContainer when there is one,
			// otherwise it spans the whole Document. If neither exists, root is null and accept on
			// it fails.
			Element root = getParentElement(pOriginal, InlineLabelContainer.class);
			if (root == null)
				root = getDocument(pOriginal);

			return findNextElement(root, pOriginal, pForward, -1, pTarget, false, null);
		}
		
		public Element findElement(Element pRoot, Class pClass, boolean pForward, int count, VisitorTarget pTarget,
			boolean pVisibleOnly, boolean ignoreHeadersFooters)
		{
			return findElement(pRoot, pClass, pForward, count, pTarget, pVisibleOnly, ignoreHeadersFooters, null);
		}
		
		public Element findElement(Element pRoot, Class pClass, boolean pForward, int count, VisitorTarget pTarget,
			boolean pVisibleOnly, boolean ignoreHeadersFooters, Predicate<Element> filter)
		{
			if (pRoot == null)
				return null;

			// A root of exactly the searched class is returned before any traversal. This happens
			// before the filter and the count, so a matching root wins for every n and for every
			// predicate.
			if (pRoot.getClass() == pClass)
				return pRoot;

			mClass = pClass;
			return findNextElement(pRoot, null, pForward, count, pTarget, pVisibleOnly, ignoreHeadersFooters, filter);
		}

		private Element findNextElement(Element pRoot, Element pOriginal, boolean pForward, int count,
			VisitorTarget pTarget, boolean pVisibleOnly, boolean pIgnoreHeadersFooters, Predicate<Element> filter)
		{
			mIgnoreHeadersFooters = pIgnoreHeadersFooters;
			return findNextElement(pRoot, pOriginal, pForward, count, pTarget, pVisibleOnly, filter);
		}

		private Element findNextElement(Element pRoot, Element pOriginal, boolean pForward, int count,
			VisitorTarget pTarget, boolean pVisibleOnly, Predicate<Element> filter)
		{
			mRoot = pRoot;
			// With an original element the class to match is taken from it. Otherwise the class
			// set by findElement is kept.
			mClass = pOriginal == null ? mClass : pOriginal.getClass();
			mOriginal = pOriginal;
			mForward = pForward;
			mCount = count;
			mCounter = 0;
			mPrevious = null;
			mResult = null;
			mTarget = pTarget;
			mVisibleOnly = pVisibleOnly;
			mFilter = filter;
			try
			{
				mRoot.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			mPartRefVisitorSupport = null;

			// For a positive count only an exact hit is returned. Example: n = 3 with only two
			// matches leaves mCounter at 2 and yields null, although mResult holds the second
			// match.
			if (count > 0)
			{
				return (mCount == mCounter) ? mResult : null;
			}
			else
			{
				return mResult;
			}
		}

		private DOMVisitorResult checkElement(Element element)
		{
			if (mClass != element.getClass())
				return DOMVisitorResult.CONTINUE;
			if (mFilter != null && !mFilter.test(element))
				return DOMVisitorResult.CONTINUE;

			return mOriginal == null ? checkNthElement(element) : checkNextElement(element);
		}

		/**
		 * Drives both first and last searches. With mForward false the first match aborts the
		 * visit, which is why findFirstDomElement passes false. With mForward true the counter
		 * only stops at mCount. A count of -1 or Integer.MIN_VALUE is never reached, so each match
		 * overwrites mResult and the last one remains.
		 */
		private DOMVisitorResult checkNthElement(Element element)
		{
			mResult = element;

			DOMVisitorResult result;
			if (mForward)
			{
				mCounter++;
				if (mCounter == mCount)
				{
					result = DOMVisitorResult.ABORT;
				}
				else
				{
					result = DOMVisitorResult.CONTINUE;
				}
			}
			else
			{
				result = DOMVisitorResult.ABORT;
			}
			return result;
		}

		private DOMVisitorResult checkNextElement(Element element)
		{
			if (mForward)
			{
				if (mOriginal.equals(mPrevious))
				{
					mResult = element;
					DOMVisitorResult result = DOMVisitorResult.ABORT;
				}
			}
			else
			{
				if (mOriginal.equals(element))
				{
					mResult = mPrevious;
					DOMVisitorResult result = DOMVisitorResult.ABORT;
				}
			}
			mPrevious = element;
			DOMVisitorResult result = DOMVisitorResult.CONTINUE;
			return result;
		}

		private DOMVisitorResult checkElementEnd(Element element, DOMVisitorResult currentResult)
		{
			// Once the root's own end is reached the visit stops, so a search never continues
			// beyond the root element.
			if (mRoot.equals(element))
			{
				// in this case we have reached the end of the root --> let's end the visiting
				return DOMVisitorResult.ABORT;
			}
			return currentResult;
		}

		/* Start Visitor implementations */

		protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart part, Map userData)
			throws DOMVisitorException
		{
			// Visibility is taken from all instances of the part: one visible instance is enough
			// to descend. This differs from findSections, which looks only at the current
			// instance.
			if (mVisibleOnly)
			{
				// check only if this is a non-visible part. Ignore other relevant tree elements. 
				PartInstanceIndex partInstanceIndex = part.getPartInstanceIndex();
				List<AbstractPartInstance> partInstances = partInstanceIndex.getPartInstanceList(part);
				boolean instanceVisible = false;
				for (AbstractPartInstance abstractPartInstance : partInstances)
				{
					if (abstractPartInstance.isVisible())
					{
						instanceVisible = true;
						break;
					}
				}
				
				if (instanceVisible)
				{
					return super.abstractPartStart(visitor, part, userData);
				}
				else
				{
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}
			return super.abstractPartStart(visitor, part, userData);
		}

		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance rootPartInstance, Map userData)
			throws DOMVisitorException
		{
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData)
			throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData)
			throws DOMVisitorException
		{
			// For REPEATED_CONTENT the containers placed directly in a Section are skipped with
			// their whole subtree, so only repeated regions such as static containers are
			// searched.
			if ((element.getParentContentElement() instanceof Section)
				&& (mTarget == VisitorTarget.REPEATED_CONTENT))
				return DOMVisitorResult.SKIP_CHILDREN;

			return checkElement(element);
		}

		public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult)
			throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitOptionalContainerStart(OptionalContainer pOptionalContainer, Map userData)
			throws DOMVisitorException
		{
			if ((pOptionalContainer.getParentContentElement() instanceof Section) //
				&& (mTarget == VisitorTarget.REPEATED_CONTENT))
				return DOMVisitorResult.SKIP_CHILDREN;

			return checkElement(pOptionalContainer);
		}

		public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer pOptionalContainer, //
														  DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(pOptionalContainer, currentResult);
		}

		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
			throws DOMVisitorException
		{
			// MAIN_CONTENT never descends into static containers.
			if (mTarget == VisitorTarget.MAIN_CONTENT)
				return DOMVisitorResult.SKIP_CHILDREN;

			return checkElement(element);
		}

		public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult)
			throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
		{
			return checkElement(element);
		}

		public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult)
			throws DOMVisitorException
		{
			return checkElementEnd(element, currentResult);
		}

		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
		{
			if (!mIgnoreHeadersFooters)
			{
				return checkElement(element);
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException
		{
			if (!mIgnoreHeadersFooters)
			{
				return checkElement(element);
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData)
			throws DOMVisitorException
		{
			// Only the container that is the search root is entered; other inline label containers
			// are skipped with their content. The container itself is never passed to
			// checkElement, so it cannot be a match.
			return element == mRoot ? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Visitor implementation to count the occurrence of a given Element class.
	 */
	private static class ElementCounter extends DOMVisitorStartAdapter
	{
		private Element mToFind;
		private Class<? extends Element> mClass;
		private int mCounter;
		private boolean mFound;
		private boolean mIgnoreHeadersFooters = false;

		private int getElementNumber(Element pRoot, Element pFind)
		{
			mToFind = pFind;
			mClass = pFind.getClass();

			mFound = false;
			mCounter = 0;
			try
			{
				pRoot.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			// The number is 1-based and counts only elements of toFind's class up to and including
			// toFind. Example: toFind is the third Span in visit order, so the result is 3. If it
			// is never reached, the result is -1.
			return mFound ? mCounter : -1;
		}

		private int getElementCount(Element pRoot, Class<? extends Element> pClass, boolean ignoreHeadersFooters)
		{
			mClass = pClass;
			mIgnoreHeadersFooters = ignoreHeadersFooters;
			try
			{
				pRoot.accept(this, null);
			} catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			finally
			{
				// The flag is reset in finally so a following getElementNumber call on the same
				// counter is not affected.
				mIgnoreHeadersFooters = false;
			}
			return mCounter;
		}

		// Visitor support
		private DOMVisitorResult visitElement(Element element)
		{
			// Reaching toFind aborts the visit, so matches after it are not counted.
			if ((mToFind != null) && (element == mToFind))
			{
				mFound = true;
				mCounter++;
				// Abort search
				return DOMVisitorResult.ABORT;
			}
			else
			{
				if (element.getClass() == mClass)
				{
					mCounter++;
				}
				return DOMVisitorResult.CONTINUE;
			}
		}

		@Override
		public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitRootPartStart(RootPart rootPart, Map userData) throws DOMVisitorException
		{
			return visitElement(rootPart);
		}

		@Override
		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentStart(Document document, Map userData) throws DOMVisitorException
		{
			return visitElement(document);
		}

		@Override
		public DOMVisitorResult visitSectionStart(Section section, Map userData) throws DOMVisitorException
		{
			return visitElement(section);
		}

		@Override
		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerStart(AbstractContainer container, Map userData)
			throws DOMVisitorException
		{
			return visitElement(container);
		}

		public DOMVisitorResult visitOptionalContainerStart(OptionalContainer pOptionalContainer, Map userData)
			throws DOMVisitorException
		{
			return visitElement(pOptionalContainer);
		}

		@Override
		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitParStart(Par paragraph, Map userData) throws DOMVisitorException
		{
			return visitElement(paragraph);
		}

		@Override
		public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException
		{
			return visitElement(span);
		}

		@Override
		public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException
		{
			return visitElement(image);
		}

		@Override
		public DOMVisitorResult visitTableStart(Table table, Map userData) throws DOMVisitorException
		{
			return visitElement(table);
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
		{
			if (!mIgnoreHeadersFooters)
			{
				return visitElement(element);
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException
		{
			if (!mIgnoreHeadersFooters)
			{
				return visitElement(element);
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitRowStart(Row row, Map userData) throws DOMVisitorException
		{
			return visitElement(row);
		}

		@Override
		public DOMVisitorResult visitColumnStart(Column column, Map userData) throws DOMVisitorException
		{
			return visitElement(column);
		}

		@Override
		public DOMVisitorResult visitCellStart(Cell cell, Map userData) throws DOMVisitorException
		{
			return visitElement(cell);
		}

		public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException
		{
			return visitElement(element);
		}

		public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentPartStart(DocumentPart documentPart, Map userData)
			throws DOMVisitorException
		{
			return visitElement(documentPart);
		}

		@Override
		public DOMVisitorResult visitSectionPartStart(SectionPart sectionPart, Map userData) throws DOMVisitorException
		{
			return visitElement(sectionPart);
		}

		@Override
		public DOMVisitorResult visitContainerPartStart(ContainerPart containerPart, Map userData)
			throws DOMVisitorException
		{
			return visitElement(containerPart);
		}

		@Override
		public DOMVisitorResult visitParPartStart(ParPart parPart, Map userData) throws DOMVisitorException
		{
			return visitElement(parPart);
		}

		@Override
		public DOMVisitorResult visitTablePartStart(TablePart tablePart, Map userData) throws DOMVisitorException
		{
			return visitElement(tablePart);
		}

		@Override
		public DOMVisitorResult visitRowPartStart(RowPart rowPart, Map userData) throws DOMVisitorException
		{
			return visitElement(rowPart);
		}

		@Override
		public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance documentPartInstance, Map userData)
			throws DOMVisitorException
		{
			return visitElement(documentPartInstance);
		}

		@Override
		public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance sectionPartInstance, Map userData)
			throws DOMVisitorException
		{
			return visitElement(sectionPartInstance);
		}

		@Override
		public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance containerPartInstance,
			Map userData) throws DOMVisitorException
		{
			return visitElement(containerPartInstance);
		}

		@Override
		public DOMVisitorResult visitParPartInstanceStart(ParPartInstance parPartInstance, Map userData)
			throws DOMVisitorException
		{
			return visitElement(parPartInstance);
		}

		@Override
		public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance tablePartInstance, Map userData)
			throws DOMVisitorException
		{
			return visitElement(tablePartInstance);
		}

		@Override
		public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance rowPartInstance, Map userData)
			throws DOMVisitorException
		{
			return visitElement(rowPartInstance);
		}

		@Override
		public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef documentPartRef, Map userData)
			throws DOMVisitorException
		{
			return visitElement(documentPartRef);
		}

		@Override
		public DOMVisitorResult visitSectionPartRefStart(SectionPartRef sectionPartRef, Map userData)
			throws DOMVisitorException
		{
			return visitElement(sectionPartRef);
		}

		@Override
		public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef containerPartRef, Map userData)
			throws DOMVisitorException
		{
			return visitElement(containerPartRef);
		}

		@Override
		public DOMVisitorResult visitParPartRefStart(ParPartRef parPartRef, Map userData) throws DOMVisitorException
		{
			return visitElement(parPartRef);
		}

		@Override
		public DOMVisitorResult visitTablePartRefStart(TablePartRef tablePartRef, Map userData)
			throws DOMVisitorException
		{
			return visitElement(tablePartRef);
		}

		@Override
		public DOMVisitorResult visitRowPartRefStart(RowPartRef rowPartRef, Map userData) throws DOMVisitorException
		{
			return visitElement(rowPartRef);
		}

		@Override
		public DOMVisitorResult visitRootPartRefStart(RootPartRef rootPartRef, Map userData) throws DOMVisitorException
		{
			return visitElement(rootPartRef);
		}

		@Override
		public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject externalObject, Map userData)
			throws DOMVisitorException
		{
			return visitElement(externalObject);
		}

		@Override
		public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlineImageStart(InlineImage element, Map userData) throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

		@Override
		public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData)
			throws DOMVisitorException
		{
			return visitElement(element);
		}

	}

	private static class PartVisitor extends DOMVisitorAdapter
	{
		private final boolean mRefs;
		private final boolean mParts;
		private List<AbstractPart> mResult = new ArrayList<AbstractPart>();

		PartVisitor(boolean parts, boolean refs)
		{
			super(false, null);
			mParts = parts;
			mRefs = refs;
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		List<AbstractPart> getParts()
		{
			return mResult;
		}

		protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
		{
			if (mParts)
				addPart(element, element.getResolvedUri());

			return super.partStart(visitor, element, userData);
		}

		protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData)
			throws DOMVisitorException
		{
			if (mRefs)
				addPart(element, element.getUri());

			return super.partRefStart(visitor, element, userData);
		}

		protected void addPart(AbstractPart part, String uri)
		{
			mResult.add(part);
		}
	}

	private static class PartSelectorVisitor extends DOMVisitorAdapter
	{
		private List<PartSelector> mResult = new ArrayList<PartSelector>();

		PartSelectorVisitor()
		{
			super(false, null);
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		List<PartSelector> getPartSelectors()
		{
			return mResult;
		}

		@Override
		protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData)
			throws DOMVisitorException
		{
			mResult.add(element);

			return super.partSelectorStart(visitor, element, userData);
		}
	}

	private static class ModelVisitor extends PartVisitor
	{

		private final boolean mSelectableOnly;

		public ModelVisitor(boolean selectableOnly)
		{
			super(true, true);
			mSelectableOnly = selectableOnly;
		}

		@Override
		protected void addPart(AbstractPart part, String uri)
		{
			// Models are parts or refs with a URI. With mSelectableOnly only container, section
			// and table parts are kept.
			if (Utils.isEmpty(uri) || (mSelectableOnly && !isSelectable(part)))
			{
				return;
			}

			super.addPart(part, uri);
		}

		private boolean isSelectable(AbstractPart part)
		{
			if (part instanceof ContainerElement || part instanceof SectionElement || part instanceof TableElement)
				return true;

			return false;
		}

		@Override
		public DOMVisitorResult visitParStart(Par pPar, Map pUserData) throws DOMVisitorException
		{
			// Paragraph contents are not entered when only selectable models are wanted.
			return mSelectableOnly ? DOMVisitorResult.SKIP_CHILDREN : super.visitParStart(pPar, pUserData);
		}
	}

	private static class TablePartVisitor extends PartVisitor
	{
		TablePartVisitor(boolean parts, boolean refs)
		{
			super(parts, refs);
		}


		@Override
		public DOMVisitorResult visitTableStart(Table table, Map userData) throws DOMVisitorException
		{
			// Headers are visited first, then footers, then the regular table traversal.
			DefaultElementList<TableHeader> headers = table.getHeaders();
			if (headers != null)
			{
				for (TableHeader header : headers)
				{
					header.accept(this, null);
				}
			}

			DefaultElementList<TableFooter> footers = table.getFooters();
			if (footers != null)
			{
				for (TableFooter footer : footers)
				{
					footer.accept(this, null);
				}
			}

			return super.visitTableStart(table, userData);
		}
	}

	private static class ElementContentVisitor extends DOMVisitorAdapter
	{
		protected boolean mContentFound = false;
		private boolean mAllowEmptySpanItems = false;

		public ElementContentVisitor(boolean allowEmptySpanItems)
		{
			mAllowEmptySpanItems = allowEmptySpanItems;
		}

		boolean hasContent(Element element)
		{
			try
			{
				element.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			return mContentFound;
		}

		public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException
		{
			// Images, tables, external objects and attachment sections count as content as soon as
			// they are met.
			mContentFound = true;
			return DOMVisitorResult.ABORT;
		}

		public DOMVisitorResult visitTableStart(Table t, Map userData) throws DOMVisitorException
		{
			mContentFound = true;
			return DOMVisitorResult.ABORT;
		}

		public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject ex, Map userData)
			throws DOMVisitorException
		{
			mContentFound = true;
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection attachmentSection, Map userData)
			throws DOMVisitorException
		{
			mContentFound = true;
			return DOMVisitorResult.ABORT;
		}
		
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
		{
			ItemList<SpanItem> items = element.getItems();
			// With mAllowEmptySpanItems any item counts, even an empty Text. Otherwise only a Data
			// with an expression, a Text with text, or any other item type counts.
			if (mAllowEmptySpanItems)
			{
				if (Utils.isNotEmpty(element.getItems()))
				{
					mContentFound = true;
					return DOMVisitorResult.ABORT;
				}
				else
				{
					return DOMVisitorResult.CONTINUE;
				}
			}
			for (SpanItem item : items)
			{
				if (item instanceof Data)
				{
					if (!Utils.isEmpty(((Data) item).getExpression()))
					{
						mContentFound = true;
						return DOMVisitorResult.ABORT;
					}
				}
				else if (item instanceof Text)
				{
					if (!Utils.isEmpty(((Text) item).getText()))
					{
						mContentFound = true;
						return DOMVisitorResult.ABORT;
					}
				}
				else
				{
					mContentFound = true;
					return DOMVisitorResult.ABORT;
				}
			}

			return super.visitSpanStart(element, userData);
		}
	}

	/**
	 * Visitor implementation to collect the cells at a given column index.
	 */
	private static class TableColumnIndexCellSearcher extends DOMVisitorAdapter
	{
		private List<Cell> mResult = new ArrayList<Cell>();

		private final static String COLUMN_INDEX = "ColumnIndex";

		public TableColumnIndexCellSearcher()
		{
			super(false, null);
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		public List<Cell> getCellsAtIndex(TableElement element, int index)
		{
			mResult.clear();
			Map<String, Integer> indexMap = new HashMap<String, Integer>();
			indexMap.put(COLUMN_INDEX, index);
			try
			{
				element.accept(this, indexMap);
			}
			catch (DOMVisitorException e)
			{
				StaticLoggerFactory.getLogger(getClass()).warn("Failed to count table cells on column index.", e);
			}
			return mResult;
		}

		public DOMVisitorResult visitCellStart(Cell cell, Map userData) throws DOMVisitorException
		{
			Integer index = (Integer) userData.get(COLUMN_INDEX);
			if (cell.getComputedIndex() == index)
			{
				mResult.add(cell);
			}
			// Cell contents are not entered, so cells of nested tables are not collected.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Class to get all Notes of the given type from a footnote container.
	 */
	private static class NoteSearcher extends DOMVisitorAdapter
	{
		private NoteType mType;
		private List<Note> mResult = new ArrayList<Note>();

		public NoteSearcher(NoteType type)
		{
			super(false, null);
			this.mType = type;
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		public List<Note> getNotes(INoteContainer noteContainer)
		{
			mResult.clear();
			if ((noteContainer instanceof FootnoteContainer) || (noteContainer instanceof EndnoteContainer))
			{
				try
				{
					// The note container's parent must be a Section, and the whole section is
					// searched for notes of the requested type.
					Section section = (Section) ((AbstractContainer)noteContainer).getParent();
					section.accept(this, null);
				}
				catch (DOMVisitorException e)
				{
					StaticLoggerFactory.getLogger(getClass()).warn("Failed getting notes from given element", e);
				}
			}
			return mResult;
		}

		public DOMVisitorResult visitNoteStart(Note note, Map userData) throws DOMVisitorException
		{
			if (note.getType().equals(mType))
			{
				mResult.add(note);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Class to get all note references for the given id
	 */
	private static class NoteRefSearcher extends DOMVisitorAdapter
	{
		private List<Span> mResult = new ArrayList<Span>();
		private String mNoteId;

		public NoteRefSearcher()
		{
			super(false, null);
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		public List<Span> getNotes(Element root, String noteId)
		{
			mResult.clear();
			mNoteId = noteId;
			try
			{
				root.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				StaticLoggerFactory.getLogger(getClass()).warn("Failed getting notes from given element", e);
			}
			return mResult;
		}

		public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException
		{
			for (SpanItem si : span.getItems())
			{
				if (si instanceof NoteRef)
				{
					// Note ids are compared ignoring case. noteId must not be null, since it is
					// the receiver of the comparison.
					if (mNoteId.equalsIgnoreCase(((NoteRef) si).getId()))
					{
						mResult.add(span);
						break;
					}
				}
			}
			// Each span is added once, even if it holds several matching references.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Visitor implementation to find the first ContainerElement.
	 */
	private static class ContainerElementVisitor extends DOMVisitorAdapter
	{
		private ContainerElement mElement = null;

		ContainerElement findFirst(Element pRoot)
		{
			if (pRoot != null)
			{
				try
				{
					pRoot.accept(this, null);
				}
				catch (DOMVisitorException e)
				{
				}
			}

			return mElement;
		}

		protected DOMVisitorResult visitContainerElement(ContainerElement element)
		{
			mElement = element;
			return DOMVisitorResult.ABORT;
		}

		public DOMVisitorResult visitContainerStart(AbstractContainer container, Map userData)
			throws DOMVisitorException
		{
			return visitContainerElement(container);
		}

		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
			throws DOMVisitorException
		{
			return visitContainerElement(element);
		}

		public DOMVisitorResult visitNoteStart(Note note, Map userData) throws DOMVisitorException
		{
			return visitContainerElement(note);
		}

		public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData)
			throws DOMVisitorException
		{
			return visitContainerElement(element);
		}

		public DOMVisitorResult visitContainerPartStart(ContainerPart containerPart, Map userData)
			throws DOMVisitorException
		{
			return visitContainerElement(containerPart);
		}
	}

	private static class MarkerChecker extends DOMVisitorAdapter
	{
		private boolean mResult = false;

		boolean containsMarker(AbstractElement element)
		{
			try
			{
				element.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
			return mResult;
		}

		public DOMVisitorResult visitSpanItemStart(SpanItem pItem, Map pUserData) throws DOMVisitorException
		{
			if (pItem instanceof Marker)
			{
				mResult = true;
				return DOMVisitorResult.ABORT;
			}

			return super.visitSpanItemStart(pItem, pUserData);
		}
	}

	private static class VisibleContentVisitor extends DOMVisitorAdapter
	{
		private TreePosition[] mResult;

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport()
		{
			return new PartRef.VisitorSupport(true);
		}

		/**
		 * Get the start and end positions of the visible content below the given root element.
		 *
		 * @return an array holding the start and the end position (entries may be null).
		 */
		public TreePosition[] getStartEnd(Element root)
		{
			mResult = new TreePosition[2];

			try
			{
				root.accept(this, null);
			}
			catch (DOMVisitorException e)
			{
				LOGGER.debug(e.getMessage(), e);
			}

			return mResult;
		}

		public DOMVisitorResult visitSpanStart(Span span, Map userData)
			throws DOMVisitorException
		{
			DOMVisitorResult result = DOMVisitorResult.SKIP_CHILDREN;
			if (span.hasVisibleContent())
			{
				result = visitElement(span);
				// For a span the end position sits after its last character. Example: a span of
				// length 5 gives offset 5. Spans without visible content are skipped together with
				// their children.
				mResult[1] = new TreePosition(span, span.length(getCurrentInstance()));
			}

			return result;
		}

		public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException
		{
			return visitElement(image);
		}

		protected DOMVisitorResult visitElement(Element element)
		{
			TreePosition position = new TreePosition(element);
			// The start is fixed by the first visible element. The end is overwritten by every
			// later one, so both may be null when nothing is visible.
			if (mResult[0] == null)
				mResult[0] = position;

			mResult[1] = position;
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	private static class VisibleContentStartVisitor extends VisibleContentVisitor
	{
		@Override
		protected DOMVisitorResult visitElement(Element element)
		{
			// Stops at the first visible element. For a span, visitSpanStart still sets the end
			// entry to that span's end after this returns.
			super.visitElement(element);
			return DOMVisitorResult.ABORT;
		}
	}

	/**
	 * Find the next (or previous) par in the document whose style has the given heading role.
	 */
	public static Par findNextHeadingPar(final Par originalPar, boolean next, final RoleType headingLevel)
	{
		final ParByStyleVisitor visitor = new ParByStyleVisitor();

		Predicate<ParStyle> predicate = new Predicate<ParStyle>()
		{
			public boolean test(ParStyle style)
			{
				return style.getRole() == headingLevel;
			}
		};

		return visitor.findParByStylePredicate(originalPar, predicate, next);
	}

	public static Par findNextHeadingPar(final Par originalPar, boolean next)
	{
		final ParByStyleVisitor visitor = new ParByStyleVisitor();
		Predicate<ParStyle> predicate = s -> s.getRole() == RoleType.H
				|| s.getRole() == RoleType.H1
    			|| s.getRole() == RoleType.H2
				|| s.getRole() == RoleType.H3
				|| s.getRole() == RoleType.H4
				|| s.getRole() == RoleType.H5
				|| s.getRole() == RoleType.H6;

		return visitor.findParByStylePredicate(originalPar, predicate, next);
	}

	public static class ParByStyleVisitor extends DOMVisitorAdapter
	{
		private Par mOriginalPar;
		private Par mResultPar;
		private Par mPrevious;
		private Predicate<ParStyle> mPredicate;
		private boolean mForward;
		private boolean mStartFound;

		public Par findParByStylePredicate(Par originalPar, Predicate<ParStyle> predicate, boolean next)
		{
			mOriginalPar = originalPar;
			mPredicate = predicate;
			mForward = next;
			mStartFound = false;
			mResultPar = null;

			try
			{
				Document doc = getDocument(originalPar);
				if (doc != null)
				{
					doc.accept(this, null);
				}
			}
			catch (DOMVisitorException e)
			{
				// A failed visit yields null, not a partial result.
				return null;
			}
			return mResultPar;
		}

		@Override
		public DOMVisitorResult visitParStart(Par par, Map pUserData) throws DOMVisitorException
		{
			// Forward: the original only marks the start, and the next par matching the predicate
			// is returned. Backward: the last matching par seen before the original is returned.
			// It is null when there is none.
			if (mOriginalPar == par)
			{
				if (mForward)
					mStartFound = true;
				else
				{
					mResultPar = mPrevious;
					return DOMVisitorResult.ABORT;
				}
			}
			else
			{
				if (mPredicate.test(par.getStyle()))
				{
					mPrevious = par;
					if (mStartFound)
					{
						mResultPar = mPrevious;
						return DOMVisitorResult.ABORT;
					}
				}
			}
			// Paragraph children are never visited, so only pars directly reachable in the
			// document tree are considered.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	public static DocumentPart getDocumentPartById(ElementList<DocumentChild> documentParts,
		String pDocumentPartId)
	{
		if (pDocumentPartId == null)
			return null;

		DocumentPart result = null;

		// Depth-first search; the first match wins and stops the loop.
		for (DocumentChild child : documentParts)
		{
			if (child instanceof DocumentPart)
			{
				if (pDocumentPartId.equals(((DocumentPart) child).getId()))
					result = (DocumentPart) child;
				else
					result = getDocumentPartById(((DocumentPart) child).getChildren(), pDocumentPartId);
			}
			else if (child instanceof DocumentPartRef)
			{
				// A ref without a resolved part ends the search at this level and returns the
				// result so far.
				if (((DocumentPartRef) child).getPart() == null)
					return result;

				if (pDocumentPartId.equals(((DocumentPartRef) child).getPart().getId()))
					result = ((DocumentPartRef) child).getPart();
				else
					result = getDocumentPartById(((DocumentPart) ((DocumentPartRef) child)
							.getPart()).getChildren(),
						pDocumentPartId);
			}
			else if (child instanceof DocumentPartSelector || child instanceof DocumentExtensionDef)
			{
				result = getDocumentPartById(child.getChildren(), pDocumentPartId);
			}

			if (result != null)
				break;
		}

		return result;
	}

	private static class DOMElementVisitorByRegion extends DOMElementVisitor
	{
		private String mTargetRegionName = "";

		private DOMElementVisitorByRegion(String regionName)
		{
			super();
			mTargetRegionName = regionName;
		}

		@Override
		public DOMVisitorResult visitContainerStart(AbstractContainer container, Map userData)
			throws DOMVisitorException
		{
			// Only containers without an enclosing container are filtered by region. Nested
			// containers pass unfiltered, so only the outermost containers are matched against the
			// region name.
			if (getParentContainer(container) == null)
			{
				String ref = (String) container.getStyle().getPropertyValue(RegionProperties.REGION_REF);
				String targetRegion = (ref == null) ? "" : ref;
				if (targetRegion.equals(mTargetRegionName))
				{
					return super.visitContainerStart(container, userData);
				}
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			else
			{
				return super.visitContainerStart(container, userData);
			}
		}
	}

	private static class ResponsiveLayoutFinder extends DOMVisitorAdapter
	{
		private boolean mHasResponsiveLayoutRef = false;
		private boolean mAll = false;
		private List<ResponsiveLayouts> mResponsiveLayoutsList = new ArrayList<ResponsiveLayouts>();

		/**
		 * Check if document element has at least one section defined with responsive layout.
		 *
		 * @param document Document element
		 * @return true if at least one section is defined with responsive layout, otherwise false
		 */
		public boolean hasResponsiveLayoutRef(Document document)
		{
			if (document != null)
			{
				try
				{
					document.accept(this, null);
				}
				catch (DOMVisitorException e)
				{
					StaticLoggerFactory.getLogger(getClass())
						.warn("Failed getting responsive layout ref from given element", e);
				}
			}
			return mHasResponsiveLayoutRef;
		}

		/**
		 * Return list of used responsive layouts of document element.
		 *
		 * @param document Document element
		 * @return returns list of responsive layouts
		 */
		public List<ResponsiveLayouts> findResponsiveLayouts(Document document)
		{
			if (document != null)
			{
				try
				{
					// mAll is reset in finally so a reused finder starts again in single-hit mode.
					mAll = true;
					document.accept(this, null);
				}
				catch (DOMVisitorException e)
				{
					StaticLoggerFactory.getLogger(getClass())
						.warn("Failed getting responsive layouts from given element", e);
				}
				finally
				{
					mAll = false;
				}
			}
			return mResponsiveLayoutsList;
		}

		@Override
		public DOMVisitorResult visitSectionStart(Section section, Map userData) throws DOMVisitorException
		{
			ResponsiveLayoutRef responsiveLayoutRef = section.getStyle().getResponsiveLayoutRef();
			if (responsiveLayoutRef != null)
			{
				mHasResponsiveLayoutRef = true;
				if (responsiveLayoutRef.getReferencedResponsiveLayouts() != null)
				{
					mResponsiveLayoutsList.add(responsiveLayoutRef.getReferencedResponsiveLayouts());
				}
				// In hasResponsiveLayoutRef mode the first hit ends the visit. In collect mode
				// every section is checked. Section children are never entered.
				if (!mAll)
				{
					return DOMVisitorResult.ABORT;
				}
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection attachmentSection, Map userData)
			throws DOMVisitorException
		{
			ResponsiveLayoutRef responsiveLayoutRef = attachmentSection.getStyle().getResponsiveLayoutRef();
			if (responsiveLayoutRef != null)
			{
				mHasResponsiveLayoutRef = true;
				if (responsiveLayoutRef.getReferencedResponsiveLayouts() != null)
				{
					mResponsiveLayoutsList.add(responsiveLayoutRef.getReferencedResponsiveLayouts());
				}
				if (!mAll)
				{
					return DOMVisitorResult.ABORT;
				}
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	private static class ModelEditingTargetPatternFinder extends DOMVisitorAdapter
	{
		private static final String PATTERN_KEY = "pattern";

		private List<PartRef> mResult = null;

		public ModelEditingTargetPatternFinder()
		{
			super(false, new PartInstancePath());
		}

		public List<PartRef> findPartRefWithPattern(RootPart rootPart, List<String> pattern)
		{
			mResult = new ArrayList<PartRef>();
			Map<String, List<String>> userData = new HashMap<String, List<String>>();
			userData.put(PATTERN_KEY, pattern);
			try
			{
				rootPart.accept(this, userData);
			}
			catch (DOMVisitorException e)
			{
				StaticLoggerFactory.getLogger(getClass())
					.warn("Failed getting part reference containing model editing target pattern from "
						+ "given element", e);
			}
			return mResult;
		}

		@Override
		protected DOMVisitorResult partRefStart(DOMVisitor visitor,
			de.dorrevia.mtext.tonic.dom.part.ref.PartRef element,
			Map userData) throws DOMVisitorException
		{
			String modelEditingTarget = element.getModelEditingTarget();
			List<String> patterns = (List<String>) userData.get(PATTERN_KEY);
			if (Utils.isNotEmpty(patterns) && Utils.isNotEmpty(modelEditingTarget))
			{
				for (String pattern : patterns)
				{
					// Exact match on the model editing target; a ref is added at most once even if
					// several patterns match.
					if (modelEditingTarget.equals(pattern))
					{
						mResult.add(element);
						break;
					}
				}
			}
			// Traversal continues into the ref, so nested refs are checked as well.
			return super.partRefStart(visitor, element, userData);
		}
	}

	private static DOMElementVisitor createElementVisitor()
	{
		// Visitors keep per-search state in fields, so every search gets a fresh instance, and one
		// instance must not serve two searches at once.
		return new DOMElementVisitor();
	}

}
