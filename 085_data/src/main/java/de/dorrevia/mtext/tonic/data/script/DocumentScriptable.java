/*
 * Gives expressions access to the root data container, with each top-level node as a named
 * property. The property object is built lazily once per scriptable. Both names and lookups handle
 * a null container by giving no names and null values.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The scriptable that makes the root of the data available in expressions.
 * 
 * 
 */
public class DocumentScriptable extends AbstractScriptable {
	
	private DataContainer mRootData;
	private Scriptable.Properties mDynamicProperties;
	
	public DocumentScriptable(DataContainer rootData) {
		mRootData = rootData;
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		if (mDynamicProperties == null) {
			mDynamicProperties = new Scriptable.Properties() {
				private String[] mNames;

				@Override
				public String[] getNames() {
					if (mNames != null) {
						return mNames;
					}
					// Absent and present children are merged in a set, so a name found in both
					// appears once.
					Set<String> names = new HashSet<>();
					if (mRootData != null) {
						for (de.dorrevia.mtext.tonic.data.DataNode node : mRootData.getAbsentChildren()) {
							names.add(node.getName());
						}
						for (de.dorrevia.mtext.tonic.data.DataNode node : mRootData.children()) {
							names.add(node.getName());
						}
					}
					mNames = names.toArray(new String[names.size()]);
					return mNames;
				}

				@Override
				public Object get(Scriptable scriptable, String name) {
					if (mRootData == null) {
						return null;
					}
					Collection<de.dorrevia.mtext.tonic.data.DataNode> list = mRootData.getChildrenByName(name);
					// An existing child wins over an absent placeholder; with several children of
					// one name, the collection's first is used.
					if (!list.isEmpty()) {
						return list.iterator().next().getScriptable();
					}
					AbstractDataNodeDef dataNodeChildDef = mRootData.getDataNodeChildDef(name);
					// A name without a child definition gives null rather than an absent node.
					de.dorrevia.mtext.tonic.data.DataNode absent = dataNodeChildDef == null ? null : mRootData
							.getAbsent(dataNodeChildDef);
					return absent != null ? absent.getScriptable() : null;
				}
			};
		}
		return mDynamicProperties;
	}

}
