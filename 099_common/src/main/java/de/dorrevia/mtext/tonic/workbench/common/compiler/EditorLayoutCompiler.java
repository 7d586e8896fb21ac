/*
 * Checks compiled editor layout (UI) files: the element class is fixed, any UI version other than
 * 25 draws a warning, and the "ConfigurationBuild" preference is then set to 25 whatever version
 * the file held.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Compiler for editor layout ({@link UI}) files.
 *
 */
public class EditorLayoutCompiler extends AbstractTonicCompiler<UI>
{
    @Override
    protected Class<UI> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
            throws SerializationException, ClassNotFoundException
    {
        // The class is fixed, so neither the stream nor the input is consulted.
        return UI.class;
    }

    @Override
    protected void validate(DocumentName fileName, UI element, ProblemReporter problemReporter,
            ReferenceIndexer refIndexer)
    {
        if (element.getVersion() != 25)
        {
            problemReporter.unexpectedUIVersion(element);
        }
        IPreferenceStore preferenceStore = TonicCommonPlugin.getDefault().getPreferenceStore();
        int preferenceVersion = preferenceStore.getInt("ConfigurationBuild");
        // Writes only when the stored value differs, so later builds leave the store untouched.
        if (preferenceVersion != 25) {
            preferenceStore.setValue("ConfigurationBuild", 25);
        }
    }
}
