/*
 * Builds, once when the class is first initialised, fixed tables of ExecuteProcedureActionData for
 * four groups: MENU_NEW, APP_TOOLBAR, MENU_EXTRAS and PF_KEYS. Each group is five package-visible
 * parallel arrays: action data, labels, ProcedureAction kinds, visibility flags and tree markers.
 * Nothing but position ties a row across its five arrays, so their lengths (31, 9, 9 and 24) and
 * their orders must stay in step. Procedure entries use a four-argument constructor and all share
 * the SAMPLES folder that the static block resolves. PF entries use a six-argument form with a
 * null folder, a null procedure, EMPTY_PARAMS and a command name. The JVM runs every initialiser
 * in textual order, and the class has no methods, so its whole state is these static fields.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

/**
 * Holds only static state. It declares no constructor, so Java supplies a public no-argument one,
 * but none of its fields belong to an instance.
 */
public class DefaultProcedureActionData
{
    /**
     * Project folder passed as the third argument to every procedure entry; its default is null.
     * It cannot be final here, because the try below leaves it unassigned when the catch runs, and
     * a blank final must be definitely assigned.
     */
    private static FolderName SAMPLES;

    static {
        // Static initialisers run in textual order, so this block runs before the field
        // initialisers below it, and every entry built afterwards sees the resolved folder. If
        // this block were moved lower, any entry declared above it would read SAMPLES as null.
        try {
            // If fromProjectName throws InvalidFolderNameException, the exception is dropped and
            // SAMPLES stays null. Class initialisation still succeeds, and every procedure entry
            // below is then built with a null folder.
            SAMPLES = FolderName.fromProjectName("Samples");
        } catch (InvalidFolderNameException ignored) { }
    }

