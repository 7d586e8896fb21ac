/*
 * Removes wrapper elements and namespaces from the indented XML output. Elements named Data or
 * Text, or ending in Part or Style, are dropped together with their attributes, while their
 * content is still written. A stack holds one skip flag per open element, pushed on start and
 * popped on end, so starts and ends must pair up. Indentation only happens in pretty-print mode.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;

import java.util.Stack;

/**
 * Special output class to remove as much formatting information as possible from the HTML output.
 */
public class FilteredXMLOutput extends IndentedXMLStringOutput {
	private Stack<Boolean> mSkipElement = new Stack<>();

	public FilteredXMLOutput(StringAppender writer) {
		super(writer);
	}

	@Override
	protected void printIndent() {
		if (FreemarkerContextUtil.isPrettyPrint()) {
			super.printIndent();
		}
	}

	@Override
	public void setNamespace(String namespace) {
		// don't print out MText namespaces
	}

	@Override
	public void writeStartElement(String name) {
		boolean skipElement = isSkipElement(name);
		mSkipElement.push(skipElement);
		if (!skipElement) {
			super.writeStartElement(name);
		}
	}

	@Override
	public void writeEndElement() {
		if (!mSkipElement.pop()) {
			super.writeEndElement();
		}
	}

	@Override
	public void writeAttribute(String name, String value) {
		if (!mSkipElement.peek()) {
			super.writeAttribute(name, value);
		}
	}

	private boolean isSkipElement(String name) {
		switch (name) {
		case "Data":
		case "Text":
			return true;
		}
		// For example, "TablePart" and "CellStyle" are skipped, while "Table" is kept.
		return name.endsWith("Part") || name.endsWith("Style");
	}
}
