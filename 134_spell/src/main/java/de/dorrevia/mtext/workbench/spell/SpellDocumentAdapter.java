/*
 * Presents a JFace document to the spell checker as a sequence of words, and applies replacements
 * and annotation changes back to the editor. The private scanner findNextWord walks characters,
 * asks MSpellEngine where the checkable part of each line begins, and tracks whether the next word
 * starts a sentence. It also trims abbreviations with split. getNextWord runs it forward to the
 * document end, and getPreviousWord runs it in backward mode over one line at a time.
 * updateSpelling and removeSpellingError act on the editor's reconciler and annotation model, not
 * on the text.
 */
package de.dorrevia.mtext.workbench.spell;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.Word;
import de.dorrevia.mtext.editor.ui.dialog.ISpellDocument;

import java.util.Iterator;
import java.util.Locale;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.spelling.SpellingAnnotation;
import org.eclipse.ui.texteditor.spelling.SpellingProblem;

public
class    SpellDocumentAdapter
extends  Object
implements ISpellDocument
{
   private final IReconciler        mReconciler;
   private final IDocument          mDocument;
   private final ITextEditor        mEditor;
   /**
    * Each adapter creates its own engine, and findNextWord reads the line locale from it when
    * building each Word.
    */
   private final MSpellEngine       mEngine        =  new MSpellEngine();


   public
   SpellDocumentAdapter(IReconciler reconciler,
                        IDocument   document,
                        ITextEditor editor)
   {
      mDocument         =  document;
      mReconciler       =  reconciler;
      mEditor           =  editor;
   }


   public boolean
   isSigned()
   {
      return false;
   }

   public boolean
   isProtected()
   {
      return false;
   }

   public boolean
   isDeletionAllowed(int from, int to)
   {
      return true;
   }

   public int
   replaceWord(int pos, int delCount, String word, boolean noEnd)
   {
      try
      {
         // replaceWord returns the change in document length: replacing 5 characters with "ab"
         // gives -3; an invalid range leaves the text unchanged and returns 0.
         mDocument.replace(pos, delCount, word);
      }
      catch (BadLocationException exc)
      {
         return 0;
      }
      return word.length() - delCount;
   }

   public int
   getLength()
   {
      return mDocument.getLength();
   }

   public Word
   getNextWord(int checkFrom, SpellcheckerEngine spell)
   {
      return findNextWord(checkFrom, spell, false, getLength());
   }

   public Paragraph.SpellingError
   getSpellingErrorAt(int pos)
   {
      return null;
   }

   public String
   getAsText(int from, int to)
   {
      return null;
   }

   /**
    * Collects non-separator characters into word until a separator is hit, then reports that word
    * if it began at or after checkFrom and the engine accepts it. In backward mode the reported
    * start is moved back over the separators before the word; otherwise the reported end is moved
    * past the separators after it. If nothing qualifies before len, or a bad offset is met, an
    * empty Word at the document length is returned.
    */
   private Word
   findNextWord(int checkFrom, SpellcheckerEngine spell, boolean bwd, int len)
   {
      StringBuilder word            =  new StringBuilder();
      int           start           =  checkFrom;
      int           lastWordStart   =  start;
      try
      {
         boolean     isSentenceStart   =  false;
         boolean     mayBeLineStart    =  true;
         int         lineEnd           =  0;
         while (start < len)
         {
            // Only on the first character and after each newline: the engine gives the offset
            // where checking may begin in this line, or a negative value when the whole line is
            // skipped.
            if (mayBeLineStart)
            {
               IRegion  line        =  mDocument.getLineInformationOfOffset(start);
               int      lineStart   =  mEngine.getLineStartOffset(mDocument, line.getOffset(), line.getLength(),
                                                                  getLocale(),
                                                                  SpellcheckerPlugin.getDefault().getDescriptionSpellcheckLanguage());
               lineEnd     =  line.getOffset() + line.getLength();
               if (lineStart < 0)
               {
                  // Jumps to the line end, so scanning continues with the newline and the next
                  // line.
                  lastWordStart  =  start = line.getOffset() + line.getLength();
               }
               else if (lineStart >= start)
               {
                  lastWordStart  =  start = lineStart;
                  isSentenceStart   =  mEngine.isSentenceStart(mEngine.getLineLocale(),
                                                               mDocument, line.getOffset() - 1);
               }
               else
               {
                  // The scan starts partway into checkable text, so the sentence state is found by
                  // looking back at what came before start.
                  isSentenceStart   =  checkSentenceStart(spell, len, start, line, lineStart);
               }
               mayBeLineStart =  false;
            }
            char  c  =  mDocument.getChar(start);
            if (mEngine.isWordSeparator(c))
            {
               int      lws   =  lastWordStart;
               int      end;
               if (bwd)
               {
                  // backwards: the word start moves back over preceding separators
                  end   =  start;
                  lws--;
                  while ((lws > 0)
                  &&     mEngine.isWordSeparator(mDocument.getChar(lws)))
                  {
                     lws--;
                  }
               }
               else
               {
                  end   =  start + 1;
                  while ((end < len)
                  &&     mEngine.isWordSeparator(mDocument.getChar(end)))
                  {
                     end   =  end + 1;
                  }
               }

               if (lastWordStart >= checkFrom)
               {
                  String   usedWord =  split(spell, word);
                  // split may cut the word back to a shorter abbreviation prefix; in backward mode
                  // a 6-character word cut to 4 pulls end back by 2.
                  int diff = word.length() - usedWord.length();
                  if (diff > 0)
                  {
                     if (bwd)
                     {
                        end   -= diff;
                     }
                     start -= diff - 1;
                  }

                  if (mEngine.isWord(usedWord))
                  {
                     return new Word(lws, end, usedWord, usedWord.length(),
                                     isSentenceStart, mEngine.getLineLocale());
                  }
               }

               String   wordStr  =  word.toString();
               // The sentence state for the following word depends on how this one ended, where a
               // word ending in '.' counts as ending with '.'.
               isSentenceStart   =  mEngine.isAtSentenceEnd(mEngine.getLineLocale(), isSentenceStart,
                                                             ((wordStr.endsWith(".")) ? '.' : c), wordStr);
               word.setLength(0);
               // The engine may move start further through this line before the increment below.
               start    =  mEngine.skipChars(mDocument, lineEnd, c, start);
            }
            else
            {
               if (word.length() == 0)
               {
                  lastWordStart  =  start;
               }
               word.append(c);
            }
            start =  start + 1;
            // A newline means the next character may start a line, so the line-start lookup runs
            // again.
            mayBeLineStart =  (c == '\n');
         }

         // The text ran out without a closing separator, so the last collected word is reported;
         // in forward mode its end is the document length.
         if (lastWordStart >= checkFrom)
         {
            int         end         =  mDocument.getLength();
            String      usedWord    =  split(spell, word);
            if (mEngine.isWord(usedWord))
            {
               if (bwd)
               {
                  end   =  start;
                  lastWordStart--;
                  while ((lastWordStart > 0)
                  &&     mEngine.isWordSeparator(mDocument.getChar(lastWordStart)))
                  {
                     lastWordStart--;
                  }
               }
               return new Word(lastWordStart, end, usedWord, usedWord.length(),
                               isSentenceStart, mEngine.getLineLocale());
            }
         }
      }
      catch (BadLocationException exc)
      {
      }
      return new Word(mDocument.getLength(), mDocument.getLength(), "", 0, false, mEngine.getLineLocale());
   }

   /**
    * Walks back from start over separators, then through the preceding token. A separator reached
    * first gives false, and a sentence separator other than '.' gives true. For '.', the full
    * token around the dot is rebuilt, and the word starts a sentence only if that token is not an
    * abbreviation. If the line start is reached, the engine judges from the end of the previous
    * line.
    */
   private boolean
   checkSentenceStart(SpellcheckerEngine spell, int len, int start, IRegion line,
                      int lineStart)
   throws BadLocationException
   {
      int   pos   =  start - 1;
      while ((pos >= lineStart)
      &&     mEngine.isWordSeparator(mDocument.getChar(pos)))
      {
         pos   =  pos - 1;
      }

      while (pos >= lineStart)
      {
         char  c  =  mDocument.getChar(pos);
         if (Constants.isSentenceSeparator(c))
         {
            if (c == '.')
            {
               StringBuilder  buf   =  new StringBuilder();

               buf.append('.');
               int   end   =  pos + 1;
               // Extends the token forward from the dot up to the next separator or len.
               while (end < len)
               {
                  c     =  mDocument.getChar(end);
                  if (mEngine.isWordSeparator(c))
                     break;
                  buf.append(c);
                  end   =  end + 1;
               }

               pos   =  pos - 1;
               // Extends the token backward from before the dot up to the previous separator or
               // the line start.
               while (pos >= lineStart)
               {
                  c     =  mDocument.getChar(pos);
                  if (mEngine.isWordSeparator(c))
                     break;
                  buf.insert(0, c);
                  pos   =  pos - 1;
               }

               return !spell.isAbbreviation(mEngine.getLineLocale(),
                                            buf.toString());
            }
            else
            {
               return true;
            }
         }
         else if (mEngine.isWordSeparator(c))
         {
            return false;
         }
         pos   =  pos - 1;
      }

      return mEngine.isSentenceStart(mEngine.getLineLocale(), mDocument, line.getOffset() - 1);
   }

   /**
    * If the whole word is not an abbreviation, prefixes ending before each word-separator
    * character are tried from the longest down. The first that is an abbreviation is returned. If
    * none is, the prefix before the leftmost such character is returned, and a word without one is
    * returned whole.
    */
   private String
   split(SpellcheckerEngine spell, StringBuilder word)
   {
      String   usedWord =  word.toString();

      if (!spell.isAbbreviation(mEngine.getLineLocale(), usedWord))
      {
         for (int i = word.length() - 1; i >= 0; i--)
         {
            if (Constants.isWordSeparator(word.charAt(i)))
            {
               usedWord =  word.substring(0, i);
               if (spell.isAbbreviation(mEngine.getLineLocale(), usedWord))
               {
                  return usedWord;
               }
            }
         }
      }
      return usedWord;
   }

   /**
    * Works line by line from the line holding startFrom toward the document start. It keeps the
    * last non-empty word in the line whose start lies before startFrom, and returns it once a
    * later word follows or the line is done. An empty Word at offset 0 is returned when no line
    * yields one.
    */
   public Word
   getPreviousWord(int startFrom, SpellcheckerEngine spell)
   {
      int   pos   =  startFrom;
      while (pos > -1)
      {
         try
         {
            IRegion  line    =  mDocument.getLineInformationOfOffset(pos);
            Word     version =  null;
            int      start   =  line.getOffset();

            while (start <= pos)
            {
               // The limit is one past the line end, so the newline is included and the scan stops
               // within this line.
               Word  cur   =  findNextWord(start, spell, true, line.getOffset() + line.getLength() + 1);
               if ((cur.getNextWordStart() - cur.length() < startFrom)
               &&  (cur.length() > 0))
               {
                  version  =  cur;
               }
               else if (version != null)
               {
                  return version;
               }

               start =  cur.getNextWordStart();
               // A word whose next start equals its own start would repeat forever, so the scan is
               // forced one character on.
               if (cur.getNextWordStart() == cur.getWordStart())
               {
                  start =  start + 1;
               }
            }
            if (version != null)
            {
               return version;
            }
            pos   =  line.getOffset() - 1;
         }
         catch (BadLocationException exc)
         {
            // An offset the document rejects is stepped back by one and capped at the document
            // length, so the loop still ends.
            pos   =  Math.min(pos - 1, mDocument.getLength());
         }
      }

      return new Word(0, 0, "", 0, false, mEngine.getLineLocale());
   }

   public Locale
   getLocale()
   {
      return SpellcheckerPlugin.getDefault().getSpellcheckLanguage();
   }

   public void
   updateSpelling()
   {
      if (mReconciler != null)
      {
         // Reruns the strategy registered for the plain-text content type over the whole document,
         // refreshing the spelling annotations.
         IReconcilingStrategy s = mReconciler.getReconcilingStrategy("org.eclipse.core.runtime.text");
         s.reconcile(new Region(0, mDocument.getLength()));
      }
   }

   public void
   removeSpellingError(int documentOffset, int length)
   {
      if (mEditor != null)
      {
         IDocumentProvider  prov =  mEditor.getDocumentProvider();
         IAnnotationModel   am   =  prov.getAnnotationModel(mEditor.getEditorInput());

         // Only the first spelling annotation whose problem matches both offset and length exactly
         // is removed; other annotations and other matches are kept.
         for (Iterator it = am.getAnnotationIterator(); it.hasNext(); )
         {
            Object   o  =  it.next();
            if (o instanceof SpellingAnnotation)
            {
               SpellingProblem   sp =  ((SpellingAnnotation) o).getSpellingProblem();
               if ((sp.getOffset() == documentOffset)
               &&  (sp.getLength() == length))
               {
                  am.removeAnnotation((Annotation) o);
                  return;
               }
            }
         }
      }
   }
}
