/*
 * Holds paragraph-level style values and exposes one typed getter per property, across seven
 * property groups: background and border, content flow, orphans and widows, text correction,
 * alignment and indentation, accessibility, and text direction. Each getter passes a Property
 * constant to the inherited getProperty. The matching Builder setter passes that same constant to
 * setProperty on the instance being filled, so a getter and its setter always share one key.
 * Instances come only from createInstance, reached either directly or through a Builder. A Builder
 * is obtained from the static builder method or the shared FACTORY, and both take the parent
 * ParStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * The generic arguments bind the base class to Par and ParStyle. Implementing the group interfaces
 * lets code that handles a single group, such as alignment, read this variant without knowing its
 * concrete type.
 */
public class ParStyleVariant extends AbstractStyleVariant<Par, ParStyle> implements 
		BackgroundBorderPropertyGroup,
		ContentFlowPropertyGroup,
		OrphanWidowPropertyGroup,
		TextCorrectionPropertyGroup,
		AlignIndentPropertyGroup,
		AccessibilityPropertyGroup,
		BidiPropertyGroup {
	
	/**
	 * Background and border getters: each passes its BackgroundBorderProperties key to the
	 * inherited getProperty and returns the result as is. This class adds no fallback or
	 * conversion of its own.
	 */
	@Override
	public Color getBackgroundColor() {
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}
	@Override
	public Indents getMargin() {
		return getProperty(BackgroundBorderProperties.MARGIN);
	}
	@Override
	public Indents getPadding() {
		return getProperty(BackgroundBorderProperties.PADDING);
	}
	@Override
	public Borders getBorder() {
		return getProperty(BackgroundBorderProperties.BORDER);
	}
	@Override
	public Spacing getSpaceBefore() {
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}
	@Override
	public Spacing getSpaceAfter() {
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}
	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing() {
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}
	
	/**
	 * Content flow results are boxed types (Boolean, BreakType, AlignmentInParent), so unboxing a
	 * keep flag into a primitive boolean throws if getProperty returns null.
	 */
	@Override
	public Boolean getKeepWithNext() {
		return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
	}
	@Override
	public Boolean getKeepWithPrevious() {
		return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
	}
	@Override
	public Boolean getKeepTogether() {
		return getProperty(ContentFlowProperties.KEEP_TOGETHER);
	}
	@Override
	public BreakType getBreakBefore() {
		return getProperty(ContentFlowProperties.BREAK_BEFORE);
	}
	@Override
	public BreakType getBreakAfter() {
		return getProperty(ContentFlowProperties.BREAK_AFTER);
	}
	@Override
	public AlignmentInParent getVerticalPosition() {
		return getProperty(ContentFlowProperties.VERTICAL_POSITION);
	}
	
	/**
	 * Orphan and widow counts come back as Integer, and nothing here checks their sign or range.
	 */
	@Override
	public Integer getOrphans() {
		return getProperty(OrphanWidowProperties.ORPHANS);
	}
	@Override
	public Integer getWidows() {
		return getProperty(OrphanWidowProperties.WIDOWS);
	}
	
	/**
	 * Text correction pair: a NextCaseCorrection setting and a Boolean flag, both read from
	 * TextCorrectionProperties keys.
	 */
	@Override
	public NextCaseCorrection getNextCaseCorrection() {
		return getProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
	}
	@Override
	public Boolean getIgnoreCaseCorrection() {
		return getProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION);
	}
	
	/**
	 * Alignment and indentation getters: the left, right and first indents share the UnitValue
	 * type and differ only by the AlignIndentProperties key passed.
	 */
	@Override
	public Align getAlign() {
		return getProperty(AlignIndentProperties.ALIGN);
	}
	@Override
	public UnitValue getLeftIndent() {
		return getProperty(AlignIndentProperties.LEFT_INDENT);
	}
	@Override
	public UnitValue getRightIndent() {
		return getProperty(AlignIndentProperties.RIGHT_INDENT);
	}
	@Override
	public UnitValue getFirstIndent() {
		return getProperty(AlignIndentProperties.FIRST_INDENT);
	}
	@Override
	public LineSpacing getLineSpacing() {
		return getProperty(AlignIndentProperties.LINE_SPACING);
	}
	@Override
	public Tabs getTabs() {
		return getProperty(AlignIndentProperties.TABS);
	}
	/**
	 * Returns a plain String rather than a style object, so resolving it to an actual style is
	 * left to the caller.
	 */
	@Override
	public String getNextStyle() {
		return getProperty(AlignIndentProperties.NEXT_STYLE);
	}
	/**
	 * Declared as Integer, not Boolean, so keep that type when writing it through
	 * setAllowVerticalTruncation.
	 */
	@Override
	public Integer getAllowVerticalTruncation() {
		return getProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION);
	}
	@Override
	public Boolean getWrap() {
		return getProperty(AlignIndentProperties.WRAP);
	}
	
	/**
	 * Accessibility and bidi each contribute a single property: role here, text direction below.
	 */
	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}
	
	@Override
	public TextDirection getDirection() {
		return getProperty(BidiProperties.DIRECTION);
	}
	
	/**
	 * Supplies a new, empty ParStyleVariant of this concrete type to the base class. A hook like
	 * this is needed because the constructor is private.
	 */
	@Override
	protected ParStyleVariant createInstance() {
		return new ParStyleVariant();
	}
	
	/**
	 * Factory form of the static builder method, so generic code holding an
	 * AbstractStyleVariant.BuilderFactory can create ParStyleVariant builders. Each call returns a
	 * new Builder for the given parent.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<ParStyleVariant, ParStyleVariant.Builder, Par, ParStyle> {
		@Override
		public ParStyleVariant.Builder builder(ParStyle parent) {
			return new ParStyleVariant.Builder(parent);
		}
	}
	
	/**
	 * Shared factory instance; BuilderFactory has no fields, so one instance serves all callers.
	 */
	public static final ParStyleVariant.BuilderFactory FACTORY = new ParStyleVariant.BuilderFactory();
	
	/**
	 * Private, so variants are made only inside this class, by createInstance here or in Builder.
	 */
	private ParStyleVariant() {
	}

	/**
	 * Gives the same result as FACTORY.builder(parent): a new Builder on every call.
	 */
	public static ParStyleVariant.Builder builder(ParStyle parent) {
		return new ParStyleVariant.Builder(parent);
	}

	/**
	 * Fluent builder: each setter stores one value on the instance returned by getBuiltInstance
	 * and returns this, so calls can be chained.
	 */
	public static class Builder extends AbstractStyleVariant.Builder<ParStyleVariant, Builder, Par, ParStyle> {
		/**
		 * Package-private, so outside code gets builders through builder(parent) or FACTORY. The
		 * parent ParStyle is handed to the base Builder unchanged.
		 */
		Builder(ParStyle parent) {
			super(parent);
		}
		
		/**
		 * Gives the base Builder the empty ParStyleVariant it fills. It can call the private
		 * constructor because Builder is nested in ParStyleVariant.
		 */
		@Override
		protected ParStyleVariant createInstance() {
			return new ParStyleVariant();
		}
		
		/**
		 * Each setter uses the same Property constant as the matching getter, so a value set here
		 * is what that getter reads back. A null argument is forwarded to setProperty unchanged.
		 */
		public ParStyleVariant.Builder setBackgroundColor(Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public ParStyleVariant.Builder setMargin(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public ParStyleVariant.Builder setPadding(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public ParStyleVariant.Builder setBorder(Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public ParStyleVariant.Builder setSpaceBefore(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public ParStyleVariant.Builder setSpaceAfter(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		public ParStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		/**
		 * Content flow setters take boxed Boolean, BreakType and AlignmentInParent values,
		 * matching the getter types.
		 */
		public ParStyleVariant.Builder setKeepWithNext(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}

		public ParStyleVariant.Builder setKeepWithPrevious(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}

		public ParStyleVariant.Builder setKeepTogether(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}

		public ParStyleVariant.Builder setBreakBefore(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}

		public ParStyleVariant.Builder setBreakAfter(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}

		public ParStyleVariant.Builder setVerticalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}
		
		/**
		 * No range check on the count: negative or zero values reach setProperty as given.
		 */
		public ParStyleVariant.Builder setOrphans(Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
			return this;
		}
		
		public ParStyleVariant.Builder setWidows(Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
			return this;
		}
		
		public ParStyleVariant.Builder setNextCaseCorrection(NextCaseCorrection value) {
			getBuiltInstance().setProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, value);
			return this;
		}
		
		public ParStyleVariant.Builder setIgnoreCaseCorrection(Boolean value) {
			getBuiltInstance().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, value);
			return this;
		}
		
		public ParStyleVariant.Builder setAlign(Align value) {
			getBuiltInstance().setProperty(AlignIndentProperties.ALIGN, value);
			return this;
		}
		
		public ParStyleVariant.Builder setLeftIndent(UnitValue value) {
			getBuiltInstance().setProperty(AlignIndentProperties.LEFT_INDENT, value);
			return this;
		}
		
		public ParStyleVariant.Builder setRightIndent(UnitValue value) {
			getBuiltInstance().setProperty(AlignIndentProperties.RIGHT_INDENT, value);
			return this;
		}
		
		public ParStyleVariant.Builder setFirstIndent(UnitValue value) {
			getBuiltInstance().setProperty(AlignIndentProperties.FIRST_INDENT, value);
			return this;
		}
		
		public ParStyleVariant.Builder setLineSpacing(LineSpacing value) {
			getBuiltInstance().setProperty(AlignIndentProperties.LINE_SPACING, value);
			return this;
		}
		
		public ParStyleVariant.Builder setTabs(Tabs value) {
			getBuiltInstance().setProperty(AlignIndentProperties.TABS, value);
			return this;
		}
		
		/**
		 * Stores only a style name; no lookup or existence check of the named style is done here.
		 */
		public ParStyleVariant.Builder setNextStyle(String value) {
			getBuiltInstance().setProperty(AlignIndentProperties.NEXT_STYLE, value);
			return this;
		}
		
		/**
		 * Takes Integer to match getAllowVerticalTruncation, even though other flags in this
		 * builder are Boolean.
		 */
		public ParStyleVariant.Builder setAllowVerticalTruncation(Integer value) {
			getBuiltInstance().setProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION, value);
			return this;
		}
		
		public ParStyleVariant.Builder setWrap(Boolean value) {
			getBuiltInstance().setProperty(AlignIndentProperties.WRAP, value);
			return this;
		}
		
		/**
		 * Role and direction setters each write the single key of their group,
		 * AccessibilityProperties.ROLE and BidiProperties.DIRECTION.
		 */
		public ParStyleVariant.Builder setRole(RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}
		
		public ParStyleVariant.Builder setDirection(TextDirection value) {
			getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
			return this;
		}
	}
}
