/*
 * Binds one numbering level to a NumberingTree and registers paragraphs in it, storing the
 * resulting numbering text on that level's text definition. The constructor resolves the level
 * once, and each registerPar call asks the tree for the values the level's pattern needs, then
 * builds the text from them. Levels without a text definition still register, so their paragraphs
 * get nodes in the tree.
 */
package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

import java.util.Collections;
import java.util.List;

public class ParNumberingProvider
{
   private final Level mCurrentLevel;
   private final NumberingTree mNumberingTree;

   public ParNumberingProvider(int currentNumberingLevel, NumberingTree numberingTree) throws FormatterException
   {
      Levels numberingDefinition = numberingTree.getLevels();
      // Without level definitions no level can be resolved, so construction fails with a message
      // naming the numbering's id.
      if (numberingDefinition == null)
      {
         Numbering numbering = numberingTree.getNumbering();
         throw new FormatterException(FormatterMessagesService.Instance.get().levelDefinitionsMissing(numbering.getId()));
      }

      mNumberingTree = numberingTree;
      mCurrentLevel = numberingDefinition.getLevel(currentNumberingLevel);
   }

   public Level getCurrentLevel()
   {
      return mCurrentLevel;
   }

   public void registerPar(Par par, PartInstancePath instancePath)
   {
      if (mCurrentLevel.getDefinition() instanceof TextDefinition)
      {
         TextDefinition definition = (TextDefinition) mCurrentLevel.getDefinition();
         NumberingPattern pattern = definition.getPattern();
         if (pattern == null)
         {
            // The fallback pattern is "%" plus the level number, e.g. "%2" for level 2.
            pattern = NumberingPattern.compile("%" + mCurrentLevel.getNumber());
         }

         // The tree answers each requested level with a formatted value or "?", and setting the
         // text replaces the one left by the previous call.
         List<String> values = mNumberingTree.registerPar(par, instancePath == null ? null : instancePath.copy(), mCurrentLevel, pattern.getLevelsNeeded());
         definition.setNumberingText(pattern.build(values));
      }
      else
      {
         // other definitions only register the paragraph without requesting values
         mNumberingTree.registerPar(par, instancePath == null ? null : instancePath.copy(), mCurrentLevel, Collections.<Integer> emptyList());
      }
   }
}
