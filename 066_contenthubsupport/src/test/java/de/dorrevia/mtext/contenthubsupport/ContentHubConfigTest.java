/*
 * Checks that ContentHubConfig sets BACKEND_MODE to DBMODE when its static initialiser reads an
 * ini whose ContentHub section names an unknown backend mode. The class is loaded through a fresh
 * loader, so the initialiser runs again while the global context property points at the temporary
 * ini. The property is restored afterwards.
 */
package de.dorrevia.mtext.contenthubsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.BackendMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An unknown backend mode in the ini falls back to DB mode, as one in the properties does.
 */
class ContentHubConfigTest
{
	/**
	 * Loads the class anew, so its static initialiser runs again.
	 */
	private static Class<?> initialiseAnew(Class<?> type) throws ClassNotFoundException
	{
		ClassLoader loader = new ClassLoader(type.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Only the class under test is defined again from its own bytes; every other class
				// comes from the parent, so BackendMode stays the same class and the equality
				// check can succeed.
				if (!name.equals(type.getName()))
					return super.loadClass(name, resolve);
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
				{
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				}
				catch (IOException e)
				{
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// Passing true to forName runs the static initialiser at once.
		return Class.forName(type.getName(), true, loader);
	}

	@Test
	void anUnknownIniBackendModeGivesDBMode(@TempDir File contextDir) throws Exception
	{
		File ini = new File(contextDir, "kwcontext.ini");
		Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n\n[Tonic|ContentHub]\nBackendMode = gitmod\n");
		String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
		try
		{
			Class<?> config = initialiseAnew(ContentHubConfig.class);

			// The field is read by reflection because the reloaded class differs from the one this
			// test was compiled against.
			assertEquals(BackendMode.DBMODE, config.getField("BACKEND_MODE").get(null));
		}
		finally
		{
			if (previousContext == null)
				System.clearProperty("dorrevia.env.globalcontext");
			else
				System.setProperty("dorrevia.env.globalcontext", previousContext);
		}
	}
}
