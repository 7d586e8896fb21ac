package de.dorrevia.mtext.util;

import java.util.List;
import java.util.StringTokenizer;

public class ChromiumUtilities
{
    private ChromiumUtilities()
    {
        // prevents instance creation
    }

    /**
     * Parse the Chromium switches to a list of strings for use as programArguments in a browser launcher.
     *
     * @param switches Chromium command line switches as you would type them in a command line.
     * @param result   an array list with Chromium switches.
     *
     * @return the value of the '--disk-cache-dir' Chromium switch which will either be set in the resulting list as
     * "disk-cache-dir" switch or must be set in all browser launches to avoid caching conflicts on start-up. The cache directory is
     * NOT deleted in this method! It is returned for further processing!
     */
    public static String processChromiumSwitches(String switches, List<String> result)
    {
        return processChromiumSwitches(switches, result, null);
    }

    /**
     * Tokens are split on commas and spaces, so a switch value that contains either is cut apart;
     * empty tokens are skipped.
     */
    public static String processChromiumSwitches(String switches, List<String> result, String[] ignoreSwitches)
    {
        // Null or empty input leaves the result list untouched.
        if (switches == null || switches.isEmpty())
            return null;

        StringTokenizer tok = new StringTokenizer(switches, ", ");
        String diskCache = null;
        while (tok.hasMoreTokens())
        {
            String next = tok.nextToken().trim();
            // The cache directory is read before the ignore check, so it is still returned when
            // "disk-cache-dir" is in the ignore list. A later empty "--disk-cache-dir=" resets an
            // earlier value to null.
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
                for (String ignore : ignoreSwitches)
                {
                    // Ignore names are given without leading dashes and only match switches
                    // written with "=". For example, "foo" drops "--foo=1" but keeps "--foo".
                    String ignoreSwitch = "--" + ignore + '=';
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
        return diskCache;

    }
}
