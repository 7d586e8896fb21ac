package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The caret moved by a key or a click is shown in the structure tree, which the page
 * collapses and selects anew while the tree's selection events are ignored. No selection event
 * may reach the tree's listeners after that (on GTK the tree posts them), or the content designer
 * puts the caret back to the start of the element and drops the text selection. The page is made
 * without its constructor and gets only the tree and the flags that select uses, on the X display
 * that surefire names.
 */
class ContentDesignerPageStructureTreeTest {

	@Test
	void showingTheCaretInTheTreeSendsNoSelectionBack() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display display = new Display();
			try {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				TreeViewer tree = new TreeViewer(shell, SWT.MULTI | SWT.FULL_SELECTION);
				tree.setContentProvider(new ITreeContentProvider() {
					public Object[] getElements(Object input) {
						return new Object[] { "Document" };
					}

					public Object[] getChildren(Object parent) {
						return "Document".equals(parent) ? new Object[] { "Paragraph" }
								: "Paragraph".equals(parent) ? new Object[] { "Span" } : new Object[0];
					}

					public Object getParent(Object element) {
						return "Span".equals(element) ? "Paragraph" : "Paragraph".equals(element) ? "Document" : null;
					}

					public boolean hasChildren(Object element) {
						return getChildren(element).length > 0;
					}
				});
				tree.setInput("root");
				shell.setSize(300, 300);
				shell.open();
				tree.expandAll();
				tree.setSelection(new StructuredSelection("Span"), true);

				ContentDesignerEditorStateFlags flags = new ContentDesignerEditorStateFlags();
				Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
				unsafe.setAccessible(true);
				ContentDesignerPage page = (ContentDesignerPage) ((sun.misc.Unsafe) unsafe.get(null))
						.allocateInstance(SpanSelectingPage.class);
				set(page, "mStructureTree", tree);
				set(page, "mEditorStateFlags", flags);
				List<Object> reachedListeners = new ArrayList<>();
				tree.addSelectionChangedListener(e -> {
					if (!flags.isIgnoreEditorSelection() && !flags.isInternalTreeSelection())
						reachedListeners.add(e.getStructuredSelection().getFirstElement());
				});

				page.select(new ArrayList<>(), true);
				while (display.readAndDispatch()) {
				}

				assertEquals(List.of(), reachedListeners);
				assertEquals("Span", tree.getStructuredSelection().getFirstElement());
			} finally {
				display.dispose();
			}
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = ContentDesignerPage.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Selects the span in the tree, as the page does for the element at the caret. */
	private static final class SpanSelectingPage extends ContentDesignerPage {
		private SpanSelectingPage() {
			super((Composite) null, null, null);
		}

		@Override
		protected void setStructureTreeSelection(List<AbstractObject> selectedObjects) {
			getStructureTree().setSelection(new StructuredSelection("Span"), true);
		}
	}
}
