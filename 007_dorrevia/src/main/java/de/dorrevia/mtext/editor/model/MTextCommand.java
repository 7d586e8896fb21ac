/*
 * Defines a closed catalogue of dot-prefixed text commands. Each one is a fixed instance holding a
 * numeric ident, its spelling and a support level, and the class offers three ways to reach them.
 * getCommand(String) hashes two characters of a line into a switch key, then checks the rest of
 * the spelling and requires the name to end the text or be followed by a space. getCommand(int)
 * maps an ident back to its instance. ALL_COMMANDS lists the 159 named commands in ident order,
 * without UNKNOWN. A lookup that finds nothing yields the shared UNKNOWN instance, never null, so
 * callers compare against UNKNOWN or UNKNOWN_ID.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Instances exist only as the static constants below, because the constructor is private, so the
 * set of commands is fixed once the class loads. Two instances are equal exactly when their idents
 * match, and hashCode returns the ident, so the constants work as map keys. The idents run from 1
 * to 159, each used once, plus -1 for UNKNOWN, so equality here behaves like identity.
 */
public class MTextCommand {
    
    /**
     * Numeric ident, distinct across all constants. It alone drives equals, hashCode and the
     * reverse lookup getCommand(int), so renumbering an existing command changes which instance a
     * stored integer resolves to.
     */
    private final int mIdent;
    
    /**
     * Spelling including the leading dot, returned by both getValue and toString.
     * getCommand(String) never reads this field; it compares against literal fragments written
     * into its switch, so a change of spelling here has to be repeated there by hand.
     */
    private final String mCommand;
    
    /**
     * Support level fixed at construction. No lookup filters on it: getCommand returns deprecated
     * and unsupported commands exactly as it returns supported ones, so callers that care must
     * check this value themselves.
     */
    private final MTextCommandSupportLevel mSupportLevel;
    
    /**
     * Ident of the fallback command. getCommandId returns it for text that matches nothing.
     * getCommand(int) sends it, like any other unlisted integer, through its default branch back
     * to UNKNOWN.
     */
    public static final int UNKNOWN_ID = -1;
    /**
     * Shared fallback returned by both lookups instead of null, and marked unsupported.
     * getCommand(String) starts every call with this value and replaces it only after a case has
     * confirmed a full name.
     */
    public static final MTextCommand UNKNOWN = new MTextCommand(UNKNOWN_ID, "", MTextCommandSupportLevel.UNSUPPORTED);

