/*
 * Splits a string of Chromium switches on commas and spaces into a list. Switches whose name is in
 * an ignore list are dropped, and the directory given by --disk-cache-dir is returned.
 */
package de.dorrevia.mtext.util;

import java.util.List;
import java.util.StringTokenizer;

public class ChromiumUtilities
{
    private ChromiumUtilities()
    {
    }

    /**
     * Same as the three-argument form, with nothing ignored.
     */
    public static String processChromiumSwitches(String switches, List<String> result)
    {
        return processChromiumSwitches(switches, result, null);
    }

    public static String processChromiumSwitches
    (
        String switches, 
        List<String> result, 
        String[] ignoreSwitches
    )
    {
        // Null or empty input adds nothing to result and returns null.
        if (switches == null || switches.isEmpty())
        {
            return null;
        }
        StringTokenizer tok = new StringTokenizer(switches, ", ");
        String diskCache = null;
        while (tok.hasMoreTokens())
        {
            String next = tok.nextToken().trim();
            // A later --disk-cache-dir replaces an earlier one, and an empty value resets the
            // return value to null; the switch is still added to the list unless ignored.
            if (next.startsWith("--disk-cache-dir="))
            {
                diskCache = next.substring("--disk-cache-dir=".length());
                if (diskCache.length() == 0)
                {
                    diskCache = null;
                }
            }
            boolean accept = true;
            if (ignoreSwitches != null)
            {
                for (String ignoreSwitchName : ignoreSwitches)
                {
                    // Only the name=value form matches: with ignore name foo, --foo=1 is dropped
                    // but a bare --foo is kept.
                    String ignoreSwitch = "--" + ignoreSwitchName + "=";
                    if (next.startsWith(ignoreSwitch))
                    {
                        accept = false;
                        break;
                    }
                }
            }
            if (accept)
            {
                result.add(next);
            }
        }
        // For "--a=1, --disk-cache-dir=/tmp" with ignore {"a"}, result gains
        // "--disk-cache-dir=/tmp" and "/tmp" is returned.
        return diskCache;
    }
}
