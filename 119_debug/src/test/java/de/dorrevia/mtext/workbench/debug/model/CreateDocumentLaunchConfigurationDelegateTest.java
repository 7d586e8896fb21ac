package de.dorrevia.mtext.workbench.debug.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.junit.jupiter.api.Test;

/**
 * A debug-mode create-document launch starts the script debugger, attaches to it and adds
 * the script debug target with its process; terminating the target ends the process and stops the
 * debugger. The debug core runs without the platform; the document creation job (which needs the
 * workspace) is held back by suspending the job manager.
 */
class CreateDocumentLaunchConfigurationDelegateTest {

    @Test
    void aDebugLaunchAttachesToTheScriptDebuggerAndTerminateStopsIt() throws Exception {
        new DebugPlugin();
        ILaunchConfiguration configuration = (ILaunchConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> "getAttribute".equals(method.getName()) ? args[1] : null);
        // The launch as the launch manager hands it to the delegate (the manager needs the platform).
        List<Object> added = new ArrayList<>();
        ILaunch launch = (ILaunch) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILaunch.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "addProcess", "addDebugTarget" -> added.add(args[0]);
                case "getLaunchConfiguration" -> configuration;
                case "getLaunchMode" -> "debug";
                default -> null;
            });
        Job.getJobManager().suspend();
        try {
            new CreateDocumentLaunchConfigurationDelegate().launch(configuration, "debug", launch, new NullProgressMonitor());

            assertEquals(2, added.size(), "no debug target: the launch did not attach to the script debugger");
            IDebugTarget target = (IDebugTarget) added.get(1);
            assertSame(added.get(0), target.getProcess());
            int port = Integer.parseInt(target.getName().replaceAll("\\D", ""));
            assertNotNull(RhinoDebugger.listeningAt(port));
            assertFalse(target.getProcess().isTerminated());

            target.terminate();
            assertTrue(target.isTerminated());
            assertTrue(target.getProcess().isTerminated());
            assertNull(RhinoDebugger.listeningAt(port));
        } finally {
            Job.getJobManager().resume();
        }
    }
}
