package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;

import java.lang.reflect.Field;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Cut with no selection list leaves the structure tree painting. The action is made without its
 * constructor (which needs a running workbench) and gets only the tree and shell that run uses, on
 * the X display that surefire names.
 */
class TreeCutActionTest {

	@Test
	void cutWithoutSelectionLeavesTheTreeRedrawing() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display display = new Display();
			try {
				Shell shell = new Shell(display);
				TreeViewer tree = new TreeViewer(shell);
				Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
				unsafe.setAccessible(true);
				TreeCutAction action = (TreeCutAction) ((sun.misc.Unsafe) unsafe.get(null))
						.allocateInstance(TreeCutAction.class);
				set(AbstractTreeAction.class, action, "mTreeViewer", tree);
				set(AbstractAction.class, action, "mShell", shell);

				action.run();

				// the count of setRedraw(false) calls not yet undone by setRedraw(true)
				Field drawCount = Control.class.getDeclaredField("drawCount");
				drawCount.setAccessible(true);
				assertEquals(0, drawCount.getInt(tree.getTree()));
			} finally {
				display.dispose();
			}
		}
	}

	private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
