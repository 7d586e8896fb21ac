/*
 * Converts a DOCX section-properties node into Tonic markup on the current Container and its
 * enclosing Section. handle runs four steps in a fixed order: it reads page geometry into a fresh
 * DocxLikeLayoutGenerator, writes column definitions, marks the container as ending with an
 * optional break or page side, and finally adds header/footer StaticContainers and a PageLayouts
 * reference. The ending flag set on the context is read and cleared by
 * startNewContainerIfRequired, which appends a new Container. Each referenced header or footer
 * part is converted through a child context into its own ContainerPart document.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.layout.DocxLikeLayoutGenerator;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.UnitUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.TonicDOMHelper;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Single-constant enum used as a stateless handler; all per-call state lives in the context and
 * the locally created layout generator.
 */
public enum XMLNodeHandlerSectionProperties implements XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext> {
	SECTION_PROPERTIES;

	@Override
	public void handle(XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
		// The Container found from the current search root is the one this section ends; every
		// later edit targets it or its parent Section.
		Element tonicContainer = context.mDOMHelper.needElement(TonicDOMHelper.CONTAINER_ELEMENTS, context.mSearchRoot);
		// A new generator per call keeps page settings from leaking between sections; attributes
		// absent from the node leave the generator's own defaults in place.
		DocxLikeLayoutGenerator layoutGenerator = new DocxLikeLayoutGenerator(context.mOutputResources);

		XPathHelper xPathHelper = new XPathHelper(node, DocxNamespaceContext.INSTANCE);

		// Page geometry must be set first, because handleColumnsEqualWidth asks the generator for
		// the available width and handleHeaderFooter builds layouts from it.
		parsePageSizeAndMargins(xPathHelper, layoutGenerator);
		handleColumns(xPathHelper, tonicContainer, layoutGenerator);
		// Section type runs before headers and footers because it may move the container into a
		// new Section, which then makes it the first container there and lets handleHeaderFooter
		// proceed.
		handleSectionType(xPathHelper, tonicContainer, processor, node, context);
		handleHeaderFooter(xPathHelper, tonicContainer, context, layoutGenerator);
	}


	private static void handleColumns(XPathHelper xPathHelper, Element tonicContainer, DocxLikeLayoutGenerator layoutGenerator) throws IOException {
		// Any w:col child selects explicit per-column widths; otherwise only w:num decides on
		// equal columns.
		boolean docxIsExplicitWidth = xPathHelper.evaluateElement("w:cols/w:col") != null;

		if(docxIsExplicitWidth)
			handleColumnsExplicit(xPathHelper, tonicContainer);
		else
			handleColumnsEqualWidth(xPathHelper, tonicContainer, layoutGenerator);

		// Separators run last because they look up the ColumnDefinition elements written just
		// above.
		handleColumnSeparators(xPathHelper, tonicContainer);
	}

	private static void handleColumnsExplicit(XPathHelper xPathHelper, Element tonicContainer) throws TonicMigrationException {
		List<Element> docxCols = xPathHelper.evaluateListOfElements("w:cols/w:col");

		if(docxCols.isEmpty())
			return;

		XMLManipulator xmlManipulator = new XMLManipulator(tonicContainer);
		// Style is created if missing and forced to be the first child, and a new
		// ColumnsDefinition is appended inside it.
		xmlManipulator.addElementIfMissing("Style").makeItFirstChild().
				enterIt().addElement("ColumnsDefinition").enterIt();

		for(Element docxCol : docxCols) {
			XPathHelper colXPathHelper = new XPathHelper(docxCol, DocxNamespaceContext.INSTANCE);
			// A missing attribute yields NaN, checked below; the 0.05 factor turns twentieths of a
			// point into points, e.g. w:w="4320" gives 216 pt.
			Double columnWidth = colXPathHelper.evaluateDouble("@w:w");
			Double spaceAfterColumn = colXPathHelper.evaluateDouble("@w:space");

			XMLManipulator cols = xmlManipulator.addElement("ColumnDefinition").enterIt();

			if(!columnWidth.isNaN())
				cols.setAttribute("width", UnitUtils.formatPt(columnWidth * 0.05));

			if(!spaceAfterColumn.isNaN())
				cols.setAttribute("gap", UnitUtils.formatPt(spaceAfterColumn * 0.05));

			cols.leave();
		}
	}

