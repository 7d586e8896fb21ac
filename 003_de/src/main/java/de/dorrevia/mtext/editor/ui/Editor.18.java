package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.editor.model.BulletStyleUtil;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.NamedThread;
import java.awt.EventQueue;
import java.io.File;

/**
 * Abstract editor window. It keeps the enable, show and select state of its actions in sync with
 * the cursor position, and it runs the auto save and asynchronous action threads.
 */
public abstract class Editor extends AbstractWindow
  implements IEditorWindow, IProgressParent, IFavouritesLoadedListener
{
  File mEditedFile;
  EditorOptions mOptions;

  /**
   * Constants for setting the paragraph attributes.
   *
   */
  private static enum MaySetParagraph
  {
    /** Setting paragraph attributes is not allowed. */
    NOTHING,
    /** Setting of paragraph attributes is allowed. */
    PARAGRAPH,
    /** Setting of paragraph and section attributes is allowed. */
    ALL
  }
  
  /**
   * Types for images.
   *
   */
  private static enum ImageType
  {
    /** Simple case. The cursor is not on an image. */
    NONE,
    /** The cursor is on an image. */
    IMAGE,
    /** The cursor is on an attachment. */
    ATTACHMENT
  }
  
  /**
   * Editor context of this window.
   */
  private class EContext extends AbstractWindow.WindowContext implements EditorContext
  {
  }
  
  /**
   * Used to signal the internal performing of an action if the action should be
   * performed, will be performed later or will be ignored.
   *
   */
  private static enum BlockClose
  {
    /** The action should be performed as soon as possible. */
    PERFORM,
    /** The action should be performed later. */
    POSTPONE,
    /** The action should be ignored. */
    IGNORE
  }
  
  /**
   * Thread for performing automatic save actions in certain time intervals.
   *
   */
  private class AutoSaveThread extends NamedThread
  {
    /**
     * Sleep time between two auto save attempts, in milliseconds.
     */
    private final long mAutoSaveInterval;
    
    /**
     * Creates a new AutoSaveThread.
     * 
     * @param autoSaveInterval the time interval for automatic saves in milliseconds.
     */
    public AutoSaveThread(long autoSaveInterval)
    {
      mAutoSaveInterval = autoSaveInterval;
    }
    
    public void run()
    {
      try
      {
        // The loop has no exit condition. An interrupt during the sleep ends the thread through
        // the catch below.
        while (true)
        {
          Thread.sleep(mAutoSaveInterval);
          
          // The save is not done on this thread. It is posted to the AWT event queue, so the
          // checks and the save run on the event dispatch thread together with the other UI work.
          AutoSaveRunnable invokable = new AutoSaveRunnable();
          EventQueue.invokeLater(invokable);
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt is the stop signal, so the thread ends quietly without reporting it.
        return;
      }
    }
  }
  
  /**
   * Save procedure used by the auto save mechanism.
   *
   */
  private class AutoSaveRunnable implements Runnable
  {
    /**
     * Runs on the event dispatch thread. It skips the save rather than failing whenever the
     * document is not in a state to be saved.
     */
    public void run()
    {
      Document doc = Editor.this.getDocument();
      
      if (doc == null)
        return;
      
      // A new document that has no edited file yet is not auto saved. It stays unsaved until it
      // gets a name.
      if (mEditedFile == null && doc.getName().isNewDocumentName())
        return;
      
      // No save happens while the editor or the document is updating, or while in MLE mode.
      // Otherwise an intermediate state could be written.
      if (isMleMode() || isUpdating() || doc.isUpdating())
        return;
      
      // Goes through safePerformAction with no extra data, the same path as an explicit save
      // action.
      safePerformAction(EditorAction.SAVE, null);
    }
  }

  /**
   * Types of attachment validations.
   * 
   *
   */
  private static enum AttachmentValidationType
  {
    BEFORE_INSERT, 
    AFTER_INSERT, 
    BEFORE_EDIT, 
    AFTER_EDIT
  }
  
  /**
   * Action queue thread used to perform the actions in an asynchronous manner.
   *
   */
  private class AsyncActionQueueThread extends NamedThread
  {
    private final ActionQueue mQueue;
    
    /**
     * Creates a new AsyncActionQueueThread.
     * 
     * @param queue the queue of actions to perform.
     */
    AsyncActionQueueThread(ActionQueue queue)
    {
      mQueue = queue;
      // Daemon, so a queue thread that is still waiting does not keep the JVM alive.
      setDaemon(true);
    }
    
    public void run()
    {
      ActionQueue.Action action;
      
      // Actions run one after another in queue order. A null from pop ends the thread.
      while ((action = mQueue.pop()) != null)
      {
        try
        {
          // A failing action is only reported. The loop goes on with the next one, but only for
          // OperationFailedException; any other exception ends the thread.
          internalPerformAction(action.getEditorAction(), action.getData());
        }
        catch (OperationFailedException e)
        {
          Debug.reportException("Async action failed.", e);
        }
      }
    }
  }
  
 
  /**
   * Keeps the information about the current state of actions. The returned 
   * values are used to enable or disable actions.
   * 
   *
   */
  private class ActionState
  {
    /** Indicates whether the cursor is inside a table. */
    private Boolean mInsideTable = null;
    /** Indicates whether editing a table is allowed. */
    private Boolean mAllowEditTable = null;
    /** Indicates whether the font may be changed. */
    private Boolean mMayChangeFont = null;
    /** Indicates whether the paragraph attributes may be changed. */
    private MaySetParagraph mMaySetParagraph = null;
    /** Combination of the insert flags last applied. */
    private Integer mMayInsert = null;
    /** Indicates whether launching an insert model dialog is allowed. */
    private Boolean mMayInsertModel = null;
    /** Current bullet type. */
    private BulletType mBulletType = null;
    /** Current paragraph alignment. */
    private ParagraphAlign mAlign = null;
    /** The cursor is inside a model text that may be resolved. */
    private Boolean mMayResolveCurrentModel = null;
    /** The cursor is inside a model text that may be deleted. */
    private Boolean mMayDeleteCurrentModel = null;
    /** The cursor is on a variable that can be resolved. */
    private Boolean mMayResolveVariable = null;
    /** Indicates whether some text is selected that can be copied. */
    private Boolean mMayCopySelection = null;
    /** Indicates whether the cursor is on an image or an attachment. */
    private ImageType mInsideImage = null;
    /** Indicates whether saving is allowed in the current mode. */
    private Boolean mMaySave = null;
    /** Indicates the cursor is on a paragraph with a numbering. */
    private Boolean mInsideNumberedParagraph = null;
    /** Indicates whether the cursor is after a numbered paragraph. */
    private Boolean mAfterNumberedParagraph = null;
    /** Indicates the current selection for if/if not case correction. */
    private Boolean mNoCaseCorrection = null;
    /** Indicates whether attributes, i.e. values of fields, on a document may be changed. */
    private Boolean mMayChangeAttributes = null;
    
    /**
     * Updates the actions depending on whether saving is allowed or not.
     * 
     * @param maySave <code>true</code> if saving is allowed.
     */
    void maySave(boolean maySave)
    {
      // Every field of ActionState starts as null, meaning "never applied". The first call
      // therefore always pushes the state to the UI, and later calls touch the actions only when
      // the value changes.
      if (mMaySave == null || mMaySave != maySave)
      {
        enableAction(EditorAction.SAVE, null, maySave);
        mMaySave = maySave;
      }
    }
    
    void insideTable(boolean insideTable, boolean allowEdit, boolean allowMerge)
    {
      // The cache key is insideTable and allowEdit only. allowMerge is left out, which is why the
      // merge action is enabled after this block on every call.
      if (mInsideTable == null || mInsideTable != insideTable || mAllowEditTable == null || mAllowEditTable != allowEdit)
      {
        enableAction(EditorAction.DELETE_TABLE, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_DELETE_ROW, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_DELETE_COLUMN, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_CELL_BORDERS_DIALOG, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_SPLIT_CELL, null, insideTable && allowEdit);
        
        // Visibility follows insideTable alone. Table actions stay visible inside a table even
        // when editing it is not allowed, and then they are only disabled.
        showAction(EditorAction.DELETE_TABLE, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_DELETE_ROW, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_DELETE_COLUMN, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_CELL_BORDERS_DIALOG, null, ActionDependentComponents.ALL, insideTable);
        // Merge is shown here together with the other table actions, but its enable state is set
        // below.
        showAction(EditorAction.TABLE_MERGE_CELLS, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_SPLIT_CELL, null, ActionDependentComponents.ALL, insideTable);
        
        showToolbar(ToolbarEnum.TABLE_TOOLBAR, insideTable);
        
        mInsideTable = insideTable;
        mAllowEditTable = allowEdit;
      }

      // Re-evaluated on every call, because the merge possibility depends on the current cell
      // selection and not only on the cached flags.
      enableAction(EditorAction.TABLE_MERGE_CELLS, null, insideTable && allowMerge && allowEdit);
    }
    
    void mayChangeFont(boolean mayChangeFont)
    {
      if (mMayChangeFont == null || (mMayChangeFont == true) != mayChangeFont)
      {
        enableAction(EditorAction.FONT_BOLD, null, mayChangeFont); 
        enableAction(EditorAction.FONT_ITALIC, null, mayChangeFont); 
        enableAction(EditorAction.FONT_REVERSED, null, mayChangeFont); 
        enableAction(EditorAction.FONT_UNDERLINED, null, mayChangeFont);
        enableAction(EditorAction.FONT_STRIKEOUT, null, mayChangeFont);
        enableAction(EditorAction.FONT_SUPERSCRIPT, null, mayChangeFont);
        enableAction(EditorAction.FONT_SUBSCRIPT, null, mayChangeFont);
        enableAction(EditorAction.FONT_BOOKMARK, null, mayChangeFont);
        enableAction(EditorAction.FONT_DIALOG, null, mayChangeFont);
        enableAction(EditorAction.FONT_NAME, null, mayChangeFont);
        enableAction(EditorAction.FONT_SIZE, null, mayChangeFont);

        mMayChangeFont = mayChangeFont;
      }
    }
    
    /**
     * If not already done updates the action for paragraph settings.
     * 
     * @param maySetParagraph paragraph attributes may be changed.
     * @param mayCreateSections sections may be created.
     */
    void maySetParagraph(boolean maySetParagraph, boolean mayCreateSections)
    {
      // The two flags collapse into one value. When maySetParagraph is false, mayCreateSections is
      // irrelevant and the result is NOTHING, since column setup needs both flags.
      MaySetParagraph value = maySetParagraph ? (mayCreateSections ? MaySetParagraph.ALL : MaySetParagraph.PARAGRAPH) : MaySetParagraph.NOTHING;
      
      if (mMaySetParagraph == null || mMaySetParagraph != value)
      {
        enableAction(EditorAction.ALIGNMENT_LEFT, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_CENTERED, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_JUSTIFY, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_RIGHT, null, maySetParagraph);
        enableAction(EditorAction.PARAGRAPH_SETTINGS_DIALOG, null, maySetParagraph);
        enableAction(EditorAction.BULLET_SETTINGS_DIALOG, null, maySetParagraph);
        enableAction(EditorAction.COLUMN_SETUP_DIALOG, null, maySetParagraph && mayCreateSections);
        enableAction(EditorAction.HYPHENATION_LANGUAGE, null, maySetParagraph);
        enableAction(EditorAction.STYLE, null, maySetParagraph);

        // The ruler is a component rather than an action, so it is switched directly.
        getHorizontalRuler().setEnabled(maySetParagraph);
        
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.BULLET, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.NUMBER, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.LETTER, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.ROMAN, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.MULTILEVEL, maySetParagraph);
        
        enableAction(EditorAction.INC_INDENT, null, maySetParagraph);
        enableAction(EditorAction.DEC_INDENT, null, maySetParagraph);
        
        mMaySetParagraph = value;
      }
    }
    
    /**
     * If not already done updates the actions for insert operations.
     * 
     * @param mayInsert inserting is allowed.
     * @param insideTable the cursor is inside a table.
     * @param mayInsertAttachment inserting attachments is allowed.
     * @param mayEmbedFile embedding files is allowed.
     */
    void mayInsert(boolean mayInsert, boolean insideTable, boolean mayInsertAttachment, boolean mayEmbedFile)
    {
      // Packs the four flags into a bit set so that one cached Integer can detect a change in any
      // of them. Example: mayInsert and mayInsertAttachment give 1 + 4 = 5; adding insideTable
      // gives 7.
      int ins = 0;
      
      if (mayInsert) ins += 1;
      if (insideTable) ins += 2;
      if (mayInsertAttachment) ins += 4;
      if (mayEmbedFile) ins += 8;
      
      if (mMayInsert == null || mMayInsert != ins)
      {
        enableAction(EditorAction.INSERT_FIELD, null, mayInsert);
        // Tables cannot be inserted into a table, so both table insert actions also need the
        // cursor to be outside one.
        enableAction(EditorAction.INSERT_TABLE, null, mayInsert && !insideTable);
        enableAction(EditorAction.INSERT_TABLE_DIALOG, null, mayInsert && !insideTable);
        enableAction(EditorAction.INSERT_IMAGE_DIALOG, null, mayInsert);
        enableAction(EditorAction.INSERT_IMAGE_FILE, null, mayInsert && mayEmbedFile);
        enableAction(EditorAction.INSERT_INLINE_IMAGE_DIALOG, null, mayInsert);
        enableAction(EditorAction.INSERT_INLINE_IMAGE_FILE, null, mayInsert && mayEmbedFile);
        // Attachment actions depend on mayInsertAttachment and not on mayInsert. Actions that take
        // a file from disk additionally need mayEmbedFile.
        enableAction(EditorAction.INSERT_ATTACHMENT_DIALOG, null, mayInsertAttachment);
        enableAction(EditorAction.INSERT_ATTACHMENT_FILE, null, mayInsertAttachment && mayEmbedFile);
        enableAction(EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG, null, mayInsertAttachment && mayEmbedFile);
        enableAction(EditorAction.INSERT_PAGEBREAK, null, mayInsert);
        enableAction(EditorAction.INSERT_FIELD, null, mayInsert);
        enableAction(EditorAction.INSERT_HYPERLINK, null, mayInsert);
        enableAction(EditorAction.SYMBOL_DIALOG, null, mayInsert);
        enableAction(EditorAction.PASTE, null, mayInsert);
        enableAction(EditorAction.PASTE_AS_TEXT, null, mayInsert);
        enableAction(EditorAction.PASTE_AS_FORMATED, null, mayInsert);
        // Favourite insertion also needs the favourites option to be enabled.
        enableAction(EditorAction.INSERT_FAVOURITE, null, mayInsert && mOptions.isFavouritesEnabled());
        enableAction(EditorAction.INSERT_FAVOURITE_DIALOG, null, mayInsert && mOptions.isFavouritesEnabled());
        enableAction(EditorAction.INSERT_HYPHENATION_MARK, null, mayInsert);
        enableAction(EditorAction.INSERT_NOHYPHENATION_MARK, null, mayInsert);
        enableAction(EditorAction.INSERT_PROTECTED_BLANK, null, mayInsert);
        enableAction(EditorAction.TOGGLE_NO_CASECORRECTION_MARK, null, mayInsert);
        
        mMayInsert = ins;
      }
    }
    
    void mayInsertModel(boolean mayInsertModel)
    {
      if (mMayInsertModel == null || mMayInsertModel != mayInsertModel)
      {
        enableAction(EditorAction.INSERT_MODEL_DIALOG, null, mayInsertModel);
        enableAction(EditorAction.INSERT_MODELS, null, mayInsertModel);
        
        mMayInsertModel = mayInsertModel;
      }
    }
    
    void mayDeleteCurrentModel(boolean mayDeleteCurrentModel)
    {
      if (mMayDeleteCurrentModel == null || mMayDeleteCurrentModel != mayDeleteCurrentModel)
      {
        enableAction(EditorAction.DELETE_CURRENT_MODEL, null, mayDeleteCurrentModel);
        // The duplicate actions share the delete permission, so all three appear and disappear
        // together.
        enableAction(EditorAction.DUPLICATE_IN_DOCUMENT_STRUCTURE, null, mayDeleteCurrentModel);
        enableAction(EditorAction.DUPLICATE_CURRENT, null, mayDeleteCurrentModel);
        
        showAction(EditorAction.DUPLICATE_CURRENT, null, ActionDependentComponents.ALL, mayDeleteCurrentModel);
        showAction(EditorAction.DELETE_CURRENT_MODEL, null, ActionDependentComponents.ALL, mayDeleteCurrentModel);
        
        mMayDeleteCurrentModel = mayDeleteCurrentModel;
      }
    }

    void mayResolveCurrentModel(boolean mayResolveCurrentModel)
    {
      if (mMayResolveCurrentModel == null || mMayResolveCurrentModel != mayResolveCurrentModel)
      {
        enableAction(EditorAction.RESOLVE_CURRENT, null, mayResolveCurrentModel);
        enableAction(EditorAction.RESOLVE_ALL_CURRENT, null, mayResolveCurrentModel);
        showAction(EditorAction.RESOLVE_CURRENT, null, ActionDependentComponents.ALL, mayResolveCurrentModel);
        showAction(EditorAction.RESOLVE_ALL_CURRENT, null, ActionDependentComponents.ALL, mayResolveCurrentModel);
        
        mMayResolveCurrentModel = mayResolveCurrentModel;
      }
    }

    void mayResolveVariable(boolean mayResolveVariable)
    {
      if (mMayResolveVariable == null || mMayResolveVariable != mayResolveVariable)
      {
        enableAction(EditorAction.RESOLVE_VARIABLE, null, mayResolveVariable);
        showAction(EditorAction.RESOLVE_VARIABLE, null, ActionDependentComponents.ALL, mayResolveVariable);
        
        mMayResolveVariable = mayResolveVariable;
      }
    }

    /**
     * Updates the enable state of actions that change attributes of a document, i.e. the value of a field.
     * 
     * @param mayChangeAttributes <code>true</code> if attributes may be changed.
     */
    void mayChangeAttributes(boolean mayChangeAttributes)
    {
      if (mMayChangeAttributes == null || mMayChangeAttributes != mayChangeAttributes)
      {
        enableAction(EditorAction.SPELL_SUGGESTION, null, mayChangeAttributes);
        enableAction(EditorAction.INSERT_NAMED_BOOKMARK, null, mayChangeAttributes);
        
        mMayChangeAttributes = mayChangeAttributes;
      }
    }

    /**
     * Sets the selected bullet type.
     * @param bulletType the bullet type to set.
     */
    void selectBullet(BulletType bulletType)
    {
      // A null bullet type is stored as null. Every later call with null therefore applies the
      // selection again.
      if (mBulletType == null || !mBulletType.equals(bulletType))
      {
        Document document = getDocument();
        // Each toolbar button is selected when the bullet type configured for it in this document
        // is the current one. A button need not map to its own BulletType.
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.BULLET, BulletStyleUtil.getConfiguredButtonType(BulletType.BULLET, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.NUMBER, BulletStyleUtil.getConfiguredButtonType(BulletType.NUMBER, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.LETTER, BulletStyleUtil.getConfiguredButtonType(BulletType.LETTER, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.ROMAN, BulletStyleUtil.getConfiguredButtonType(BulletType.ROMAN, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.MULTILEVEL, BulletStyleUtil.getConfiguredButtonType(BulletType.MULTILEVEL, document) == bulletType);
        
        mBulletType = bulletType;
      }
    }
    
    /**
     * Sets the selected constant for proofing/case correction depending on the 
     * specified value.
     * 
     * @param value the value of the selection.
     */
    void selectNoCaseCorrection(boolean value)
    {
      if (mNoCaseCorrection == null || mNoCaseCorrection != value)
      {
        selectAction(EditorAction.TOGGLE_NO_CASECORRECTION_MARK, null, value);
        mNoCaseCorrection = value;
      }
    }
    
    /**
     * Updates the tool bar with the current alignment.
     * 
     * @param align the current alignment.
     */
    void selectAlign(ParagraphAlign align)
    {
      // As with bullets, a null alignment deselects all four buttons and is applied again on each
      // call.
      if (mAlign == null || !mAlign.equals(align))
      {
        selectAction(EditorAction.ALIGNMENT_LEFT, null, ParagraphAlign.ALIGN_LEFT.equals(align));
        selectAction(EditorAction.ALIGNMENT_CENTERED, null, ParagraphAlign.ALIGN_CENTER.equals(align));
        selectAction(EditorAction.ALIGNMENT_JUSTIFY, null, ParagraphAlign.ALIGN_JUSTIFY.equals(align));
        selectAction(EditorAction.ALIGNMENT_RIGHT, null, ParagraphAlign.ALIGN_RIGHT.equals(align));
        
        mAlign = align;
      }
    }

    void mayCopySelection(boolean value)
    {
      if (mMayCopySelection == null || mMayCopySelection != value)
      {
        enableAction(EditorAction.COPY, null, value);
        enableAction(EditorAction.FAVOURITE_FROM_SELECTION_DIALOG, null, value && mOptions.isFavouritesEnabled());
        
        mMayCopySelection = value;
      }
    }

    void insideImage(ImageType value)
    {
      // value is dereferenced here, so it must not be null; NONE stands for "not on an image".
      if (mInsideImage == null || !value.equals(mInsideImage))
      {
        enableAction(EditorAction.SETUP_IMAGE_DIALOG, null, ImageType.IMAGE.equals(value));
        enableAction(EditorAction.ATTACHMENT_DIALOG, null, ImageType.ATTACHMENT.equals(value));
        showAction(EditorAction.ATTACHMENT_DIALOG, null, ActionDependentComponents.ALL, ImageType.ATTACHMENT.equals(value));
        
        // Each attachment service has its own dialog action, keyed by the service. All of them
        // follow the attachment state.
        for (AttachmentServiceProvider service : getUI().getAttachmentServices())
          enableAction(EditorAction.ATTACHMENT_SERVICE_DIALOG, service, ImageType.ATTACHMENT.equals(value));
        
        mInsideImage = value;
      }
    }
    
    void insideNumberedParagraph(boolean value)
    {
      if (mInsideNumberedParagraph == null || mInsideNumberedParagraph != value)
      {
        enableAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, value);
        showAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, ActionDependentComponents.ALL, value);
        
        mInsideNumberedParagraph = value;
      }
    }
    
    void selectResetNumbering(boolean value)
    {
      // Not cached. The selection is applied on every call.
      selectAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, value);
    }
    
    /**
     * Enables continuing the numbering of a preceding numbered paragraph. The action is hidden
     * when there is none.
     */
    void afterNumberedParagraph(boolean value)
    {
      if (mAfterNumberedParagraph == null || mAfterNumberedParagraph != value)
      {
        enableAction(EditorAction.CONTINUE_PREVIOUS_NUMBERING, null, value);
        showAction(EditorAction.CONTINUE_PREVIOUS_NUMBERING, null, ActionDependentComponents.ALL, value);
        
        mAfterNumberedParagraph = value;
      }
    }
  }

}
