/*
 * Both GUI checks share one SWT display that is set up before all tests and disposed after them.
 * One feeds a pattern filter labels that exist only as styled strings; the other lays a
 * FilteredTreeEx out in a sized grid shell and measures its tree.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.tools.xml.config.ui.dialogs.FilteredTreeEx;
import de.dorrevia.tools.xml.config.ui.dialogs.PatternFilterEx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration editor's filtered tree. Its filter narrows a tree whose labels come from a
 * styled label provider, as XMLFilteredTree sets them, and the tree takes the height that the
 * design page's grid gives it. The trees are made with SWT on the Xvfb display that the surefire
 * configuration names; skipped where Xvfb is missing.
 */
class XMLFilteredTreeTest {

	/**
	 * Stays null when the assumption skips the class, which is why disposeDisplay checks it.
	 */
	private static Display swt;

	@BeforeAll
	static void startDisplay() throws Exception {
		String display = System.getenv("DISPLAY");
		// Without a DISPLAY variable or the Xvfb binary, every test of the class is skipped rather
		// than failed.
		assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
		// -terminate makes the server exit once its last client, this display, disconnects, so the
		// server does not outlive the run.
		new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-terminate")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
		// The display name minus its first character names the server's socket, e.g. ":99" gives
		// X99. The loop waits at most 50 times 100 ms, five seconds, and goes on to new Display()
		// even when the socket is still missing.
		for (int i = 0; i < 50 && !socket.exists(); i++) {
			Thread.sleep(100);
		}
		swt = new Display();
	}

	@AfterAll
	static void disposeDisplay() {
		if (swt != null) {
			swt.dispose();
		}
	}

	@Test
	void theFilterMatchesTheStyledLabels() {
		TreeViewer viewer = new TreeViewer(new Shell(swt));
		// The labels exist only as styled strings, e.g. "Label Printer", so the filter has to take
		// its text from the styled label provider.
		viewer.setLabelProvider(new DecoratingStyledCellLabelProvider(new IStyledLabelProvider() {
			public StyledString getStyledText(Object element) {
				return new StyledString("Label " + element);
			}
			public Image getImage(Object element) {
				return null;
			}
			public void addListener(ILabelProviderListener listener) {
			}
			public void removeListener(ILabelProviderListener listener) {
			}
			public void dispose() {
			}
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
		}, null, null));
		XMLPatternFilterWithScope filter = new XMLPatternFilterWithScope();
		filter.setPattern("Printer");

		// "Printer" occurs as a word of "Label Printer", while "Label Fonts" does not contain it.
		assertTrue(filter.isElementVisible(viewer, "Printer"));
		assertFalse(filter.isElementVisible(viewer, "Fonts"));
	}

	@Test
	void theTreeFillsTheHeightOfItsGrid() {
		Shell shell = new Shell(swt);
		shell.setLayout(new GridLayout(1, true));
		// The shell's GridLayout makes FilteredTreeEx fill and grab its cell in both directions.
		FilteredTreeEx tree = new FilteredTreeEx(shell, SWT.VIRTUAL | SWT.BORDER, new PatternFilterEx());
		shell.setSize(400, 600);
		shell.layout(true, true);

		int height = tree.getViewer().getTree().getSize().y;
		// The shell is 600 high, and 400 leaves room for its trim and the filter row, so only a
		// tree that takes the spare height passes.
		assertTrue(height > 400, "tree height " + height);
	}
}
