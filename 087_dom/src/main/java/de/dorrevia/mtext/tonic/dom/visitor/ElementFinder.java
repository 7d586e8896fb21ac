/*
 * Answers location questions about a document tree. It walks the parent chain upward to find
 * enclosing sections, cells, parts, part refs, containers and languages, and it walks the tree
 * downward with visitor subclasses to find, count or collect elements. The upward helpers loop
 * over getParent and return null when they run off the top. Some of them match by instanceof,
 * while getParentElement and the helpers built on it require the exact runtime class. Most
 * downward searches create a fresh nested visitor per call, pass it to accept on a starting
 * element, steer the walk with CONTINUE, SKIP_CHILDREN and ABORT, and then read the visitor's
 * fields. A DOMVisitorException is caught, and what was gathered so far, an empty result or null
 * is returned; a language or a part instance path may be pushed onto ContextRegistry for the walk
 * and popped in finally.
 */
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
 * Static helper methods for finding a DOM element in the DOM tree.
 */
public class ElementFinder {

    /**
     * Logs, at warn or debug level, the DOMVisitorException that ends many of the walks here.
     */
    private static final Logger LOGGER = StaticLoggerFactory.getLogger(ElementFinder.class);

    /**
     * Not instantiable; every method of this class is static, and the nested visitors are created
     * per call.
     */
    private ElementFinder() {
    }

    /**
     * Get the root element.
     *
     * @param element start searching from this element upwards
     * @return the root
     */
    public static Root getRoot(Element element) {
        // Matches only an element whose runtime class is exactly Root, testing element itself
        // first, so a Root passed in is returned unchanged; null in gives null.
        return getParentElement(element, Root.class);
    }

    /**
     * Exact-class lookup that bounds the next-element search and the heading search to the
     * enclosing Document.
     */
    private static Document getDocument(Element element) {
        return getParentElement(element, Document.class);
    }

    /**
     * Nearest ancestor, or element itself, whose class is exactly Cell; null when the climb runs
     * off the top.
     */
    public static Cell getParentCell(Element element) {
        return getParentElement(element, Cell.class);
    }

    /**
     * Gets the section that the given element (start search here) is inside of
     *
     * @param element element to start searching from
     * @return the found parent section or attachment section
     */
    public static AbstractSection getParentSection(Element element) {
        // The whole chain is searched for a Section before an AttachmentSection is looked for, so
        // a Section anywhere above wins even over a nearer attachment section.
        Section section = getParentElement(element, Section.class);
        if (section != null) {
            return section;
        }
        return getParentElement(element, AttachmentSection.class);
    }

    /**
     * Search for the parent element of the given element that is of the given class.
     *
     * @param child search for parent beginning here
     * @param cls   the class of the element to search for
     * @param <T>   the type of the result element
     * @return the first parent of the correct class or null if none found.
     */
    public static <T extends Element> T getParentElement(Element child, Class<T> cls) {

        // A null start returns null instead of failing on the first getClass call.
        if (child == null) {
            return null;
        }

        Element element = child;
        // Compares runtime classes with inequality rather than instanceof, so an instance of a
        // subclass of cls is passed over and the climb continues above it; child itself is tested
        // before any parent.
        while (element.getClass() != cls) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        // The unchecked cast holds because the loop is only left here when element.getClass()
        // equals cls.
        return (T) element;
    }

    /**
     * Gets the first inline field in the given child element's parent tree
     *
     * @param child element to start searching from
     * @return the found inline field or null if none was found
     */
    public static AbstractInlineField getParentAbstractInlineFieldElement(Element child) {

        if (child == null) {
            return null;
        }


        Element element = child;
        // Unlike getParentElement, any subtype of AbstractInlineField matches, and child itself is
        // tested first.
        while (!(element instanceof AbstractInlineField)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (AbstractInlineField) element;
    }

    /**
     * Restarts the exact-class search from each match's parent, so the list runs from the nearest
     * match outward with no element twice; an empty list when no ancestor has class cls.
     */
    public static <T extends Element> List<T> getAllParentElements(Element child, Class<T> cls) {
        List<T> elements = new ArrayList<>();
        T element = getParentElement(child, cls);
        while (element != null) {
            elements.add(element);
            element = getParentElement(element.getParent(), cls);
        }
        return elements;
    }

    /**
     * Same climb as getAllParentElements but keeps only the last hit, the outermost element of
     * exactly class cls; null when there is none.
     */
    public static <T extends Element> T getTopLevelParentElement(Element child, Class<T> cls) {
        T element = getParentElement(child, cls);
        T last = null;
        while (element != null) {
            last = element;
            element = getParentElement(element.getParent(), cls);
        }
        return last;
    }

    public static Part getParentPart(Element child) {

        if (child == null) {
            return null;
        }

        Element element = child;
        // Any Part subtype matches, child included; null in gives null.
        while (!(element instanceof Part)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (Part) element;
    }

    /**
     * Finds a parent part in extension that looks behind the ref-part<br>
     * <code>dom-parent > ref-part > part</code>
     *
     * @param child to base search on
     * @return the part above the extension if child is in an extension, otherwise the closest parent part
     * below the next part ref
     */
    public static Part getExtensionParentPart(Element child) {
        // result remembers the nearest Part seen before any extension definition. Once an
        // ExtensionDef has been passed, the next Part reached is returned at once, and a PartRef
        // reached first ends the search with result. Example: starting in Part A with no
        // definition above it, reaching a PartRef after A returns A; starting in A inside a
        // definition, the first Part found above the jump is returned instead of A.
        Part result = null;
        ExtensionDef extensionDef = null;
        for (Element element = child; element != null; element = element.getParent()) {

            if (element instanceof Part) {
                if (extensionDef != null) {
                    return (Part) element;
                } else if (result == null) {
                    result = (Part) element;
                }
            } else if (element instanceof PartRef) {
                return result;
            } else if (element instanceof ExtensionDef) {
                extensionDef = (ExtensionDef) element;
                // Continues the climb from the Extension's parent rather than from the
                // definition's own parent; the for-update then steps up once more, so the
                // extension's parent itself is never tested. With no Extension the climb simply
                // goes on from the definition's parent.
                Extension extension = extensionDef.getExtension();
                if (extension != null) {
                    element = extension.getParent();
                }
            }
        }
        // Reached the top with neither a PartRef nor a Part beyond an extension: the nearest Part,
        // or null if none was seen.
        return result;
    }

    public static PartRef getParentPartRef(Element child) {

        if (child == null) {
            return null;
        }

        Element element = child;
        // Any PartRef subtype matches, child included.
        while (!(element instanceof PartRef)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (PartRef) element;
    }

    /**
     * Finds a parent part ref in extension that looks behind the ref-part<br>
     * <code>dom-parent > ref-part > part</code>
     *
     * @param child to base search on
     * @return the parent partRef if within an extension
     */
    public static PartRef getExtensionParentPartRef(Element child) {
        // The first PartRef on the chain wins. An ExtensionDef redirects the climb to above its
        // Extension's parent, skipping that parent just as getExtensionParentPart does; null when
        // the top is reached.
        for (Element element = child; element != null; element = element.getParent()) {
            if (element instanceof PartRef) {
                return (PartRef) element;
            } else if (element instanceof ExtensionDef) {
                ExtensionDef extensionDef = (ExtensionDef) element;
                Extension extension = extensionDef.getExtension();
                if (extension != null) {
                    element = extension.getParent();
                }
            }
        }
        return null;
    }

    public static AbstractPart getParentAbstractPart(Element child) {

        if (child == null) {
            return null;
        }

        Element element = child;
        // AbstractPart covers both Part and PartRef, since both are cast to AbstractPart elsewhere
        // in this class, so the nearest of either kind is returned.
        while (!(element instanceof AbstractPart)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (AbstractPart) element;
    }

    /**
     * Search for a parent AbstractPart that has a for-each marker.
     * <p>
     * The part in question is the closest AbstractPart whose for-each marker is set
     *
     * @param child to base search on
     * @return found parent part that is used as for-each for instances of the child
     */
    public static AbstractPart getParentAbstractPartWithForEachMarker(Element child) {
        if (child == null) {
            return null;
        }

        // Starts at the nearest AbstractPart at or above child and, while its for-each marker is
        // null, restarts from that part's parent to reach the next part out.
        AbstractPart part = getParentAbstractPart(child);

        while (part != null) {
            if (part.getForEachMarker() != null) {
                return part;
            }
            part = getParentAbstractPart(part.getParent());
        }
        return null;
    }

    public static ContainerElement getParentContainerElement(Element child) {

        if (child == null) {
            return null;
        }

        Element element = child;
        // Any ContainerElement subtype matches, child included.
        while (!(element instanceof ContainerElement)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (ContainerElement) element;
    }

    /**
     * Gets the closest container above the given child element
     *
     * @param child element to search for the parent of
     * @return the found parent container element or null if none was found
     */
    public static AbstractContainer getParentContainer(Element child) {

        if (child == null) {
            return null;
        }

        // The climb starts at child's parent, so a container passed in is never its own answer;
        // this lets getTopLevelAbstractContainer and isInColumns step outward by feeding the
        // previous result back in.
        Element element = child.getParent();
        if (element == null) {
            return null;
        }

        while (!(element instanceof AbstractContainer)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (AbstractContainer) element;
    }

    public static Table getParentTable(Element child) {
        Element parent = child;
        // Uses instanceof, so unlike getParentElement(child, Table.class) a Table subclass matches
        // too; child itself is tested, and null gives null.
        while (parent != null) {
            if (parent instanceof Table) {
                return (Table) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    public static AbstractContainer getTopLevelAbstractContainer(Element child) {

        // Feeds each found container back into getParentContainer; next ends as the outermost
        // AbstractContainer strictly above child, and null is returned when there is none.
        AbstractContainer parent = getParentContainer(child);
        if (parent != null) {
            AbstractContainer next = null;

            while (parent != null) {
                next = parent;
                parent = getParentContainer(parent);
            }

            return next;
        }

        return parent;
    }

    /**
     * Searches the ancestors to find the top level container. For a container in a cell that
     * is in a nested table, it returns the top level container, but if the container in the cell
     * is directly in a section, it will return that container.
     */
    public static ContainerElement getTopLevelContainer(Element child) {
        ContainerElement container = getParentContainerElement(child);
        if (container != null) {
            // A container whose parent is a SectionElement is the answer; otherwise the search
            // restarts from that parent, whose nearest ContainerElement is the next one out. If no
            // container on the chain sits directly in a SectionElement, the recursion finally
            // starts from a null parent and the result is null.
            Element parent = container.getParent();
            if (parent instanceof SectionElement) {
                return container;
            }
            return getTopLevelContainer(parent);
        }

        return container;
    }

    public static RowParentContentElement getRowParent(Element child) {

        if (child == null) {
            return null;
        }

        Element element = child;
        // Any RowParentContentElement subtype matches, child included.
        while (!(element instanceof RowParentContentElement)) {
            element = element.getParent();

            if (element == null) {
                return null;
            }
        }

        return (RowParentContentElement) element;
    }

    public static boolean isInStaticContainer(Element child) {
        // StaticContainer and OptionalContainer (next method) are both matched by exact class
        // anywhere on the chain, child included.
        return getParentElement(child, StaticContainer.class) != null;
    }

    public static boolean isInOptionalContainer(Element child) {
        return getParentElement(child, OptionalContainer.class) != null;
    }

    public static boolean isStaticContent(Element child) {
        // Content in a table header or footer, a static container or an optional container counts
        // as static; each is an exact-class check along the whole parent chain.
        return getParentElement(child, TableHeader.class) != null
                || getParentElement(child, TableFooter.class) != null
                || isInStaticContainer(child)
                || isInOptionalContainer(child);
    }

    /**
     * Shortcut with skipEmptySpans set to true that keeps only the element and drops the instance
     * it was found in.
     */
    public static LeafContentElement getNextEditableElement(LeafContentElement element, boolean next, boolean includingImages, AbstractPartInstance elementInstance) {
        EditableElementVisitor visitor = new EditableElementVisitor();
        return visitor.findNextEditableElement(element, next, includingImages, true, elementInstance).getResultElement();
    }

    public static LeafContentElement getNextEditableElement(LeafContentElement element, boolean next, boolean includingImages, boolean skipEmptySpans, AbstractPartInstance elementInstance) {
        EditableElementVisitor visitor = new EditableElementVisitor();
        return visitor.findNextEditableElement(element, next, includingImages, skipEmptySpans, elementInstance).getResultElement();
    }

    /**
     * Same search with skipEmptySpans set to true, returning element and instance together.
     */
    public static NextEditableElementResult getNextEditableElementWithInstance(LeafContentElement element, boolean next, boolean includingImages, AbstractPartInstance elementInstance) {
        EditableElementVisitor visitor = new EditableElementVisitor();
        return visitor.findNextEditableElement(element, next, includingImages, true, elementInstance);
    }

    public static NextEditableElementResult getNextEditableElementWithInstance(LeafContentElement element, boolean next, boolean includingImages, boolean skipEmptySpans, AbstractPartInstance elementInstance) {
        EditableElementVisitor visitor = new EditableElementVisitor();
        return visitor.findNextEditableElement(element, next, includingImages, skipEmptySpans, elementInstance);
    }

    /**
     * Goes through findFirstDomElement, so root itself is returned when it is a Span.
     */
    public static Span findFirstSpan(Element root) {
        return findFirstDomElement(root, Span.class);
    }

    public static Span findLastSpan(Element root) {
        return findLastDomElement(root, Span.class);
    }

    /**
     * Runs the generic search with forward true and count -1: the counter never reaches -1, so
     * each span passing visibilityTest overwrites the previous one and the last remains. Parts
     * with no visible instance are skipped, and the target is null, so neither the
     * static-container skip nor the section-container skip applies.
     */
    public static Span findLastVisibleSpan(Element root, Predicate<Element> visibilityTest) {
        return (Span) createElementVisitor().findElement(root, Span.class, true, -1, null, true, false, visibilityTest);
    }

    public static Span findLastSpan(Element root, boolean ignoreHeadersFooters) {
        return findLastDomElement(root, Span.class, ignoreHeadersFooters);
    }

    public static Span findFirstSpan(Element root, boolean ignoreHeadersFooters) {
        return findFirstDomElement(root, Span.class, ignoreHeadersFooters);
    }

    /**
     * The walk is bounded by the InlineLabelContainer holding original or, failing that, by its
     * Document, and matches only original's exact class; null when original is the last (next
     * true) or first (next false) of its class there.
     */
    public static <T extends Element> T findNextElement(T original, boolean next) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findNextElement(original, next, VisitorTarget.BOTH);
    }

    public static <T extends Element> T findNextElement(Element root, T original, boolean next) {
        return findNextElement(root, original, next, VisitorTarget.BOTH);
    }

    public static <T extends Element> T findNextElement(Element root, T original, boolean next, VisitorTarget target) {
        return findNextElement(root, original, next, target, false);
    }

    /**
     * root bounds the walk and original's class is the class searched; visibleOnly skips parts
     * that have no visible instance.
     */
    public static <T extends Element> T findNextElement(Element root, T original, boolean next, VisitorTarget target, boolean visibleOnly) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findNextElement(root, original, next, -1, target, visibleOnly, null);
    }

    /**
     * The findFirst variants pass forward false, which makes checkNthElement abort at the first
     * element of exactly clazz in visit order; when root itself has that class it is returned
     * without a walk.
     */
    public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz) {
        return findFirstDomElement(root, clazz, VisitorTarget.BOTH);
    }

    public static <T extends Element> T findFirstVisibleDomElement(Element root, Class<T> clazz) {
        return findFirstDomElement(root, clazz, VisitorTarget.BOTH, true);
    }

    /**
     * Besides honouring ignoreHeadersFooters, this overload turns visibleOnly on, unlike
     * findLastDomElement with the same parameters.
     */
    public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, boolean ignoreHeadersFooters) {
        return findFirstDomElement(root, clazz, VisitorTarget.BOTH, true, ignoreHeadersFooters);
    }

    public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target) {
        return findFirstDomElement(root, clazz, target, false);
    }

    /**
     * visibleOnly skips the content of parts with no visible instance; target MAIN_CONTENT leaves
     * out static containers, while REPEATED_CONTENT leaves out containers placed directly in a
     * section.
     */
    public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target, boolean visibleOnly) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findElement(root, clazz, false, -1, target, visibleOnly, false);
    }

    public static <T extends Element> T findFirstDomElement(Element root, Class<T> clazz, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findElement(root, clazz, false, -1, target, visibleOnly, ignoreHeadersFooters);
    }

    public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int count) {
        return findNthDomElement(root, clazz, count, VisitorTarget.BOTH);
    }

    public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int count, boolean ignoreHeadersFooters) {
        return findNthDomElement(root, clazz, count, VisitorTarget.BOTH, false, ignoreHeadersFooters);
    }

