/*
 * Runs an action on the hyphenation document in Configuration/hyphenation that best matches a
 * language, trying the name with both toString flags set, then only the first flag, then neither.
 * A HyphenationException from the first two attempts is swallowed and the next name is tried, but
 * one from the final attempt reaches the caller.
 */
package de.dorrevia.mtext.tonic.resource.hyphenation;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;

public class HyphenationResourceUtil 
{
    /** 
     * Hidden Constructor.
     */
    private HyphenationResourceUtil() 
    {
    	// do nothing.
    }
    
    public static void performHyphenationResourceAction(Language language,
    												   HyphenationResourceAction action) 
    throws HyphenationException
	{
        FolderName base = FolderName.fromProjectName("Configuration");
		FolderName hyphenationFolder = base.addSubFolder("hyphenation");
        boolean actionPerformed = false;

        // the language has a variant so try the name with country and variant
        if (language.hasVariant())
		{
		    try
		    {
				action.perform(language, new DocumentName(hyphenationFolder, language.toString(true, true)+".xml"));
				actionPerformed = true;
		    }
		    catch (HyphenationException e)
		    {
				// do nothing
		    }
		}

        // The second attempt runs only if the first was skipped or failed.
        if (!actionPerformed && language.hasCountry())
		{
		    try
		    {
				action.perform(language, new DocumentName(hyphenationFolder, language.toString(true, false)+".xml"));
				actionPerformed = true;
		    }
		    catch (HyphenationException e)
		    {
				// do nothing
		    }
		}

        // Reached whenever no earlier attempt succeeded, so the plain language name is always the
        // last resort.
        if (!actionPerformed)
        {
        	// perform action on default configuration
    		action.perform(language, new DocumentName(hyphenationFolder, language.toString(false, false)+".xml"));
        }
	}

    public interface HyphenationResourceAction
	{
		void perform(Language language, DocumentName hyphenationProjectName) throws HyphenationException;
	}
}
