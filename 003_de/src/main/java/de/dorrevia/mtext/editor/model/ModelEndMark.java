package de.dorrevia.mtext.editor.model;

/**
 * A marker used to terminate a model.
 */
public class ModelEndMark extends ModelMark
{
	/**
	 * Flag whether that end mark marks a model that was shifted.
	 */
	private boolean mShifted;
	
	/**
	 * Flag whether that end mark belongs to a new model.
	 */
	private final boolean mNewModel;
	
	/**
	 * The last view set on this mark.
	 */
	private Object mLastView;

	private boolean mHidden;

	ModelEndMark( AbstractDocumentPart parent,
				     FontData font,
				     boolean newModel,
				     boolean temporary,
                 ElementPosition requiredPosition )
	{
		super( parent, font, temporary, requiredPosition );
		mNewModel = newModel;
	}


	/**
	 * Creates a copy of this mark with a different parent
	 * @return The reparented copy of the mark
	 */
	ModelEndMark reparent( AbstractDocumentPart newParent,
								  FontData font )
	{
		// The copy keeps new-model, temporary, required-position and line-continuation state. The
		// shifted and hidden flags and the last view are not copied. A null font keeps this mark's
		// font.
		ModelEndMark result = new ModelEndMark(
				newParent, font==null? getFont() : font, isNewModel(),
				isTemporary(), requiredPosition() );
		result.setLineContinuation( isLineContinuation() );
		return result;
	}


   @Override
   public UndoRedoOperation newUndoDeleteOperation( int position )
   {
      // The undo operation captures the shifted flag and line continuation, so re-inserting
      // restores them.
      return new UndoInsertModelMark(true, position,
                                     getFont(), mShifted,
                                     isLineContinuation(),
                                     requiredPosition() );
   }

   @Override
   public boolean isProtectionStart()
   {
      return false;
   }

   @Override
   public boolean isVisible()
   {
      // A mark without a parent is never visible. The mark's own hidden flag is checked before the
      // document filter.
      if ( mParent == null )
      {
         return false;
      }
      if ( this.isHidden() )
      {
         return false;
      }
      Document document = ( this.mParent ).getDocument();
      VisibilityFilter filter = document.getVisibilityFilter();
      return ! filter.isHidden( this.getType() );
   }

   /**
    * @return the flag mHidden
    */
   boolean isHidden()
   {
      return this.mHidden;
   }

   /**
    * sets the mHidden flag
    * @param value the value to be set
    */
   void setHidden( boolean value )
   {
      this.mHidden = value;
   }

   @Override
   public boolean isProtectionEnd()
   {
      // An end mark always ends a protected range and never starts one.
      return true;
   }

   @Override
   public String toString()
   {
      return "\r\n(" + ( getDocumentOffset() ) + ")" +
             getTag(  isShifted()? "me shifted" : "me" );
   }

   /**
    * checks whether a model is shifted
    * @return true if the model is shifted
    */
   public boolean isShifted()
   {
      return mShifted;
   }

   /**
    * sets whether the model is shifted
    * @param model true if the model is shifted
    */
   void setShifted( boolean model )
   {
      mShifted = model;
   }

   boolean isNewModel()
   {
      return mNewModel;
   }

   @Override
   public String toMTextString()
   {
      return null;
   }

  /**
   * Sets the last view on this ModelEndMark.
   * @param view The view to be stored for the last ModelEndMark.
   */
  public void setLastView (Object view)
  {
     mLastView = view;
  }
  
  public boolean isLastView (Object view)
  {
     // This compares identity, not equals. A null view matches while no view has been set.
     if (view == mLastView)
     {
        return true;
     }
     return false;
  }
}
