package de.dorrevia.mtext.workbench.spell;

import de.dorrevia.mspell.DictionaryProvider;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerResult;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.texteditor.spelling.ISpellingEngine;
import org.eclipse.ui.texteditor.spelling.ISpellingProblemCollector;
import org.eclipse.ui.texteditor.spelling.SpellingContext;
import org.eclipse.ui.texteditor.spelling.SpellingProblem;

/**
 * This is an implementation of the <code>ISpellingEngine</code> interface
 * from Eclipse.
 * This implementation is able to check for differing spell dictionaries per file
 * by using the commands .HYP and .PAR (LANGUAGE= or SPELLCHECK=OFF).
 */
public class MSpellEngine implements ISpellingEngine {

    // Used for parsing the syntax of the MText documents.
    private final SyntaxHandler mSyntaxHandler = new SyntaxHandler();
    /**
     * The parser, the syntax handler and mLineLocale are rewritten for every line, so one instance
     * checks one line at a time.
     */
    private final MTextDocumentSyntaxParser mParser = new MTextDocumentSyntaxParser(mSyntaxHandler, 
        MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
    // The locale used for the current line (may be the description locale for .DSC lines)
    private Locale mLineLocale;
    private SpellcheckerEngine mEngine;
    
    /**
     * Returns the available spellcheck languages from the <code>DictionaryProvider</code>.
     */    
    public static Set<Locale> getAvailableLanguages() {
        DictionaryProvider dp = UI.getInstance().getSpellDictionaryProvider();
        try {
            return dp.getInstalledDictionaries();
        } catch (MSpellException e) {
            SpellcheckerPlugin.logError(MSpellEngine.class, "Could not list spellcheck languages.", e);
            return Collections.emptySet();
        }
    }

    @Override
    //
    // Checks all the given regions of the document, starting with the configured
    // spellcheck language.
    //
    public void check(IDocument document, IRegion[] regions, SpellingContext context, ISpellingProblemCollector collector, IProgressMonitor monitor) {
        Locale locale = SpellcheckerPlugin.getDefault().getSpellcheckLanguage();
        for (int i = 0; i < regions.length; i++) {
            // Each region starts again from the configured language. A bad location skips the
            // region silently; other exceptions are logged and the next region is still checked.
            try {
                checkRegion(document, regions[i], context, collector, locale, monitor);
            }
            catch(BadLocationException e) {
                // Ignored
            }
            catch(Exception e) {
                SpellcheckerPlugin.logError(MSpellEngine.class, "Exception in M/SPELL for " + locale, e);
            }
        }
    }
    
    //
    // Do the checks on a specific region of a document. This is always done on the full
    // lines, not only on the region passed in.
    //
    private void checkRegion(IDocument document, IRegion region, SpellingContext context, ISpellingProblemCollector collector, Locale locale, IProgressMonitor monitor) throws BadLocationException {
        // Prepare the line locales
        ArrayList<LocaleChange> locales = new ArrayList<LocaleChange>();
        int lineLength;
        int len = document.getLength();
        // This first pass scans the whole document, not just the region, because a language
        // command on any earlier line decides the locale of the region. Changes are collected in
        // ascending line order, and the single index in the second pass relies on that order.
        for(int ofs = 0; ofs < len; ofs += lineLength) {
            if (monitor != null && monitor.isCanceled()) {
                return;
            }
            int line = document.getLineOfOffset(ofs);
            lineLength = document.getLineLength(line);
            char c = document.getChar(ofs);
            if (c == '.') {
                try {
                    // With fewer than five characters left this throws, and the catch below skips
                    // the line.
                    String cmd = document.get(ofs, 5);
                    if (".HYP ".equals(cmd)) {
                        String lang = document.get(ofs+5, 3);
                        addLocaleChange(locales, line, lang);
                    }
                    else if (".PAR ".equals(cmd)) {
                        // Upper-cased so parameter names match in any case. SPELLCHECK=OFF wins
                        // over LANGUAGE= on the same line.
                        String lineStr = document.get(ofs, lineLength).toUpperCase();
                        if (lineStr.contains("SPELLCHECK=OFF")) {
                            addLocaleChange(locales, line, null);
                        }
                        else {
                            int paramIdx = lineStr.indexOf("LANGUAGE=");
                            if (paramIdx > -1 && paramIdx + 9 + 3 <= lineStr.length()) {
                                // "LANGUAGE=" is 9 characters long, so the three characters after
                                // it are taken as the language code, just as with the three after
                                // ".HYP ".
                                String lang = lineStr.substring(paramIdx + 9, paramIdx + 9 + 3);
                                addLocaleChange(locales, line, lang);
                            }
                        }
                    }
                }
                catch(BadLocationException e) {
                    // Line too short for a command, ignored.
                }
            }
            // A zero line length would not advance ofs, so the scan stops instead of looping.
            if (lineLength == 0) {
                break;
            }
        }
        
        int offset = region.getOffset();
        int end    = offset + region.getLength();
        LocaleChange nextLocale = locales.size() > 0 ? locales.get(0) : null;
        int localeIdx = 0;
        IRegion line;
        int lineNr;
        boolean sentenceStart;
        Locale dscLocale = SpellcheckerPlugin.getDefault().getDescriptionSpellcheckLanguage();
        while (offset < end) {
            if (monitor != null && monitor.isCanceled()) {
                return;
            }
            // Sentence start depends only on the previous line.
            sentenceStart = isSentenceStart(locale, document, offset);
            lineNr        = document.getLineOfOffset(offset);
            // A change applies from its own command line on. Several changes up to the current
            // line are applied in order, and the last one wins.
            while (nextLocale != null && nextLocale.getLine() <= lineNr) {
                locale = nextLocale.getLocale();
                nextLocale = locales.size() > ++localeIdx ? locales.get(localeIdx) : null;
            }
            line          = document.getLineInformation(lineNr);
            checkLine(locale, dscLocale, document, sentenceStart, line.getOffset(), 
                      line.getOffset() + line.getLength(), collector);
            // Next line, the line length includes the line delimiter
            int lineLen   = document.getLineLength(lineNr);
            int nextOffset = line.getOffset() + lineLen;
            // Safety change, against non-terminating loops
            if (nextOffset <= offset) {
                ++offset;
            }
            else {
                offset = nextOffset;
            }
        }
    }
    
    private void addLocaleChange(List<LocaleChange> locales, int line, String lang) {
        Locale loc;
        if (lang == null) {
            loc = Constants.NO_HYPHENATION_LOCALE;
        }
        else {
            loc = UserLanguage.getLanguageLocale(lang);
        }
        // A language code that UserLanguage does not resolve is dropped, so the previous locale
        // stays in effect. A null code becomes the no-hyphenation locale, which checkLine treats
        // as spellchecking off.
        if (loc != null) {
            locales.add(new LocaleChange(loc, line));
        }
    }
    
    //
    // Check wether the current checking start is at the sentence start.
    //
    boolean isSentenceStart(Locale locale, IDocument document, int lineOffset) {
        // A negative offset counts as a sentence start; an offset outside the document does not.
        if (lineOffset < 0) {
            return true;
        }
        int lineNr;
        try {
            lineNr = document.getLineOfOffset(lineOffset);
        } catch (BadLocationException e) {
            return false;
        }
        return isSentenceEnd(locale, document, lineNr);
    }
    
    //
    // Check if the previous line ends with special text, identifying a sentence end (this 
    // may include commands too, so those are processed first).
    //
    private boolean isSentenceEnd(Locale locale, IDocument document, int lineNr) {
        // The first line has no previous line and never counts as following a sentence end. An
        // empty previous line does.
        if (lineNr > 0) {
            String text;
            IRegion line;
            try {
                line = document.getLineInformation(lineNr - 1);
                text = document.get(line.getOffset(), line.getLength());
            } catch (BadLocationException e) {
                return false;
            }
            if (text.length() == 0) {
                return true;
            }
            if (text.startsWith(".")) {
                MTextCommand cmd = MTextCommand.getCommand(text);
                // Only these three command idents count as sentence boundaries.
                switch(cmd.getIdent()) {
                    case 99:
                    case 102:
                    case 120:
                        return true;
                    default:
                        // All other commands are no sentence boundaries.
                        return false;
                }
            }
            else {
                switch(text.charAt(text.length() - 1)) {
                    case '?':
                    case '!':
                        return true;
                    case '.':
                        // The word given to the abbreviation check is the text after the last word
                        // separator, including the period. Without any separator it is the whole text.
                        String word = text;
                        for (int i = text.length() - 2; i >= 0; --i) {
                            if (Constants.isWordSeparator(text.charAt(i))) {
                                word = text.substring(i+1);
                                break;
                            }
                        }
                        return !getEngine().isAbbreviation(locale, word);
                    default:
                        break;
                }
            }
        }
        return false;
    }
    
    //
    // Get the spell engine from the UI, created on first use.
    //
    private SpellcheckerEngine getEngine() {
        // Created on first use and kept for the life of this engine.
        if (mEngine == null) {
            mEngine = UI.getInstance().createSpellcheckerEngine();
        }
        return mEngine;
    }
    
    //
    // Check if the current word seems to be a word and not some code
    // (too short, comment, variable or containing digits).
    //
    boolean isWord(CharSequence word) {
        // Single characters, text starting with '#' or '*', and anything containing a digit are
        // treated as code, not words.
        if (word.length() < 2) {
            return false;
        }
        switch(word.charAt(0)) {
            case '#':
            case '*':
                return false;
            default:
                for (int i = 0; i < word.length(); ++i) {
                    char c = word.charAt(i);
                    if (Character.isDigit(c)) {
                        return false;
                    }
                }
                return true;
        }
    }
    
    //
    // This is basically Constants.isAlwaysWordSeparator, but includes dollar and 
    // asterisk too, as we don't want to check a variable name as a word.
    //
    boolean isWordSeparator(char c) {
        if (     Constants.isAlwaysWordSeparator(c)
              || c == '*'
              || c == '$' ) {
            return true;
        }
        return false;
    }
    
    //
    // The dictionary the current line is checked against.
    //
    Locale getLineLocale() {
        return mLineLocale;
    }
    
    //
    // Get the start offset for spellchecking depending on the special command
    // the current line starts with, or -1 if the line is not to be checked.
    //
    int getLineStartOffset(IDocument document, int offset, 
                           int length, Locale textLocale, 
                           Locale dscLocale) throws BadLocationException {
        
        // Start with the default locale
        mLineLocale = textLocale;
        
        // mLineLocale has already been reset to textLocale before any early return, and checkLine
        // reads it afterwards, so this must run before each line's words are checked. Lines
        // shorter than two characters are skipped.
        if (length < 2) {
            return -1;
        }
        
        
        // Comments are skipped, commands are checked for text parts, normal text
        // starts at the line start
        char c = document.getChar(offset);
        switch (c) {
            case '#':
                return -1;
            case '.':
                String line = document.get(offset, length);
                MTextCommand cmd = MTextCommand.getCommand(line);
                switch (cmd.getIdent()) {
                    // Unrecognized commands fall through and the line is checked as plain text
                    // from its start.
                    case -1:
                        break;
                    case 23:
                        if (dscLocale == null) {
                            return -1;
                        }
                        // The handler is reset before every parse so the command type of a
                        // previous line cannot carry over. A parse error is ignored and whatever
                        // the handler recorded is used.
                        mSyntaxHandler.reset();
                        try {
                            mParser.parseCommand(cmd, line);
                        } catch (MTextFormatException e) {
                            // Command may be invalid, but parsing must not hindered.
                        }
                        switch (mSyntaxHandler.getCommandType()) {
                            case NORMAL:
                                // Skips the prefix length the handler recorded: 9 for ".DSC TEXT",
                                // 5 for ".DSC ".
                                offset += mSyntaxHandler.getTextIndex();
                                break;
                            case DESCRIPTION:
                                offset += mSyntaxHandler.getTextIndex();
                                // Descriptions are checked with the description language,
                                // unless it is to be taken from the model
                                if (!"??".equals(dscLocale.getLanguage())) {
                                    mLineLocale = dscLocale;
                                }
                                break;
                            default:
                                return -1;
                        }
                        break;
                    case 94:
                    case 100:
                        // Checking starts after the first five characters of the line.
                        offset += 5;
                        break;
                    case 39:
                        if (line.startsWith(".GRF .TXL")) {
                            // Skips the 9-character ".GRF .TXL" prefix plus one more character.
                            offset += 10;
                            break;
                        }
                        else {
                            return -1;
                        }
                    default:
                        return -1;
                }
                break;
        }
        return offset;
    }
    
    //
    // Check the text of a line, starting at offset and ending at end. This is converted to words and 
    // getLineStartOffset is used to get any stripped start positions, f.e. after commands 
    // like .DSC or comments.
    //
    private void checkLine(Locale textLocale, Locale dscLocale, IDocument document, boolean sentenceStart, int offset, int end, ISpellingProblemCollector collector) throws BadLocationException {
        // A null locale or the no-hyphenation locale means spellchecking is off for this line.
        if (     textLocale == null
              || textLocale == Constants.NO_HYPHENATION_LOCALE ) {
            return;
        }
        offset = getLineStartOffset(document, offset, end - offset, textLocale, dscLocale);
        if (offset < 0) {
            return;
        }
        
        // Check words
        StringBuilder word = new StringBuilder();
        char c;
        int from = offset;
        for (int i = offset; i < end; ++i) {
            // Cache the character
            c = document.getChar(i);
            if (isWordSeparator(c)) {
                String wordString = word.toString();
                checkWord(mLineLocale, wordString, sentenceStart, from, word.length(), collector);
                // Check sentence end
                sentenceStart = isAtSentenceEnd(mLineLocale, sentenceStart, wordString.endsWith(".") ? '.' : c, wordString);
                word.setLength(0);
                // skipChars returns the last consumed position, and the loop's increment moves
                // past it.
                i = skipChars(document, end, c, i);
            }
            else {
                if (word.length() == 0) {
                    // from is the document offset of the word's first character and becomes the
                    // problem position.
                    from = i;
                }
                word.append(c);
            }
        }
        // Line may also end with the word, most of the times with a space, but the
        // checkWord ensures, that noWords are ignored, so no real problem here.
        checkWord(mLineLocale, word.toString(), sentenceStart, from, word.length(), collector);
    }
    
    //
    // Skips a variable or data provider name starting at the current position
    // ('*' or '$'). Returns the position of the last skipped character.
    //
    int skipChars(IDocument document, int end, char c, int pos) throws BadLocationException {
        // The variable name is replaced by the variable value at runtime, so it
        // must not be checked.
        if (c == '*') {
            String text = document.get(pos, end - pos);
            try {
                StringBuilder varName = new StringBuilder();
                int skip = EditSet.resolveVariableName(text, 0, varName, null);
                // The helper returns how many characters the name spans. One less is added because
                // the caller's loop increments past the returned position, e.g. skip 5 at pos 10
                // returns 14 and scanning resumes at 15. A skip of 0 or 1, or an invalid name,
                // leaves only the separator skipped.
                if (skip > 1) {
                    pos += skip - 1;// need to reset position by iterator +1
                }
            } catch (InvalidVariableNameException e) {
                // Nothing to do here
            }
        }
        // The same applies to data provider names.
        else if (c == '$') {
            String text = document.get(pos, end - pos);
            try {
                StringBuilder varName = new StringBuilder();
                int skip = EditSet.resolveDataProviderName(text, 0, varName);
                if (skip > 1) {
                    pos += skip - 1;
                }
            } catch (InvalidVariableNameException e) {
                // Nothing to do here
            }
        }
        return pos;        
    }
    
    //
    // Is at the end of a sentence. This does the final check to see, wether we had
    // a valid sentence end, by checking for abbreviations.
    //
    boolean isAtSentenceEnd(Locale locale, boolean sentenceStart, char c, String word) {
        switch(c) {
            case '?':
            case '!':
                return true;
            case '.':
                // A period ends a sentence, unless the word is an abbreviation.
                return !getEngine().isAbbreviation(locale, word);
            case ' ':
                if (word.length() > 0) {
                    // A word followed by a space ends no sentence
                    return false;
                }
                // Additional spaces without a word keep the current state.
                return sentenceStart; 
            default:
                return false;
        }        
    }
    
    //
    // Will split a word, if it contains an inner word separator, and check the parts.
    // We need to check words like "Webseite.Art" as the user may have missed a space.
    //
    private boolean checkSplitWord(Locale locale, String word, boolean sentenceStart, int from, int length, ISpellingProblemCollector collector) {
        for (int i = word.length() - 1; i > 0; --i) {
            char c = word.charAt(i);
            if (Constants.isWordSeparator(c)) {
                // Separator at the word end: only check the word without it
                if (i == word.length() - 1) {
                    checkWord(locale, word.substring(0, i), sentenceStart, from, length - 1, collector);
                    return true;
                }
                // Only the last separator is split on, scanning right to left, and index 0 is
                // never a split point. For "Webseite.Art" with length 12, the left part covers 8
                // characters at from and the right part 3 characters at from + 9.
                boolean correct = checkWord(locale, word.substring(0, i), sentenceStart, from, length - word.length() + i, collector);
                String right = word.substring(i+1);
                if (     c != '*' // No checking of variable names
                      && isWord(right) ) {
                    // Check if it's a sentence ending
                    if (Constants.isSentenceSeparator(right.charAt(right.length() - 1))) {
                        // If the first part was no correct word, a following one here may begin a new sentence.
                        sentenceStart = !correct;
                    }
                    checkWord(locale, right, sentenceStart, from + i+1, length - i-1, collector);
                }
                return true;
            }
         }        
        return false;
    }
        
    //
    // Do the final check for a single word and report a problem if it is misspelled.
    // Returns true if the word is correct (or too long to be checked).
    //
    private boolean checkWord(Locale locale, String word, boolean sentenceStart, int from, int length, ISpellingProblemCollector collector) {
        // Words over 256 characters are never passed to the engine and count as correct.
        if (word.length() > 256) {
           return true; 
        }
        // Engine access is serialized across all instances by locking the class object.
        synchronized (MSpellEngine.class) {
            SpellcheckerResult res = getEngine().checkWord(locale, word, sentenceStart, false);
            if (SpellcheckerResult.CORRECT.equals(res)) {
                return true;
            }
            else if (SpellcheckerResult.WRONG_CASE.equals(res)) {
                // Wrong case is marked on the first character only and counts as correct for the
                // caller. The proposals still replace the whole word.
                collector.accept(new MSpellSpellingProblem(locale, word, sentenceStart, from, 1, res));
                return true;
            }
            else if (     !checkSplitWord(locale, word, sentenceStart, from, length, collector) 
                       && isWord(word) ) {
                collector.accept(new MSpellSpellingProblem(locale, word, sentenceStart, from, length, res));
                return false;
            }
            else {
                return false;
            }    
        }
    }
        
    /**
     * Records from parser callbacks whether a command line is checked and where its text starts.
     * reset() must be called before each parse.
     */
    private static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler {
        
        enum CommandType {
            DO_NOT_CHECK,
            NORMAL,
            DESCRIPTION
        }
        
        private CommandType mCommandType;
        private int mTextIndex;
        
        void reset() {
            mCommandType = CommandType.DO_NOT_CHECK;
            mTextIndex = 0;
        }
        
        CommandType getCommandType() {
            return mCommandType;
        }
        
        int getTextIndex() {
            return mTextIndex;
        }
        
        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            // Variables stay unresolved, so the recorded text index counts positions in the line
            // as written.
            return line;
        }
        
        @Override
        public void handleDescription(String description) throws MTextFormatException {
            // Descriptions starting with "TEXT " are not marked DESCRIPTION here.
            if (!description.startsWith("TEXT ")) {
                mCommandType = CommandType.DESCRIPTION;
                mTextIndex = ".DSC ".length();
            }
        }
        
        @Override
        public void handleDscKey(String key) throws MTextFormatException {
            mCommandType = CommandType.NORMAL;
            mTextIndex = ".DSC TEXT".length();
        }

        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            // No concrete action on default
            return null;
        }
        
    }
    
    //
    // Problem to be reported on misspelling.
    //
    private class MSpellSpellingProblem extends SpellingProblem {
        
        private final int mOffset;
        private final int mLength;
        private final String mWord;
        private final Locale mLocale;
        private final boolean mSentenceStart;
        private final SpellcheckerResult mProblem;
        
        public MSpellSpellingProblem(Locale locale, String word, boolean sentenceStart, int offset, int length, SpellcheckerResult problem) {
            mLocale        = locale;
            mWord          = word;
            mOffset        = offset;
            mLength        = length;
            mSentenceStart = sentenceStart;
            mProblem       = problem;
        }

        @Override
        public int getLength() {
            return mLength;
        }

        @Override
        public String getMessage() {
            return Messages.format("MSpellEngine.SPELLING_PROBLEM_DESCRIPTION", mWord);
        }

        @Override
        public int getOffset() {
            return mOffset;
        }

        @Override
        public ICompletionProposal[] getProposals() {
            ArrayList<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
            // This uses the enclosing engine, which is why the class is not static.
            List<String> suggestions = getEngine().getSuggestions(mLocale, mWord, mSentenceStart, mProblem);
            for (String suggestion : suggestions) {
                // Replaces the full word length at mOffset, even where the problem marks only the
                // first character.
                CompletionProposal proposal = new CompletionProposal(suggestion, mOffset, mWord.length(), suggestion.length());
                // Suggestions differing only in case are put in first position.
                if (mWord.equalsIgnoreCase(suggestion)) {
                    // Case-only matches go to the front; when there are several, they end up in
                    // reverse order among themselves.
                    result.add(0, proposal);
                }
                else {
                    result.add(proposal);
                }
            }
            return result.toArray(new ICompletionProposal[result.size()]);
        }
        
    }
    
    // A locale change starting at the given line
    private static class LocaleChange {
        
        /**
         * Never null, since addLocaleChange drops unresolved codes.
         */
        private final Locale mLocale;
        private final int    mLine;
        
        public LocaleChange(Locale locale, int line) {
            mLocale = locale;
            mLine = line;
        }
        
        public Locale getLocale() {
            return mLocale;
        }
        
        public int getLine() {
            return mLine;
        }
        
    }
    
}
