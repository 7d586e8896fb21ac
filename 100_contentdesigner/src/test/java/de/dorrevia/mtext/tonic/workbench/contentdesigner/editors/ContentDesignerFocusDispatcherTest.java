package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Giving the focus back after the control that last had it was closed, as a closed page does:
 * there is no control to give it to, and nothing fails. On the X display that surefire names.
 */
class ContentDesignerFocusDispatcherTest {

	@Test
	void noFocusGoesBackToAClosedControl() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display display = new Display();
			try {
				Shell shell = new Shell(display);
				Text text = new Text(shell, SWT.BORDER);
				ContentDesignerFocusDispatcher dispatcher = new ContentDesignerFocusDispatcher();
				dispatcher.addControl(text);
				text.notifyListeners(SWT.MouseDown, new Event());

				text.dispose();

				assertFalse(dispatcher.setFocus());
			} finally {
				display.dispose();
			}
		}
	}
}
