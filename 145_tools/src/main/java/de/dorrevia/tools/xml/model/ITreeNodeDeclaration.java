/*
 * Links declarations into a parent/child tree, each entry wrapping the one node declaration it
 * stands for.
 */
package de.dorrevia.tools.xml.model;

import java.util.List;

/**
 * Objekt zur Repraesentation eines Baum Eintrags.
 */
public interface ITreeNodeDeclaration {

	public ITreeNodeDeclaration getParent();
	
	public List<ITreeNodeDeclaration> getChildren();
	
	public boolean hasChild();
	
	public void AddChild(ITreeNodeDeclaration aChild); 
	
	public INodeDeclaration getBaseNodeDeclaration();
}
