/*
 * Rebuilds a TreePosition from three attributes: a comma-separated list of integers, an offset and
 * an inclusive flag. deserializeAttributes parses the attributes into fields, and
 * createDeserializedObject passes those fields to the TreePosition constructor, so it relies on
 * the attributes having been read first. Any missing attribute leaves its field at the Java
 * default.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

public class TreePositionDeserializer extends AbstractDeserializer<TreePosition>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<TreePosition>
	{

		@Override
		public TreePositionDeserializer createDeserializer()
		{
			return new TreePositionDeserializer();
		}
	}

	// Instance vars
	// ---------------------------------------------------------------------------------------------

	private int[] mPositions;
	/**
	 * These fields hold the parsed attribute values until createDeserializedObject runs. The
	 * Factory returns a new instance, so they start as null, 0 and false.
	 */
	private int	  mOffset;
	private boolean mInclusive;

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public TreePositionDeserializer()
	{
		super("TreePosition");
	}

	// Deserializer overrides
	// ---------------------------------------------------------------------------------------------


	@Override
	protected void deserializeAttributes(final Input input, final DeserializerContext context)
			throws SerializationException
	{
		String positions = input.getAttributeValue("positions");
		if (positions != null)
		{
			StringTokenizer tok = new StringTokenizer(positions, ",");
			// Counting the tokens first lets the array be sized exactly. For example, "0,3,1"
			// gives len 3 and positions {0, 3, 1}. A non-numeric token makes Integer.parseInt
			// throw NumberFormatException.
			int len = tok.countTokens();
			mPositions = new int[len];
			for (int i = 0; i < len; i++)
			{
				mPositions[i] = Integer.parseInt(tok.nextToken());
			}
		}

		String offset = input.getAttributeValue("offset");
		if (offset != null)
		{
			mOffset = Integer.parseInt(offset);
		}

		String inclusive = input.getAttributeValue("inclusive");
		if (inclusive != null)
		{
			// Boolean.parseBoolean returns true only for "true", ignoring case; any other text
			// gives false.
			mInclusive = Boolean.parseBoolean(inclusive);
		}
	}

	@Override
	protected TreePosition createDeserializedObject() throws SerializationException
	{
		// If the positions attribute was absent, null reaches the constructor here.
		return new TreePosition(mPositions, mOffset, mInclusive);
	}
}
