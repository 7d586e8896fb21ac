/*
 * Binds the content page to the SgnEnd-contents preference key, with its label text looked up in
 * Messages.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;

public class SgnEndPreferencePage extends AbstractModelContentPreferencePage
{

    public SgnEndPreferencePage()
    {
        super(PreferenceConstants.NEW_SGNEND_CONTENTS, Messages
                .getString("SgnEndPreferencePage.SgnEndContentPrefDescription"));
    }

}
