/*
 * Decides whether a candidate resource name must not be used. The TextFile variant reads its names
 * once, when it is constructed, from a UTF-8 text file, and answers by exact match.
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

    boolean isNameBlacklisted(String name);

    static final class TextFile implements AFPNameBlacklist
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
            // The match is exact and case-sensitive; a name that still has an extension does not
            // match a stored name whose extension was stripped.
            return mBlacklist.contains(name);
        }

        @Override
        public String toString()
        {
            return "TextFile [" + mFile + "]";
        }

        /**
         * Reads one name per line. Each line is trimmed and everything from its last dot on is
         * dropped, so "FONT1.afp" is stored as "FONT1". Lines left empty, such as "" or ".x", are
         * skipped, and repeated names collapse into one entry of the set.
         */
        private static Set<String> loadBlacklist(File file) throws IOException, FileNotFoundException
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8)))
            {
                Set<String> blacklist = new HashSet<String>();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    int lastIndexOfDot = line.lastIndexOf('.'); // strip extension
                    if (lastIndexOfDot >= 0)
                        line = line.substring(0, lastIndexOfDot);

                    if (line == null || line.isEmpty())
                        continue;

                    blacklist.add(line);
                }
                return blacklist;
            }
        }

    }

}
