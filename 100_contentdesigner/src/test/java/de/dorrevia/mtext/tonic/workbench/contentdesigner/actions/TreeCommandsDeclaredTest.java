package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject.PartObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.jupiter.api.Test;

/**
 * The command that each action of the structure tree's Logic menu names is declared in
 * the plug-in's plugin.xml, so opening the menu logs no "The command (…) is undefined".
 */
class TreeCommandsDeclaredTest {

	@Test
	void logicMenuCommandsAreDeclared() throws Exception {
		NodeList commands = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
				.getElementsByTagName("command");
		Set<String> declared = new HashSet<>();
		for (int i = 0; i < commands.getLength(); i++) {
			declared.add(((Element) commands.item(i)).getAttribute("id"));
		}
		List<String> undeclared = new ArrayList<>();
		for (PartObjectType type : PartObjectType.values()) {
			String id = new TreeInsertLogicAction(null, type, null).getActionDefinitionId();
			if (id != null && !declared.contains(id)) {
				undeclared.add(id);
			}
		}
		assertEquals(List.of(), undeclared);
	}
}
