/*
 * Carries a DOM node's name and its parent's name between SWT clipboard or drag-and-drop endpoints
 * as bytes. A NodeTransferObject, built from a node or from two names, is encoded by javaToNative
 * as two modified-UTF-8 strings, node name first. nativeToJava decodes them in the same order into
 * a new NodeTransferObject. Only the two names travel, not the node itself.
 */
package de.dorrevia.tools.xml.config.ui.clipboard;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.w3c.dom.Node;

/**
 * Transfer type for the names of a node and its parent node.
 */
public class NodeTransfer extends ByteArrayTransfer
{
	private static NodeTransfer _instance = new NodeTransfer();
	public static final String TRANSFER_NAME = "Node Transfer";
	/**
	 * The ID is registered under TRANSFER_NAME, so getTypeIds and getTypeNames describe the same
	 * single type.
	 */
	private static final int TRANSFER_ID = registerType(TRANSFER_NAME);

	private NodeTransfer() {
    };

	public static NodeTransfer getInstance()
	{
		return _instance;
	}

	protected int[] getTypeIds()
	{
		return new int[] { TRANSFER_ID };
	}

	protected String[] getTypeNames()
	{
		return new String[] { TRANSFER_NAME };
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData)
	{
		// Callers must pass a NodeTransferObject, and both names must be non-null because writeUTF
		// rejects null.
		NodeTransferObject nto = (NodeTransferObject) object;

		String name = nto.getNodeName();

		String parentName = nto.getParentName();
		try
		{
			// Create a byte array in memory
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(out);

			// The write order must match the read order in nativeToJava. A name longer than 65535
			// encoded bytes makes writeUTF throw, and then nothing is handed to the native side.
			dataOut.writeUTF(name);
			dataOut.writeUTF(parentName);

			dataOut.close();
			out.close();

			// Get the byte array
			byte[] buffer = out.toByteArray();

			// Give the byte array to the OS
			super.javaToNative(buffer, transferData);

		}
		catch (IOException e)
		{
			// No go - nothing to do
		}
	}

	@Override
	protected Object nativeToJava(TransferData transferData)
	{
		// Give the data to a byte array
		byte[] buffer = (byte[]) super.nativeToJava(transferData);
		// A null buffer means the platform holds no data of this type.
		if (buffer == null)
			return null;

		// Get the names back
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

		try
		{
			String name = in.readUTF();
			String parentName = in.readUTF();

			NodeTransferObject nto = new NodeTransferObject(name, parentName);

			return nto;
		}
		catch (IOException e)
		{
			// Truncated or malformed data yields null rather than a partial object.
			return null;
		}
	}

	public static Object createJavaObject(Node node)
	{
		return new NodeTransferObject(node);
	}

	public static class NodeTransferObject
	{
		private String mNodeName;
		private String mParentName;

		public NodeTransferObject(Node node)
		{
			mNodeName = node.getNodeName();

			Node parentNode = DOMUtils.getParentNode(node);
			mParentName = parentNode.getNodeName();
		}

		public NodeTransferObject(String nodeName, String parentName)
		{
			mNodeName = nodeName;
			mParentName = parentName;
		}

		public String getNodeName()
		{
			return mNodeName;
		}

		public String getParentName()
		{
			return mParentName;
		}

	}
}
