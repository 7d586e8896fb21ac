/*
 * Produces the script text for a fixed data model node named "system" with ten child nodes, using
 * a DataModelScriptGenerator with mutability disabled. The node, the generator and the writer are
 * created lazily by the first generateScript call, and because the writer is kept, the script is
 * generated once and later calls return the same buffered text.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.DataModelScriptGenerator;

import java.io.IOException;
import java.io.StringWriter;

public class SystemScriptGenerator
{

	public static final String SYSTEM_NAME = "system";

	private DataModelNode mSystemNode;
	private DataModelScriptGenerator mGenerator;
	private StringWriter mWriter;

	public SystemScriptGenerator()
	{
		super();
	}

	public String generateScript() throws IOException
	{
		if (mSystemNode == null)
		{
			createSystemNode();
		}

		if (mGenerator == null)
		{
			mGenerator = new DataModelScriptGenerator();
			mGenerator.setDisableMutable(true);
		}

		if (mWriter == null)
		{
			mWriter = new StringWriter();
			// Generation runs only at the moment the writer is created; every later call skips it
			// and reuses the writer's content.
			mGenerator.generateScript(mSystemNode, mWriter, false);
		}

		return mWriter.toString();
	}

	private void createSystemNode()
	{
		// Children are appended in this order, and the generator receives them in that order.
		mSystemNode = new DataModelNode(SYSTEM_NAME);
		mSystemNode.appendChild(new DataModelNode("PageNumber"));
		mSystemNode.appendChild(new DataModelNode("DocumentPageNumber"));
		mSystemNode.appendChild(new DataModelNode("Destination"));
		mSystemNode.appendChild(new DataModelNode("PageCount"));
		mSystemNode.appendChild(new DataModelNode("DocumentPageCount"));
		mSystemNode.appendChild(new DataModelNode("MOMS"));
		mSystemNode.appendChild(new DataModelNode("FixedDate"));
		mSystemNode.appendChild(new DataModelNode("DocumentName"));
		mSystemNode.appendChild(new DataModelNode("LogicalDocumentPageNumber"));
		mSystemNode.appendChild(new DataModelNode("LogicalDocumentPageCount"));
	}
}
