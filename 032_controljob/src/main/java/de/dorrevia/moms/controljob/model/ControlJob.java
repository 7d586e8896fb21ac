/*
 * Root of a control job: a list of targets and a list of pages, both created empty in the
 * constructor and returned live, so callers add to them directly.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ControlJob implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private List<Target> targets = null;
	private List<Page> pages = null;
	
	public ControlJob()
	{
		targets = new ArrayList<Target>();
		pages = new ArrayList<Page>();
	}
	
	public List<Target> getTargets()
	{
		return targets;
	}
	
	public List<Page> getPages()
	{
		return pages;
	}
	
	@Override
	public String toString()
	{
		return "ControlJob targets=" + targets.size() + " pages=" + pages.size();
	}
}
