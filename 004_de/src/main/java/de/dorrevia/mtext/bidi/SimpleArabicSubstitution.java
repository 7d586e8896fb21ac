/*
 * Rewrites Arabic text into Unicode presentation forms, so each letter shows the shape that fits
 * its joining neighbours, and can merge letter runs into ligature code points. substitute makes
 * three passes over one int array of per-character states: the first gives each letter of bidi
 * class 5 an isolated, initial, medial or final state, the second (only with a ligature callback)
 * swaps states for ligature code points and marks absorbed characters, and the third writes the
 * output. All shaping is read from four 256-slot form tables, filled once in the static block and
 * indexed by code point minus 0x600. getNormalForm maps presentation forms back to base letters,
 * and fixSubstitutionOnWordMerge uses it to reshape the two letters that meet when two already
 * shaped words are joined.
 */
package de.dorrevia.mtext.bidi;

import java.util.HashMap;
import java.util.function.Consumer;

public class SimpleArabicSubstitution
{

    /**
     * Default value of every slot in the state array built by substitute; characters that are
     * neither class 5 letters nor marks keep it, and a letter that follows one is made isolated.
     */
    public static final int UNKNOWN = 0;

    /**
     * These four codes are both per-character states in substitute and the form argument of
     * getForm(char, int) and getLigatureFormIndex.
     */
    public static final int ISOLATED = 1;
    public static final int INITIAL = 2;
    public static final int MEDIAL = 3;
    public static final int FINAL = 4;
    /**
     * HARAKAT marks a combining mark that joining and ligature lookup step over; REMOVED marks a
     * character absorbed into a ligature, which the output loop drops.
     */
    private static final int HARAKAT = 5;
    private static final int REMOVED = 6;
    /**
     * State values above LAST are not states but ligature code points stored in the slot, and the
     * output loop writes them as they are.
     */
    private static final int LAST = 6;

    /**
     * Each table is indexed by code point minus 0x600, so its 256 slots cover U+0600 to U+06FF; 0
     * means the letter has no such form. For slot 0x28 the four tables give 0xFE91 initial, 0xFE92
     * medial, 0xFE90 final and 0xFE8F isolated.
     */
    public static final int[] initForm = new int[256];
    public static final int[] medialForm = new int[256];
    public static final int[] finalForm = new int[256];
    public static final int[] isolForm = new int[256];

    /**
     * Entry k of baseLetterA belongs to code point 0xFB50 + k, and entry k of baseLetterB to
     * 0xFE70 + k.
     */
    public static final int START_FORM_TABLE_A = 0xFB50;
    public static final int START_FORM_TABLE_B = 0xFE70;

    /**
     * Reverse map from presentation form to base letter: 0xFB52 is index 2, giving 0x067B; a 0
     * entry means the code point is not treated as a presentation form.
     */
    public static final int[] baseLetterA = {
            0x0671, 0x0671, 0x067B, 0x067B,
            0x067B, 0x067B, 0x067E, 0x067E,
            0x067E, 0x067E, 0x0680, 0x0680,
            0x0680, 0x0680, 0x067A, 0x067A,
            0x067A, 0x067A, 0x067F, 0x067F,
            0x067F, 0x067F, 0x0679, 0x0679,
            0x0679, 0x0679, 0x06A4, 0x06A4,
            0x06A4, 0x06A4, 0x06A6, 0x06A6,
            0x06A6, 0x06A6, 0x0684, 0x0684,
            0x0684, 0x0684, 0x0683, 0x0683,
            0x0683, 0x0683, 0x0686, 0x0686,
            0x0686, 0x0686, 0x0687, 0x0687,
            0x0687, 0x0687, 0x068D, 0x068D,
            0x068C, 0x068C, 0x068E, 0x068E,
            0x0688, 0x0688, 0x0698, 0x0698,
            0x0691, 0x0691, 0x06A9, 0x06A9,
            0x06A9, 0x06A9, 0x06AF, 0x06AF,
            0x06AF, 0x06AF, 0x06B3, 0x06B3,
            0x06B3, 0x06B3, 0x06B1, 0x06B1,
            0x06B1, 0x06B1, 0x06BA, 0x06BA,
            0x06BB, 0x06BB, 0x06BB, 0x06BB,
            0x06C0, 0x06C0, 0x06C1, 0x06C1,
            0x06C1, 0x06C1, 0x06BE, 0x06BE,
            0x06BE, 0x06BE, 0x06D2, 0x06D2,
            0x06D3, 0x06D3, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x06AD,
            0x06AD, 0x06AD, 0x06AD, 0x06C7,
            0x06C7, 0x06C6, 0x06C6, 0x06C8,
            0x06C8, 0x0677, 0x06CB, 0x06CB,
            0x06C5, 0x06C5, 0x06C9, 0x06C9,
            0x06D0, 0x06D0, 0x06D0, 0x06D0,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x06CC, 0x06CC, 0x06CC, 0x06CC
    };

