package de.dorrevia.mtext.workbench.common.refactoring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.junit.jupiter.api.Test;

/**
 * The changes of a refactoring are walked depth-first in the order they were added
 * (TreeTraversal): flattened for the list of changes, and split into text edits run before and
 * resource changes run after the participants' changes.
 */
class ParticipantsUtilsTest {

    @Test
    void flattensNestedChangesInOrder() {
        Change a = new NullChange("a");
        Change b = new NullChange("b");
        Change c = new NullChange("c");
        CompositeChange root = new CompositeChange("root",
                new Change[] { a, new CompositeChange("inner", new Change[] { b }), c });

        List<Change> result = ParticipantsUtils.toChangeList(root);

        assertEquals(Arrays.asList(a, b, c), result);
    }

    @Test
    void splitsTextEditsFromResourceChangesWhileMovingThem() {
        Change edit1 = new DocumentChange("edit1", new Document("x"));
        Change move = new NullChange("move");
        Change edit2 = new DocumentChange("edit2", new Document("y"));
        CompositeChange inner = new CompositeChange("inner", new Change[] { move, edit2 });
        CompositeChange root = new CompositeChange("root", new Change[] { edit1, inner });

        ParticipantsUtils.PreAndPostChanges result = ParticipantsUtils.prepareChanges(root);

        // Each leaf is taken out of its parent while the walk goes on, and none is skipped.
        assertArrayEquals(new Change[] { edit1, edit2 }, result.preChange.getChildren());
        assertArrayEquals(new Change[] { move }, result.postChange.getChildren());
        assertArrayEquals(new Change[] { inner }, root.getChildren());
        assertEquals(0, inner.getChildren().length);
    }
}
