/*
 * Exposes the data of one part instance to scripts as dynamic properties, one per data node or
 * data definition name. Names and lookups combine two containers: when the part's parent element
 * is a PartRef, the parent data container is consulted first and the instance's own container
 * second. A lookup returns the first existing node of that name or, when only a definition exists,
 * an absent node created from that definition, so scripts can read defined but unset values.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class DataContainerScriptable extends AbstractScriptable {
    private AbstractPartInstance mPartInstance;

    public DataContainerScriptable(AbstractPartInstance abstractPartInstance) {
        mPartInstance = abstractPartInstance;
    }

    @Override
    public Properties getDynamicProperties() {
        return new Properties() {
            @Override
            public String[] getNames() {
                // A set drops duplicates, since one name may appear in both containers or as both
                // a node and a definition.
                Set<String> names = new HashSet<>();
                if (mPartInstance.getPart().getParent() instanceof PartRef) {
                    getNamesFromDataContainer(mPartInstance.getParentDataContainer(), names);
                }
                getNamesFromDataContainer(mPartInstance.getDataContainer(), names);
                return names.toArray(new String[names.size()]);
            }

            private void getNamesFromDataContainer(DataContainer dataContainer, Set<String> names) {
                for(DataNode node: dataContainer.getData()) {
                    names.add(node.getName());
                }
                for(AbstractDataNodeDef def: dataContainer.getHost().getDataDefinition()) {
                    names.add(def.getName());
                }
            }

            private de.dorrevia.mtext.tonic.data.script.DataNode getFromDataContainer(DataContainer dataContainer, String name) {
                List<DataNode> list = dataContainer.getChildrenByName(name);
                // Only the first node is returned when several children share the name.
                if (!list.isEmpty()) {
                    return list.get(0).getScriptable();
                }
                AbstractDataNodeDef childDef = dataContainer.getHost().getDataNodeChildDef(name);
                if (childDef != null) {
                    // No node exists yet but the host defines one, so an absent node is created on
                    // each call instead of returning null.
                    return DataNode.createAbsent(dataContainer, childDef).getScriptable();
                }
                return null;
            }


            @Override
            public Object get(Scriptable scriptable, String name) {
                de.dorrevia.mtext.tonic.data.script.DataNode result = null;
                if (mPartInstance.getPart().getParent() instanceof PartRef) {
                    result = getFromDataContainer(mPartInstance.getParentDataContainer(), name);
                }
                // Falls back to the instance's own container only when the parent container has
                // neither a node nor a definition for the name, so the parent's entry wins on a
                // name clash.
                if (result == null) {
                    result = getFromDataContainer(mPartInstance.getDataContainer(), name);
                }
                return result;
            }
        };
    }
}
