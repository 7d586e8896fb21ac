/*
 * Moves an inline output settings element out into its own file. doExecute queues expression
 * updates and, when the settings sit inside an OutputSettingsHolder, the holder's inline deletion,
 * and runs them through the superclass. It then builds a new settings object that copies targets,
 * parameters, user data, renderer metadata keys and staple and adds the extracted parameter
 * definitions. That object is serialised to pretty-printed XML and written as the new file.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.expression.ExpressionExtractor;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CreateNewOutputSettingsFileOperation extends CreateNewExtractedResourceFileOperation {
    private OutputSettings mOutputSettings;

    public CreateNewOutputSettingsFileOperation(String containerName, String fileName, ContentDesigner designer,
            OutputSettings outputSettings, ExpressionExtractor expressionExtractor) {
        super(containerName, fileName, designer, expressionExtractor);
        mOutputSettings = outputSettings;
    }

    @Override
    protected TreePosition doExecute(Element dom) throws OperationFailedException {
        addUpdateExpressionOperations();
        // Queued before super.doExecute so the inline removal runs together with the expression
        // updates.
        deleteInlineOutputSettings();
        TreePosition result = super.doExecute(dom);
        mResourceContent = getStream(createReferencedOutputSettings());
        createFile(mResourceContent);
        return result;
    }

    private OutputSettings createReferencedOutputSettings() {
        // Only the properties set below are carried over into the new settings.
        OutputSettings.Builder builder = OutputSettings.builder(null);
        builder.setTargets(mOutputSettings.getTargets());
        builder.setParameters(mOutputSettings.getParameters());
        builder.setUserData(mOutputSettings.getUserData());
        builder.setRendererMetadataKeys(mOutputSettings.getRendererMetadataKeys());
        builder.setStaple(mOutputSettings.getStaple());
        for (ParamDef paramDef : getExtractedParamDef()) {
            builder.addDataDefinition(paramDef);
        }
        return (OutputSettings) builder.build();
    }

    /**
     * The XML is built in memory and encoded as UTF-8 bytes, so the returned ByteArrayInputStream
     * supports the reset that createFile performs. On a serialisation error the error is logged
     * and null is returned.
     */
    private InputStream getStream(OutputSettings outputSettings) {
        String content = null;
        try {
            StringWriter out = new StringWriter();
            XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
            new Writer().write(outputSettings, new XMLStreamWriterOutput(prettyPrintWrapper));
            streamWriter.close();
            content = out.toString();
            out.close();
            return new ByteArrayInputStream(content.getBytes("UTF-8"));
        } catch (XMLStreamException | SerializationException | IOException e) {
            CommonPlugin.logError(ContentDesignerDOMUtils.class, "Error serializing output settings.", e);
            return null;
        }
    }

    /**
     * When the parent is not an OutputSettingsHolder, no deletion is queued and the inline
     * settings stay where they are.
     */
    private void deleteInlineOutputSettings() {
        Element parent = mOutputSettings.getParent();
        if (parent instanceof OutputSettingsHolder) {
            addOperation(((OutputSettingsHolder) parent).deleteOutputSettingsInline(mOutputSettings));
        }
    }
}
