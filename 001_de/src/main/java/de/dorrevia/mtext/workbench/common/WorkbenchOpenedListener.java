/*
 * Runs a consumer for the first workbench window activated after install registers the listener;
 * the other window events do nothing.
 */
package de.dorrevia.mtext.workbench.common;

import java.util.function.Consumer;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WorkbenchOpenedListener implements IWindowListener {

    public static void install(Consumer<IWorkbenchWindow> aConsumer) {
        PlatformUI.getWorkbench().addWindowListener(new WorkbenchOpenedListener(aConsumer));
    }

    private final Consumer<IWorkbenchWindow> mConsumer;
    private WorkbenchOpenedListener(Consumer<IWorkbenchWindow> aConsumer) {
        this.mConsumer = aConsumer;
    }

    public void windowActivated(IWorkbenchWindow window) {
        // Unregistering before calling the consumer means this listener runs it at most once, even
        // if the consumer activates a window itself.
        PlatformUI.getWorkbench().removeWindowListener(this);

        this.mConsumer.accept(window);
    }

    public void windowDeactivated(IWorkbenchWindow window) {
    }

    public void windowClosed(IWorkbenchWindow window) {
    }

    public void windowOpened(IWorkbenchWindow window) {
    }

}
