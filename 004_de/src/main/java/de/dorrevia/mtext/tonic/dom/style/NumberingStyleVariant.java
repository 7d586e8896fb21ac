/*
 * Defines a style variant belonging to a parent NumberingStyle that carries one property, the
 * numbering levels, read and written under the NumberingProperties.LEVELS key. Instances come only
 * from the nested Builder, which is reached through the static builder method or the shared
 * FACTORY and is always tied to a parent. Its setter stores the value through getBuiltInstance and
 * returns the builder, so calls can be chained.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingStyleVariant extends AbstractStyleVariant<Numbering, NumberingStyle>
	implements NumberingPropertyGroup
{
	@Override
	public Levels getLevels()
	{
		return getProperty(NumberingProperties.LEVELS);
	}



	@Override
	protected NumberingStyleVariant createInstance()
	{
		return new NumberingStyleVariant();
	}



	/**
	 * A factory used to create {@link NumberingStyleVariant} builders tied to a {@link NumberingStyle}.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<NumberingStyleVariant, Builder, Numbering, NumberingStyle>
	{
		@Override
		public Builder builder(NumberingStyle parent)
		{
			return new Builder(parent);
		}
	}



	/**
	 * A builder used to create {@link NumberingStyleVariant} instances tied to a {@link NumberingStyle}.
	 */
	public static class Builder extends AbstractStyleVariant.Builder<NumberingStyleVariant, Builder, Numbering, NumberingStyle>
	{
		/**
		 * Package-private, so code outside this package obtains a builder through builder(parent)
		 * or FACTORY.builder(parent).
		 */
		Builder(NumberingStyle parent)
		{
			super(parent);
		}



		@Override
		protected NumberingStyleVariant createInstance()
		{
			return new NumberingStyleVariant();
		}



		public Builder setLevels(Levels value)
		{
			getBuiltInstance().setProperty(NumberingProperties.LEVELS, value);
			return this;
		}
	}



	public static final BuilderFactory FACTORY = new BuilderFactory();



	/**
	 * Private, so instances come only from the two createInstance methods in this class and its
	 * Builder.
	 */
	private NumberingStyleVariant()
	{
	}



	public static Builder builder(NumberingStyle parent)
	{
		return new Builder(parent);
	}
}
