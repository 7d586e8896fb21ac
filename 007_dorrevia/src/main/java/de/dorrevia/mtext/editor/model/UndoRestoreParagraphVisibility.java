package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * Stellt einen UndoRedo Operation für das Sichtbarkeits-/Unsichtbarkeits-setzten eines Absatzes dar.
 */
public class UndoRestoreParagraphVisibility extends AbstractUndoOperation {

    /**
     * Not final because setPosition may move it after construction.
     */
    private int mPosition;
    private final HashMap<String, Object> mProperties;
    private final ParagraphStyle mStyle;

    /**
     * Erzeugt einen UndoRedo Operation zu wiederherstellen eines bestimmten Absatz
     * @param inverse für das erzeugen einer invertierten UndoRedo Operation
     * @param position Postion des zu bearbeitenden Absatzes
     * @param properties Vorherige Eigenschaften des Absatzes
     * @param style Vorherige Stil des Abastzes
     */
    public UndoRestoreParagraphVisibility(
        boolean inverse,
        int position, HashMap<String, Object> properties,
        ParagraphStyle style)
    {
        super(inverse);

        mPosition = position;
        mProperties = properties;
        mStyle = style;
    }

    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_INSERT_STRING;
    }

    /**
     * Diese Methode wird beim ausführen des Redo Prozess aufgerufen.
     * 
     * @param document das Dokument für den Redo Prozess.
     */
    @Override
    public void executeRedo(Document document) {
        AbstractDocumentPart part = document.getPartAtPosition(mPosition);
        if (part instanceof Paragraph par) {
            // Style is set before the properties, both at the single position mPosition.
            par.setStyle(mStyle, false);
            par.setParagraphProperties(mPosition, mPosition, mProperties, null, false, false);
        }
    }


    /**
     * Diese Methode wird beim ausführen des Undo Prozess aufgerufen.
     * 
     * Es werden alle Property Einträge des Absatzes gelöscht.
     * 
     * @param document das Dokument für den Undo Prozess.
     */
    @Override
    public void executeUndo(Document document) {
        AbstractDocumentPart part = document.getPartAtPosition(mPosition);
        if (part instanceof Paragraph par) {
            // Undo clears the properties at the paragraph's start offset, whatever mPosition
            // holds.
            par.clearPropertiesAfterSplit(par.getStartOffset(), par.getStartOffset(), true, true);
        }
    }

    /**
     * Since isGroupAlways is true, addUndo never closes the open group for this operation, and
     * this value is ignored.
     */
    @Override
    public boolean isGroupable() {
        return true;
    }

    @Override
    public boolean isGroupAlways() {
        return true;
    }

    /**
     * Setzt die Postion dieser UndoRedo Aktion.
     * @param position die Postion des Absatzes
     */
    void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Gibt den Stil zurück, welcher für diese Undo-Aktion gespeichert wurde.
     * @return Einen Paragraph-Stil
     */
    ParagraphStyle getStyle() {
        return mStyle;
    }

    /**
     * Gibt die Eigenschaften zurück, die für diese Undo-Aktion gespeichert wurden.
     * @return Eine Map von Eigenschaften
     */
    HashMap getProperties() {
        // Returns the stored map itself, not a copy.
        return mProperties;
    }
}
