package de.dorrevia.mtext.tonic.workbench.formiodesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;

/**
 * A new .formio file gets the wizard's template, an empty Form.io form that the builder
 * page loads. The editor's source and design pages need the running workbench and stay untested.
 * Runs on the X display that surefire names, with an Xvfb of its own where none serves it.
 */
class FormIOWizardTest {

	@Test
	void newFileIsAnEmptyForm() throws Exception {
		String display = System.getenv("DISPLAY");
		assumeTrue(display != null && display.startsWith(":"), "no X display named");
		Path socket = Paths.get("/tmp/.X11-unix/X" + display.substring(1));
		Process xvfb = null;
		if (!Files.exists(socket)) {
			assumeTrue(Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "no Xvfb here");
			xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			for (int i = 0; i < 100 && !Files.exists(socket); i++)
				Thread.sleep(100);
		}
		Display swt = null;
		try {
			assumeTrue(Files.exists(socket), "the X display does not answer");
			swt = new Display();
			try (InputStream in = new FormIOWizard().openContentStream(null, null)) {
				JSONObject form = new JSONObject(new JSONTokener(in));
				assertEquals("form", form.getString("display"));
				assertEquals(0, form.getJSONArray("components").length());
			}
		} finally {
			if (swt != null)
				swt.dispose();
			if (xvfb != null)
				xvfb.destroy();
		}
	}
}
