/*
 * Produces only the style collection of converted document-defaults content. Every callback and
 * the final build are delegated to a ResolvingModelContentConverter, and build keeps just the
 * style of the ContainerPart that the proxy returns, discarding the content itself.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.content;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ContentConverter;

import java.io.InputStream;
import java.util.List;

public class ResolvingDocumentDefaultsConverter implements ContentConverter<StyleCollection> {
    /**
     * Holds all collected state; apart from the context, this class keeps none of its own.
     */
    private final ResolvingModelContentConverter mProxy;
    private Context mContext;
    private static final Log LOG = LogFactory.getLog(ResolvingDocumentDefaultsConverter.class);

    public ResolvingDocumentDefaultsConverter(Context context,
                                              ResourceProcessor resourceProcessor) {
        mContext = context;
        mProxy = new ResolvingModelContentConverter(mContext, resourceProcessor);
    }

    @Override
    public StyleCollection run(InputStream is, ContainerElement parent) throws Exception {
        // The proxy, not this object, is handed to processLines, so during run the lines reach the
        // proxy's callbacks directly and the delegating methods below are bypassed.
        ContentConverter.processLines(mProxy, is, mContext, LOG);
        return build(parent);
    }

    @Override
    public List<MTextCommand> getSupportedCommand() {
        return mProxy.getSupportedCommand();
    }

    @Override
    public void processText(String line) {
        mProxy.processText(line);
    }

    @Override
    public void processCommand(MTextCommand command, String line) {
        mProxy.processCommand(command, line);
    }

    public void processModelReference(String reference) {
        mProxy.processModelReference(reference);
    }

    @Override
    public StyleCollection build(ContainerElement parent) throws SerializationException {

        return mProxy.build(parent).getStyle();
    }
}
