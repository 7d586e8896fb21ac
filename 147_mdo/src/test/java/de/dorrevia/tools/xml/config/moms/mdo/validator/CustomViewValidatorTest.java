/*
 * Builds a one-view custom view configuration whose column has type Character, runs the validator
 * on its root and checks the first problem reported.
 */
package de.dorrevia.tools.xml.config.moms.mdo.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.dorrevia.tools.xml.config.validator.ValidationProblem;

/**
 * A custom view configuration's column with the wrong data type gives the editor an error on
 * that column's type attribute.
 */
class CustomViewValidatorTest
{
	@Test
	void wrongColumnTypeIsReportedOnItsAttribute() throws Exception
	{
		String xml = "<cv:Configuration xmlns:cv=\"http://www.dorrevia.de/moms.mdo/conf/customview\">"
			+ "<cv:View displayName=\"Costs\"><cv:Column name=\"accountno\" type=\"Character\" filterable=\"true\"/></cv:View>"
			+ "</cv:Configuration>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that the reported node's getLocalName returns Column rather than null.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		List<ValidationProblem> problems = new ArrayList<>();

		// The validator adds what it finds to the list passed in.
		new CustomViewValidator().validate(document.getDocumentElement(), problems);

		// Only the first problem is checked; an empty list would fail here with an index
		// exception.
		ValidationProblem problem = problems.get(0);
		assertEquals(ValidationProblem.Severity.ERROR, problem.getSeverity());
		assertEquals("Column", ((Element) problem.getNode()).getLocalName());
		// The problem names the attribute as a child of the column node and flags it as an
		// attribute.
		assertEquals("type", problem.getChildNodeName());
		assertEquals(true, problem.isChildNodeIsAttribute());
	}
}
