/*
 * Removes the first line through the list's iterator and checks which line the iterator yields
 * next.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.api.DocumentLine;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class BaseAwareListTest
{
	@Test
	void iteratorRemoveKeepsTheFollowingLine()
	{
		BaseAwareList list = new BaseAwareList();
		list.add(new TextLineImpl("a", null));
		list.add(new TextLineImpl("b", null));
		list.add(new TextLineImpl("c", null));

		Iterator<DocumentLine> it = list.iterator();
		it.next();
		it.remove();

		// After a is removed, next must yield b rather than skip ahead to c.
		assertEquals("b", it.next().toString());
	}
}
