package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/**
 * The Scripts tab of a template with a for-each, an image and a data node (as the template
 * wizard, the structure tree and the data view write it) names each script's property and object
 * in words: every message key that the script contributors return resolves through the plug-in's
 * messages.
 */
class ScriptContributorMessagesTest {

	private static final String TEMPLATE = "<RootPart xmlns=\"urn:dorrevia:mtext:tonic:dom\" id=\"\\library\\E7DEMO\\E7Scripts.template\">"
			+ "<DataDefinition></DataDefinition><ModificationRights><Allowed>"
			+ "<ModificationRight role=\"_EVERYONE_\" operations=\"INPUT\"></ModificationRight></Allowed><Denied></Denied></ModificationRights>"
			+ "<Document><Section><SectionPart><ForEach><![CDATA[$customer]]></ForEach>"
			+ "<DataDefinition><DataNodeDef name=\"customer\"><Description></Description>"
			+ "<Input text-prefix=\"\" text-suffix=\"\"></Input><Output text-prefix=\"\" text-suffix=\"\"></Output>"
			+ "<Script><![CDATA['Ada Lovelace']]></Script>"
			+ "<Validation validation-type=\"any_value\" operator=\"any\" allow-empty-value=\"true\"><Values></Values></Validation>"
			+ "</DataNodeDef></DataDefinition>"
			+ "<Container><Par><Span><Text></Text></Span></Par><Image uri=\"mtx:logo.png\">"
			+ "<Hyperlink><![CDATA['https://example.org/' + $customer]]></Hyperlink></Image></Container>"
			+ "</SectionPart></Section></Document></RootPart>";

	@Test
	void everyPropertyAndObjectShowsWords() throws Exception {
		RootPart part = new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
				.createXMLStreamReader(new StringReader(TEMPLATE))), RootPart.class);

		List<String> shown = new ArrayList<>();
		for (ScriptContribution contribution : new ScriptContributorManager().getContributions(part)) {
			ScriptContributor contributor = contribution.getContributor();
			// the Property column's text, and the Object column's as the script editor's viewer resolves it
			shown.add(contributor.formatPropertyDescription(contribution));
			shown.add(Messages.getString(contributor.getObjectDescription()));
		}

		assertTrue(shown.containsAll(List.of("For each", "Data node \"customer\"", "Image")), shown.toString());
		assertEquals(List.of(), shown.stream().filter(text -> text.contains("ContentDesignerScriptEditor.")).toList());
	}
}
