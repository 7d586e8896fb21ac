/*
 * Captures calls made on the editor input as small command objects and replays them against an
 * Editor on demand. Each public record method calls enterMethod first and then hands add a new
 * static nested Record subclass whose fields hold the call's arguments. A record's execute fetches
 * editor.getEditorInput() at replay time and calls the method of the same name with the stored
 * values. One recorded sequence can therefore run on whichever input the given editor holds at
 * that moment. The two action records differ: they call Editor.performAction or performActionAsync
 * directly and pass their parameter through cloneParameter when built.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.VariableName;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Records all calls done for an IEditorInput and
 * can execute the calls when the recording is finished.
 */
public class Recorder extends AbstractRecorder implements IEditorInputRecorder
{
    /**
     * Command for pageUp: count and extend are fixed when the call is recorded and sent back
     * unchanged on replay. As a static nested class, the record holds no hidden reference to the
     * Recorder that made it, so serializing it writes only its own fields.
     */
    static class RecordPageUp extends AbstractRecorder.Record implements Serializable {
        /**
         * A fixed serialVersionUID keeps the stream identity of the class stable. Without it, Java
         * computes one from the class structure, so recompiling with altered members could make
         * previously serialized records unreadable with InvalidClassException.
         */
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        /**
         * Leaves count at 0 and extend false, so executing a record built this way sends pageUp(0,
         * false).
         */
        RecordPageUp() { }
        RecordPageUp(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        /**
         * The editor input is fetched inside execute rather than captured at recording time, so
         * replay targets the input the editor holds when the record runs.
         */
        public void execute(Editor editor) {
            editor.getEditorInput().pageUp(count, extend);
        }
    }

    /**
     * Example: recordPageUp(2, true) stores count 2 and extend true, and a later execute calls
     * pageUp(2, true). enterMethod runs before add here, the same order used by every record
     * method in this class.
     */
    public void recordPageUp(int count, boolean extend) {
        enterMethod();
        add(new RecordPageUp(count, extend));
    }

    /**
     * Replays moveUp with the stored count and extend flag. The values are taken as they were and
     * are not checked or clamped here.
     */
    static class RecordMoveUp extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordMoveUp() { }
        RecordMoveUp(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveUp(count, extend);
        }
    }

    /**
     * Both arguments are primitives, so the record holds its own copies and nothing the caller
     * does afterwards can change what is replayed.
     */
    public void recordMoveUp(int count, boolean extend) {
        enterMethod();
        add(new RecordMoveUp(count, extend));
    }

