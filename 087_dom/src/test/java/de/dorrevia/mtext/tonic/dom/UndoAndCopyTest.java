/*
 * Tests undo, redo, undelete and cloning on model objects built in memory, each time comparing the
 * result with the state before the change. The operation tests call execute, then undo and in one
 * case redo, each with the element the operation works on. The other tests restore or copy a
 * single object and compare its properties. One more checks that appending a child index to the
 * empty tree position gives a one-level position.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An undone change, an undone deletion or a copy gives back what was there before.
 */
class UndoAndCopyTest {

    @Test
    void emptyPositionTakesAChild() {
        // Appending index 2 to EMPTY yields a path of length 1 whose only entry is 2.
        TreePosition position = new TreePosition(TreePosition.EMPTY, 2);

        assertEquals(1, position.length());
        assertEquals(2, position.getPosition(0));
    }

    @Test
    void undeletedNoteRefStillProducesHyperlink() {
        NoteRef noteRef = NoteRef.builder(null).setId("note1").setProduceHyperlink(true).build();

        // createUndelete() keeps what is needed to rebuild the note ref; create(null) builds a new
        // instance that must carry both the id and the hyperlink flag.
        NoteRef restored = noteRef.createUndelete().create(null);

        assertEquals("note1", restored.getId());
        assertTrue(restored.isProduceHyperlink());
    }

    @Test
    void copiedOutputSettingsKeepUserData() {
        UserData userData = new UserData("channel", Script.fromString("'mail'"));
        OutputSettings settings = OutputSettings.builder(null).addUserData(userData).build();

        // The copy is compared by list equality, so it must hold an equal UserData entry.
        OutputSettings copy = settings.cloneOutputSettings(null);

        assertEquals(List.of(userData), copy.getUserData());
    }

    @Test
    void undoOfParamChangeBringsBackIndexedParams() throws Exception {
        Par par = Par.builder(null).build();
        // The plain address param sits between address[0] and address[1], so the change targets a
        // name that the two indexed params also begin with.
        ParPartRef partRef = ParPartRef.builder(par)
                .addParam(Param.newParam("address[0]", "'Main Street'"))
                .addParam(Param.newParam("address", "'Old'"))
                .addParam(Param.newParam("address[1]", "'Harbour Road'"))
                .build();
        ParamExpressionChangeOperation operation = new ParamExpressionChangeOperation(partRef, "address", "'New'", "'Old'");

        operation.execute(par);
        operation.undo(par);

        List<String> params = new ArrayList<>();
        for (Param param : partRef.getParams()) {
            params.add(param.getName() + "=" + param.getValueExpression());
        }
        // After undo all three params are back in their first order, with 'Old' on address and the
        // indexed ones neither removed nor moved.
        assertEquals(List.of("address[0]='Main Street'", "address='Old'", "address[1]='Harbour Road'"), params);
    }

    @Test
    void redoOfRemovedTopLevelDefinitionOnlyRemovesIt() throws Exception {
        DataNodeDef customer = new DataNodeDef.Builder().setName("customer").build();
        DataNodeDef order = new DataNodeDef.Builder().setName("order").build();
        Root root = Root.builder().build();
        RootPart rootPart = RootPart.builder(root).addDataDefinition(customer).addDataDefinition(order).build();
        Operation removal = rootPart.removeDataDefinition("", order);

        removal.execute(root);
        removal.undo(root);
        // Redo after undo must take out order again and leave customer where it is, so the list
        // ends with exactly one entry.
        removal.redo(root);

        List<String> names = new ArrayList<>();
        for (AbstractDataNodeDef def : rootPart.getSerializedDataDefinition()) {
            // Null entries are kept as null, so any hole left in the list shows up in the
            // comparison.
            names.add(def == null ? null : def.getName());
        }
        assertEquals(List.of("customer"), names);
    }

    @Test
    void translationIsOutdatedWhenTheOriginalChangesAgainAfterUndo() {
        Translation translation = Translation.builder(null).build();
        // Original and translation are notified with false, then translation and original again
        // with true, in reverse order.
        translation.notifyOriginalChanged(false);
        translation.notifyTranslationChanged(false);
        translation.notifyTranslationChanged(true);
        translation.notifyOriginalChanged(true);

        // A new change of the original after that sequence must mark the translation outdated,
        // Boolean.TRUE rather than null or false.
        translation.notifyOriginalChanged(false);

        assertEquals(Boolean.TRUE, translation.getOutdated());
    }
}