    /**
     * Each command follows one pattern: an ident, the spelling, and the instance built from both.
     * getCommand(String) reaches ABS at key 2638, computed as 'A' (65) plus 31 times 'S' (83, the
     * character at index 3). ASSIGN yields the same key, so that case tests "BS" plus a terminator
     * before it tries "SSIGN".
     */
    public static final int ABS_ID = 1;
    public static final String ABS_VAL = ".ABS";
    public static final MTextCommand ABS = new MTextCommand(ABS_ID, ABS_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".ADA" keys to 65 + 31 × 65 = 2080. No other command shares that value, so its case holds a
     * single test: "DA" at index 2, then end of text or a space.
     */
    public static final int ADA_ID = 2;
    public static final String ADA_VAL = ".ADA";
    public static final MTextCommand ADA = new MTextCommand(ADA_ID, ADA_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".ADD" and ".AND" both key to 65 + 31 × 68 = 2173, because the key never looks at index 2.
     * The case tells them apart by the two characters from index 2, "DD" versus "ND".
     */
    public static final int ADD_ID = 3;
    public static final String ADD_VAL = ".ADD";
    public static final MTextCommand ADD = new MTextCommand(ADD_ID, ADD_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".ALI" keys to 65 + 31 × 73 = 2328, a value no other command uses.
     */
    public static final int ALI_ID = 4;
    public static final String ALI_VAL = ".ALI";
    public static final MTextCommand ALI = new MTextCommand(ALI_ID, ALI_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Deprecated, yet still returned by getCommand(String), from key 2173 after the ADD test has
     * failed on index 2.
     */
    public static final int AND_ID = 5;
    public static final String AND_VAL = ".AND";
    public static final MTextCommand AND = new MTextCommand(AND_ID, AND_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int ANN_ID = 6;
    public static final String ANN_VAL = ".ANN";
    public static final MTextCommand ANN = new MTextCommand(ANN_ID, ANN_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".ARC" keys to 65 + 31 × 67 = 2142. The third letter C places it beside DEC, INC and LOC,
     * whose different first letters move their keys to 2145, 2150 and 2153.
     */
    public static final int ARC_ID = 7;
    public static final String ARC_VAL = ".ARC";
    public static final MTextCommand ARC = new MTextCommand(ARC_ID, ARC_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int BOT_ID = 8;
    public static final String BOT_VAL = ".BOT";
    public static final MTextCommand BOT = new MTextCommand(BOT_ID, BOT_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".BOX" keys to 66 + 31 × 88 = 2794. Third letter X gives the highest group of three-letter
     * keys apart from the Y and Z names.
     */
    public static final int BOX_ID = 9;
    public static final String BOX_VAL = ".BOX";
    public static final MTextCommand BOX = new MTextCommand(BOX_ID, BOX_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".BSM" keys to 66 + 31 × 77 = 2453, one below the CLM/COM/COMPATIBILITY case at 2454, which
     * differs only by the first letter.
     */
    public static final int BSM_ID = 10;
    public static final String BSM_VAL = ".BSM";
    public static final MTextCommand BSM = new MTextCommand(BSM_ID, BSM_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".CEN" keys to 67 + 31 × 78 = 2485 and shares that case with CON and CONTINUE. CEN is tested
     * first and fails at once on anything other than "EN" at index 2.
     */
    public static final int CEN_ID = 11;
    public static final String CEN_VAL = ".CEN";
    public static final MTextCommand CEN = new MTextCommand(CEN_ID, CEN_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".CHK" keys to 67 + 31 × 75 = 2392; ECK, MSK and STK sit on 2394, 2402 and 2408 for the same
     * reason.
     */
    public static final int CHK_ID = 12;
    public static final String CHK_VAL = ".CHK";
    public static final MTextCommand CHK = new MTextCommand(CHK_ID, CHK_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int CLM_ID = 13;
    public static final String CLM_VAL = ".CLM";
    public static final MTextCommand CLM = new MTextCommand(CLM_ID, CLM_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int COL_ID = 14;
    public static final String COL_VAL = ".COL";
    public static final MTextCommand COL = new MTextCommand(COL_ID, COL_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".COM" shares key 2454 with CLM and COMPATIBILITY. ".COMPATIBILITY" fails the COM test
     * because index 4 holds 'P', not a space, and it reaches its own test only afterwards.
     */
    public static final int COM_ID = 15;
    public static final String COM_VAL = ".COM";
    public static final MTextCommand COM = new MTextCommand(COM_ID, COM_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".CON" and ".CONTINUE" both start "ON" at index 2. The CON test wins only when index 4 is
     * missing or a space, which leaves ".CONTINUE" to its own check at length 9.
     */
    public static final int CON_ID = 16;
    public static final String CON_VAL = ".CON";
    public static final MTextCommand CON = new MTextCommand(CON_ID, CON_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int COP_ID = 17;
    public static final String COP_VAL = ".COP";
    public static final MTextCommand COP = new MTextCommand(COP_ID, COP_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".COS" keys to 67 + 31 × 83 = 2640, the same as CASE and CASE_DEFAULT, because all three
     * have C first and S at index 3.
     */
    public static final int COS_ID = 18;
    public static final String COS_VAL = ".COS";
    public static final MTextCommand COS = new MTextCommand(COS_ID, COS_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int CVR_ID = 19;
    public static final String CVR_VAL = ".CVR";
    public static final MTextCommand CVR = new MTextCommand(CVR_ID, CVR_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int DBL_ID = 20;
    public static final String DBL_VAL = ".DBL";
    public static final MTextCommand DBL = new MTextCommand(DBL_ID, DBL_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".DEC" and ".DSC" both key to 68 + 31 × 67 = 2145 and are split by "EC" versus "SC" at index
     * 2.
     */
    public static final int DEC_ID = 21;
    public static final String DEC_VAL = ".DEC";
    public static final MTextCommand DEC = new MTextCommand(DEC_ID, DEC_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".DIV" keys to 68 + 31 × 86 = 2734; V at index 3 appears only here and in MOV (2743).
     */
    public static final int DIV_ID = 22;
    public static final String DIV_VAL = ".DIV";
    public static final MTextCommand DIV = new MTextCommand(DIV_ID, DIV_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int DSC_ID = 23;
    public static final String DSC_VAL = ".DSC";
    public static final MTextCommand DSC = new MTextCommand(DSC_ID, DSC_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Marked unsupported, but getCommand(String) still returns it for ".DUP" (key 68 + 31 × 80 =
     * 2548). Only the support level tells callers to reject it.
     */
    public static final int DUP_ID = 24;
    public static final String DUP_VAL = ".DUP";
    public static final MTextCommand DUP = new MTextCommand(DUP_ID, DUP_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    /**
     * ".END" keys to 69 + 31 × 68 = 2177, four above ADD/AND because E follows A by four codes
     * while both third letters are D.
     */
    public static final int END_ID = 25;
    public static final String END_VAL = ".END";
    public static final MTextCommand END = new MTextCommand(END_ID, END_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Idents follow declaration order, not spelling: END is 25 and ECK 26. ".ECK" keys to 69 + 31
     * × 75 = 2394.
     */
    public static final int ECK_ID = 26;
    public static final String ECK_VAL = ".ECK";
    public static final MTextCommand ECK = new MTextCommand(ECK_ID, ECK_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int ELS_ID = 27;
    public static final String ELS_VAL = ".ELS";
    public static final MTextCommand ELS = new MTextCommand(ELS_ID, ELS_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".EOJ" keys to 69 + 31 × 74 = 2363, the only key with J at index 3.
     */
    public static final int EOJ_ID = 28;
    public static final String EOJ_VAL = ".EOJ";
    public static final MTextCommand EOJ = new MTextCommand(EOJ_ID, EOJ_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int EST_ID = 29;
    public static final String EST_VAL = ".EST";
    public static final MTextCommand EST = new MTextCommand(EST_ID, EST_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int ETX_ID = 30;
    public static final String ETX_VAL = ".ETX";
    public static final MTextCommand ETX = new MTextCommand(ETX_ID, ETX_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".EXP" and ".EXPLAINMODE" share key 69 + 31 × 80 = 2549. For ".EXPLAINMODE" the EXP test
     * fails because index 4 holds 'L'.
     */
    public static final int EXP_ID = 31;
    public static final String EXP_VAL = ".EXP";
    public static final MTextCommand EXP = new MTextCommand(EXP_ID, EXP_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Unsupported. ".FLG" keys to 70 + 31 × 71 = 2271 and is still returned by the text lookup.
     */
    public static final int FLG_ID = 32;
    public static final String FLG_VAL = ".FLG";
    public static final MTextCommand FLG = new MTextCommand(FLG_ID, FLG_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    /**
     * ".FON" keys to 70 + 31 × 78 = 2488, three above CEN/CON/CONTINUE at 2485, since F is three
     * codes after C.
     */
    public static final int FON_ID = 33;
    public static final String FON_VAL = ".FON";
    public static final MTextCommand FON = new MTextCommand(FON_ID, FON_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Declared after FON, so its ident 34 does not follow spelling order. ".FNT" keys to 70 + 31 ×
     * 84 = 2674.
     */
    public static final int FNT_ID = 34;
    public static final String FNT_VAL = ".FNT";
    public static final MTextCommand FNT = new MTextCommand(FNT_ID, FNT_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int FRM_ID = 35;
    public static final String FRM_VAL = ".FRM";
    public static final MTextCommand FRM = new MTextCommand(FRM_ID, FRM_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int FWD_ID = 36;
    public static final String FWD_VAL = ".FWD";
    public static final MTextCommand FWD = new MTextCommand(FWD_ID, FWD_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".GET" and ".GOT" both key to 71 + 31 × 84 = 2675, differing only at index 2, which the key
     * ignores; "ET" versus "OT" decides.
     */
    public static final int GET_ID = 37;
    public static final String GET_VAL = ".GET";
    public static final MTextCommand GET = new MTextCommand(GET_ID, GET_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Reached only when the GET test in case 2675 has failed.
     */
    public static final int GOT_ID = 38;
    public static final String GOT_VAL = ".GOT";
    public static final MTextCommand GOT = new MTextCommand(GOT_ID, GOT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int GRF_ID = 39;
    public static final String GRF_VAL = ".GRF";
    public static final MTextCommand GRF = new MTextCommand(GRF_ID, GRF_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int HDR_ID = 40;
    public static final String HDR_VAL = ".HDR";
    public static final MTextCommand HDR = new MTextCommand(HDR_ID, HDR_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int HYP_ID = 41;
    public static final String HYP_VAL = ".HYP";
    public static final MTextCommand HYP = new MTextCommand(HYP_ID, HYP_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".IF" has only three characters, so the key takes 32 for the missing index 3: 73 + 31 × 32 =
     * 1065. ".IF x" has a real space there and yields the same key, so both forms reach the same
     * case.
     */
    public static final int IF_ID = 42;
    public static final String IF_VAL = ".IF";
    public static final MTextCommand IF = new MTextCommand(IF_ID, IF_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".IFN" keys to 73 + 31 × 78 = 2491, nowhere near IF's 1065, because its index 3 holds 'N'
     * instead of a space or nothing.
     */
    public static final int IFN_ID = 43;
    public static final String IFN_VAL = ".IFN";
    public static final MTextCommand IFN = new MTextCommand(IFN_ID, IFN_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int IMG_ID = 44;
    public static final String IMG_VAL = ".IMG";
    public static final MTextCommand IMG = new MTextCommand(IMG_ID, IMG_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int INC_ID = 45;
    public static final String INC_VAL = ".INC";
    public static final MTextCommand INC = new MTextCommand(INC_ID, INC_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".KEY" keys to 75 + 31 × 89 = 2834, next to LAYOUT at 2835, which also has Y at index 3.
     */
    public static final int KEY_ID = 46;
    public static final String KEY_VAL = ".KEY";
    public static final MTextCommand KEY = new MTextCommand(KEY_ID, KEY_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".LAB" and ".LIB" share key 76 + 31 × 66 = 2122 and are split by "AB" versus "IB" at index
     * 2.
     */
    public static final int LAB_ID = 47;
    public static final String LAB_VAL = ".LAB";
    public static final MTextCommand LAB = new MTextCommand(LAB_ID, LAB_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".LEN" and ".LIN" share key 76 + 31 × 78 = 2494; LEN is tested first.
     */
    public static final int LEN_ID = 48;
    public static final String LEN_VAL = ".LEN";
    public static final MTextCommand LEN = new MTextCommand(LEN_ID, LEN_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Unsupported, but returned for ".LIB" or ".LIB args" all the same.
     */
    public static final int LIB_ID = 49;
    public static final String LIB_VAL = ".LIB";
    public static final MTextCommand LIB = new MTextCommand(LIB_ID, LIB_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int LIN_ID = 50;
    public static final String LIN_VAL = ".LIN";
    public static final MTextCommand LIN = new MTextCommand(LIN_ID, LIN_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int LOC_ID = 51;
    public static final String LOC_VAL = ".LOC";
    public static final MTextCommand LOC = new MTextCommand(LOC_ID, LOC_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int LOG_ID = 52;
    public static final String LOG_VAL = ".LOG";
    public static final MTextCommand LOG = new MTextCommand(LOG_ID, LOG_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int LOW_ID = 53;
    public static final String LOW_VAL = ".LOW";
    public static final MTextCommand LOW = new MTextCommand(LOW_ID, LOW_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int MAX_ID = 54;
    public static final String MAX_VAL = ".MAX";
    public static final MTextCommand MAX = new MTextCommand(MAX_ID, MAX_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int MNT_ID = 55;
    public static final String MNT_VAL = ".MNT";
    public static final MTextCommand MNT = new MTextCommand(MNT_ID, MNT_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    /**
     * ".MOD" shares key 77 + 31 × 68 = 2185 with MODEL. ".MODEL" fails the MOD test because index
     * 4 is 'E', then matches at length 6.
     */
    public static final int MOD_ID = 56;
    public static final String MOD_VAL = ".MOD";
    public static final MTextCommand MOD = new MTextCommand(MOD_ID, MOD_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int MOV_ID = 57;
    public static final String MOV_VAL = ".MOV";
    public static final MTextCommand MOV = new MTextCommand(MOV_ID, MOV_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int MSG_ID = 58;
    public static final String MSG_VAL = ".MSG";
    public static final MTextCommand MSG = new MTextCommand(MSG_ID, MSG_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int MSK_ID = 59;
    public static final String MSK_VAL = ".MSK";
    public static final MTextCommand MSK = new MTextCommand(MSK_ID, MSK_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int MUL_ID = 60;
    public static final String MUL_VAL = ".MUL";
    public static final MTextCommand MUL = new MTextCommand(MUL_ID, MUL_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int NEW_ID = 61;
    public static final String NEW_VAL = ".NEW";
    public static final MTextCommand NEW = new MTextCommand(NEW_ID, NEW_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int NGT_ID = 62;
    public static final String NGT_VAL = ".NGT";
    public static final MTextCommand NGT = new MTextCommand(NGT_ID, NGT_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Deprecated, in case 2682 between NGT and NOTE. For ".NOTE" this test fails on index 4 ('E'),
     * so NOTE is found next.
     */
    public static final int NOT_ID = 63;
    public static final String NOT_VAL = ".NOT";
    public static final MTextCommand NOT = new MTextCommand(NOT_ID, NOT_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int OCL_ID = 64;
    public static final String OCL_VAL = ".OCL";
    public static final MTextCommand OCL = new MTextCommand(OCL_ID, OCL_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".OR" is three characters, so the key is 79 + 31 × 32 = 1071; ".OR x" gives the same value.
     */
    public static final int OR_ID = 65;
    public static final String OR_VAL = ".OR";
    public static final MTextCommand OR = new MTextCommand(OR_ID, OR_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int ORN_ID = 66;
    public static final String ORN_VAL = ".ORN";
    public static final MTextCommand ORN = new MTextCommand(ORN_ID, ORN_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PAG_ID = 67;
    public static final String PAG_VAL = ".PAG";
    public static final MTextCommand PAG = new MTextCommand(PAG_ID, PAG_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PRO_ID = 68;
    public static final String PRO_VAL = ".PRO";
    public static final MTextCommand PRO = new MTextCommand(PRO_ID, PRO_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Digits at index 3 give keys below any letter: ".PA1" and ".PN1" key to 80 + 31 × 49 = 1599,
     * and each higher digit adds 31.
     */
    public static final int PA1_ID = 69;
    public static final String PA1_VAL = ".PA1";
    public static final MTextCommand PA1 = new MTextCommand(PA1_ID, PA1_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA2_ID = 70;
    public static final String PA2_VAL = ".PA2";
    public static final MTextCommand PA2 = new MTextCommand(PA2_ID, PA2_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA3_ID = 71;
    public static final String PA3_VAL = ".PA3";
    public static final MTextCommand PA3 = new MTextCommand(PA3_ID, PA3_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA4_ID = 72;
    public static final String PA4_VAL = ".PA4";
    public static final MTextCommand PA4 = new MTextCommand(PA4_ID, PA4_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA5_ID = 73;
    public static final String PA5_VAL = ".PA5";
    public static final MTextCommand PA5 = new MTextCommand(PA5_ID, PA5_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA6_ID = 74;
    public static final String PA6_VAL = ".PA6";
    public static final MTextCommand PA6 = new MTextCommand(PA6_ID, PA6_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA7_ID = 75;
    public static final String PA7_VAL = ".PA7";
    public static final MTextCommand PA7 = new MTextCommand(PA7_ID, PA7_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PA8_ID = 76;
    public static final String PA8_VAL = ".PA8";
    public static final MTextCommand PA8 = new MTextCommand(PA8_ID, PA8_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".PA9" keys to 80 + 31 × 57 = 1847, the top of the digit range that starts at 1599.
     */
    public static final int PA9_ID = 77;
    public static final String PA9_VAL = ".PA9";
    public static final MTextCommand PA9 = new MTextCommand(PA9_ID, PA9_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PGM_ID = 78;
    public static final String PGM_VAL = ".PGM";
    public static final MTextCommand PGM = new MTextCommand(PGM_ID, PGM_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Shares each key with the PA of the same digit. The case tries "A" then "N" followed by the
     * digit at index 2, so ".PN1" fails the PA1 test and matches next.
     */
    public static final int PN1_ID = 79;
    public static final String PN1_VAL = ".PN1";
    public static final MTextCommand PN1 = new MTextCommand(PN1_ID, PN1_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN2_ID = 80;
    public static final String PN2_VAL = ".PN2";
    public static final MTextCommand PN2 = new MTextCommand(PN2_ID, PN2_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN3_ID = 81;
    public static final String PN3_VAL = ".PN3";
    public static final MTextCommand PN3 = new MTextCommand(PN3_ID, PN3_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN4_ID = 82;
    public static final String PN4_VAL = ".PN4";
    public static final MTextCommand PN4 = new MTextCommand(PN4_ID, PN4_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN5_ID = 83;
    public static final String PN5_VAL = ".PN5";
    public static final MTextCommand PN5 = new MTextCommand(PN5_ID, PN5_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN6_ID = 84;
    public static final String PN6_VAL = ".PN6";
    public static final MTextCommand PN6 = new MTextCommand(PN6_ID, PN6_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN7_ID = 85;
    public static final String PN7_VAL = ".PN7";
    public static final MTextCommand PN7 = new MTextCommand(PN7_ID, PN7_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN8_ID = 86;
    public static final String PN8_VAL = ".PN8";
    public static final MTextCommand PN8 = new MTextCommand(PN8_ID, PN8_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PN9_ID = 87;
    public static final String PN9_VAL = ".PN9";
    public static final MTextCommand PN9 = new MTextCommand(PN9_ID, PN9_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".POS" keys to 80 + 31 × 83 = 2653, thirteen above the COS/CASE case because P is thirteen
     * codes after C.
     */
    public static final int POS_ID = 88;
    public static final String POS_VAL = ".POS";
    public static final MTextCommand POS = new MTextCommand(POS_ID, POS_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PRT_ID = 89;
    public static final String PRT_VAL = ".PRT";
    public static final MTextCommand PRT = new MTextCommand(PRT_ID, PRT_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PSZ_ID = 90;
    public static final String PSZ_VAL = ".PSZ";
    public static final MTextCommand PSZ = new MTextCommand(PSZ_ID, PSZ_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int PUT_ID = 91;
    public static final String PUT_VAL = ".PUT";
    public static final MTextCommand PUT = new MTextCommand(PUT_ID, PUT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int PWD_ID = 92;
    public static final String PWD_VAL = ".PWD";
    public static final MTextCommand PWD = new MTextCommand(PWD_ID, PWD_VAL, MTextCommandSupportLevel.UNSUPPORTED);

    public static final int PWI_ID = 93;
    public static final String PWI_VAL = ".PWI";
    public static final MTextCommand PWI = new MTextCommand(PWI_ID, PWI_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".SET" and ".SETCONTENT" share key 83 + 31 × 84 = 2687; index 4 decides between the short
     * name and the long one.
     */
    public static final int SET_ID = 94;
    public static final String SET_VAL = ".SET";
    public static final MTextCommand SET = new MTextCommand(SET_ID, SET_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".SIN" and ".SYN" share key 83 + 31 × 78 = 2501 and are split by "IN" versus "YN".
     */
    public static final int SIN_ID = 95;
    public static final String SIN_VAL = ".SIN";
    public static final MTextCommand SIN = new MTextCommand(SIN_ID, SIN_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SIZ_ID = 96;
    public static final String SIZ_VAL = ".SIZ";
    public static final MTextCommand SIZ = new MTextCommand(SIZ_ID, SIZ_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int SPC_ID = 97;
    public static final String SPC_VAL = ".SPC";
    public static final MTextCommand SPC = new MTextCommand(SPC_ID, SPC_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SQR_ID = 98;
    public static final String SQR_VAL = ".SQR";
    public static final MTextCommand SQR = new MTextCommand(SQR_ID, SQR_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int STF_ID = 99;
    public static final String STF_VAL = ".STF";
    public static final MTextCommand STF = new MTextCommand(STF_ID, STF_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int STG_ID = 100;
    public static final String STG_VAL = ".STG";
    public static final MTextCommand STG = new MTextCommand(STG_ID, STG_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int STK_ID = 101;
    public static final String STK_VAL = ".STK";
    public static final MTextCommand STK = new MTextCommand(STK_ID, STK_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int STR_ID = 102;
    public static final String STR_VAL = ".STR";
    public static final MTextCommand STR = new MTextCommand(STR_ID, STR_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int SUB_ID = 103;
    public static final String SUB_VAL = ".SUB";
    public static final MTextCommand SUB = new MTextCommand(SUB_ID, SUB_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SYN_ID = 104;
    public static final String SYN_VAL = ".SYN";
    public static final MTextCommand SYN = new MTextCommand(SYN_ID, SYN_VAL, MTextCommandSupportLevel.DEPRECATED);

    /**
     * ".TAB" keys to 84 + 31 × 66 = 2130, as do TABLE, TABLEHEADER and TABLEFOOTER, which all hold
     * B at index 3.
     */
    public static final int TAB_ID = 105;
    public static final String TAB_VAL = ".TAB";
    public static final MTextCommand TAB = new MTextCommand(TAB_ID, TAB_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int TOP_ID = 106;
    public static final String TOP_VAL = ".TOP";
    public static final MTextCommand TOP = new MTextCommand(TOP_ID, TOP_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int TXT_ID = 107;
    public static final String TXT_VAL = ".TXT";
    public static final MTextCommand TXT = new MTextCommand(TXT_ID, TXT_VAL, MTextCommandSupportLevel.DEPRECATED);

    public static final int UCT_ID = 108;
    public static final String UCT_VAL = ".UCT";
    public static final MTextCommand UCT = new MTextCommand(UCT_ID, UCT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int XOF_ID = 109;
    public static final String XOF_VAL = ".XOF";
    public static final MTextCommand XOF = new MTextCommand(XOF_ID, XOF_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".XON" keys to 88 + 31 × 78 = 2506 and ".ZON" to 2508. First letters only two codes apart
     * keep neighbouring keys distinct.
     */
    public static final int XON_ID = 110;
    public static final String XON_VAL = ".XON";
    public static final MTextCommand XON = new MTextCommand(XON_ID, XON_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int XPL_ID = 111;
    public static final String XPL_VAL = ".XPL";
    public static final MTextCommand XPL = new MTextCommand(XPL_ID, XPL_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int YOU_ID = 112;
    public static final String YOU_VAL = ".YOU";
    public static final MTextCommand YOU = new MTextCommand(YOU_ID, YOU_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int ZON_ID = 113;
    public static final String ZON_VAL = ".ZON";
    public static final MTextCommand ZON = new MTextCommand(ZON_ID, ZON_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".NDL" keys to 78 + 31 × 76 = 2434, one above MUL (2433) and one below OCL (2435).
     */
    public static final int NDL_ID = 114;
    public static final String NDL_VAL = ".NDL";
    public static final MTextCommand NDL = new MTextCommand(NDL_ID, NDL_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Index 3 is the third letter of the name even for longer names: ".BASE" keys to 66 + 31 × 83
     * = 2639 from 'B' and 'S'.
     */
    public static final int BASE_ID = 115;
    public static final String BASE_VAL = ".BASE";
    public static final MTextCommand BASE = new MTextCommand(BASE_ID, BASE_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * The key reads only 'E' and the 'P' at index 3, so ".EXPLAINMODE" lands on EXP's key 2549 and
     * is confirmed by "XPLAINMODE" plus a check at index 12.
     */
    public static final int EXPLAINMODE_ID = 116;
    public static final String EXPLAINMODE_VAL = ".EXPLAINMODE";
    public static final MTextCommand EXPLAINMODE = new MTextCommand(EXPLAINMODE_ID, EXPLAINMODE_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Tested in case 2130 after TAB. ".TABLE" passes "AB" but has 'L' at index 4, so the TAB test
     * fails and this one matches at length 6.
     */
    public static final int TABLE_ID = 117;
    public static final String TABLE_VAL = ".TABLE";
    public static final MTextCommand TABLE = new MTextCommand(TABLE_ID, TABLE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int ROW_ID = 118;
    public static final String ROW_VAL = ".ROW";
    public static final MTextCommand ROW = new MTextCommand(ROW_ID, ROW_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".CELL" has L at index 3 like ".COL", giving both 67 + 31 × 76 = 2423.
     */
    public static final int CELL_ID = 119;
    public static final String CELL_VAL = ".CELL";
    public static final MTextCommand CELL = new MTextCommand(CELL_ID, CELL_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int PAR_ID = 120;
    public static final String PAR_VAL = ".PAR";
    public static final MTextCommand PAR = new MTextCommand(PAR_ID, PAR_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int STYLE_ID = 121;
    public static final String STYLE_VAL = ".STYLE";
    public static final MTextCommand STYLE = new MTextCommand(STYLE_ID, STYLE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int DEBUG_ID = 122;
    public static final String DEBUG_VAL = ".DEBUG";
    public static final MTextCommand DEBUG = new MTextCommand(DEBUG_ID, DEBUG_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".TABLEHEADER" and ".TABLEFOOTER" both have twelve characters, so each test checks the full
     * ten letters from index 2 before the end or space at index 12.
     */
    public static final int TABLEHEADER_ID = 123;
    public static final String TABLEHEADER_VAL = ".TABLEHEADER";
    public static final MTextCommand TABLEHEADER = new MTextCommand(TABLEHEADER_ID, TABLEHEADER_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int FIXME_ID = 124;
    public static final String FIXME_VAL = ".FIXME";
    public static final MTextCommand FIXME = new MTextCommand(FIXME_ID, FIXME_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int TODO_ID = 125;
    public static final String TODO_VAL = ".TODO";
    public static final MTextCommand TODO = new MTextCommand(TODO_ID, TODO_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int ERR_ID = 126;
    public static final String ERR_VAL = ".ERR";
    public static final MTextCommand ERR = new MTextCommand(ERR_ID, ERR_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int GUI_ID = 127;
    public static final String GUI_VAL = ".GUI";
    public static final MTextCommand GUI = new MTextCommand(GUI_ID, GUI_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int WHILE_ID = 128;
    public static final String WHILE_VAL = ".WHILE";
    public static final MTextCommand WHILE = new MTextCommand(WHILE_ID, WHILE_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".CONTINUE" reaches case 2485 and passes only after CEN and CON have failed on index 2 or
     * index 4.
     */
    public static final int CONTINUE_ID = 129;
    public static final String CONTINUE_VAL = ".CONTINUE";
    public static final MTextCommand CONTINUE = new MTextCommand(CONTINUE_ID, CONTINUE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int BREAK_ID = 130;
    public static final String BREAK_VAL = ".BREAK";
    public static final MTextCommand BREAK = new MTextCommand(BREAK_ID, BREAK_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Third in line after the MOD test in case 2185; a space at index 6 allows arguments.
     */
    public static final int MODEL_ID = 131;
    public static final String MODEL_VAL = ".MODEL";
    public static final MTextCommand MODEL = new MTextCommand(MODEL_ID, MODEL_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".FOREACH" keys to 70 + 31 × 82 = 2612, shared with FORMFIELD and FORM, which all have R at
     * index 3.
     */
    public static final int FOREACH_ID = 132;
    public static final String FOREACH_VAL = ".FOREACH";
    public static final MTextCommand FOREACH = new MTextCommand(FOREACH_ID, FOREACH_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int WITH_ID = 133;
    public static final String WITH_VAL = ".WITH";
    public static final MTextCommand WITH = new MTextCommand(WITH_ID, WITH_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int USES_ID = 134;
    public static final String USES_VAL = ".USES";
    public static final MTextCommand USES = new MTextCommand(USES_ID, USES_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int TEXTFRAME_ID = 135;
    public static final String TEXTFRAME_VAL = ".TEXTFRAME";
    public static final MTextCommand TEXTFRAME = new MTextCommand(TEXTFRAME_ID, TEXTFRAME_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Longest name in case 2454. It checks twelve letters from index 2 and then requires length 14
     * or a space at index 14.
     */
    public static final int COMPATIBILITY_ID = 136;
    public static final String COMPATIBILITY_VAL = ".COMPATIBILITY";
    public static final MTextCommand COMPATIBILITY = new MTextCommand(COMPATIBILITY_ID, COMPATIBILITY_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int WATERMARK_ID = 137;
    public static final String WATERMARK_VAL = ".WATERMARK";
    public static final MTextCommand WATERMARK = new MTextCommand(WATERMARK_ID, WATERMARK_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".SERIAL" has R at index 3, so it keys to 2625 together with SQR and STR.
     */
    public static final int SERIAL_ID = 138;
    public static final String SERIAL_VAL = ".SERIAL";
    public static final MTextCommand SERIAL = new MTextCommand(SERIAL_ID, SERIAL_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SECTION_ID = 139;
    public static final String SECTION_VAL = ".SECTION";
    public static final MTextCommand SECTION = new MTextCommand(SECTION_ID, SECTION_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int PLAINTEXT_ID = 140;
    public static final String PLAINTEXT_VAL = ".PLAINTEXT";
    public static final MTextCommand PLAINTEXT = new MTextCommand(PLAINTEXT_ID, PLAINTEXT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int INLINE_ID = 141;
    public static final String INLINE_VAL = ".INLINE";
    public static final MTextCommand INLINE = new MTextCommand(INLINE_ID, INLINE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int IMAGE_ID = 142;
    public static final String IMAGE_VAL = ".IMAGE";
    public static final MTextCommand IMAGE = new MTextCommand(IMAGE_ID, IMAGE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int FIELDTYPE_ID = 143;
    public static final String FIELDTYPE_VAL = ".FIELDTYPE";
    public static final MTextCommand FIELDTYPE = new MTextCommand(FIELDTYPE_ID, FIELDTYPE_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".IP" keys to 73 + 31 × 32 = 1065, the same as IF, and is tried after the IF test fails on
     * "F" at index 2.
     */
    public static final int IP_ID = 144;
    public static final String IP_VAL = ".IP";
    public static final MTextCommand IP = new MTextCommand(IP_ID, IP_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SPLIT_ID = 145;
    public static final String SPLIT_VAL = ".SPLIT";
    public static final MTextCommand SPLIT = new MTextCommand(SPLIT_ID, SPLIT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SWITCH_ID = 146;
    public static final String SWITCH_VAL = ".SWITCH";
    public static final MTextCommand SWITCH = new MTextCommand(SWITCH_ID, SWITCH_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int CASE_ID = 147;
    public static final String CASE_VAL = ".CASE";
    public static final MTextCommand CASE = new MTextCommand(CASE_ID, CASE_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".CASE_DEFAULT" has thirteen characters. Its test comes after CASE, which fails here because
     * index 5 holds '_'.
     */
    public static final int CASE_DEFAULT_ID = 148;
    public static final String CASE_DEFAULT_VAL = ".CASE_DEFAULT";
    public static final MTextCommand CASE_DEFAULT = new MTextCommand(CASE_DEFAULT_ID, CASE_DEFAULT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int LAYOUT_ID = 149;
    public static final String LAYOUT_VAL = ".LAYOUT";
    public static final MTextCommand LAYOUT = new MTextCommand(LAYOUT_ID, LAYOUT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int TABLEFOOTER_ID = 150;
    public static final String TABLEFOOTER_VAL = ".TABLEFOOTER";
    public static final MTextCommand TABLEFOOTER = new MTextCommand(TABLEFOOTER_ID, TABLEFOOTER_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".DONEMODELOPTIONS" keys to 68 + 31 × 78 = 2486, alone in its case; it is the longest name,
     * checked up to index 17.
     */
    public static final int DONEMODELOPTIONS_ID = 151;
    public static final String DONEMODELOPTIONS_VAL = ".DONEMODELOPTIONS";
    public static final MTextCommand DONEMODELOPTIONS = new MTextCommand(DONEMODELOPTIONS_ID, DONEMODELOPTIONS_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int SETCONTENT_ID = 152;
    public static final String SETCONTENT_VAL = ".SETCONTENT";
    public static final MTextCommand SETCONTENT = new MTextCommand(SETCONTENT_ID, SETCONTENT_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int FORMFIELD_ID = 153;
    public static final String FORMFIELD_VAL = ".FORMFIELD";
    public static final MTextCommand FORMFIELD = new MTextCommand(FORMFIELD_ID, FORMFIELD_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".FORM" fails the FOREACH test at index 4 and the FORMFIELD test because startsWith returns
     * false when the text is too short; the FORM test then matches at length 5.
     */
    public static final int FORM_ID = 154;
    public static final String FORM_VAL = ".FORM";
    public static final MTextCommand FORM = new MTextCommand(FORM_ID, FORM_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int ASSIGN_ID = 155;
    public static final String ASSIGN_VAL = ".ASSIGN";
    public static final MTextCommand ASSIGN = new MTextCommand(ASSIGN_ID, ASSIGN_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".JS" keys to 74 + 31 × 32 = 1066, one above IF/IP because J follows I.
     */
    public static final int JS_ID = 156;
    public static final String JS_VAL = ".JS";
    public static final MTextCommand JS = new MTextCommand(JS_ID, JS_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * ".NOTE" keys to 78 + 31 × 84 = 2682 and is tested last in that case.
     */
    public static final int NOTE_ID = 157;
    public static final String NOTE_VAL = ".NOTE";
    public static final MTextCommand NOTE = new MTextCommand(NOTE_ID, NOTE_VAL, MTextCommandSupportLevel.SUPPORTED);

    public static final int FRAGMENT_ID = 158;
    public static final String FRAGMENT_VAL = ".FRAGMENT";
    public static final MTextCommand FRAGMENT = new MTextCommand(FRAGMENT_ID, FRAGMENT_VAL, MTextCommandSupportLevel.SUPPORTED);

    /**
     * Highest ident, 159. ".XCARET" keys to 88 + 31 × 65 = 2103 from 'X' and the 'A' at index 3.
     */
    public static final int XCARET_ID = 159;
    public static final String XCARET_VAL = ".XCARET";
    public static final MTextCommand XCARET = new MTextCommand(XCARET_ID, XCARET_VAL, MTextCommandSupportLevel.SUPPORTED);
    
    
    /**
     * Stores the three values as given; being private, it is called only by the constant
     * initializers above.
     */
    private MTextCommand( int a_ident, String a_command, MTextCommandSupportLevel a_supportLevel ) {
        mIdent = a_ident;
        mCommand = a_command;
        mSupportLevel = a_supportLevel;
    }
    
    
    /**
     * Returns -1 for UNKNOWN and 1 to 159 for the named commands.
     */
    public int getIdent() {
        return mIdent;
    }
    
    
    public String getValue() {
        return mCommand;
    }
    
    
    public MTextCommandSupportLevel getSupportLevel() {
        return mSupportLevel;
    }
    
    
    /**
     * The idents are small and distinct, so every constant gets its own hash value.
     */
    @Override
    public int hashCode() {
        return mIdent;
    }
    
    
    /**
     * Compares idents only; spelling and support level take no part, which keeps equals in step
     * with hashCode.
     */
    @Override
    public boolean equals( Object a_obj ) {
        if (this == a_obj)
            return true;
        if (a_obj == null)
            return false;
        if (!(a_obj instanceof MTextCommand))
            return false;
        MTextCommand other = (MTextCommand) a_obj;
        // Two instances with the same ident count as equal even if their other fields differ.
        if (mIdent != other.mIdent)
            return false;
        return true;
    }


    /**
     * Matching is exact and case-sensitive, and the text is not trimmed: leading whitespace shifts
     * the letters off indices 1 and 3. A name must end the text or be followed by a space, so
     * ".IF" followed by a tab yields a different key and returns UNKNOWN. A null argument throws
     * NullPointerException when length() is called.
     */
    public static MTextCommand getCommand( String a_command ) {
        // Stays UNKNOWN unless a case confirms a name.
        MTextCommand result = UNKNOWN;
        
        int cmdlen = a_command.length();
        
        // No command is shorter than three characters, and this early return also keeps charAt(1)
        // from being read on text that is too short.
        if( cmdlen < 3 ) return result;
        
        // key from the first letter after the dot and the third letter (blank if missing)
        int c1 = (int) a_command.charAt(1);
        // 32 is the code for a space. A bare three-character name and the same name followed by a
        // space therefore produce one key, for example 1065 for both ".IF" and ".IF x".
        int c3 = 32;
        // charAt(3) exists only when the text is longer than three characters.
        if( cmdlen > 3 ) {
            c3 = (int) a_command.charAt(3);
        }
        
        // Index 2 is left out of the key, so names that differ only there share a case, such as
        // ADD/AND, GET/GOT and LEN/LIN. The sum stays small: even 65535 + 31 × 65535 = 2,097,120
        // fits easily in an int.
        c1 += 31 * c3;
        
        // Uppercase letters span only 26 codes, fewer than 31, so each label stands for exactly
        // one pair of first letter and index-3 character. Within a case the tests run in order and
        // the first match wins. Because every test also requires an end or a space right after the
        // name, a shorter name never takes a longer name's text.
        switch( c1 ) {
            // Both names in this case are two letters long, so each needs length 3 or a space at
            // index 3.
            case 1065:
                if( a_command.startsWith("F", 2) && (cmdlen == 3 || a_command.charAt(3) == ' ')) {
                    result = IF;
                }
                else if( a_command.startsWith("P", 2) && (cmdlen == 3 || a_command.charAt(3) == ' ')) {
                    result = IP;
                }
                break;
            case 1066:
                if( a_command.startsWith("S", 2) && (cmdlen == 3 || a_command.charAt(3) == ' ')) {
                    result = JS;
                }
                break;
            case 1071:
                if( a_command.startsWith("R", 2) && (cmdlen == 3 || a_command.charAt(3) == ' ')) {
                    result = OR;
                }
                break;
            // Digit keys run from 1599 for 1 to 1847 for 9 in steps of 31. Each case holds the PA
            // and PN pair for one digit.
            case 1599:
                if( a_command.startsWith("A1", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA1;
                }
                else if( a_command.startsWith("N1", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN1;
                }
                break;
            case 1630:
                if( a_command.startsWith("A2", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA2;
                }
                else if( a_command.startsWith("N2", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN2;
                }
                break;
            case 1661:
                if( a_command.startsWith("A3", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA3;
                }
                else if( a_command.startsWith("N3", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN3;
                }
                break;
            case 1692:
                if( a_command.startsWith("A4", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA4;
                }
                else if( a_command.startsWith("N4", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN4;
                }
                break;
            case 1723:
                if( a_command.startsWith("A5", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA5;
                }
                else if( a_command.startsWith("N5", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN5;
                }
                break;
            case 1754:
                if( a_command.startsWith("A6", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA6;
                }
                else if( a_command.startsWith("N6", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN6;
                }
                break;
            case 1785:
                if( a_command.startsWith("A7", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA7;
                }
                else if( a_command.startsWith("N7", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN7;
                }
                break;
            case 1816:
                if( a_command.startsWith("A8", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA8;
                }
                else if( a_command.startsWith("N8", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN8;
                }
                break;
            case 1847:
                if( a_command.startsWith("A9", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PA9;
                }
                else if( a_command.startsWith("N9", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PN9;
                }
                break;
            case 2080:
                if( a_command.startsWith("DA", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ADA;
                }
                break;
            // 70 + 31 × 65 = 2085. "RAGMENT" covers indices 2 to 8, and the text must end or have
            // a space at index 9.
            case 2085:
                if( a_command.startsWith("RAGMENT", 2) && (cmdlen == 9 || a_command.charAt(9) == ' ')) {
                    result = FRAGMENT;
                }
                break;
            case 2088:
                if( a_command.startsWith("MAGE", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = IMAGE;
                }
                break;
            case 2095:
                if( a_command.startsWith("LAINTEXT", 2) && (cmdlen == 10 || a_command.charAt(10) == ' ')) {
                    result = PLAINTEXT;
                }
                break;
            case 2103:
                if( a_command.startsWith("CARET", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = XCARET;
                }
                break;
            case 2114:
                if( a_command.startsWith("EBUG", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = DEBUG;
                }
                break;
            case 2122:
                if( a_command.startsWith("AB", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LAB;
                }
                else if( a_command.startsWith("IB", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LIB;
                }
                break;
            case 2129:
                if( a_command.startsWith("UB", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SUB;
                }
                break;
            // Trace of ".TABLEHEADER": "AB" matches but index 4 is 'L'; "ABLE" matches but index 6
            // is 'H'; "ABLEHEADER" matches with length 12, so TABLEHEADER is returned and the
            // footer test is never reached.
            case 2130:
                if( a_command.startsWith("AB", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = TAB;
                }
                else if( a_command.startsWith("ABLE", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = TABLE;
                }
                else if( a_command.startsWith("ABLEHEADER", 2) && (cmdlen == 12 || a_command.charAt(12) == ' ')) {
                    result = TABLEHEADER;
                }
                else if( a_command.startsWith("ABLEFOOTER", 2) && (cmdlen == 12 || a_command.charAt(12) == ' ')) {
                    result = TABLEFOOTER;
                }
                break;
            case 2142:
                if( a_command.startsWith("RC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ARC;
                }
                break;
            case 2145:
                if( a_command.startsWith("EC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = DEC;
                }
                else if( a_command.startsWith("SC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = DSC;
                }
                break;
            case 2150:
                if( a_command.startsWith("NC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = INC;
                }
                break;
            case 2153:
                if( a_command.startsWith("OC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LOC;
                }
                break;
            // ".SPC" and ".SECTION" share S and C. SPC needs "PC" at index 2, and SECTION needs
            // "ECTION" and an end at index 8.
            case 2160:
                if( a_command.startsWith("PC", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SPC;
                }
                else if( a_command.startsWith("ECTION", 2) && (cmdlen == 8 || a_command.charAt(8) == ' ')) {
                    result = SECTION;
                }
                break;
            // Both names are three letters, so each test checks two characters and then index 4.
            case 2173:
                if( a_command.startsWith("DD", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ADD;
                }
                else if( a_command.startsWith("ND", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = AND;
                }
                break;
            case 2177:
                if( a_command.startsWith("ND", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = END;
                }
                break;
            case 2178:
                if( a_command.startsWith("WD", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = FWD;
                }
                break;
            // The shorter MOD is tested first; it cannot take ".MODEL" because index 4 must be
            // missing or a space.
            case 2185:
                if( a_command.startsWith("OD", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MOD;
                }
                else if( a_command.startsWith("ODEL", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = MODEL;
                }
                break;
            case 2188:
                if( a_command.startsWith("WD", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PWD;
                }
                break;
            case 2192:
                if( a_command.startsWith("ODO", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = TODO;
                }
                break;
            case 2205:
                if( a_command.startsWith("REAK", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = BREAK;
                }
                break;
            case 2209:
                if( a_command.startsWith("IELDTYPE", 2) && (cmdlen == 10 || a_command.charAt(10) == ' ')) {
                    result = FIELDTYPE;
                }
                break;
            case 2224:
                if( a_command.startsWith("SES", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = USES;
                }
                break;
            case 2241:
                if( a_command.startsWith("RF", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = GRF;
                }
                break;
            case 2253:
                if( a_command.startsWith("TF", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = STF;
                }
                break;
            case 2258:
                if( a_command.startsWith("OF", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = XOF;
                }
                break;
            case 2271:
                if( a_command.startsWith("LG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = FLG;
                }
                break;
            case 2274:
                if( a_command.startsWith("MG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = IMG;
                }
                break;
            case 2277:
                if( a_command.startsWith("OG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LOG;
                }
                break;
            case 2278:
                if( a_command.startsWith("SG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MSG;
                }
                break;
            case 2281:
                if( a_command.startsWith("AG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PAG;
                }
                break;
            case 2284:
                if( a_command.startsWith("TG", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = STG;
                }
                break;
            case 2328:
                if( a_command.startsWith("LI", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ALI;
                }
                break;
            case 2334:
                if( a_command.startsWith("UI", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = GUI;
                }
                break;
            case 2343:
                if( a_command.startsWith("WI", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PWI;
                }
                break;
            case 2346:
                if( a_command.startsWith("WITCH", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = SWITCH;
                }
                break;
            case 2350:
                if( a_command.startsWith("HILE", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = WHILE;
                }
                break;
            case 2363:
                if( a_command.startsWith("OJ", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = EOJ;
                }
                break;
            case 2392:
                if( a_command.startsWith("HK", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = CHK;
                }
                break;
            case 2394:
                if( a_command.startsWith("CK", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ECK;
                }
                break;
            case 2402:
                if( a_command.startsWith("SK", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MSK;
                }
                break;
            case 2408:
                if( a_command.startsWith("TK", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = STK;
                }
                break;
            // ".COL" is tested before ".CELL"; they differ already at index 2, so the order does
            // not matter here.
            case 2423:
                if( a_command.startsWith("OL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = COL;
                }
                else if( a_command.startsWith("ELL", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = CELL;
                }
                break;
            case 2424:
                if( a_command.startsWith("BL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = DBL;
                }
                break;
            case 2429:
                if( a_command.startsWith("NLINE", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = INLINE;
                }
                break;
            case 2433:
                if( a_command.startsWith("UL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MUL;
                }
                break;
            case 2434:
                if( a_command.startsWith("DL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = NDL;
                }
                break;
            case 2435:
                if( a_command.startsWith("CL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = OCL;
                }
                break;
            case 2439:
                if( a_command.startsWith("PLIT", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = SPLIT;
                }
                break;
            case 2444:
                if( a_command.startsWith("PL", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = XPL;
                }
                break;
            case 2453:
                if( a_command.startsWith("SM", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = BSM;
                }
                break;
            // ".COM x" matches COM through the space at index 4. ".COMPATIBILITY" skips CLM and
            // COM and matches at length 14.
            case 2454:
                if( a_command.startsWith("LM", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = CLM;
                }
                else if( a_command.startsWith("OM", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = COM;
                }
                else if( a_command.startsWith("OMPATIBILITY", 2) && (cmdlen == 14 || a_command.charAt(14) == ' ')) {
                    result = COMPATIBILITY;
                }
                break;
            case 2457:
                if( a_command.startsWith("RM", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = FRM;
                }
                break;
            case 2467:
                if( a_command.startsWith("GM", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PGM;
                }
                break;
            case 2483:
                if( a_command.startsWith("NN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ANN;
                }
                break;
            // Trace of ".CONTINUE": "EN" fails; "ON" matches but index 4 is 'T'; "ONTINUE" matches
            // and the length is 9, so CONTINUE is returned.
            case 2485:
                if( a_command.startsWith("EN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = CEN;
                }
                else if( a_command.startsWith("ON", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = CON;
                }
                else if( a_command.startsWith("ONTINUE", 2) && (cmdlen == 9 || a_command.charAt(9) == ' ')) {
                    result = CONTINUE;
                }
                break;
            case 2486:
                if( a_command.startsWith("ONEMODELOPTIONS", 2) && (cmdlen == 17 || a_command.charAt(17) == ' ')) {
                    result = DONEMODELOPTIONS;
                }
                break;
            case 2488:
                if( a_command.startsWith("ON", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = FON;
                }
                break;
            case 2491:
                if( a_command.startsWith("FN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = IFN;
                }
                break;
            case 2494:
                if( a_command.startsWith("EN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LEN;
                }
                else if( a_command.startsWith("IN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LIN;
                }
                break;
            case 2497:
                if( a_command.startsWith("RN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ORN;
                }
                break;
            case 2501:
                if( a_command.startsWith("IN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SIN;
                }
                else if( a_command.startsWith("YN", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SYN;
                }
                break;
            case 2506:
                if( a_command.startsWith("ON", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = XON;
                }
                break;
            case 2508:
                if( a_command.startsWith("ON", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ZON;
                }
                break;
            case 2529:
                if( a_command.startsWith("RO", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PRO;
                }
                break;
            case 2547:
                if( a_command.startsWith("OP", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = COP;
                }
                break;
            case 2548:
                if( a_command.startsWith("UP", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = DUP;
                }
                break;
            case 2549:
                if( a_command.startsWith("XP", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = EXP;
                }
                else if( a_command.startsWith("XPLAINMODE", 2) && (cmdlen == 12 || a_command.charAt(12) == ' ')) {
                    result = EXPLAINMODE;
                }
                break;
            case 2552:
                if( a_command.startsWith("YP", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = HYP;
                }
                break;
            case 2564:
                if( a_command.startsWith("OP", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = TOP;
                }
                break;
            case 2609:
                if( a_command.startsWith("VR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = CVR;
                }
                break;
            case 2611:
                if( a_command.startsWith("RR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ERR;
                }
                break;
            // Trace of ".FORMFIELD": "OREACH" fails at index 4 ('M' against 'E'); "ORMFIELD"
            // matches with length 10, so the FORM test is never reached.
            case 2612:
                if( a_command.startsWith("OREACH", 2) && (cmdlen == 8 || a_command.charAt(8) == ' ')) {
                    result = FOREACH;
                }
                else if( a_command.startsWith("ORMFIELD", 2) && (cmdlen == 10 || a_command.charAt(10) == ' ')) {
                    result = FORMFIELD;
                }
                else if( a_command.startsWith("ORM", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = FORM;
                }
                break;
            case 2614:
                if( a_command.startsWith("DR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = HDR;
                }
                break;
            case 2622:
                if( a_command.startsWith("AR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PAR;
                }
                break;
            // SQR and STR differ at index 2; SERIAL needs "ERIAL" and then length 7 or a space.
            case 2625:
                if( a_command.startsWith("QR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SQR;
                }
                else if( a_command.startsWith("TR", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = STR;
                }
                else if( a_command.startsWith("ERIAL", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = SERIAL;
                }
                break;
            // ".ASSIGN" has S at index 3 like ".ABS", hence the shared key 2638.
            case 2638:
                if( a_command.startsWith("BS", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ABS;
                }
                else if( a_command.startsWith("SSIGN", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = ASSIGN;
                }
                break;
            case 2639:
                if( a_command.startsWith("ASE", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = BASE;
                }
                break;
            // Trace of ".CASE_DEFAULT": "OS" fails; "ASE" matches but index 5 is '_';
            // "ASE_DEFAULT" matches with length 13.
            case 2640:
                if( a_command.startsWith("OS", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = COS;
                }
                else if( a_command.startsWith("ASE", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = CASE;
                }
                else if( a_command.startsWith("ASE_DEFAULT", 2) && (cmdlen == 13 || a_command.charAt(13) == ' ')) {
                    result = CASE_DEFAULT;
                }
                break;
            case 2642:
                if( a_command.startsWith("LS", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ELS;
                }
                break;
            case 2653:
                if( a_command.startsWith("OS", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = POS;
                }
                break;
            case 2670:
                if( a_command.startsWith("OT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = BOT;
                }
                break;
            case 2673:
                if( a_command.startsWith("ST", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = EST;
                }
                break;
            case 2674:
                if( a_command.startsWith("NT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = FNT;
                }
                break;
            case 2675:
                if( a_command.startsWith("ET", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = GET;
                }
                else if( a_command.startsWith("OT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = GOT;
                }
                break;
            case 2681:
                if( a_command.startsWith("NT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MNT;
                }
                break;
            // Trace of ".NOTE": "GT" fails; "OT" matches but index 4 is 'E'; "OTE" matches at
            // length 5, giving NOTE.
            case 2682:
                if( a_command.startsWith("GT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = NGT;
                }
                else if( a_command.startsWith("OT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = NOT;
                }
                else if( a_command.startsWith("OTE", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = NOTE;
                }
                break;
            case 2684:
                if( a_command.startsWith("RT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PRT;
                }
                else if( a_command.startsWith("UT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PUT;
                }
                break;
            // ".SETCONTENT" fails the SET test on index 4 ('C') and matches at length 11.
            case 2687:
                if( a_command.startsWith("ET", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SET;
                }
                else if( a_command.startsWith("ETCONTENT", 2) && (cmdlen == 11 || a_command.charAt(11) == ' ')) {
                    result = SETCONTENT;
                }
                break;
            case 2688:
                if( a_command.startsWith("XT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = TXT;
                }
                break;
            case 2689:
                if( a_command.startsWith("CT", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = UCT;
                }
                break;
            // WITH and WATERMARK share W and T and differ from index 2 on.
            case 2691:
                if( a_command.startsWith("ITH", 2) && (cmdlen == 5 || a_command.charAt(5) == ' ')) {
                    result = WITH;
                }
                else if( a_command.startsWith("ATERMARK", 2) && (cmdlen == 10 || a_command.charAt(10) == ' ')) {
                    result = WATERMARK;
                }
                break;
            case 2724:
                if( a_command.startsWith("OU", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = YOU;
                }
                break;
            case 2734:
                if( a_command.startsWith("IV", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = DIV;
                }
                break;
            case 2743:
                if( a_command.startsWith("OV", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MOV;
                }
                break;
            case 2773:
                if( a_command.startsWith("OW", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = LOW;
                }
                break;
            case 2775:
                if( a_command.startsWith("EW", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = NEW;
                }
                break;
            case 2779:
                if( a_command.startsWith("OW", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ROW;
                }
                break;
            case 2794:
                if( a_command.startsWith("OX", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = BOX;
                }
                break;
            case 2797:
                if( a_command.startsWith("TX", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = ETX;
                }
                break;
            case 2798:
                if( a_command.startsWith("IXME", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = FIXME;
                }
                break;
            case 2805:
                if( a_command.startsWith("AX", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = MAX;
                }
                break;
            case 2812:
                if( a_command.startsWith("EXTFRAME", 2) && (cmdlen == 10 || a_command.charAt(10) == ' ')) {
                    result = TEXTFRAME;
                }
                break;
            case 2834:
                if( a_command.startsWith("EY", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = KEY;
                }
                break;
            case 2835:
                if( a_command.startsWith("AYOUT", 2) && (cmdlen == 7 || a_command.charAt(7) == ' ')) {
                    result = LAYOUT;
                }
                break;
            case 2842:
                if( a_command.startsWith("TYLE", 2) && (cmdlen == 6 || a_command.charAt(6) == ' ')) {
                    result = STYLE;
                }
                break;
            case 2870:
                if( a_command.startsWith("SZ", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = PSZ;
                }
                break;
            case 2873:
                if( a_command.startsWith("IZ", 2) && (cmdlen == 4 || a_command.charAt(4) == ' ')) {
                    result = SIZ;
                }
                break;
            // Any key without a case keeps UNKNOWN. Lowercase ".if", for example, gives 105 + 992
            // = 1097, which has no label.
            default:
                break;
        }
        
        // Never null: either a confirmed command or UNKNOWN.
        return result;
    }
    
    
    /**
     * Gives UNKNOWN_ID (-1) for text that matches nothing and, through getCommand, throws on null.
     */
    public static int getCommandId( String a_command ) {
        MTextCommand cmd = getCommand( a_command );
        return cmd.getIdent();
    }

    
    /**
     * Prints the spelling, the same value getValue returns.
     */
    @Override
    public String toString() {
        return mCommand;
    }
    
    
    /**
     * The ident constants are static final ints set from literals, which makes them legal case
     * labels. The lookup is a direct switch with no search.
     */
    public static MTextCommand getCommand( int a_id ) {
        switch(a_id) {
        case ABS_ID: return ABS;
        case ADA_ID: return ADA;
        case ADD_ID: return ADD;
        case ALI_ID: return ALI;
        case AND_ID: return AND;
        case ANN_ID: return ANN;
        case ARC_ID: return ARC;
        case BOT_ID: return BOT;
        case BOX_ID: return BOX;
        case BSM_ID: return BSM;
        case CEN_ID: return CEN;
        case CHK_ID: return CHK;
        case CLM_ID: return CLM;
        case COL_ID: return COL;
        case COM_ID: return COM;
        case CON_ID: return CON;
        case COP_ID: return COP;
        case COS_ID: return COS;
        case CVR_ID: return CVR;
        case DBL_ID: return DBL;
        case DEC_ID: return DEC;
        case DIV_ID: return DIV;
        case DSC_ID: return DSC;
        case DUP_ID: return DUP;
        case END_ID: return END;
        case ECK_ID: return ECK;
        case ELS_ID: return ELS;
        case EOJ_ID: return EOJ;
        case EST_ID: return EST;
        case ETX_ID: return ETX;
        case EXP_ID: return EXP;
        case FLG_ID: return FLG;
        case FON_ID: return FON;
        case FNT_ID: return FNT;
        case FRM_ID: return FRM;
        case FWD_ID: return FWD;
        case GET_ID: return GET;
        case GOT_ID: return GOT;
        case GRF_ID: return GRF;
        case HDR_ID: return HDR;
        case HYP_ID: return HYP;
        case IF_ID: return IF;
        case IFN_ID: return IFN;
        case IMG_ID: return IMG;
        case INC_ID: return INC;
        case KEY_ID: return KEY;
        case LAB_ID: return LAB;
        case LEN_ID: return LEN;
        case LIB_ID: return LIB;
        case LIN_ID: return LIN;
        case LOC_ID: return LOC;
        case LOG_ID: return LOG;
        case LOW_ID: return LOW;
        case MAX_ID: return MAX;
        case MNT_ID: return MNT;
        case MOD_ID: return MOD;
        case MOV_ID: return MOV;
        case MSG_ID: return MSG;
        case MSK_ID: return MSK;
        case MUL_ID: return MUL;
        case NEW_ID: return NEW;
        case NGT_ID: return NGT;
        case NOT_ID: return NOT;
        case OCL_ID: return OCL;
        case OR_ID: return OR;
        case ORN_ID: return ORN;
        case PAG_ID: return PAG;
        case PRO_ID: return PRO;
        case PA1_ID: return PA1;
        case PA2_ID: return PA2;
        case PA3_ID: return PA3;
        case PA4_ID: return PA4;
        case PA5_ID: return PA5;
        case PA6_ID: return PA6;
        case PA7_ID: return PA7;
        case PA8_ID: return PA8;
        case PA9_ID: return PA9;
        case PGM_ID: return PGM;
        case PN1_ID: return PN1;
        case PN2_ID: return PN2;
        case PN3_ID: return PN3;
        case PN4_ID: return PN4;
        case PN5_ID: return PN5;
        case PN6_ID: return PN6;
        case PN7_ID: return PN7;
        case PN8_ID: return PN8;
        case PN9_ID: return PN9;
        case POS_ID: return POS;
        case PRT_ID: return PRT;
        case PSZ_ID: return PSZ;
        case PUT_ID: return PUT;
        case PWD_ID: return PWD;
        case PWI_ID: return PWI;
        case SET_ID: return SET;
        case SIN_ID: return SIN;
        case SIZ_ID: return SIZ;
        case SPC_ID: return SPC;
        case SQR_ID: return SQR;
        case STF_ID: return STF;
        case STG_ID: return STG;
        case STK_ID: return STK;
        case STR_ID: return STR;
        case SUB_ID: return SUB;
        case SYN_ID: return SYN;
        case TAB_ID: return TAB;
        case TOP_ID: return TOP;
        case TXT_ID: return TXT;
        case UCT_ID: return UCT;
        case XOF_ID: return XOF;
        case XON_ID: return XON;
        case XPL_ID: return XPL;
        case YOU_ID: return YOU;
        case ZON_ID: return ZON;
        case NDL_ID: return NDL;
        case BASE_ID: return BASE;
        case EXPLAINMODE_ID: return EXPLAINMODE;
        case TABLE_ID: return TABLE;
        case ROW_ID: return ROW;
        case CELL_ID: return CELL;
        case PAR_ID: return PAR;
        case STYLE_ID: return STYLE;
        case DEBUG_ID: return DEBUG;
        case TABLEHEADER_ID: return TABLEHEADER;
        case FIXME_ID: return FIXME;
        case TODO_ID: return TODO;
        case ERR_ID: return ERR;
        case GUI_ID: return GUI;
        case WHILE_ID: return WHILE;
        case CONTINUE_ID: return CONTINUE;
        case BREAK_ID: return BREAK;
        case MODEL_ID: return MODEL;
        case FOREACH_ID: return FOREACH;
        case WITH_ID: return WITH;
        case USES_ID: return USES;
        case TEXTFRAME_ID: return TEXTFRAME;
        case COMPATIBILITY_ID: return COMPATIBILITY;
        case WATERMARK_ID: return WATERMARK;
        case SERIAL_ID: return SERIAL;
        case SECTION_ID: return SECTION;
        case PLAINTEXT_ID: return PLAINTEXT;
        case INLINE_ID: return INLINE;
        case IMAGE_ID: return IMAGE;
        case FIELDTYPE_ID: return FIELDTYPE;
        case IP_ID: return IP;
        case SPLIT_ID: return SPLIT;
        case SWITCH_ID: return SWITCH;
        case CASE_ID: return CASE;
        case CASE_DEFAULT_ID: return CASE_DEFAULT;
        case LAYOUT_ID: return LAYOUT;
        case TABLEFOOTER_ID: return TABLEFOOTER;
        case DONEMODELOPTIONS_ID: return DONEMODELOPTIONS;
        case SETCONTENT_ID: return SETCONTENT;
        case FORMFIELD_ID: return FORMFIELD;
        case FORM_ID: return FORM;
        case ASSIGN_ID: return ASSIGN;
        case JS_ID: return JS;
        case NOTE_ID: return NOTE;
        case FRAGMENT_ID: return FRAGMENT;
        case XCARET_ID: return XCARET;
        // Covers 0, negative values including UNKNOWN_ID, and anything above 159.
        default:
            return MTextCommand.UNKNOWN;
        }
    }
    
    
    /**
     * Holds the instance with ident i at index i - 1, from ABS (1) at index 0 to XCARET (159) at
     * index 158. Static fields initialize in text order, so this array must stay after the
     * constants; placed earlier, it would be filled with nulls.
     */
    public static final MTextCommand ALL_COMMANDS[] = {
            ABS, ADA, ADD, ALI, AND, ANN, ARC, BOT, BOX, BSM, CEN, CHK, CLM, COL, 
            COM, CON, COP, COS, CVR, DBL, DEC, DIV, DSC, DUP, END, ECK, ELS, EOJ, 
            EST, ETX, EXP, FLG, FON, FNT, FRM, FWD, GET, GOT, GRF, HDR, HYP, IF, 
            IFN, IMG, INC, KEY, LAB, LEN, LIB, LIN, LOC, LOG, LOW, MAX, MNT, MOD, 
            MOV, MSG, MSK, MUL, NEW, NGT, NOT, OCL, OR, ORN, PAG, PRO, PA1, PA2, 
            PA3, PA4, PA5, PA6, PA7, PA8, PA9, PGM, PN1, PN2, PN3, PN4, PN5, PN6, 
            PN7, PN8, PN9, POS, PRT, PSZ, PUT, PWD, PWI, SET, SIN, SIZ, SPC, SQR, 
            STF, STG, STK, STR, SUB, SYN, TAB, TOP, TXT, UCT, XOF, XON, XPL, YOU, 
            ZON, NDL, BASE, EXPLAINMODE, TABLE, ROW, CELL, PAR, STYLE, DEBUG, 
            TABLEHEADER, FIXME, TODO, ERR, GUI, WHILE, CONTINUE, BREAK, MODEL,
            FOREACH, WITH, USES, TEXTFRAME, COMPATIBILITY, WATERMARK, SERIAL,
            SECTION, PLAINTEXT, INLINE, IMAGE, FIELDTYPE, IP, SPLIT, SWITCH,
            CASE, CASE_DEFAULT, LAYOUT, TABLEFOOTER, DONEMODELOPTIONS, SETCONTENT,
            FORMFIELD, FORM, ASSIGN, JS, NOTE, FRAGMENT, XCARET
    };

}
