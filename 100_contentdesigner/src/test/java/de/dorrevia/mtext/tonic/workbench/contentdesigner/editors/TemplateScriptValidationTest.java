package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.workbench.common.compiler.DataNodeAccessValidationVisitor;
import de.dorrevia.mtext.tonic.workbench.common.compiler.DefaultDataNodeAccessValidator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A template's script is parsed by the JavaScript parser of the core bundle's libraries (JSDT's
 * ASTParser on the Closure Compiler's parser), as the project build does, and a data node that no
 * data model defines is reported as unknown.
 */
class TemplateScriptValidationTest {

	@Test
	void unknownDataNodeInScriptIsReported() {
		List<String> unknown = new ArrayList<>();
		List<String> syntax = new ArrayList<>();
		new DefaultDataNodeAccessValidator(null, null, false, true).validate("var name = $Customer.name;", null,
				new DataNodeAccessValidationVisitor.ProblemConsumer() {
					@Override
					public void onSyntaxError(String jsFile, String message) {
						syntax.add(message);
					}

					@Override
					public void onDeprecatedNode(String referenceString, String message) {
					}

					@Override
					public void onUnknownNode(String referenceString) {
						unknown.add(referenceString);
					}
				});

		assertEquals(List.of("$Customer.name"), unknown);
		assertEquals(List.of(), syntax);
	}
}
