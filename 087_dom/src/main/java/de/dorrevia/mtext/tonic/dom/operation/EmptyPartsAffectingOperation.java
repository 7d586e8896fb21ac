package de.dorrevia.mtext.tonic.dom.operation;

/**
 * Marker interface to indicate that an operation may cause changes to
 * the number of empty parts in a region or document seen as a whole.
 * The call of {@link EmptyPartsAffectingOperation#affectsEmptyParts},
 * which {@link IOperationExecutedListener}s may perform, allows them
 * to detect if such a change was caused. A possible handling of a
 * detected change is triggering of another, asynchronous recalculation
 * of the number of empty parts.
 * This is necessary for example because parts get assigned a value only
 * when reformatting is performed - after the DOM has reported the
 * successful operation. Therefore, an immediate count of empty parts
 * will not provide the correct value after an operation which will
 * assign a value to some formerly empty part.
 */
public interface EmptyPartsAffectingOperation
{
	/**
	 * Returns true if the operation may have changed the number of empty parts. Listeners can then
	 * start an asynchronous recount, because an immediate count would miss values assigned later
	 * during reformatting.
	 */
	public boolean affectsEmptyParts();
}
