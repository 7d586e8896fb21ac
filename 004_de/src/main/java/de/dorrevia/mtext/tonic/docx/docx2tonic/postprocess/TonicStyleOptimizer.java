package de.dorrevia.mtext.tonic.docx.docx2tonic.postprocess;

import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.StyleSheetConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.utils.HashUtils;
import de.dorrevia.mtext.tonic.docx.utils.NodeSnapshotKey;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Moves inline styles that occur more than once, across all documents, into named stylesheet
 * styles. The inline styles then refer to these through parentName.
 */
public class TonicStyleOptimizer
{
	private static final String ATTRIBUTE_NAME = "name";
	// style properties that are insignificant for style extraction 
	private static final Set<String> STYLE_PROPERTIES_INSIGNIFICANT = new LinkedHashSet<>(Arrays.asList(
		"FontStyle", "KeepWithNext", "KeepTogether", "BreakBefore",
		"ContainerStyle",
		"#comment"	// a comment
	));
	/**
	 * This only looks at element children. The "#comment" entry matters in makeInlineStyleKey,
	 * where the DOM reports comments with the node name "#comment".
	 */
	private static final Predicate<Element> PREDICATE_PROPERTY_IS_SIGNIFICANT = (Element e) -> !STYLE_PROPERTIES_INSIGNIFICANT.contains(e.getTagName());
	// the Tonic documents to be scanned
	final private List<Document> mTonicDocuments;
	private final StyleSheetConverterDocxToTonic mStyleSheetConverter;
	/**
	 * Constructor.
	 * @param tonicDocuments the Tonic documents
	 * @param styleSheetConverter the stylesheet converter to hold the extracted styles
	 */
	public TonicStyleOptimizer(Collection<Document> tonicDocuments,
			StyleSheetConverterDocxToTonic styleSheetConverter)
	{
		this.mTonicDocuments = new ArrayList<>(tonicDocuments);
		this.mStyleSheetConverter = styleSheetConverter;
	}
	/**
	 * Run the stylesheet generator.
	 * @throws IOException if anything goes wrong
	 */
	public void run() throws IOException {
		// Each element class is handled on its own. Equal Style content under Par and under Span
		// therefore gives separate extracted styles with different name prefixes.
		runForElementClass("Par");
		runForElementClass("Span");
		runForElementClass("Table");
		runForElementClass("Row");
		runForElementClass("Cell");
	}
	private void runForElementClass(String elementName) throws IOException {
		// first, collect
		String inlineStyleXPath = "//" + elementName + "/Style";
		// collect inline style occurrences
		Map<NodeSnapshotKey, List<Element>> mapInlineStylesToOccurences = collectInlineStyles(inlineStyleXPath);
		// second, detect repeated styles
		String styleTagName = elementName + "Style";
		Map<NodeSnapshotKey, Element> extractedStyles = extractRepeatedStyles(
			mapInlineStylesToOccurences,
			styleTagName);
		// third, use styles where extracted
		useExtractedStyles(mapInlineStylesToOccurences, extractedStyles);
	}
	/**
	 * Collect style elements and register in a map.
	 * @param  inlineStyleXPath the XPath to the inline Tonic style element
	 * @return map of inline style keys to their occurrences
	 */
	private Map<NodeSnapshotKey, List<Element>> collectInlineStyles(String inlineStyleXPath) {
		Map<NodeSnapshotKey, List<Element>> mapInlineStyleToOccurences = new LinkedHashMap<>();
		for (Document tonicDocument : mTonicDocuments) {
			XPathHelper xPathHelper = new XPathHelper(tonicDocument, TonicNamespaceContext.INSTANCE);
			List<Element> inlineStyles = xPathHelper.evaluateListOfElements(inlineStyleXPath);
			for (Element inlineStyle : inlineStyles) {
				// only styles that really contain information are recorded
				boolean isSignificant = new XMLManipulator(inlineStyle)
					.hasChild(PREDICATE_PROPERTY_IS_SIGNIFICANT);
				// A style holding only insignificant properties is left untouched, as is every
				// style that occurs once.
				if (!isSignificant) {
					continue;
				}
				// Styles that differ only in insignificant properties share a key and are grouped
				// together.
				NodeSnapshotKey key = makeInlineStyleKey(inlineStyle);
				List<Element> occurences = mapInlineStyleToOccurences.computeIfAbsent(key,
					k -> new ArrayList<>());
				occurences.add(inlineStyle);
			}
		}
		return mapInlineStyleToOccurences;
	}
	/**
	 * Make the snapshot key representing the inline style element.
	 * @param  inlineStyle the inline style element
	 * @return the snapshot key representing the inline style element
	 */
	private static NodeSnapshotKey makeInlineStyleKey(Element inlineStyle) {
		// The key is built from a clone, so the document keeps the insignificant properties.
		Element inlineStyleClone = (Element) inlineStyle.cloneNode(true);
		// remove insignificant style properties
		for (Node child : XMLUtils.getChildNodes(inlineStyleClone)) {
			if (STYLE_PROPERTIES_INSIGNIFICANT.contains(child.getNodeName())) {
				inlineStyleClone.removeChild(child);
			}
		}
		NodeSnapshotKey key = new NodeSnapshotKey(inlineStyleClone);
		return key;
	}
	/**
	 * Extract styles that occur more than once.
	 * @param  mapInlineStylesToOccurences map of inline styles and their occurrences
	 * @param  tagName the tag name of the style to be extracted
	 * @return map of extracted styles (keys refer to map entries in the parameter)
	 */
	private Map<NodeSnapshotKey, Element> extractRepeatedStyles(Map<NodeSnapshotKey, List<Element>> mapInlineStylesToOccurences, String tagName)
		throws IOException
	{
		Map<NodeSnapshotKey, Element> extractedStyles = new LinkedHashMap<>();
		for (Map.Entry<NodeSnapshotKey, List<Element>> entry : mapInlineStylesToOccurences.entrySet()) {
			NodeSnapshotKey key = entry.getKey();
			List<Element> occurences = entry.getValue();
			// Entries with a single occurrence stay inline.
			if (occurences.size() > 1) {
				Element extractedStyle = extractStyle(tagName, occurences);
				extractedStyles.put(key, extractedStyle);
			}
		}
		return extractedStyles;
	}
	/**
	 * Extract a style from a list of inline style elements.
	 * @param  tagName the extracted element's tag name
	 * @param  inlineStyles the inline styles to "join"
	 * @return the extracted style
	 * @throws IOException if anything goes wrong
	 */
	private Element extractStyle(String tagName, List<Element> inlineStyles)
		throws IOException
	{
		// This cannot happen from extractRepeatedStyles, which passes at least two occurrences.
		// The check also guarantees that it.next() below succeeds.
		if (inlineStyles.isEmpty()) {
			throw new IllegalArgumentException("List of styles must not be empty");
		}
		// get the style wrapper where the new style is to be added
		Element styleWrapper = mStyleSheetConverter.needStyleWrapper();
		Document stylesheetDocument = styleWrapper.getOwnerDocument();
		// copy the style of the first entry
		Element extractedStyle = (Element) stylesheetDocument.importNode(inlineStyles.get(0), true);
		// rename the style
		stylesheetDocument.renameNode(extractedStyle, null, tagName);
		// now remove style elements that differ for other occurrences
		Iterator<Element> it = inlineStyles.iterator();
		// skip the first element, it has already been copied
		it.next();
		while (it.hasNext()) {
			Element inlineStyle = it.next();
			// The extracted style keeps only children that occur unchanged in every occurrence.
			// For example, FontStyle "bold" in one and "italic" in another drops FontStyle, while
			// shared significant properties remain.
			Set<NodeSnapshotKey> inlineStyleChildKeys = XMLUtils.getChildNodes(inlineStyle).stream()
				.map(NodeSnapshotKey::new)
				.collect(Collectors.toSet());
			// remove nodes that differ
			for (Node extractedChild : XMLUtils.getChildNodes(extractedStyle)) {
				NodeSnapshotKey extractedChildKey = new NodeSnapshotKey(extractedChild);
				if (!inlineStyleChildKeys.contains(extractedChildKey)) {
					extractedStyle.removeChild(extractedChild);
				}
			}
		}
		// set the name of the extracted style
		String extractedStyleName = generateStyleName(tagName, new NodeSnapshotKey(extractedStyle));
		extractedStyle.setAttribute(ATTRIBUTE_NAME, extractedStyleName);

		// append the extracted element to the stylesheet
		styleWrapper.appendChild(extractedStyle);

		return extractedStyle;
	}
	/**
	 * Generate the name of a style.
	 * @param  prefix the name prefix
	 * @param  key a collection of style properties that determine style equality
	 * @return the generated style name
	 */
	private static String generateStyleName(String prefix, NodeSnapshotKey key) {
		return	prefix + "_" + HashUtils.makeChecksumHashOfStrings(key.toString());
	}
	/**
	 * Use extracted styles where appropriate.
	 * @param mapInlineStylesToOccurences map of inline styles and their occurrences
	 * @param extractedStyles map of keys to extracted styles
	 */
	private static void useExtractedStyles(Map<NodeSnapshotKey, List<Element>> mapInlineStylesToOccurences, Map<NodeSnapshotKey, Element> extractedStyles) {
		for (Map.Entry<NodeSnapshotKey, Element> entry : extractedStyles.entrySet()) {
			NodeSnapshotKey key = entry.getKey();
			Element extractedStyle = entry.getValue();
			List<Element> occurences = mapInlineStylesToOccurences.get(key);
			// now remove nodes that equal with extracted one, then use the extracted node
			for (Element inlineStyle : occurences) {
				// properties of the extracted style
				Set<NodeSnapshotKey> extractedStyleChildKeys = XMLUtils.getChildNodes(extractedStyle).stream()
					.map(NodeSnapshotKey::new)
					.collect(Collectors.toSet());
				// remove properties provided by the extracted style
				for (Node inlineChild : XMLUtils.getChildNodes(inlineStyle)) {
					NodeSnapshotKey inlineChildKey = new NodeSnapshotKey(inlineChild);
					// Every extracted child has an equal child in each occurrence. What remains
					// inline are the properties that differed.
					if (extractedStyleChildKeys.contains(inlineChildKey)) {
						inlineStyle.removeChild(inlineChild);
					}
				}
				// use extracted style
				inlineStyle.setAttribute("parentName", extractedStyle.getAttribute(ATTRIBUTE_NAME));
			}
		}
	}
}
