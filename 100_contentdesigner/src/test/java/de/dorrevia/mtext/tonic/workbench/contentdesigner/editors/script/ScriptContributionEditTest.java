/*
 * Checks that setting a script through a ScriptContribution changes only that contribution's own
 * element. Each test reads the same template from XML and picks one of the contributions that
 * ScriptContributorManager finds for the root part. It executes the Operation that setScript
 * returns on the part, then inspects the element reached through the contributor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/**
 * A script edited in the Scripts tab reaches its own element, as the scripts editor
 * runs the contribution's operation.
 */
class ScriptContributionEditTest {

	/**
	 * The template holds two user data entries whose names differ only in case, and an image with
	 * a uri but no data uri.
	 */
	private static final String TEMPLATE = "<RootPart xmlns=\"urn:dorrevia:mtext:tonic:dom\" id=\"\\library\\I116\\Edit.template\">"
			+ "<Document><OutputSettings><UserData><UserData name=\"copies\"><![CDATA['1']]></UserData>"
			+ "<UserData name=\"Copies\"><![CDATA['2']]></UserData></UserData></OutputSettings>"
			+ "<Section><SectionPart><Container><Image uri=\"mtx:logo.png\"></Image></Container>"
			+ "</SectionPart></Section></Document></RootPart>";

	@Test
	void dataUriScriptOfAnImageWithoutOneIsSet() throws Exception {
		RootPart part = read();
		ScriptContribution contribution = find(part, ImageDataUriPropertyScriptContributor.class, null);

		((Operation) contribution.setScript("'mtx:other.png'")).execute(part);

		AbstractImage image = ((ImageDataUriPropertyScriptContributor) contribution.getContributor()).getImage();
		// The image had no data uri before, so setScript must have created one that holds the
		// script text, quotes included.
		assertEquals("'mtx:other.png'", image.getDataUri().getUri());
	}

	@Test
	void userDataScriptLeavesTheOneWhoseNameDiffersInCase() throws Exception {
		RootPart part = read();
		// The "Copies" contribution is picked, not the "copies" one, so only the name's case tells
		// the two entries apart.
		ScriptContribution contribution = find(part, OutputSettingsUserDataContributor.class, "Copies");

		((Operation) contribution.setScript("'3'")).execute(part);

		Document document = (Document) ((OutputSettingsUserDataContributor) contribution.getContributor()).getElement();
		StringBuilder shown = new StringBuilder();
		for (UserData userData : document.getOutputSettingsInline().getUserData())
			shown.append(userData.getName()).append('=').append(userData.getExpression()).append(' ');
		// In document order, copies keeps '1' and Copies goes from '2' to '3'.
		assertEquals("copies='1' Copies='3' ", shown.toString());
	}

	private static RootPart read() throws Exception {
		return new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
				.createXMLStreamReader(new StringReader(TEMPLATE))), RootPart.class);
	}

	/**
	 * Returns the first contribution whose contributor is of the given class and, when
	 * parameterName is not null, whose parameter name is equal to it.
	 */
	private static ScriptContribution find(RootPart part, Class<?> contributor, String parameterName) {
		for (ScriptContribution contribution : new ScriptContributorManager().getContributions(part)) {
			if (contributor.isInstance(contribution.getContributor())
					&& (parameterName == null || parameterName.equals(contribution.getParameterName())))
				return contribution;
		}
		throw new AssertionError("no script of " + contributor.getSimpleName());
	}
}