    /**
     * Holds 133 entries, so it covers 0xFE70 to 0xFEF4; the 0 entries at indexes 1 and 3 make
     * 0xFE71 and 0xFE73 map to themselves.
     */
    public static final int[] baseLetterB = {
            0x064B, 0x0000, 0x064C, 0x0000,
            0x064D, 0x0000, 0x064E, 0x064E,
            0x064F, 0x064F, 0x0650, 0x0650,
            0x0651, 0x0651, 0x0652, 0x0652,
            0x0621, 0x0622, 0x0622, 0x0623,
            0x0623, 0x0624, 0x0624, 0x0625,
            0x0625, 0x0626, 0x0626, 0x0626,
            0x0626, 0x0627, 0x0627, 0x0628,
            0x0628, 0x0628, 0x0628, 0x0629,
            0x0629, 0x062A, 0x062A, 0x062A,
            0x062A, 0x062B, 0x062B, 0x062B,
            0x062B, 0x062C, 0x062C, 0x062C,
            0x062C, 0x062D, 0x062D, 0x062D,
            0x062D, 0x062E, 0x062E, 0x062E,
            0x062E, 0x062F, 0x062F, 0x0630,
            0x0630, 0x0631, 0x0631, 0x0632,
            0x0632, 0x0633, 0x0633, 0x0633,
            0x0633, 0x0634, 0x0634, 0x0634,
            0x0634, 0x0635, 0x0635, 0x0635,
            0x0635, 0x0636, 0x0636, 0x0636,
            0x0636, 0x0637, 0x0637, 0x0637,
            0x0637, 0x0638, 0x0638, 0x0638,
            0x0638, 0x0639, 0x0639, 0x0639,
            0x0639, 0x063A, 0x063A, 0x063A,
            0x063A, 0x0641, 0x0641, 0x0641,
            0x0641, 0x0642, 0x0642, 0x0642,
            0x0642, 0x0643, 0x0643, 0x0643,
            0x0643, 0x0644, 0x0644, 0x0644,
            0x0644, 0x0645, 0x0645, 0x0645,
            0x0645, 0x0646, 0x0646, 0x0646,
            0x0646, 0x0647, 0x0647, 0x0647,
            0x0647, 0x0648, 0x0648, 0x0649,
            0x0649, 0x064A, 0x064A, 0x064A,
            0x064A
    };

