/*
 * Reads build information for a class. The release date is the Compile-Timestamp main attribute of
 * the manifest found at the root of the class's code location, or else the current time. The
 * implementation version comes from the class's package.
 */
package de.dorrevia.mtext.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestUtilities
{
    private static final String VERSION_UNKNOWN = "<unknown>";

    @SuppressFBWarnings("SECSSSRFUC")
    public static String getReleaseDate(Class reference)
    {
        // For a class named a.b.C this gives "a/b/C.class"; the leading "/" added below makes the
        // resource lookup absolute.
        String name = reference.getName();
        name = name.replace('.', '/') + ".class";

        URL url = reference.getResource("/" + name);

        if (url != null)
        {
            String file = url.getFile();
            // Cutting the resource path off the end leaves the code root, e.g.
            // "file:/x.jar!/a/b/C.class" becomes "file:/x.jar!/" before the manifest path is
            // appended.
            file = file.substring(0, file.length() - name.length());

            file = file + "META-INF/MANIFEST.MF";

            try
            {
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
                InputStream in = url.openStream();
                try
                {
                    Manifest man = new Manifest(in);

                    Attributes attrs = man.getMainAttributes();

                    String timestamp = attrs.getValue("Compile-Timestamp");

                    if (timestamp != null)
                        return timestamp;
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                // Obtaining the information is not crucial!
            }
        }

        // Reached when the class resource is not found, the manifest lacks the attribute, or
        // reading fails; the current local time is returned in the same textual shape.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fmt.format(new Date());
    }


    public static String getImplementationVersion(Class reference)
    {
        String res = reference.getPackage().getImplementationVersion();

        return (res == null) ? VERSION_UNKNOWN : res;
    }
}
