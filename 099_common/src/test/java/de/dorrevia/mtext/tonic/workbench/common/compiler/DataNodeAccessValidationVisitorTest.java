package de.dorrevia.mtext.tonic.workbench.common.compiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * After a call of a script function binds its parameter, a later bare name that no data model
 * defines is still reported as unknown.
 */
class DataNodeAccessValidationVisitorTest {

	@Test
	void unknownNameAfterFunctionCallIsReported() {
		List<String> unknown = new ArrayList<>();
		new DefaultDataNodeAccessValidator(null, null, false, true).validate(
				"function f(p) { return p; }\nf($A.b);\nvar x = $Unknown;", null,
				new DataNodeAccessValidationVisitor.ProblemConsumer() {
					@Override
					public void onSyntaxError(String jsFile, String message) {
					}

					@Override
					public void onDeprecatedNode(String referenceString, String message) {
					}

					@Override
					public void onUnknownNode(String referenceString) {
						unknown.add(referenceString);
					}
				});

		assertTrue(unknown.contains("$Unknown"), unknown.toString());
	}
}
