package de.dorrevia.mtext.workbench.controlcenter.views;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResource;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sorting the content hub table: clicking the ID or the Modified by column orders the rows by
 * that column's values. The columns' image registry needs an SWT display, so the test runs on the
 * X display that surefire names (DISPLAY), with an Xvfb of its own where none serves it.
 */
class ContentHubTreeColumnsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		String display = System.getenv("DISPLAY");
		assumeTrue(display != null && display.startsWith(":"), "no X display named");
		Path socket = Paths.get("/tmp/.X11-unix/X" + display.substring(1));
		if (!Files.exists(socket) && Files.isExecutable(Paths.get("/usr/bin/Xvfb")))
		{
			// it ends by itself when the JVM's connections close
			new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-terminate").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			for (int i = 0; i < 100 && !Files.exists(socket); i++)
				Thread.sleep(100);
		}
		assumeTrue(Files.exists(socket), "the X display does not answer");
		Display.getDefault();
	}

	@Test
	void theIdAndModifiedByColumnsSortByTheirOwnValues()
	{
		ContentHubTreeColumns columns = new ContentHubTreeColumns();
		ContentHubViewEntry first = entry(1, "anna");
		ContentHubViewEntry second = entry(2, "bert");
		assertNotEquals(0, columns.getColumnSorter(ContentHubTreeColumns.ID_COLUMN_INDEX).compare(null, first, second));
		assertNotEquals(0, columns.getColumnSorter(ContentHubTreeColumns.MODIFIED_BY_COLUMN_INDEX).compare(null, first, second));
	}

	private static ContentHubViewEntry entry(long id, String modifiedBy)
	{
		ContentHubResource resource = new ContentHubResource();
		resource.setId(id);
		resource.setModifiedBy(modifiedBy);
		resource.setCreatedBy("carl");
		IMUserHelper users = (IMUserHelper) Proxy.newProxyInstance(IMUserHelper.class.getClassLoader(),
				new Class<?>[] { IMUserHelper.class }, (proxy, method, args) -> null);
		return new ContentHubViewEntry(resource, null, users);
	}
}
