/*
 * Lets scripts read a data node's children as named properties. Names merge the existing children
 * with the definition's child definitions in a set, so duplicates collapse. A lookup returns the
 * first child with that name, or else an absent node built from the matching child definition
 * under the node's absent parent.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DataNodeProperties implements Scriptable.Properties {
	
	private final de.dorrevia.mtext.tonic.data.DataNode mNode;
	private String[] mNames;
	
	DataNodeProperties(de.dorrevia.mtext.tonic.data.DataNode dataNode) {
		mNode = dataNode;
	}
	
	@Override
	public String[] getNames() {
		if(mNames != null) {
			return mNames;
		}
		Set<String> names = new HashSet<>();
		for(int i = 0; i < mNode.getChildCount(); i++) {
			names.add(mNode.getChild(i).getName());
		}
		for(AbstractDataNodeDef childDef : mNode.getDefinition().getChildren()) {
			names.add(childDef.getName());
		}
		// Cached for the life of this instance; DataNode drops the instance in
		// resetDynamicProperties so that added children appear.
		mNames = names.toArray(new String[names.size()]);
		return mNames;
	}

	@Override
	public Object get(Scriptable scriptable, String name) {
		List<de.dorrevia.mtext.tonic.data.DataNode> list = mNode.getChildrenByName(name);
		if(!list.isEmpty()) {
			return list.get(0).getScriptable();
		}
		de.dorrevia.mtext.tonic.data.DataNode absentParent = mNode.getAbsentParent();
		AbstractDataNodeDef childDef = absentParent != null ? absentParent.getDefinition().getChild(name) : null;
		return childDef != null ? de.dorrevia.mtext.tonic.data.DataNode.createAbsent(mNode.getAbsentParent(), childDef).getScriptable() : null; 
	}
	
}
