/*
 * Checks compiled portal layout (PortalUI) files: the element class is fixed, a version other than
 * 2 draws a warning marker, and the "PortalConfigurationBuild" preference is then set to 2
 * whatever the file held.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.ui.common.PortalUI;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Compiler for portal layout ({@link PortalUI}) files.
 *
 */
public class PortalLayoutCompiler extends AbstractTonicCompiler<PortalUI>
{
    @Override
    protected Class<PortalUI> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
            throws SerializationException, ClassNotFoundException
    {
        // No content is read to pick the class, so every file this compiler handles is
        // deserialized as PortalUI.
        return PortalUI.class;
    }

    @Override
    protected void validate(DocumentName fileName, PortalUI element, ProblemReporter problemReporter,
            ReferenceIndexer refIndexer)
    {
        if (element.getVersion() != 2)
        {
            problemReporter.unexpectedPortalUIVersion(element);
        }
        IPreferenceStore preferenceStore = TonicCommonPlugin.getDefault().getPreferenceStore();
        int preferenceVersion = preferenceStore.getInt("PortalConfigurationBuild");
        if (preferenceVersion != 2) {
            preferenceStore.setValue("PortalConfigurationBuild", 2);
        }
    }
}
