/*
 * Defines callbacks that receive the parsed parameters of dialog-building MText commands, each
 * handle method taking the parameters of one command, together with the result codes a dialog can
 * end with. Positions and sizes arrive as DialogUnitValue objects and variables as VariableName
 * objects. HANDLED_COMMANDS lists the commands routed here. The RESULT constants form one range:
 * RESULT_CANCEL is -1, RESULT_OK is 0, and RESULT_PF01 to RESULT_PF24 take the values 1 to 24.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;

public interface ModelDialogCommandHandler {

    /**
     * The only negative code, so among these constants any result above RESULT_OK is a PF code and
     * any result below it is a cancel.
     */
    public static final int RESULT_CANCEL = -1;

    public static final int RESULT_OK = 0;

    /**
     * Each PF code equals the number in its name, from 1 here through 24, with no gaps in between.
     */
    public static final int RESULT_PF01 = 1;

    public static final int RESULT_PF02 = 2;

    public static final int RESULT_PF03 = 3;

    public static final int RESULT_PF04 = 4;

    public static final int RESULT_PF05 = 5;

    public static final int RESULT_PF06 = 6;

    public static final int RESULT_PF07 = 7;

    public static final int RESULT_PF08 = 8;

    public static final int RESULT_PF09 = 9;

    public static final int RESULT_PF10 = 10;

    public static final int RESULT_PF11 = 11;

    public static final int RESULT_PF12 = 12;

    public static final int RESULT_PF13 = 13;

    public static final int RESULT_PF14 = 14;

    public static final int RESULT_PF15 = 15;

    public static final int RESULT_PF16 = 16;

    public static final int RESULT_PF17 = 17;

    public static final int RESULT_PF18 = 18;

    public static final int RESULT_PF19 = 19;

    public static final int RESULT_PF20 = 20;

    public static final int RESULT_PF21 = 21;

    public static final int RESULT_PF22 = 22;

    public static final int RESULT_PF23 = 23;

    public static final int RESULT_PF24 = 24;

    /**
     * MText commands handled by this handler.
     */
    public static final MTextCommand[] HANDLED_COMMANDS =
        { MTextCommand.ETX, MTextCommand.IMG, MTextCommand.TXT, MTextCommand.LOC, MTextCommand.MAX,
          MTextCommand.XPL, MTextCommand.FIELDTYPE };

    /**
     * Unlike the Color overload of handleImgBackground, the bevel color arrives as a String, and
     * raised is a plain flag.
     */
    void handleImgBevel(DialogUnitValue x, DialogUnitValue y, DialogUnitValue width,
            DialogUnitValue height, boolean raised, String color) throws MTextFormatException;

    /**
     * Two overloads: a background given by an image file with its placement, or a plain Color in
     * the next one.
     */
    void handleImgBackground(String fileName, ImagePosition position) throws MTextFormatException;

    void handleImgBackground(Color color) throws MTextFormatException;

    void handleEtx() throws MTextFormatException;

    /**
     * The checkbox is bound to variable; group is an int, and onValue and offValue are passed as
     * strings.
     */
    void handleImgCheckbox(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            DialogUnitValue width, String text, String font, String tooltip, int group,
            String onValue, String offValue) throws MTextFormatException;

    /**
     * Besides its own variable the combobox names a list variable and a selected variable, the
     * same pair that reloadListItems in ModelDialogSetupBuilder takes.
     */
    void handleImgCombobox(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            DialogUnitValue width, int lines, String font, boolean sorted, boolean enabled,
            int maxLength, String text, VariableName listVariable, VariableName selectedVariable,
            String tooltip) throws MTextFormatException;

    /**
     * Takes a text and value pair, the same shape as handleImgListitem.
     */
    void handleImgComboitem(String text, String value) throws MTextFormatException;

    void handleImgCur(VariableName variable) throws MTextFormatException;

    /**
     * Date, edit and MLE fields share the ImgEditFieldAttributes parameter; the date field adds a
     * format string.
     */
    void handleImgDate(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            ImgEditFieldAttributes attributes, DialogUnitValue width, String font, String format,
            String tooltip) throws MTextFormatException;

    void handleImgDbBrowser(boolean enabled) throws MTextFormatException;

    void handleImgDefaultOrder(boolean defaultOrder) throws MTextFormatException;

    void handleImgEdit(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            ImgEditFieldAttributes attributes, DialogUnitValue width, String font, int maxLength,
            String tooltip) throws MTextFormatException;

    /**
     * effects is an int and the color a Color, whereas handleImgLabel passes its color as an int.
     */
    void handleImgFont(int size, String name, int effects, int height, Color color)
            throws MTextFormatException;

    /**
     * Handles the imgimage command, i.e. adds an image.
     *
     * @param x the logical x position
     * @param y the logical y position
     * @param width the width
     * @param height the height
     * @param file the file path and name of the image file
     * @param position the image position attribute
     * @param tooltip the tooltip
     * @throws MTextFormatException when the command cannot be handled
     */
    void handleImgImage(DialogUnitValue x, DialogUnitValue y, DialogUnitValue width,
            DialogUnitValue height, String file, ImagePosition position, String tooltip)
            throws MTextFormatException;

    void handleImgLabel(DialogUnitValue x, DialogUnitValue y, String text, int lines, String font,
            int align, int color, String tooltip, VariableName variable)
            throws MTextFormatException;

    void handleImgListbox(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            DialogUnitValue width, DialogUnitValue height, String font, boolean multi,
            String tooltip, VariableName listVariable, VariableName selectedVariable, String format)
            throws MTextFormatException;

    void handleImgListend() throws MTextFormatException;

    void handleImgListitem(String text, String value) throws MTextFormatException;

    void handleImgMessage(String text, String tooltip) throws MTextFormatException;

    /**
     * wrap is a boxed Boolean, so an implementation can receive null here as well as true or
     * false.
     */
    void handleImgMle(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            ImgEditFieldAttributes attributes, DialogUnitValue width, DialogUnitValue height,
            int maxlength, String font, Boolean wrap, String tooltip) throws MTextFormatException;

    void handleImgPgm(String text, String file, boolean host, boolean wait)
            throws MTextFormatException;

    void handleImgPgmHost(String name, String program) throws MTextFormatException;

    void handleImgPgmJava(String name, String classname) throws MTextFormatException;

    void handleImgPgmRemote(String name, String program, boolean wait)
            throws MTextFormatException;

    /**
     * fromDocument is a boxed Boolean, so null is a possible argument.
     */
    void handleImgProcessCancel(Boolean fromDocument) throws MTextFormatException;

    void handleImgPushbutton(int function, DialogUnitValue x, DialogUnitValue y,
            DialogUnitValue width, DialogUnitValue height, String text, String tooltip)
            throws MTextFormatException;

    void handleImgRadioButton(String text) throws MTextFormatException;

    /**
     * handleImgRadioButton takes only a text, with no position or variable of its own.
     */
    void handleImgRadiogroup(VariableName variable, DialogUnitValue x, DialogUnitValue y,
            DialogUnitValue width, DialogUnitValue height, String font, int lines, boolean direction,
            int spacing, String format, String tooltip) throws MTextFormatException;

    void handleImgRadioEnd() throws MTextFormatException;

    /**
     * LOC, MAX, TXT and XPL appear in HANDLED_COMMANDS and each have a single handler here.
     */
    void handleLoc(VariableName variable) throws MTextFormatException;

    void handleMax(VariableName variable) throws MTextFormatException;

    void handleTxt(VariableName variable, int length, String text) throws MTextFormatException;

    void handleXpl() throws MTextFormatException;

    /**
     * The only method here that declares no MTextFormatException; it takes four String arrays
     * after the text.
     */
    void handleFieldType(String text, String[] group, String[] name, String[] values,
            String[] rights);
}
