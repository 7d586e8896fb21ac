/*
 * Represents one .IMG MSG line that holds a message and an optional sound file. The constructor
 * pins the element to the top of its snippet, and generateLine writes the message and, when set,
 * the sound file as apposition strings. Setters change a value only when it differs, then mark the
 * element modified, refresh the snippet and fire an event. Both properties can also be read and
 * written by name through getPropertyValue and setPropertyValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * MText syntax entry: <code>.IMG MSG</code> command.
 * 
 * <pre>
 * .IMG MSG &lt;message&gt; {&lt;sound file&gt;}
 * </pre>
 */
public final class AtomImgMessageSyntax extends AbstractImgSyntax {

    /** Message as apposition */
    private String mMessage;
    /** Sound file, written as apposition if set */
    private String mSoundFile;

    /**
     * Creates the syntax element with all its property values.
     */
    public AtomImgMessageSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            String message, String soundFile) {
        // Unlike the list box and memo elements, the tag is the fixed class name with no
        // uniqueTagIdent suffix, so every message element carries the same tag.
        super(parent, snippet, MTextCommand.IMG, "AtomImgMessageSyntax");

        mMessage =message;
        mSoundFile = soundFile;
        // IMG MSG is always inserted at the top of the snippet, before the other elements.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
        setSortOrder(-1);
    }

    /**
     * Returns null when isEmpty reports true. The message is always passed to
     * formatImgApposString, while the sound file appears, after one blank, only when isSet accepts
     * it.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".IMG MSG ");
        result.append(formatImgApposString(mMessage));
        result.append(isSet(mSoundFile) ? " "+formatImgApposString(mSoundFile): "");
        return result.toString();
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isMessageChanged(String message) {
        if ((mMessage == null && message != null) ||
            (mMessage != null && !mMessage.equals(message))) {
            return true;
        }
        return false;
    }

    /**
     * Nothing happens for an equal message. Otherwise the field is assigned before modified,
     * updateSnippet(true) and the event run.
     */
    public void setMessage(String message) {
        if (isMessageChanged(message)) {
            mMessage = message;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "message");
        }
    }
    
    public String getSoundFile() {
        return mSoundFile;
    }

    public boolean isSoundFileChanged(String soundFile) {
        if ((mSoundFile == null && soundFile != null) ||
            (mSoundFile != null && !mSoundFile.equals(soundFile))) {
            return true;
        }
        return false;
    }

    public void setSoundFile(String soundFile) {
        if (isSoundFileChanged(soundFile)) {
            mSoundFile = soundFile;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "soundFile");
        }
    }

    /**
     * Returns true, unlike the list box and memo elements.
     */
    boolean isGlobalValue() {
        return true;
    }

    public Object getPropertyValue(String propertyName) {
        if ("message".equals(propertyName)) {
            return toObject(getMessage());
        }
        if ("soundFile".equals(propertyName)) {
            return toObject(getSoundFile());
        }
        return null;
    }

    /**
     * An unknown name changes nothing, and a value that is not a String fails with
     * ClassCastException at the cast.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("message".equals(propertyName)) {
            setMessage((String)value);
        }
        if ("soundFile".equals(propertyName)) {
            setSoundFile((String)value);
        }
    }

    private static final String[] PROPERTY_NAMES = { 
        "message",
        "soundFile"
    };
    /**
     * Two entries, one per property name, both left null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];
    private static final Class[] PROPERTY_CLASSES = {
        String.class, String.class
    };
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
