/*
 * Binds the content page to the new-model-contents preference key, with its label text looked up
 * in Messages.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;

public class ModelContentPreferencePage extends AbstractModelContentPreferencePage
{

    public ModelContentPreferencePage()
    {
        super(PreferenceConstants.NEW_MODEL_CONTENTS, Messages
                .getString("ModelContentPreferencePage_ModelContentPrefDescription"));
    }

}
