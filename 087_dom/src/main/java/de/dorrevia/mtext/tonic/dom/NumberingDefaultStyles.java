/*
 * Builds three predefined numbering styles once, in a static initializer, and keeps them in one
 * static list shared by all callers. Each style has three levels, and every level uses a tab
 * separator with a left tab at 0 cm and the default underline style. The styles can be looked up
 * either by style equality or by name.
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

public class NumberingDefaultStyles
{
    /**
     * Filled only in the static initializer. getDefaultValues hands out this same list, not a
     * copy, which is why Numbering.getDefaultStyles copies it before returning.
     */
    private static List<NumberingStyle> mNumberingDefaultStyles = new ArrayList<NumberingStyle>();

    static
    {
        // A new Levels object is created for each style, so the three styles never share level
        // data.
        Levels levels = new Levels();
        // "Numbering 1": each level shows only its own placeholder followed by ')' (%1), %2),
        // %3)), formatted as arabic numerals, upper-case Latin letters and lower-case Latin
        // letters. Each level has two cm values: the first is -0.7 throughout, and the second
        // grows by 1.5 per level (0.7, 2.2, 3.7).
        levels.addLevel(
                new Level(
                        1,
                        new TextDefinition("%1)", NumberingFormat.ARABIC_NUMERALS),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(0.7, UnitValue.Unit.CM), null, null, null, null
                ));
        levels.addLevel(
                new Level(
                        2,
                        new TextDefinition("%2)", NumberingFormat.LATIN_ALPHABET_UPPER),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(2.2, UnitValue.Unit.CM), null, null, null,null
                ));
        levels.addLevel(
                new Level(
                        3,
                        new TextDefinition("%3)", NumberingFormat.LATIN_ALPHABET_LOWER),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(3.7, UnitValue.Unit.CM), null, null, null,null
                ));
        // The name given here is what contains(String) matches against.
        mNumberingDefaultStyles.add(NumberingStyle.builder().setName("Numbering 1").setLevels(levels).build());

        levels = new Levels();
        // "Numbering 2": all three levels use arabic numerals, and deeper patterns repeat the
        // placeholders of the enclosing levels (%1., %1.%2., %1.%2.%3.).
        levels.addLevel(
                new Level(
                        1,
                        new TextDefinition("%1.", NumberingFormat.ARABIC_NUMERALS),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(0.7, UnitValue.Unit.CM), null, null, null,null
                ));
        // Unlike the other styles, the first cm value here deepens per level (-0.7, -1.1, -1.4),
        // and the second grows 0.7, 2.6, 4.4, that is +1.9 and then +1.8.
        levels.addLevel(
                new Level(
                        2,
                        new TextDefinition("%1.%2.", NumberingFormat.ARABIC_NUMERALS),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-1.1, UnitValue.Unit.CM),
                        UnitValue.valueOf(2.6, UnitValue.Unit.CM), null, null, null,null
                ));
        levels.addLevel(
                new Level(
                        3,
                        new TextDefinition("%1.%2.%3.", NumberingFormat.ARABIC_NUMERALS),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-1.4, UnitValue.Unit.CM),
                        UnitValue.valueOf(4.4, UnitValue.Unit.CM), null, null, null, null
                ));
        mNumberingDefaultStyles.add(NumberingStyle.builder().setName("Numbering 2").setLevels(levels).build());

        levels = new Levels();
        // "Bullets 1": the levels use symbol definitions (square, circle, arrow) instead of text
        // patterns, with the same cm values as "Numbering 1".
        levels.addLevel(
                new Level(
                        1,
                        new SymbolDefinition(BulletSymbol.SQUARE),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(0.7, UnitValue.Unit.CM), null, null, null, null
                ));
        levels.addLevel(
                new Level(
                        2,
                        new SymbolDefinition(BulletSymbol.CIRCLE),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(2.2, UnitValue.Unit.CM), null, null, null, null
                ));
        levels.addLevel(
                new Level(
                        3,
                        new SymbolDefinition(BulletSymbol.ARROW),
                        SeparatorType.TAB,
                        Tab.builder().setPosition(UnitValue.valueOf(0.0, UnitValue.Unit.CM)).setTabType(
                                TabType.LEFT).setUnderlineStyle(UnderlineStyle.DEFAULT).build(),
                        UnitValue.valueOf(-0.7, UnitValue.Unit.CM),
                        UnitValue.valueOf(3.7, UnitValue.Unit.CM), null, null, null, null
                ));
        mNumberingDefaultStyles.add(NumberingStyle.builder().setName("Bullets 1").setLevels(levels).build());
    }

    public static Collection<NumberingStyle> getDefaultValues()
    {
        // Returns the live list itself, so any change a caller makes is seen by every later
        // caller.
        return mNumberingDefaultStyles;
    }

    public static boolean contains(NumberingStyle s)
    {
        // Matches through List.contains, so the result depends on how NumberingStyle.equals
        // compares styles.
        return mNumberingDefaultStyles.contains(s);
    }

    public static boolean contains(String name)
    {
        // Checks the three names in list order using exact, case-sensitive String.equals; a null
        // argument matches nothing, because equals(null) is false.
        for(NumberingStyle current : mNumberingDefaultStyles)
        {
            if(current.getName().equals(name))
                return true;
        }
        return false;
    }
}
