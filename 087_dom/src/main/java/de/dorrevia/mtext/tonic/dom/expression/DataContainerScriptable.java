/*
 * Exposes a part instance's data to scripts as dynamic properties. Names come from the data nodes
 * present in a container plus the node definitions of that container's host, so nodes that are
 * defined but not yet filled are listed too. When the instance's part sits directly under a part
 * reference, the parent data container is also consulted, and on lookup its entries take
 * precedence over the instance's own container.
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

    public Scriptable.Properties getDynamicProperties() {
        return new Scriptable.Properties() {

            @Override
            public String[] getNames() {
                Set<String> names = new HashSet<>();

                // Names from both containers go into one set, so a name present in both is
                // reported once.
                if (mPartInstance.getPart().getParent() instanceof PartRef) {
                    getNamesFromDataContainer(mPartInstance.getParentDataContainer(), names);
                }

                getNamesFromDataContainer(mPartInstance.getDataContainer(), names);
                return names.toArray(new String[names.size()]);
            }

            private void getNamesFromDataContainer(DataContainer dataContainer, Set<String> names) {
                for (DataNode node : dataContainer.getData()) {
                    names.add(node.getName());
                }
                for (AbstractDataNodeDef def : dataContainer.getHost().getDataDefinition()) {
                    names.add(def.getName());
                }
            }

            private de.dorrevia.mtext.tonic.data.script.DataNode getFromDataContainer(DataContainer dataContainer, String name) {
                // When several nodes share the name, the first one is used.
                List<DataNode> list = dataContainer.getChildrenByName(name);
                if (!list.isEmpty()) {
                    return list.get(0).getScriptable();
                }

                AbstractDataNodeDef childDef = dataContainer.getHost().getDataNodeChildDef(name);
                // A name that is defined but has no node gives the scriptable of a newly created
                // absent node. A name that is neither present nor defined gives null.
                return childDef != null ? DataNode.createAbsent(dataContainer, childDef).getScriptable() : null;
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                Object result = null;
                if (mPartInstance.getPart().getParent() instanceof PartRef) {
                    result = getFromDataContainer(mPartInstance.getParentDataContainer(), name);
                }

                // The instance's own container is used only when the parent container gave null,
                // that is, when it had neither a node nor a definition for the name.
                return result == null ? getFromDataContainer(mPartInstance.getDataContainer(), name) : result;
            }

        };
    }
}
