/*
 * Scans a dependent document line by line for image commands that name the file being refactored,
 * and records a replace edit over the text of that name. checkReferences walks the lines by
 * offset. parseCommand passes only lines of supported commands to an MTextDocumentSyntaxParser,
 * which calls back into the inner handler, and the handler stores the image name it receives.
 * imageReferenceReplaceEdit then reads that name, finds it in the line and records the edit
 * through the base class. The parser and handler are shared across all lines, and nothing resets
 * the stored name between lines.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesHelper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class ImageChangeReferencesHelper extends AbstractChangeReferencesHelper {
    private ImageReferenceSyntaxHandler mSyntaxHandler;
    private MTextDocumentSyntaxParser mSyntaxParser;

    public ImageChangeReferencesHelper() {
        initParser();
    }

    /**
     * Creates the handler and the parser as a pair, because the parser delivers its callbacks to
     * this handler. The null guard keeps existing instances on a repeated call.
     */
    private void initParser() {
        if (mSyntaxHandler == null || mSyntaxParser == null) {
            mSyntaxHandler = new ImageReferenceSyntaxHandler();
            mSyntaxParser = new MTextDocumentSyntaxParser(mSyntaxHandler);
        }
    }

    @Override
    protected void checkReferences(IDocument dependentDocument) throws CoreException {

        int len = dependentDocument.getLength();
        int pos = 0;
        int line = 0;
        while (pos < len) {
            try {
                int lineLen = dependentDocument.getLineLength(line);

                IRegion desc = dependentDocument.getLineInformation(line);
                int lineLenNoDelimeter = desc.getLength();
                String lineText = dependentDocument.get(pos, lineLenNoDelimeter);
                if (parseCommand(lineText)) {
                    imageReferenceReplaceEdit(pos, lineText, line);
                }

                pos += lineLen;
                ++line;
            } catch (BadLocationException e) {
                IStatus status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", 0, e.getLocalizedMessage(), e);
                throw new CoreException(status);
            }
        }
    }

    private void imageReferenceReplaceEdit(int pos, String lineText, int line) {

        DocumentName oldImage = mSyntaxHandler.getImage();
        // An edit is made only when the parsed image resolves, through equalsWithRefactoredFile,
        // to the file being refactored.
        if (oldImage != null && equalsWithRefactoredFile(oldImage)) {
            String sourceImageName = mSyntaxHandler.getSourceImageName();
            int index = lineText.indexOf(sourceImageName);
            boolean replace = false;
            if (index > -1) {
                replace = true;
            } else {
                // If the name is not found as written, backslashes in the line are turned into
                // forward slashes and the search is repeated. This matches a parsed name with '/'
                // where the line has '\\'. Because one character is swapped for one, the index
                // found is still valid in the original line.
                lineText = lineText.replace('\\','/');
                index = lineText.indexOf(sourceImageName);
                if (index > -1) {
                    replace = true;
                }
            }
            if (replace) {
                // The offset is the line start plus the name's index within the line. The
                // zero-based line counter is passed on as line + 1.
                addReplaceEditReference(pos + index, sourceImageName.length(), oldImage, line + 1);
            }
        }
    }

    /**
     * MTextCommand.getCommand identifies the line's command. The line is parsed only if that
     * command is one of the handler's supported commands (IMAGE, IMG, GRF), and the return value
     * tells the caller that the handler state now reflects this line.
     */
    private boolean parseCommand(String lineText) {
        boolean parsed = false;

        MTextCommand cmd = MTextCommand.getCommand(lineText);
        for (MTextCommand supportCmd : mSyntaxHandler.getSupportedCommands()) {
            if (supportCmd.equals(cmd)) {
                mSyntaxParser.parseCommand(supportCmd, lineText);
                parsed = true;
            }
        }
        return parsed;
    }

    /**
     * Receives the parser's callbacks. Each of the four image callbacks stores only its file name
     * or URI, and all other image properties are ignored. notImplemented returns null.
     */
    private class ImageReferenceSyntaxHandler extends AbstractMTextDocumentSyntaxHandler {
        // these commands may contain image references
        private final MTextCommand[] SUPPORTED_COMMANDS = new MTextCommand[]{MTextCommand.IMAGE, MTextCommand.IMG, MTextCommand.GRF};

        private String mSourceImageName;

        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            return null;
        }

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            // The line is returned unchanged, so any variables stay unresolved and the stored name
            // matches the literal text that indexOf searches for.
            return line;
        }

        @Override
        public void handleImage(String uri, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
            setSourceImageName(uri);
        }

        @Override
        public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
            setSourceImageName(fileName);
        }

        @Override
        public void handleImgImage(DialogUnitValue lin, DialogUnitValue col,
                                   DialogUnitValue width, DialogUnitValue height,
                                   String fileName, ImagePosition position, String fieldType) throws MTextFormatException {
            setSourceImageName(fileName);
        }

        @Override
        public void handleImgBackground(String filename, ImagePosition imagePosition) throws MTextFormatException {
            setSourceImageName(filename);
        }


        private void setSourceImageName(String fileName) {
            mSourceImageName = fileName;
        }

        DocumentName getImage() {
            // Returns null until some callback has stored a name; otherwise it converts the raw
            // name with DocumentName.fromResourceName.
            return (mSourceImageName != null) ? DocumentName.fromResourceName(mSourceImageName) : null;
        }

        String getSourceImageName() {
            return mSourceImageName;
        }

        MTextCommand[] getSupportedCommands() {
            return SUPPORTED_COMMANDS;
        }
    }
}