	private static void handleColumnsEqualWidth(XPathHelper xPathHelper, Element tonicContainer, DocxLikeLayoutGenerator layoutGenerator) throws TonicMigrationException {
		// A missing w:num counts as 0, so zero or one column writes no ColumnsDefinition at all.
		int numEquallySpacedColumns = xPathHelper.evaluateInt("w:cols/@w:num", 0);

		if(numEquallySpacedColumns <= 1)
			return;

		double availableWidthPt = layoutGenerator.getAvailableWidthPt();

		XMLManipulator xmlManipulator = new XMLManipulator(tonicContainer);
		xmlManipulator.addElementIfMissing("Style").makeItFirstChild().
				enterIt().addElement("ColumnsDefinition").enterIt();

		// A missing space attribute takes the format's default of 720 (36 pt).
		double spaceBetweenColumnsPt = xPathHelper.evaluateDouble("w:cols/@w:space", 720) * 0.05;
		// Gaps come out of the available width before splitting, e.g. 468 pt available, 2 columns,
		// default 36 pt gap: (468 - 36) / 2 = 216 pt per column.
		double columnWidthPt = (availableWidthPt - (numEquallySpacedColumns - 1) * spaceBetweenColumnsPt) / numEquallySpacedColumns;

		// Every column but the last gets a gap; the last column is written afterwards with a width
		// only.
		for(int i = 0; i < numEquallySpacedColumns - 1; ++i) {
			xmlManipulator.addElement("ColumnDefinition").enterIt().
					setAttribute("width", UnitUtils.formatPt(columnWidthPt)).
					setAttribute("gap", UnitUtils.formatPt(spaceBetweenColumnsPt)).
					leave();
		}

		xmlManipulator.addElement("ColumnDefinition").enterIt().
				setAttribute("width", UnitUtils.formatPt(columnWidthPt)).leave();
	}

	private static void handleColumnSeparators(XPathHelper xPathHelper, Element tonicContainer) throws IOException {
		// The w:sep value is read with OOXML boolean rules.
		boolean isColumnSeparator = OpenXMLUtils.parseBoolean(xPathHelper.evaluateString("w:cols/@w:sep"));

		if(!isColumnSeparator)
			return;

		List<Element> columnDefinitions = new XPathHelper(tonicContainer, TonicNamespaceContext.INSTANCE).
				evaluateListOfElements("Style/ColumnsDefinition/ColumnDefinition");

		// With one or no column definitions there is no boundary to draw a rule on.
		if(columnDefinitions.size() <= 1)
			return;

		// The last definition is excluded, so a solid Rule is added only between adjacent columns.
		for(Element columnDefinition : columnDefinitions.subList(0, columnDefinitions.size() - 1)) {
			new XMLManipulator(columnDefinition).addElement("Rule").enterIt().setAttribute("style", "solid");
		}
	}

	private static void handleSectionType(XPathHelper xPathHelper, Element tonicContainer, XMLProcessor processor, Node node, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
		// An absent w:type is treated as nextPage.
		String type = xPathHelper.evaluateString("w:type/@w:val", "nextPage");

		// Each known type marks the container as ending and returns; any other value falls through
		// to the not-implemented warning, and the container is not marked as ending.
		switch(type) {
			case "continuous": // same page -> start a new container
				handleTonicContainerEnd(tonicContainer, context, null, null);
				return;

			case "nextColumn": // start a new container with breakBefore="column"
				handleTonicContainerEnd(tonicContainer, context, "column", null);
				return;

			case "nextPage": // start on a new page
				handleTonicContainerEnd(tonicContainer, context, null, "next");
				return;

			case "evenPage": // start on the next even page
				handleTonicContainerEnd(tonicContainer, context, null, "back");
				return;

			case "oddPage": // start on the next odd page
				handleTonicContainerEnd(tonicContainer, context, null, "front");
				return;
		}

		// unknown section type
		XMLNodeHandlersCommon.NOT_IMPLEMENTED_YET.handle(processor, node, context);
	}

