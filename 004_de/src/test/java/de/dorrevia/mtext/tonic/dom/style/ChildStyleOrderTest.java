package de.dorrevia.mtext.tonic.dom.style;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Moving a child element style changes the order in which child styles are tried.
 */
class ChildStyleOrderTest {

    @Test
    void movedChildStyleIsTriedInItsNewPlace() throws Exception {
        ParStyle parent = ParStyle.builder().setName("body").build();
        ParStyle first = ParStyle.builder().setParentElementStyle(parent).build();
        ParStyle second = ParStyle.builder().setParentElementStyle(parent).build();
        // The sorted list is built once before the move, as a lookup does.
        parent.childElementsStylesByPriority();

        parent.moveChildStyle(first, 1).execute(null);

        List<Style<?>> order = new ArrayList<>();
        parent.childElementsStylesByPriority().forEach(order::add);
        assertEquals(List.of(second, first), order);
    }
}
