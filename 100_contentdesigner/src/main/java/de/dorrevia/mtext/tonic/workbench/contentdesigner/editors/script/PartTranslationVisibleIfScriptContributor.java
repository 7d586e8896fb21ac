/*
 * Visible-if contributor the factory picks when a translation exists for the part. Reading and
 * writing still go through the part, while getLanguage comes from a TranslationHolder built from
 * the translation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

/**
 * Sub-class of {@link PartVisibleIfScriptContributor} for translation
 * 
 */
public class PartTranslationVisibleIfScriptContributor extends PartVisibleIfScriptContributor
{
	private TranslationHolder mTranslationHolder;
	

	protected PartTranslationVisibleIfScriptContributor(AbstractPart part, Translation translation)
	{
		super(part);
		mTranslationHolder = new TranslationHolder(translation);
	}

	
	@Override
	public String getLanguage()
	{
		return mTranslationHolder.getLanguage();
	}
	
}
