/*
 * Finds references to a refactored model file inside a dependent document and records replace
 * edits that cover the exact text of each reference. checkReferences reads each line. A line
 * starting with "#" names a model directly and goes to modelReplaceEdit. A line starting with "."
 * is parsed when its command is supported, and the handler's flags then choose one of three edit
 * routines: section or layout properties, the ALI model pair, or a single model name. The handler
 * and parser are created once and shared across lines, so the values a callback stores stay until
 * a later callback replaces them. Every edit is recorded through addReplaceEditReference with a
 * one-based line number.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesHelper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class ModelChangeReferencesHelper extends AbstractChangeReferencesHelper {
    private ModelReferenceSyntaxHandler mSyntaxHandler;
    private MTextDocumentSyntaxParser mSyntaxParser;

    public ModelChangeReferencesHelper() {
        initParser();
    }

    /**
     * The handler and parser are created together because the parser reports to this handler. The
     * guard keeps instances that already exist.
     */
    private void initParser() {
        if (mSyntaxHandler == null || mSyntaxParser == null) {
            mSyntaxHandler = new ModelReferenceSyntaxHandler();
            mSyntaxParser = new MTextDocumentSyntaxParser(mSyntaxHandler);
        }
    }

    @Override
    protected void checkReferences(IDocument dependentDocument) throws CoreException {

        int len = dependentDocument.getLength();

        int pos = 0;
        int line = 0;
        // pos advances by the full line length, delimiter included, while lineText leaves the
        // delimiter out. Offsets are therefore document positions, and text searches stay within
        // the visible line.
        while (pos < len) {
            try {
                int lineLen = dependentDocument.getLineLength(line);

                IRegion desc = dependentDocument.getLineInformation(line);
                int lineLenNoDelimeter = desc.getLength();

                String lineText = dependentDocument.get(pos, lineLenNoDelimeter);

                // lines starting with "#" reference a model file by name
                if (lineText.startsWith("#")) {
                    modelReplaceEdit(pos, lineLenNoDelimeter, lineText, line);
                } else {
                    // Lines that start with neither "#" nor "." never produce an edit.
                    if (lineText.startsWith(".")) {
                        if (parseCommand(lineText)) {
                            // Each setter in the handler sets one flag and clears the other, so at
                            // most one flag is true. A single-model callback clears both flags and
                            // leads to simpleCmdReplaceEdit.
                            if (mSyntaxHandler.isSectionParsed()) {
                                sectionPropertiesReplaceEdits(pos, lineText, line);
                            } else if (mSyntaxHandler.isAliParsed()) {
                                aliCmdReplaceEdits(pos, lineText, line);
                            } else {
                                simpleCmdReplaceEdit(pos, lineText, line);
                            }
                        }
                    }
                }

                pos += lineLen;
                ++line;
            } catch (BadLocationException e) {
                IStatus status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", 0, e.getLocalizedMessage(), e);
                throw new CoreException(status);
            }
        }
    }

    /**
     * Only the text before the first ';' counts as the name, and the edit length shrinks to match.
     * For "#Letter.mtxm;x", the text becomes "#Letter.mtxm" and the edit covers 12 characters from
     * the line start. If that does not match, a case-sensitive ".mtxm" suffix is dropped and a
     * match on "#Letter" covers 7 characters, so the extension text is kept.
     */
    private void modelReplaceEdit(int pos, int lineLenNoDelimeter, String lineText, int line) {
        // check for separator
        int indexOfSeparator = lineText.indexOf(';');
        if (indexOfSeparator > -1) {
            lineText = lineText.substring(0, indexOfSeparator);
            lineLenNoDelimeter = indexOfSeparator;
        }
        DocumentName oldModel = DocumentName.fromResourceName(lineText);
        if (equalsWithRefactoredFile(oldModel)) {
            addReplaceEditReference(pos, lineLenNoDelimeter, oldModel, line + 1);
        } else {
            // try without extension
            if (lineText.endsWith(".mtxm")) {
                int extlength = ".mtxm".length();
                String lineTextWithoutExt = lineText.substring(0, lineText.length() - extlength);
                DocumentName oldModelWithoutExt = DocumentName.fromResourceName(lineTextWithoutExt);
                if (equalsWithRefactoredFile(oldModelWithoutExt)) {
                    addReplaceEditReference(pos, lineLenNoDelimeter - extlength, oldModelWithoutExt, line + 1);
                }
            }
        }
    }

    /**
     * Uses the model name stored by the last single-model callback and puts the edit at its first
     * occurrence in the line.
     */
    private void simpleCmdReplaceEdit(int pos, String lineText, int line) {
        DocumentName oldModel = mSyntaxHandler.getModel();
        if (oldModel != null && equalsWithRefactoredFile(oldModel)) {
            String sourceModelName = mSyntaxHandler.getSourceModelName();
            int index = lineText.indexOf(sourceModelName);
            if ( index > -1) {
                addReplaceEditReference(pos + index, sourceModelName.length(), oldModel, line + 1);
            }
        }
    }

    /**
     * Both names of one ALI line can match, so the line may get two edits. The original is found
     * with indexOf and the replacement with lastIndexOf. In ".ali A A", for example, the two edits
     * therefore cover different occurrences of A.
     */
    private void aliCmdReplaceEdits(int pos, String lineText, int line) {
        AliCmdContainer ali = mSyntaxHandler.getAliCmdContainer();
        if (ali != null) {
            String sourceOrgModel = ali.getOriginalModel();
            String sourceRepModel = ali.getReplacementModel();

            DocumentName orgModel = DocumentName.fromResourceName(sourceOrgModel);
            DocumentName repModel = DocumentName.fromResourceName(sourceRepModel);
            if (equalsWithRefactoredFile(orgModel)) {
                int index = lineText.indexOf(sourceOrgModel);
                if (index > -1) {
                    addReplaceEditReference(pos + index, sourceOrgModel.length(), orgModel, line + 1);
                }
            }
            if (equalsWithRefactoredFile(repModel)) {
                int index = lineText.lastIndexOf(sourceRepModel);
                if (index > -1) {
                    addReplaceEditReference(pos + index, sourceRepModel.length(), repModel, line + 1);
                }
            }
        }
    }

    /**
     * Each of FOOTER, HEADER and WATERMARK that is set contributes its own model name, so one line
     * can receive up to three edits.
     */
    private void sectionPropertiesReplaceEdits(int pos, String lineText, int line) {
        PropertyValues props = mSyntaxHandler.getSectionProperties();
        if (props != null) {
            if (props.isSet(DocumentSectionProperty.FOOTER)) {
                String sourceModelName = ((PageFooter) props.getValue(DocumentSectionProperty.FOOTER)).getModelName();
                String sectionPropertyName = DocumentSectionProperty.FOOTER.getName();
                addSectionPropertyReplaceEdit(pos, lineText, sourceModelName, sectionPropertyName, line);
            }
            if (props.isSet(DocumentSectionProperty.HEADER)) {
                String sourceModelName = ((PageHeader) props.getValue(DocumentSectionProperty.HEADER)).getModelName();
                String sectionPropertyName = DocumentSectionProperty.HEADER.getName();
                addSectionPropertyReplaceEdit(pos, lineText, sourceModelName, sectionPropertyName, line);
            }
            if (props.isSet(DocumentSectionProperty.WATERMARK)) {
                String sourceModelName = ((Watermark) props.getValue(DocumentSectionProperty.WATERMARK)).getModelName();
                String sectionPropertyName = DocumentSectionProperty.WATERMARK.getName();
                addSectionPropertyReplaceEdit(pos, lineText, sourceModelName, sectionPropertyName, line);
            }
        }
    }

    /**
     * The property name is found case-insensitively, and the model name is then searched only from
     * that point on. When the header and the footer both name "M", the footer's edit therefore
     * lands on the "M" after "footer" and not on the header's. A null model name adds nothing.
     */
    private void addSectionPropertyReplaceEdit(int pos, String lineText, String sourceModelName, String sectionPropertyName, int line) {
        if (sourceModelName == null) {
            return;
        }
        DocumentName oldModel = DocumentName.fromResourceName(sourceModelName);
        if (equalsWithRefactoredFile(oldModel)) {
            int index = lineText.toLowerCase().indexOf(sectionPropertyName.toLowerCase());
            if (index > -1) {
                index = lineText.indexOf(sourceModelName, index);
                if (index > -1) {
                    addReplaceEditReference(pos + index, sourceModelName.length(), oldModel, line + 1);
                }
            }
        }
    }

    /**
     * Parses the line only when MTextCommand.getCommand yields one of the supported commands. A
     * true result means the handler state now comes from this line.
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
     * Stores the results of the parser's callbacks. TOP, BOT, WATERMARK, ERR, BSM and NEW store a
     * single model name, ALI stores a pair of names, and SECTION and LAYOUT store property values.
     * The setter called last decides which branch checkReferences takes.
     */
    private class ModelReferenceSyntaxHandler extends AbstractMTextDocumentSyntaxHandler {
        // these commands may contain model references
        private final MTextCommand[] SUPPORTED_COMMANDS = new MTextCommand[]{MTextCommand.TOP, MTextCommand.BOT, MTextCommand.WATERMARK,
                MTextCommand.ERR, MTextCommand.SECTION, MTextCommand.BSM, MTextCommand.NEW, MTextCommand.LAYOUT, MTextCommand.ALI};

        private String mSourceModelName;
        private PropertyValues mSectionProperties;
        private boolean mSectionParsed;
        private AliCmdContainer mAliCmdContainer;
        private boolean mAliParsed;

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return line;
        }

        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            return null;
        }

        public void handleTopModel(String modelName) throws MTextFormatException {
            setModel(modelName);
        }

        public void handleBotModel(String modelName) throws MTextFormatException {
            setModel(modelName);
        }

        public void handleWatermark(String model, int top, int left, WatermarkLayerType layer) throws MTextFormatException {
            setModel(model);
        }

        public void handleErr(String errorModel) throws MTextFormatException {
            setModel(errorModel);
        }

        public void handleBsm(String modelName, boolean bottom, boolean noMetadataUpdate, String streamParam, String onOffParam) throws MTextFormatException {
            setModel(modelName);
        }

        public void handleNew(String modelName, boolean clear, boolean noMetadataUpdate, CommandNewInsertPositionOption insertOption) throws MTextFormatException {
            setModel(modelName);
        }

        /**
         * Layout properties are stored as section properties, so model names given as footer,
         * header or watermark in a layout are found by the same routine.
         */
        public void handleLayout(String layoutName, String parentLayout, PropertyValues layoutProperties) {
            setSectionProperties(layoutProperties);
        }

        public void handleAli(String originalModel, String replacementModel) throws MTextFormatException {
            setModelsAliCmd(originalModel, replacementModel);
        }

        public void handleSection(PropertyValues props) {
            setSectionProperties(props);
        }

        private void setModel(String sourceModelName) {
            mSourceModelName = sourceModelName;
            mAliParsed = false;
            mSectionParsed = false;
        }

        private void setModelsAliCmd(String originalModel, String replacementModel) {
            mAliCmdContainer = new AliCmdContainer(originalModel, replacementModel);
            mAliParsed = true;
            mSectionParsed = false;
        }


        private void setSectionProperties(PropertyValues sectionProperties) {
            mSectionProperties = sectionProperties;
            mAliParsed = false;
            mSectionParsed = true;
        }

        boolean isAliParsed() {
            return mAliParsed;
        }

        AliCmdContainer getAliCmdContainer() {
            return mAliCmdContainer;
        }

        DocumentName getModel() {
            return (mSourceModelName != null) ? DocumentName.fromResourceName(mSourceModelName) : null;
        }

        String getSourceModelName() {
            return mSourceModelName;
        }

        PropertyValues getSectionProperties() {
            return mSectionProperties;
        }

        boolean isSectionParsed() {
            return mSectionParsed;
        }

        MTextCommand[] getSupportedCommands() {
            return SUPPORTED_COMMANDS;
        }
    }

    /**
     * Holds the original and the replacement model name of one ALI command exactly as parsed. The
     * edit routine searches the line for this raw text.
     */
    class AliCmdContainer {
        private String mOriginalModel;
        private String mReplacementModel;

        AliCmdContainer(String originalModel, String replacementModel) {
            mOriginalModel = originalModel;
            mReplacementModel = replacementModel;
        }

        String getOriginalModel() {
            return mOriginalModel;
        }

        String getReplacementModel() {
            return mReplacementModel;
        }
    }
}
