/*
 * For-each contributor for a part that has a translation. It behaves exactly like its parent,
 * except that getLanguage reports the language of the wrapped translation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

public class PartTranslationForEachScriptContributor extends PartForEachScriptContributor
{
	private TranslationHolder mTranslationHolder;
	
	
	protected PartTranslationForEachScriptContributor(AbstractPart part, Translation translation)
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
