package de.dorrevia.mtext.workbench.searchtree.modeltree;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The roles of a document search tree folder are saved as one ";"-separated users attribute, the
 * form the server's document search tree reads.
 */
public class DocumentTreeNodeSaveTest {

    @Test
    public void rolesAreSavedSemicolonSeparated() throws Exception {
        DocumentTreeNode node = new DocumentTreeNode("admin; clerk");
        node.setUsers(Arrays.asList("manager", node.getUsers().get(0), node.getUsers().get(1)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ModelTreeLoader.saveModelTreeNode(node, out, Arrays.asList(NodeType.values()));

        String xml = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(xml.contains("<documentQuery"), xml);
        assertTrue(xml.contains("users=\"manager;admin;clerk\""), xml);
    }
}
