/*
 * Turns an exceptions document, already validated against the bundled schema by the inherited
 * parse, into entries on the shared builder. Include words are added as plain words, or with
 * KEEP_CASE when their enforce-case attribute asks for it. Exclude words are added as FORBIDDEN.
 * Words with suggestions are also added as FORBIDDEN, and each of their correct entries is
 * registered as a suggestion. Includes are handled first, then plain excludes, then excludes with
 * suggestions.
 */
package de.dorrevia.mtext.tonic.spell.parser.mspell;

import de.dorrevia.mtext.tonic.spell.LogManager;
import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to parse an M/Spell exceptions XML file.
 */
class ExceptionsFileParser extends AbstractXMLFileParser {

	private static final String EXCEPTIONS_SCHEMA = "mspell.exceptions.xsd";
	private static final String NS = "http://www.dorrevia.de/mspell/exceptions";

	ExceptionsFileParser(SpellCheckerBuilder builder) {
		super(builder);
	}

	@Override
	URL getSchema() {
		// The relative name is resolved against this class's package; getResource returns null if
		// the schema is not found there.
		return getClass().getResource(EXCEPTIONS_SCHEMA);
	}

	@Override
	void parseDOM(Element root) {
		boolean content = false;
		// Process include section (if provided)
		NodeList includesList = root.getElementsByTagNameNS(NS, "includes");
		// Only the first includes element is read. The word lookup matches descendants at any
		// depth.
		if (includesList.getLength() > 0) {
			Element node = (Element) includesList.item(0);
			NodeList wordsList = node.getElementsByTagNameNS(NS, "word");
			for (int i = 0; i < wordsList.getLength(); i++) {
				processIncludeWord(wordsList.item(i));
				// A file whose sections exist but hold no words still counts as empty, so the only
				// result is the log message below and no exception is thrown.
				content = true;
			}
		}
		// Process excludes section (if provided)
		NodeList excludesList = root.getElementsByTagNameNS(NS, "excludes");
		if (excludesList.getLength() > 0) {
			Element excludesNode = (Element) excludesList.item(0);
			NodeList wordsList1 = excludesNode.getElementsByTagNameNS(NS, "word");
			for (int i = 0; i < wordsList1.getLength(); i++) {
				processExcludeWord(wordsList1.item(i));
				content = true;
			}
			NodeList wordsList2 = excludesNode.getElementsByTagNameNS(NS, "word-with-suggestions");
			for (int i = 0; i < wordsList2.getLength(); i++) {
				processExcludeWordWithSuggestions(wordsList2.item(i));
				content = true;
			}
		}
		// No includes and no excludes -> probably an incorrect format
		if (!content) {
			LogManager.log("No exceptions found in M/Spell exception file");
		}
	}

	private void processIncludeWord(Node wordNode) {
		Node firstChild = wordNode.getFirstChild();
		if (firstChild != null) {
			String word = firstChild.getNodeValue();
			// Underscores are dropped, so "Web_site" is stored as "Website".
			word = word.replace("_", "");
			boolean keepCase = keepCaseRequested(wordNode);
			if (keepCase) {
				mBuilder.add(word, Marker.KEEP_CASE);
			} else {
				mBuilder.add(word);
			}
		}
	}

	private boolean keepCaseRequested(Node wordNode) {
		NamedNodeMap attributes = wordNode.getAttributes();
		if (attributes != null) {
			Node attributeNode = attributes.getNamedItem("enforce-case");
			if (attributeNode != null) {
				// The comparison ignores case, so "TRUE" also enables keep-case; a missing
				// attribute or any other value gives false.
				return "true".equalsIgnoreCase(attributeNode.getNodeValue());
			}
		}
		return false;
	}

	private void processExcludeWord(Node wordNode) {
		// Unlike include words, underscores are not removed here.
		String word = wordNode.getFirstChild().getNodeValue();
		mBuilder.add(word, Marker.FORBIDDEN);
	}

	private void processExcludeWordWithSuggestions(Node wordNode) {
		Node attributeNode = wordNode.getAttributes().getNamedItem("word");
		String word = attributeNode.getNodeValue();
		mBuilder.add(word, Marker.FORBIDDEN);
		// The word is added as forbidden before its suggestions are attached, and every suggestion
		// is keyed by the word attribute.
		NodeList correctEntries = ((Element)wordNode).getElementsByTagNameNS(NS, "correct");
		for (int i = 0; i < correctEntries.getLength(); i++) {
			Element correctNode = (Element) correctEntries.item(i);
			String correct = correctNode.getFirstChild().getNodeValue();
			mBuilder.addSuggestion(word, correct);
		}
	}
}
