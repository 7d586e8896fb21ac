package de.dorrevia.mtext.tonic.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

/**
 * A Tonic validation message comes from the ValidationMessages bundle with the field title and the
 * bounds filled in, through the service that the registry hands out. ValidationMessagesServiceJVM
 * still waits in the core's compile excludes (it reads the locale through the editor's
 * Localizator); until it compiles, this test is skipped.
 */
class ValidationMessagesServiceJVMTest {

	@Test
	void validationMessageFillsInItsArguments() {
		assumeTrue(getClass().getClassLoader().getResource("de/dorrevia/mtext/tonic/i18n/ValidationMessagesServiceJVM.class") != null,
				"ValidationMessagesServiceJVM is not compiled yet");

		ValidationMessagesService messages = ValidationMessagesService.Instance.get();

		assertEquals("Variable \"Amount\" must be between 1 and 10.", messages.errorValueBetween("Amount", "1", "10"));
	}
}
