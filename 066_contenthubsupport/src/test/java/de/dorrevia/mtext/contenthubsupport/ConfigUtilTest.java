package de.dorrevia.mtext.contenthubsupport;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import de.dorrevia.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The class initialises also when the ini cannot be read.
 */
class ConfigUtilTest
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
		return Class.forName(type.getName(), true, loader);
	}

	@Test
	void initialisesWhenTheIniCannotBeRead(@TempDir File contextDir)
	{
		// Logging is set up from the test context first, as in a running server.
		LogFactory.getLog(ConfigUtilTest.class);
		String previousContext = System.setProperty("dorrevia.env.globalcontext", new File(contextDir, "missing.ini").toString());
		try
		{
			assertDoesNotThrow(() -> initialiseAnew(ConfigUtil.class));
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
