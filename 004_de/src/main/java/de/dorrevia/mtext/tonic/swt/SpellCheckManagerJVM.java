/*
 * Spell-check manager that computes correction suggestions off the calling thread and loads
 * dictionaries on the SWT display thread. loadCorrections hands the words to a fresh single-thread
 * executor that runs suggestCorrections. The dictionary loader posts loadDictionary to the display
 * asynchronously.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.spellcheck.DictionaryProvider;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckRequestKey;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellChecker;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckerController;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;

public class SpellCheckManagerJVM extends SpellCheckManager
{
    public SpellCheckManagerJVM(final SpellChecker spellChecker, final DictionaryProvider dictionaryProvider, final FontMetricsManager fontManager, final PartInstanceProvider partInstanceProvider)
    {
        super(spellChecker, dictionaryProvider, fontManager, partInstanceProvider);
    }

    @Override
    protected void loadCorrections(final Collection<SpellCheckRequestKey> words)
    {
        // Nothing is scheduled for an empty collection.
        if (!words.isEmpty())
        {
            // A new executor is created for each batch. Calling shutdown right after submitting
            // lets the queued task finish while the worker thread ends afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    suggestCorrections(words);
                }
            });
            executor.shutdown();
        }
    }

    @Override
    protected void suggestCorrections(final Collection<SpellCheckRequestKey> words)
    {
        // Delegates to the superclass; when called from loadCorrections, this runs on the executor
        // thread.
        super.suggestCorrections(words);
    }

    @Override
    protected SpellCheckerController.SuggestCorrectionsDictionaryLoader getSuggestCorrectionsDictionaryLoader()
    {
        // Returns immediately; loadDictionary runs later on the display thread.
        return language -> Display.getDefault().asyncExec(() -> loadDictionary(language));
    }
}
