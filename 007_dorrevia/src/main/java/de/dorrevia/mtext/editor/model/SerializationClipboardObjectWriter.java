/*
 * Builds a tree of ClipboardObject nodes from tag and attribute calls and writes each finished
 * top-level tree to the stream with Java object serialization. openTag nests a new node under the
 * current one, and closeTag walks back up. writeData and writeAttribute apply to mCurrent, the
 * innermost open node.
 */
package de.dorrevia.mtext.editor.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Stack;

public class SerializationClipboardObjectWriter implements ClipboardObjectWriter {

    private final ObjectOutputStream mOutput;
    ClipboardObject mCurrent;
    /**
     * Holds the ancestors of mCurrent. When it is empty, mCurrent is a root, so closing it writes
     * the whole tree and clears mCurrent.
     */
    private final Stack mObjectStack = new Stack();
    public SerializationClipboardObjectWriter(OutputStream output) throws IOException {
        mOutput = new ObjectOutputStream(output);
    }

    /**
     * ObjectOutputStream writes its stream header in its constructor, so the encoding needs no
     * handling here.
     */
    public void writeHeader(String encoding) throws IOException {
        // dont do anything here - ObjectOutputStream does it itself

    }

    /**
     * Example: openTag A, then openTag B pushes A and adds B as its child. closeTag pops A back,
     * and the next closeTag finds the stack empty and writes A with B inside. Data or attributes
     * sent before any openTag have no node to go to.
     */
    public void openTag(String name) throws IOException {
        ClipboardObject object = mCurrent;
        mCurrent = new ClipboardObject(name);
        if (object != null) {
            mObjectStack.push(object);
            object.addChild(mCurrent);
        }
    }

    public void writeData(String data) throws IOException {
        mCurrent.appendText(data);
    }

    public void writeAttribute(String name, String value) throws IOException {
        mCurrent.addAttribute(new ClipboardObject.Attribute(name, value));
    }

    public void writeAttribute(String name, double doubleValue) throws IOException {
        mCurrent.addAttribute(new ClipboardObject.Attribute(name, doubleValue));
    }

    public void writeAttribute(String name, int intValue) throws IOException {
        mCurrent.addAttribute(new ClipboardObject.Attribute(name, intValue));
    }

    public void writeAttribute(String name, boolean booleanValue) throws IOException {
        // Booleans are stored as the string attributes "1" and "0".
        writeAttribute(name, booleanValue ? "1" : "0");
    }

    public void closeTag() throws IOException {
        if (mObjectStack.isEmpty()) {
            mOutput.writeObject(mCurrent);
            mCurrent = null;
        } else {
            mCurrent = (ClipboardObject)mObjectStack.pop();
        }
    }

    public void flush() throws IOException {
        mOutput.flush();
    }
}
