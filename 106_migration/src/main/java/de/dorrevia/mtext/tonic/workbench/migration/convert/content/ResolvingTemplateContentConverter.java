/*
 * Converts a template into a complete Root document. The constructor wires a
 * TemplateCommandProcessor with resolving model and data-model handlers, binding the data-model
 * handler to the template's data-binding sibling, and attaches an MTextDocumentSyntaxParser that
 * reports into that processor. run passes the stream and this converter to
 * ContentConverter.processLines. build then places the processor's content into a freshly created
 * document skeleton from getDocumentContainer and returns its root. Segment breaks around commands
 * and references keep each of them in its own segment.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.content;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.DatamodelResourceLoader;
import de.dorrevia.mtext.tonic.workbench.migration.convert.MPath;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers.TemplateCommandProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ContentConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations.ResolvingDataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations.ResolvingModelHandler;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ResolvingTemplateContentConverter implements ContentConverter<Root> {
    private final ResourceProcessor mResourceProcessor;
    private final TemplateCommandProcessor mCommandProcessor;
    private final MTextDocumentSyntaxParser mSyntaxParser;
    private final Context mContext;

    final static Log LOG = LogFactory.getLog(ResolvingTemplateContentConverter.class);

    public ResolvingTemplateContentConverter(Context context,
                                             ResourceProcessor resourceProcessor,
                                             MPath templatePath) {
        mContext = context;
        mResourceProcessor = resourceProcessor;

        // The binding file keeps the template's base name and differs only in resource type, so a
        // template whose base name is letter resolves to the letter sibling of type
        // DOCUMENT_DATA_BINDING.
        MPath databinding = templatePath.resolveFileSibling(templatePath.getResourceBasename(), ResourceType.DOCUMENT_DATA_BINDING);

        // Same loader setup as the model converters, but both handlers resolve: data references
        // through the binding file above, model references through the resource processor.
        mCommandProcessor = new TemplateCommandProcessor(mContext.getAllowedModels(),
                mContext.getReportHandler(),
                new DatamodelResourceLoader(mContext.getWorkspaceRoot(), mContext.getDestinationRoot()),
                new ResolvingDataModelHandler(mContext, mResourceProcessor, databinding),
                new ResolvingModelHandler(mContext, mResourceProcessor),
                context);

        // Commands such as BASE reach TemplateCommandProcessor.handleBase through this parser,
        // which pushes the folder onto the context.
        mSyntaxParser = new MTextDocumentSyntaxParser(mCommandProcessor);
    }

    @Override
    public void processText(String line) {
        mCommandProcessor.appendLine(line);
    }

    @Override
    public void processModelReference(String reference) {
        // The processor resolves the reference rather than appending it as text, and segment
        // breaks on both sides keep it apart from neighbouring text.
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        mCommandProcessor.processModelReference(reference);
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
    }

    @Override
    public void processCommand(MTextCommand command, String line) {
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        mSyntaxParser.parseCommand(command, line);
    }

    /**
     * Returns the same static list as getSupportedCommand below.
     */
    public List<MTextCommand> getSupportedCommands(){
        return TemplateCommandProcessor.getSupportedCommands();
    }

    @Override
    public Root build(ContainerElement parent) throws SerializationException {
        // Closes the segment still open from the last text lines so they are included before
        // building.
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        final Container container = getDocumentContainer();

        // The processor builds its segments into a fresh document container, and the root is taken
        // from the resulting part.
        ContainerPart docPart = mCommandProcessor.build(container);

        return docPart.getRoot();
    }

    /**
     * Builds a minimal document tree bottom-up, each builder taking the element created just
     * before it: Root, RootPart, Document, Section, then Container.
     */
    public static Container getDocumentContainer() {
        Root.Builder rootBuilder = Root.builder().setBase(null);
        Root root = rootBuilder.build();

        // A single modification right granting all part operations to the name _EVERYONE_,
        // attached to the root part below.
        List<ModificationRight> modificationRight = Collections.singletonList(new ModificationRight("_EVERYONE_", PartOperation.all(), null));
        ModificationRights modificationRights = new ModificationRights(modificationRight,null);
        RootPart.Builder rootPartBuilder = RootPart.builder(root).setModificationRights(modificationRights);
        RootPart rootPart = rootPartBuilder.build();

        final RootPartInstance.Builder rootPartInstanceBuilder = RootPartInstance.builder(root).setPartIndex(0);
        final RootPartInstance rootPartInstance = rootPartInstanceBuilder.build();
        final Document.Builder emptyDocumentBuilder = Document.builder(rootPart);
        final Document document = emptyDocumentBuilder.build();
        // The default page layout uses PageSize.A4 and becomes the section style's page layouts,
        // with the other three PageLayouts slots left null.
        PageLayout defaultPageLayout = new PageLayout(null, PageSize.A4, false, "blank", "roll", null);
        PageLayouts pageLayouts = new PageLayouts(defaultPageLayout, null, null, null);
        final SectionStyle sectionStyle = SectionStyle.builder().setPageLayouts(pageLayouts).build();

        final Section.Builder sectionBuilder = Section.builder(document).setStyle((Style) sectionStyle);
        final Section section = sectionBuilder.build();

        // The returned container hangs off this section, so content built into it belongs to the
        // document created above.
        final Container.Builder containerBuilder = Container.builder(section);
        final Container build = containerBuilder.build();

        final RootPartInstance rootInst = document.getRoot().getRootPartInstance();
        final ContainerPartInstance.Builder containerPartInstanceBuilder = ContainerPartInstance.builder(rootInst).setPartIndex(0);
        containerPartInstanceBuilder.build();
        return build;
    }

    @Override
    public List<MTextCommand> getSupportedCommand() {
        return TemplateCommandProcessor.getSupportedCommands();
    }

    @Override
    public Root run(InputStream is, ContainerElement parent) throws Exception {
        // Lines go to this converter's own callbacks, which write into mCommandProcessor.
        ContentConverter.processLines(this, is, mContext, LOG);

        Container documentContainer = getDocumentContainer();

        return this.build(documentContainer).getRoot();
    }
}
