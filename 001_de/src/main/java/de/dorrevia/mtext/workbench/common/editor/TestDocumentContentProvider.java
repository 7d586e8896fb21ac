/*
 * Pairs a factory with the comma-separated list of file extensions it was declared for.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.ArrayList;
import java.util.List;

public class TestDocumentContentProvider
{
	private String mFileExtensions;
	private TestDocumentContentFactory mFactory;
	
	public TestDocumentContentProvider(String fileExtensions, TestDocumentContentFactory factory)
	{
		mFileExtensions = fileExtensions;
		mFactory = factory;
	}

	/**
	 * Builds a new list on each call by splitting on commas, trimming, dropping empty parts and
	 * lower-casing, so " XML, ,Txt" gives [xml, txt].
	 */
	public List<String> getFileExtensions()
	{
		List<String> result = new ArrayList<String>();
		for (String s : mFileExtensions.split(","))
		{
			s = s.trim();
			if (s.length() > 0)
			{
				result.add(s.toLowerCase());
			}
		}
		return result;
	}

	public TestDocumentContentFactory getFactory()
	{
		return mFactory;
	}
}
