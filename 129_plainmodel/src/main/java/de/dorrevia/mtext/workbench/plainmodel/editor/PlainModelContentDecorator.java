/*
 * Rewrites a model so it can be edited and previewed inside its test document, and later turns the
 * formatted preview back into model source. decorateContent splits the model lines into kept
 * content, plain-model property lines and a tail starting at .EOJ. It then formats the test
 * document once through a ContentResolver to find where the model is referenced, and writes that
 * document with the model inlined between two content-marker lines. processResult reads the
 * formatted output, keeps what lies between the markers, merges it with the original model text,
 * rebuilds font definitions and property lines, and strips unused automatic styles. processResult
 * relies on mModelLine, mProperties and mModelPreview left by decorateContent on the same
 * instance.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentContentBuilder;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.InlineStyleParserState;
import de.dorrevia.mtext.editor.model.InternalDebuggerAdapter;
import de.dorrevia.mtext.editor.model.InvalidParameterValueException;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jface.preference.IPreferenceStore;

public class PlainModelContentDecorator {

    /**
     * PRO_ON is written once before the resolved test document and again before the closing
     * .PLAINTEXT END of a plain model. PRO_OFF follows each .PLAINTEXT START written here.
     * Resolved lines starting with ".PRO " are dropped in decorateContent, so only these switches
     * remain.
     */
    private static final String PRO_ON = ".PRO ON allow=Explain";
    private static final String PRO_OFF = ".PRO OFF";
    /**
     * formatInlineStart extends INLINE_START with name and values. INLINE_END closes each block
     * written by appendModelContent.
     */
    private static final String INLINE_START = ".INLINE START";
    private static final String INLINE_END = ".INLINE END";

    /**
     * Lines of a plain model from its .EOJ line onward; appended to the
     * processed result.
     */
    private CharArrayReaderWriter mModelPreview;

    /**
     * This holds the DSC property lines.
     */
    private final ArrayList<String> mProperties = new ArrayList<String>();

    /**
     * The .MODEL line captured by DecorateSyntaxHandler during the last decorateContent call. For
     * plain models processResult writes it back first, and writes ".MODEL type=PLAIN" instead when
     * it is null.
     */
    private String mModelLine;

    /**
     * Marker text that delimits the model content.
     */
    private final String mContentMarker;

    /**
     * Defaults to NORMAL. decorateContent overwrites it at each .MODEL line, and setModelType sets
     * it directly.
     */
    private MTextModelType mModelType = MTextModelType.NORMAL;

    /**
     * processResult and processFontDefinitions compare the marker only with lines parsed as .DSC
     * (ident 23), so the marker must itself be a .DSC line to toggle anything.
     */
    public PlainModelContentDecorator(String contentMarker) {
        mContentMarker = contentMarker;
    }

    /**
     * Resolve a model content.
     * @param testDocumentName test document name; used to resolve the test
     * document content.
     * @param resourceProvider resource provider to load the model source.
     * @param content test document content.
     * @param modelName name of the model to load.
     * @return resolver holding the real source of the model as referenced
     * from the test document.
     * @throws IOException
     */
    private ContentResolver resolveModelContent(DocumentName testDocumentName, IResourceProvider resourceProvider,
                                                SourceContent content, DocumentName modelName) throws IOException {
        // The resolver gets our model name so that, while the test document loads, it can match
        // model references against it.
        ContentResolver resolver = new ContentResolver(resourceProvider, modelName);
        // The resolver is handed to the reader configuration, so the load below drives its
        // callbacks. The loaded Document itself is discarded and only the resolver is returned.
        MTextDocumentReaderConfiguration cfg = UI.getInstance().newReaderConfiguration(null, resolver);
        MTextFormattingDocumentReader docReader = new MTextFormattingDocumentReader(UI.getInstance().
                getResourceProvider(), null, false, true, null, null, null);
        GlobalSettings globalSettings = UI.getInstance().getGlobalSettings();
        Document document = new Document(getUserInformation(), testDocumentName, cfg.getNonProportionalFont(),
                globalSettings, "UTF-8");
        // Use the standard bitmap resolver.
        document.setBitmapResolver(UI.getInstance().getBitmapResolver());
        docReader.loadDocument(document, cfg, globalSettings, testDocumentName, content, null, -1, null);

        return resolver;
    }

    public MTextModelType getModelType() {
        return mModelType;
    }

    /**
     * Pass one over the model lines fills processedModelContent, mProperties, mModelPreview and
     * mModelType. Pass two round-trips the test document through the raw writer and the
     * ContentResolver, then copies the resolved lines, replacing the first reference to our model
     * with an .INLINE block. If no reference is found and the model was not used by .TOP, .BOT or
     * .SECTION, the block is appended at the end. The first description .DSC line comes before
     * everything else.
     */
    public Reader decorateContent(final DocumentName testDocumentName, SourceContent testContent,
                                  final DocumentName modelName,
                                  Reader modelContent, ProcessedContentType contentType) throws IOException {
        CharArrayReaderWriter result = new CharArrayReaderWriter();
        String crlf = Constants.getSystemLineSeparator();

        final CharArrayReaderWriter processedModelContent = new CharArrayReaderWriter();
        // These are reset on each call, so a reused instance does not carry a previous model's
        // tail or property lines into the new result.
        mModelPreview = new CharArrayReaderWriter();
        mProperties.clear();
        BufferedReader modelLines = new BufferedReader(modelContent);
        String line;
        boolean starOut = true; // the first description line is written before the model content
        // A caller-selected textFrame type disables the .PLAINTEXT handling below. A ".DSC ====
        // Text Frame Contents ===" line switches it on from that point.
        boolean textFrame = ProcessedContentType.textFrame.equals(contentType);
        // The handler adds plain-model .DSC sub-command lines directly into mProperties, the same
        // list filled by the case for idents 37, 62 and 114.
        DecorateSyntaxHandler handler = new DecorateSyntaxHandler(mProperties);
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        model_lines:
        while ((line = modelLines.readLine()) != null) {
            // This must run before parsing, so that handleModel and the property callbacks see
            // this line and add it to mProperties at most once.
            handler.setCurrentLine(line);
            // .EOJ ends the scan only after a .MODEL line has made this a plain model. The .EOJ
            // line and every remaining line are then copied untouched into mModelPreview, which
            // processResult appends at the very end. In a normal model .EOJ is handled as ordinary
            // content.
            if (handler.isPlainModel() && ".EOJ".equals(line)) {
                mModelPreview.write(line);
                mModelPreview.write(crlf);
                mModelPreview.loadFrom(modelLines);
                break model_lines;
            }
            boolean process = true;
            if (line.startsWith(".")) {
                MTextCommand cmd = MTextCommand.getCommand(line);
                switch (cmd.getIdent()) {
                // The first .DSC line seen once a description exists goes straight into result,
                // ahead of the .PRO ON line, instead of into the inline block. Since the handler
                // keeps only the first description, and starOut is then cleared, later .DSC lines
                // stay in the model content.
                case 23 : { // .DSC
                    parser.parseCommand(MTextCommand.DSC, line);
                    if (starOut && handler.getDescription() != null) {
                        result.write(line);
                        result.write(crlf);
                        starOut = false;
                        process = false;
                    }
                    // This is an exact match only. Once it is seen, later .PLAINTEXT lines are
                    // dropped rather than wrapped.
                    if (".DSC ==== Text Frame Contents ===".equals(line)) {
                        textFrame = true;
                    }
                    break;
                }
                // In a plain model, lines with command ident 37, 62 or 114 are removed from the
                // content and kept in mProperties. processResult writes them back near the top of
                // its result. In a normal model they stay in the content.
                case 37 :
                case 62 :
                case 114 :
                    if (handler.isPlainModel()) {
                        process = false;
                        mProperties.add(line);
                    }
                    break;
                // The .MODEL line is not copied into the content. Its type is taken from the
                // handler so getModelType reflects it, and its text becomes mModelLine after the
                // loop.
                case 131: // .MODEL
                    parser.parseCommand(MTextCommand.MODEL, line);
                    mModelType = handler.mModelType;
                    process = false;
                    break;
                // Outside text frames the parser tracks whether a plain-text area is open: a start
                // line is written followed by .PRO OFF, and an end line is preceded by .PRO ON. In
                // text frames the line is dropped; appendModelContent adds its own .PLAINTEXT pair
                // for that type.
                case 140: // .PLAINTEXT
                    if (!textFrame) {
                        parser.parseCommand(MTextCommand.PLAINTEXT, line);
                        if (handler.isInPlainText()) {
                            openPlainTextArea(crlf, processedModelContent, line);
                        } else {
                            closePlainTextArea(crlf, processedModelContent, line);
                        }
                    }
                    process = false;
                    break;
                default :
                    // An END, IF, SWITCH, CASE, WHILE or FOREACH command inside an open plain-text
                    // area is preceded by a synthetic ".PRO ON" and ".PLAINTEXT END", so the
                    // command itself stays outside the area.
                    if (!textFrame && handler.isInPlainText() && isAutoClosePlaintext(cmd)) {
                        closePlainTextArea(crlf, processedModelContent, ".PLAINTEXT END");
                    }
                    break;
                }
            }

            if (process) {
                processedModelContent.write(line);
                processedModelContent.write(crlf);
            }
        }

        // An area still open at the end of the model is closed the same way, so the kept content
        // does not end inside plain text.
        if (!textFrame && handler.isInPlainText()) {
            closePlainTextArea(crlf, processedModelContent, ".PLAINTEXT END");
        }
        // A plain model overrides whatever type the caller passed, so appendModelContent wraps its
        // content in .PLAINTEXT START and .PRO OFF.
        if (handler.isPlainModel()) {
            contentType = ProcessedContentType.plainModel;
        }
        mModelLine = handler.getModelLine();

        // The test document is loaded and saved again through the raw writer as UTF-8 with CRLF
        // line ends. The resolver then works on that rewritten text rather than on the caller's
        // source.
        Document document = openTestDocument(testDocumentName, testContent);
        byte[] buf = saveTestDocument(document);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);
        try {
            IResourceProvider resourceProvider = UI.getInstance().getResourceProvider();
            // The saved bytes are decoded as UTF-8, matching saveTestDocument, and are paired with
            // the caller's embedded objects.
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            SourceContent content = new SourceContent(reader, testContent.getEmbeddedObjects());
            ContentResolver resolveResult = resolveModelContent(testDocumentName, resourceProvider, content, modelName);
            // getResult first closes all open nesting levels. Sections enclosing the reference to
            // our model are inlined, so that reference appears at the top level here.
            Reader resolved = resolveResult.getResult();
            reader.close();
            BufferedReader in = new BufferedReader(resolved);

            result.write(PRO_ON);
            result.write(crlf);

            boolean modelFound = false;
            addLines:
            while ((line = in.readLine()) != null) {
                // Only # lines before the first match are checked against our model; later ones
                // fall to the next branch and are copied like text. The parameters are whatever
                // follows the first ';': "#X;a,b" yields "a,b", which appears as values=a,b in the
                // .INLINE START line.
                if (!modelFound && line.startsWith("#")) {
                    boolean ourModel = isOurModel(resourceProvider, line, modelName);
                    if (ourModel) {
                        modelFound = true;
                        String modelParameters = null;
                        int pos = line.indexOf(';');
                        if (pos > -1) {
                            modelParameters = line.substring(pos + 1);
                        }
                        appendModelContent(result, crlf, processedModelContent, contentType, modelName.getFullName(),
                                modelParameters);
                    } else {
                        result.write(line);
                        result.write(crlf);
                    }
                } else if (!line.startsWith(".PRO ")) {
                    // Once the model block is written, each blank line that follows gets a .PAR
                    // line before it.
                    if (modelFound && line.trim().length() == 0) {
                        result.write(".PAR");
                        result.write(crlf);
                    }
                    result.write(line);
                    result.write(crlf);
                }
            }
            // In the fallback the block is appended after the whole test document, named by
            // getName() instead of getFullName(), with no parameters. When the model was
            // referenced only as top, bottom or section header or footer, nothing is appended.
            if (!modelFound && !resolveResult.isModelFoundAsTopBot()) {
                appendModelContent(result, crlf, processedModelContent, contentType, modelName.getName(), null);
            }
        } finally {
            inputStream.close();
        }

        return result.toReader();
    }

    /**
     * Writes the start line and then PRO_OFF. closePlainTextArea writes the mirror order, .PRO ON
     * before the end line, so each pair encloses the area.
     */
    private void openPlainTextArea(String crlf, CharArrayReaderWriter processedModelContent,
                                   String line) throws IOException {
        processedModelContent.write(line);
        processedModelContent.write(crlf);
        processedModelContent.write(PRO_OFF);
        processedModelContent.write(crlf);
    }

    /**
     * Callers pass either the model's own end line or a synthetic ".PLAINTEXT END".
     */
    private void closePlainTextArea(String crlf, CharArrayReaderWriter processedModelContent,
                                   String line) throws IOException {
        processedModelContent.write(".PRO ON");
        processedModelContent.write(crlf);
        processedModelContent.write(line);
        processedModelContent.write(crlf);
    }

    /**
     * Check if a line has a reference to our model.
     * @param resourceProvider resource provider to use for model name resolving.
     * @param line line to check.
     * @param modelName name of our model.
     * @return true if <code>line</code> refers to our model.
     */
    public boolean isOurModel(IResourceProvider resourceProvider, String line, DocumentName modelName) {
        // Only the part before the first ';' names the model; the rest is parameters. The name is
        // resolved as a MODEL resource relative to our model's project folder and then compared
        // with modelName using equals. A ProviderException while resolving counts as no match.
        int idx = line.indexOf(';');
        String modelRef = idx > -1 ? line.substring(0, idx) : line;
        DocumentName ref = DocumentName.fromResourceName(modelRef);
        boolean ourModel = false;
        try {
            ref = resourceProvider.resolveResourceName(modelName.getFolderName().getProjectFolder(),
                    ref, ResourceType.MODEL);
            if (modelName.equals(ref)) {
                ourModel = true;
            }
        } catch (ProviderException e) {
            // Nothing to do
        }
        return ourModel;
    }

    private byte[] saveTestDocument(Document document) throws IOException {
        // The document is written with "\r\n" line ends regardless of the system separator used
        // elsewhere. decorateContent reads these bytes back through BufferedReader.readLine, which
        // splits on CRLF as well as LF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Writer outWriter = new OutputStreamWriter(out, "UTF-8");
            MTextRawDocumentWriter writer = UI.getInstance().createRawWriter(new
                    MTextDocumentWriter6Configuration("UTF-8",
                    UI.getInstance().getGlobalSettings(), "\r\n"));
            writer.saveDocument(document, outWriter);
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    private Document openTestDocument(DocumentName testDocumentName, SourceContent testContent) throws IOException {
        // A maxIterationCount preference of 0, which is also what IPreferenceStore.getInt returns
        // for an unset key, leaves the reader's own limit in place. The loaded document is
        // returned so saveTestDocument can write it again.
        MTextDocumentReaderConfiguration config = UI.getInstance().newReaderConfiguration();
        MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(UI.getInstance().getResourceProvider(),
                null, false, true, null, null, null);
        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        int maxIterationCount = preferenceStore.getInt("maxIterationCount");
        if (maxIterationCount != 0) {
            reader.setMaxIterationCount(maxIterationCount);
        }
        GlobalSettings globalSettings = UI.getInstance().getGlobalSettings();
        Document result = new Document(getUserInformation(), testDocumentName, config.getNonProportionalFont(),
                globalSettings, "UTF-8");
        // Use the standard bitmap resolver.
        result.setBitmapResolver(UI.getInstance().getBitmapResolver());
        result = reader.loadDocument(result, config, globalSettings, testDocumentName,
                new SourceContent(testContent.getDocumentContent(), testContent.getEmbeddedObjects()), null, -1, null);
        return result;
    }

    /**
     * Supplies the user information used when constructing both Documents in this class.
     */
    DocumentUserInformationProvider getUserInformation() {
        return CommonPlugin.getInstance().getDocumentUserInformationProvider();
    }

    /**
     * The parameter named textFrame is the content type. The block is written as: the .INLINE
     * START line, the marker, type-specific opening lines, the kept model lines, the matching
     * closing lines, the marker again, then .INLINE END. For plainModel the content sits between
     * .PLAINTEXT START with .PRO OFF and .PRO ON with .PLAINTEXT END. For textFrame only the
     * .PLAINTEXT pair is added, and for normalModel nothing. processResult finds the block by its
     * two marker lines.
     */
    private void appendModelContent(CharArrayReaderWriter result, String crlf,
                                    CharArrayReaderWriter processedModelContent, ProcessedContentType textFrame,
                                    String modelName, String modelParameters) throws IOException {
        result.write(formatInlineStart(modelName, modelParameters));
        result.write(crlf);
        result.write(mContentMarker);
        result.write(crlf);

        switch (textFrame) {
        case textFrame :
            result.write(".PLAINTEXT START");
            result.write(crlf);
            break;

        case plainModel :
            result.write(".PLAINTEXT START");
            result.write(crlf);
            result.write(PRO_OFF);
            result.write(crlf);
            break;

        default :
            break;
        }

        // processedModelContent is closed after copying, so one decorateContent call can fill one
        // block.
        result.loadFrom(processedModelContent.toReader());
        processedModelContent.close();

        switch (textFrame) {
        case textFrame :
            result.write(".PLAINTEXT END");
            result.write(crlf);
            break;

        case plainModel :
            result.write(PRO_ON);
            result.write(crlf);
            result.write(".PLAINTEXT END");
            result.write(crlf);
            break;

        default :
            break;
        }

        result.write(mContentMarker);
        result.write(crlf);
        result.write(INLINE_END);
        result.write(crlf);
    }

    /**
     * Generate an inline start line.
     * @param modelName model name.
     * @param modelParameters model parameters; null if not used.
     * @return line.
     */
    private static String formatInlineStart(String modelName, String modelParameters) {
        // For example, ("M", "a,b") gives ".INLINE START name='M' values=a,b". With null or empty
        // parameters the values part is omitted.
        StringBuilder inlineStart = new StringBuilder(INLINE_START);
        inlineStart.append(" ");
        inlineStart.append("name");
        inlineStart.append("='");
        inlineStart.append(modelName);
        inlineStart.append("'");
        if (modelParameters != null && modelParameters.length() > 0) {
            inlineStart.append(" ");
            inlineStart.append("values");
            inlineStart.append("=");
            inlineStart.append(modelParameters);
        }
        return inlineStart.toString();
    }

    /**
     * Copies lines from the original model into result up to the next plain-text area, then skips
     * that area in the original, because the formatted result supplies its new text. Copied lines
     * are removed from delayed when found there, so they are not output twice. The method returns
     * after a .PLAINTEXT line that leaves plain text. When an auto-closing command ends the area,
     * it resets so that command stays unread for the next call or for the final copy of the
     * original.
     */
    private void locateNextPlaintext(BufferedReader originalContent, Writer result,
                                     StringBuffer delayed) throws IOException {
        StatusCheckSyntaxHandler handler = new StatusCheckSyntaxHandler();
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        String crlf = Constants.getSystemLineSeparator();
        String line;
        // The mark is set before each line with an 8192-character limit, so reset at an
        // auto-closing command returns to the start of that line. BufferedReader.reset needs the
        // read since the mark to stay within that limit.
        originalContent.mark(8192);
        while ((line = originalContent.readLine()) != null) {
            boolean processed = false;
            if (line.length() > 0 && line.charAt(0) == '.') {
                MTextCommand command = MTextCommand.getCommand(line);
                if (MTextCommand.PLAINTEXT.equals(command)) {
                    processed = true;
                    parser.parseCommand(MTextCommand.PLAINTEXT, line);
                    if (!handler.isInPlaintext()) {
                        // End of plaintext -> Return now
                        return;
                    }
                }
                else if (handler.isInPlaintext() && isAutoClosePlaintext(command)) {
                    originalContent.reset();
                    return;
                }
            }
            // Lines inside the area, and the .PLAINTEXT lines themselves, are consumed without
            // output.
            if (!processed && !handler.isInPlaintext()) {
                result.write(line);
                result.write(crlf);
                int idx = delayed.indexOf(line);
                if (idx > -1) {
                    delayed.delete(idx, idx + line.length() + crlf.length());
                }
            }
            originalContent.mark(8192);
        }
    }

    /**
     * These commands end an open plain-text area without an explicit .PLAINTEXT END. The set is
     * used both when decorating the model and when locating areas in the original.
     */
    private static final HashSet<MTextCommand> AUTOCLOSE_PLAINTEXT = new HashSet<MTextCommand>();
    static {
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.END);
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.IF);
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.SWITCH);
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.CASE);
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.WHILE);
        AUTOCLOSE_PLAINTEXT.add(MTextCommand.FOREACH);
    }

    private boolean isAutoClosePlaintext(MTextCommand command) {
        return AUTOCLOSE_PLAINTEXT.contains(command);
    }

    /**
     * Turns the formatted decorated output in content back into model source. Only lines between
     * the two content-marker lines count as model text. Lines outside go to documentContent when
     * one is given, and the model reference is written there where the block starts. For
     * normalModel only plain-text areas come from content; everything else comes from
     * originalContent via locateNextPlaintext and the final copy. Font definitions, property
     * lines, a closing .SYN, the .EOJ tail and style stripping are added around this.
     */
    public Reader processResult(Reader content, Reader originalContent,
                                DocumentName modelName, Writer documentContent,
                                ProcessedContentType contentType) throws IOException {
        CharArrayReaderWriter out = new CharArrayReaderWriter();
        String crlf = Constants.getSystemLineSeparator();
        boolean write = false;

        // For a plain model the result starts with its .MODEL line, since decorateContent removed
        // that line from the inlined content.
        if (ProcessedContentType.plainModel.equals(contentType)) {
            // Decorated preview of a plain model
            if (mModelLine != null) {
                out.write(mModelLine);
            } else {
                out.write(".MODEL");
                out.write(" ");
                out.write("type=");
                out.write("PLAIN");
            }
            out.write(crlf);
        }

        // Handle font definitions
        CharArrayReaderWriter inCopy = new CharArrayReaderWriter();
        // content is buffered so it can be read twice: once for font definitions and once for the
        // main pass.
        inCopy.loadFrom(content);
        BufferedReader in = new BufferedReader(inCopy.toReader());
        processFontDefinitions(out, in);

        BufferedReader original = originalContent == null ? null : new BufferedReader(originalContent);

        in = new BufferedReader(inCopy.toReader());
        String line;
        if (original != null && ProcessedContentType.normalModel.equals(contentType)) {
            // The original's leading lines that repeat a font definition just written (an earlier
            // save put them there) are not copied again.
            String fontDefs = crlf + out.toString();
            // fontDefs starts with crlf so each test matches a whole line. For example, with out
            // holding "F\r\n", fontDefs is "\r\nF\r\n" and an original line "F" matches. The final
            // reset leaves original at its first non-matching line.
            original.mark(8192);
            while ((line = original.readLine()) != null && fontDefs.contains(crlf + line + crlf)) {
                original.mark(8192);
            }
            original.reset();
        }
        // For a plain model the first .DSC line in content is the description that decorateContent
        // moved ahead of the block. It is written right after the .MODEL line.
        boolean starOutFound = ProcessedContentType.plainModel.equals(contentType);
        StatusCheckSyntaxHandler handler = new StatusCheckSyntaxHandler();
        // A normal model starts outside plain text and enters it only at .PLAINTEXT lines. Text
        // frames and plain models are treated as plain text throughout, and their .PLAINTEXT lines
        // are dropped below.
        handler.setInPlaintext(!ProcessedContentType.normalModel.equals(contentType));
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        // Holds normalized .FON lines and lines with ident 120 or 121 until just before the next
        // kept plain-text line, or until after a .PLAINTEXT start line in a normal model.
        StringBuffer delayed = new StringBuffer();
        boolean propertiesDone = false;

        while ((line = in.readLine()) != null) {
            MTextCommand cmd = MTextCommand.UNKNOWN;
            boolean processed = false;
            if (line.length() > 0 && line.charAt(0) == '.') {
                cmd = MTextCommand.getCommand(line);
            }

            // Inside the marked block .FON, .CLM and .SYN are parsed, so the handler tracks the
            // last font definition and open columns. .PLAINTEXT is parsed separately below.
            if (write && handler.processCommand(cmd)) {
                parser.parseCommand(cmd, line);
            }

            switch (cmd.getIdent()) {
            case 23 : // .DSC
                // The marker toggles write: the first occurrence opens the model block and the
                // second closes it. On opening, the model's reference is written to
                // documentContent in place of the inlined block. Marker lines themselves are not
                // output.
                if (mContentMarker.equals(line)) {
                    write = !write;
                    if (write && documentContent != null) {
                        documentContent.write(modelName.toReference());
                        documentContent.write(crlf);
                    }
                    processed = true;
                } else if (".DSC ==== Text Frame Contents ===".equals(line)) {
                    // Keep the delimiter of the text frame contents
                    processed = false;
                } else if (starOutFound && line.startsWith(".DSC ")) {
                    out.write(line);
                    out.write(crlf);
                    starOutFound = false;
                    processed = true;
                }
                break;

            case 33: // .FON
                // The .FON line is replaced by the normalized form built by the handler during the
                // parse just above, which ran because write is true.
                if (write) {
                    delayed.append(handler.getLastFon());
                    delayed.append(crlf);
                    processed = true;
                }
                break;

            case 68:
                // Lines with ident 68 inside a plain-text area of the block are dropped, except in
                // text frames.
                if (write && handler.isInPlaintext() && !ProcessedContentType.textFrame.equals(contentType)) {
                    processed = true;
                }
                break;

            case 115 :
                // Lines with ident 115 are kept out of out at any position and go to
                // documentContent only.
                processed = true;
                if (documentContent != null) {
                    documentContent.write(line);
                    documentContent.write(crlf);
                }
                break;

            case 120:
                // Inside the block, a line with ident 120 in plain text waits in delayed. A line
                // with ident 121 waits there at any position.
                if (write && handler.isInPlaintext()) {
                    delayed.append(line);
                    delayed.append(crlf);
                    processed = true;
                }
                break;

            case 121: {
                delayed.append(line);
                delayed.append(crlf);
                processed = true;
                break;
            }

            case 140: // .PLAINTEXT
                // In a normal model, a start line first triggers copying the original up to its
                // matching area, then the start line and any pending delayed lines are written.
                // Without an original, the line falls through to the generic output below. For
                // other content types .PLAINTEXT lines are dropped.
                if (ProcessedContentType.normalModel.equals(contentType)) {
                    parser.parseCommand(MTextCommand.PLAINTEXT, line);
                    if (handler.isInPlaintext() && original != null) {
                        locateNextPlaintext(original, out, delayed);
                        // Output delayed lines
                        out.write(line);
                        out.write(crlf);
                        flushDelayed(out, delayed);
                        processed = true;
                    }
                } else {
                    processed = true;
                }
                break;

            case 141:
                // Lines with ident 141 are dropped at any position.
                processed = true;
                break;

            default :
                break;
            }

            // The property lines are written once, before the current line. For text frames and
            // normal models this happens at the very first line, since starOutFound starts false.
            // For a plain model it happens at the first line that is not dropped, or right after
            // the description .DSC line: that line is written, starOutFound turns false, and the
            // properties follow it. If no line triggers this, they are written after the loop.
            if (!propertiesDone && (!processed || !starOutFound)) {
                propertiesDone = true;
                writeProperties(out, crlf);
            }

            if (!write && !processed && documentContent != null) {
                // Copy the test code before the content.
                documentContent.write(line);
                documentContent.write(crlf);
            }

            // Inside the block only plain-text lines and .PLAINTEXT lines reach out. Pending
            // delayed lines go first so they keep their place ahead of the text.
            if (write && !processed && (handler.isInPlaintext() || MTextCommand.PLAINTEXT.equals(cmd))) {
                // Output delayed lines
                flushDelayed(out, delayed);
                out.write(line);
                out.write(crlf);
            }
        }
        
        // Adds a .SYN when a .CLM inside the block was not followed by one.
        handler.finish(out);
        if (!propertiesDone) {
            writeProperties(out, crlf);
        }
        // For a normal model, the rest of the original after the last located plain-text area
        // completes the source.
        if (original != null && ProcessedContentType.normalModel.equals(contentType)) {
            out.loadFrom(original);
        }

        // The plain model's .EOJ tail from decorateContent goes last, before style stripping.
        if (mModelPreview != null) {
            out.loadFrom(mModelPreview.toReader());
        }
        out.flush();
        return stripUnusedAutomaticStyles(out);
    }

    /**
     * Strip automatic styles not used by any paragraph.
     * @param content source content.
     * @return reader for processed content.
     */
    private Reader stripUnusedAutomaticStyles(CharArrayReaderWriter content) throws IOException {
        // Makes two passes over content. The first collects defined automatic styles from .STYLE
        // lines, and uses from .STYLE parents, .PAR lines and inline style tags in text lines; #
        // lines are skipped. If every defined automatic style is used, the content is returned
        // unchanged. Otherwise a second pass drops the .STYLE lines that define the unused ones.
        // Only names starting with "AutomaticStyle" are affected.
        String crlf = Constants.getSystemLineSeparator();
        BufferedReader in = new BufferedReader(content.toReader());
        StyleSearchSyntaxHandler handler = new StyleSearchSyntaxHandler();
        final StyleSearchSyntaxHandler handler2 = handler;
        // Inline style tags found in text lines are reported through changeStyle and count as uses
        // of that style.
        InlineStyleParserState inlineHandler = new InlineStyleParserState() {
            @Override
            public void changeStyle(String style) {
                handler2.addUsedStyle(style);
            }
        };

        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);

        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith(".")) {
                MTextCommand cmd = MTextCommand.getCommand(line);
                try {
                    if (MTextCommand.STYLE.equals(cmd) || MTextCommand.PAR.equals(cmd)) {
                        parser.parseCommand(cmd, line);
                    }
                } catch (InvalidParameterValueException e) {
                    // Invalid parameters are ignored here.
                }
            } else if (!line.startsWith("#")) {
                int next;
                int start = line.indexOf('<');
                while (start > -1) {
                    next = DocumentContentBuilder.parseStyleTag(inlineHandler, start, line);
                    // When parseStyleTag consumes nothing, the search moves one character past the
                    // '<'. For example, in "a<b" with no tag at index 1, next becomes 2 and no
                    // further '<' is found.
                    if (next == start) {
                        next++;
                    }
                    start = line.indexOf('<', next);
                }
            }
        }

        Set<String>removeStyles = handler.getStylesToRemove();
        if (removeStyles.isEmpty()) {
            return content.toReader();
        }

        in = new BufferedReader(content.toReader());
        CharArrayReaderWriter out = new CharArrayReaderWriter();
        while ((line = in.readLine()) != null) {
            if (line.startsWith(".")) {
                MTextCommand cmd = MTextCommand.getCommand(line);
                if (MTextCommand.STYLE.equals(cmd)) {
                    try {
                        // Reparsing sets getLastStyle to this line's style name. A line whose
                        // parameters fail to parse is kept.
                        parser.parseCommand(cmd, line);
                        // Skip definitions of unused automatic styles
                        if (removeStyles.contains(handler.getLastStyle())) {
                            continue;
                        }
                    } catch (InvalidParameterValueException e) {
                        // Invalid parameters are ignored here.
                    }
                }
            }
            out.write(line);
            out.write(crlf);
        }
        out.flush();

        return out.toReader();
    }

    private void writeProperties(Writer out, String crlf) throws IOException {
        // Writes the collected lines in the order they were found. processResult calls this at
        // most once per run, guarded by propertiesDone.
        for (int i = 0; i < mProperties.size(); ++i) {
            out.write(mProperties.get(i));
            out.write(crlf);
        }
    }

    private void flushDelayed(CharArrayReaderWriter out, StringBuffer delayed) throws IOException {
        // Writes delayed and empties it, so each pending line is output once.
        if (delayed.length() > 0) {
            // Flush accumulated delayed lines
            out.write(delayed.toString());
            delayed.setLength(0);
        }
    }

    public void setModelType(MTextModelType modelType) {
        // The next decorateContent call overwrites this value when the model contains a .MODEL
        // line.
        mModelType = modelType;
    }

    /**
     * Process the font definitions in the result content.
     * @param out where the content should be written (after the header lines).
     * @param in the result content to process.
     *
     * @throws IOException
     */
    private void processFontDefinitions(CharArrayReaderWriter out, BufferedReader in) throws IOException {

        String line;
        // .FON lines are parsed only before the first content marker and stored by font number.
        // Scanning stops at the second marker, or as soon as a text line inside the block contains
        // <F0>. writeFontDefs then writes F1 to F9, plus F0 when <F0> was seen.
        FontSearchSyntaxHandler handler = new FontSearchSyntaxHandler();
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        boolean beforeContent = true;

        boolean loop = true;
        while (loop && ((line = in.readLine()) != null)) {
            MTextCommand cmd = MTextCommand.UNKNOWN;
            boolean textLine = false;
            if (line.length() > 0 && line.charAt(0) == '.') {
                cmd = MTextCommand.getCommand(line);
                switch (cmd.getIdent()) {
                    case 23 : // .DSC
                        if (mContentMarker.equals(line)) {
                            if (!beforeContent) {
                                loop = false;
                            }
                            beforeContent = false;
                        }
                        break;

                    case 33 : // .FON
                        if (beforeContent) {
                            parser.parseCommand(cmd, line);
                        }
                        break;

                    // A command ident of -1 is treated like a text line, so it is also checked for
                    // <F0>.
                    case -1 :
                        textLine = true;
                        break;

                    default :
                        break;
                }
            } else {
                textLine = true;
            }

            if (textLine && !beforeContent) {
                handler.handleTextLine(line);
                if (handler.isFontZeroNeeded()) {
                    loop = false;
                }
            }
        }
        handler.writeFontDefs(out);
    }

    /**
     * textFrame wraps the block in a bare .PLAINTEXT pair. plainModel treats the whole model as
     * plain text with .PRO OFF. normalModel takes plain text only from the model's own .PLAINTEXT
     * areas. decorateContent replaces the caller's type with plainModel for plain models.
     */
    public enum ProcessedContentType {
        textFrame,
        plainModel,
        normalModel
    }

    /**
     * Handler that can be used to track font definitions, especially find the lines needed for
     * synchronizing.
     */
    private static class FontSearchSyntaxHandler extends DummySyntaxHandler {
        /**
         * Keyed by font number; a later .FON for the same number replaces the earlier one. Only
         * keys 0 to 9 are written.
         */
        private final HashMap<Integer, String> mFontDefs = new HashMap<Integer, String>();
        private String mLastFon;
        private boolean mFontZeroNeeded;

        boolean processCommand(MTextCommand command) {
            // Tells processResult which commands to pass to the parser; this class asks only for
            // .FON.
            return MTextCommand.FON.equals(command);
        }

        public void handleFon(String mtextName, double pointSize, FontCommandOption fontOption, int fill, int dbl,
                int fontNr) throws MTextFormatException {
            // Builds a normalized .FON line: the name in single quotes if it contains a space, the
            // point size, FontCommandOption.INLINE, fill, dbl converted by
            // Constants.twipsToMTextLineSpacing, and "F" followed by the font number. A negative
            // font number becomes 0. For example, "Courier New", 10.0, fill 0, fontNr 2 gives
            // ".FON 'Courier New',10.0," followed by the option, fill, spacing and "F2".
            if (fontNr < 0) {
                fontNr = 0;
            }

            StringBuffer line = new StringBuffer();
            line.append(".FON");
            line.append(" ");
            boolean needAppos = mtextName.indexOf(' ') > -1;
            if (needAppos) {
                line.append("'");
            }
            line.append(mtextName);
            if (needAppos) {
                line.append("'");
            }
            line.append(",");
            line.append(pointSize);
            line.append(",");
            line.append(FontCommandOption.INLINE);
            line.append(",");
            line.append(fill);
            line.append(",");
            line.append(Constants.twipsToMTextLineSpacing(dbl));
            line.append(",");
            line.append("F");
            line.append(fontNr);

            mLastFon = line.toString();
            mFontDefs.put(fontNr, mLastFon);
        }

        @Override
        public void handleTextLine(String line) throws MTextFormatException {
            if (line.contains("<F0>")) {
                mFontZeroNeeded = true;
            }
        }

        void writeFontDefs(Writer out) throws IOException {
            String line;
            // F0 is written only when a text line in the block used <F0>. For example, with
            // definitions for 0, 1 and 3 and no <F0>, only F1 and F3 are written, in number order.
            int from = mFontZeroNeeded ? 0 : 1;
            for (int i = from; i <= 9; i++) {
                line = mFontDefs.get(i);
                if (line != null) {
                    out.write(line);
                    out.write(Constants.getSystemLineSeparator());
                }
            }
        }

        String getLastFon() {
            return mLastFon;
        }

        public boolean isFontZeroNeeded() {
            return mFontZeroNeeded;
        }
    }

    /**
     * Handler that can be used to track status changes to detect when this is needed.
     */
    private static class StatusCheckSyntaxHandler extends FontSearchSyntaxHandler {
        /**
         * Set by .CLM and cleared by .SYN; finish reads it.
         */
        private boolean mOpenColumns;
        /**
         * Changed by parsed .PLAINTEXT lines or by setInPlaintext; read by processResult and
         * locateNextPlaintext.
         */
        private boolean mInPlaintext;

        @Override
        public void handleClm(int[] columnStarts) throws MTextFormatException {
            mOpenColumns = true;
        }

        @Override
        public void handleSyn() throws MTextFormatException {
            mOpenColumns = false;
        }

        @Override
        boolean processCommand(MTextCommand cmd) {
            // Adds .CLM and .SYN to .FON, so processResult's parse keeps the column flag current.
            return super.processCommand(cmd) ||
                    MTextCommand.CLM.equals(cmd) || MTextCommand.SYN.equals(cmd);
        }

        void finish(Writer out) throws IOException {
            // Add a column stop at the end if columns were used
            if (mOpenColumns) {
                // The flag is set by .CLM and cleared by .SYN, so one .SYN is added only while
                // columns are still open.
                out.write(".SYN");
                out.write(Constants.getSystemLineSeparator());
            }
        }

        public void handlePlainText(boolean start) {
            mInPlaintext = start;
        }

        public boolean isInPlaintext() {
            return mInPlaintext;
        }

        void setInPlaintext(boolean value) {
            // Presets the state before parsing. processResult uses this for content types whose
            // .PLAINTEXT lines are never parsed.
            mInPlaintext = value;
        }
    }

    /**
     * Handler that can be used to track used and discarded automatic styles.
     */
    private static class StyleSearchSyntaxHandler extends DummySyntaxHandler {

        /**
         * Uses may repeat; a list is enough because getStylesToRemove only removes by name.
         */
        private ArrayList<String> mUsedStyles = new ArrayList<String>();

        private HashSet<String> mDefinedStyles = new HashSet<String>();

        private String mLastStyle;

        @Override
        public void handleStyle(String styleName, String parentStyle, ParagraphAlign align,
                List<TabStop> tabs, HashMap<String, Object> properties) throws MTextFormatException {
            // Every .STYLE line updates mLastStyle, automatic or not. A parent that is an
            // automatic style counts as used, so it is kept.
            mLastStyle = styleName;
            if (styleName.startsWith("AutomaticStyle")) {
                mDefinedStyles.add(styleName);
            }
            if (parentStyle != null && parentStyle.startsWith("AutomaticStyle")) {
                mUsedStyles.add(parentStyle);
            }
        }

        @Override
        public void handlePar(String style, ParagraphAlign align, List<TabStop> tabs, Map<String, Object> properties)
                throws MTextFormatException {
            addUsedStyle(style);
        }

        void addUsedStyle(String style) {
            if (style != null && style.startsWith("AutomaticStyle")) {
                mUsedStyles.add(style);
            }
        }

        Set<String> getStylesToRemove() {
            // For example, defined {AutomaticStyle1, AutomaticStyle2} and used [AutomaticStyle1,
            // AutomaticStyle1] give {AutomaticStyle2}. The clone leaves mDefinedStyles intact.
            Set<String> result = (Set<String>) mDefinedStyles.clone();
            for (String s : mUsedStyles) {
                result.remove(s);
            }
            return result;
        }

        String getLastStyle() {
            return mLastStyle;
        }
    }

    /**
     * Data for a model section.
     */
    private static class ModelContent {
        /**
         * This is the # line that opened the section, "" for the base section, or a pseudo name
         * from ContentResolver.
         */
        private final String  mModelLine;
        private final CharArrayReaderWriter mContent = new CharArrayReaderWriter();

        public ModelContent(String modelLine) {
            mModelLine = modelLine;
        }

        void append(String line) {
            // Each appended line is followed by the system line separator.
            mContent.append(line);
            mContent.append(Constants.getSystemLineSeparator());
        }

        void append(ModelContent other) {
            // When the other section's model line has parameters, its lines are bracketed by an
            // .INLINE START line named '***** IN' carrying those values and one named '***** OUT'.
            // Sections without parameters are merged as they are.
            String params = other.getModelParameters();
            if (params != null) {
                append(formatInlineStart("***** IN", params));
            }
            try {
                mContent.loadFrom(other.mContent.toReader());
            } catch (IOException e) {
                // This should never happen, because this is an in-memory operation.
            }
            if (params != null) {
                append(formatInlineStart("***** OUT", null));
            }
        }

        public String getModelLine() {
            return mModelLine;
        }

        public Reader getContent() {
            return mContent.toReader();
        }

        public String getModelParameters() {
            // Returns the text after the first ';' only if it is non-empty: "#M;a,b" yields "a,b",
            // while "#M;" and "#M" yield null.
            if (mModelLine != null) {
                int idx = mModelLine.indexOf(';');
                if (idx > -1  && idx < mModelLine.length() - 1) {
                    return mModelLine.substring(idx + 1);
                }
            }
            return null;
        }
    }

    /**
     * Debugger that is used internally to search for the sample model used in the test
     * document and to obtain its content.
     */
    private class ContentResolver extends InternalDebuggerAdapter implements IInternalDebugger {
        /** True if our model was found. */
        private boolean mModelFound;
        /** Level (inlined) at which our model was found; only set if {@link #mModelFound} is true. */
        private int mModelFoundAtLevel;
        private final IResourceProvider mResourceProvider;
        private final DocumentName mModelName;
        /** The current section level. */
        private int mCurrentLevel;
        /**
         * Holds one section per open nesting level. The bottom entry collects top-level lines and
         * is what getResult reads.
         */
        private Stack<ModelContent> mLookAhead = new Stack<ModelContent>();
        /** Flag to only write the document defaults once. */
        private boolean mDocumentDefaults;
        /** Flag is set if we currently are entering a model. */
        private boolean mEnteringModel;
        /** Flag is set if {@link #mModelName} was referenced by TOP, BOT or SECTION commands. */
        private boolean mModelFoundAsTopBot;

        public ContentResolver(IResourceProvider resourceProvider, DocumentName modelName) {
            mResourceProvider = resourceProvider;
            mModelName = modelName;
            mLookAhead.push(new ModelContent(""));
        }

        @Override
        public void restartFormatting(IDebugContext context, boolean keepResult) {
            // Without keepResult the stack and flags start over with a fresh base section.
            if (!keepResult) {
                mModelFound = false;
                mModelFoundAtLevel = 0;
                mCurrentLevel = 0;
                mLookAhead.clear();
                mLookAhead.push(new ModelContent(""));
                mDocumentDefaults = false;
                mEnteringModel = false;
            }
        }

        @Override
        public void waitForResume(IDebugContext context) {
            String resolvedLine;
            try {
                resolvedLine = context.getResolvedLine();

            } catch (MTextFormatException e) {
                // Parameter resolving failed -> Use unresolved line.
                resolvedLine = context.getCurrentLine();
            }
            String line = context.getCurrentLine();
            int level = context.getNestingLevel();

            // These lines are skipped before any state change, so the stack follows the first pass
            // only.
            if (context.isSecondaryLoopPass()) {
                // We ignore all content resulting from secondary passes and rely on 
                // the first pass alone here.
                return;
            }

            // This handles a model opened on the previous line and left at once. mCurrentLevel is
            // set to the stack top so popToLevel closes that section. For example, "#E" at level 0
            // pushes E (size 2); a next line at level 0 sets mCurrentLevel to 1 and pops E,
            // keeping "#E" in the base.
            if (mEnteringModel && level < mLookAhead.size() - 1) {
                // We were called while being inside a model (or embedded model).
                // Pop from the current nesting level to this level.
                mCurrentLevel = mLookAhead.size() - 1;
                popToLevel(level);
            }
            mEnteringModel = false;

            // The first pseudo section is named #DOCUMENT_DEFAULTS and later ones #SGNEND. When
            // popToLevel closes them, their names are not copied into the parent, and their lines
            // are kept only if they enclose our model.
            if (level > mLookAhead.size() - 1) {
                // We changed to a deeper nesting level
                // Create a pseudo page for the new pages defaults
                if (!mDocumentDefaults) {
                    mLookAhead.push(new ModelContent("#DOCUMENT_DEFAULTS"));
                    mDocumentDefaults = true;
                } else {
                    mLookAhead.push(new ModelContent("#SGNEND"));
                }
            }
            // Close the levels that were left
            popToLevel(level);

            if (resolvedLine.startsWith("#")) {
                // Only the first reference counts. mModelFoundAtLevel records the level of that #
                // line, which popToLevel uses to decide which enclosing sections to inline. Our
                // section keeps the resolved line so its parameter values are resolved.
                if (!mModelFound && isOurModel(mResourceProvider, resolvedLine, mModelName)) {
                    mModelFound = true;
                    mModelFoundAtLevel = level;
                    // Use the resolved model line for our model.
                    line = resolvedLine;
                }
                ModelContent inner = new ModelContent(line);
                mLookAhead.push(inner);
                mEnteringModel = true;
            }
            else {
                // Before our model is found, .TOP, .BOT and .SECTION lines are parsed for header
                // and footer model names. A match sets mModelFoundAsTopBot, which stops
                // decorateContent from appending the model at the end.
                if (!mModelFound && resolvedLine.startsWith(".")) {
                    MTextCommand cmd = MTextCommand.getCommand(resolvedLine);
                    if (MTextCommand.TOP.equals(cmd) || MTextCommand.BOT.equals(cmd) ||
                            MTextCommand.SECTION.equals(cmd)) {
                        // Check if the model is referenced from top/bot.
                        TopBotSyntaxHandler topBotHandler = new TopBotSyntaxHandler();
                        MTextDocumentSyntaxParser topBotParser = new MTextDocumentSyntaxParser(topBotHandler);
                        topBotParser.parseCommand(cmd, resolvedLine);
                        if (topBotHandler.getTopModelName() != null &&
                                isOurModel(mResourceProvider, topBotHandler.getTopModelName(), mModelName)) {
                            mModelFoundAsTopBot = true;
                        }
                        if (topBotHandler.getBotModelName() != null &&
                                isOurModel(mResourceProvider, topBotHandler.getBotModelName(), mModelName)) {
                            mModelFoundAsTopBot = true;
                        }
                    }
                }
                // The unresolved line is stored here; only our model's # line above uses the
                // resolved text.
                mLookAhead.peek().append(line);
            }

            // The next call and popToLevel compare against this level.
            mCurrentLevel = level;
        }

        /**
         * Pops the nesting levels down to a given level.
         * @param level the level to pop to.
         */
        private void popToLevel(int level) {
            // Closing a section merges all its lines into the parent when the parent's level is
            // below mModelFoundAtLevel, meaning the section encloses our reference; otherwise only
            // its # line is kept. Each merge lowers mModelFoundAtLevel, so enclosing sections are
            // inlined up to level 0. For example, with our reference at level 1 inside A: closing
            // ours keeps "#ours" in A, and closing A merges A's lines into the base.
            while (level < mCurrentLevel) {
                ModelContent inner = mLookAhead.pop();
                ModelContent current = mLookAhead.peek();
                mCurrentLevel--;

                if (mCurrentLevel < mModelFoundAtLevel) {
                    current.append(inner);
                    mModelFoundAtLevel = mCurrentLevel;
                } else {
                    String modelLine = inner.getModelLine();
                    if (!"#DOCUMENT_DEFAULTS".equals(modelLine) && !"#SGNEND".equals(modelLine)) {
                        current.append(modelLine);
                    }
                }
            }
        }

        public Reader getResult() {
            // Closes every open level, so enclosing sections are merged, then returns the base
            // section's content. Call this only after the document has been loaded.
            popToLevel(0);
            return mLookAhead.peek().getContent();
        }

        /**
         * Check if the test model was found at the top or the bottom of a section.
         * @return true if {@link #getResult()} return result does not contain the content of the test model
         * because it was used for top/bot only.
         */
        public boolean isModelFoundAsTopBot() {
            return mModelFoundAsTopBot;
        }
    }

    /**
     * Tracks the models named by top, bottom and section commands.
     */
    private static class TopBotSyntaxHandler extends DummySyntaxHandler {

        /** The name of the model used with .TOP. */
        private String mTopModelName;
        /** The name of the model used with .BOT. */
        private String mBotModelName;

        @Override
        public void handleTopModel(String modelName) throws MTextFormatException {
            mTopModelName = modelName;
        }

        @Override
        public void handleBotModel(String modelName) throws MTextFormatException {
            mBotModelName = modelName;
        }

        @Override
        public void handleSection(PropertyValues props) {
            // Section header and footer names overwrite names recorded earlier by the same
            // handler. ContentResolver uses a fresh handler for each line.
            PageHeader header = (PageHeader) props.getValue(DocumentSectionProperty.HEADER, false);
            if (header != null) {
                mTopModelName = header.getModelName();
            }
            PageFooter footer = (PageFooter) props.getValue(DocumentSectionProperty.FOOTER, false);
            if (footer != null) {
                mBotModelName = footer.getModelName();
            }
        }

        public String getTopModelName() {
            return mTopModelName;
        }

        public String getBotModelName() {
            return mBotModelName;
        }

    }

    /**
     * Helper for parser implementations that do nothing for all methods.
     */
    private static class DummySyntaxHandler extends AbstractMTextDocumentSyntaxHandler {

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            // Returns the line as given, so the handlers here parse without variable substitution.
            return line;
        }

        public NotImplementedException notImplemented(MTextCommand command, String method) {
            // Returns null instead of an exception object.
            return null;
        };
    }

    /**
     * Syntax handler that collects the model settings and property lines of the model content.
     */
    private static class DecorateSyntaxHandler extends DummySyntaxHandler {

        /**
         * Defaults to NORMAL, so isPlainModel is false until a .MODEL line declares PLAIN.
         */
        private MTextModelType mModelType = MTextModelType.NORMAL;

        private boolean mInPlainText;

        private String mDescription;
        /**
         * This is the decorator's own mProperties list, so lines added here appear in
         * writeProperties output.
         */
        private final List<String> mProperties;
        private String mModelLine;
        private String mCurrentLine;
        /**
         * Prevents one line from being added twice when a single .DSC line triggers several
         * callbacks.
         */
        private boolean mCurrentLineAdded;

        public DecorateSyntaxHandler(List<String> properties) {
            mProperties = properties;
        }

        public void setCurrentLine(String currentLine) {
            mCurrentLine = currentLine;
            mCurrentLineAdded = false;
        }

        public String getDescription() {
            return mDescription;
        }

        @Override
        public void handleDescription(String description) throws MTextFormatException {
            // getDescription becomes non-null at the first description and keeps that value.
            if (mDescription == null) {
                mDescription = description;
            }
        }

        private void addCurrentLineToProperties() {
            // Lines are added only for plain models; in normal models these .DSC lines stay only
            // in the content.
            if (isPlainModel() && !mCurrentLineAdded) {
                mProperties.add(mCurrentLine);
                mCurrentLineAdded = true;
            }
        }

        @Override
        public void handleDscDpy(String description) throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscLib(String description) throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscGuiHide() throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscGuiModelInfoColor(Color color) throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscGuiModelInfoIcon(String iconName) throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscGuiStyleInfo(String name, StyleDisplayInfo displayName, boolean visible)
                throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleDscGuiVariable(VariableName variableName, String variableDescription)
                throws MTextFormatException {
            addCurrentLineToProperties();
        }

        @Override
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType,
                String title, boolean staticModel) {
            mModelType = modelType;
            // The raw current line is kept as mModelLine, which is why setCurrentLine must run
            // before parsing.
            mModelLine = mCurrentLine;
        }

        @Override
        public void handlePlainText(boolean start) {
            // start is true for a start line and false for an end line; no nesting count is kept.
            mInPlainText = start;
        }

        boolean isPlainModel() {
            return MTextModelType.PLAIN.equals(mModelType);
        }

        boolean isInPlainText() {
            return mInPlainText;
        }

        public String getModelLine() {
            return mModelLine;
        }
    }

}