    static {
        // Keys are the low byte of the base letter. A letter with final and isolated entries but
        // no initial or medial one, such as slot 0x27, can join only to the letter before it.
        initForm[0x26] = 0xFE8B;
        initForm[0x28] = 0xFE91;
        initForm[0x2A] = 0xFE97;
        initForm[0x2B] = 0xFE9B;
        initForm[0x2C] = 0xFE9F;
        initForm[0x2D] = 0xFEA3;
        initForm[0x2E] = 0xFEA7;
        initForm[0x33] = 0xFEB3;
        initForm[0x34] = 0xFEB7;
        initForm[0x35] = 0xFEBB;
        initForm[0x36] = 0xFEBF;
        initForm[0x37] = 0xFEC3;
        initForm[0x38] = 0xFEC7;
        initForm[0x39] = 0xFECB;
        initForm[0x3A] = 0xFECF;
        initForm[0x41] = 0xFED3;
        initForm[0x42] = 0xFED7;
        initForm[0x43] = 0xFEDB;
        initForm[0x44] = 0xFEDF;
        initForm[0x45] = 0xFEE3;
        initForm[0x46] = 0xFEE7;
        initForm[0x47] = 0xFEEB;
        initForm[0x4A] = 0xFEF3;
        initForm[0x79] = 0xFB68;
        initForm[0x7A] = 0xFB60;
        initForm[0x7B] = 0xFB54;
        initForm[0x7E] = 0xFB58;
        initForm[0x7F] = 0xFB64;
        initForm[0x80] = 0xFB5C;
        initForm[0x83] = 0xFB78;
        initForm[0x84] = 0xFB74;
        initForm[0x86] = 0xFB7C;
        initForm[0x87] = 0xFB80;
        initForm[0xA4] = 0xFB6C;
        initForm[0xA6] = 0xFB70;
        initForm[0xA9] = 0xFB90;
        initForm[0xAD] = 0xFBD5;
        initForm[0xAF] = 0xFB94;
        initForm[0xB1] = 0xFB9C;
        initForm[0xB3] = 0xFB98;
        initForm[0xBB] = 0xFBA2;
        initForm[0xBE] = 0xFBAC;
        initForm[0xC1] = 0xFBA8;
        initForm[0xCC] = 0xFBFE;
        initForm[0xD0] = 0xFBE6;
        medialForm[0x26] = 0xFE8C;
        medialForm[0x28] = 0xFE92;
        medialForm[0x2A] = 0xFE98;
        medialForm[0x2B] = 0xFE9C;
        medialForm[0x2C] = 0xFEA0;
        medialForm[0x2D] = 0xFEA4;
        medialForm[0x2E] = 0xFEA8;
        medialForm[0x33] = 0xFEB4;
        medialForm[0x34] = 0xFEB8;
        medialForm[0x35] = 0xFEBC;
        medialForm[0x36] = 0xFEC0;
        medialForm[0x37] = 0xFEC4;
        medialForm[0x38] = 0xFEC8;
        medialForm[0x39] = 0xFECC;
        medialForm[0x3A] = 0xFED0;
        // This slot maps to its own code point, so the character counts as joining on both sides
        // while being written unchanged.
        medialForm[0x40] = 0x0640;
        medialForm[0x41] = 0xFED4;
        medialForm[0x42] = 0xFED8;
        medialForm[0x43] = 0xFEDC;
        medialForm[0x44] = 0xFEE0;
        medialForm[0x45] = 0xFEE4;
        medialForm[0x46] = 0xFEE8;
        medialForm[0x47] = 0xFEEC;
        medialForm[0x4A] = 0xFEF4;
        // These medial entries lie in the 0x64B to 0x65F range that isHarakat matches, so
        // substitute marks such characters HARAKAT and never looks them up; only the public
        // getters reach them.
        medialForm[0x4E] = 0xFE77;
        medialForm[0x4F] = 0xFE79;
        medialForm[0x50] = 0xFE7B;
        medialForm[0x51] = 0xFE7D;
        medialForm[0x52] = 0xFE7F;
        medialForm[0x79] = 0xFB69;
        medialForm[0x7A] = 0xFB61;
        medialForm[0x7B] = 0xFB55;
        medialForm[0x7E] = 0xFB59;
        medialForm[0x7F] = 0xFB65;
        medialForm[0x80] = 0xFB5D;
        medialForm[0x83] = 0xFB79;
        medialForm[0x84] = 0xFB75;
        medialForm[0x86] = 0xFB7D;
        medialForm[0x87] = 0xFB81;
        medialForm[0xA4] = 0xFB6D;
        medialForm[0xA6] = 0xFB71;
        medialForm[0xA9] = 0xFB91;
        medialForm[0xAD] = 0xFBD6;
        medialForm[0xAF] = 0xFB95;
        medialForm[0xB1] = 0xFB9D;
        medialForm[0xB3] = 0xFB99;
        medialForm[0xBB] = 0xFBA3;
        medialForm[0xBE] = 0xFBAD;
        medialForm[0xC1] = 0xFBA9;
        medialForm[0xCC] = 0xFBFF;
        medialForm[0xD0] = 0xFBE7;
        finalForm[0x22] = 0xFE82;
        finalForm[0x23] = 0xFE84;
        finalForm[0x24] = 0xFE86;
        finalForm[0x25] = 0xFE88;
        finalForm[0x26] = 0xFE8A;
        finalForm[0x27] = 0xFE8E;
        finalForm[0x28] = 0xFE90;
        finalForm[0x29] = 0xFE94;
        finalForm[0x2A] = 0xFE96;
        finalForm[0x2B] = 0xFE9A;
        finalForm[0x2C] = 0xFE9E;
        finalForm[0x2D] = 0xFEA2;
        finalForm[0x2E] = 0xFEA6;
        finalForm[0x2F] = 0xFEAA;
        finalForm[0x30] = 0xFEAC;
        finalForm[0x31] = 0xFEAE;
        finalForm[0x32] = 0xFEB0;
        finalForm[0x33] = 0xFEB2;
        finalForm[0x34] = 0xFEB6;
        finalForm[0x35] = 0xFEBA;
        finalForm[0x36] = 0xFEBE;
        finalForm[0x37] = 0xFEC2;
        finalForm[0x38] = 0xFEC6;
        finalForm[0x39] = 0xFECA;
        finalForm[0x3A] = 0xFECE;
        finalForm[0x41] = 0xFED2;
        finalForm[0x42] = 0xFED6;
        finalForm[0x43] = 0xFEDA;
        finalForm[0x44] = 0xFEDE;
        finalForm[0x45] = 0xFEE2;
        finalForm[0x46] = 0xFEE6;
        finalForm[0x47] = 0xFEEA;
        finalForm[0x48] = 0xFEEE;
        finalForm[0x49] = 0xFEF0;
        finalForm[0x4A] = 0xFEF2;
        finalForm[0x71] = 0xFB51;
        finalForm[0x79] = 0xFB67;
        finalForm[0x7A] = 0xFB5F;
        finalForm[0x7B] = 0xFB53;
        finalForm[0x7E] = 0xFB57;
        finalForm[0x7F] = 0xFB63;
        finalForm[0x80] = 0xFB5B;
        finalForm[0x83] = 0xFB77;
        finalForm[0x84] = 0xFB73;
        finalForm[0x86] = 0xFB7B;
        finalForm[0x87] = 0xFB7F;
        finalForm[0x88] = 0xFB89;
        finalForm[0x8C] = 0xFB85;
        finalForm[0x8D] = 0xFB83;
        finalForm[0x8E] = 0xFB87;
        finalForm[0x91] = 0xFB8D;
        finalForm[0x98] = 0xFB8B;
        finalForm[0xA4] = 0xFB6B;
        finalForm[0xA6] = 0xFB6F;
        finalForm[0xA9] = 0xFB8F;
        finalForm[0xAD] = 0xFBD4;
        finalForm[0xAF] = 0xFB93;
        finalForm[0xB1] = 0xFB9B;
        finalForm[0xB3] = 0xFB97;
        finalForm[0xBA] = 0xFB9F;
        finalForm[0xBB] = 0xFBA1;
        finalForm[0xBE] = 0xFBAB;
        finalForm[0xC0] = 0xFBA5;
        finalForm[0xC1] = 0xFBA7;
        finalForm[0xC5] = 0xFBE1;
        finalForm[0xC6] = 0xFBDA;
        finalForm[0xC7] = 0xFBD8;
        finalForm[0xC8] = 0xFBDC;
        finalForm[0xC9] = 0xFBE3;
        finalForm[0xCB] = 0xFBDF;
        finalForm[0xCC] = 0xFBFD;
        finalForm[0xD0] = 0xFBE5;
        finalForm[0xD2] = 0xFBAF;
        finalForm[0xD3] = 0xFBB1;
        isolForm[0x21] = 0xFE80;
        isolForm[0x22] = 0xFE81;
        isolForm[0x23] = 0xFE83;
        isolForm[0x24] = 0xFE85;
        isolForm[0x25] = 0xFE87;
        isolForm[0x26] = 0xFE89;
        isolForm[0x27] = 0xFE8D;
        isolForm[0x28] = 0xFE8F;
        isolForm[0x29] = 0xFE93;
        isolForm[0x2A] = 0xFE95;
        isolForm[0x2B] = 0xFE99;
        isolForm[0x2C] = 0xFE9D;
        isolForm[0x2D] = 0xFEA1;
        isolForm[0x2E] = 0xFEA5;
        isolForm[0x2F] = 0xFEA9;
        isolForm[0x30] = 0xFEAB;
        isolForm[0x31] = 0xFEAD;
        isolForm[0x32] = 0xFEAF;
        isolForm[0x33] = 0xFEB1;
        isolForm[0x34] = 0xFEB5;
        isolForm[0x35] = 0xFEB9;
        isolForm[0x36] = 0xFEBD;
        isolForm[0x37] = 0xFEC1;
        isolForm[0x38] = 0xFEC5;
        isolForm[0x39] = 0xFEC9;
        isolForm[0x3A] = 0xFECD;
        isolForm[0x41] = 0xFED1;
        isolForm[0x42] = 0xFED5;
        isolForm[0x43] = 0xFED9;
        isolForm[0x44] = 0xFEDD;
        isolForm[0x45] = 0xFEE1;
        isolForm[0x46] = 0xFEE5;
        isolForm[0x47] = 0xFEE9;
        isolForm[0x48] = 0xFEED;
        isolForm[0x49] = 0xFEEF;
        isolForm[0x4A] = 0xFEF1;
        isolForm[0x4B] = 0xFE70;
        isolForm[0x4C] = 0xFE72;
        isolForm[0x4D] = 0xFE74;
        isolForm[0x4E] = 0xFE76;
        isolForm[0x4F] = 0xFE78;
        isolForm[0x50] = 0xFE7A;
        isolForm[0x51] = 0xFE7C;
        isolForm[0x52] = 0xFE7E;
        isolForm[0x71] = 0xFB50;
        isolForm[0x77] = 0xFBDD;
        isolForm[0x79] = 0xFB66;
        isolForm[0x7A] = 0xFB5E;
        isolForm[0x7B] = 0xFB52;
        isolForm[0x7E] = 0xFB56;
        isolForm[0x7F] = 0xFB62;
        isolForm[0x80] = 0xFB5A;
        isolForm[0x83] = 0xFB76;
        isolForm[0x84] = 0xFB72;
        isolForm[0x86] = 0xFB7A;
        isolForm[0x87] = 0xFB7E;
        isolForm[0x88] = 0xFB88;
        isolForm[0x8C] = 0xFB84;
        isolForm[0x8D] = 0xFB82;
        isolForm[0x8E] = 0xFB86;
        isolForm[0x91] = 0xFB8C;
        isolForm[0x98] = 0xFB8A;
        isolForm[0xA4] = 0xFB6A;
        isolForm[0xA6] = 0xFB6E;
        isolForm[0xA9] = 0xFB8E;
        isolForm[0xAD] = 0xFBD3;
        isolForm[0xAF] = 0xFB92;
        isolForm[0xB1] = 0xFB9A;
        isolForm[0xB3] = 0xFB96;
        isolForm[0xBA] = 0xFB9E;
        isolForm[0xBB] = 0xFBA0;
        isolForm[0xBE] = 0xFBAA;
        isolForm[0xC0] = 0xFBA4;
        isolForm[0xC1] = 0xFBA6;
        isolForm[0xC5] = 0xFBE0;
        isolForm[0xC6] = 0xFBD9;
        isolForm[0xC7] = 0xFBD7;
        isolForm[0xC8] = 0xFBDB;
        isolForm[0xC9] = 0xFBE2;
        isolForm[0xCB] = 0xFBDE;
        isolForm[0xCC] = 0xFBFC;
        isolForm[0xD0] = 0xFBE4;
        isolForm[0xD2] = 0xFBAE;
        isolForm[0xD3] = 0xFBB0;
    }

