package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;

import org.junit.jupiter.api.Test;

/**
 * A single object is built for a list node that no data instance hosts, as the script
 * proposals do for a list variable of a script scope.
 */
class DataNodeObjectFactoryTest {

	@Test
	void listNodeWithoutInstance() {
		DataNodeDef def = DataNodeDef.builder().setName("items").setMultiple(true).build();
		DataNode node = DataNode.builder(null).setDefinition(def).build();
		AbstractDataNodeObject object = DataNodeObjectFactory.createDataNodeObject(node);
		assertEquals("[0]", object.getDisplayName());
		assertSame(node, object.getParent().getDataNode());
	}
}
