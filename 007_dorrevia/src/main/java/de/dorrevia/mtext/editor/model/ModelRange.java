package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

/**
 * x is the start offset and y the end offset. When the end mark is shifted, y is one past the end
 * mark.
 */
public class ModelRange extends Point
{

	// ----------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------

	private final boolean mShiftedModelEnd;

	private final ElementPosition mRequiredPosition;

	/** Art des Modells. */
	private final MTextModelType mModelType;

	// ----------------------------------------------------------------------------
	// Konstruktoren
	// ----------------------------------------------------------------------------

	/**
	 * Konstruktor für Modell-Position mit Indikator, ob ein ModelEnd-Zeichen dahinter verschoben
	 * ist
	 * (isShiftedModelEnd() liefert dann true).
	 * 
	 * @param x Startposition im Dokument
	 * @param y Endposition des Modells, bei verschobenem Endmarker um eins erhöht.
	 * @param shiftedModelEnd Gibt an, dass der Endmarker des Modells verschoben ist.
	 * @param requiredPosition Position des Elements innerhalb der Zeile
	 * @param modelType Art des Modells.
	 */
	public ModelRange(int x, int y, boolean shiftedModelEnd, ElementPosition requiredPosition, MTextModelType modelType)
	{
		super(x, y);
		mShiftedModelEnd = shiftedModelEnd;
		mRequiredPosition = requiredPosition;
		mModelType = modelType;
	}

	// ----------------------------------------------------------------------------
	// Get-Methoden
	// ----------------------------------------------------------------------------

	public boolean isShiftedModelEnd()
	{
		return mShiftedModelEnd;
	}

	/**
	 * Undoes the +1 for a shifted end: y 41 with the shifted flag gives 40.
	 */
	public int getOriginalY()
	{
		int res = getY();
		if (mShiftedModelEnd)
		{
			res--;
		}
		return res;
	}

	// ----------------------------------------------------------------------------

	public String toString()
	{
		StringBuffer res = new StringBuffer();
		res.append("#(");
		res.append(getX());
		res.append(",");
		res.append(getY());
		// The flag appears only when set, e.g. "#(10,41,shifted)". Required position and model
		// type are not printed.
		if (isShiftedModelEnd())
		{
			res.append(",");
			res.append("shifted");
		}
		res.append(")");
		return res.toString();
	}

	public ElementPosition getRequiredPosition()
	{
		return mRequiredPosition;
	}

	/**
	 * Liefert Art des Modells.
	 * @return Art des Modells.
	 */
	public MTextModelType getModelType()
	{
		return mModelType;
	}
}
