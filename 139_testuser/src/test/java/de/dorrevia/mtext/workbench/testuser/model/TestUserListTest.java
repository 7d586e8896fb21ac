package de.dorrevia.mtext.workbench.testuser.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Test users: the list that the test users view edits and TestUserStorage keeps in
 * /Configuration/TestUsers.xml (JAXB, as the storage reads and writes it).
 */
class TestUserListTest
{
	@Test
	void theCurrentTestUserSurvivesRemovalsAndTheStoredFile() throws Exception
	{
		TestUserList list = new TestUserList();
		assertTrue(list.addItem("alice", "Alice", "g1", "prod"));
		assertTrue(list.addItem("bob", "Bob", "g2", "prod"));
		assertTrue(list.addItem("carol", "Carol", "g3", "prod"));
		// the same user of the same server is kept once; on another server it is another test user
		assertFalse(list.addItem("alice", "Alice", "g1", "prod"));
		assertTrue(list.addItem("alice", "Alice", "g1", "test"));

		list.setCurrentUser(list.get("prod", "g3"));
		assertTrue(list.removeItem("g1", "prod"));
		assertEquals("carol", list.getCurrentUser().getLoginId());

		StringWriter xml = new StringWriter();
		JAXBContext context = JAXBContext.newInstance(TestUserList.class);
		context.createMarshaller().marshal(list, xml);
		TestUserList stored = (TestUserList) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals(3, stored.getItems().size());
		assertEquals("carol", stored.getCurrentUser().getLoginId());
		assertEquals("Carol", stored.getCurrentUser().getPresentationName());

		// removing the current user moves on to the next one, the last one leaves none
		assertTrue(stored.removeItem("g3", "prod"));
		assertEquals("alice", stored.getCurrentUser().getLoginId());
		stored.removeItem("g1", "test");
		stored.removeItem("g2", "prod");
		assertNull(stored.getCurrentUser());
	}
}