	/**
	 * containerBreakBefore goes into the Container's Style and newSectionPageSide into the
	 * Section's Style; either may be null to skip it.
	 */
	private static void handleTonicContainerEnd(Element tonicContainer, ConverterDocxToTonic.DocxConverterContext context, String containerBreakBefore, String newSectionPageSide) throws IOException {
		// This flag is what later makes startNewContainerIfRequired append a fresh Container.
		context.mIsTonicContainerEnding = true;

		if(newSectionPageSide != null) {
			// Leaving the container's manipulator yields its parent element, which is taken as the
			// Section.
			Element tonicSection = new XMLManipulator(tonicContainer).leave().getAs(Element.class);
			// Identity comparison with the Section's first Container child.
			boolean isFirstContainerInSection = new XMLManipulator(tonicSection).enter("Container").getAs(Element.class) == tonicContainer;

			// A page side is a Section style, so a container that is not first is moved into a
			// newly added Section, keeping the page side off earlier containers.
			if(!isFirstContainerInSection) {
				// this Container has to be enclosed in a new Section element
				Element tonicSectionParent = context.mDOMHelper.needElement(TonicDOMHelper.SECTION_PARENTS, context.mSearchRoot);

				tonicSection = new XMLManipulator(tonicSectionParent).addElement("Section").enterIt().getAs(Element.class);
				// Removing and then appending moves the existing node rather than copying it.
				tonicContainer.getParentNode().removeChild(tonicContainer);
				tonicSection.appendChild(tonicContainer);
			}

			new XMLManipulator(tonicSection).
					addElementIfMissing("Style").makeItFirstChild().enterIt().
					addElement("PageSide").enterIt().addRawText(newSectionPageSide);
		}

		if(containerBreakBefore != null) {
			new XMLManipulator(tonicContainer).
					addElementIfMissing("Style").makeItFirstChild().enterIt().
					addElement("BreakBefore").enterIt().addRawText(containerBreakBefore);
		}
	}

	private static void handleHeaderFooter(XPathHelper xPathHelper, Element tonicContainer, ConverterDocxToTonic.DocxConverterContext context, DocxLikeLayoutGenerator layoutGenerator) throws IOException {
		// The same first-container test is used as in handleTonicContainerEnd.
		Element tonicSection = new XMLManipulator(tonicContainer).leave().getAs(Element.class);
		boolean isFirstContainerInSection = new XMLManipulator(tonicSection).enter("Container").getAs(Element.class) == tonicContainer;

		if(!isFirstContainerInSection) // headers and footers are only handled for the first container of a section
			return;

		// References fill the generator's maps by type; a repeated type overwrites the earlier id.
		parseHeaderFooterReferences(xPathHelper, "w:headerReference", layoutGenerator.mHeaderIDs);
		parseHeaderFooterReferences(xPathHelper, "w:footerReference", layoutGenerator.mFooterIDs);

		layoutGenerator.makeLayoutsIfRequired();
		String layoutsFilename = layoutGenerator.makeLayoutsFilename();

		// A null filename means the generator needs no layouts, so neither StaticContainers nor
		// PageLayouts are written.
		if(layoutsFilename == null)
			return; // nothing to do

		// Each StaticContainer is inserted as the first child, so walking the entries in reverse
		// leaves them in map order, with all headers (inserted last) ahead of all footers.
		List<Map.Entry<DocxLikeLayoutGenerator.DocxHeaderFooterType, String>> footerEntries = makeReverseList(layoutGenerator.mFooterIDs.entrySet());

		for(Map.Entry<DocxLikeLayoutGenerator.DocxHeaderFooterType, String> entry : footerEntries) {
			String regionName = DocxLikeLayoutGenerator.getFooterRegionName(entry.getKey());
			String id = entry.getValue();
			makeHeaderFooterModelAndRef(tonicSection, regionName, id, context);
		}

		List<Map.Entry<DocxLikeLayoutGenerator.DocxHeaderFooterType, String>> headerEntries = makeReverseList(layoutGenerator.mHeaderIDs.entrySet());

		for(Map.Entry<DocxLikeLayoutGenerator.DocxHeaderFooterType, String> entry : headerEntries) {
			String regionName = DocxLikeLayoutGenerator.getHeaderRegionName(entry.getKey());
			String id = entry.getValue();
			makeHeaderFooterModelAndRef(tonicSection, regionName, id, context);
		}

		// Style is moved to the front after the StaticContainers, giving the order Style, headers,
		// footers, then Containers.
		new XMLManipulator(tonicSection).
				addElementIfMissing("Style").makeItFirstChild().enterIt().
				addElement("PageLayouts").enterIt().setAttribute("parentRef", layoutsFilename);
	}

	private static <E> List<E> makeReverseList(Collection<E> collection) {
		List<E> list = new ArrayList<>(collection);
		Collections.reverse(list);
		return list;
	}

