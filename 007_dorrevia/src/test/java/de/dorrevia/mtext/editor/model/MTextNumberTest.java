/*
 * Checks that modulo works on exact decimals: 0.3 mod 0.1 gives 0.0. With doubles, 0.3 % 0.1
 * leaves about 0.09999999999999998.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Arithmetic of MText numbers as SET expressions compute it.
 */
class MTextNumberTest {

    @Test
    void moduloOfEvenlyDividedDecimalsIsZero() {
        MTextNumber dividend = new MTextNumber(new BigDecimal("0.3"), 1, false);

        assertEquals("0.0", dividend.modulo(new MTextNumber(new BigDecimal("0.1"), 1, false)).toString());
    }
}
