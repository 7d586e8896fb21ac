/*
 * Holds a node name split into qualified name, namespace prefix and local name, together with its
 * namespace URI. Equality and hashing use only the local name and the URI, so names with different
 * prefixes for the same URI count as equal.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

public class NodeName
{
	private String mQName;
	private String mLocalName;
	private String mURI;
	private String mNamespacePrefix;

	public NodeName(String qName, String uri)
	{
		mQName = qName;
		mURI = uri;
		mNamespacePrefix = DOMUtils.extractNamespacePrefix(mQName);
		// The extra one skips the separator after the prefix; with prefix xs, xs:element gives
		// element. An empty prefix keeps the whole name.
		mLocalName = (!StringUtilities.isEmpty(mNamespacePrefix)) ? qName.substring(mNamespacePrefix.length() + 1)
				: qName;
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof NodeName))
			return false;

		NodeName nodeName = (NodeName) o;
		if (!mLocalName.equals(nodeName.mLocalName))
			return false;
		if (!StringUtilities.equals(mURI, nodeName.mURI, true))
			return false;
		return true;
	}
	
	public int hashCode()
	{
		// A null URI adds 0, so the hash then depends on the local name alone.
		return mLocalName.hashCode() ^ (mURI != null ? mURI.hashCode() : 0);

	}
	
	/**
	 * Applies exactly the same local name and URI tests as equals.
	 */
	public boolean equalsToURI(Object o)
	{
		if (!(o instanceof NodeName))
			return false;

		NodeName nodeName = (NodeName) o;
		if (!mLocalName.equals(nodeName.mLocalName))
			return false;
		if (!StringUtilities.equals(mURI, nodeName.mURI, true))
			return false;
		return true;
	}
	
	public static NodeName valueOf(SourceModelNode node)
	{
		String uri = node.getNamespaceURI();
		String name = node.getName();
		return new NodeName(name, uri);
	}
	
	public String getQName()
	{
		return mQName;
	}
	
	public String getLocalName()
	{
		return mLocalName;
	}
	
	public String getURI()
	{
		return mURI;
	}
	
	public String toString()
	{
		return "NodeName(\"" + mQName + "\", uri: \"" + mURI + "\", localName: \"" + mLocalName + "\"";
	}

}
