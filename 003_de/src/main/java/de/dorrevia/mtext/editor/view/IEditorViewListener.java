package de.dorrevia.mtext.editor.view;

/**
 * Listener fuer EditorView Ereignisse.
 */
public interface IEditorViewListener
{
  /**
   * Die Formatierung des EditorView ist abgeschlossen.
   * 
   * @param editorView aus der dieser Callback kommt
   */
  public void reformatFinished( EditorView editorView );
  
  /**
   * Die Positionen der InsertionPoints haben sich geaendert.
   *
   * @param editorView View von deren Bloecken die Positionsinfo gefetched wurde.
   * @param arrInsertionPointPositionInfos info ueber Positionen der InsertionPoints
   */
  public void insertionPointPositionsChanged( EditorView editorView, InsertionPointPositionInfo[] arrInsertionPointPositionInfos );
}
