/*
 * Tests for DocumentProcessor.Target. The first test checks that startGroup, endGroup and a group
 * operation handed in directly are each appended to the target's group operation list, in the
 * order of the calls. The second checks which job IDs the four-argument constructor accepts, and
 * that the one-argument constructor leaves the job ID unset.
 */
package de.dorrevia.moms.documentprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.documentprocessor.DocumentProcessor.Target;
import de.dorrevia.moms.documentprocessor.operation.EndGroupOperation;
import de.dorrevia.moms.documentprocessor.operation.StartGroupOperation;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TargetTest
{
    @Test
    void groupsAreRecordedInCallOrder()
    {
        // The last argument is the job ID; 1295 sits one below 1296, which the range test shows is
        // rejected.
        Target target = new Target("PDF", new ByteArrayOutputStream(), true, 1295);
        EndGroupOperation end = new EndGroupOperation();

        // The list gets one entry per call, so after these four calls it holds four operations,
        // indexed 0 to 3.
        target.startGroup();
        target.startGroup();
        target.endGroup();
        // An operation handed in directly is stored as that very instance, which the assertSame on
        // index 3 relies on.
        target.processGroupOperation(end);

        assertEquals(4, target.getGroupOperations().size());
        assertInstanceOf(StartGroupOperation.class, target.getGroupOperations().get(1));
        assertInstanceOf(EndGroupOperation.class, target.getGroupOperations().get(2));
        assertSame(end, target.getGroupOperations().get(3));
    }

    @Test
    void jobIdMustBeInRange()
    {
        // A job ID of 0 is kept as given, while the one-argument constructor leaves it null.
        assertEquals(0, new Target("AFP", null, true, 0).getJobID());
        assertNull(new Target("AFP").getJobID());
        // Both -1 and 1296 make the constructor throw, so the accepted range runs from 0 to 1295.
        assertThrows(IllegalArgumentException.class, () -> new Target("AFP", null, true, -1));
        assertThrows(IllegalArgumentException.class, () -> new Target("AFP", null, true, 1296));
    }
}
