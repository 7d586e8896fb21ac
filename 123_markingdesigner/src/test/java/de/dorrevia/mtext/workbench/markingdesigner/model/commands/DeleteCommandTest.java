/*
 * Each test gets a fresh editor, handler, stack owner and page from openPage, while the SWT
 * display is opened once for the class. Objects are added with CreateCommand. DeleteCommands are
 * then executed, undone and redone directly, grouped in a CompoundCommand, or run on the editor's
 * own command stack. Results are read from three places: the page's children, the owner's
 * wrappers, and the extension names listed by stackExtensions. The last two tests check when
 * changing the owner, or deleting a configuration in the tree, empties the undo history.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.mtext.workbench.markingdesigner.XvfbDisplay;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingConfigurationComposite;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.TextDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The designer's Delete, Undo and Redo of objects made as its palette makes them: an undone delete
 * brings the object back into the stack's configuration, which the save writes, and a redone one
 * takes it out again. The designer's units follow the SWT display's resolution, so the tests start
 * Xvfb.
 */
class DeleteCommandTest {

    /**
     * Static and shared by all tests; null if XvfbDisplay.open aborted the class.
     */
    private static Display swt;
    /**
     * openPage rebuilds this and the instance fields below before each test, so no state carries
     * over between tests.
     */
    private MarkingDesignerEditor editor;
    private Stack stack;
    private ExtensionOwner owner;
    private MomsConfigurationHandler handler;
    private DesignerObjectContainer page;

    @BeforeAll
    static void startDisplay() throws Exception {
        swt = XvfbDisplay.open();
    }

    @AfterAll
    static void disposeDisplay() {
        if (swt != null) {
            swt.dispose();
        }
    }

