/*
 * Supplies content-assist proposals for the MSPLIT_PARA token: two fixed keywords, then the
 * parameters of a configuration resource loaded through the workbench resource provider.
 * getProposals appends to the caller's list and loads and parses the resource on every call, from
 * either a stream or a DOM source. It sorts the parameters by name with a collator for the default
 * locale before adding them. Checked errors from folder naming, loading, reading and parsing are
 * logged, and whatever entries were already added stay in the list.
 */
package de.dorrevia.mtext.workbench.moms;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;

/**
 * Content assist in the context of MSPLIT_PARA.
 * Proposes ALL, OPENED and the parameters of the moms.conf.xml
 * configuration resource of the workbench resource provider.
 */
public class OclMSplitParaProposalExtension implements
        ISyntaxProposalExtension {

    /**
     * No state is kept, so there is nothing to release.
     */
    public void dispose() {
    }

    public void getProposals(ProposalType proposalType, IProject project,
            String[] fragments, String assistFragment,
            MTextSourceToken tokenType, SourceLineToken sourceToken,
            List<Proposal> proposals) {
        if (!tokenType.equals(MTextSourceToken.MSPLIT_PARA)) {
            // Only responsible for MSPLIT_PARA
            return;
        }
        
        // Add default entries of MSPLIT_PARA
        proposals.add(new Proposal("ALL", ""));
        proposals.add(new Proposal("OPENED", ""));
        
        // ALL and OPENED are added before this block, so a caught failure still leaves both of
        // them in the list.
        try {
            IResourceProvider provider = CommonPlugin
                    .getWorkbenchResourceProvider();
            FolderName folderName = new FolderName("\\library\\Configuration\\");
            IResource conf = provider.loadResource(folderName,
                            new DocumentName(folderName, "moms.conf.xml"), ResourceType.CONFIGURATION);
            // When the provider returns null, no parameters are added and only the fixed entries
            // are proposed.
            if (conf != null) {
                InputStream stream = null;
                Source source = conf.getSource();
                ConfigurationParser parser = new ConfigurationParser();
                Configuration configuration = null;
                if (source instanceof StreamSource) {
                    // A StreamSource may hold a byte stream or a character reader; the byte stream
                    // is used first, and the reader only when the stream is null.
                    stream = ((StreamSource)source).getInputStream();
                    if (stream == null) {
                        Reader reader = ((StreamSource)source).getReader();
                        if (reader != null) {
                            CharArrayReaderWriter writer = new CharArrayReaderWriter();
                            writer.loadFrom(reader);
                            // The reader's characters are encoded as UTF-8 bytes so that the
                            // stream-based parser can read them.
                            stream = new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
                        }
                    }
                    // With neither a stream nor a reader, configuration stays null and no
                    // parameters are proposed.
                    if (stream != null) {
                        configuration = parser.loadMomsConfigurationFromStream(stream);
                    }
                } else if (source instanceof DOMSource) {
                    // A deep clone of the node is handed to the namespace stripping, so it works
                    // on a copy rather than the resource's own node. Source types other than
                    // StreamSource and DOMSource leave configuration null.
                    configuration = parser.loadMomsConfigurationFromDomNode(DOMforConfigurationParser
                            .stripNamespaceFromConf(((DOMSource) source).getNode().cloneNode(true)));
                }
                if (configuration != null) {
                    List<Parameter> parameterList = configuration.getParameters();
                    // Sorts the list returned by getParameters in place, using the order rules of
                    // the default locale rather than raw character codes.
                    Collections.sort(parameterList,
                            createComparator(Locale.getDefault()));
                    for (Parameter parameter : parameterList) {
                        // Each parameter becomes a proposal whose text is its name and whose
                        // second argument is its description, placed after ALL and OPENED.
                        proposals.add(new Proposal(parameter.getName(),
                                parameter.getDescription()));
                    }
                }
            }
        } catch (InvalidFolderNameException e) {
            // Each catch only logs the message, and the method then returns normally with the
            // entries added so far.
            CommonPlugin
                    .logError(
                            this.getClass(),
                            "Error searching for moms.conf.xml resource: "
                                    + e.getMessage());
        } catch (ProviderException e) {
            CommonPlugin
            .logError(
                    this.getClass(),
                    "Error searching for moms.conf.xml resource: "
                            + e.getMessage());
        } catch (ConfigurationException e) {
            CommonPlugin
            .logError(
                    this.getClass(),
                    "Error parsing moms.conf.xml resource: "
                            + e.getMessage());
        } catch (IOException e) {
            // Reached when copying from the reader fails or when the UTF-8 encoding call throws.
            CommonPlugin
            .logError(
                    this.getClass(),
                    "Error parsing moms.conf.xml resource: "
                            + e.getMessage());
        }
    }

    private Comparator<Parameter> createComparator(final Locale locale) {
        // One collator is created for each comparator and captured by the anonymous class, so a
        // whole sort uses a single instance.
        final Collator collator = Collator.getInstance(locale);
        return new Comparator<Parameter>() {
            public int compare(Parameter o1, Parameter o2) {
                // Only names are compared; two parameters with equal names return 0 and keep their
                // relative order, because Collections.sort is stable.
                return collator.compare(o1.getName(), o2.getName());
            }
        };
    }

    /**
     * Contributes no variable proposals and leaves the given set unchanged.
     */
    public void updateVariableProposals(IProject project,
            Set<VariableProposal> proposals, String assistIdentifier) {
    }
}
