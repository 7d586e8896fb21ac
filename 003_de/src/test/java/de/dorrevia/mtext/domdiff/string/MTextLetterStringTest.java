/*
 * Checks that two MTextLetterString objects over the same text in two different fonts are equal
 * and share a hash code. Letters come from one LetterCache, and each font is a proxy equal only to
 * itself, so the font can't be what makes the strings equal.
 */
package de.dorrevia.mtext.domdiff.string;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.LetterCache;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Letter strings compare by their characters alone, so the diff can match the same text in
 * other fonts; equal strings must hash alike for that.
 */
class MTextLetterStringTest {

    @Test
    void sameTextInOtherFontsHashesAlike() {
        LetterCache cache = new LetterCache();
        MTextLetterString first = new MTextLetterString(0, letters(cache, "a b", newFont()));
        MTextLetterString second = new MTextLetterString(7, letters(cache, "a\uf020b", newFont()));

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }

    private static List<Letter> letters(LetterCache cache, String text, FontData font) {
        List<Letter> result = new ArrayList<Letter>();
        // One Letter per char, each taken from the shared cache with the given font.
        for (char c : text.toCharArray())
            result.add(cache.getLetter(c, font));
        return result;
    }

    /** A font that is equal only to itself. */
    private static FontData newFont() {
        // Any FontData method other than hashCode and equals throws, so the test also fails if
        // building or comparing the letters asks the font for more.
        return (FontData) Proxy.newProxyInstance(FontData.class.getClassLoader(), new Class<?>[] { FontData.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "hashCode":
                        // Identity hashing and reference equality make two proxies from separate
                        // calls always unequal.
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