    /**
     * changeOwner runs before the page and any object exist, so everything the tests create is
     * made under the Letters owner.
     */
    @BeforeEach
    void openPage() {
        // the page rebuild needs the editor's viewer, which only an open editor has
        editor = new MarkingDesignerEditor() {
            @Override
            public void recreateModel() {
            }
        };
        handler = editor.getMomsConfigurationHandler();
        stack = new Stack();
        stack.setName("Letters");
        owner = new ExtensionOwner(handler, stack);
        handler.changeOwner(owner);
        page = new DesignerObjectContainer(editor, MomsConfigurationHandler.ORIENTATION_PORTRAIT);
        // A blank image of 600 by 800 pixels; the tests never look at its pixels.
        page.setImage(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB));
    }

    /**
     * Lists the stack's extension names in order. Each entry is cast to StackExtension, so an
     * extension reference in the list would throw ClassCastException.
     */
    private List<String> stackExtensions() {
        return stack.getStackExtensionsOrReferences().stream()
            .map(extension -> ((StackExtension) extension).getName())
            .collect(Collectors.toList());
    }

    @Test
    void undoneDeleteOfANewMarkingBringsBackItsMarkingAndConfiguration() {
        TextDesignerObject text = new TextDesignerObject(handler, null, MomsConfigurationHandler.ORIENTATION_PORTRAIT, 1.0);
        // Creating the text object yields one marking wrapper and a stack extension named
        // MarkingExtension1.
        new CreateCommand(page, text, new Rectangle(100, 100, 80, 20), handler).execute();
        // Kept so the check after undo can confirm by identity that the same format object
        // returns, not a new one.
        Object format = text.getMarkingFormatWrapper().getMarkingFormat();
        DeleteCommand delete = new DeleteCommand(page, text);

        delete.execute();
        // After the delete no extension is left in the stack.
        assertEquals(List.of(), stackExtensions());
        delete.undo();

        // Undo restores the extension under its old name and puts the same wrapper back under the
        // owner's current marking configuration.
        assertEquals(List.of("MarkingExtension1"), stackExtensions());
        assertSame(format, owner.getAllMarkingWrappers().get(0).getMarking().getMarkingFormats().get(0));
        assertSame(text.getMarkingWrapper(), owner.getAllMarkingWrappers().get(0));
        assertSame(text.getMarkingWrapper().getParent(), owner.getCurrentMarkingConfigurationWrapper());
        assertEquals(List.of(text), page.getChildren());
        // Redo removes the extension and the wrapper again.
        delete.redo();
        assertEquals(List.of(), stackExtensions());
        assertEquals(List.of(), owner.getAllMarkingWrappers());
    }

    @Test
    void undoneDeleteOfAMoveAreaAndItsTargetBringsBothBack() {
        MoveAreaDesignerObject move = new MoveAreaDesignerObject(handler, null, MomsConfigurationHandler.ORIENTATION_PORTRAIT, 1.0);
        // Creating a move area also gives it a target object; both are on the page afterward, as
        // the check after undo shows.
        new CreateCommand(page, move, new Rectangle(100, 100, 80, 60), handler).execute();
        // a marquee selects the target and its source
        CompoundCommand delete = new CompoundCommand();
        // The target's delete is added first, so it runs first on execute and is undone last.
        delete.add(new DeleteCommand(page, move.getTarget()));
        delete.add(new DeleteCommand(page, move));

        delete.execute();
        assertEquals(List.of(), owner.getAllModificationWrappers());
        delete.undo();

        // After undo the page holds the move area before its target again, in their order of
        // creation.
        assertEquals(List.of(move, move.getTarget()), page.getChildren());
        assertEquals(List.of(move.getModificationWrapper()), owner.getAllModificationWrappers());
        // The modification keeps its generated name Modification1 and is again shared by the
        // target.
        assertEquals("Modification1", move.getModificationWrapper().getName());
        assertSame(move.getModificationWrapper(), move.getTarget().getModificationWrapper());
        assertEquals(List.of("DocumentModifierExtension1"), stackExtensions());
    }

    @Test
    void deletedImageTakesItsOwnExtensionOutAndUndoPutsItBack() {
        ImageDesignerObject first = new ImageDesignerObject(handler, null, MomsConfigurationHandler.ORIENTATION_PORTRAIT, 1.0);
        // redo is used here in place of execute. Each image gets its own extension,
        // ImageExtension1 for the first and ImageExtension2 for the second.
        new CreateCommand(page, first, new Rectangle(10, 10, 50, 50), handler).redo();
        ImageDesignerObject second = new ImageDesignerObject(handler, null, MomsConfigurationHandler.ORIENTATION_PORTRAIT, 1.0);
        new CreateCommand(page, second, new Rectangle(100, 10, 50, 50), handler).redo();
        DeleteCommand delete = new DeleteCommand(page, first);

        delete.execute();
        // Only the first image's extension is removed; the second keeps its name.
        assertEquals(List.of("ImageExtension2"), stackExtensions());
        delete.undo();

        // Undo appends the first image after the second, both in the owner's wrappers and in the
        // extension list, rather than at its old place.
        assertEquals(List.of(second.getImageConfigurationWrapper(), first.getImageConfigurationWrapper()), owner.getAllImageWrappers());
        assertEquals(List.of("ImageExtension2", "ImageExtension1"), stackExtensions());
        assertTrue(page.getChildren().contains(first));
    }

    /**
     * Runs the delete through the editor's command stack, obtained by getAdapter, so canUndo is
     * true when the helper returns.
     */
    private CommandStack deleteAnImageOnTheEditorsCommandStack() {
        ImageDesignerObject image = new ImageDesignerObject(handler, null, MomsConfigurationHandler.ORIENTATION_PORTRAIT, 1.0);
        new CreateCommand(page, image, new Rectangle(10, 10, 50, 50), handler).redo();
        CommandStack commands = (CommandStack) editor.getAdapter(CommandStack.class);
        commands.execute(new DeleteCommand(page, image));
        return commands;
    }

    @Test
    void switchingTheStackClearsTheUndoHistoryAndKeepsTheEditorDirty() {
        CommandStack commands = deleteAnImageOnTheEditorsCommandStack();
        Stack reprints = new Stack();
        reprints.setName("Reprints");

        // Changing the owner to another stack empties the undo history, but the editor stays dirty
        // because the deletion is still unsaved.
        editor.changeExtensionOwner(new ExtensionOwner(handler, reprints));

        assertFalse(commands.canUndo());
        assertTrue(editor.isDirty());
        // The Letters stack keeps the deletion: its image extension stays removed after the
        // switch.
        assertEquals(List.of(), stackExtensions());
    }

    @Test
    void treeDeleteInTheCurrentStackClearsTheUndoHistoryAndOneInAnotherStackKeepsIt() {
        CommandStack commands = deleteAnImageOnTheEditorsCommandStack();
        Stack reprints = new Stack();
        reprints.setName("Reprints");
        // itemDeleted answers false for a configuration of another stack and true for one of the
        // current stack.
        MarkingConfigurationComposite.MarkingConfigurationChangeListener tree = editor.createMarkingConfigurationChangeListener();

        // A configuration of another stack returns false, and the delete can still be undone.
        assertFalse(tree.itemDeleted(new ExtensionOwner(handler, reprints).createMarkingConfigurationWrapper(null, false)));
        assertTrue(commands.canUndo());
        // A configuration of the current owner returns true, and afterward the history is empty.
        assertTrue(tree.itemDeleted(owner.createMarkingConfigurationWrapper(null, false)));

        assertFalse(commands.canUndo());
        assertTrue(editor.isDirty());
    }
}
