/*
 * Carries translated label texts along when dialog fields are copied from a source document into a
 * target. Callers first call addKeyToRemap for each copied element, which has the model designer
 * plugin record pairs of original and updated keys. remapKeys then reads the source translation of
 * each locale the target also has and writes the values under the updated keys into the target's
 * file. The target's translation list is read once, in the constructor, so files created
 * afterwards are not included.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.CommonPlugin.TranslationFileInfo;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin.RemappedKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class DropModelWithTranslationsHelper
{
	private List<TranslationFileInfo> mTargetTranslations;
	private List<ModelDesignerPlugin.RemappedKey> mRemappedKeys;
	private IFile mTargetFile;
	private IFile mSourceFile;
	
	public DropModelWithTranslationsHelper(IFile sourceFile, IFile targetFile)
	{
		mTargetFile = targetFile;
		mSourceFile = sourceFile;
		try {
			mTargetTranslations = getAvailableTranslations(targetFile);
		}
		catch (CoreException e) {
			// A failure to list the target translations is treated as having none; addKeyToRemap
			// then passes false, and remapKeys has no locale to write.
			mTargetTranslations = Collections.emptyList();
		}
		mRemappedKeys = new ArrayList<ModelDesignerPlugin.RemappedKey>();
	}
	
	public void addKeyToRemap( IRootSyntaxElement root, ISyntaxElement element)
	{
		ModelDesignerPlugin.getDefault().remapTranslatedKey(
				root, element, !mTargetTranslations.isEmpty(), mRemappedKeys );
	}
	
	public void remapKeys() throws CoreException, IOException
	{
		// Returns without reading anything when no key was recorded or either file is unknown.
		if ( mRemappedKeys.isEmpty() || mSourceFile == null || mTargetFile == null )
			return;
		
		List<TranslationFileInfo> sourceTranslations = getAvailableTranslations(mSourceFile);
		TranslationFileInfo translation;
		Iterator<RemappedKey> remappedKeys;
		
		// Locales that only the source has are ignored. For example, with target de and en but
		// source de only, only the de file is written.
		for ( Iterator<TranslationFileInfo> iter = mTargetTranslations.iterator(); iter.hasNext();) {
			translation = iter.next();
			TranslationFileInfo source = findTranslation(sourceTranslations, translation.getLocaleName());
			if ( source != null ) {
				ResourceBundle bundle = CommonPlugin.getInstance().readResourceBundle(source.getFile(), Locale.getDefault());
				HashMap<String,String> values = new HashMap<>();
				for ( remappedKeys = mRemappedKeys.iterator(); remappedKeys.hasNext(); ) {
					RemappedKey key = remappedKeys.next();
					// An original key absent from the source translation is skipped, because
					// ResourceBundle.getString would throw the unchecked MissingResourceException.
					if ( !bundle.containsKey(key.getOriginal()) )
						continue;
					String value = bundle.getString(key.getOriginal());
					values.put(key.getUpdated(), value);
				}
				// All values found for one locale are written in a single call, which is made even
				// when no key was found and the map is empty.
				CommonPlugin.getInstance().updateTranslationFile( 
					new NullProgressMonitor(), translation.getFile(), values );
			}
		}
	}

	private List<TranslationFileInfo> getAvailableTranslations(IFile file) throws CoreException
	{
		return CommonPlugin.getInstance().getAvailableTranslations(file, ".mtxm"); //$NON-NLS-1$
	}
	
	/**
	 * Returns the first entry whose locale name equals the given name, or null when there is none.
	 */
	private TranslationFileInfo findTranslation(List<TranslationFileInfo> list, String language)
	{
		Iterator<TranslationFileInfo> iter = list.iterator();
		TranslationFileInfo info;
		while ( iter.hasNext() ) {
			info = iter.next();
			if ( language.equals(info.getLocaleName()))
				return info;
		}
		return null;
	}
}
