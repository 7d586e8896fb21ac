/*
 * Builds a fixed set of three list styles once, at class load, in the static initializer:
 * "Numbering 1", "Numbering 2" and "Bullets 1". Each style has three levels. Every level uses a
 * left tab at 0 cm as its separator, two centimetre values and four null trailing arguments. The
 * same list backs all three accessors: getDefaultValues hands it out directly, and the two
 * contains methods search it by equality or by name.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NumberingDefaultStyles {

	/**
	 * One mutable list shared by every caller. Because getDefaultValues returns this instance, a
	 * change made through it is seen by every later caller and by both contains methods.
	 */
	private static List<NumberingStyle> mNumberingDefaultStyles;
	
	static {
		mNumberingDefaultStyles = new ArrayList<NumberingStyle>();
		Levels levels = new Levels();
		// In "Numbering 1" the level marker patterns are "%1)", "%2)" and "%3)", using Arabic
		// numerals, upper-case letters and lower-case letters. The first centimetre value stays at
		// -0.7 on all levels. The second grows by 1.5 cm per level: 0.7, then 2.2, then 3.7.
		Level levelDefinition = new Level( 1, 
				new TextDefinition( "%1)", NumberingFormat.ARABIC_NUMERALS), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 0.7, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		levelDefinition = new Level( 2, 
				new TextDefinition( "%2)", NumberingFormat.LATIN_ALPHABET_UPPER), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 2.2, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		levelDefinition = new Level( 3, 
				new TextDefinition( "%3)", NumberingFormat.LATIN_ALPHABET_LOWER), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 3.7, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		// Each style is finished before its Levels reference is replaced, so each named style gets
		// its own Levels object.
		mNumberingDefaultStyles.add( NumberingStyle.builder().setName( "Numbering 1").setLevels( levels).build());
		levels = new Levels();
		levelDefinition = new Level( 1, 
				new TextDefinition( "%1.", NumberingFormat.ARABIC_NUMERALS), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 0.7, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		// In "Numbering 2" the patterns combine the markers of the levels above, "%1." then
		// "%1.%2." then "%1.%2.%3.". The first value moves from -0.7 to -1.1 to -1.4, and the
		// second from 0.7 to 2.6 to 4.4.
		levelDefinition = new Level( 2, 
				new TextDefinition( "%1.%2.", NumberingFormat.ARABIC_NUMERALS), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -1.1, UnitValue.Unit.CM), UnitValue.valueOf( 2.6, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		levelDefinition = new Level( 3, 
				new TextDefinition( "%1.%2.%3.", NumberingFormat.ARABIC_NUMERALS), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -1.4, UnitValue.Unit.CM), UnitValue.valueOf( 4.4, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		mNumberingDefaultStyles.add( NumberingStyle.builder().setName( "Numbering 2").setLevels( levels).build());
		levels = new Levels();
		// "Bullets 1" swaps the text patterns for symbol definitions (square, circle, arrow) and
		// reuses the same spacing values as "Numbering 1".
		levelDefinition = new Level( 1, 
				new SymbolDefinition( BulletSymbol.SQUARE), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 0.7, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		levelDefinition = new Level( 2, 
				new SymbolDefinition( BulletSymbol.CIRCLE), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 2.2, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		levelDefinition = new Level( 3, 
				new SymbolDefinition( BulletSymbol.ARROW), 
				SeparatorType.TAB, Tab.builder().setPosition( UnitValue.valueOf( 0.0, UnitValue.Unit.CM)).setTabType( TabType.LEFT).setUnderlineStyle( UnderlineStyle.DEFAULT).build(), UnitValue.valueOf( -0.7, UnitValue.Unit.CM), UnitValue.valueOf( 3.7, UnitValue.Unit.CM), null, null, null, null);
		levels.addLevel( levelDefinition);
		mNumberingDefaultStyles.add( NumberingStyle.builder().setName( "Bullets 1").setLevels( levels).build());
	}

	
	/**
	 * Returns the live list, not a copy; Numbering.getDefaultStyles is the variant that copies.
	 */
	public static Collection<NumberingStyle> getDefaultValues() {
		return mNumberingDefaultStyles;
	}

	/**
	 * Delegates to List.contains, so the match depends on NumberingStyle's equals.
	 */
	public static boolean contains(NumberingStyle style) {
		return mNumberingDefaultStyles.contains(style);
	}

	/**
	 * Compares each name with String.equals, so the match is case-sensitive, and a null argument
	 * yields false because all three defaults are built with names.
	 */
	public static boolean contains(String name) {
		for (NumberingStyle numberingStyle : mNumberingDefaultStyles) {
			if( numberingStyle.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
