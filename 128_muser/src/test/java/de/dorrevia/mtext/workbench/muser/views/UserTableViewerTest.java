/*
 * Checks that setting a selection on a virtual, multi-select user table selects only the elements
 * that the content provider still lists. Of "carl" and "dora", only carl is selected, at row index
 * 2. The test starts an Xvfb server on the display that DISPLAY names and waits for its socket. It
 * then builds the table in a shell that it disposes afterwards. A nested record serves the three
 * names both one row at a time and as a whole array.
 */
package de.dorrevia.mtext.workbench.muser.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The user lists select by scanning the provider's elements; an element no longer listed must not
 * select a row. Starts Xvfb on the display that DISPLAY names; skipped without it.
 */
class UserTableViewerTest
{
	@Test
	void aSelectedUserThatIsNoLongerListedSelectsNoRow() throws Exception
	{
		String display = System.getenv("DISPLAY");
		// The test is skipped, not failed, when DISPLAY is unset or no Xvfb binary exists at that
		// path.
		assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
		new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// substring(1) drops the colon, so DISPLAY ":99" gives the socket /tmp/.X11-unix/X99. The
		// loop waits at most 50 × 100 ms = 5 s and carries on even if the socket never appears.
		File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
		for (int i = 0; i < 50 && !socket.exists(); i++)
		{
			Thread.sleep(100);
		}
		Shell shell = new Shell(Display.getDefault());
		try
		{
			String[] users = { "anna", "bert", "carl" };
			UserTableViewer viewer = new UserTableViewer(shell, SWT.VIRTUAL | SWT.MULTI);
			viewer.setContentProvider(new Users(viewer, users));
			viewer.setInput(users);
			// A SWT.VIRTUAL table has no rows until an item count is set. The rows are then filled
			// on demand through updateElement.
			viewer.setItemCount(users.length);

			// "dora" is not among the listed users, so it must not map to any row.
			viewer.setSelection(new StructuredSelection(new Object[] { "carl", "dora" }));

			assertArrayEquals(new int[] { 2 }, viewer.getTable().getSelectionIndices());
		}
		finally
		{
			shell.dispose();
		}
	}

	/**
	 * Implements both interfaces: updateElement fills virtual rows lazily, and getElements
	 * supplies the full array that the selection scans.
	 */
	private record Users(UserTableViewer viewer, String[] users) implements ILazyContentProvider, IStructuredContentProvider
	{
		public void updateElement(int index)
		{
			viewer.replace(users[index], index);
		}

		public Object[] getElements(Object input)
		{
			return users;
		}
	}
}
