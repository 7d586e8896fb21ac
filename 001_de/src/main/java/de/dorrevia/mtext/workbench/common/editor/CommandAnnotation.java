/*
 * Gives an annotation whose text is HTML help for one command, read from classpath resources. It
 * tries the resource for language plus country, then language only, then "en". It caches the path
 * that was chosen and whether the text could be read, so a missing or unreadable resource is not
 * looked up again.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CommandAnnotation extends MTextSourceEditorBaseAnnotation
{

    private final String mCommandKey;

    /**
     * Resource path fixed on the first lookup and opened again on later calls.
     */
    private String mCachedHelpKey;

    /**
     * Null until the first lookup. FALSE means missing or unreadable, and later calls then return
     * "" at once.
     */
    private Boolean mFound;

    public CommandAnnotation(final String commandKey)
    {
        super("de.dorrevia.mtext.workbench.common.documentation");
        mCommandKey = commandKey;
    }

    public String getCommandKey()
    {
        return mCommandKey;
    }

    public String getText()
    {
        if(Boolean.FALSE.equals(mFound))
        {
            return "";
        }
        InputStream in = null;
        if (mCachedHelpKey == null)
        {
            final Locale loc = Locale.getDefault();
            // For key "Insert" in locale de_DE the paths tried are help/de_DE/commandinsert.htm,
            // help/de/commandinsert.htm and help/en/commandinsert.htm. They have no leading slash,
            // so Class.getResourceAsStream resolves them relative to this class's package.
            final String cmd = mCommandKey.toLowerCase(Locale.ENGLISH);
            final String file = "command" + cmd + ".htm";
            
            // With an empty country this gives "de_", which will normally not match, so the
            // language-only path is tried next.
            String locname = loc.getLanguage() + "_" + loc.getCountry();
            mCachedHelpKey = "help/" + locname + "/" + file;
            in = getClass().getResourceAsStream(mCachedHelpKey);
            if (in == null)
            {
                locname = loc.getLanguage();
                mCachedHelpKey = "help/" + locname + "/" + file;
                in = getClass().getResourceAsStream(mCachedHelpKey);
                if(in == null)
                {
                    mCachedHelpKey = "help/en/" + file;
                    in = getClass().getResourceAsStream(mCachedHelpKey);
                }
            }
        }
        else
        {
            in = getClass().getResourceAsStream(mCachedHelpKey);
        }
        // When all three fail, the cached key is left as the en path, but the FALSE flag stops it
        // from being used again.
        if (in == null)
        {
            mFound = Boolean.FALSE;
            return "";
        }
        mFound = Boolean.TRUE;
        try
        {
            final BufferedReader rdr = new BufferedReader(CharsetHelper
                    .newInputStreamReader(in, Messages.getString("CommandAnnotation.HELP_ENCODING")));
            final char[] buf = new char[512];
            final StringBuffer text = new StringBuffer();
            int len;
            // Reads 512-char chunks until read returns -1 at end of stream.
            while ((len = rdr.read(buf)) > -1)
            {
                text.append(buf, 0, len);
            }
            return text.toString();
        }
        catch (final IOException e)
        {
            // A read failure marks the help as not found, so every later call returns "".
            mFound = Boolean.FALSE;
            return "";
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (final IOException e)
            {
            }
        }
    }
}
