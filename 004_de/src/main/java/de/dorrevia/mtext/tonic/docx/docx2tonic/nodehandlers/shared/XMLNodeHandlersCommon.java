package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handlers and rules shared by the DOCX converter's rule sets.
 */
public enum XMLNodeHandlersCommon implements XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext> {
	/** convert a comment <!-- blabla --> to a TonicObject comment. */
	COMMENT {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			String textContent = node.getTextContent();

			// The comment is placed in the last element that the DOM helper allows at this
			// position.
			Element tonicParent = context.mDOMHelper.findLastAllowedElement(context.mSearchRoot);
			new XMLManipulator(tonicParent).addComment(textContent);
		}
	},

	/** Text is not allowed in some places such as between elements of a table-row.  */
	TEXT_NOT_ALLOWED {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			String textValue = node.getTextContent();

			// Whitespace-only text between elements is dropped silently; only real text gets a
			// warning.
			if(!textValue.trim().isEmpty()) {
				// this is not allowed
				Node tonicParent = context.mDOMHelper.findLastAllowedElement(context.mSearchRoot);
				String message = String.format("WARNING: Text not allowed here: '%s'", textValue);
				new XMLManipulator(tonicParent).addComment(message);
			}
		}
	},

	/** @see #NOT_SUPPORTED
	 * Adds a warning comment for a node that is not implemented yet.
	 */
	NOT_IMPLEMENTED_YET {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			// When bit 2 of mFlags is set, no comment or log entry is produced.
			if((context.mFlags & 2) != 0)
				return;

			Element tonicParent = findAllowedElementForInitialComment(context);
			String warningText = String.format("WARNING: Not implemented yet: %s", node);

			new XMLManipulator(tonicParent).addInitialUniqueComment(warningText);
			mLog.warn(warningText);
		}
	},

	/** @see #NOT_IMPLEMENTED_YET
	 * Adds a warning comment for an unsupported node and processes its children.
	 */
	NOT_SUPPORTED {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			// When bit 2 of mFlags is set, the node is skipped entirely, including its children.
			if((context.mFlags & 2) != 0)
				return;

			Element tonicParent = findAllowedElementForInitialComment(context);
			String warningText = String.format("WARNING: Not supported: %s", node);

			new XMLManipulator(tonicParent).addInitialUniqueComment(warningText);
			mLog.warn(warningText);
			// Unlike NOT_IMPLEMENTED_YET, conversion continues into the unsupported node's
			// children.
			processor.processChildren(node, context);
		}
	}
	;

	private static final Log mLog = LogFactory.getLog(XMLNodeHandlersCommon.class);

	/** add the common rules.
	 *
	 * @param rules the rules. The comment and text rules are only added if absent.
	 */
	public static void addRulesTo(Map<String, XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>> rules) {
		// put replaces any handler the caller already registered for these keys. Only the comment
		// and text rules below keep an existing one.
		rules.put("//mc:AlternateContent", XMLProcessor.XMLNodeHandlers.DISCARD);
		rules.put("w:bookmarkStart", XMLProcessor.XMLNodeHandlers.DISCARD);
		rules.put("w:bookmarkEnd", XMLProcessor.XMLNodeHandlers.DISCARD);

		// w:pPr only has attributes but no child elements of interest
		rules.put("//w:p/w:pPr", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN);
		// The w:pPr element itself is entered, but every child element is discarded.
		rules.put("//w:p/w:pPr/*", XMLProcessor.XMLNodeHandlers.DISCARD);

		rules.put("//w:r/w:rPr", XMLProcessor.XMLNodeHandlers.DISCARD);

		rules.put("//w:tbl/w:tblPr", XMLProcessor.XMLNodeHandlers.DISCARD);
		rules.put("//w:tr/w:trPr", XMLProcessor.XMLNodeHandlers.DISCARD);
		rules.put("//w:tc/w:tcPr", XMLProcessor.XMLNodeHandlers.DISCARD);

		// Content controls are unwrapped: their properties are dropped and their content is
		// converted in place.
		rules.put("//w:sdt", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN);
		rules.put("//w:sdt/w:sdtPr", XMLProcessor.XMLNodeHandlers.DISCARD);
		rules.put("//w:sdt/w:sdtContent", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN);

		rules.putIfAbsent("//comment()", COMMENT);
		rules.putIfAbsent("//text()", TEXT_NOT_ALLOWED);
	}

	/** elements in which we do not like to put "this comment stands in the beginning of the section" comments (it would mess up the structure).
	 * @see XMLNodeHandlersCommon#findAllowedElementForInitialComment
	 */
	private static final Set<String> INITIAL_COMMENT_FORBIDDEN_ELEMENTS = Set.of("Span");

	private static Element findAllowedElementForInitialComment(ConverterDocxToTonic.DocxConverterContext context) {
		Element tonicParent = context.mDOMHelper.findLastAllowedElement(context.mSearchRoot);

		// Only one level is climbed; the parent is not checked again.
		if(INITIAL_COMMENT_FORBIDDEN_ELEMENTS.contains(tonicParent.getTagName()))
			tonicParent = (Element)tonicParent.getParentNode();

		return tonicParent;
	}
}
