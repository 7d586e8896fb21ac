/*
 * Answers spelling, suggestion, abbreviation and blacklist queries by handing them to one MSpell
 * object per locale, after cheap local filters for URIs, very short words, numbers and words the
 * user chose to ignore. getSpellForLanguage finds each MSpell and caches it: first the last-used
 * locale, then mSpellMap, and last the UI. Every call into an MSpell, except the blacklist calls,
 * is synchronized on that MSpell object, and only after the engine's own lock has been released.
 * Engine errors are logged, and the caller gets a lenient answer: CORRECT, an empty list or false,
 * or true for isBlackListEmpty. Ignored words and listeners live in a static Events object, so
 * every engine instance shares them.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.MSpellResult;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerEngineListener;
import de.dorrevia.mtext.editor.model.SpellcheckerResult;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MSpellSpellcheckerEngine implements SpellcheckerEngine {
    
    // Keys: Locale objects, values: MSpell objects
    private final HashMap mSpellMap = new HashMap();
    
    /**
     * The last locale looked up and its MSpell, or null. Both are read and written only inside
     * getSpellForLanguage under the lock on this.
     */
    private MSpell mCurrentSpell;
    private Locale mCurrentLocale;
    
    private final UI mUI;
    /**
     * Fixed at construction: languages that the UI reports later do not change it.
     */
    private final boolean mInitialized;

    /**
     * Static, so a word ignored through one engine instance counts as ignored in every instance,
     * and listeners from all instances get the same notifications.
     */
    private static final Events EVENTS = new Events();
    
    // No suggestions are requested from M/SPELL for words longer than this.
    private static final int MAX_SPELL_WORD_LENGTH = 55; 
    
    public MSpellSpellcheckerEngine(UI ui) {
       
        mUI = ui;
        mInitialized = getInstalledLanguages().length > 0;
    }
    
    @Override
    public boolean isInitialized() {
        return mInitialized;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public List getSuggestions(Locale language, String word,
                boolean sentenceStart, 
                SpellcheckerResult checkResult) {
     
        // Early exits return this new mutable list, while the two failure paths below return the
        // immutable Collections.EMPTY_LIST.
        ArrayList result = new ArrayList();
        if ( language == null ) {
            return result;
        }
    
        // See comment at MAX_SPELL_WORD_LENGTH
        if ( word.length()>MAX_SPELL_WORD_LENGTH ) {
            return result;
        }
        
        MSpell spell = getSpellForLanguage(language);
        if ( spell == null ) {
            return result;
        }
        
        // Calls on one MSpell are serialized, while different locales can be used at the same
        // time.
        synchronized( spell ) {
            try {
                return spell.getSuggestions(word, sentenceStart);
            } catch (MSpellException e) {
                Debug.warnException("Failed to get suggestions from M/SPELL for '"
                        + word + "', locale=" + language + ", sentenceStart=" + sentenceStart, e);
                return Collections.EMPTY_LIST;
            } catch (RuntimeException ex) {
                Debug.reportException("A RuntimeException has been reported when reading suggestions from M/SPELL for '"
                        + word + "', locale=" + language
                        + ", sentenceStart=" + sentenceStart, ex, 3);
                return Collections.EMPTY_LIST;
            }
        }
    }

    @Override
    public SpellcheckerResult checkWord(Locale language, String word,
                boolean sentenceStart, boolean uri) {
        
        // Cheap checks come before any engine lookup, and every failure ends in CORRECT, so an
        // engine error never marks a word as wrong.
        try {
            if ( uri ) {
                return SpellcheckerResult.CORRECT;
            }
            
            int length = word.length();
            if ( length<2 ) {
                return SpellcheckerResult.CORRECT;
            }
            
            // Numbers cannot be misspelled, so don't let M/SPELL check them
            char c = word.charAt(0);
            if ( c=='-' || c=='+' ) {
                c = word.charAt(1);
            }
            if ( c>='0' && c<='9' ) {
                return SpellcheckerResult.CORRECT;
            }
            
            // Check First if word is ignored
            if (EVENTS.isLocalyIgnored(language, word)) {
                return SpellcheckerResult.CORRECT;
            }                
            
            MSpell spell = getSpellForLanguage(language);
            
            if ( spell == null ) {
                return SpellcheckerResult.CORRECT;
            }
            
            MSpellResult res;
            synchronized( spell ) {
                res = spell.checkWord(word, sentenceStart);
            }
            
            switch (res) {
                case NOT_FOUND:
                    return SpellcheckerResult.NOT_FOUND;
                case CORRECT:
                    return SpellcheckerResult.CORRECT;
                case WRONG_CASE:
                    return SpellcheckerResult.WRONG_CASE;
                // Any MSpellResult other than these three is treated as CORRECT.
                default:
                    break;
            }

            return SpellcheckerResult.CORRECT;
            
        } catch (MSpellException e) {
            Debug.reportException("Error in spellchecker engine " + word, e);
            return SpellcheckerResult.CORRECT;
        } catch (RuntimeException ex) {
            Debug.reportException("A RuntimeException has been reported when spellchecking the word '"
                    + word + "', locale=" + language
                    + ", sentenceStart=" + sentenceStart
                    + ", uri=" + uri, ex, 3);
            return SpellcheckerResult.CORRECT;
        }
            
    }

    @Override
    public Locale[] getInstalledLanguages() {
        
        return mUI.getSpellLanguages();
      
    }
    
    /**
     * This is an internally used method that returns the M/SPELL object for
     * a specified language.
     * @param language The language to get the M/SPELL object for
     * @return The M/SPELL object for the specified language or null if no
     * M/SPELL object for that language can be found
     */
    private MSpell getSpellForLanguage(Locale language) {
        
        synchronized (this) {
            if (!language.equals(mCurrentLocale)) {
                mCurrentLocale = language;
                mCurrentSpell = (MSpell) mSpellMap.get(language);
                if ( mCurrentSpell==null ) {
                    MSpell spell = mUI.getMSpell(language);
                    if ( spell!=null ) {
                        mCurrentSpell = spell;
                        // addLanguage takes the lock on this again, which works because the lock
                        // is reentrant and already held.
                        addLanguage(language, spell);
                    }
                }
            }
            return mCurrentSpell;
        }            
      
    }
    
    private void addLanguage(Locale locale, MSpell mspell) {
        
        synchronized (this) {
            mSpellMap.put(locale, mspell);
        }
        
    }

    @Override
    public boolean isAbbreviation(Locale language, String word) {
        if( word.length()==0 ) {
            return false;
        }
        // A single character followed by a point counts as an abbreviation
        if( word.charAt(word.length()-1)=='.' && word.length()==2 ) {
            return true;
        }        
        MSpell spell = getSpellForLanguage(language);
        if ( spell == null ) {
            return false;
        }
        
        synchronized(spell) {

            try {
                
                if( spell.isAbbreviation(word) ) {
                    return true;
                }
                
                // An upper-case first letter is passed as sentenceStart. Any result except
                // NOT_FOUND, WRONG_CASE included, counts as an abbreviation.
                boolean startUpperCase = Character.isUpperCase(word.charAt(0));
                MSpellResult result = spell.checkWord(word, startUpperCase);

                if ( MSpellResult.NOT_FOUND.equals(result) ) {
                    return false;
                }
                
                return true;
            }
            catch( MSpellException ex ) {
                Debug.reportException("Error in spellchecker engine " + word, ex);
                return false;
            }
            catch( RuntimeException ex ) {
                Debug.reportException("A RuntimeException has been reported when checking abbreviation of '"
                        + word + "', locale=" + language, ex, 3);
                return false;
            }
        }
        
    }

    @Override
    public void addLocalyIgnored(Locale language, String word) {
        EVENTS.addLocalyIgnored(language, word);
    }

    @Override
    public boolean isLocalyIgnored(Locale language, String word) {
        return EVENTS.isLocalyIgnored(language, word);
    }
    
    @Override
    public void addSpellcheckerEngineListener(SpellcheckerEngineListener listener) {
        EVENTS.addListener(listener);
    }

    @Override
    public void removeSpellcheckerEngineListener(SpellcheckerEngineListener listener) {
        EVENTS.removeListener(listener);
    }
    
    @Override
    public boolean isBlackListEmpty(Locale language) {
        MSpell spell = getSpellForLanguage(language);
        try {
            // A language without an MSpell is reported as having an empty blacklist, and so is an
            // engine error.
            return spell==null ? true : spell.isBlacklistEmpty();
        } catch (MSpellException e) {
            Debug.reportException("Error in spellchecker engine in isBlackListEmpty()", e);
            return true;
        }

    }

    @Override
    public List<MSpellBlacklistResult> checkForBlacklistedWords(Locale language, String paragraph,
            boolean endOfParagraphOnly) {
        MSpell spell = getSpellForLanguage(language);
        try {
            // With no MSpell for the language, an empty immutable list is returned and nothing is
            // flagged.
            return spell==null ? Collections.<MSpellBlacklistResult>emptyList() : spell.checkForBlacklistedWords(paragraph, endOfParagraphOnly);
        } catch (MSpellException e) {
            Debug.reportException("Error in spellchecker engine in isBlackListEmpty()", e);
            return Collections.<MSpellBlacklistResult>emptyList();
        }
    }

    /**
     * Holds the ignored-word set and the listener list, guarded by the lock on the Events
     * instance.
     */
    private static class Events {
        
        private final Set<String> mLocalyIgnored = new HashSet<>();
        
        @SuppressWarnings("synthetic-access")
        private final List<SpellcheckerEngineListener> mListeners = new ArrayList<>();
        
        @SuppressWarnings("synthetic-access")
        void addLocalyIgnored(Locale language, String word) {
            SpellcheckerEngineListener[] listeners;
            synchronized (this) {
                // Stored lower-cased with the default locale. The language argument is not kept,
                // so a word ignored for one language is ignored for all of them.
                mLocalyIgnored.add(word.toLowerCase());
                // The listeners are copied while the lock is held and notified after it is
                // released, so a callback can use Events again without blocking, and a listener
                // added meanwhile is not called this time.
                listeners =  mListeners.toArray(new SpellcheckerEngineListener[mListeners.size()]);
            }
            fireExceptionListUpdated(listeners);
        }

        @SuppressWarnings("synthetic-access")
        private void fireExceptionListUpdated(SpellcheckerEngineListener[] listeners) {
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].exceptionListUpdated();
            }
        }

        @SuppressWarnings("synthetic-access")
        private void addListener(SpellcheckerEngineListener listener) {
            // Null is dropped, but duplicates are not, so a listener added twice is notified
            // twice. removeListener removes one occurrence per call.
            if (listener != null) {
                synchronized (this) {
                    mListeners.add(listener);
                }
            }
        }

        @SuppressWarnings("synthetic-access")
        private void removeListener(SpellcheckerEngineListener listener) {
            synchronized (this) {
                mListeners.remove(listener);
            }
        }
        
        private boolean isLocalyIgnored(Locale language, String word) {
            synchronized (this) {
                return mLocalyIgnored.contains(word.toLowerCase());
            }
        }

    }
}
