/*
 * Checks that Targets.Builder.getTarget finds a target by its medium, its instance id and a list
 * of dom.oms Replace rules with the same from and to as the target's own Replace.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.mtext.tonic.dom.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceType;
import java.util.List;
import org.junit.jupiter.api.Test;

class TargetsTest {

    /** A target built from a replace rule is found again by the same rule. */
    @Test
    void findsTheTargetWithTheSameReplacements() {
        Target target = new Target.Builder().setMedium("pdf").setInstanceId("id:a")
                .addReplace(new Replace("x", "y", ReplaceType.INSERT, ReplaceScope.ALL, false)).build();
        Targets.Builder targets = new Targets.Builder().addTarget(target);

        // The lookup passes a Replace of another class with only from and to set, so the match
        // compares values, not the object that was added.
        assertSame(target, targets.getTarget("pdf", "id:a", null,
                List.of(de.dorrevia.mtext.tonic.dom.oms.Replace.builder().setFrom("x").setTo("y").build())));
    }
}
