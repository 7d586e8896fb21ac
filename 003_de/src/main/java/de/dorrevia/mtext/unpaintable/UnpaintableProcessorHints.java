package de.dorrevia.mtext.unpaintable;

import java.awt.RenderingHints;

/**
 * The rendering hint that tells a Graphics2D which pass of the UnpaintableProcessor is painting.
 */
public final class UnpaintableProcessorHints
{
	private UnpaintableProcessorHints()
	{
	}

	private static final class StateKey extends RenderingHints.Key
	{
		StateKey(int privateKey)
		{
			super(privateKey);
		}

		@Override
		public boolean isCompatibleValue(Object value)
		{
			return value instanceof State;
		}
	}

	private static final class State
	{
		private final String mName;

		State(String name)
		{
			mName = name;
		}

		@Override
		public String toString()
		{
			return mName;
		}
	}

	/** The key of the processing state. */
	public static final RenderingHints.Key KEY_STATE = new StateKey(0x554e5031);

	/** No processing run is active. */
	public static final Object VALUE_STATE_OFF = new State("off");
	/** The source is painted to find the unpaintable areas. */
	public static final Object VALUE_STATE_EVALUATE = new State("evaluate");
	/** The source is painted into a workaround image. */
	public static final Object VALUE_STATE_BUILD_WORKAROUND_IMAGE = new State("build workaround image");
	/** A workaround image is put onto the target. */
	public static final Object VALUE_STATE_PUT_WORKAROUND_IMAGE = new State("put workaround image");
	/** The paintable parts of the source are painted onto the target. */
	public static final Object VALUE_STATE_RENDER = new State("render");
}