    /**
     * The doubled backslash is a Java escape, so the runtime value is Procedures\#P$BRIEF with a
     * single backslash. Every procedure name in this class uses that same Procedures\ prefix.
     */
    private static final String NEW_LETTER_PROCEDURE_NAME = "Procedures\\#P$BRIEF";
    /**
     * Four-argument form: a label that equals MENU_NEW_LABELS[0], a second text that is either
     * empty or ends in -*, the shared SAMPLES folder, and the procedure name above.
     */
    public static final ExecuteProcedureActionData NEW_LETTER =
        new ExecuteProcedureActionData("BRIEF", "LETTER-*", SAMPLES, NEW_LETTER_PROCEDURE_NAME);
    private static final String NEW_SERIAL_LETTER_PROCEDURE_NAME = "Procedures\\#P$SBRIEF";
    /**
     * SERBR passes an empty second text. Among the first 13 rows of MENU_NEW_ACTIONS it is the
     * only one mapped to EXECPROC; the other 12 use EXECPROCDLG.
     */
    public static final ExecuteProcedureActionData NEW_SERIAL_LETTER =
        new ExecuteProcedureActionData("SERBR", "", SAMPLES, NEW_SERIAL_LETTER_PROCEDURE_NAME);
    private static final String NEW_PROTOCOL1_PROCEDURE_NAME = "Procedures\\#P$PROT";
    public static final ExecuteProcedureActionData NEW_PROTOCOL1 =
        new ExecuteProcedureActionData("PROT1", "PROTOCOL-*", SAMPLES, NEW_PROTOCOL1_PROCEDURE_NAME);
    private static final String NEW_PROTOCOL2_PROCEDURE_NAME = "Procedures\\#P$PROT2";
    public static final ExecuteProcedureActionData NEW_PROTOCOL2 =
        new ExecuteProcedureActionData("PROT2", "PROTOCOL2-*", SAMPLES, NEW_PROTOCOL2_PROCEDURE_NAME);
    private static final String NEW_PROTOCOL3_PROCEDURE_NAME = "Procedures\\#P$PROT3";
    public static final ExecuteProcedureActionData NEW_PROTOCOL3 =
        new ExecuteProcedureActionData("PROT3", "PROTOCOL3-*", SAMPLES, NEW_PROTOCOL3_PROCEDURE_NAME);
    private static final String NEW_PROTOCOL4_PROCEDURE_NAME = "Procedures\\#P$PROT4";
    public static final ExecuteProcedureActionData NEW_PROTOCOL4 =
        new ExecuteProcedureActionData("PROT4", "PROTOCOL4-*", SAMPLES, NEW_PROTOCOL4_PROCEDURE_NAME);
    private static final String NEW_PROTOCOL5_PROCEDURE_NAME = "Procedures\\#P$PROT5";
    public static final ExecuteProcedureActionData NEW_PROTOCOL5 =
        new ExecuteProcedureActionData("PROT5", "PROTOCOL5-*", SAMPLES, NEW_PROTOCOL5_PROCEDURE_NAME);
    private static final String NEW_NOTE_PROCEDURE_NAME = "Procedures\\#P$NOTIZ";
    /**
     * NOTIZ also has an empty second text, yet it is paired with EXECPROCDLG at index 7. The
     * ProcedureAction kind is therefore not derived from this argument, and each row of
     * MENU_NEW_ACTIONS sets it on its own.
     */
    public static final ExecuteProcedureActionData NEW_NOTE =
        new ExecuteProcedureActionData("NOTIZ", "", SAMPLES, NEW_NOTE_PROCEDURE_NAME);
    private static final String NEW_REPORT1_PROCEDURE_NAME = "Procedures\\#P$BERIC";
    public static final ExecuteProcedureActionData NEW_REPORT1 =
        new ExecuteProcedureActionData("BERI1", "REPORT-*", SAMPLES, NEW_REPORT1_PROCEDURE_NAME);
    private static final String NEW_REPORT2_PROCEDURE_NAME = "Procedures\\#P$BERIC2";
    public static final ExecuteProcedureActionData NEW_REPORT2 =
        new ExecuteProcedureActionData("BERI2", "REPORT2-*", SAMPLES, NEW_REPORT2_PROCEDURE_NAME);
    private static final String NEW_REPORT3_PROCEDURE_NAME = "Procedures\\#P$BERIC3";
    public static final ExecuteProcedureActionData NEW_REPORT3 =
        new ExecuteProcedureActionData("BERI3", "REPORT3-*", SAMPLES, NEW_REPORT3_PROCEDURE_NAME);
    private static final String NEW_REPORT4_PROCEDURE_NAME = "Procedures\\#P$BERIC4";
    public static final ExecuteProcedureActionData NEW_REPORT4 =
        new ExecuteProcedureActionData("BERI4", "REPORT4-*", SAMPLES, NEW_REPORT4_PROCEDURE_NAME);
    private static final String NEW_REPORT5_PROCEDURE_NAME = "Procedures\\#P$BERIC5";
    public static final ExecuteProcedureActionData NEW_REPORT5 =
        new ExecuteProcedureActionData("BERI5", "REPORT5-*", SAMPLES, NEW_REPORT5_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GA_PROCEDURE_NAME = "Procedures\\#P$ANWGA";
    /**
     * The G series (GA to GE here, GF to GI further down) each carry a second text of the form
     * APP-x-*. All of them are paired with EXECPROCDLG in MENU_NEW_ACTIONS, at indices 13 to 17
     * and 23 to 26.
     */
    public static final ExecuteProcedureActionData NEW_APPLICATION_GA =
        new ExecuteProcedureActionData("ANWGA", "APP-A-*", SAMPLES, NEW_APPLICATION_GA_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GB_PROCEDURE_NAME = "Procedures\\#P$ANWGB";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GB =
        new ExecuteProcedureActionData("ANWGB", "APP-B-*", SAMPLES, NEW_APPLICATION_GB_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GC_PROCEDURE_NAME = "Procedures\\#P$ANWGC";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GC =
        new ExecuteProcedureActionData("ANWGC", "APP-C-*", SAMPLES, NEW_APPLICATION_GC_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GD_PROCEDURE_NAME = "Procedures\\#P$ANWGD";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GD =
        new ExecuteProcedureActionData("ANWGD", "APP-D-*", SAMPLES, NEW_APPLICATION_GD_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GE_PROCEDURE_NAME = "Procedures\\#P$ANWGE";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GE =
        new ExecuteProcedureActionData("ANWGE", "APP-E-*", SAMPLES, NEW_APPLICATION_GE_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KA_PROCEDURE_NAME = "Procedures\\#P$ANWKA";
    /**
     * The K series (KA to KE here, KF to KI further down) pass an empty second text. All of them
     * are paired with EXECPROC, at indices 18 to 22 and 27 to 30.
     */
    public static final ExecuteProcedureActionData NEW_APPLICATION_KA =
        new ExecuteProcedureActionData("ANWKA", "", SAMPLES, NEW_APPLICATION_KA_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KB_PROCEDURE_NAME = "Procedures\\#P$ANWKB";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KB =
        new ExecuteProcedureActionData("ANWKB", "", SAMPLES, NEW_APPLICATION_KB_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KC_PROCEDURE_NAME = "Procedures\\#P$ANWKC";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KC =
        new ExecuteProcedureActionData("ANWKC", "", SAMPLES, NEW_APPLICATION_KC_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KD_PROCEDURE_NAME = "Procedures\\#P$ANWKD";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KD =
        new ExecuteProcedureActionData("ANWKD", "", SAMPLES, NEW_APPLICATION_KD_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KE_PROCEDURE_NAME = "Procedures\\#P$ANWKE";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KE =
        new ExecuteProcedureActionData("ANWKE", "", SAMPLES, NEW_APPLICATION_KE_PROCEDURE_NAME);

    /**
     * GF to GI and KF to KI are declared after KE and appear in that same order at the end of
     * every MENU_NEW array. For example, GF is at index 23 and KI at index 30.
     */
    private static final String NEW_APPLICATION_GF_PROCEDURE_NAME = "Procedures\\#P$ANWGF";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GF =
        new ExecuteProcedureActionData("ANWGF", "APP-F-*", SAMPLES, NEW_APPLICATION_GF_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GG_PROCEDURE_NAME = "Procedures\\#P$ANWGG";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GG =
        new ExecuteProcedureActionData("ANWGG", "APP-G-*", SAMPLES, NEW_APPLICATION_GG_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GH_PROCEDURE_NAME = "Procedures\\#P$ANWGH";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GH =
        new ExecuteProcedureActionData("ANWGH", "APP-H-*", SAMPLES, NEW_APPLICATION_GH_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_GI_PROCEDURE_NAME = "Procedures\\#P$ANWGI";
    public static final ExecuteProcedureActionData NEW_APPLICATION_GI =
            new ExecuteProcedureActionData("ANWGI", "APP-I-*", SAMPLES, NEW_APPLICATION_GI_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KF_PROCEDURE_NAME = "Procedures\\#P$ANWKF";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KF =
            new ExecuteProcedureActionData("ANWKF", "", SAMPLES, NEW_APPLICATION_KF_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KG_PROCEDURE_NAME = "Procedures\\#P$ANWKG";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KG =
            new ExecuteProcedureActionData("ANWKG", "", SAMPLES, NEW_APPLICATION_KG_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KH_PROCEDURE_NAME = "Procedures\\#P$ANWKH";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KH =
            new ExecuteProcedureActionData("ANWKH", "", SAMPLES, NEW_APPLICATION_KH_PROCEDURE_NAME);
    private static final String NEW_APPLICATION_KI_PROCEDURE_NAME = "Procedures\\#P$ANWKI";
    public static final ExecuteProcedureActionData NEW_APPLICATION_KI =
            new ExecuteProcedureActionData("ANWKI", "", SAMPLES, NEW_APPLICATION_KI_PROCEDURE_NAME);

    /**
     * This order defines the row order of all five MENU_NEW arrays: 31 entries, from NEW_LETTER at
     * 0 to NEW_APPLICATION_KI at 30. Adding or moving a row means changing the same index in
     * MENU_NEW_LABELS, MENU_NEW_ACTIONS, MENU_NEW_VISIBLE and MENU_NEW_TREE. The array must stay
     * below the constants it lists, because Java rejects reading a later static field by simple
     * name in an initialiser.
     */
    static final ExecuteProcedureActionData[] MENU_NEW_ACTION_DATA = {
        NEW_LETTER, NEW_SERIAL_LETTER, NEW_PROTOCOL1, NEW_PROTOCOL2, NEW_PROTOCOL3,
        NEW_PROTOCOL4, NEW_PROTOCOL5, NEW_NOTE, NEW_REPORT1, NEW_REPORT2, NEW_REPORT3,
        NEW_REPORT4, NEW_REPORT5,
        NEW_APPLICATION_GA, NEW_APPLICATION_GB, NEW_APPLICATION_GC, NEW_APPLICATION_GD, NEW_APPLICATION_GE,
        NEW_APPLICATION_KA, NEW_APPLICATION_KB, NEW_APPLICATION_KC, NEW_APPLICATION_KD, NEW_APPLICATION_KE,
        NEW_APPLICATION_GF, NEW_APPLICATION_GG, NEW_APPLICATION_GH, NEW_APPLICATION_GI,
        NEW_APPLICATION_KF, NEW_APPLICATION_KG, NEW_APPLICATION_KH, NEW_APPLICATION_KI
    };

    /**
     * Each label repeats the first constructor argument of the entry at the same index; for
     * example, index 8 is BERI1 for NEW_REPORT1. The strings are written out here rather than read
     * from the entries, so renaming an entry's label needs a change in both places.
     */
    static final String[] MENU_NEW_LABELS = {
        "BRIEF", "SERBR", "PROT1", "PROT2", "PROT3", "PROT4", "PROT5", "NOTIZ",
        "BERI1", "BERI2", "BERI3", "BERI4", "BERI5",
        "ANWGA", "ANWGB", "ANWGC", "ANWGD", "ANWGE",
        "ANWKA", "ANWKB", "ANWKC", "ANWKD", "ANWKE",
        "ANWGF", "ANWGG", "ANWGH", "ANWGI", "ANWKF", "ANWKG", "ANWKH", "ANWKI"
    };

    /**
     * ProcedureAction kind for each MENU_NEW row, 31 values. EXECPROC sits at index 1 (SERBR), at
     * 18 to 22 (ANWKA to ANWKE) and at 27 to 30 (ANWKF to ANWKI); every other index is
     * EXECPROCDLG. The trailing comma after the last value adds no element.
     */
    static final ProcedureAction[] MENU_NEW_ACTIONS = {
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROC, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG,  ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROC,  ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROCDLG,  ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROCDLG,
        ProcedureAction.EXECPROCDLG, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
    };

    /**
     * Visibility flag for each MENU_NEW row. Java fills a new boolean array with false, so all 31
     * rows start false. The reference is final, but the elements can still be written, and the
     * length 31 must match the other MENU_NEW arrays.
     */
    static final boolean[] MENU_NEW_VISIBLE =  new boolean[31];

    /**
     * Tree marker for each MENU_NEW row, 31 values, mostly empty. The non-empty ones are >PROTO at
     * index 2 (PROT1), < at 7 (NOTIZ), >BERI at 8 (BERI1), <- at 13 (ANWGA) and >WANW at 23
     * (ANWGF). Inserting a row means inserting an empty string at the matching index, so these
     * markers stay on their rows.
     */
    static final String[] MENU_NEW_TREE = {
        "", "", ">PROTO", "", "", "",  "", "<",
        ">BERI", "", "", "", "", "<-", "", "",
        "", "", "", "", "", "", "", ">WANW",
        "", "", "", "", "", "", "",
    };

    /**
     * BTAPP1 to BTAPP9 use the same procedure names as APP1 to APP9 below, for example
     * Procedures\#P$ANW1 for both BTAPP1 and APP1. Only the label differs: BTANWn here, ANWn
     * there.
     */
    private static final String BTAPP1_PROCEDURE_NAME = "Procedures\\#P$ANW1";
    public static final ExecuteProcedureActionData BTAPP1 =
        new ExecuteProcedureActionData("BTANW1", "", SAMPLES, BTAPP1_PROCEDURE_NAME);
    private static final String BTAPP2_PROCEDURE_NAME = "Procedures\\#P$ANW2";
    public static final ExecuteProcedureActionData BTAPP2 =
        new ExecuteProcedureActionData("BTANW2", "", SAMPLES, BTAPP2_PROCEDURE_NAME);
    private static final String BTAPP3_PROCEDURE_NAME = "Procedures\\#P$ANW3";
    public static final ExecuteProcedureActionData BTAPP3 =
        new ExecuteProcedureActionData("BTANW3", "", SAMPLES, BTAPP3_PROCEDURE_NAME);
    private static final String BTAPP4_PROCEDURE_NAME = "Procedures\\#P$ANW4";
    public static final ExecuteProcedureActionData BTAPP4 =
        new ExecuteProcedureActionData("BTANW4", "", SAMPLES, BTAPP4_PROCEDURE_NAME);
    private static final String BTAPP5_PROCEDURE_NAME = "Procedures\\#P$ANW5";
    public static final ExecuteProcedureActionData BTAPP5 =
        new ExecuteProcedureActionData("BTANW5", "", SAMPLES, BTAPP5_PROCEDURE_NAME);
    private static final String BTAPP6_PROCEDURE_NAME = "Procedures\\#P$ANW6";
    public static final ExecuteProcedureActionData BTAPP6 =
        new ExecuteProcedureActionData("BTANW6", "", SAMPLES, BTAPP6_PROCEDURE_NAME);
    private static final String BTAPP7_PROCEDURE_NAME = "Procedures\\#P$ANW7";
    public static final ExecuteProcedureActionData BTAPP7 =
        new ExecuteProcedureActionData("BTANW7", "", SAMPLES, BTAPP7_PROCEDURE_NAME);
    private static final String BTAPP8_PROCEDURE_NAME = "Procedures\\#P$ANW8";
    public static final ExecuteProcedureActionData BTAPP8 =
        new ExecuteProcedureActionData("BTANW8", "", SAMPLES, BTAPP8_PROCEDURE_NAME);
    private static final String BTAPP9_PROCEDURE_NAME = "Procedures\\#P$ANW9";
    public static final ExecuteProcedureActionData BTAPP9 =
        new ExecuteProcedureActionData("BTANW9", "", SAMPLES, BTAPP9_PROCEDURE_NAME);

    /**
     * Nine toolbar rows, BTAPP1 at index 0 to BTAPP9 at index 8. The APP_TOOLBAR labels, actions,
     * flags and tree arrays all have length 9 and are matched to these rows by index.
     */
    static final ExecuteProcedureActionData[] APP_TOOLBAR_ACTION_DATA = {
        BTAPP1, BTAPP2, BTAPP3, BTAPP4, BTAPP5, BTAPP6, BTAPP7, BTAPP8, BTAPP9
    };

    /**
     * Each label equals the first constructor argument of the BTAPP entry at the same index, for
     * example BTANW5 at index 4.
     */
    static final String[] APP_TOOLBAR_LABELS = {
        "BTANW1", "BTANW2", "BTANW3", "BTANW4", "BTANW5",
        "BTANW6", "BTANW7", "BTANW8", "BTANW9"
    };

    /**
     * All nine toolbar rows use EXECPROC, the same kind the K series uses in MENU_NEW.
     */
    static final ProcedureAction[] APP_TOOLBAR_ACTIONS = {
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC
    };

    /**
     * All nine toolbar flags start false, by Java's default for a new boolean array.
     */
    static final boolean[] APP_TOOLBAR_VISIBLE = new boolean[9];

    /**
     * Nine empty markers, one per toolbar row; the trailing comma adds no tenth element.
     */
    static final String[] APP_TOOLBAR_TREE = {
        "", "", "", "", "", "", "", "", "",
    };

    /**
     * APP1 to APP9 feed the MENU_EXTRAS group, and each names the same procedure as the BTAPP
     * entry with the same number.
     */
    private static final String APP1_PROCEDURE_NAME = "Procedures\\#P$ANW1";
    public static final ExecuteProcedureActionData APP1 =
        new ExecuteProcedureActionData("ANW1", "", SAMPLES, APP1_PROCEDURE_NAME);
    private static final String APP2_PROCEDURE_NAME = "Procedures\\#P$ANW2";
    public static final ExecuteProcedureActionData APP2 =
        new ExecuteProcedureActionData("ANW2", "", SAMPLES, APP2_PROCEDURE_NAME);
    private static final String APP3_PROCEDURE_NAME = "Procedures\\#P$ANW3";
    public static final ExecuteProcedureActionData APP3 =
        new ExecuteProcedureActionData("ANW3", "", SAMPLES, APP3_PROCEDURE_NAME);
    private static final String APP4_PROCEDURE_NAME = "Procedures\\#P$ANW4";
    public static final ExecuteProcedureActionData APP4 =
        new ExecuteProcedureActionData("ANW4", "", SAMPLES, APP4_PROCEDURE_NAME);
    private static final String APP5_PROCEDURE_NAME = "Procedures\\#P$ANW5";
    public static final ExecuteProcedureActionData APP5 =
        new ExecuteProcedureActionData("ANW5", "", SAMPLES, APP5_PROCEDURE_NAME);
    private static final String APP6_PROCEDURE_NAME = "Procedures\\#P$ANW6";
    public static final ExecuteProcedureActionData APP6 =
        new ExecuteProcedureActionData("ANW6", "", SAMPLES, APP6_PROCEDURE_NAME);
    private static final String APP7_PROCEDURE_NAME = "Procedures\\#P$ANW7";
    public static final ExecuteProcedureActionData APP7 =
        new ExecuteProcedureActionData("ANW7", "", SAMPLES, APP7_PROCEDURE_NAME);
    private static final String APP8_PROCEDURE_NAME = "Procedures\\#P$ANW8";
    public static final ExecuteProcedureActionData APP8 =
        new ExecuteProcedureActionData("ANW8", "", SAMPLES, APP8_PROCEDURE_NAME);
    private static final String APP9_PROCEDURE_NAME = "Procedures\\#P$ANW9";
    public static final ExecuteProcedureActionData APP9 =
        new ExecuteProcedureActionData("ANW9", "", SAMPLES, APP9_PROCEDURE_NAME);

    /**
     * Nine extras rows, APP1 at index 0 to APP9 at index 8, matched by position to the four
     * MENU_EXTRAS arrays below.
     */
    static final ExecuteProcedureActionData[] MENU_EXTRAS_ACTION_DATA = {
        APP1, APP2, APP3, APP4, APP5, APP6, APP7, APP8, APP9
    };

    /**
     * Labels equal the first constructor argument of APP1 to APP9, in the same order.
     */
    static final String[] MENU_EXTRAS_LABELS = {
        "ANW1", "ANW2", "ANW3", "ANW4", "ANW5", "ANW6", "ANW7", "ANW8", "ANW9"
    };

    /**
     * All nine extras rows use EXECPROC.
     */
    static final ProcedureAction[] MENU_EXTRAS_ACTIONS = {
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC
    };

    /**
     * All nine extras flags start false, and the length must stay 9 to match the other MENU_EXTRAS
     * arrays.
     */
    static final boolean[] MENU_EXTRAS_VISIBLE = new boolean[9];

    /**
     * Nine empty markers; the trailing comma adds no element.
     */
    static final String[] MENU_EXTRAS_TREE = {
        "", "", "", "", "", "", "", "", "",
    };

    private static final String PF01_COMMAND = "Action.HelpWindow";
    /**
     * PF01 to PF24 use the six-argument constructor: a label, an empty second text, a null folder,
     * a null procedure name, the shared EMPTY_PARAMS and a command string. None of them depends on
     * SAMPLES, so they are built the same way even if the folder lookup failed.
     */
    public static final ExecuteProcedureActionData PF01 =
        new ExecuteProcedureActionData("PF01", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF01_COMMAND);
    private static final String PF02_COMMAND = "Action.ToggleFormFocus";
    public static final ExecuteProcedureActionData PF02 =
        new ExecuteProcedureActionData("PF02", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF02_COMMAND);
    private static final String PF03_COMMAND = "Action.SearchAgain";
    public static final ExecuteProcedureActionData PF03 =
        new ExecuteProcedureActionData("PF03", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF03_COMMAND);
    /**
     * PF04 gets an empty command, as do PF06, PF07, PF09 and PF11 to PF21, fifteen in all. Only
     * PF01, PF02, PF03, PF05, PF08, PF10, PF22, PF23 and PF24 carry a non-empty Action.* command,
     * nine of the 24.
     */
    private static final String PF04_COMMAND = "";
    public static final ExecuteProcedureActionData PF04 =
        new ExecuteProcedureActionData("PF04", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF04_COMMAND);
    private static final String PF05_COMMAND = "Action.Refresh";
    public static final ExecuteProcedureActionData PF05 =
        new ExecuteProcedureActionData("PF05", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF05_COMMAND);
    private static final String PF06_COMMAND = "";
    public static final ExecuteProcedureActionData PF06 =
        new ExecuteProcedureActionData("PF06", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF06_COMMAND);
    private static final String PF07_COMMAND = "";
    public static final ExecuteProcedureActionData PF07 =
        new ExecuteProcedureActionData("PF07", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF07_COMMAND);
    private static final String PF08_COMMAND = "Action.SearchBookmark";
    public static final ExecuteProcedureActionData PF08 =
        new ExecuteProcedureActionData("PF08", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF08_COMMAND);
    private static final String PF09_COMMAND = "";
    public static final ExecuteProcedureActionData PF09 =
        new ExecuteProcedureActionData("PF09", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF09_COMMAND);
    private static final String PF10_COMMAND = "Action.FocusMenu";
    public static final ExecuteProcedureActionData PF10 =
        new ExecuteProcedureActionData("PF10", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF10_COMMAND);
    private static final String PF11_COMMAND = "";
    public static final ExecuteProcedureActionData PF11 =
        new ExecuteProcedureActionData("PF11", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF11_COMMAND);
    private static final String PF12_COMMAND = "";
    public static final ExecuteProcedureActionData PF12 =
        new ExecuteProcedureActionData("PF12", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF12_COMMAND);
    private static final String PF13_COMMAND = "";
    public static final ExecuteProcedureActionData PF13 =
        new ExecuteProcedureActionData("PF13", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF13_COMMAND);
    private static final String PF14_COMMAND = "";
    public static final ExecuteProcedureActionData PF14 =
        new ExecuteProcedureActionData("PF14", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF14_COMMAND);
    private static final String PF15_COMMAND = "";
    public static final ExecuteProcedureActionData PF15 =
        new ExecuteProcedureActionData("PF15", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF15_COMMAND);
    private static final String PF16_COMMAND = "";
    public static final ExecuteProcedureActionData PF16 =
        new ExecuteProcedureActionData("PF16", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF16_COMMAND);
    private static final String PF17_COMMAND = "";
    public static final ExecuteProcedureActionData PF17 =
        new ExecuteProcedureActionData("PF17", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF17_COMMAND);
    private static final String PF18_COMMAND = "";
    public static final ExecuteProcedureActionData PF18 =
        new ExecuteProcedureActionData("PF18", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF18_COMMAND);
    private static final String PF19_COMMAND = "";
    public static final ExecuteProcedureActionData PF19 =
        new ExecuteProcedureActionData("PF19", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF19_COMMAND);
    private static final String PF20_COMMAND = "";
    public static final ExecuteProcedureActionData PF20 =
        new ExecuteProcedureActionData("PF20", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF20_COMMAND);
    private static final String PF21_COMMAND = "";
    public static final ExecuteProcedureActionData PF21 =
        new ExecuteProcedureActionData("PF21", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF21_COMMAND);
    private static final String PF22_COMMAND = "Action.OpenPopupMenu";
    public static final ExecuteProcedureActionData PF22 =
        new ExecuteProcedureActionData("PF22", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF22_COMMAND);
    private static final String PF23_COMMAND = "Action.PreviousDocument";
    public static final ExecuteProcedureActionData PF23 =
        new ExecuteProcedureActionData("PF23", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF23_COMMAND);
    private static final String PF24_COMMAND = "Action.NextDocument";
    public static final ExecuteProcedureActionData PF24 =
        new ExecuteProcedureActionData("PF24", "", null, null,
                                       ExecuteProcedureActionData.EMPTY_PARAMS, PF24_COMMAND);


    /**
     * 24 rows, so PF key n sits at index n minus 1; for example, PF10 is at index 9 and PF24 at
     * index 23. The other PF_KEYS arrays follow the same indexing.
     */
    static final ExecuteProcedureActionData[] PF_KEYS_ACTION_DATA = {
        PF01, PF02, PF03, PF04, PF05, PF06, PF07, PF08, PF09, PF10, PF11, PF12, PF13, PF14, PF15, PF16, PF17, PF18, PF19, PF20, PF21, PF22, PF23, PF24
    };

    /**
     * Each label equals the first constructor argument of the PF entry at the same index.
     */
    static final String[] PF_KEYS_LABELS = {
        "PF01", "PF02", "PF03", "PF04", "PF05", "PF06", "PF07", "PF08", "PF09", "PF10", "PF11", "PF12", "PF13", "PF14", "PF15", "PF16", "PF17", "PF18", "PF19", "PF20", "PF21", "PF22", "PF23", "PF24"
    };

    /**
     * Four lines of six EXECPROC values, 24 in all, one for each PF row.
     */
    static final ProcedureAction[] PF_KEYS_ACTIONS = {
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC,
        ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC, ProcedureAction.EXECPROC
    };

    /**
     * All 24 PF flags start false, by Java's default for a new boolean array.
     */
    static final boolean[] PF_KEYS_VISIBLE = new boolean[24];

    /**
     * Twenty-four empty markers, one for each PF row.
     */
    static final String[] PF_KEYS_TREE = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
}