	private static void makeHeaderFooterModelAndRef(Element tonicSection, String regionName, String id, ConverterDocxToTonic.DocxConverterContext context) throws IOException {
		// The model name is the part's resource name with its extension replaced by .model, and is
		// used both as the reference uri and as the output key.
		String modelFilename = FilenameUtils.removeExtension(OpenXMLUtils.makeResourceName(id, context)) + ".model";

		new XMLManipulator(tonicSection).addElement("StaticContainer").makeItFirstChild().enterIt().
				addElement("Style").enterIt().addElement("RegionRef").enterIt().addRawText(regionName).leave().leave().
				addElement("ContainerPartRef").enterIt().setAttribute("uri", modelFilename);

		Document tonicModel = XMLUtils.makeEmptyTonicDocument("ContainerPart");
		// Registering the empty model before processing lets the child conversion fill the same
		// Document object in place.
		context.mOutputResources.mDocumentXMLs.put(modelFilename, tonicModel);

		PackagePart packagePart = context.mXWPFDocument.getPartById(id);
		// The child context reads the referenced part, and its search root is redirected to the
		// new model, so body processing writes there and not into the main document.
		ConverterDocxToTonic.DocxConverterContext childContext = context.makeChildContext(packagePart);
		childContext.mSearchRoot = tonicModel.getDocumentElement();
		childContext.mXMLProcessors.mBodyMode.processTree(childContext.mPackagePartAsXML.getDocumentElement(), childContext);
	}

	private static void parseHeaderFooterReferences(XPathHelper xPathHelper, String elementName, Map<DocxLikeLayoutGenerator.DocxHeaderFooterType, String> outMap) throws TonicMigrationException {
		List<Element> referenceElements = xPathHelper.evaluateListOfElements(elementName);

		for(Element referenceElement : referenceElements) {
			// Attributes are read by their prefixed qualified names, so the prefixes must match
			// those in the source XML.
			DocxLikeLayoutGenerator.DocxHeaderFooterType type = DocxLikeLayoutGenerator.DocxHeaderFooterType.fromDocx(referenceElement.getAttribute("w:type"));
			String id = referenceElement.getAttribute("r:id");

			outMap.put(type, id);
		}
	}

	private static void parsePageSizeAndMargins(XPathHelper xPathHelper, DocxLikeLayoutGenerator layoutGenerator) {
		// A missing attribute gives NaN, and NaN * 0.05 stays NaN, so the generator keeps its
		// value; e.g. w:w="12240" gives 612 pt.
		double pageWidthPt = xPathHelper.evaluateDouble("w:pgSz/@w:w") * 0.05;
		if(!Double.isNaN(pageWidthPt))
			layoutGenerator.mPageWidthPt = pageWidthPt;

		double pageHeightPt = xPathHelper.evaluateDouble("w:pgSz/@w:h") * 0.05;
		if(!Double.isNaN(pageHeightPt))
			layoutGenerator.mPageHeightPt = pageHeightPt;

		double marginGutterPt = xPathHelper.evaluateDouble("w:pgMar/@w:gutter") * 0.05;
		if(!Double.isNaN(marginGutterPt))
			layoutGenerator.mMarginGutterPt = marginGutterPt;

		double marginTopPt = xPathHelper.evaluateDouble("w:pgMar/@w:top") * 0.05;
		if(!Double.isNaN(marginTopPt))
			layoutGenerator.mMarginTopPt = marginTopPt;

		double marginHeaderPt = xPathHelper.evaluateDouble("w:pgMar/@w:header") * 0.05;
		if(!Double.isNaN(marginHeaderPt))
			layoutGenerator.mMarginHeaderPt = marginHeaderPt;

		double marginBottomPt = xPathHelper.evaluateDouble("w:pgMar/@w:bottom") * 0.05;
		if(!Double.isNaN(marginBottomPt))
			layoutGenerator.mMarginBottomPt = marginBottomPt;

		double marginFooterPt = xPathHelper.evaluateDouble("w:pgMar/@w:footer") * 0.05;
		if(!Double.isNaN(marginFooterPt))
			layoutGenerator.mMarginFooterPt = marginFooterPt;

		double marginLeftPt = xPathHelper.evaluateDouble("w:pgMar/@w:left") * 0.05;
		if(!Double.isNaN(marginLeftPt))
			layoutGenerator.mMarginLeftPt = marginLeftPt;

		double marginRightPt = xPathHelper.evaluateDouble("w:pgMar/@w:right") * 0.05;
		if(!Double.isNaN(marginRightPt))
			layoutGenerator.mMarginRightPt = marginRightPt;
	}

	/**
	 * Appends one Container under the container parent only when a section end was recorded, and
	 * clears the flag either way.
	 */
	public static void startNewContainerIfRequired(ConverterDocxToTonic.DocxConverterContext context) throws IOException {
		if(context.mIsTonicContainerEnding) {
			Element tonicContainerParent = context.mDOMHelper.needElement(TonicDOMHelper.CONTAINER_PARENTS, context.mSearchRoot);

			new XMLManipulator(tonicContainerParent).addElement("Container");
		}

		// Resetting here ensures that one section end yields at most one new Container.
		context.mIsTonicContainerEnding = false;
	}
}
