/*
 * Holds resource names that extraction must not use as output names; TextFile reads them once from
 * a UTF-8 file, one per line, and answers lookups by exact match.
 */
package de.dorrevia.mtext.afpbox.tools.extractresources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public interface AFPNameBlacklist
{
	public boolean isNameBlacklisted(String name);
	
	public final class TextFile implements AFPNameBlacklist
	{
		private final File mFile;
		private final Set<String> mBlacklist;
		
		public TextFile(File file) throws IOException
		{
			mFile = file;
			mBlacklist = loadBlacklist(mFile);
		}
		
		@Override
		public boolean isNameBlacklisted(String name)
		{
			return mBlacklist.contains(name);
		}
		
		@Override
		public String toString()
		{
			return "TextFile [" + mFile + "]";
		}
		
		private static Set<String> loadBlacklist(File file) throws IOException, FileNotFoundException
		{
			try
			(
				FileReader fileReader = new FileReader(file, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(fileReader)
			)
			{
				Set<String> blacklist = new HashSet<String>();
				String line = null;
				// Each line is trimmed and cut at its last dot, so "FONT1.afp" becomes "FONT1" and
				// "A.B.C" becomes "A.B"; a line left empty, such as ".x", is skipped.
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					/* Strips a file extension from the resource name, if there is one. */
					int lastIndexOfDot = line.lastIndexOf('.');
					if (lastIndexOfDot >= 0)
					{
						line = line.substring(0, lastIndexOfDot);
					}
					if (line == null || line.isEmpty())
					{
						continue;
					}
					blacklist.add(line);
				}
				return blacklist;
			}
		}
	}
}
