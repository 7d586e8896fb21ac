/*
 * Holds the splitter element's configuration as two lists of splitter extensions: the regular list
 * and a separate list used when documents are re-split. The constructor creates only the regular
 * list, so the re-split list stays null until its setter is called. The getters return the stored
 * lists themselves, so a caller that adds to them changes this object directly.
 */
package de.dorrevia.moms.configuration.model.splitter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object model of splitter element.
 */
public class Splitter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<SplitterExtension> splitterExtensions = null;

	// overwrite splitters which should be called for docs re-split
	private List<SplitterExtension> splitterExtensionsReSplit = null;

	public Splitter()
	{
		splitterExtensions = new ArrayList<>();
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public List<SplitterExtension> getSplitterExtensions()
	{
		return splitterExtensions;
	}

	public void setSplitterExtensions(List<SplitterExtension> splitterExtensions)
	{
		this.splitterExtensions = splitterExtensions;
	}

	public List<SplitterExtension> getSplitterExtensionsReSplit()
	{
		return splitterExtensionsReSplit;
	}

	public void setSplitterExtensionsReSplit(List<SplitterExtension> splitterExtensions)
	{
		splitterExtensionsReSplit = splitterExtensions;
	}

}
