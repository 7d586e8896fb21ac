/*
 * Adds name/value pairs to the combo entries from the configured "xmlFile1" through "xmlFileN"
 * sources, where N is the "xmlCount" parameter. Each source reads
 * "url;baseXPath;valueXPath;nameXPath". The URL is either a platform: URL, resolved to a file URL
 * or to a workspace file, or "current", meaning the document being edited. Entries are sorted by
 * default. They are reloaded whenever the editor of the master node changes.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.w3c.dom.Node;

/**
 * Combo node editor which adds entries resolved by XPath from configured XML
 * files or from the current document.
 */
public class XPathComboNodeEditor extends ComboNodeEditor
{
	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues()
	{
		List<NameValuePair> values = super._resolveEntryNamesAndValues();
		loadParamFiles(values);
		return values;
	}

	protected void loadParamFiles(List<NameValuePair> values)
	{
		// Skipped when items reload on refresh and there is no value provider. Numbering is
		// 1-based, so an xmlCount of 2 reads xmlFile1 and xmlFile2. With the default count of 0
		// nothing is read. Each value is resolved against the selected node.
		if (getReloadItemsOnRefreshValue() && getValueProvider() == null)
			return;

		Node contextNode = getDynamicDataProvider().getSelectedNode();
		int count = getEditorIntParamValue("xmlCount", 0);
		for (int i = 0; i < count; i++)
		{
			String name = "xmlFile" + (i + 1);
			String xmlFileValue = getEditorParamValue(name, null, contextNode);
			if (!StringUtilities.isEmpty(xmlFileValue))
				loadXmlFile(xmlFileValue, values);
		}
	}

	/**
	 * Only platform: URLs are handled, and any other string gives null. When conversion to a file
	 * URL fails, FileLocator.find is used instead.
	 */
	protected URL toURL(String urlString)
	{
		URL result = null;
		if (urlString.startsWith("platform:"))
		{
			URL url;
			try
			{
				url = new URL(urlString);
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}

			URL fileURL;
			try
			{
				fileURL = FileLocator.toFileURL(url);
			}
			catch (IOException e)
			{
				fileURL = FileLocator.find(url);
			}
			result = fileURL;
		}
		return result;
	}

	protected void loadXmlFile(String xmlFile, List<NameValuePair> nameValuePairs)
	{
		// All four tokens must be present, or nextToken throws NoSuchElementException. Empty
		// fields collapse, so ";;" shifts the following fields. Note that the value XPath comes
		// before the name XPath.
		StringTokenizer st = new StringTokenizer(xmlFile, ";");
		String urlString = st.nextToken();
		String baseXpath = st.nextToken();
		String xpathValue = st.nextToken();
		String xpathName = st.nextToken();

		if (StringUtilities.isEmpty(urlString))
			return;

		List<NameValuePair> entryNamesAndValues = null;
		if (urlString.startsWith("platform:"))
		{
			URL fileURL = toURL(urlString);
			if (fileURL != null)
			{
				NameValuePair[] namesAndValues = DOMUtilsUI.resolveXPathEntryNamesAndValues(fileURL, baseXpath, xpathName,
				        xpathValue);
				entryNamesAndValues = Arrays.asList(namesAndValues);
			}
			else if (urlString.startsWith("platform:/resource"))
			{
				String substring = urlString.substring("platform:/resource".length());
				IFile file = WorkspaceResourceUtils.getFile(substring);
				try
				{
					InputStream contents = file.getContents();
					try
					{
						NameValuePair[] namesAndValues = DOMUtilsUI.resolveXPathEntryNamesAndValues(contents, baseXpath,
						        xpathName, xpathValue);
						entryNamesAndValues = Arrays.asList(namesAndValues);
					}
					finally
					{
						try
						{
							contents.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				catch (CoreException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		else if (urlString.equals("current"))
		{
			INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
			entryNamesAndValues = NodeEditorUtils.resolveEntryNamesAndValues(dynamicDataProvider, baseXpath,
			        xpathName, xpathValue, null, null);
		}

		if (entryNamesAndValues != null)
		{
			// Any URL other than a platform: URL or "current" leaves the list null and adds
			// nothing.
			if (entryNamesAndValues.size() > 0)
				nameValuePairs.addAll(entryNamesAndValues);
		}
	}

	@Override
	protected boolean getDefaultSorted()
	{
		return true;
	}

	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event)
	{
		// Entries are reloaded and the control refreshed only when the changed editor's node name
		// equals the master node name, and this happens before the superclass handles the event.
		String masterNodeName = getMasterNodeName();
		if (!StringUtilities.isEmpty(masterNodeName))
		{
			if (nodeEditorSettings.getNodeDeclaration().getName().equals(masterNodeName))
			{
				loadEntryNamesAndValues();
				refreshControlEntries();
			}
		}
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);
	}
}
