package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.junit.jupiter.api.Test;

/**
 * E20 in debug mode: the engine debugger starts on a free port, exempts the display thread, and the
 * launch attaches to it there. The display thread needs an X display: the one surefire names,
 * with an Xvfb of its own where none serves it.
 */
class ExecuteTemplateLaunchConfigurationDelegateTest {

	@Test
	void debuggerStartsOnFreePortAndLaunchAttaches() throws Exception {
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
			swt = Display.getDefault();
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			ExecuteTemplateLaunchConfigurationDelegate delegate = new ExecuteTemplateLaunchConfigurationDelegate();

			RhinoDebugger debugger = delegate.startDebug(port);
			assertNotNull(debugger);
			try {
				VirtualMachine vm = delegate.connectToRhinoDebbuger(new NullProgressMonitor(), port);
				assertNotNull(vm);
			} finally {
				debugger.stop();
			}
		} finally {
			if (swt != null)
				swt.dispose();
			if (xvfb != null) {
				xvfb.destroy();
				xvfb.waitFor(); // its socket goes with it, so the next test class starts its own
			}
		}
	}
}
