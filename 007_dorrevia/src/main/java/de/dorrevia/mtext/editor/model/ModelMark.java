/*
 * Abstract mark for the start or end of a data-model element, building on ProtectionMark and
 * always reporting ElementType.MODEL_MARK. It holds three flags read by code in this package: a
 * temporary flag, a line-continuation flag and the element position the model requires. Only the
 * temporary and line-continuation flags have package-private setters; the required position is set
 * in the constructor, and only subclasses can reassign it.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Basisklasse für Start- und Ende-Marker von Datenmodell-Elementen.
 */

public abstract class ModelMark extends ProtectionMark
{
	// ----------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------

	protected boolean mTemporary = false;

	/**
	 * Gibt an, ob ein Zeilensprung vor diesem Marker liegt.
	 */
	private boolean mLineContinuation;

	/**
	 * Position, die durch das zugeordnete Modell benötigt wird.
	 */
	protected ElementPosition mRequiredPosition;

	// ----------------------------------------------------------------------------
	// Konstruktoren
	// ----------------------------------------------------------------------------

	public ModelMark(AbstractDocumentPart parent, FontData font, boolean temporary, ElementPosition requredPosition)
	{
		// Parent part and font go to ProtectionMark unchanged.
		super(parent, font);
		mTemporary = temporary;
		// The value is stored as given; ModelList treats ANY as having no preference and falls
		// back to the other mark of the pair.
		mRequiredPosition = requredPosition;
	}

	// ----------------------------------------------------------------------------
	// Überschriebene Methoden
	// ----------------------------------------------------------------------------

	public ElementType getType()
	{
		return ElementType.MODEL_MARK;
	}

	// ----------------------------------------------------------------------------
	// Get/Set-Methoden
	// ----------------------------------------------------------------------------

	boolean isTemporary()
	{
		return mTemporary;
	}

	void setTemporary(boolean b)
	{
		// Package-private, so only code in this package can switch a mark between temporary and
		// permanent.
		mTemporary = b;
	}

	public ElementPosition requiredPosition()
	{
		return mRequiredPosition;
	}

	public boolean isLineContinuation()
	{
		return mLineContinuation;
	}

	void setLineContinuation(boolean lineContinuation)
	{
		mLineContinuation = lineContinuation;
	}
}
