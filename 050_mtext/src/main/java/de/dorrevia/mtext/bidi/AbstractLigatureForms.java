/*
 * Stores ligatures as lookup maps nested by the first, second and optional third code point,
 * filled by a subclass's init during construction.
 */
package de.dorrevia.mtext.bidi;

import java.util.HashMap;

public abstract class AbstractLigatureForms {

    public static class Ligature {

        public int[] mUnicodes = new int[4];

        public Ligature(int[] codes) {
            // The caller's array replaces the default four-element array, so its length is
            // whatever is passed.
            mUnicodes = codes;
        }
    }

    public static class SecondLigElement {

        public Ligature ligature;

        public HashMap<Integer, Ligature> thirdElementLigMap = new HashMap<Integer, Ligature>();
    }

    public final HashMap<Integer, HashMap<Integer, SecondLigElement>> mFirstElementLigMap = new HashMap<Integer, HashMap<Integer, SecondLigElement>>();

    abstract void init(final HashMap<Integer, HashMap<Integer, SecondLigElement>> map);

    AbstractLigatureForms() {
        // init runs before subclass field initializers, so it must not rely on subclass fields.
        init(mFirstElementLigMap);
    }

    public HashMap<Integer, SecondLigElement> getLigatureMap(int firstChar) {
        return mFirstElementLigMap.get(firstChar);
    }
}
