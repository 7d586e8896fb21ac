/*
 * Exercises label text resolution on two parsed configuration elements, and the schema helpers of
 * XSDUtils on a small enumeration schema; each test first writes its file into a fresh temporary
 * directory.
 */
package de.dorrevia.tools.xml.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.dorrevia.tools.xsd.XSDUtils;

/**
 * The XML configuration editor reads a configuration and its schema: the tree labels come
 * from the label expressions of the schema's GUI information, the value editors from the schema's
 * simple types.
 */
class TextResolverManagerTest
{
	@TempDir
	File dir;

	/**
	 * The first stack has a name and mode auto, the second only mode manual, so one pattern covers
	 * both the present and the missing attribute.
	 */
	private Element readConfiguration() throws Exception
	{
		File file = new File(dir, "config.xml");
		Files.writeString(file.toPath(), "<configuration><stack name=\"Daily\" mode=\"auto\"/>"
			+ "<stack mode=\"manual\"/></configuration>");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(file);
		return document.getDocumentElement();
	}

	@Test
	void labelsOfConfigurationElements() throws Exception
	{
		Element root = readConfiguration();
		Element first = (Element) root.getElementsByTagName("stack").item(0);
		Element second = (Element) root.getElementsByTagName("stack").item(1);
		TextResolverManager manager = new TextResolverManager("labels", "uri");

		// The expected results show ifThenElse comparing the mode value with auto: auto yields
		// automatic, and manual yields by hand.
		String pattern = "Stack ${attr:name} (${ifThenElse:${attr:mode},auto,automatic,by hand})";
		assertEquals("Stack Daily (automatic)", manager.resolveText(pattern, "uri", first));
		// The second stack has no name, so ${attr:name} gives an empty string, and two spaces stay
		// between Stack and the parenthesis.
		assertEquals("Stack  (by hand)", manager.resolveText(pattern, "uri", second));
		// A block whose resolver name is unknown must fail with IllegalArgumentException rather
		// than stay in the text.
		assertThrows(IllegalArgumentException.class, () -> manager.resolveText("${nosuch:x}", "uri", first));
	}

	@Test
	void quotedLabelValueWithAnApostrophe() throws Exception
	{
		Element first = (Element) readConfiguration().getElementsByTagName("stack").item(0);
		TextResolverManager manager = new TextResolverManager("labels", "uri");

		// The double quotes keep the apostrophe inside one argument and do not appear in the
		// result.
		String pattern = "${ifThenElse:${attr:mode},auto,\"it's automatic\",by hand}";
		assertEquals("it's automatic", manager.resolveText(pattern, "uri", first));
	}

	@Test
	void valuesCheckedAgainstSchemaTypes() throws Exception
	{
		File xsd = new File(dir, "config.xsd");
		Files.writeString(xsd.toPath(), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"mode\"><xs:simpleType><xs:restriction base=\"xs:string\">"
			+ "<xs:enumeration value=\"auto\"/><xs:enumeration value=\"manual\"/></xs:restriction></xs:simpleType></xs:element>"
			+ "</xs:schema>");
		// read as XSDUtils.buildXSDModel does, without the workbench's URI resolver
		XSDResourceImpl resource = new XSDResourceImpl(URI.createFileURI(xsd.getAbsolutePath()));
		// A null options map loads the resource with its default options.
		resource.load(null);
		XSDSchema schema = resource.getSchema();
		XSDElementDeclaration mode = schema.resolveElementDeclaration("mode");

		// The enumeration values are expected in their schema order.
		assertEquals(java.util.List.of("auto", "manual"), java.util.List.of(XSDUtils.getEnumeratedValues(mode)));
		XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) XSDUtils.getXSDType(mode);
		// manual is one of the enumerated values and passes; never is not, and fails.
		assertEquals(true, XSDUtils.isValid(type, "manual"));
		assertEquals(false, XSDUtils.isValid(type, "never"));
	}
}