    /**
     * Mouse records keep x, y and state as plain ints. Replay passes the same coordinates without
     * any translation, so the editor interprets them against whatever it displays when the record
     * executes.
     */
    static class RecordMouseUp extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private int state;
        RecordMouseUp() { }
        RecordMouseUp(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().mouseUp(x, y, state);
        }
    }

    /**
     * Example: recordMouseUp(120, 45, 0) creates a record with x 120, y 45 and state 0, and
     * execute later calls mouseUp(120, 45, 0).
     */
    public void recordMouseUp(int x, int y, int state) {
        enterMethod();
        add(new RecordMouseUp(x, y, state));
    }

    /**
     * Has no fields, so the only constructor is the default one Java supplies and every instance
     * replays identically as one redo call.
     */
    static class RecordRedo extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().redo();
        }
    }

    /**
     * The record carries no state, so what the replayed redo restores depends on the editor's
     * history at replay time, which can differ from what was redone while recording.
     */
    public void recordRedo() {
        enterMethod();
        add(new RecordRedo());
    }

    /**
     * Like RecordRedo, it is stateless; the outcome of the replayed undo depends entirely on the
     * undo history present when execute runs.
     */
    static class RecordUndo extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().undo();
        }
    }

    public void recordUndo() {
        enterMethod();
        add(new RecordUndo());
    }

    /**
     * Replays plain text input. Keeping the String reference as given is enough, because Java
     * strings cannot change after creation.
     */
    static class RecordInput extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private String text;
        RecordInput() { }
        RecordInput(String text) {
            this.text = text;
        }
        public void execute(Editor editor) {
            // An OperationAbortedException from input is caught and dropped, so an aborted insert
            // ends this step quietly instead of leaving execute. Other exceptions still propagate
            // to the caller.
            try {
                editor.getEditorInput().input(text);
            } catch (OperationAbortedException e) { }
        }
    }

    /**
     * A null text is stored as is. It reaches input only when the record executes, not at
     * recording time.
     */
    public void recordInput(String text) {
        enterMethod();
        add(new RecordInput(text));
    }

    /**
     * Record for the char-plus-modifiers overload of recordInput. It needs a class of its own
     * because RecordInput already holds the String form and the two carry different fields.
     */
    static class RecordInput1 extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private char character;
        private int modifiers;
        RecordInput1() { }
        RecordInput1(char character, int modifiers) {
            this.character = character;
            this.modifiers = modifiers;
        }
        /**
         * Unlike the String overload, this call sits in no catch block for
         * OperationAbortedException.
         */
        public void execute(Editor editor) {
            editor.getEditorInput().input(character, modifiers);
        }
    }

    /**
     * Example: recordInput('a', 0) stores character 'a' and modifiers 0, which execute hands back
     * as input('a', 0).
     */
    public void recordInput(char character, int modifiers) {
        enterMethod();
        add(new RecordInput1(character, modifiers));
    }

    /**
     * Replays scroll with the stored amount. Its sign and unit pass through untouched.
     */
    static class RecordScroll extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int amount;
        RecordScroll() { }
        RecordScroll(int amount) {
            this.amount = amount;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().scroll(amount);
        }
    }

    public void recordScroll(int amount) {
        enterMethod();
        add(new RecordScroll(amount));
    }

    /**
     * Keeps index, name and the property map. The constructor stores the ImagePropertyMap
     * reference without copying it, so changes made to that same object before replay show up in
     * the replayed modifyImage call.
     */
    static class RecordModifyImage extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int index;
        private String name;
        /**
         * When the record is serialized, the object referenced here must itself be serializable,
         * or writing fails with NotSerializableException; the same applies to every object-typed
         * field in these records.
         */
        private ImagePropertyMap properties;
        RecordModifyImage() { }
        RecordModifyImage(int index, String name, ImagePropertyMap properties) {
            this.index = index;
            this.name = name;
            this.properties = properties;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().modifyImage(index, name, properties);
        }
    }

    /**
     * The index is recorded as a number, so on replay it addresses whatever image sits at that
     * index in the input then current.
     */
    public void recordModifyImage(int index, String name, ImagePropertyMap properties) {
        enterMethod();
        add(new RecordModifyImage(index, name, properties));
    }

    /**
     * Page break inserted at the stored position. As with text input, an OperationAbortedException
     * is caught inside execute and does not reach the caller.
     */
    static class RecordInsertPageBreak extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int position;
        RecordInsertPageBreak() { }
        RecordInsertPageBreak(int position) {
            this.position = position;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().insertPageBreak(position);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInsertPageBreak(int position) {
        enterMethod();
        add(new RecordInsertPageBreak(position));
    }

    static class RecordInsertLineBreak extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int position;
        RecordInsertLineBreak() { }
        RecordInsertLineBreak(int position) {
            this.position = position;
        }
        /**
         * Line breaks, unlike page breaks, are replayed without a catch block, so any exception
         * thrown by insertLineBreak leaves execute.
         */
        public void execute(Editor editor) {
            editor.getEditorInput().insertLineBreak(position);
        }
    }

    public void recordInsertLineBreak(int position) {
        enterMethod();
        add(new RecordInsertLineBreak(position));
    }

    /**
     * Stores the VariableName reference as given, so replay inserts that same object.
     */
    static class RecordInsertVariable extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private VariableName variable;
        RecordInsertVariable() { }
        RecordInsertVariable(VariableName variable) {
            this.variable = variable;
        }
        public void execute(Editor editor) {
            try {
                // An abort while inserting the variable is dropped here, so the replay goes on as
                // if this step had finished.
                editor.getEditorInput().insertVariable(variable);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInsertVariable(VariableName variable) {
        enterMethod();
        add(new RecordInsertVariable(variable));
    }

    /**
     * replaceVariable is replayed with the recorded index, so it acts on whatever variable
     * occupies that index in the input current at replay time.
     */
    static class RecordReplaceVariable extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int index;
        private VariableName variable;
        RecordReplaceVariable() { }
        RecordReplaceVariable(int index, VariableName variable) {
            this.index = index;
            this.variable = variable;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().replaceVariable(index, variable);
        }
    }

    public void recordReplaceVariable(int index, VariableName variable) {
        enterMethod();
        add(new RecordReplaceVariable(index, variable));
    }

    /**
     * Image inserted by file name string. This contrasts with RecordInsertImageFile, which holds a
     * File and has to handle IOException.
     */
    static class RecordInsertImage extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fileName;
        private boolean scaled;
        RecordInsertImage() { }
        RecordInsertImage(String fileName, boolean scaled) {
            this.fileName = fileName;
            this.scaled = scaled;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().insertImage(fileName, scaled);
        }
    }

    public void recordInsertImage(String fileName, boolean scaled) {
        enterMethod();
        add(new RecordInsertImage(fileName, scaled));
    }

    /**
     * Replays skipModels with the stored from and to values. No ordering between them is checked
     * here, so from greater than to reaches skipModels as recorded.
     */
    static class RecordSkipModels extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int from;
        private int to;
        RecordSkipModels() { }
        RecordSkipModels(int from, int to) {
            this.from = from;
            this.to = to;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().skipModels(from, to);
        }
    }

    public void recordSkipModels(int from, int to) {
        enterMethod();
        add(new RecordSkipModels(from, to));
    }

    /**
     * Horizontal caret step. The count is replayed as one call rather than as repeated single
     * moves.
     */
    static class RecordMoveRight extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordMoveRight() { }
        RecordMoveRight(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveRight(count, extend);
        }
    }

    /**
     * Example: recordMoveRight(5, false) stores count 5 and extend false, and execute calls
     * moveRight(5, false).
     */
    public void recordMoveRight(int count, boolean extend) {
        enterMethod();
        add(new RecordMoveRight(count, extend));
    }

    /**
     * direction is an int passed straight to skipToNextCell. This class gives its values no
     * meaning and does not validate them.
     */
    static class RecordSkipToNextCell extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int direction;
        RecordSkipToNextCell() { }
        RecordSkipToNextCell(int direction) {
            this.direction = direction;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().skipToNextCell(direction);
        }
    }

    public void recordSkipToNextCell(int direction) {
        enterMethod();
        add(new RecordSkipToNextCell(direction));
    }

    /**
     * Takes only the extend flag. The target line end is worked out by moveLineEnd when the record
     * executes, not when it was recorded.
     */
    static class RecordMoveLineEnd extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordMoveLineEnd() { }
        RecordMoveLineEnd(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveLineEnd(extend);
        }
    }

    /**
     * Shares the shape of the other single-flag navigation records. Only the editor-input method
     * that execute calls differs.
     */
    public void recordMoveLineEnd(boolean extend) {
        enterMethod();
        add(new RecordMoveLineEnd(extend));
    }

    /**
     * Mirror of RecordMoveRight. The count and extend values are replayed exactly as captured.
     */
    static class RecordMoveLeft extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordMoveLeft() { }
        RecordMoveLeft(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveLeft(count, extend);
        }
    }

    /**
     * Example: recordMoveLeft(3, true) produces moveLeft(3, true) on replay.
     */
    public void recordMoveLeft(int count, boolean extend) {
        enterMethod();
        add(new RecordMoveLeft(count, extend));
    }

    /**
     * Carries no count, only the extend flag, so each record replays a single skipLeft.
     */
    static class RecordSkipLeft extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordSkipLeft() { }
        RecordSkipLeft(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().skipLeft(extend);
        }
    }

    public void recordSkipLeft(boolean extend) {
        enterMethod();
        add(new RecordSkipLeft(extend));
    }

    /**
     * Counterpart to RecordMoveLineEnd. The line start is resolved by moveLineStart at replay
     * time.
     */
    static class RecordMoveLineStart extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordMoveLineStart() { }
        RecordMoveLineStart(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveLineStart(extend);
        }
    }

    public void recordMoveLineStart(boolean extend) {
        enterMethod();
        add(new RecordMoveLineStart(extend));
    }

    /**
     * Document end navigation. Only extend is stored, so the destination depends on the document
     * length at replay time.
     */
    static class RecordMoveDocumentEnd extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordMoveDocumentEnd() { }
        RecordMoveDocumentEnd(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveDocumentEnd(extend);
        }
    }

    public void recordMoveDocumentEnd(boolean extend) {
        enterMethod();
        add(new RecordMoveDocumentEnd(extend));
    }

    /**
     * Word-wise movement to the left. A recorded count of 0 is still replayed as wordLeft(0,
     * extend).
     */
    static class RecordWordLeft extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordWordLeft() { }
        RecordWordLeft(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().wordLeft(count, extend);
        }
    }

    public void recordWordLeft(int count, boolean extend) {
        enterMethod();
        add(new RecordWordLeft(count, extend));
    }

    /**
     * Word-wise movement to the right, replayed with the stored count and extend values.
     */
    static class RecordWordRight extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordWordRight() { }
        RecordWordRight(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().wordRight(count, extend);
        }
    }

    public void recordWordRight(int count, boolean extend) {
        enterMethod();
        add(new RecordWordRight(count, extend));
    }

    /**
     * Vertical move down with a count, symmetric to RecordMoveUp.
     */
    static class RecordMoveDown extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordMoveDown() { }
        RecordMoveDown(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveDown(count, extend);
        }
    }

    public void recordMoveDown(int count, boolean extend) {
        enterMethod();
        add(new RecordMoveDown(count, extend));
    }

    /**
     * Paging down, symmetric to RecordPageUp. The count and extend values pass through unchanged.
     */
    static class RecordPageDown extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        private boolean extend;
        RecordPageDown() { }
        RecordPageDown(int count, boolean extend) {
            this.count = count;
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().pageDown(count, extend);
        }
    }

    public void recordPageDown(int count, boolean extend) {
        enterMethod();
        add(new RecordPageDown(count, extend));
    }

    /**
     * Stateless record. Each execute performs one increaseIndents on the current input.
     */
    static class RecordIncreaseIndents extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().increaseIndents();
        }
    }

    public void recordIncreaseIndents() {
        enterMethod();
        add(new RecordIncreaseIndents());
    }

    /**
     * Stateless counterpart to RecordIncreaseIndents.
     */
    static class RecordDecreaseIndents extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().decreaseIndents();
        }
    }

    public void recordDecreaseIndents() {
        enterMethod();
        add(new RecordDecreaseIndents());
    }

    /**
     * Holds a File object instead of a name. The reference is stored as given, and the file is
     * read only when execute runs, not at recording time.
     */
    static class RecordInsertImageFile extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private File file;
        private boolean scaled;
        RecordInsertImageFile() { }
        RecordInsertImageFile(File file, boolean scaled) {
            this.file = file;
            this.scaled = scaled;
        }
        public void execute(Editor editor) {
            try {
                // An IOException thrown during replay is passed on wrapped in an unchecked exception.
                editor.getEditorInput().insertImageFile(file, scaled);
            } catch (IOException e) {
                // The IOException is kept as the cause of the RuntimeException, so callers of
                // execute can still reach it through getCause.
                throw new RuntimeException(e);
            }
        }
    }

    public void recordInsertImageFile(File file, boolean scaled) {
        enterMethod();
        add(new RecordInsertImageFile(file, scaled));
    }

    /**
     * Toggles the stored bullet type. It has a separate class from RecordSetBullet because execute
     * calls toggleBullet rather than setBullet.
     */
    static class RecordToggleBullet extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private BulletType bulletType;
        RecordToggleBullet() { }
        RecordToggleBullet(BulletType bulletType) {
            this.bulletType = bulletType;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().toggleBullet(bulletType);
        }
    }

    public void recordToggleBullet(BulletType bulletType) {
        enterMethod();
        add(new RecordToggleBullet(bulletType));
    }

    /**
     * Each reported mouse motion becomes its own record, so a drag yields one record per mouseMove
     * call, each with its own x, y and state.
     */
    static class RecordMouseMove extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private int state;
        RecordMouseMove() { }
        RecordMouseMove(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().mouseMove(x, y, state);
        }
    }

    /**
     * The coordinates are captured exactly as received, with no merging of consecutive moves.
     */
    public void recordMouseMove(int x, int y, int state) {
        enterMethod();
        add(new RecordMouseMove(x, y, state));
    }

    /**
     * No fields. An abort raised by deleteWordLeft is caught and ignored inside execute.
     */
    static class RecordDeleteWordLeft extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().deleteWordLeft();
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordDeleteWordLeft() {
        enterMethod();
        add(new RecordDeleteWordLeft());
    }

    /**
     * Replaying this record starts a new undo level at the same point in the sequence where it was
     * recorded. It therefore affects how later undo records group edits.
     */
    static class RecordNewUndoLevel extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().newUndoLevel();
        }
    }

    public void recordNewUndoLevel() {
        enterMethod();
        add(new RecordNewUndoLevel());
    }

    /**
     * Stateless. Which paragraph is selected depends on the editor's position when the record
     * executes.
     */
    static class RecordSelectParagraph extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().selectParagraph();
        }
    }

    public void recordSelectParagraph() {
        enterMethod();
        add(new RecordSelectParagraph());
    }

    /**
     * Stateless. Which word is selected is decided by selectWord at replay time.
     */
    static class RecordSelectWord extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().selectWord();
        }
    }

    public void recordSelectWord() {
        enterMethod();
        add(new RecordSelectWord());
    }

    /**
     * Applies the stored bullet type through setBullet. Compare RecordToggleBullet, which calls
     * toggleBullet.
     */
    static class RecordSetBullet extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private BulletType bulletType;
        RecordSetBullet() { }
        RecordSetBullet(BulletType bulletType) {
            this.bulletType = bulletType;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().setBullet(bulletType);
        }
    }

    public void recordSetBullet(BulletType bulletType) {
        enterMethod();
        add(new RecordSetBullet(bulletType));
    }

    /**
     * Deletes count units to the right. An OperationAbortedException is caught and dropped during
     * execute.
     */
    static class RecordDeleteRight extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        RecordDeleteRight() { }
        RecordDeleteRight(int count) {
            this.count = count;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().deleteRight(count);
            } catch (OperationAbortedException e) { }
        }
    }

    /**
     * Example: recordDeleteRight(4) stores count 4, and execute calls deleteRight(4).
     */
    public void recordDeleteRight(int count) {
        enterMethod();
        add(new RecordDeleteRight(count));
    }

    /**
     * Raw List kept by reference, with no element type checked here. Serializing the record
     * requires the list and all its elements to be serializable.
     */
    static class RecordInsertModels extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private List models;
        RecordInsertModels() { }
        RecordInsertModels(List models) {
            this.models = models;
        }
        public void execute(Editor editor) {
            try {
                // An abort while inserting the models is dropped, so execute returns normally in
                // that case.
                editor.getEditorInput().insertModels(models);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInsertModels(List models) {
        enterMethod();
        add(new RecordInsertModels(models));
    }

    /**
     * Deletes count units to the left. Like RecordDeleteRight, it catches
     * OperationAbortedException inside execute.
     */
    static class RecordDeleteLeft extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int count;
        RecordDeleteLeft() { }
        RecordDeleteLeft(int count) {
            this.count = count;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().deleteLeft(count);
            } catch (OperationAbortedException e) { }
        }
    }

    /**
     * Example: recordDeleteLeft(3) stores count 3, and execute later calls deleteLeft(3).
     */
    public void recordDeleteLeft(int count) {
        enterMethod();
        add(new RecordDeleteLeft(count));
    }

    /**
     * No fields. An abort thrown by deleteWordRight does not leave execute.
     */
    static class RecordDeleteWordRight extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().deleteWordRight();
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordDeleteWordRight() {
        enterMethod();
        add(new RecordDeleteWordRight());
    }

    /**
     * Scrolls by the stored page count. It is kept apart from RecordScroll, whose amount is sent
     * to scroll instead of scrollPage.
     */
    static class RecordScrollPage extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int pages;
        RecordScrollPage() { }
        RecordScrollPage(int pages) {
            this.pages = pages;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().scrollPage(pages);
        }
    }

    public void recordScrollPage(int pages) {
        enterMethod();
        add(new RecordScrollPage(pages));
    }

    /**
     * Stateless. The row removed is the one deleteTableRow chooses at replay time.
     */
    static class RecordDeleteTableRow extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().deleteTableRow();
        }
    }

    public void recordDeleteTableRow() {
        enterMethod();
        add(new RecordDeleteTableRow());
    }

    /**
     * Mouse leaving the editor area, recorded with the same three ints as the other mouse events.
     */
    static class RecordMouseLeave extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private int state;
        RecordMouseLeave() { }
        RecordMouseLeave(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().mouseLeave(x, y, state);
        }
    }

    public void recordMouseLeave(int x, int y, int state) {
        enterMethod();
        add(new RecordMouseLeave(x, y, state));
    }
    /**
     * Stores first and last as given. No check that first is not greater than last is made here.
     */
    static class RecordRemoveBullet extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int first;
        private int last;
        RecordRemoveBullet() { }
        RecordRemoveBullet(int first, int last) {
            this.first = first;
            this.last = last;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().removeBullet(first, last);
        }
    }

    public void recordRemoveBullet(int first, int last) {
        enterMethod();
        add(new RecordRemoveBullet(first, last));
    }

    /**
     * The before flag is replayed as is, and it is the only input insertTableRow receives from the
     * record.
     */
    static class RecordInsertTableRow extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean before;
        RecordInsertTableRow() { }
        RecordInsertTableRow(boolean before) {
            this.before = before;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().insertTableRow(before);
        }
    }

    public void recordInsertTableRow(boolean before) {
        enterMethod();
        add(new RecordInsertTableRow(before));
    }

    /**
     * Table dimensions are held as a Point reference stored without copying, so the replay uses
     * whatever values that object holds at execute time.
     */
    static class RecordInsertTable extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private Point size;
        RecordInsertTable() { }
        RecordInsertTable(Point size) {
            this.size = size;
        }
        public void execute(Editor editor) {
            try {
                // An abort while inserting the table is caught, so a cancelled insertion ends this
                // step without an exception.
                editor.getEditorInput().insertTable(size);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInsertTable(Point size) {
        enterMethod();
        add(new RecordInsertTable(size));
    }

    /**
     * Press of a mouse button, replayed with the captured x, y and state.
     */
    static class RecordMouseDown extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private int state;
        RecordMouseDown() { }
        RecordMouseDown(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().mouseDown(x, y, state);
        }
    }

    public void recordMouseDown(int x, int y, int state) {
        enterMethod();
        add(new RecordMouseDown(x, y, state));
    }

    /**
     * Mouse entering the editor area, replayed with the captured x, y and state.
     */
    static class RecordMouseEnter extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private int state;
        RecordMouseEnter() { }
        RecordMouseEnter(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().mouseEnter(x, y, state);
        }
    }

    public void recordMouseEnter(int x, int y, int state) {
        enterMethod();
        add(new RecordMouseEnter(x, y, state));
    }
    /**
     * Stateless. Unlike RecordDecreaseBulletLevel, this execute catches OperationAbortedException.
     */
    static class RecordIncreaseBulletLevel extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().increaseBulletLevel();
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordIncreaseBulletLevel() {
        enterMethod();
        add(new RecordIncreaseBulletLevel());
    }

    /**
     * Stores three independent flags and replays them in the same order to checkDeleteSelection.
     * An abort from that call is caught inside execute.
     */
    static class RecordCheckDeleteSelection extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean forward;
        private boolean backward;
        private boolean confirm;
        RecordCheckDeleteSelection() { }
        RecordCheckDeleteSelection(boolean forward, boolean backward, boolean confirm) {
            this.forward = forward;
            this.backward = backward;
            this.confirm = confirm;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().checkDeleteSelection(forward, backward, confirm);
            } catch (OperationAbortedException e) { }
        }
    }

    /**
     * Example: recordCheckDeleteSelection(true, false, true) stores forward true, backward false
     * and confirm true for checkDeleteSelection(true, false, true).
     */
    public void recordCheckDeleteSelection(boolean forward, boolean backward, boolean confirm) {
        enterMethod();
        add(new RecordCheckDeleteSelection(forward, backward, confirm));
    }

    /**
     * Stateless. The column removed is decided by deleteTableColumn at replay time.
     */
    static class RecordDeleteTableColumn extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().deleteTableColumn();
        }
    }

    public void recordDeleteTableColumn() {
        enterMethod();
        add(new RecordDeleteTableColumn());
    }

    /**
     * Column counterpart to RecordInsertTableRow, carrying the before flag unchanged.
     */
    static class RecordInsertTableColumn extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean before;
        RecordInsertTableColumn() { }
        RecordInsertTableColumn(boolean before) {
            this.before = before;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().insertTableColumn(before);
        }
    }

    public void recordInsertTableColumn(boolean before) {
        enterMethod();
        add(new RecordInsertTableColumn(before));
    }

    /**
     * Only the forward flag is stored. The editable position is located by moveToEditablePosition
     * when the record executes.
     */
    static class RecordMoveToEditablePosition extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean forward;
        RecordMoveToEditablePosition() { }
        RecordMoveToEditablePosition(boolean forward) {
            this.forward = forward;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveToEditablePosition(forward);
        }
    }

    public void recordMoveToEditablePosition(boolean forward) {
        enterMethod();
        add(new RecordMoveToEditablePosition(forward));
    }
    /**
     * Stateless. No catch block surrounds decreaseBulletLevel, so any exception it throws leaves
     * execute.
     */
    static class RecordDecreaseBulletLevel extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        public void execute(Editor editor) {
            editor.getEditorInput().decreaseBulletLevel();
        }
    }

    public void recordDecreaseBulletLevel() {
        enterMethod();
        add(new RecordDecreaseBulletLevel());
    }

    /**
     * Column break at the stored position. An abort from insertColumnBreak is caught and dropped.
     */
    static class RecordInsertColumnBreak extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private int position;
        RecordInsertColumnBreak() { }
        RecordInsertColumnBreak(int position) {
            this.position = position;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().insertColumnBreak(position);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInsertColumnBreak(int position) {
        enterMethod();
        add(new RecordInsertColumnBreak(position));
    }

    /**
     * Document start navigation. It is symmetric to RecordMoveDocumentEnd and stores only extend.
     */
    static class RecordMoveDocumentStart extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordMoveDocumentStart() { }
        RecordMoveDocumentStart(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveDocumentStart(extend);
        }
    }

    public void recordMoveDocumentStart(boolean extend) {
        enterMethod();
        add(new RecordMoveDocumentStart(extend));
    }

    /**
     * Holds the character together with a FontData reference stored as given. An abort from
     * inputSpecialCharacter is caught in execute.
     */
    static class RecordInputSpecialCharacter extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private char character;
        private FontData font;
        RecordInputSpecialCharacter() { }
        RecordInputSpecialCharacter(char character, FontData font) {
            this.character = character;
            this.font = font;
        }
        public void execute(Editor editor) {
            try {
                editor.getEditorInput().inputSpecialCharacter(character, font);
            } catch (OperationAbortedException e) { }
        }
    }

    public void recordInputSpecialCharacter(char character, FontData font) {
        enterMethod();
        add(new RecordInputSpecialCharacter(character, font));
    }

    /**
     * Only extend is stored. The target position is determined by moveToMleStartPosition at replay
     * time.
     */
    static class RecordMoveToMleStartPosition extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean extend;
        RecordMoveToMleStartPosition() { }
        RecordMoveToMleStartPosition(boolean extend) {
            this.extend = extend;
        }
        public void execute(Editor editor) {
            editor.getEditorInput().moveToMleStartPosition(extend);
        }
    }

    public void recordMoveToMleStartPosition(boolean extend) {
        enterMethod();
        add(new RecordMoveToMleStartPosition(extend));
    }

    /**
     * Unlike the other records, execute calls performAction on the Editor itself rather than on
     * its editor input, passing the stored action and parameter.
     */
    static class RecordPerformAction extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private EditorAction action;
        private Object parameter;
        RecordPerformAction() { }
        RecordPerformAction(EditorAction action, Object parameter) {
            this.action = action;
            // The local is reassigned to cloneParameter's result before the field is set, so the
            // field holds that return value rather than the argument passed in.
            parameter = cloneParameter(parameter);
            this.parameter = parameter;
        }
        public void execute(Editor editor) {
            try {
                // An OperationFailedException from performAction is caught and ignored, so a
                // failed action does not interrupt execute.
                editor.performAction(action, parameter);
            } catch (OperationFailedException e) { }
        }
    }

    /**
     * The action and its parameter are captured together. When the record is serialized, both must
     * be serializable.
     */
    public void recordPerformAction(EditorAction action, Object parameter) {
        enterMethod();
        add(new RecordPerformAction(action, parameter));
    }
    /**
     * Asynchronous variant of RecordPerformAction. It builds its parameter the same way but calls
     * performActionAsync.
     */
    static class RecordPerformActionAsync extends AbstractRecorder.Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private EditorAction action;
        private Object parameter;
        RecordPerformActionAsync() { }
        RecordPerformActionAsync(EditorAction action, Object parameter) {
            this.action = action;
            // As in RecordPerformAction, the stored field receives cloneParameter's return value
            // instead of the raw argument.
            parameter = cloneParameter(parameter);
            this.parameter = parameter;
        }
        public void execute(Editor editor) {
            // No exception is caught around this call. execute returns once performActionAsync
            // returns.
            editor.performActionAsync(action, parameter);
        }
    }

    public void recordPerformActionAsync(EditorAction action, Object parameter) {
        enterMethod();
        add(new RecordPerformActionAsync(action, parameter));
    }
}
