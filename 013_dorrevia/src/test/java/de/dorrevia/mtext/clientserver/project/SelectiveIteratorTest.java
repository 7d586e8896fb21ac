/*
 * Checks that calling hasNext() between next() and remove() does not change which element remove()
 * deletes: with a String filter over ["a", 1, "b"], "a" is the one that leaves the list.
 */
package de.dorrevia.mtext.clientserver.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectiveIteratorTest
{
	@Test
	void removeAfterHasNextRemovesTheReturnedElement()
	{
		List<Object> source = new ArrayList<>(List.of("a", 1, "b"));
		Iterator<?> it = new SelectiveIterator(source, String.class);

		it.next();
		it.hasNext();
		it.remove();

		assertEquals(List.of(1, "b"), source);
	}
}
