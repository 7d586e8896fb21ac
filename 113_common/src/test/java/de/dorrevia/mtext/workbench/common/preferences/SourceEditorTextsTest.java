package de.dorrevia.mtext.workbench.common.preferences;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextCommandSupportLevel;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.workbench.common.Messages;

/** The classic source editor finds the texts its content assist and its syntax coloring page show. */
class SourceEditorTextsTest {

	/** Content assist leaves out a command or inline command whose hint the bundle lacks. */
	@Test
	void everyProposableCommandHasAHint() {
		for (MTextCommand command : MTextCommand.ALL_COMMANDS) {
			if (!MTextCommandSupportLevel.UNSUPPORTED.equals(command.getSupportLevel())) {
				assertTrue(Messages.isDefined("CommandHint" + command.getValue()), command.getValue());
			}
		}
		for (MTextInlineCommand command : MTextInlineCommand.ALL_COMMANDS) {
			assertTrue(Messages.isDefined("InlineCommand." + command.getValue()), command.getValue());
		}
	}

	/** The page reads its preview from the plug-in's class path and fails without it. */
	@Test
	void syntaxColoringPreviewShowsModelCallsVariablesAndDataProviders() throws Exception {
		try (InputStream in = SyntaxColoringPreferencePage.class
				.getResourceAsStream("/samples/SyntaxColoringPreviewSample.mtxm")) {
			assertNotNull(in);
			String sample = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(sample.contains("\n#") && sample.contains("*") && sample.contains("$"), sample);
		}
	}
}
