/*
 * Watches stored resources and, when an XML file directly in the Configuration project's
 * hyphenation folder changes, asks the HyphenationManager to refresh the tree for the language
 * named by that file.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;

public final class HyphenationResourceChangeListener extends AbstractResourceChangeListener
{
    private static final FolderName HYPHENATION_FOLDER = FolderName.fromProjectName("Configuration").addSubFolder("hyphenation");
    private final HyphenationManager mHyphenationManager;

    public HyphenationResourceChangeListener(HyphenationManager hm)
    {
        mHyphenationManager = hm;
    }

    @Override
    public void resourceCacheInvalidated()
    {
    }

    @Override
    public void resourceChanged(DocumentName resourceName)
    {
        // Both checks must hold, so XML files in other folders and non-XML files in this folder
        // are ignored.
        if (resourceName.getName().endsWith(".xml") && HYPHENATION_FOLDER.equals(resourceName.getFolderName())) {
            final String fileName = resourceName.getName();
            // The text before the last dot is used as the language name, so "de_DE.xml" gives
            // "de_DE".
            final String localeName = fileName.substring(0, fileName.lastIndexOf("."));
            mHyphenationManager.refreshHyphenationLanguageTree(Language.fromString(localeName));
        }
    }
}
