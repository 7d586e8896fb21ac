/*
 * Tests the unit value classes: parsing lengths and weights from a number, a space and a unit;
 * comparing and rounding weights across Weight and IntegerGrams; money percentages and cent
 * rounding; ordering and rotating dimensions; and UnitConv, which formats and parses values held
 * in integer internal units. The UnitConv test changes the process-wide decimal separator and puts
 * the old one back in a finally block, so later tests see the previous setting even when an
 * assertion fails.
 */
package de.dorrevia.moms.mdo.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.mdo.util.internationalization.DecimalSeparator;
import de.dorrevia.moms.mdo.util.misc.UnitConv;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void parsesLengthsAndWeightsWithUnits() {
        // 2.5 cm is 25 mm; the number uses a dot, and a space comes before the unit.
        assertEquals(Length.fromMM(25), Length.parse("2.5 cm"));
        // Two spaces before the unit are still accepted.
        assertEquals(Length.fromMM(1000), Length.parse("1  m"));
        assertEquals(Weight.fromGram(1500), Weight.parse("1.5 kg"));
        // 250 mg is 0.25 g; the delta allows for floating-point error.
        assertEquals(0.25, Weight.parse("250 mg").getValueInGram(), 1e-12);
        // A unit written without a space, or a comma as the decimal mark, throws
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Length.parse("25mm"));
        assertThrows(NumberFormatException.class, () -> Weight.parse("1,5 kg"));
    }

    @Test
    void unknownUnitsAreRejected() {
        // km and lb are not among the units these parsers accept.
        assertThrows(NumberFormatException.class, () -> Length.parse("5 km"));
        assertThrows(NumberFormatException.class, () -> Weight.parse("5 lb"));
    }

    @Test
    void weightsCompareAcrossTypesAndRound() {
        // compareTo works across Weight and IntegerGrams, and 12 g equals 12 g.
        assertEquals(0, Weight.fromGram(12).compareTo(IntegerGrams.fromGram(12)));
        assertTrue(Weight.fromGram(12.4).gt(IntegerGrams.fromGram(12)));
        // Rounding up sends 12.1 g to 13 g, while half-up sends 12.49 g down to 12 g.
        assertEquals(IntegerGrams.fromGram(13), IntegerGrams.roundUpToGrams(Weight.fromGram(12.1)));
        assertEquals(IntegerGrams.fromGram(12), IntegerGrams.roundHalfUpToGrams(Weight.fromGram(12.49)));
        // 10 g times 1.25 is 12.5 g, and the result is 13 g, so the half is not dropped.
        assertEquals(IntegerGrams.fromGram(13), IntegerGrams.fromGram(10).multiply(1.25));
        IntegerGrams a = IntegerGrams.fromGram(5);
        IntegerGrams b = IntegerGrams.fromGram(5);
        // When the two weights compare equal, min returns its second argument and max its first.
        assertSame(b, ComparableWeight.min(a, b));
        assertSame(a, ComparableWeight.max(a, b));
    }

    @Test
    void moneyPercentagesAndCents() {
        Money net = Money.fromEuro(10);
        // 10 EUR is 1000 cent: plus 19 percent gives 1190, minus 19 percent gives 810, and
        // fraction(19) is the 190 cent share itself.
        assertEquals(1190.0, net.addPercentage(19).getValueInCent(), 1e-9);
        assertEquals(810.0, net.subtractPercentage(19).getValueInCent(), 1e-9);
        assertEquals(190.0, net.fraction(19).getValueInCent(), 1e-9);
        // 1234.5 cent rounds to 1235 and 1234.1 rounds up to 1235, but fromEuro(12.349), which is
        // 1234.9 cent, yields 1234, so fromEuro drops the fraction instead of rounding.
        assertEquals(1235, IntegerCents.fromMoney(Money.fromCent(1234.5)).getValueInCent());
        assertEquals(1235, IntegerCents.roundUpToCents(1234.1).getValueInCent());
        assertEquals(1234, IntegerCents.fromEuro(12.349).getValueInCent());
        assertEquals(Money.fromCent(300), Money.sum(Money.fromCent(100), Money.fromCent(200)));
    }

    @Test
    void dimensionsOrderByLengthThenWidth() {
        Dimension2D a = new Dimension2D(Length.fromMM(300), Length.fromMM(200));
        Dimension2D b = new Dimension2D(Length.fromMM(300), Length.fromMM(100));
        Dimension2D c = new Dimension2D(Length.fromMM(400), Length.fromMM(50));
        // Order is by the first dimension, then the second: b (300 by 100) comes before a (300 by
        // 200), and c (400 by 50) comes last despite its smaller second value.
        assertEquals(List.of(b, a, c), List.copyOf(new TreeSet<>(List.of(c, a, b))));
        assertEquals(a, a.rotate().rotate());
        Dimension3D box = Dimension3D.from(a, Length.fromMM(50));
        // 550 mm is 300 + 200 + 50, one edge of each dimension.
        assertEquals(Length.fromMM(550), box.getEdgeSum());
        assertEquals(box, box.rotateX().rotateX());
        // A Scale built from a 2D size, a thickness and a weight gives back that thickness.
        assertEquals(Length.fromMM(50), Scale.from(a, Length.fromMM(50), Weight.ZERO).getThickness());
    }

    @Test
    void aBoxFitsOnlyIfEveryEdgeFits() {
        Dimension3D box = new Dimension3D(Length.fromMM(400), Length.fromMM(300), Length.fromMM(10));
        // The 400 and 300 mm edges exceed 300 and 200, so le is false even though 10 mm fits under
        // 50 mm.
        assertFalse(box.le(new Dimension3D(Length.fromMM(300), Length.fromMM(200), Length.fromMM(50))));
    }

    @Test
    void unitConvUsesInternalUnitsAndConfiguredSeparator() {
        char old = DecimalSeparator.getSeparator();
        try {
            DecimalSeparator.setSeparator(',');
            // 5,000,000 internal units show as 0,500 kg, so one kilogram is 10,000,000 units; 2 kg
            // on the parse side below gives 20,000,000 for the same reason.
            assertEquals("0,500 kg", UnitConv.toKilogram(5_000_000));
            // 1234 cent shows as 12,34, with the currency code after the number.
            assertEquals("12,34 EUR", UnitConv.toCurrency(1234, "EUR"));
            DecimalSeparator.setSeparator('.');
            // With a dot separator, 15,000,000 units show as 1.5 kg.
            assertEquals("1.5 kg", UnitConv.toKilogram(15_000_000));
        } finally {
            DecimalSeparator.setSeparator(old);
        }
        assertEquals(20_000_000, UnitConv.extractValueAndFormatWithMultiplier("2 kg"));
        // 1,230,001 is just over 123 g at 10,000 units per gram and rounds up to 124 g;
        // roundKilogram gives a multiple of 1,000,000 units, which is 100 g.
        assertEquals(1_240_000, UnitConv.roundToWholeGram(1_230_001));
        assertEquals(1_235_000_000, UnitConv.roundKilogram(1_234_567_890));
        // 25,000 units format as 3 mm, with no decimals.
        assertEquals("3 mm", UnitConv.toMillimeter(25_000));
        // With false, 1536 bytes show in 1024-based units as 1.5 KiB; replace makes the check
        // independent of the decimal separator in use.
        assertEquals("1.5 KiB", UnitConv.toHumanReadableByteCount(1536, false).replace(',', '.'));
        // An empty string holds no number, so extractValue throws.
        assertThrows(NumberFormatException.class, () -> UnitConv.extractValue(""));
    }
}
