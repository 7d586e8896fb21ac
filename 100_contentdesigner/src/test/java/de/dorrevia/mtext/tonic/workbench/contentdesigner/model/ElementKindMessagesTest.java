package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ValueFormatPropertyDescriptorFactory.ValueFormatInfo;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The structure tree and the Properties view of a template with many element kinds name
 * each element, its element type, the categories and every value of the enum combos in words, not
 * in message keys ("Par.Label", "AbstractElementLabel.Cell", "MarkerScope.PAGE") or placeholders
 * ("Category basic").
 */
class ElementKindMessagesTest {

	private static final String TEMPLATE = "<RootPart xmlns=\"urn:dorrevia:mtext:tonic:dom\"><Document><Section><SectionPart>"
			+ "<Container><Par><Span><Text>Page </Text><PageNumber/><Text> of </Text><PageCount/><InlineField/></Span></Par><Numbering><Par/></Numbering>"
			+ "<Image uri=\"mtx:logo.png\"/>"
			+ "<Table><Columns><Column/></Columns><Headers><Header><Row><Cell><Par/></Cell></Row></Header></Headers>"
			+ "<Row><Cell><Par/></Cell></Row><Footers><Footer><Row><Cell><Par/></Cell></Row></Footer></Footers></Table>"
			+ "<ContainerPartSelector><ContainerPart><Par/></ContainerPart></ContainerPartSelector></Container>"
			+ "<StaticContainer><Par/></StaticContainer><OptionalContainer><Par/></OptionalContainer>"
			+ "</SectionPart></Section><AttachmentSection/></Document></RootPart>";

	@Test
	void elementKindsCategoriesAndEnumValuesShowWords() throws Exception {
		RootPart part = new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
				.createXMLStreamReader(new StringReader(TEMPLATE))), RootPart.class);
		List<String> shown = new ArrayList<>();
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display swt = new Display();
			try {
				collect(ObjectFactory.createModelObjectTree(part, new RootModel(null), null, null), shown);
			} finally {
				swt.dispose();
			}
		}

		// the combos of the Properties view, as its descriptors compose them from each enum's values
		new PropertyDescriptors() {
			{
				for (EnumSet values : List.of(EnumSet.allOf(MarkerScope.class), EnumSet.allOf(MarkerOccurrence.class),
						EnumSet.allOf(MarkerOperation.class), EnumSet.allOf(PageNumberPosition.class),
						EnumSet.allOf(PageNumberScope.class), EnumSet.allOf(OutputPaging.class),
						EnumSet.allOf(PartSelectorConstraint.class), EnumSet.allOf(PartSelectorDefault.class),
						EnumSet.allOf(ForEachMarkerScope.class), EnumSet.allOf(IfNotExist.class))) {
					shown.addAll(getEnumNames(values));
				}
			}
		};
		// the Value format cell of a marker reference, for each data type that the value format dialog offers
		for (DataType type : DataType.values()) shown.add(new ValueFormatInfo(type, null, null, null).toString());
		shown.addAll(List.of(PropertyDescriptors.CATEGORY_BASIC, PropertyDescriptors.CATEGORY_LOGIC,
				PropertyDescriptors.CATEGORY_FORMAT, PropertyDescriptors.CATEGORY_STYLE, PropertyDescriptors.CATEGORY_NUMBERING,
				PropertyDescriptors.CATEGORY_CELLS, PropertyDescriptors.CATEGORY_PAGE, PropertyDescriptors.CATEGORY_ANNOTATIONS));

		assertEquals(List.of(), shown.stream().filter(text -> text.matches(".*\\w\\.\\w.*|Category .*")).toList());
	}

	/** The structure tree's name and the Properties view's element type of each node and its descendants. */
	private static void collect(AbstractObject object, List<String> shown) {
		shown.add(object.getObjectName());
		shown.add(String.valueOf(object.getPropertyValue(PropertyDescriptors.ELEMENT_TYPE_PROPERTY)));
		object.getChildren().forEach(child -> collect(child, shown));
	}
}
