/*
 * Checks that DestinationReferenceValidator reports an inherit-from that names a missing
 * destination, and the destinations of an inheritance cycle. A small configuration is parsed into
 * a DOM, and the validator gets its root element. It adds problems to a list, and the test reads
 * back the severity, the node and the message of each one.
 */
package de.dorrevia.editor.xml.mtext.validator;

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
 * The server configuration's destinations are checked when the configuration is validated.
 */
class DestinationReferenceValidatorTest
{
	@Test
	void unknownAndCyclicInheritanceIsReported() throws Exception
	{
		// pdf inherits from nothing and print inherits from the existing pdf, so neither should be
		// reported. mail names the missing fax, and a and b inherit from each other.
		String xml = "<configuration><destinations>"
			+ "<destination name=\"pdf\"/>"
			+ "<destination name=\"print\" inherit-from=\"pdf\"/>"
			+ "<destination name=\"mail\" inherit-from=\"fax\"/>"
			+ "<destination name=\"a\" inherit-from=\"b\"/>"
			+ "<destination name=\"b\" inherit-from=\"a\"/>"
			+ "</destinations></configuration>";
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		List<ValidationProblem> problems = new ArrayList<>();

		new DestinationReferenceValidator().validate(document.getDocumentElement(), problems);

		List<String> names = new ArrayList<>();
		for (ValidationProblem problem : problems)
		{
			// Every reported problem must be an error, not a lesser severity.
			assertEquals(ValidationProblem.Severity.ERROR, problem.getSeverity());
			// The cast relies on each problem's node being the destination element itself, whose
			// name attribute identifies it.
			names.add(((Element) problem.getNode()).getAttribute("name"));
		}
		// Both members of the cycle are reported, b before a, after mail; the order is part of the
		// expectation.
		assertEquals(List.of("mail", "b", "a"), names);
		assertEquals("The destination 'fax' that 'mail' inherits from does not exist.", problems.get(0).getLocalizedMessage());
	}
}
