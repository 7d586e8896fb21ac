/*
 * Describes one numbering level as an immutable bundle of its number, the label definition, the
 * separator with its tab, indents and font settings. The constructor fills in defaults for the
 * structural parts, while indents, font and color may stay null. Formatting fields may hold named
 * constants. resolve checks the five fields that can hold one, resolves each constant against the
 * supplied map, and builds a replacement Level only when at least one field was a constant.
 * getDefaultInstance picks a default definition from a class token.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

/**
 * Numbering level definition.
 * A numbering level definition consists of a level number,
 * the {@link LevelDefinition}, the separator (usually tab) and formatting data.
 */
public class Level implements Constants.SupportsConstants<Level>
{
   private final int mNumber;
   private final LevelDefinition mDefinition;
   private final SeparatorType mSeparator;
   private final Tab mTab;
   private final UnitValue mFirstLineIndent;
   private final UnitValue mIndent;
   private final FontSize mFontSize;
   private final FontStyleValue mFontStyle;
   private final FontFamily mFontFamily;
   private final Color mTextColor;
   
   public Level(
      Integer number, LevelDefinition definition, SeparatorType separator, Tab tab, UnitValue firstLineIndent, 
      UnitValue indent, FontFamily fontFamily, FontSize fontSize, FontStyleValue fontStyle, Color textColor)
   {
      // A null number becomes level 1.
      mNumber = number != null ? number.intValue() : 1;
      mDefinition = definition != null ? definition : TextDefinition.getDefaultInstance();
      mSeparator = separator != null ? separator : SeparatorType.TAB;
      // A tab is kept only for the TAB separator, and the default tab is used if none was passed.
      // For any other separator the tab becomes null even when one was given.
      mTab = mSeparator == SeparatorType.TAB ? (tab != null ? tab : Tab.getDefaultInstance()) : null;
      // The formatting fields are stored as given and may be null.
      mFirstLineIndent = firstLineIndent;
      mIndent = indent;
      mFontFamily = fontFamily;
      mFontSize = fontSize;
      mFontStyle = fontStyle;
      mTextColor = textColor;
   }
   
   public int getNumber()
   {
      return mNumber;
   }
   
   public LevelDefinition getDefinition()
   {
      return mDefinition;
   }
   
   public SeparatorType getSeparator()
   {
      return mSeparator;
   }
   
   public Tab getTab()
   {
      return mTab;
   }

   public UnitValue getFirstLineIndent()
   {
      return mFirstLineIndent;
   }

   public UnitValue getIndent()
   {
      return mIndent;
   }

   public FontSize getFontSize()
   {
      return mFontSize;
   }

   public FontStyleValue getFontStyle()
   {
      return mFontStyle;
   }

   public FontFamily getFontFamily()
   {
      return mFontFamily;
   }

   public Color getTextColor()
   {
      return mTextColor;
   }
   
   /**
    * levelDefinitionClazz selects the definition: TextDefinition uses the level number, while
    * SymbolDefinition and ImageDefinition take their own defaults. For any other class the
    * definition stays null, and the constructor substitutes the default TextDefinition. number
    * must be non-null when TextDefinition is chosen, since intValue is called on it.
    */
   public static Level getDefaultInstance(Integer number, Class levelDefinitionClazz)
   {
      LevelDefinition definition = null;
      if (TextDefinition.class.equals(levelDefinitionClazz))
         definition = TextDefinition.getDefaultInstance(number.intValue());
      else if (SymbolDefinition.class.equals(levelDefinitionClazz)) 
         definition = SymbolDefinition.getDefaultInstance();
      else if (ImageDefinition.class.equals(levelDefinitionClazz))
         definition = ImageDefinition.getDefaultInstance();
      
      // The null separator becomes TAB, so the default tab passed here is kept.
      return new Level(number, definition, null, Tab.getDefaultInstance(), null, null, null, null, null, null);
   }
   
   /**
    * Is this instance using constants (i.e. has a property that defines a constant value?)
    */
   public boolean isUsingConstants()
   {
      // superfluous to check fontFamily since fontSize is resolved depending on the fontFamily's base font size
      return     mFirstLineIndent instanceof UnitValueConstantValue 
              || mIndent instanceof UnitValueConstantValue 
              || mFontStyle instanceof FontStyleValueConstantValue
              || mTextColor instanceof ColorConstantValue 
              || mFontSize instanceof FontSizeConstantValue;
   }

   /**
    * Returns this unchanged when no field holds a constant; otherwise it builds a new Level. A
    * SerializationException from any constant leaves this instance untouched, because nothing is
    * built until every field has been resolved.
    */
   @Override
   public Level resolve(Map<String, AbstractConstant> constants) throws SerializationException
   {
      // This flag is set when any field is replaced, and it decides between building a copy and
      // returning this.
      boolean useConstants = false;
      
      // superfluous to resolve fontFamily, since fontSize is resolved depending on the fontFamily's base font size
      UnitValue firstLineIndent = mFirstLineIndent;
      UnitValue indent = mIndent;
      FontSize fontSize = mFontSize;
      FontStyleValue fontStyle = mFontStyle;
      Color textColor = mTextColor;
      
      if (firstLineIndent instanceof UnitValueConstantValue)
      {
         useConstants = true;
         // For example, if only the first-line indent is a constant, it is replaced here and the
         // other four fields keep their original values in the copy.
         firstLineIndent = ((UnitValueConstantValue)firstLineIndent).resolve(constants);
      }
      if (indent instanceof UnitValueConstantValue)
      {
         useConstants = true;
         indent = ((UnitValueConstantValue)indent).resolve(constants);
      }
      
      if (fontSize instanceof FontSizeConstantValue)
      {
         useConstants = true;
         fontSize = ((FontSizeConstantValue)fontSize).resolve(constants);
      }
      
      if (fontStyle instanceof FontStyleValueConstantValue)
      {
         useConstants = true;
         fontStyle = ((FontStyleValueConstantValue)fontStyle).resolve(constants);
      }
      
      if (textColor instanceof ColorConstantValue)
      {
         useConstants = true;
         textColor = ((ColorConstantValue)textColor).resolve(constants);
      }

      // The copy reuses the number, definition, separator, tab and font family. Since the
      // separator is unchanged, the constructor keeps the same tab.
      if (useConstants)
         return new Level(mNumber, mDefinition, mSeparator, mTab, 
            firstLineIndent, indent, mFontFamily, fontSize, fontStyle, textColor);

      return this;
   }
}
