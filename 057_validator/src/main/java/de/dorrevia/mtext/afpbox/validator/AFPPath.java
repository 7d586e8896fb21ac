/*
 * Identifies a node by the chain of steps from the DOM root down to it, so a validation message
 * can say where a finding sits. The static factory walks parent links upward and prepends one
 * element per node, giving a root-first list. Each element holds the node's position among its
 * parent's children, its structured-field type ID and, for object nodes, a name.
 */
package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AFPPath {
	
	/**
	 * One step of a path; equality and hash cover all three fields, and a null name equals only
	 * another null name.
	 */
	public static class AFPPathElement {
		
		private final int mIndex;
		private final int mTypeID;
		private final String mName;
		
		public AFPPathElement(int index, int sfTypeID, String name) {
			mIndex = index;
			mTypeID = sfTypeID;
			mName = name;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public int getTypeID() {
			return mTypeID;
		}
		
		public String getName() {
			return mName;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			AFPPathElement that = (AFPPathElement) o;
			
			if (mIndex != that.mIndex) return false;
			if (mTypeID != that.mTypeID) return false;
			return mName != null ? mName.equals(that.mName) : that.mName == null;
		}
		
		@Override
		public int hashCode() {
			int result = mIndex;
			result = 31 * result + mTypeID;
			result = 31 * result + (mName != null ? mName.hashCode() : 0);
			return result;
		}
	}
	
	
	
	public static AFPPath of(AFPNode node) {
		LinkedList<AFPPathElement> path = new LinkedList<>();
		
		while (node != null) {
			String name = null;
			
			if (node instanceof AFPObjectNode) {
				try {
					// A name lookup that throws is treated as no name, so building a path never
					// fails on it.
					name = ((AFPObjectNode) node).getName();
				} catch (Exception e) {
					// ignore
				}
			}
			
			int index = 0;
			// The root has no parent and gets index 0; List.indexOf gives -1 for a node missing
			// from its parent's child list.
			if (node.getParent() != null) {
				index = node.getParent().getChildren().indexOf(node);
			}
			
			path.addFirst(new AFPPathElement(index, node.getTypeID(), name));
			node = node.getParent();
		}
		
		return new AFPPath(path);
	}
	
	
	private final List<AFPPathElement> mPathElements;
	
	public AFPPath(List<AFPPathElement> pathElements) {
		mPathElements = Collections.unmodifiableList(new ArrayList<>(pathElements));
	}
	
	public List<AFPPathElement> getPathElements() {
		return mPathElements;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		AFPPath afpPath = (AFPPath) o;
		
		return mPathElements.equals(afpPath.mPathElements);
	}
	
	@Override
	public int hashCode() {
		return mPathElements.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		for (AFPPathElement element : mPathElements) {
			// The first element gets no separator or index, and a type ID of 0 there prints as
			// ROOT, so a root with one child at index 2 named A renders as ROOT | [2] followed by
			// the child's type text and 'A'.
			boolean first = builder.length() == 0;
			if (!first) {
				builder.append(" | ");
				builder.append("[").append(element.getIndex()).append("]");
			}
			
			if (first && element.getTypeID() == 0) {
				builder.append("ROOT");
			} else {
				builder.append(SFTypeIDs.toString(element.getTypeID()));
			}
			
			if (element.getName() != null) {
				builder.append("'").append(element.getName()).append("'");
			}
		}
		
		return builder.toString();
	}
	
}
