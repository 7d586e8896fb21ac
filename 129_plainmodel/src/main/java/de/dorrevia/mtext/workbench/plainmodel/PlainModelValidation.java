/*
 * Checks the source of a plain text model line by line for MText commands that a plain model does
 * not allow, and for a missing or non-plain MODEL declaration. validate reports any dot-line whose
 * command is in the static deny list directly, and hands every other command line to the syntax
 * parser. The parser's callbacks land in the private Checker. Checker records each problem at the
 * reader's current position and turns checking off after the generated-content description, and
 * back on for unprotected PRO sections. When reading ends, Checker.close may add the missing-model
 * problem, and the problems are wrapped together with a missing-model flag in a
 * PlainModelValidationResult.
 */
package de.dorrevia.mtext.workbench.plainmodel;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.util.source.BufferedLineReader;
import de.dorrevia.mtext.util.source.ISourceReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;

public class PlainModelValidation
{

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Class fields
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    private static HashSet INVALID_COMMANDS = new HashSet();

    /**
     * Filled once during class initialization and only read afterwards, so membership depends on
     * MTextCommand's equals and hashCode. EOJ is deliberately absent: it reaches the parser and is
     * reported through the handleEoj callbacks instead.
     */
    static
    {
        INVALID_COMMANDS.add(MTextCommand.ALI);
        INVALID_COMMANDS.add(MTextCommand.AND);
        INVALID_COMMANDS.add(MTextCommand.ANN);
        INVALID_COMMANDS.add(MTextCommand.BOT);
        INVALID_COMMANDS.add(MTextCommand.BSM);
        INVALID_COMMANDS.add(MTextCommand.CHK);
        INVALID_COMMANDS.add(MTextCommand.CON);
        INVALID_COMMANDS.add(MTextCommand.COM);
        INVALID_COMMANDS.add(MTextCommand.END);
        INVALID_COMMANDS.add(MTextCommand.ECK);
        INVALID_COMMANDS.add(MTextCommand.ELS);
        INVALID_COMMANDS.add(MTextCommand.ETX);
        INVALID_COMMANDS.add(MTextCommand.FLG);
        INVALID_COMMANDS.add(MTextCommand.FNT);
        INVALID_COMMANDS.add(MTextCommand.FRM);
        INVALID_COMMANDS.add(MTextCommand.FWD);
        INVALID_COMMANDS.add(MTextCommand.GOT);
        INVALID_COMMANDS.add(MTextCommand.HDR);
        INVALID_COMMANDS.add(MTextCommand.IF);
        INVALID_COMMANDS.add(MTextCommand.IFN);
        INVALID_COMMANDS.add(MTextCommand.IMG);
        INVALID_COMMANDS.add(MTextCommand.KEY);
        INVALID_COMMANDS.add(MTextCommand.LAB);
        INVALID_COMMANDS.add(MTextCommand.LIB);
        INVALID_COMMANDS.add(MTextCommand.LOC);
        INVALID_COMMANDS.add(MTextCommand.MAX);
        INVALID_COMMANDS.add(MTextCommand.MNT);
        INVALID_COMMANDS.add(MTextCommand.MOD);
        INVALID_COMMANDS.add(MTextCommand.MSG);
        INVALID_COMMANDS.add(MTextCommand.MSK);
        INVALID_COMMANDS.add(MTextCommand.NEW);
        INVALID_COMMANDS.add(MTextCommand.NOT);
        INVALID_COMMANDS.add(MTextCommand.OR);
        INVALID_COMMANDS.add(MTextCommand.ORN);
        INVALID_COMMANDS.add(MTextCommand.PGM);
        INVALID_COMMANDS.add(MTextCommand.PRO);
        INVALID_COMMANDS.add(MTextCommand.PRT);
        INVALID_COMMANDS.add(MTextCommand.PUT);
        INVALID_COMMANDS.add(MTextCommand.PWD);
        INVALID_COMMANDS.add(MTextCommand.PWI);
        INVALID_COMMANDS.add(MTextCommand.STK);
        INVALID_COMMANDS.add(MTextCommand.TOP);
        INVALID_COMMANDS.add(MTextCommand.XPL);
        INVALID_COMMANDS.add(MTextCommand.YOU);
        INVALID_COMMANDS.add(MTextCommand.ZON);
        INVALID_COMMANDS.add(MTextCommand.EXPLAINMODE);
        INVALID_COMMANDS.add(MTextCommand.DEBUG);
        INVALID_COMMANDS.add(MTextCommand.FIXME);
        INVALID_COMMANDS.add(MTextCommand.TODO);
        INVALID_COMMANDS.add(MTextCommand.ERR);
        INVALID_COMMANDS.add(MTextCommand.WHILE);
        INVALID_COMMANDS.add(MTextCommand.CONTINUE);
        INVALID_COMMANDS.add(MTextCommand.BREAK);
        INVALID_COMMANDS.add(MTextCommand.FOREACH);
        INVALID_COMMANDS.add(MTextCommand.WITH);
        INVALID_COMMANDS.add(MTextCommand.SWITCH);
        INVALID_COMMANDS.add(MTextCommand.CASE);
        INVALID_COMMANDS.add(MTextCommand.CASE_DEFAULT);
        INVALID_COMMANDS.add(MTextCommand.PLAINTEXT);
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Class methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public static boolean isValidCommand(MTextCommand cmd)
    {
        // A plain set lookup. Unlike validate, it has no PRO exception and does not flag EOJ,
        // which is only caught through the parser callbacks.
        return !INVALID_COMMANDS.contains(cmd);
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Public instance methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public PlainModelValidationResult validate(Reader contents) throws IOException
    {
        // The same reader drives the loop and gives Checker its positions, so during each parse
        // call Checker's line number and offsets describe the line the loop just read.
        BufferedLineReader rdr = new BufferedLineReader(contents);
        Checker checker = new Checker(rdr);
        // The parser reports the commands it recognises by calling the handle methods of checker.
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(checker);

        try
        {
            String line;
            // readLine returns null at the end of the input. For empty input the loop never runs,
            // and only close can report anything, namely the missing MODEL.
            while ((line = rdr.readLine()) != null)
            {
                // Only lines starting with a dot are examined; all other lines are skipped without
                // any check.
                if (line.startsWith("."))
                {
                    MTextCommand cmd = MTextCommand.getCommand(line);
                    // Commands in the set never reach the parser, so their handler callbacks are
                    // never invoked. Only PRO after the generated content marker is parsed, because
                    // its sections switch checking on and off.
                    if (INVALID_COMMANDS.contains(cmd) && !(checker.mGeneratedContent && MTextCommand.PRO.equals(cmd)))
                    {
                        // Recorded with the localized INVALID_COMMAND message, unless checking is
                        // currently off.
                        checker.addUnsupportedCommand(cmd);
                    }
                    else
                    {
                        try
                        {
                            // Any callback this triggers on checker records its problems against
                            // the current reader position.
                            parser.parseCommand(cmd, line);
                        }
                        catch (MTextFormatException e)
                        {
                            // A format error becomes a problem carrying the exception's localized
                            // message instead of aborting the run, so later lines are still
                            // checked.
                            checker.addFormattingError(e, cmd);
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even if reading throws. checker is closed first, while the reader is still
            // open, because its close reads the reader's position to place the missing-MODEL
            // problem.
            checker.close();
            rdr.close();
        }

        // modelTypeMissing uses the same condition under which close added its problem. For
        // example, a file whose generated-content marker turned checking off, with no later
        // unprotected PRO, reports neither.
        return new PlainModelValidationResult(checker.mProblems, checker.mValidate && !checker.mModelTypeFound);
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Inner classes
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    private static class Checker extends AbstractMTextDocumentSyntaxHandler
    {

//--------------------------------------------------------------------------------------------------
// Instance fields
//--------------------------------------------------------------------------------------------------

        private final ISourceReader mInput;
        /**
         * Handed to the result object as it is. It is cleared when the generated-content
         * description appears, which drops everything found before it.
         */
        private final ArrayList<PlainModelValidationResult.Problem> mProblems = new ArrayList<PlainModelValidationResult.Problem>();
        /**
         * Starts on and changes only in handleDescription and handlePro. While it is false, the
         * add methods and handleModel record nothing.
         */
        private boolean mValidate = true;
        /**
         * Set by the generated-content description and never reset. It enables validate's PRO
         * exception and lets handlePro toggle mValidate.
         */
        private boolean mGeneratedContent;
        /**
         * Set only while checking is on and not reset by the generated-content marker, so a MODEL
         * found before the marker still counts afterwards.
         */
        private boolean mModelTypeFound;

//--------------------------------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------------------------------

        public Checker(ISourceReader input)
        {
            mInput = input;
        }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Overridden instance methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        public NotImplementedException notImplemented(MTextCommand command, String method)
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
        {
            // Variables are not resolved; the parser sees the literal line text.
            return line;
        }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Instance methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

        void addUnsupportedCommand(MTextCommand command)
        {
            // The message is formatted with the command's value as its single argument, and the
            // position is read from the shared reader at call time.
            if (mValidate)
                mProblems.add(new PlainModelValidationResult.Problem(mInput.getLineNumber(), mInput.getLineOffset(),
                        mInput.getLineEndOffset(), command, Messages.format(
                                "PlainModelValidation.INVALID_COMMAND", command.getValue())));
        }

        void addFormattingError(MTextFormatException e, MTextCommand command)
        {
            // Suppressed while checking is off, the same as unsupported commands.
            if (mValidate)
                mProblems.add(new PlainModelValidationResult.Problem(mInput.getLineNumber(), mInput.getLineOffset(),
                        mInput.getLineEndOffset(), command, e
                        .getLocalizedMessage()));
        }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Overridden instance methods - syntax handler callbacks
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        public void handleDescription(String description) throws MTextFormatException
        {
            // This exact description text starts the generated-content region; any other
            // description is ignored.
            if ("==== Generated Content ===".equals(description))
            {
                // Earlier problems are dropped, and checking stays off until a PRO with protection
                // false turns it back on.
                mProblems.clear();
                mValidate = false;
                mGeneratedContent = true;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void handlePro(boolean protection, AllowedOperation[] allowedOperations)
                throws MTextFormatException
        {
            // Outside generated content, PRO changes nothing. Inside it, PRO with protection true
            // turns checking off, and protection false turns it back on.
            if (mGeneratedContent)
                mValidate = !protection;
        }

        /**
         * {@inheritDoc}
         */
        public void handleEoj(boolean keepVariables, boolean keepPrintResult) throws MTextFormatException
        {
            // Every EOJ variant arrives here or in the three handlers below, and each is reported
            // as an unsupported EOJ on the current line.
            addUnsupportedCommand(MTextCommand.EOJ);
        }

        /**
         * {@inheritDoc}
         */
        public void handleEojAll() throws MTextFormatException
        {
            addUnsupportedCommand(MTextCommand.EOJ);
        }

        /**
         * {@inheritDoc}
         */
        public void handleEojExplain() throws MTextFormatException
        {
            addUnsupportedCommand(MTextCommand.EOJ);
        }

        /**
         * {@inheritDoc}
         */
        public void handleEojPrint(boolean printError) throws MTextFormatException
        {
            addUnsupportedCommand(MTextCommand.EOJ);
        }

        /**
         * {@inheritDoc}
         */
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean staticModel)
        {
            // A MODEL seen while checking is off is ignored completely: it neither counts as found
            // nor gets its type checked.
            if (mValidate)
            {
                mModelTypeFound = true;
                // A type other than PLAIN is reported on the MODEL line but still counts as found,
                // so close adds no second problem.
                if (!MTextModelType.PLAIN.equals(modelType))
                    mProblems.add(new PlainModelValidationResult.Problem(mInput.getLineNumber(), mInput.getLineOffset(),
                                                                         mInput.getLineEndOffset(), MTextCommand.MODEL,
                                                                         "\".MODEL type=plain\" must be set in a plain text model"));
            }
        }

        /**
         * {@inheritDoc}
         */
        public void close()
        {
            // Called from validate's finally block. Because there is no MODEL line to point at,
            // the problem takes the reader's final position.
            if (mValidate && !mModelTypeFound)
                mProblems.add(new PlainModelValidationResult.Problem(mInput.getLineNumber(), mInput.getLineOffset(),
                                                                     mInput.getLineEndOffset(), MTextCommand.MODEL,
                                                                     "\".MODEL type=plain\" must be set in a plain text model"));
        }

    }

}
