package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The X display that surefire names, for tests whose SWT parts need one: with an Xvfb of its own
 * where none serves it, which closing ends (its socket goes with it, so the next test class starts
 * its own). A test is skipped where no display can be had.
 */
public final class XvfbDisplay implements AutoCloseable {
	private final Process mXvfb;

	public XvfbDisplay() throws Exception {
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
		mXvfb = xvfb;
		if (!Files.exists(socket)) {
			close();
			assumeTrue(false, "the X display does not answer");
		}
	}

	@Override
	public void close() throws InterruptedException {
		if (mXvfb != null) {
			mXvfb.destroy();
			mXvfb.waitFor();
		}
	}
}