    /**
     * Only static members are used, and the private constructor stops instances.
     */
    private SimpleArabicSubstitution() {}

    /**
     * Returns true for the listed combining-mark ranges; substitute treats these as see-through,
     * keeping the letters on both sides joined.
     */
    private static boolean isHarakat(char letter)
    {
        if((letter >= 0x0610 && letter <= 0x061A) || (letter >= 0x64B && letter <= 0x65F)
                || letter == 0x670 || (letter >= 0x6D6 && letter <= 0x6DC)
                || (letter >= 0x06DF && letter <= 0x06E8) || (letter >= 0x06EA && letter <= 0x06ED)
                || (letter >= 0x08D4 && letter <= 0x08E1) || (letter >= 0x08E3 && letter <= 0x08FF))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns value itself when it is null, empty or has no class 5 character; otherwise returns a
     * new builder with one char per input index minus those absorbed into ligatures. Each absorbed
     * index into value is passed to ligatures, and the ligature pass runs only when ligatures is
     * not null.
     */
    public static CharSequence substitute(CharSequence value, AbstractLigatureForms ligatureStrategy,
                                          Consumer<Integer> ligatures)
    {
        // One state per input index, allocated on the first mark or class 5 letter; slots of other
        // characters stay UNKNOWN.
        int[] letters = null;
        StringBuilder result = null;
        // Index of the last character that was not a mark, or -1 before the first one.
        int prevChar = -1;
        char letter;
        int letterClass;

        if(value==null || value.length()==0)
            return value;

        for(int i=0; i<value.length(); i++)
        {
            letter = value.charAt(i);
            letterClass = BidiClass.getBidiClass(letter);

            // Leaving prevChar unchanged for a mark lets letter, mark, letter join as if the mark
            // were absent.
            if(isHarakat(letter))
            {
                if(letters==null)
                    letters = new int[value.length()];
                letters[i] = HARAKAT;
            }
            // bidi class AL
            else if(letterClass==5)
            {
                if(result==null)
                    result = new StringBuilder(value.length());
                if(letters==null)
                    letters = new int[value.length()];

                // A letter with no earlier non-mark character starts out isolated.
                if(prevChar==-1)
                    letters[i] = ISOLATED;
                else
                {
                    // Here the earlier state can only be UNKNOWN, ISOLATED or FINAL, because
                    // INITIAL and MEDIAL are given only when a later letter joins.
                    int previousLetterForm = letters[prevChar];

                    // Each check that fails leaves the new letter isolated and the earlier letter
                    // as it was. For three joining letters: the first starts ISOLATED; the second
                    // makes it INITIAL and is FINAL; the third turns the second to MEDIAL and is
                    // FINAL.
                    if(previousLetterForm==UNKNOWN)
                        letters[i] = ISOLATED;
                    else if(!connectWithLetterBefore(letter))
                        letters[i] = ISOLATED;
                    else if(!connectWithLetterAfter(value.charAt(prevChar)))
                        letters[i] = ISOLATED;
                    else if(previousLetterForm==FINAL && !connectWithLettersBeforeAfter(value.charAt(prevChar)))
                        letters[i] = ISOLATED;
                    else if(previousLetterForm==ISOLATED)
                    {
                        letters[prevChar] = INITIAL;
                        letters[i] = FINAL;
                    }
                    else
                    {
                        letters[prevChar] = MEDIAL;
                        letters[i] = FINAL;
                    }
                }

                // Every non-mark character moves prevChar, including the non-letters handled by
                // the else branch below, whose UNKNOWN state makes the next letter isolated.
                prevChar = i;
            }
            else
                prevChar = i;
        }

        // result is allocated only for class 5 letters, so input made only of marks is returned as
        // given.
        if (result==null || letters==null)
            return value;

        if(ligatures!=null)
        {
            HashMap<Integer, AbstractLigatureForms.SecondLigElement> firstElement;
            AbstractLigatureForms.SecondLigElement secondElement;

            // i may jump ahead inside the loop, so characters already merged into a ligature are
            // never used as a first element.
            for(int i=0; i<letters.length; i++)
            {
                if(letters[i]==HARAKAT || letters[i]==REMOVED)
                    continue;

                // Non-letter characters in state UNKNOWN are looked up too; only marks and
                // absorbed characters are skipped.
                firstElement = ligatureStrategy.getLigatureMap(value.charAt(i));
                if(firstElement==null)
                    continue;

                // Skipping marks lets a ligature span them; the marks keep their slots and are
                // written after the ligature character.
                int secondIndex = nextCharIndex(letters, i);
                if(secondIndex<=-1)
                    continue;

                secondElement = firstElement.get((int)value.charAt(secondIndex));

                if(secondElement==null)
                    continue;

                AbstractLigatureForms.Ligature ligature = secondElement.ligature;
                int thirdIndex = nextCharIndex(letters, secondIndex);
                int lastIndex = secondIndex;

                // A three-element ligature wins only if it has a code point for the form given by
                // the first and third characters' states; otherwise the two-element one is tried.
                if(thirdIndex>-1)
                {
                    AbstractLigatureForms.Ligature threeElementLig = secondElement.thirdElementLigMap.get((int)value.charAt(thirdIndex));
                    if(threeElementLig!=null)
                    {
                        int ligForm = getLigatureFormIndex(letters[i], letters[thirdIndex]);
                        if(threeElementLig.mUnicodes[ligForm]!=0)
                        {
                            ligature = threeElementLig;
                            lastIndex = thirdIndex;
                        }
                    }
                }

                // ligature is null when the pair exists only as the start of three-element
                // ligatures and none of them applied.
                if(ligature==null)
                    continue;

                // The first and last states give the slot: first ISOLATED and last FINAL give 0,
                // first FINAL and last MEDIAL give 2. A 0 in that slot means the ligature has no
                // such form and the characters stay separate.
                int ligForm = getLigatureFormIndex(letters[i], letters[lastIndex]);
                if(ligature.mUnicodes[ligForm]!=0)
                {
                    // The code point replaces the first character's state, and the output loop
                    // tells it apart by its value being above LAST.
                    letters[i] = ligature.mUnicodes[ligForm];

                    if(lastIndex!=secondIndex)
                    {
                        letters[secondIndex] = REMOVED;
                        ligatures.accept(secondIndex);
                    }
                    letters[lastIndex] = REMOVED;
                    ligatures.accept(lastIndex);
                    // Moving i to the last absorbed index means the loop's increment resumes after
                    // the ligature.
                    i = lastIndex;
                }
            }
        }

        // Absorbed characters are dropped, so the output is shorter than value by the number of
        // indexes reported to ligatures.
        for(int i=0; i<letters.length; i++)
        {
            if(letters[i]==REMOVED)
                continue;

            // getForm is called with ch as its default, so a letter with no entry for its state
            // keeps its original code point.
            char ch = value.charAt(i);
            switch(letters[i])
            {
                case ISOLATED:
                    ch = getForm(ch, ch, isolForm);
                    break;
                case INITIAL:
                    ch = getForm(ch, ch, initForm);
                    break;
                case MEDIAL:
                    ch = getForm(ch, ch, medialForm);
                    break;
                case FINAL:
                    ch = getForm(ch, ch, finalForm);
                    break;
                // character from added ligature
                default:
                    // UNKNOWN (0) and HARAKAT (5) are not above LAST, so those characters pass
                    // through unchanged.
                    if(letters[i]>LAST)
                        ch = (char)letters[i];
            }

            result.append(ch);
        }

        return result;
    }

    /**
     * Returns the index of the next non-mark slot after current, or -1 if only marks follow;
     * REMOVED slots are not skipped.
     */
    private static int nextCharIndex(int[] letters, int current)
    {
        for(int i=current+1; i<letters.length; i++)
        {
            if(letters[i]!=HARAKAT)
                return i;
        }

        return -1;
    }

    /**
     * Detect if a character connects on both sides (it has a medial form).
     */
    private static boolean connectWithLettersBeforeAfter(char letter)
    {
        // The default 0 makes a missing table entry show as 0, but a character outside U+0600 to
        // U+06FF comes back as itself and so counts as connecting.
        char ch = getForm(letter, (char)0, medialForm);
        return ch!=(char)0;
    }

    /**
     * Detect if a character can connect to the character after it (it has an initial or medial form).
     */
    private static boolean connectWithLetterAfter(char letter)
    {
        char ch = getForm(letter, (char)0, initForm);
        if(ch==(char)0)
            ch = getForm(letter, (char)0, medialForm);
        return ch!=(char)0;
    }

    /**
     * Detect if a character can connect to the character before it (it has a final or medial form).
     */
    private static boolean connectWithLetterBefore(char letter)
    {
        char ch = getForm(letter, (char)0, finalForm);
        if(ch==(char)0)
            ch = getForm(letter, (char)0, medialForm);
        return ch!=(char)0;
    }

    /**
     * For 0x0628 with initForm the index is 0x28 and the result 0xFE91. Out-of-range input returns
     * thisChar rather than defaultChar, while an empty in-range slot returns defaultChar.
     */
    private static char getForm(char thisChar, char defaultChar, int[] formTable)
    {
        int index = thisChar - 0x600;
        if(index<0 || index>=formTable.length)
            return thisChar;

        char res = (char)formTable[index];
        return res==0? defaultChar: res;
    }

    /**
     * @return its value relates to indexes of mUnicodes
     */
    public static int getLigatureFormIndex(int firstType, int secondType)
    {
        // ISOLATED or INITIAL first with ISOLATED or FINAL last gives 0, joined onward gives 1;
        // MEDIAL or FINAL first gives 3 when the last ends the chain and 2 when it joins on. Any
        // other first state gives 0.
        switch(firstType)
        {
            case INITIAL:
            case ISOLATED:
                return (secondType==ISOLATED || secondType==FINAL)? 0: 1;
            case MEDIAL:
            case FINAL:
                return (secondType==ISOLATED || secondType==FINAL)? 3: 2;
            default:
                return 0;
        }
    }

    /**
     * These getters return the letter itself when the table has no entry or the letter lies
     * outside U+0600 to U+06FF.
     */
    public static char getIsolForm(char letter)
    {
        return getForm(letter, letter, isolForm);
    }
    public static char getInitForm(char letter)
    {
        return getForm(letter, letter, initForm);
    }
    public static char getMedialForm(char letter)
    {
        return getForm(letter, letter, medialForm);
    }
    public static char getFinalForm(char letter)
    {
        return getForm(letter, letter, finalForm);
    }

    /**
     * Determines the normal (non presentation form)
     */
    public static char getNormalForm(char letter)
    {
        // 0xFB52 maps to 0x067B through baseLetterA; 0xFE71 has a 0 entry and comes back
        // unchanged, as does any code point beyond both tables.
        if(letter>=START_FORM_TABLE_A && letter<(START_FORM_TABLE_A+baseLetterA.length))
        {
            char result = (char)baseLetterA[letter - START_FORM_TABLE_A];
            return result==0? letter: result;
        }
        else if(letter>=START_FORM_TABLE_B && letter<(START_FORM_TABLE_B+baseLetterB.length))
        {
            char result = (char)baseLetterB[letter - START_FORM_TABLE_B];
            return result==0? letter: result;
        }
        else
            return letter;
    }

    /**
     * True only for code points whose entry in baseLetterA or baseLetterB is nonzero, so 0xFE71
     * and 0xFEF5 both give false.
     */
    public static boolean isPresentationForm(char letter)
    {
        if(letter>=START_FORM_TABLE_A && letter<(START_FORM_TABLE_A+baseLetterA.length))
        {
            char result = (char)baseLetterA[letter - START_FORM_TABLE_A];
            if(result!=0)
                return true;
            else
                return false;
        }
        else if(letter>=START_FORM_TABLE_B && letter<(START_FORM_TABLE_B+baseLetterB.length))
        {
            char result = (char)baseLetterB[letter - START_FORM_TABLE_B];
            if(result!=0)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Any form other than ISOLATED to FINAL, including UNKNOWN, returns the letter unchanged.
     */
    public static char getForm(char letter, int form)
    {
        char result = letter;
        switch(form)
        {
            case ISOLATED:
                result = getIsolForm(letter);
                break;
            case INITIAL:
                result = getInitForm(letter);
                break;
            case MEDIAL:
                result = getMedialForm(letter);
                break;
            case FINAL:
                result = getFinalForm(letter);
                break;
        }

        return result;
    }

    /**
     *
     * @param ligForm index of ligature element type as used by mUnicodes array
     */
    public static int[] getLigatureElementForm(int ligForm)
    {
        // Any ligForm other than 0 to 3 yields {UNKNOWN, UNKNOWN}.
        int[] result = new int[2];

        // Gives the state pair for each ligature slot, matching getLigatureFormIndex:
        // getLigatureFormIndex(MEDIAL, MEDIAL) is 2, and slot 2 gives {MEDIAL, MEDIAL}.
        switch(ligForm)
        {
            case 0:
                result[0] = INITIAL;
                result[1] = FINAL;
                break;
            case 1:
                result[0] = INITIAL;
                result[1] = MEDIAL;
                break;
            case 2:
                result[0] = MEDIAL;
                result[1] = MEDIAL;
                break;
            case 3:
                result[0] = MEDIAL;
                result[1] = FINAL;
                break;
        }

        return result;
    }

    /**
     * Rejoins the Arabic letters at the boundary of two merged words, forming a ligature where possible.
     */
    public static boolean fixSubstitutionOnWordMerge(StringBuilder first, boolean allowFirst, StringBuilder second, boolean allowLast)
    {
        // Returns false when either side is empty, when neither side may change, or when the
        // boundary is not AL on both sides, or when the first letter cannot join forward.
        // Otherwise it returns true, even if nothing was rewritten.
        if(first.length()<=0 || second.length()<=0 || (!allowFirst && !allowLast))
            return false;

        // search backwards for the last Arabic letter, skipping non-spacing marks
        int startIndex = first.length()-1;
        // start keeps the last character looked at; it is only used when startAL is true.
        char start = 0;
        boolean startAL = false;
        for(; startIndex>=0 ;startIndex--)
        {
            start = first.charAt(startIndex);
            byte bidiClass = BidiClass.getBidiClass(start);
            if(bidiClass==5)
            {
                startAL = true;
                break;
            }
            else if(bidiClass!=14)
                break;
        }
        // Only the first character of second is checked; a leading mark there makes the method
        // return false.
        char end = second.charAt(0);

        if(!startAL || BidiClass.getBidiClass(end)!=5)
            return false;

        // Both boundary letters are already shaped, so they are mapped back to base letters before
        // any table lookup; 0xFEF5 and above, beyond baseLetterB, stay as they are.
        char startNormal = getNormalForm(start);
        char endNormal = getNormalForm(end);

        if(!connectWithLetterAfter(startNormal))
            return false;

        // A letter that was the final form of its base was joined to its left and now also joins
        // right, so it becomes MEDIAL; any other shape becomes INITIAL.
        int startForm;
        if(start==getFinalForm(startNormal))
            startForm = MEDIAL;
        else
            startForm = INITIAL;

        // A second letter in its initial form already joined onward and now also joins back, so it
        // becomes MEDIAL; otherwise FINAL.
        int endForm;
        if(end==getInitForm(endNormal))
            endForm = MEDIAL;
        else
            endForm = FINAL;

        if (allowFirst && allowLast)
        {
            // Only two-element ligatures from ArabicLigatureFormsSimplified.INSTANCE are tried
            // here, and only when both sides may change, since the ligature replaces the last
            // letter of first and deletes the first character of second.
            HashMap<Integer, AbstractLigatureForms.SecondLigElement> firstElement = ArabicLigatureFormsSimplified.INSTANCE.getLigatureMap(startNormal);
            if(firstElement!=null)
            {
                AbstractLigatureForms.SecondLigElement secondElement = firstElement.get((int) endNormal);
                if(secondElement!=null && secondElement.ligature!=null)
                {
                    int ligForm = getLigatureFormIndex(startForm, endForm);
                    if(secondElement.ligature.mUnicodes[ligForm]!=0)
                    {
                        start = (char)secondElement.ligature.mUnicodes[ligForm];
                        // Setting end to 0 marks that the ligature was applied, so the reshaping
                        // below is skipped.
                        end = 0;
                        first.setCharAt(startIndex, start);
                        second.deleteCharAt(0);
                    }
                }
            }
        }

        if(end!=0)
        {
            if(allowFirst)
            {
                // fixLigForm first adjusts code points 0xFEF5 to 0xFEFC, which getForm leaves
                // unchanged because they lie outside U+0600 to U+06FF.
                start = getForm(fixLigForm(startNormal, startForm), startForm);
                first.setCharAt(startIndex, start);
            }
            if(allowLast)
            {
                end = getForm(fixLigForm(endNormal, endForm), endForm);
                second.setCharAt(0, end);
            }
        }

        return true;
    }

    /**
     * In 0xFEF5 to 0xFEFC, ISOLATED and INITIAL yield the odd code of each pair and other forms
     * the even one: 0xFEF6 with INITIAL gives 0xFEF5, and 0xFEF5 with MEDIAL gives 0xFEF6.
     */
    private static char fixLigForm(char ligature, int form)
    {
        // out of range
        if(ligature<0xFEF5 || ligature>0xFEFC)
            return ligature;

        switch(form)
        {
            case ISOLATED:
            case INITIAL:
                if(ligature%2==0)
                    ligature--;
                break;
            default:
                if(ligature%2==1)
                    ligature++;
        }

        return ligature;
    }
}
