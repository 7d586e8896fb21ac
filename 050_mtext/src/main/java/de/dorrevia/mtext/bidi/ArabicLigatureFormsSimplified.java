package de.dorrevia.mtext.bidi;

import java.util.HashMap;

/**
 * Provides the Arabic ligatures, which are in the Basic Multilingual Plane and thus can be replaced by single simplified
 * character.
 */
public class ArabicLigatureFormsSimplified extends AbstractLigatureForms {
    // this class is a singleton
    private ArabicLigatureFormsSimplified() {
        // default constructor
    }

    /**
     * Shared instance; the constructor is private, so no other class can create one.
     */
    public static AbstractLigatureForms INSTANCE = new ArabicLigatureFormsSimplified();

    @Override
    void init(HashMap<Integer, HashMap<Integer, SecondLigElement>> firstElementLigMap) {
        // Lam-alef ligatures have only isolated and final forms, so the initial and medial codes
        // are 0.
        addLigature(firstElementLigMap, 0x0644, 0x0622, 0x0000, 0xFEF5, 0x0000, 0x0000, 0xFEF6); // LAM WITH ALEF WITH MADDA ABOVE
        addLigature(firstElementLigMap, 0x0644, 0x0623, 0x0000, 0xFEF7, 0x0000, 0x0000, 0xFEF8); // LAM WITH ALEF WITH HAMZA ABOVE
        addLigature(firstElementLigMap, 0x0644, 0x0625, 0x0000, 0xFEF9, 0x0000, 0x0000, 0xFEFA); // LAM WITH ALEF WITH HAMZA BELOW
        addLigature(firstElementLigMap, 0x0644, 0x0627, 0x0000, 0xFEFB, 0x0000, 0x0000, 0xFEFC); // LAM WITH ALEF


        // These three-element sequences start with a space and are stored under their third
        // element; only an isolated form is given.
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x064C, 0xFC5E, 0x0000, 0x0000, 0x0000);    // SHADDA WITH DAMMATAN
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x064D, 0xFC5F, 0x0000, 0x0000, 0x0000);    // SHADDA WITH KASRATAN
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x064E, 0xFC60, 0x0000, 0x0000, 0x0000);    // SHADDA WITH FATHA
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x064F, 0xFC61, 0x0000, 0x0000, 0x0000);    // SHADDA WITH DAMMA
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x0650, 0xFC62, 0x0000, 0x0000, 0x0000);    // SHADDA WITH KASRA
        addLigature(firstElementLigMap, 0x0020, 0x0651, 0x0670, 0xFC63, 0x0000, 0x0000, 0x0000);    // SHADDA WITH SUPERSCRIPT ALEF
    }

    private void addLigature(HashMap<Integer, HashMap<Integer, AbstractLigatureForms.SecondLigElement>> firstElementLigMap,
                             int el1, int el2, int el3, int isolCode, int initCode, int medialCode, int finalCode) {
        // Builds the nested lookup first element -> second element on demand, so entries sharing
        // el1 or el2 reuse the same maps.
        HashMap<Integer, AbstractLigatureForms.SecondLigElement> firstElement = firstElementLigMap.get(el1);
        if (firstElement == null) {
            firstElement = new HashMap<>();
            firstElementLigMap.put(el1, firstElement);
        }

        AbstractLigatureForms.SecondLigElement secondElement = firstElement.get(el2);

        if (secondElement == null) {
            secondElement = new AbstractLigatureForms.SecondLigElement();
            firstElement.put(el2, secondElement);
        }

        // Slot order is 0 isolated, 1 initial, 2 medial, 3 final.
        int[] codes = new int[4];

        codes[0] = isolCode;
        codes[1] = initCode;
        codes[2] = medialCode;
        codes[3] = finalCode;

        AbstractLigatureForms.Ligature ligature = new AbstractLigatureForms.Ligature(codes);

        // An el3 of 0 marks a two-element ligature, which replaces any earlier one for this pair.
        // For three-element ligatures the first one added for a given el3 wins and later ones are
        // ignored.
        if (el3 != 0) {
            if (!secondElement.thirdElementLigMap.containsKey(el3)) {
                secondElement.thirdElementLigMap.put(el3, ligature);
            }
        } else {
            secondElement.ligature = ligature;
        }
    }
}
