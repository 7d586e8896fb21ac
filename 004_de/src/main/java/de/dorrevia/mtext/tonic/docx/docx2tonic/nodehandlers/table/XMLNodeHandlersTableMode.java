package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.table;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlersCommon;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.DocxPropertiesUtils;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.PropertiesToStyleConverter;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.UnitUtils;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The node handlers (rules) of the table mode.
 */
public enum XMLNodeHandlersTableMode
	implements XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>
{
	/**
	 * Handle the table grid element.
	 */
	TABLE_GRID {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			// Columns goes into the table of the builder already held by the context, so a table
			// must have been started first.
			XMLManipulator xmlManipulator = new XMLManipulator(context.mTableBuilder.mTonicTable).addElement("Columns")
					.enterIt();
			List<Element> docxGridColumns = new XPathHelper(node, DocxNamespaceContext.INSTANCE)
					.evaluateListOfElements("w:gridCol");
			for (Element docxGridColumn : docxGridColumns) {
				xmlManipulator.addElement("Column").enterIt();
				// Widths are in twentieths of a point. For example, 1440 × 0.05 = 72 pt.
				double widthPt = new XPathHelper(docxGridColumn, DocxNamespaceContext.INSTANCE).evaluateDouble("@w:w") * 0.05;	// twentieths of a point to points
				// A NaN width still yields a Column, just without a Style.
				if (!Double.isNaN(widthPt)) {
					xmlManipulator
						.addElement("Style").enterIt()
							.addElement("ColumnWidth").enterIt()
								.addRawText(UnitUtils.formatPt(widthPt))
		            		.leave()
	    				.leave();
				}
				// Returns to Columns so the next Column becomes a sibling.
				xmlManipulator.leave();
			}
		}
	},
	/**
	 * Handle the table row element.
	 */
	ROW {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			// The row must be open while the children are processed, because CELL calls the
			// builder, which rejects cells outside a row.
			Element tonicRow = context.mTableBuilder.beginRow();
			// generate contents
			context.mXMLProcessors.mTableMode.processChildren(node, context);
			context.mTableBuilder.endRow();
			// The Style is built after the cells and moved in front of them. The local tonicRow
			// stays usable after endRow.
			Element tonicStyle = new XMLManipulator(tonicRow)
					.addElementIfMissing("Style")
						.makeItFirstChild()
						.enterIt()
							.getAs(Element.class);
			new PropertiesToStyleConverter.Row((Element) node, tonicStyle, context.mStyleContext).convertInlineProperties();
			// remove Style element if empty
			XMLUtils.removeIfEmpty(tonicStyle);
		}
	},
	/**
	 * Handle the table cell element.
	 */
	CELL {
		@Override
		public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
			XPathHelper xPathHelper = new XPathHelper(node, DocxNamespaceContext.INSTANCE);
			// read the column span, defaulting to one
			int colSpan = xPathHelper.evaluateInt("w:tcPr/w:gridSpan/@w:val", 1);
			// check for a row merge property, i.e. whether this cell should be merged with the cell above
			String vMerge = DocxPropertiesUtils.evaluateStringPropertyWithDefault(xPathHelper, "w:tcPr/w:vMerge", "continue");
			// Only "continue" merges. Any other value starts a new cell that later rows may merge
			// into.
			if (Objects.equals(vMerge, "continue")) {
				// merge this table cell with upper cell
				context.mTableBuilder.mergeWithUpper(colSpan);
			}
			else {
				Element tonicCell = context.mTableBuilder.makeCell(colSpan);
				// The Container exists before the body-mode handlers process the cell's children.
				new XMLManipulator(tonicCell).addElement("Container");
				context.mXMLProcessors.mBodyMode.processChildren(node, context);

				// Added after the content, then moved in front of it.
				Element tonicStyle = new XMLManipulator(tonicCell)
					.addElementIfMissing("Style")
						.makeItFirstChild()
						.enterIt()
							.getAs(Element.class);
				new PropertiesToStyleConverter.Cell((Element)node, tonicStyle, context.mStyleContext).convertInlineProperties();
				// remove Style element if empty
				XMLUtils.removeIfEmpty(tonicStyle);
			}
		}
	}
	;
	/**
	 * Construct the rules of this mode.
	 * @return the rules of this mode
	 */
	public static Map<String, XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>> makeRules() {
		Map<String, XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>> tableRules = new LinkedHashMap<>();
		tableRules.put("//w:tblGrid", TABLE_GRID);
		tableRules.put("//w:tr", ROW);
		tableRules.put("//w:tc", CELL);

		// add the common rules
		XMLNodeHandlersCommon.addRulesTo(tableRules);
		return tableRules;
	}
}
