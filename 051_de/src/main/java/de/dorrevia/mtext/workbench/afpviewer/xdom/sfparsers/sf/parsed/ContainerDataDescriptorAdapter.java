package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * The ContainerDataDescriptorAdapter is used to decode a Container Data Descriptor.
 */
public class ContainerDataDescriptorAdapter extends AbstractParsedSFAdapter<ContainerDataDescriptor> {
	/**
	 * Create a new ContainerDataDescriptorAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public ContainerDataDescriptorAdapter(AFPLeafNode leafNode) throws IOException {
		// Parsing still runs here even though no properties are added, so a malformed field still
		// fails with IOException.
		super(ContainerDataDescriptorAdapter.getParser(leafNode));
	}

	/**
	 * Return the parser instance corresponding to the leaf node
	 *
	 * @param leafNode the leaf node to extract the parser for
	 *
	 * @return the parser corresponding to the leaf node
	 *
	 * @throws IOException if the parser could not be created
	 */
	private static ContainerDataDescriptor getParser(AFPLeafNode leafNode) throws IOException {
		// A new factory builds the accessor from the leaf node for the ContainerDataDescriptor
		// parser.
		return new ContainerDataDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * The Container Data Descriptor adds no properties.
	 */
	@Override
	public void createProperties() {
	}
}
