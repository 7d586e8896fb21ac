/*
 * Binds the content page to the new-document-defaults preference key, with its label text looked
 * up in Messages.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;

public class DocumentDefaultsContentPreferencePage extends AbstractModelContentPreferencePage
{

    public DocumentDefaultsContentPreferencePage()
    {
        super(PreferenceConstants.NEW_DOCUMENT_DEFAULTS_CONTENTS, Messages
                .getString("DocumentDefaultsContentPreferencePage" +
                    ".DocumentDefaultsContentPrefDescription"));
    }

}
