/*
 * Callback interface for the arithmetic and assignment commands listed in HANDLED_COMMANDS. It
 * offers separate entry points for set-style commands, for assignment of a parsed Expression, for
 * DEC and for SPLIT, and two handlers that receive the MTextCommand itself. All handlers except
 * handleSplit may throw MTextFormatException.
 */
package de.dorrevia.mtext.editor.model;

public interface ArithmeticCommandHandler {

    /**
     * Membership list of the commands that implementations of this interface process.
     */
    MTextCommand[] HANDLED_COMMANDS = new MTextCommand[] { MTextCommand.ADA,
            MTextCommand.ADD, MTextCommand.COS, MTextCommand.CVR,
            MTextCommand.DEC, MTextCommand.DIV, MTextCommand.EXP,
            MTextCommand.LEN, MTextCommand.LOG, MTextCommand.LOW,
            MTextCommand.MUL, MTextCommand.PA1, MTextCommand.PA2,
            MTextCommand.PA3, MTextCommand.PA4, MTextCommand.PA5,
            MTextCommand.PA6, MTextCommand.PA7, MTextCommand.PA8,
            MTextCommand.PA9, MTextCommand.PN1, MTextCommand.PN2,
            MTextCommand.PN3, MTextCommand.PN4, MTextCommand.PN5,
            MTextCommand.PN6, MTextCommand.PN7, MTextCommand.PN8,
            MTextCommand.PN9, MTextCommand.SET, MTextCommand.SIN,
            MTextCommand.SPLIT, MTextCommand.SQR, MTextCommand.STG,
            MTextCommand.SUB, MTextCommand.UCT, MTextCommand.ZON,
            MTextCommand.ASSIGN,
    };

    /**
     * Receives the command together with its target variable and the raw value text.
     */
    void handleAstractSet(MTextCommand command, VariableName variable, String value) throws MTextFormatException;

    void handleAssign(VariableName variable, Expression value) throws MTextFormatException;

    void handleDec(String value) throws MTextFormatException;

    void handlePan(MTextCommand command) throws MTextFormatException;

    void handlePnn(MTextCommand command) throws MTextFormatException;

    /**
     * Declares no checked exception, unlike the other handlers.
     */
    void handleSplit(VariableName variable, String delimiter, String text);

}
