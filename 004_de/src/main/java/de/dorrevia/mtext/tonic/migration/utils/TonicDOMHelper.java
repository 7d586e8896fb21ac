/*
 * Finds or creates elements in a DOM tree by starting at the deepest last descendant of a start
 * element and walking up its ancestors. ALLOWED_PARENTS says under which parent tags each tag may
 * be placed. When nothing matches, needElement creates the first allowed tag, finding or creating
 * a parent for it from the same starting point. The instance's mBlacklist hides listed nodes and
 * their subtrees from both the descent and the upward search.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TonicDOMHelper {
    public static final String STYLE = "Style";
    public static final String NUMBERING_REF = "NumberingRef";
    public static final String ROOT_PART = "RootPart";
    public static final String ROOT_PART_REF = "RootPartRef";
    public static final String DOCUMENT = "Document";
    public static final String DOCUMENT_PART = "DocumentPart";
    public static final String DOCUMENT_PART_REF = "DocumentPartRef";
    public static final String DOCUMENT_EXTENSION = "DocumentExtension";
    public static final String SECTION = "Section";
    public static final String SECTION_PART = "SectionPart";
    public static final String SECTION_PART_REF = "SectionPartRef";
    public static final String NOTE = "Note";
    public static final String STATIC_CONTAINER = "StaticContainer";
    public static final String CONTAINER = "Container";
    public static final String CONTAINER_PART = "ContainerPart";
    public static final String CONTAINER_PART_REF = "ContainerPartRef";
    public static final String TABLE = "Table";
    public static final String TABLE_PART = "TablePart";
    public static final String TABLE_PART_REF = "TablePartRef";
    public static final String ROW = "Row";
    public static final String ROW_PART = "RowPart";
    public static final String ROW_PART_REF = "RowPartRef";
    public static final String CELL = "Cell";
    public static final String PAR = "Par";
    public static final String PAR_PART = "ParPart";
    public static final String PAR_PART_REF = "ParPartRef";
    public static final String TRANSLATION = "Translation";
    public static final String SPAN = "Span";
    public static final String TEXT = "Text";
    public static final String DATA = "Data";
    
    /**
     * The first entry of each list is the tag that gets created when none of the listed tags is
     * found; for example, a missing parent for Par yields a Container, not a Note.
     */
    public static final List<String> DOCUMENT_PARENTS = Arrays.asList(ROOT_PART);
    public static final List<String> SECTION_PARENTS = Arrays.asList(DOCUMENT, DOCUMENT_PART, DOCUMENT_EXTENSION);
    public static final List<String> CONTAINER_PARENTS = Arrays.asList(SECTION, SECTION_PART, CELL);
    public static final List<String> CONTAINER_ELEMENTS = Arrays.asList(CONTAINER, STATIC_CONTAINER, CONTAINER_PART, NOTE);
    public static final List<String> TABLE_ELEMENTS = Arrays.asList(TABLE, TABLE_PART);
    public static final List<String> ROW_ELEMENTS = Arrays.asList(ROW, ROW_PART);
    public static final List<String> PAR_ELEMENTS = Arrays.asList(PAR, PAR_PART, TRANSLATION);
    public static final List<String> SPAN_ELEMENTS = Arrays.asList(SPAN);
    /**
     * These lists are used only by isParagraphContentEmpty: tags in the first list are looked
     * into, and tags in the second count as empty.
     */
    private static final List<String> PAR_CONTENT_PARENT_ELEMENTS = Arrays.asList(PAR, PAR_PART, SPAN);
    private static final List<String> PAR_NON_CONTENT_ELEMENTS = Arrays.asList(STYLE, NUMBERING_REF);
    public static final List<String> PARTS = Arrays.asList(ROOT_PART, DOCUMENT_PART, SECTION_PART, CONTAINER_PART, TABLE_PART, ROW_PART, PAR_PART);
	/**
	 * Maps a child tag to the tags it may be placed under. A tag missing from the map, such as
	 * RootPart, cannot be created and ends the recursive creation with "Missing parent.".
	 */
	public static final Map<String, List<String>> ALLOWED_PARENTS;
	
	/**
	 * Nodes listed here, together with all their descendants, are never descended into, returned
	 * or used as a parent for new elements.
	 */
	public Set<Node> mBlacklist = new LinkedHashSet<>();
    
    static {
        Map<String, List<String>> allowedParents = new LinkedHashMap<>();
        allowedParents.put(DOCUMENT, DOCUMENT_PARENTS);
        allowedParents.put(DOCUMENT_PART, SECTION_PARENTS);
        allowedParents.put(DOCUMENT_PART_REF, SECTION_PARENTS);
        allowedParents.put(SECTION, SECTION_PARENTS);
        allowedParents.put(SECTION_PART, CONTAINER_PARENTS);
        allowedParents.put(SECTION_PART_REF, CONTAINER_PARENTS);
        allowedParents.put(CONTAINER, CONTAINER_PARENTS);
        allowedParents.put(CONTAINER_PART, CONTAINER_ELEMENTS);
        allowedParents.put(CONTAINER_PART_REF, CONTAINER_ELEMENTS);
        allowedParents.put(PAR, CONTAINER_ELEMENTS);
        allowedParents.put(TABLE, CONTAINER_ELEMENTS);
        allowedParents.put(TABLE_PART, TABLE_ELEMENTS);
        allowedParents.put(TABLE_PART_REF, TABLE_ELEMENTS);
        allowedParents.put(ROW, TABLE_ELEMENTS);
        allowedParents.put(ROW_PART, ROW_ELEMENTS);
        allowedParents.put(ROW_PART_REF, ROW_ELEMENTS);
        allowedParents.put(CELL, ROW_ELEMENTS);
        allowedParents.put(PAR_PART, PAR_ELEMENTS);
        allowedParents.put(PAR_PART_REF, PAR_ELEMENTS);
        allowedParents.put(SPAN, PAR_ELEMENTS);
        allowedParents.put(TRANSLATION, PAR_ELEMENTS);
        allowedParents.put(TEXT, SPAN_ELEMENTS);
        allowedParents.put(DATA, SPAN_ELEMENTS);
        ALLOWED_PARENTS = allowedParents;
    }

    public Element needElement(List<String> allowedTags, Element searchStart) throws IOException {
        return needElement(allowedTags, searchStart, Predicates.constant(true));
    }

    /**
     * Creates missing elements, so the result is never null; a TonicMigrationException raised
     * during the search or creation is rethrown with the requested tags in the message.
     */
    public Element needElement(List<String> allowedTags, Element searchStart, Predicate<Element> filter) throws IOException {
        try {
            Element cursor = findLastAllowedElement(searchStart);
            return doFindOrCreateElementBottomToTop(allowedTags, cursor, filter);
        } catch (TonicMigrationException e) {
            throw new TonicMigrationException(String.format("Cannot find element <%s>", allowedTags), e);
        }
    }

    public Element findElement(List<String> allowedTags, Element searchStart) throws IOException {
        return findElement(allowedTags, searchStart, Predicates.constant(true));
    }

    /**
     * Runs the same search as needElement but creates nothing, returning null when neither the
     * deepest last element nor any ancestor matches.
     */
    public Element findElement(List<String> allowedTags, Element searchStart, Predicate<Element> filter) throws IOException {
        try {
            Element cursor = findLastAllowedElement(searchStart);
            return doFindElementBottomToTop(allowedTags, cursor, filter);
        } catch (TonicMigrationException e) {
            throw new TonicMigrationException(String.format("Cannot find element <%s>", allowedTags), e);
        }
    }

    /**
     * Follows only the last child element at each level, so the search begins at the end of the
     * tree in document order. It stops at a blacklisted last child instead of trying earlier
     * siblings, and returns searchRoot itself when it has no child elements.
     */
    public Element findLastAllowedElement(Element searchRoot) {
        Element lastElement = searchRoot;

        while (true) {
            // Descend into the last child element as long as it is not blacklisted
            List<Element> childElements = XMLUtils.getChildNodes(lastElement).stream()
                    .filter(node -> node instanceof Element)
                    .map(node -> (Element)node)
                    .collect(Collectors.toList());

            if (childElements.isEmpty()) {
                break;
            }
            Element lastElementCandidate = childElements.get(childElements.size() - 1);
            if (!isNodeAllowed(lastElementCandidate)) {
                break;
            }
            lastElement = lastElementCandidate;
        }
        return lastElement;
    }

    /**
     * Example: asking for PAR_ELEMENTS when the chain ends in a Section finds no Par. The default
     * Par needs one of CONTAINER_ELEMENTS, whose default Container needs a Section, SectionPart or
     * Cell. The upward walk finds the Section, so a Container is appended to it and a Par is
     * appended to that Container.
     */
    private Element doFindOrCreateElementBottomToTop(List<String> allowedTags, Element startElement,
                                            Predicate<Element> filter) throws TonicMigrationException {
        Element element = doFindElementBottomToTop(allowedTags, startElement, filter);
        if (element != null) {
            return element;
        }

        String defaultImplementation = getDefaultImplementation(allowedTags);
        List<String> allowedParents = getAllowedParents(defaultImplementation);

        if (allowedParents == null) {
            throw new TonicMigrationException("Missing parent.");
        }
        // The parent search restarts from the same start element with an accept-all filter, so the
        // caller's filter applies only to the requested element, never to the parents.
        Element parent = doFindOrCreateElementBottomToTop(allowedParents, startElement, Predicates.constant(true));
        Element newChild = parent.getOwnerDocument().createElement(defaultImplementation);
        parent.appendChild(newChild);
        return newChild;
    }

    /**
     * Checks the start element first and then each ancestor, so the nearest match wins; it returns
     * null once the parent is not an Element, such as the Document, and may climb above the
     * element the caller passed in.
     */
    private Element doFindElementBottomToTop(List<String> allowedTags, Element startElement,
                                             Predicate<Element> filter) throws TonicMigrationException {
        Element element = startElement;
        while (true) {
            if (allowedTags.contains(element.getTagName())
                    && isNodeAllowed(element)
                    && filter.test(element)) {
                return element;
            }
            Node parentNode = element.getParentNode();
            if (!(parentNode instanceof Element)) {
                return null;
            }
            element = (Element) parentNode;
        }
    }

    /**
     * Walks from the node up to the root, so blacklisting one element hides its whole subtree;
     * each call costs time in proportion to the node's depth.
     */
    private boolean isNodeAllowed(Node node) {
        while (node != null) {
            if (mBlacklist.contains(node)) {
                return false;
            }
            node = node.getParentNode();
        }
        return true;
    }

    /**
     * An empty tag list throws IndexOutOfBoundsException, which needElement's catch does not wrap.
     */
    private static String getDefaultImplementation(List<String> allowedTags) {
        return allowedTags.get(0);
    }

    private static List<String> getAllowedParents(String childTagName) {
        return ALLOWED_PARENTS.get(childTagName);
    }

    /**
     * Returns true only for a Style or NumberingRef, or for a Par, ParPart or Span whose children
     * are all empty by this same test, including one with no children. Any other node, such as
     * Text, Data, Translation or a text node, counts as content. Example: a Par holding a Style
     * and an empty Span is empty, but putting Text inside the Span makes it non-empty.
     */
    public static boolean isParagraphContentEmpty(Node node) {
        String tag = node.getNodeName();
        if (PAR_CONTENT_PARENT_ELEMENTS.contains(tag)) {
            for (Node child : XMLUtils.getChildNodes(node)) {
                if (!isParagraphContentEmpty(child)) {
                    return false;
                }
            }
            return true;
        } else if (PAR_NON_CONTENT_ELEMENTS.contains(tag)) {
            return true;
        }
        return false;
    }
}
