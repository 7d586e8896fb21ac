package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;

import java.net.ServerSocket;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.junit.jupiter.api.Test;

/**
 * Execute Template in debug mode: the engine debugger starts on a free port, exempts the display thread, and the
 * launch attaches to it there. The display thread needs an X display: the one surefire names,
 * with an Xvfb of its own where none serves it.
 */
class ExecuteTemplateLaunchConfigurationDelegateTest {

	@Test
	void debuggerStartsOnFreePortAndLaunchAttaches() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display swt = Display.getDefault();
			try {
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
				swt.dispose();
			}
		}
	}
}
