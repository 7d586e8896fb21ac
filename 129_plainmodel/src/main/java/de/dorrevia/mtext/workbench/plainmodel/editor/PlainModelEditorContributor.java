/*
 * Editor contributor for plain models that adds one delegate, the translatable-values contributor,
 * when it is constructed.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.TranslatableValuesEditorContributor;

public class PlainModelEditorContributor extends AbstractMultipageEditorContributor
{
	public PlainModelEditorContributor()
	{
		addContributorDelegate(new TranslatableValuesEditorContributor());
	}
}