    public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int count, VisitorTarget target) {
        return findNthDomElement(root, clazz, count, target, false);
    }

    /**
     * count is 1-based. Below 1 gives null at once, except Integer.MIN_VALUE: the counter, rising
     * from 0, never equals it, so the walk runs through root and the last match comes back as from
     * findLastDomElement. Example: count 3 with only two matches leaves mCounter at 2, so null is
     * returned.
     */
    public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int count, VisitorTarget target, boolean visibleOnly) {
        if (count < 1 && count != Integer.MIN_VALUE) {
            return null;
        } else {
            DOMElementVisitor visitor = createElementVisitor();
            return (T) visitor.findElement(root, clazz, true, count, target, visibleOnly, false);
        }
    }

    /**
     * The last flag reaches findElement as ignoreHeadersFooters, so true leaves table header and
     * footer content out of the count.
     */
    public static <T extends Element> T findNthDomElement(Element root, Class<T> clazz, int count, VisitorTarget target, boolean visibleOnly, boolean includeHeaderFooter) {
        if (count < 1 && count != Integer.MIN_VALUE) {
            return null;
        } else {
            DOMElementVisitor visitor = createElementVisitor();
            return (T) visitor.findElement(root, clazz, true, count, target, visibleOnly, includeHeaderFooter);
        }
    }

    /**
     * The findLast variants pass forward true with count -1; the counter only rises from 0 and
     * never equals -1, so each match overwrites the result and the walk ends when root's end hook
     * aborts, leaving the last match.
     */
    public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz) {
        return findLastDomElement(root, clazz, VisitorTarget.BOTH);
    }

    public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, boolean ignoreHeadersFooters) {
        return findLastDomElement(root, clazz, VisitorTarget.BOTH, false, ignoreHeadersFooters);
    }

    public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target) {
        return findLastDomElement(root, clazz, target, false);
    }

    public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target, boolean visibleOnly) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findElement(root, clazz, true, -1, target, visibleOnly, false);
    }

    public static <T extends Element> T findLastDomElement(Element root, Class<T> clazz, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters) {
        DOMElementVisitor visitor = createElementVisitor();
        return (T) visitor.findElement(root, clazz, true, -1, target, visibleOnly, ignoreHeadersFooters);
    }

    /**
     * Descends through the last child at each level until it reaches an element without children,
     * which is returned; root must not be null, and a childless root is its own answer.
     */
    public static final Element findLastElement(Element root) {
        int size = root.getChildren().size();

        if (size == 0) {
            return root;
        } else {
            return findLastElement((Element) root.getChildren().get(size - 1));
        }
    }

    /**
     * Returns a non-empty span after start, chosen as SpanVisitor describes; null when no Root
     * lies at or above start or no later non-empty span exists.
     */
    public static Span findFirstSpanStartingAt(Element start) {
        SpanVisitor visitor = new SpanVisitor();
        return visitor.findNextSpan(start);
    }

    /**
     * 1-based rank of toFind among elements of its exact class in root's visit order, or -1 when
     * either argument is null or toFind is never reached.
     */
    public static int getElementNumber(Element root, Element toFind) {
        if (root != null && toFind != null) {
            ElementFinder.ElementCounter counter = new ElementFinder.ElementCounter();
            return counter.getElementNumber(root, toFind);
        }

        return -1;
    }

    /**
     * Counts elements of exactly cls below root, with header and footer content included.
     */
    public static int getElementCount(Element root, Class<? extends Element> cls) {
        return getElementCount(root, cls, false);
    }


    /**
     * Returns the Language for an element
     *
     * @param element         The DOM Element
     * @param currentInstance The instance
     * @return the language or null
     */
    public static Language getElementLanguage(Element element, AbstractPartInstance currentInstance) {

        // The element's own language is tried first; a null result falls through to the ancestors.
        if (element instanceof NonLeafContentElement) {
            ScriptableLanguage language = ((NonLeafContentElement) element).getLanguage();
            Language result = evaluateLanguage(currentInstance, language);
            if (result != null) {
                return result;
            }
        }

        while (element != null) {

            // go upward
            element = element.getParent();

            // The loop moves to the parent before testing it, so it ends once the topmost
            // element's parent turns out null, and null is returned.
            if (element instanceof NonLeafContentElement) {
                ScriptableLanguage language = ((NonLeafContentElement) element).getLanguage();
                Language result = evaluateLanguage(currentInstance, language);
                if (result != null) {
                    return result;
                }
            }

            // if we meet a part we can go upwards also on the instance site
            if (element instanceof AbstractPart && currentInstance != null
                    && currentInstance.getParent() instanceof AbstractPartInstance) {

                // After a part's own language has been tried with the inner instance, the instance
                // moves one level out, but only if its parent is itself a part instance, so
                // scripted languages higher up are evaluated against the enclosing instance.
                currentInstance = (AbstractPartInstance) currentInstance.getParent();
            }
        }

        return null;
    }

    /**
     * A null or null-valued language yields null. A constant one is returned without needing an
     * instance. A scripted one is computed only when an instance is given; otherwise null lets the
     * caller keep climbing.
     */
    private static Language evaluateLanguage(AbstractPartInstance currentInstance, ScriptableLanguage language) {
        if (language != null && !language.isNull()) {
            if (!language.needsExecuteScript()) {
                return language.getConstantLanguage();
            } else if (currentInstance != null) {
                return language.getComputed(currentInstance);
            }
        }
        return null;
    }

    public static int getElementCount(Element root, Class<? extends Element> cls,
                                      boolean ignoreHeadersFooters) {
        // Returns 0 when root or cls is null; otherwise a fresh ElementCounter walks root.
        if (root != null && cls != null) {
            ElementFinder.ElementCounter counter = new ElementFinder.ElementCounter();
            return counter.getElementCount(root, cls, ignoreHeadersFooters);
        }

        return 0;
    }

    public static List<AbstractSection> findSections(Element root, final boolean visibleOnly) {

        // Sections come back in visit order; a failed walk logs a warning and returns what was
        // gathered so far.
        final List<AbstractSection> sections = new ArrayList<>();

        try {
            root.accept(new DOMVisitorAdapter() {
                @Override
                protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element,
                                                             Map userData) throws DOMVisitorException {
                    // With visibleOnly, a part whose current instance is invisible is skipped
                    // together with every section below it; a part without a current instance is
                    // still entered.
                    if (visibleOnly) {
                        AbstractPartInstance instance = getCurrentInstance();
                        if (instance != null && !instance.isVisible()) {
                            return DOMVisitorResult.SKIP_CHILDREN;
                        }
                    }

                    return super.abstractPartStart(visitor, element, userData);
                }

                @Override
                public DOMVisitorResult visitSectionStart(Section element, Map userData)
                        throws DOMVisitorException {
                    // Sections are not entered, so nothing below a collected section is searched;
                    // attachment sections are handled the same way.
                    sections.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
                    sections.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);
        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return sections;
    }

    /**
     * Searches for OutputSettingsInstance in the DOM and returns the list of visible medias.
     *
     * @param root from where the search should start
     * @return a list with all visible targets
     */
    public static List<String> findOutputSettingsTargetMedias(Element root) {

        final List<String> medias = new ArrayList<>();

        try {
            root.accept(new DOMVisitorAdapter() {
                // Adds the medium of every visible target of every output settings instance on the
                // holder; a medium reached through several targets is added each time.
                private void checkTargetMedia(OutputSettingsInstancesHolder element) {
                    List<OutputSettingsInstance> outputSettingsInstances = element.getOutputSettingsInstances();
                    if (outputSettingsInstances != null) {
                        for (OutputSettingsInstance instance : outputSettingsInstances) {
                            for (TargetInstance target : instance.getTargets()) {
                                if (target.isVisible()) {
                                    medias.add(target.getMedium());
                                }
                            }
                        }
                    }
                }

                @Override
                public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
                        throws DOMVisitorException {
                    checkTargetMedia(element);
                    return DOMVisitorResult.CONTINUE;
                }

                @Override
                public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData)
                        throws DOMVisitorException {
                    checkTargetMedia(element);
                    return DOMVisitorResult.CONTINUE;
                }

                @Override
                public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData)
                        throws DOMVisitorException {
                    // Section part instances are not entered, so holders beneath them never
                    // contribute.
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);
        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return medias;
    }


    /**
     * Searches for Parts and/or refs above the position and returns them in a list.
     * <p>
     * Take care that position resolving in the DOM (after every DOM change) is
     * slow - so use the result!
     *
     * @param position to find the parts/refs for
     * @param dom      the element to do the resolving on
     * @param parts    if true search for parts
     * @param refs     if true search for refs
     * @return list of parts and/or refs above the position
     */
    public static List<? extends AbstractPart> getParts(TreePosition position, Element dom, boolean parts, boolean refs) {

        // A null position, or one that throws while resolving against dom, yields the immutable
        // empty list.
        if (position == null) {
            return Collections.EMPTY_LIST;
        }

        Element element;

        try {
            element = position.resolve(dom);
        } catch (Exception e) {
            return Collections.EMPTY_LIST;
        }

        List<AbstractPart> result = new ArrayList<>();

        // Counts the ExtensionDef elements passed, minus the PartRefs met while it is positive;
        // while it is above zero and refs are wanted, nothing on the chain is collected.
        int skipUpToNextPartRef = 0;
        while (element != null) {

            // With refs false the counter is ignored and every Part on the chain is collected.
            if (!refs || skipUpToNextPartRef == 0) {
                if (parts && element instanceof Part || refs && element instanceof PartRef) {
                    result.add((AbstractPart) element);
                }
            }

            // The collect test above runs before the counter changes, so the PartRef that closes
            // an extension is itself left out. Example climb with both flags true: Part A, then an
            // ExtensionDef that is not itself a part, then PartRef R1, Part B and PartRef R2 gives
            // [A, B, R2]; R1 is skipped and drops the counter back to 0.
            if (element instanceof ExtensionDef) {
                skipUpToNextPartRef++;
            }

            if (element instanceof PartRef && skipUpToNextPartRef > 0) {
                skipUpToNextPartRef--;
            }

            element = element.getParent();
        }

        return result;
    }

    /**
     * Searches for Parts and/or refs that are fully in the given selection
     *
     * @param selection to search the parts for
     * @param dom       the element to do the resolving on
     * @return a list of the found parts and/or refs
     */
    public static List<AbstractPart> getAbstractParts(TextSelection selection, Element dom) {

        // Collects every part and ref below dom, then removes those not wholly inside selection; a
        // null selection removes nothing.
        List<AbstractPart> result = (List<AbstractPart>) getParts(dom, true, true);
        removeNotSelected(result, selection);

        return result;
    }

    /**
     * Searches for Parts that are fully in the given selection, so if the part is only partly in it it will
     * be ignored.
     *
     * @param selection to search for the parts
     * @param dom       the element to do the resolving on
     * @return a list of the found parts
     */
    public static List<Part> getParts(TextSelection selection, Element dom) {

        // Parts only, filtered to those wholly inside selection.
        List<Part> result = (List<Part>) getParts(dom, true, false);
        removeNotSelected(result, selection);

        return result;
    }

    /**
     * Searches for Part-Refs that are fully in the given selection, so if the part ref is only partly in it it will
     * be ignored.
     *
     * @param selection to search for the parts
     * @param dom       the element to do the resolving on
     * @return a list of the found parts
     */
    public static List<PartRef> getPartRefs(TextSelection selection, Element dom) {

        // Refs only, filtered the same way.
        List<PartRef> result = (List<PartRef>) getParts(dom, false, true);
        removeNotSelected(result, selection);

        return result;
    }

    public static List<? extends AbstractPart> getParts(Element dom, boolean parts, boolean refs) {

        // A Table gets TablePartVisitor, which pushes the table's headers and footers through the
        // visitor before the normal table visit, so their parts come first; any other element gets
        // PartVisitor. A failed walk gives an empty immutable list.
        PartVisitor visitor = (dom instanceof Table)
                ? new TablePartVisitor(parts, refs) : new PartVisitor(parts, refs);

        try {
            dom.accept(visitor, null);
        } catch (DOMVisitorException e) {
            LOGGER.debug(e.getMessage(), e);
            return Collections.emptyList();
        }

        return visitor.getParts();
    }

    /**
     * Gets all part selectors that are contained in the given element or below
     *
     * @param dom element to find the part selectors in
     * @return element list of part selectors
     */
    public static List<? extends PartSelector> getPartSelectors(Element dom) {

        // Collects selectors in visit order and keeps walking into each one; a failed walk gives
        // an empty immutable list.
        PartSelectorVisitor visitor = new PartSelectorVisitor();

        try {
            dom.accept(visitor, null);
        } catch (DOMVisitorException e) {
            LOGGER.debug(e.getMessage(), e);
            return Collections.emptyList();
        }

        return visitor.getPartSelectors();
    }

    /**
     * Get all Models that are in the given element.
     *
     * @param dom            start search here
     * @param selectableOnly if true only selectable and not element inside is searched
     * @return list of all found models
     */
    public static List<AbstractPart> getModels(Element dom, boolean selectableOnly) {

        // ModelVisitor collects parts and refs that carry a non-empty URI; selectableOnly narrows
        // this further.
        PartVisitor visitor = new ModelVisitor(selectableOnly);
        try {
            dom.accept(visitor, null);
        } catch (DOMVisitorException e) {
            LOGGER.debug(e.getMessage(), e);
            return Collections.emptyList();
        }

        return visitor.getParts();
    }

    /**
     * Gets the part which is the nearest to the top in the DOM
     *
     * @param element to start from in the DOM
     * @param root    which is the root from the start
     * @return the found Part or null if none found
     */
    public static AbstractPart getTopPart(Element element, Element root) {
        // part is overwritten at every AbstractPart on the way up, so the last one before root,
        // the outermost below it, is returned, and root itself is never tested. root must be
        // element or one of its ancestors, because the loop stops only on reaching it.
        AbstractPart part = null;
        while (element != root) {

            if (element instanceof AbstractPart) {
                part = (AbstractPart) element;
            }

            element = element.getParent();
        }

        return part;
    }

    /**
     * Gets the document part where we are able to edit the elements from
     *
     * @param current starting element to seach the document part from
     * @return the DocumentPart where current is inside and is allowed to edit for given roles
     */
    public static DocumentPart getEditableDocumentPart(Element current, String[] roles) {
        // Tries each DocumentPart (exact class) from the nearest outward and returns the first
        // whose isAllowed grants EDIT for roles; null when none does.
        DocumentPart parent = getParentElement(current, DocumentPart.class);

        while (parent != null) {
            if (parent.isAllowed(roles, PartOperation.EDIT)) {
                return parent;
            }

            parent = getParentElement(parent.getParent(), DocumentPart.class);
        }
        return null;
    }

    /**
     * True as soon as one list element holds a part; an empty list gives false.
     */
    public static boolean hasParts(List<Element> elements) {

        for (Element element : elements) {
            if (hasParts(element)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recurses depth-first through getChildren and stops at the first AbstractPart, element itself
     * included.
     */
    public static boolean hasParts(Element<?, ?> element) {

        if (element instanceof AbstractPart) {
            return true;
        }

        for (Element child : element.getChildren()) {
            if (hasParts(child)) {
                return true;
            }
        }

        return false;
    }

    public static List<Element> getContent(Element root) {

        final List<Element> result = new ArrayList<>();

        try {
            // Paragraphs, images, tables and attachment sections are collected in visit order
            // without being entered, so content inside a table is represented by the table alone.
            root.accept(new DOMVisitorAdapter(false, null) {
                @Override
                protected PartRef.VisitorSupport createPartRefVisitorSupport() {
                    return new PartRef.VisitorSupport(true);
                }

                @Override
                public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
                    result.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitImageStart(Image element, Map userData)
                        throws DOMVisitorException {
                    result.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitTableStart(Table element, Map userData)
                        throws DOMVisitorException {
                    result.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
                    result.add(element);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);

        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Gets the tree positions for the 'visible' content of the start and the end, so it will look for the first
     * span or image with visible content and return the position for that, and it will search from root for the
     * last one and return its end position.
     *
     * @param root element to use for search from
     * @return array with tree positions [0] is the start, [1] is the end position
     */
    public static TreePosition[] getVisibleContentStartEnd(Element root) {
        return getVisibleContentStartEnd(root, null);
    }

    public static TreePosition[] getVisibleContentStartEnd(Element root, Language language) {
        return getVisibleContentStartEnd(root, language, false);
    }

    public static TreePosition[] getVisibleContentStartEnd(Element root, boolean startOnly) {
        return getVisibleContentStartEnd(root, null, startOnly);
    }

    /**
     * A given language is pushed as LanguageContext for the walk and popped in finally, even when
     * the walk throws; startOnly picks the visitor that stops at the first visible element.
     */
    public static TreePosition[] getVisibleContentStartEnd(Element root, Language language, boolean startOnly) {
        if (language != null) {
            ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(language));
        }
        try {
            VisibleContentVisitor visitor = startOnly ? new VisibleContentStartVisitor() : new VisibleContentVisitor();
            return visitor.getStartEnd(root);
        } finally {
            if (language != null) {
                ContextRegistry.getInstance().pop(LanguageContext.class);
            }
        }
    }

    /**
     * closestCommonParent is worked out only once, for the first part found inside the selection.
     */
    private static void removeNotSelected(List<? extends AbstractPart> parts, TextSelection selection) {

        TreePosition closestCommonParent = null;

        if (selection != null) {

            List<AbstractPart> toRemove = new ArrayList<>();

            for (AbstractPart part : parts) {

                // A part whose tree position isInside rejects is marked for removal.
                if (!selection.isInside(new TreePosition(part), true)) {
                    toRemove.add(part);
                } else if (closestCommonParent == null) {
                    // For the first selected part, the selection's closest common parent is
                    // resolved with that part as base, and the parts above it that lie between an
                    // ExtensionDef and its closing PartRef are marked as well.
                    closestCommonParent = TreePosition.getClosestCommonParent(
                            selection.getStartPosition(), selection.getEndPosition());

                    Element parent = closestCommonParent.resolve(part);
                    removeExtensionParents(parent, toRemove);
                }
            }

            // Removal waits until the loop is done, because removing from an ArrayList during its
            // for-each makes the iterator fail; remove(Object) drops one occurrence per marked
            // entry.
            for (AbstractPart partToRemove : toRemove) {
                parts.remove(partToRemove);
            }
        }
    }

    /**
     * skipNextPartRef counts the extension definitions that are open on the way up.
     */
    private static void removeExtensionParents(Element parent, List<AbstractPart> toRemove) {

        int skipNextPartRef = 0;

        while (parent != null) {

            // Marks each AbstractPart met while an extension is open, including the PartRef that
            // closes it, since this test runs before the decrement below.
            if (skipNextPartRef > 0 && parent instanceof AbstractPart) {
                toRemove.add((AbstractPart) parent);
            }

            if (parent instanceof ExtensionDef) {
                skipNextPartRef++;
            }

            if (parent instanceof PartRef && skipNextPartRef > 0) {
                skipNextPartRef--;
            }

            parent = parent.getParent();
        }
    }

    /**
     * Checks if given parent is in the tree above element
     *
     * @param element to check
     * @param parent  to find in the tree above element
     * @return true if parent was found
     */
    public static boolean hasParent(Element element, Element parent) {
        // element itself counts as its own parent; comparison is by identity, and a null element
        // gives false.
        while (element != null) {
            if (element == parent) {
                return true;
            }

            element = element.getParent();
        }
        return false;
    }

    public static List<Cell> findSelectedCells(TextSelection selection, Element dom) {

        // Only table selections are handled; the start and end positions must resolve to cells.
        if (selection.isTableSelection(dom)) {
            Cell firstCell = (Cell) selection.getStartPosition().resolve(dom);
            Table.TablePosition start = Table.getCellPosition(firstCell);
            Cell lastCell = (Cell) selection.getEndPosition().resolve(dom);
            Table.TablePosition end = Table.getCellPosition(lastCell);

            RowParentContentElement firstCellParent = getRowParent(firstCell);
            RowParentContentElement lastCellParent = getRowParent(lastCell);

            // Both cells under the same row parent: the rectangle between their table positions is
            // returned.
            if (firstCellParent.equals(lastCellParent)) {
                return Table.getCells(start, end, (TableElement) lastCellParent);
            }

            // For a selection starting in a header or ending in a footer, the cells from the start
            // cell to the last cell of the first cell's row parent come first.
            if (firstCellParent instanceof TableHeader || lastCellParent instanceof TableFooter) {
                List<Cell> result = new ArrayList<>();
                Cell endcell = findLastDomElement((Element) firstCellParent, Cell.class, false);
                Table.TablePosition endCellOfFirstParent = Table.getCellPosition(endcell);
                result.addAll(Table.getCells(start, endCellOfFirstParent, (TableElement) firstCellParent));

                // A header-to-footer selection also takes every body cell, from the table's first
                // to its last cell with headers and footers ignored; the first-cell lookup also
                // requires visibility.
                if (firstCellParent instanceof TableHeader && lastCellParent instanceof TableFooter) {
                    Table table = getParentElement(lastCell, Table.class);

                    Cell beginCellOfTable = findFirstDomElement(table, Cell.class, true);
                    Table.TablePosition startCellOfTable = Table.getCellPosition(beginCellOfTable);

                    Cell endCellOfTable = findLastDomElement(table, Cell.class, true);
                    Table.TablePosition endCellPositionOfTable = Table.getCellPosition(endCellOfTable);
                    result.addAll(Table.getCells(startCellOfTable, endCellPositionOfTable, getParentElement(lastCell, Table.class)));
                }

                // Then come the cells from the first cell of the last cell's row parent up to the
                // end cell; that lookup skips header and footer cells unless the parent is itself
                // a footer.
                Cell cellOfSecondParent = findFirstDomElement((Element) lastCellParent, Cell.class, !(lastCellParent instanceof TableFooter));
                Table.TablePosition endCellOfSecondParent = Table.getCellPosition(cellOfSecondParent);
                result.addAll(Table.getCells(endCellOfSecondParent, end, (TableElement) lastCellParent));
                return result;
            }

            // Other selections across row parents are treated as a plain rectangle in the table
            // that holds the end cell.
            Table startTable = getParentElement(lastCell, Table.class);
            return Table.getCells(start, end, startTable);
        }

        // Anything but a table selection gives the immutable empty list.
        return Collections.EMPTY_LIST;
    }

    /**
     * Empty span items do not count as content here.
     */
    public static boolean hasContent(Element element) {
        return hasContent(element, false);
    }

    /**
     * Checks if there is some content to present.
     *
     * @param element to base search on
     * @return true if this element or some childs contain content
     */
    public static boolean hasContent(Element element, boolean allowEmptySpanItems) {
        // null gives false; otherwise a fresh visitor stops at the first content it finds.
        if (element != null) {
            ElementContentVisitor visitor = new ElementContentVisitor(allowEmptySpanItems);
            return visitor.hasContent(element);
        }
        return false;
    }

    /**
     * Walks from element upward; in every ContainerElement on the way, element itself included,
     * children are scanned only up to the child the walk came from, so only numberings placed
     * before the path count, nearest container first. Example: a container with children N1
     * (Numbering, id "x"), the paragraph holding element, then N2 (id "x") returns N1, as the scan
     * breaks at the paragraph. A null id gives null.
     */
    public static Numbering getNumberingFor(Element element, String id) {

        if (id != null) {

            Element<?, ?> previous = null;
            Element<?, ?> parent = element;

            while (parent != null) {

                if (parent instanceof ContainerElement) {

                    for (Element<?, ?> child : parent.getChildren()) {

                        if (child == previous) {
                            break;
                        }

                        if (child instanceof Numbering) {
                            Numbering numbering = (Numbering) child;
                            if (id.equals(numbering.getId())) {
                                return numbering;
                            }
                        }
                    }
                }

                previous = parent;
                parent = parent.getParent();
            }
        }

        return null;
    }

    /**
     * Same rule as getNumberingFor, but every preceding Numbering is gathered regardless of id,
     * nearest container first and in child order within each container.
     */
    public static List<Numbering> getNumberingsFor(Element element) {

        List<Numbering> result = new ArrayList<>();

        Element<?, ?> previous = null;
        Element<?, ?> parent = element;

        while (parent != null) {

            if (parent instanceof ContainerElement) {

                for (Element<?, ?> child : parent.getChildren()) {

                    if (child == previous) {
                        break;
                    }

                    if (child instanceof Numbering) {
                        Numbering numbering = (Numbering) child;
                        result.add(numbering);
                    }
                }
            }

            previous = parent;
            parent = parent.getParent();
        }

        return result;
    }

    /**
     * Paragraphs are not entered; numberings elsewhere are collected in visit order and the walk
     * continues beneath them.
     */
    public static List<Numbering> getNumberings(Element root) {

        final List<Numbering> result = new ArrayList<>();

        try {
            root.accept(new DOMVisitorAdapter(false, null) {

                @Override
                protected PartRef.VisitorSupport createPartRefVisitorSupport() {
                    return new PartRef.VisitorSupport(true);
                }

                @Override
                public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
                    result.add(element);
                    return super.visitNumberingStart(element, userData);
                }

                @Override
                public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);

        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Collects paragraphs that carry a numbering reference; paragraphs are never entered, so
     * nothing inside one is searched.
     */
    public static List<Par> getNumberingPars(Element root) {

        final List<Par> result = new ArrayList<>();

        try {
            root.accept(new DOMVisitorAdapter(false, null) {

                @Override
                protected PartRef.VisitorSupport createPartRefVisitorSupport() {
                    return new PartRef.VisitorSupport(true);
                }

                @Override
                public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {

                    if (element.getNumberingRef() != null) {
                        result.add(element);
                    }

                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);

        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Keeps the paragraphs that numbering reports as referencing it, in visit order.
     */
    public static List<Par> getNumberingParsForNumbering(Element root, final Numbering numbering) {

        final List<Par> result = new ArrayList<>();

        try {
            root.accept(new DOMVisitorAdapter(false, null) {

                @Override
                protected PartRef.VisitorSupport createPartRefVisitorSupport() {
                    return new PartRef.VisitorSupport(true);
                }

                @Override
                public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {

                    if (numbering.isReferencedBy(element)) {
                        result.add(element);
                    }

                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }, null);

        } catch (DOMVisitorException e) {
            LOGGER.warn(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Direct children only. The shared immutable empty list comes back when none are found, so
     * callers must not add to that result.
     */
    public static List<Numbering> getNumberingChildren(ContainerElement parent) {
        List<Numbering> result = null;
        ElementList<ContainerChild> children = parent.getChildren();

        for (ContainerChild child : children) {
            if (child instanceof Numbering) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add((Numbering) child);
            }
        }

        return result == null ? Collections.EMPTY_LIST : result;
    }

    /**
     * Checks if the given position is at the visible start or end of the part refs above the given span.
     * <p>
     * The position is only valid when it is at the same position (tree-position) as the visible start of the
     * parent partRef or at the visible end of it. Further parent partRefs are taken into account as long as
     * the position is also at their visible start or end.
     * <p>
     * If we found valid partRefs, the method searches for the first one whose parent part may be edited
     * and that is not a par part ref.
     *
     * @param position  position to check
     * @param span      span the position is in
     * @param instance  for calculating the span length
     * @param userRoles roles used for the edit permission check
     * @return the position before or after the found part ref, or null
     */
    public static TreePosition checkModelStartEndPosition(TreePosition position, Span span, AbstractPartInstance instance, String[] userRoles) {
        // models gathers the part refs from the span outward at whose visible start or end the
        // position sits; start and end record which side the innermost ref decided.
        PartRef model = getParentPartRef(span);
        List<PartRef> models = new ArrayList<>();
        boolean start = false;
        boolean end = false;

        while (model != null) {

            // Visible range of this ref in the span's translation language; a ref with no visible
            // content stops the climb.
            TreePosition[] startEnd = getVisibleContentStartEnd(model, span.getTranslationLanguage());
            if (startEnd[0] == null) {
                break;
            }

            // The innermost ref decides the side: end when position is on its last visible element
            // with an offset equal to the span's length for instance, otherwise start when it
            // equals the first visible position exactly; neither returns null at once.
            if (!start && !end) {
                end = position.equalElement(startEnd[1]) && position.getOffset() == span.length(instance);
                start = !end && position.equals(startEnd[0]);

                if (!start && !end) {
                    return null;
                }
            } else if (!position.equalElement(startEnd[0]) && !position.equalElement(startEnd[1])) {
                // Reached for outer refs only: each is kept while position lies on the same
                // element as its visible start or end, and the side found for the innermost ref is
                // reused.
                break;
            }

            // Inserting at index 0 orders models from outermost to innermost, so the loop below
            // prefers the outermost qualifying ref.
            models.add(0, model);
            model = getParentPartRef(model.getParent());
        }

        for (PartRef ref : models) {
            Element parent = ref.getParent();
            Part part = getParentPart(parent);
            // Skips par part refs and refs whose enclosing part denies EDIT for userRoles.
            if (part.isAllowed(userRoles, PartOperation.EDIT) && !(ref instanceof ParPartRef)) {
                TreePosition parentPosition = new TreePosition(parent);
                int index = parent.getChildElementIndex(ref);

                // Position in the ref's parent, before the ref for start and after it for end.
                // Example: a ref at child index 2 gives offset 2 at start and 3 at end.
                return new TreePosition(parentPosition, start ? index : index + 1);
            }
        }

        return null;
    }

    /**
     * Cells whose computed index equals columnIndex, in visit order; nothing inside a cell is
     * searched.
     */
    public static List<Cell> getCellsByColumnIndex(TableElement table, int columnIndex) {
        ElementFinder.TableColumnIndexCellSearcher columnIndexCellSearcher = new ElementFinder.TableColumnIndexCellSearcher();
        return columnIndexCellSearcher.getCellsAtIndex(table, columnIndex);
    }

    public static List<Note> getNotes(INoteContainer noteContainer) {
        if (!(noteContainer instanceof FootnoteContainer || noteContainer instanceof EndnoteContainer)) {
            return Collections.emptyList();
        }

        // Only footnote and endnote containers qualify; the note type searched follows the
        // container kind, and the whole enclosing section is walked.
        NoteSearcher searcher = new NoteSearcher(noteContainer instanceof FootnoteContainer ? NoteType.FOOTNOTE : NoteType.ENDNOTE);
        return searcher.getNotes(noteContainer);
    }

    /**
     * Finds note-refs in the given element. The method searches the element and below.
     *
     * @param root   element to use as the root of the search
     * @param noteId where the note-refs must refer to
     * @return empty list if nothing found
     */
    public static List<Span> findNotesRef(Element root, String noteId) {
        // Spans holding a NoteRef whose id equals noteId ignoring case; each such span appears
        // once.
        NoteRefSearcher searcher = new NoteRefSearcher();
        return searcher.getNotes(root, noteId);
    }

    /**
     * Finds the first container element. It may be any kind of container like ContainerElement, StaticContainer,
     * Note or ContainerExtension.
     *
     * @param root to use for finding the container element
     * @return found ContainerElement or null if none was found
     */
    public static ContainerElement findFirstContainerElement(Element root) {
        // root itself qualifies; the first AbstractContainer, StaticContainer, Note,
        // ContainerExtensionDef or ContainerPart in visit order ends the walk.
        return new ContainerElementVisitor().findFirst(root);
    }

    /**
     * Finds the parents of the given element that was in a for-each loop. The end of the search is done at the
     * parentThreshold element. Note that the parentThreshold is not included in the search.
     *
     * @param dom             to search for the Parts
     * @param parentThreshold where to stop search
     * @return list of Parts that were in a for each loop or empty list
     */
    public static List<Part> findForEachInParents(Element dom, Element parentThreshold) {
        List<Part> result = new ArrayList<>();

        Element element = dom;

        // dom itself is included and parentThreshold is excluded; parentThreshold must not be
        // null, as equals is called on it, and if it is not above dom the climb runs to the top.
        while (element != null && !parentThreshold.equals(element)) {

            if (element instanceof Part) {
                Part parentPart = (Part) element;
                if (parentPart.getForEach() != null) {
                    result.add(parentPart);
                }
            }

            element = element.getParent();
        }

        return result;
    }

    /**
     * Check if the given element is inside a forEach loop. To detect this, it checks if the element itself or
     * any part in its parent hierarchy has a for-each.
     *
     * @param element to check
     * @return true if a forEach was found
     */
    public static boolean isInForEach(Element element) {

        // element itself is tested too; the first AbstractPart that reports hasForEach ends the
        // climb with true.
        while (element != null) {

            if (element instanceof AbstractPart && ((AbstractPart) element).hasForEach()) {
                return true;
            }

            element = element.getParent();
        }

        return false;
    }

    /**
     * True once any span item below element is a Marker.
     */
    public static boolean containsMarker(AbstractElement element) {
        return new MarkerChecker().containsMarker(element);
    }

    /**
     * Like findNextElement(original, next), but top-level containers whose RegionRef differs from
     * regionName are skipped together with their content.
     */
    public static <T extends Element> T findNextElementInRegion(String regionName, T original, boolean next) {
        return (T) new ElementFinder.DOMElementVisitorByRegion(regionName).findNextElement(original, next, VisitorTarget.BOTH);
    }

    /**
     * A fresh finder per call keeps its flag and list from carrying over between calls; this
     * search stops at the first section style with a responsive layout ref.
     */
    public static boolean hasResponsiveLayoutRef(Document document) {
        return new ResponsiveLayoutFinder().hasResponsiveLayoutRef(document);
    }

    /**
     * Visits every section and collects each non-null set of referenced layouts, one entry per
     * section that has them.
     */
    public static List<ResponsiveLayouts> getResponsiveLayouts(Document document) {
        return new ResponsiveLayoutFinder().findResponsiveLayouts(document);
    }

    /**
     * Part refs below rootPart whose model editing target equals one of patterns exactly.
     */
    public static List<PartRef> findPartRefWithModelEditingTarget(RootPart rootPart, List<String> patterns) {
        return new ModelEditingTargetPatternFinder().findPartRefWithPattern(rootPart, patterns);
    }

    /**
     * Checks if the given element is inside a container with more than one column.
     *
     * @param element to check
     * @return true if the text should be visible in multi column
     */
    public static boolean isInColumns(Element element) {

        // Starts with the nearest container strictly above element and goes outward; the first
        // whose style supports the column property group and defines more than one column answers
        // true.
        for (AbstractContainer container = getParentContainer(element); container != null; container = getParentContainer(container)) {

            Style style = container.getStyle();

            if (style.isPropertyGroupSupported("ColumnPropertyGroup")) {
                ColumnsDefinition definition = (ColumnsDefinition) style.getProperty(ColumnProperties.COLUMNS_DEFINITION);
                if (definition != null && definition.getColumnsCount() > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds a non-empty span after a start element; mStart is the start's tree position and
     * mResult the best candidate found so far.
     */
    private static class SpanVisitor extends DOMVisitorAdapter {
        private TreePosition mStart;
        private Span mResult;

        public Span findNextSpan(Element start) {
            try {
                // The whole Root holding start is walked, not just the content after start,
                // because candidates are chosen by comparing tree positions.
                mStart = new TreePosition(start);
                Root root = ElementFinder.getParentElement(start, Root.class);
                if (root != null) {
                    root.accept(this, null);
                }
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            return this.mResult;
        }

        /**
         * Root part instance subtrees are not entered.
         */
        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            // Spans without items are never candidates.
            if (element.getItemCount() == 0) {
                return DOMVisitorResult.CONTINUE;
            } else {
                TreePosition position = new TreePosition(element);
                // A span after start for which mStart.isInParentTreeOf(position) holds is taken at
                // once and ends the walk.
                if (this.mStart.isInParentTreeOf(position) && position.compareTo(this.mStart) > 0) {
                    this.mResult = element;
                    return DOMVisitorResult.ABORT;
                } else {
                    // Otherwise the first span after start in visit order is kept as a fallback
                    // while the walk goes on looking for such a span.
                    if (this.mResult == null && position.compareTo(this.mStart) > 0) {
                        this.mResult = element;
                    }

                    return DOMVisitorResult.CONTINUE;
                }
            }
        }
    }

    /**
     * Finds the span or image before or after mOriginal in visit order, optionally bound to a part
     * instance; mPrevious and mPreviousInstance trail one candidate behind the walk.
     */
    private static class EditableElementVisitor extends DOMVisitorAdapter {
        private LeafContentElement mOriginal;
        private LeafContentElement mPrevious;
        private LeafContentElement mResult;
        private boolean mForward;
        private boolean mIncludingImages;
        private VisitorTarget mTarget;
        private boolean mSkipEmptySpans;
        private AbstractPartInstance mOriginalInstance;
        private AbstractPartInstance mPreviousInstance;
        private AbstractPartInstance mResultInstance;

        private EditableElementVisitor() {
        }

        /**
         * Resets all per-search state first, so one visitor can run several searches one after
         * another.
         */
        public NextEditableElementResult findNextEditableElement(LeafContentElement original, boolean next, boolean incudingImages, boolean skipEmptySpans, AbstractPartInstance originalInstance) {
            this.mForward = next;
            this.mIncludingImages = incudingImages;
            this.mSkipEmptySpans = skipEmptySpans;
            this.mOriginal = original;
            this.mPrevious = null;
            this.mResult = null;
            this.mOriginalInstance = originalInstance;
            this.mPreviousInstance = null;
            this.mResultInstance = null;

            try {

                // Inside an inline label container the search stays within it; otherwise it starts
                // from the outermost container above original.
                Element root = ElementFinder.getParentElement(this.mOriginal, InlineLabelContainer.class);

                if (root == null) {
                    root = ElementFinder.getTopLevelAbstractContainer(original);
                }

                // A static, footnote, endnote or inline label container is searched alone with
                // REPEATED_CONTENT; anything else widens the search to the whole RootPart above
                // original with MAIN_CONTENT, which leaves static containers out.
                if (!this.shouldVisitContainerOnly(root)) {
                    root = ElementFinder.getParentElement(this.mOriginal, RootPart.class);
                    this.mTarget = VisitorTarget.MAIN_CONTENT;
                } else {
                    this.mTarget = VisitorTarget.REPEATED_CONTENT;
                }

                if (root != null) {
                    AbstractPartInstance instance;

                    if (this.mOriginalInstance != null) {
                        // A RootPart root needs no starting instance.
                        if (root instanceof RootPart) {
                            instance = null;
                        } else {
                            // walk up the instances to the one of the part above the visited root
                            AbstractPart rootParentAbstractPart = ElementFinder.getParentAbstractPart(root.getParent());
                            // Climbs the instance chain from the original instance to the one
                            // whose part is the AbstractPart above the root, so the walk starts in
                            // the same instance context; instance ends null when no such instance
                            // exists.
                            for (instance = this.mOriginalInstance; instance != null && !instance.getPart().equals(rootParentAbstractPart); instance = instance.getParent() instanceof AbstractPartInstance ? (AbstractPartInstance) instance.getParent() : null)
                                ;
                        }


                        // The matching instance seeds the visitor's current instance path before
                        // the walk begins.
                        if (instance != null) {
                            getCurrentInstancePath().push(instance);
                        }
                    }

                    // The instance path is registered in ContextRegistry while root is visited and
                    // popped in finally, so an exception cannot leave it registered.
                    ContextRegistry.getInstance().push(PartInstancePath.class, getCurrentInstancePath());

                    try {
                        root.accept(this, null);
                    } finally {
                        ContextRegistry.getInstance().pop(PartInstancePath.class);
                    }
                }
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            return new NextEditableElementResult(this.mResult, this.mResultInstance);
        }

        /**
         * Containers whose content is searched on its own rather than as part of the whole root
         * part.
         */
        private boolean shouldVisitContainerOnly(Element element) {
            return element instanceof StaticContainer || element instanceof FootnoteContainer || element instanceof EndnoteContainer || element instanceof InlineLabelContainer;
        }

        /**
         * Forward, the element visited right after the original in the same instance is the
         * result; backward, the one visited right before it. Example: spans S1, S2, S3 with
         * original S2 give S3 forward and S1 backward, while backward from S1 gives null because
         * nothing precedes it.
         */
        private DOMVisitorResult checkElement(LeafContentElement element) {
            DOMVisitorResult result = DOMVisitorResult.CONTINUE;
            if (this.mForward) {
                if (this.mOriginal.equals(this.mPrevious) && this.checkInstances(this.mPreviousInstance)) {
                    this.mResult = element;
                    this.mResultInstance = this.getCurrentInstance();
                    result = DOMVisitorResult.ABORT;
                }
            } else if (this.mOriginal.equals(element) && this.checkInstances(this.getCurrentInstance())) {
                this.mResult = this.mPrevious;
                this.mResultInstance = this.mPreviousInstance;
                result = DOMVisitorResult.ABORT;
            }

            this.mPrevious = element;
            this.mPreviousInstance = this.getCurrentInstance();
            return result;
        }

        /**
         * A missing instance on either side counts as a match, so a search without instances
         * compares elements only.
         */
        private boolean checkInstances(AbstractPartInstance instanceToCheck) {
            return this.mOriginalInstance != null && instanceToCheck != null ? this.mOriginalInstance.equals(instanceToCheck) : true;
        }

        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * Static containers are entered only when the search itself is confined to one
         * (REPEATED_CONTENT).
         */
        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            if (this.mTarget != VisitorTarget.REPEATED_CONTENT) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            return super.visitStaticContainerStart(element, userData);
        }

        /**
         * Only the label container that holds the original is entered.
         */
        public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
            if (ElementFinder.getParentElement(mOriginal, InlineLabelContainer.class) == element) {
                return super.visitInlineLabelContainerStart(element, userData);
            } else {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
        }

        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            // The original span is always checked, even when empty, so its position in the walk is
            // known.
            if (element.equals(this.mOriginal)) {
                return this.checkElement(element);
            } else {
                AbstractPartInstance currentInstance = getCurrentInstance();
                // Empty spans that still have items count only when their parent content element
                // differs from the original's or skipEmptySpans is off.
                if (element.isEmpty(currentInstance)) {
                    if ((element.getParentContentElement() != this.mOriginal.getParentContentElement() || !this.mSkipEmptySpans)
                            && element.getItemCount() != 0) {
                        return this.checkElement(element);
                    }
                } else if (element.hasVisibleContent()) {
                    return this.checkElement(element);
                }
                return DOMVisitorResult.CONTINUE;
            }
        }

        /**
         * Images other than the original are walked past unless images are included.
         */
        public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
            return !element.equals(this.mOriginal) && !this.mIncludingImages ? DOMVisitorResult.CONTINUE : this.checkElement(element);
        }

        /**
         * Header content is entered only when the original itself lies in some table header;
         * footers below follow the same rule.
         */
        public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
            if (ElementFinder.getParentElement(mOriginal, TableHeader.class) != null) {
                return super.visitTableHeaderStart(element, userData);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
            if (ElementFinder.getParentElement(mOriginal, TableFooter.class) != null) {
                return super.visitTableFooterStart(element, userData);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Immutable pair of the found element and the part instance that was current when it was
     * visited; both are null when nothing was found.
     */
    public static class NextEditableElementResult {
        private final LeafContentElement mResultElement;
        private final AbstractPartInstance mResultInstance;

        public NextEditableElementResult(LeafContentElement result, AbstractPartInstance resultInstance) {
            this.mResultElement = result;
            this.mResultInstance = resultInstance;
        }

        public LeafContentElement getResultElement() {
            return this.mResultElement;
        }

        public AbstractPartInstance getResultInstance() {
            return this.mResultInstance;
        }
    }

    /**
     * One visitor serves three searches: nth (count above 0), first or last (count -1, with
     * forward choosing last), and next or previous relative to mOriginal. mPrevious trails one
     * match behind the walk, and root's end hook stops it.
     */
    private static class DOMElementVisitor extends DOMVisitorAdapter {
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

        private DOMElementVisitor() {
            super(false, null);
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        public Element findNextElement(Element original, boolean forward, VisitorTarget target) {
            // Bounds the walk by the enclosing inline label container or, failing that, by the
            // Document.
            Element root = ElementFinder.getParentElement(original, InlineLabelContainer.class);

            if (root == null) {
                root = ElementFinder.getDocument(original);
            }

            return this.findNextElement(root, original, forward, -1, target, false, null);
        }

        public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters) {
            return this.findElement(root, clazz, forward, count, target, visibleOnly, ignoreHeadersFooters, null);
        }

        public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters, Predicate<Element> filter) {
            // A null root gives null; a root of exactly clazz is its own result for any count, nth
            // included.
            if (root == null) {
                return null;
            } else if (root.getClass() == clazz) {
                return root;
            } else {
                this.mClass = clazz;
                return this.findNextElement(root, null, forward, count, target, visibleOnly, ignoreHeadersFooters, filter);
            }
        }

        private Element findNextElement(Element root, Element original, boolean forward, int count, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters, Predicate<Element> filter) {
            this.mIgnoreHeadersFooters = ignoreHeadersFooters;
            return this.findNextElement(root, original, forward, count, target, visibleOnly, filter);
        }

        private Element findNextElement(Element root, Element original, boolean forward, int count, VisitorTarget target, boolean visibleOnly, Predicate<Element> filter) {
            this.mRoot = root;
            // A next or previous search takes its class from original; first, last and nth
            // searches keep the class set by findElement.
            this.mClass = original == null ? this.mClass : original.getClass();
            this.mOriginal = original;
            this.mForward = forward;
            this.mCount = count;
            this.mCounter = 0;
            this.mPrevious = null;
            this.mResult = null;
            this.mTarget = target;
            this.mVisibleOnly = visibleOnly;
            this.mFilter = filter;

            try {
                this.mRoot.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            this.mPartRefVisitorSupport = null;
            // A positive count must have been reached exactly, or null is returned; otherwise the
            // last recorded match is returned.
            if (count > 0) {
                return this.mCount == this.mCounter ? this.mResult : null;
            } else {
                return this.mResult;
            }
        }

        /**
         * Only elements of exactly mClass that pass the optional filter are considered.
         */
        private DOMVisitorResult checkElement(Element element) {
            if (this.mClass != element.getClass()) {
                return DOMVisitorResult.CONTINUE;
            } else if (mFilter != null && !mFilter.test(element)) {
                return DOMVisitorResult.CONTINUE;
            } else {
                return this.mOriginal == null ? this.checkNthElement(element) : this.checkNextElement(element);
            }
        }

        /**
         * Every match is recorded. With forward false the first match aborts, which serves
         * findFirst; with forward true the counter rises and the walk aborts when it equals
         * mCount, or never for a negative count, leaving the last match.
         */
        private DOMVisitorResult checkNthElement(Element element) {
            this.mResult = element;
            DOMVisitorResult result;
            if (this.mForward) {
                ++this.mCounter;
                if (this.mCounter == this.mCount) {
                    result = DOMVisitorResult.ABORT;
                } else {
                    result = DOMVisitorResult.CONTINUE;
                }
            } else {
                result = DOMVisitorResult.ABORT;
            }

            return result;
        }

        /**
         * Forward records the match seen while mPrevious is the original; backward records
         * mPrevious when the original itself comes up. The method returns CONTINUE either way;
         * since the original is visited once the recorded result is not replaced, and the walk
         * ends when root's end hook aborts.
         */
        private DOMVisitorResult checkNextElement(Element element) {
            DOMVisitorResult result;
            if (this.mForward) {
                if (this.mOriginal.equals(this.mPrevious)) {
                    this.mResult = element;
                    result = DOMVisitorResult.ABORT;
                }
            } else if (this.mOriginal.equals(element)) {
                this.mResult = this.mPrevious;
                result = DOMVisitorResult.ABORT;
            }

            this.mPrevious = element;
            result = DOMVisitorResult.CONTINUE;
            return result;
        }

        /**
         * Leaving root aborts the walk; any other end keeps the start hook's result.
         */
        private DOMVisitorResult checkElementEnd(Element element, DOMVisitorResult currentResult) {
            if (this.mRoot.equals(element)) {
                return DOMVisitorResult.ABORT;
            } else {
                return currentResult;
            }
        }

        /**
         * With mVisibleOnly, a part whose instance list has no visible entry is skipped together
         * with its content.
         */
        protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
            if (this.mVisibleOnly) {
                PartInstanceIndex index = element.getPartInstanceIndex();
                List<AbstractPartInstance> instances = index.getPartInstanceList(element);
                boolean visible = false;
                for (AbstractPartInstance instance : instances) {
                    if (instance.isVisible()) {
                        visible = true;
                        break;
                    }
                }

                if (!visible) {
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }

            return super.abstractPartStart(visitor, element, userData);
        }

        /**
         * Root part instance subtrees are never searched.
         */
        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
            // With REPEATED_CONTENT, containers placed directly in a Section are not entered,
            // leaving nested ones.
            return element.getParentContentElement() instanceof Section && mTarget == VisitorTarget.REPEATED_CONTENT ? DOMVisitorResult.SKIP_CHILDREN : this.checkElement(element);
        }

        public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
            return element.getParentContentElement() instanceof Section && mTarget == VisitorTarget.REPEATED_CONTENT ? DOMVisitorResult.SKIP_CHILDREN : this.checkElement(element);
        }

        public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            // With MAIN_CONTENT, static containers and their content are left out entirely.
            if (this.mTarget == VisitorTarget.MAIN_CONTENT) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            return this.checkElement(element);
        }

        public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
            return this.checkElement(element);
        }

        public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return this.checkElementEnd(element, currentResult);
        }

        /**
         * With mIgnoreHeadersFooters set, header and footer subtrees are neither matched nor
         * entered.
         */
        public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
            return !mIgnoreHeadersFooters ? this.checkElement(element) : DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
            return !mIgnoreHeadersFooters ? this.checkElement(element) : DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * Only the label container serving as root is entered; other label containers are skipped
         * with their content.
         */
        public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
            return element == this.mRoot ? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Counts elements of mClass in visit order, or finds the rank of mToFind; an element is seen
     * only if its start hook below routes it to visitElement.
     */
    private static class ElementCounter extends DOMVisitorStartAdapter {
        private Element mToFind;
        private Class<? extends Element> mClass;
        private int mCounter;
        private boolean mFound;
        private boolean mIgnoreHeadersFooters = false;

        private ElementCounter() {
        }

        /**
         * Counts elements of toFind's class until toFind itself, which adds one and aborts, so the
         * result is 1-based. Example: toFind being the third Par in visit order gives 3, and never
         * reaching it gives -1.
         */
        private int getElementNumber(Element root, Element toFind) {
            mToFind = toFind;
            mClass = toFind.getClass();
            mFound = false;
            mCounter = 0;

            try {
                root.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            return mFound ? mCounter : -1;
        }

        /**
         * mToFind stays null, so visitElement only counts; each call uses a fresh counter, so
         * mCounter starts at 0.
         */
        private int getElementCount(Element root, Class<? extends Element> cls,
                                    boolean ignoreHeadersFooters) {

            mClass = cls;
            mIgnoreHeadersFooters = ignoreHeadersFooters;

            try {
                root.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            } finally {
                mIgnoreHeadersFooters = false;
            }

            return mCounter;
        }

        /**
         * The identity match on mToFind is checked before the class test, so the target is counted
         * exactly once.
         */
        private DOMVisitorResult visitElement(Element element) {

            if (mToFind != null && element == mToFind) {
                mFound = true;
                ++mCounter;
                return DOMVisitorResult.ABORT;
            }

            if (element.getClass() == mClass) {
                ++mCounter;
            }

            return DOMVisitorResult.CONTINUE;
        }

        @Override
        public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        @Override
        public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        @Override
        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        @Override
        public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        /**
         * With mIgnoreHeadersFooters set, header and footer subtrees are neither counted nor
         * entered.
         */
        public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
            return !this.mIgnoreHeadersFooters ? this.visitElement(element) : DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
            return !this.mIgnoreHeadersFooters ? this.visitElement(element) : DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRowPartStart(RowPart element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParPartInstanceStart(ParPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTablePartRefStart(TablePartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRowPartRefStart(RowPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRootPartRefStart(RootPartRef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlineImageStart(InlineImage element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }

        public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData) throws DOMVisitorException {
            return this.visitElement(element);
        }
    }


    /**
     * Collects parts and refs in visit order; addPart is the hook subclasses use to filter.
     */
    private static class PartVisitor extends DOMVisitorAdapter {

        private final boolean mRefs;
        private final boolean mParts;
        private List<AbstractPart> mResult = new ArrayList<>();

        PartVisitor(boolean parts, boolean refs) {
            super(false, null);
            mParts = parts;
            mRefs = refs;
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        List<AbstractPart> getParts() {
            return mResult;
        }

        @Override
        protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {

            // Parts are offered with their resolved URI and refs (below) with their own URI; the
            // walk continues into the children of both.
            if (mParts) {
                addPart(element, element.getResolvedUri());
            }

            return super.partStart(visitor, element, userData);
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {

            if (mRefs) {
                addPart(element, element.getUri());
            }

            return super.partRefStart(visitor, element, userData);
        }

        /**
         * Receives the URI only so ModelVisitor can filter on it; here every part offered is kept.
         */
        protected void addPart(AbstractPart part, String uri) {
            mResult.add(part);
        }
    }


    /**
     * Collects PartSelectors in visit order and continues into each.
     */
    private static class PartSelectorVisitor extends DOMVisitorAdapter {

        private List<PartSelector> mResult = new ArrayList<>();

        PartSelectorVisitor() {
            super(false, null);
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        List<PartSelector> getPartSelectors() {
            return mResult;
        }

        @Override
        protected DOMVisitorResult partSelectorStart(
                DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException {

            mResult.add(element);

            return super.partSelectorStart(visitor, element, userData);
        }
    }

    /**
     * A PartVisitor with both parts and refs turned on.
     */
    private static class ModelVisitor extends PartVisitor {

        private final boolean mSelectableOnly;

        public ModelVisitor(boolean selectableOnly) {
            super(true, true);
            mSelectableOnly = selectableOnly;
        }

        @Override
        protected void addPart(AbstractPart part, String uri) {

            // Parts and refs with an empty URI are dropped; with selectableOnly, only container,
            // section and table elements stay.
            if (Utils.isEmpty(uri) || mSelectableOnly && !isSelectable(part)) {
                return;
            }

            super.addPart(part, uri);
        }

        private boolean isSelectable(AbstractPart part) {
            return part instanceof ContainerElement || part instanceof SectionElement
                    || part instanceof TableElement;
        }

        @Override
        public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {

            // With selectableOnly, paragraphs are not entered.
            return mSelectableOnly ? DOMVisitorResult.SKIP_CHILDREN
                    : super.visitParStart(element, userData);
        }
    }

    /**
     * Used by getParts when the root is a Table.
     */
    private static class TablePartVisitor extends PartVisitor {

        TablePartVisitor(boolean parts, boolean refs) {
            super(parts, refs);
        }

        @Override
        public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {

            // Null lists are tolerated; each header and footer is visited as its own subtree
            // before the table's normal visit continues.
            DefaultElementList<TableHeader> headers = element.getHeaders();

            if (headers != null) {
                for (TableHeader header : headers) {
                    header.accept(this, null);
                }
            }

            DefaultElementList<TableFooter> footers = element.getFooters();

            if (footers != null) {
                for (TableFooter footer : footers) {
                    footer.accept(this, null);
                }
            }

            return super.visitTableStart(element, userData);
        }
    }

    /**
     * The walk stops at the first content found, and mContentFound holds the answer.
     */
    private static class ElementContentVisitor extends DOMVisitorAdapter {

        protected boolean mContentFound = false;
        private boolean mAllowEmptySpanItems = false;

        public ElementContentVisitor(boolean allowEmptySpanItems) {
            mAllowEmptySpanItems = allowEmptySpanItems;
        }

        boolean hasContent(Element element) {
            try {
                element.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            return mContentFound;
        }

        @Override
        public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
            // Images, tables, external objects and attachment sections count as content outright.
            mContentFound = true;
            return DOMVisitorResult.ABORT;
        }

        @Override
        public DOMVisitorResult visitTableStart(Table element, Map userData)
                throws DOMVisitorException {
            mContentFound = true;
            return DOMVisitorResult.ABORT;
        }

        @Override
        public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData) throws DOMVisitorException {
            mContentFound = true;
            return DOMVisitorResult.ABORT;
        }

        @Override
        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData)
                throws DOMVisitorException {
            mContentFound = true;
            return DOMVisitorResult.ABORT;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {

            ItemList<SpanItem> items = element.getItems();

            // With empty items allowed, any span that has items counts.
            if (mAllowEmptySpanItems) {
                if (Utils.isNotEmpty(element.getItems())) {
                    mContentFound = true;
                    return DOMVisitorResult.ABORT;
                }

                return DOMVisitorResult.CONTINUE;
            }

            // Otherwise a Data item needs a non-empty expression and a Text item non-empty text,
            // while an item of any other kind counts outright. Example: a span holding a Text with
            // empty text and a Data with a non-empty expression counts because of the Data.
            for (SpanItem item : items) {

                if (item instanceof Data) {
                    if (!Utils.isEmpty(((Data) item).getExpression())) {
                        mContentFound = true;
                        return DOMVisitorResult.ABORT;
                    }
                } else if (item instanceof Text) {
                    if (!Utils.isEmpty(((Text) item).getText())) {
                        mContentFound = true;
                        return DOMVisitorResult.ABORT;
                    }
                } else {
                    mContentFound = true;
                    return DOMVisitorResult.ABORT;
                }
            }

            return super.visitSpanStart(element, userData);
        }
    }

    /**
     * userData carries the wanted column index under COLUMN_INDEX so visitCellStart can read it.
     */
    private static class TableColumnIndexCellSearcher extends DOMVisitorAdapter {
        private List<Cell> mResult = new ArrayList<>();
        private static final String COLUMN_INDEX = "ColumnIndex";

        public TableColumnIndexCellSearcher() {
            super(false, null);
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        public List<Cell> getCellsAtIndex(TableElement element, int index) {
            // Clears earlier results so the searcher can be reused.
            mResult.clear();
            Map<String, Integer> indexMap = new HashMap<>();
            indexMap.put(COLUMN_INDEX, index);

            try {
                element.accept(this, indexMap);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(this.getClass()).warn("Failed to count table cells on column index.", e);
            }

            return mResult;
        }

        @Override
        public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
            // Cells are compared by computed index and never entered, so cells of tables inside
            // cells are not collected.
            Integer index = (Integer) userData.get(COLUMN_INDEX);
            if (element.getComputedIndex() == index.intValue()) {
                mResult.add(element);
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Collects notes of one type below a section.
     */
    private static class NoteSearcher extends DOMVisitorAdapter {
        private NoteType mType;
        private List<Note> mResult = new ArrayList<>();

        public NoteSearcher(NoteType type) {
            super(false, null);
            mType = type;
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        public List<Note> getNotes(INoteContainer noteContainer) {
            mResult.clear();

            if (!(noteContainer instanceof FootnoteContainer || noteContainer instanceof EndnoteContainer)) {
                return mResult;
            }

            try {
                // The container's parent must be a Section, as it is cast without a check; the
                // whole section is walked, not just the container.
                Section section = (Section) ((AbstractContainer) noteContainer).getParent();
                section.accept(this, null);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(this.getClass()).warn("Failed getting notes from given element", e);
            }

            return mResult;
        }

        @Override
        public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
            // Notes of the other type are passed over, and notes are never entered.
            if (element.getType().equals(mType)) {
                mResult.add(element);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    private static class NoteRefSearcher extends DOMVisitorAdapter {
        private List<Span> mResult = new ArrayList<>();
        private String mNoteId;

        public NoteRefSearcher() {
            super(false, null);
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        public List<Span> getNotes(Element root, String noteId) {
            mResult.clear();
            mNoteId = noteId;

            try {
                root.accept(this, null);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(this.getClass()).warn("Failed getting notes from given element", e);
            }

            return mResult;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            for (SpanItem si : element.getItems()) {
                if (!(si instanceof NoteRef)) {
                    continue;
                }

                // Matches ignoring case and adds the span once even if several refs match; noteId
                // must not be null, since equalsIgnoreCase is called on it. Spans are not entered.
                if (mNoteId.equalsIgnoreCase(((NoteRef) si).getId())) {
                    mResult.add(element);
                    break;
                }
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    private static class ContainerElementVisitor extends DOMVisitorAdapter {

        private ContainerElement mElement = null;

        /**
         * A null root gives null.
         */
        ContainerElement findFirst(Element root) {
            if (root != null) {
                try {
                    root.accept(this, null);
                } catch (DOMVisitorException e) {
                    // ignored, the container found so far is returned
                }
            }
            return mElement;
        }

        /**
         * Records the element and aborts, so only the first container-like element in visit order
         * is kept.
         */
        protected DOMVisitorResult visitContainerElement(ContainerElement element) {
            mElement = element;
            return DOMVisitorResult.ABORT;
        }

        @Override
        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
            return visitContainerElement(element);
        }

        @Override
        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            return visitContainerElement(element);
        }

        @Override
        public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
            return visitContainerElement(element);
        }

        @Override
        public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData) throws DOMVisitorException {
            return visitContainerElement(element);
        }

        @Override
        public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
            return visitContainerElement(element);
        }
    }

    private static class MarkerChecker extends DOMVisitorAdapter {

        private boolean mResult = false;

        boolean containsMarker(AbstractElement element) {
            try {
                element.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            return mResult;
        }

        /**
         * Any span item that is a Marker ends the walk with true.
         */
        @Override
        public DOMVisitorResult visitSpanItemStart(SpanItem item, Map userData) throws DOMVisitorException {
            if (item instanceof Marker) {
                mResult = true;
                return DOMVisitorResult.ABORT;
            } else {
                return super.visitSpanItemStart(item, userData);
            }
        }
    }

    /**
     * mResult[0] is the position of the first visible span or image and mResult[1] the end of the
     * last; both stay null when nothing visible exists.
     */
    private static class VisibleContentVisitor extends DOMVisitorAdapter {

        private TreePosition[] mResult;

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        public TreePosition[] getStartEnd(Element root) {
            // A fresh two-slot array per call, so earlier results are not reused.
            mResult = new TreePosition[2];

            try {
                root.accept(this, null);
            } catch (DOMVisitorException e) {
                LOGGER.debug(e.getMessage(), e);
            }

            return mResult;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData)
                throws DOMVisitorException {

            DOMVisitorResult result = DOMVisitorResult.SKIP_CHILDREN;

            // Spans without visible content are skipped without being entered; a visible one
            // records its start and then overwrites the end slot with its position at offset
            // length for the current instance.
            if (element.hasVisibleContent()) {
                result = visitElement(element);
                mResult[1] = new TreePosition(element, element.length(getCurrentInstance()));
            }

            return result;
        }

        @Override
        public DOMVisitorResult visitImageStart(Image element, Map userData)
                throws DOMVisitorException {
            return visitElement(element);
        }

        /**
         * The start slot is set once and the end slot on every call; children are skipped, since
         * the element itself already counts as visible.
         */
        protected DOMVisitorResult visitElement(Element element) {

            TreePosition position = new TreePosition(element);

            if (mResult[0] == null) {
                mResult[0] = position;
            }

            mResult[1] = position;

            // skip all children, we are visible here
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    private static class VisibleContentStartVisitor extends VisibleContentVisitor {

        /**
         * Aborts after the first visible span or image. For a span, visitSpanStart still sets the
         * end slot, so [1] is that span's end; for an image [1] equals [0].
         */
        @Override
        protected DOMVisitorResult visitElement(Element element) {

            super.visitElement(element);

            // stop at the first visible element

            return DOMVisitorResult.ABORT;
        }

    }

    /**
     * Compares the style role by identity with headingLevel, walking the Document of originalPar.
     */
    public static Par findNextHeadingPar(Par originalPar, boolean forward, RoleType headingLevel) {
        ParByStyleVisitor visitor = new ParByStyleVisitor();
        return visitor.findParByStylePredicate(originalPar, (s) -> s.getRole() == headingLevel, forward);
    }

    /**
     * Matches any of the seven heading roles, H and H1 to H6.
     */
    public static Par findNextHeadingPar(Par originalPar, boolean forward) {
        ParByStyleVisitor visitor = new ParByStyleVisitor();
        Predicate<ParStyle> predicate =
                (s) -> s.getRole() == RoleType.H ||
                        s.getRole() == RoleType.H1 ||
                        s.getRole() == RoleType.H2 ||
                        s.getRole() == RoleType.H3 ||
                        s.getRole() == RoleType.H4 ||
                        s.getRole() == RoleType.H5 ||
                        s.getRole() == RoleType.H6;
        return visitor.findParByStylePredicate(originalPar, predicate, forward);
    }

    /**
     * Walks a Document's paragraphs without entering them, looking for the nearest paragraph
     * before or after mOriginalPar whose style passes mPredicate.
     */
    public static class ParByStyleVisitor extends DOMVisitorAdapter {

        private Par mOriginalPar;
        private Par mResultPar;
        private Par mPrevious;
        private boolean mForward;
        private boolean mStartFound;
        private Predicate<ParStyle> mPredicate;

        public Par findParByStylePredicate(Par originalPar, Predicate<ParStyle> predicate, boolean forward) {
            mOriginalPar = originalPar;
            mPredicate = predicate;
            mForward = forward;
            mStartFound = false;
            mResultPar = null;

            try {
                // Without a Document above originalPar nothing is walked and null is returned; a
                // failed walk also yields null.
                Document doc = getDocument(originalPar);
                if (doc != null) {
                    doc.accept(this, null);
                }
            } catch (DOMVisitorException e) {
                return null;
            }

            return mResultPar;
        }

        @Override
        public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {

            // Forward, reaching the original arms the search. Backward, the last matching
            // paragraph seen before it, held in mPrevious, is the result, or null when none came
            // before.
            if (mOriginalPar == element) {
                if (mForward) {
                    mStartFound = true;
                    return DOMVisitorResult.SKIP_CHILDREN;
                } else {
                    mResultPar = mPrevious;
                    return DOMVisitorResult.ABORT;
                }
            }

            // Each matching paragraph updates mPrevious; once the original has been passed going
            // forward, the first match is the result. The original itself is never tested against
            // the predicate.
            if (mPredicate.test(element.getStyle())) {
                mPrevious = element;

                if (mStartFound) {
                    mResultPar = mPrevious;
                    return DOMVisitorResult.ABORT;
                }
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Depth-first search by id through document parts, the parts behind document part refs,
     * selectors and extension definitions; a null id gives null.
     */
    public static DocumentPart getDocumentPartById(ElementList<DocumentChild> documentChildren, String documentPartId) {
        if (documentPartId == null) {
            return null;
        }
        DocumentPart result = null;

        for (DocumentChild child : documentChildren) {

            if (child instanceof DocumentPart) {

                if (documentPartId.equals(((DocumentPart) child).getId())) {
                    result = (DocumentPart) child;

                } else {
                    // A non-matching part is searched recursively; result is overwritten each
                    // round and the loop stops at the first non-null, so earlier siblings and
                    // their descendants win. Example: children P1 (id "a") and P2 (id "b")
                    // searched for "b" tries P1, then P1's children, then matches P2.
                    result = getDocumentPartById(((DocumentPart) child).getChildren(), documentPartId);
                }

            } else if (child instanceof DocumentPartRef) {

                // A ref without a resolved part is skipped.
                if (((DocumentPartRef) child).getPart() == null) {
                    continue;
                }

                if (documentPartId.equals(((DocumentPartRef) child).getPart().getId())) {
                    result = ((DocumentPartRef) child).getPart();

                } else {
                    result = getDocumentPartById(((DocumentPartRef) child).getPart().getChildren(), documentPartId);
                }
            } else if (child instanceof DocumentPartSelector || child instanceof DocumentExtensionDef) {
                result = getDocumentPartById(child.getChildren(), documentPartId);
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * DOMElementVisitor that overrides the visitor behavior by looking for a container whose style property RegionRef
     * matches the target region. If so, the default behavior of DOMElementVisitor is applied.
     */
    private static class DOMElementVisitorByRegion extends DOMElementVisitor {

        private String mTargetRegionName = "";

        private DOMElementVisitorByRegion(String regionName) {
            super();
            mTargetRegionName = regionName;
        }

        @Override
        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {

            // Only containers with no container above them are filtered: their RegionRef, null
            // read as empty, must equal the region name, or the whole subtree is skipped. Nested
            // containers get the normal handling, and a null region name matches no top-level
            // container.
            if (getParentContainer(element) == null) {
                String ref = (String) element.getStyle().getPropertyValue(RegionProperties.REGION_REF);
                ref = ref == null ? "" : ref;
                if (ref.equals(mTargetRegionName)) {
                    return super.visitContainerStart(element, userData);
                } else {
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            } else {
                return super.visitContainerStart(element, userData);
            }
        }
    }

    /**
     * The ResponsiveLayoutFinder provides the method hasResponsiveLayoutRef to check if a section style contains
     * a responsive layout reference, and findResponsiveLayouts to collect the referenced responsive layouts
     */
    private static class ResponsiveLayoutFinder extends DOMVisitorAdapter {

        private boolean mHasResponsiveLayoutRef = false;
        /**
         * mHasResponsiveLayoutRef is set once any section style has a ref; mAll switches between
         * stopping at the first such section and visiting all sections while collecting their
         * layouts.
         */
        private boolean mAll = false;
        private List<ResponsiveLayouts> mResponsiveLayoutsList = new ArrayList<>();

        public boolean hasResponsiveLayoutRef(Document document) {
            if (document != null) {
                try {
                    document.accept(this, null);
                } catch (DOMVisitorException e) {
                    StaticLoggerFactory.getLogger(this.getClass()).warn("Failed getting responsive layout ref from given element", e);
                }
            }

            return mHasResponsiveLayoutRef;
        }

        public List<ResponsiveLayouts> findResponsiveLayouts(Document document) {
            if (document != null) {
                try {
                    mAll = true;
                    document.accept(this, null);
                } catch (DOMVisitorException e) {
                    StaticLoggerFactory.getLogger(this.getClass()).warn("Failed getting responsive layouts from given element", e);
                } finally {
                    mAll = false;
                }
            }

            return mResponsiveLayoutsList;
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
            // Section contents are never entered. A section whose style has a ref sets the flag
            // and adds its layouts when they resolve, and without mAll the first ref ends the
            // walk.
            ResponsiveLayoutRef responsiveLayoutRef = element.getStyle().getResponsiveLayoutRef();
            if (responsiveLayoutRef != null) {
                mHasResponsiveLayoutRef = true;
                if (responsiveLayoutRef.getReferencedResponsiveLayouts() != null) {
                    mResponsiveLayoutsList.add(responsiveLayoutRef.getReferencedResponsiveLayouts());
                }
                if (!mAll) {
                    return DOMVisitorResult.ABORT;
                }
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
            // Same handling as for Section.
            ResponsiveLayoutRef responsiveLayoutRef = element.getStyle().getResponsiveLayoutRef();
            if (responsiveLayoutRef != null) {
                mHasResponsiveLayoutRef = true;
                if (responsiveLayoutRef.getReferencedResponsiveLayouts() != null) {
                    mResponsiveLayoutsList.add(responsiveLayoutRef.getReferencedResponsiveLayouts());
                }
                if (!mAll) {
                    return DOMVisitorResult.ABORT;
                }
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * The ModelEditingTargetPatternFinder provides the method findPartRefWithPattern to find
     * all part references with given pattern list
     */
    private static class ModelEditingTargetPatternFinder extends DOMVisitorAdapter {

        private static final String PATTERN_KEY = "pattern";
        private List<PartRef> mResult = null;

        public ModelEditingTargetPatternFinder() {
            super(false, new PartInstancePath());
        }

        /**
         * Patterns reach partRefStart through the userData map under PATTERN_KEY; mResult is
         * replaced on every call.
         */
        public List<PartRef> findPartRefWithPattern(RootPart rootPart, List<String> patterns) {
            mResult = new ArrayList<>();
            Map<String, List<String>> userData = new HashMap<>();
            userData.put(PATTERN_KEY, patterns);
            try {
                rootPart.accept(this, userData);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(this.getClass()).warn("Failed getting part reference containing model editing target pattern from given element", e);
            }

            return mResult;
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
            String modelEditingTarget = element.getModelEditingTarget();
            List<String> patterns = (List<String>) userData.get(PATTERN_KEY);
            // A ref is added once when its model editing target equals any pattern exactly; an
            // empty pattern list or target matches nothing, and the walk continues into the ref
            // through super.
            if (Utils.isNotEmpty(patterns) && Utils.isNotEmpty(modelEditingTarget)) {
                for (String pattern : patterns) {
                    if (modelEditingTarget.equals(pattern)) {
                        mResult.add(element);
                        break;
                    }
                }
            }

            return super.partRefStart(visitor, element, userData);
        }
    }

    /**
     * Single factory for DOMElementVisitor, so each search gets a fresh instance whose fields hold
     * the state of one walk.
     */
    private static DOMElementVisitor createElementVisitor() {
        return new DOMElementVisitor();
    }
}
