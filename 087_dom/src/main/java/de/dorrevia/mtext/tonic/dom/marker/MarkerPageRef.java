/*
 * A marker reference that always uses CONCAT, has NUMBER as its predefined data type, ignores
 * input formats and adds a page-number position and a page-number scope. The two page fields are
 * never null, because the private setters replace null with PageNumber.DEFAULT_POSITION and
 * AbstractScopedSpanItem.DEFAULT_SCOPE, and both Builder and the PropertySetter constants go
 * through those setters. The public setters hand the current value and a setter to
 * setSpanItemProperty and return its Operation. Cloning and undelete both rebuild through
 * Builder.copyFrom, which carries the page fields over before the inherited fields.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.HashMap;
import java.util.Map;

public class MarkerPageRef extends AbstractMarkerRef implements Undeletable<MarkerPageRef> {
  /**
   * Both fields start at the same defaults the private setters fall back to, so an unset marker
   * and one set to null look alike.
   */
  private PageNumberPosition mPagePosition = PageNumber.DEFAULT_POSITION;
	private PageNumberScope mPageScope = AbstractScopedSpanItem.DEFAULT_SCOPE;

	private MarkerPageRef() {
	}

	public MarkerPageRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence position) {
		super(name, placeholder, scope, position, MarkerOperation.CONCAT);
	}

	@Override
	public AbstractValueFormat getInputFormat() {
		return null;
	}

  @Override
  public String toString() {
    return "MarkerPageRef[name=" + getName() + ", mPlaceholder=" + mPlaceholder + ", mScope=" + getScope() +", mOccurence="+ mOccurrence + ", mOperation="
        + mOperation + ", mPagePosition=" + mPagePosition + ", mPageScope=" + mPageScope + "]";
  }	

	@Override
	public Undelete<MarkerPageRef> createUndelete() {
		return new UndeleteImpl(this);
	}

	// --- builder ---
	public static Builder builder(SpanItemParent parent) {
		return new Builder(parent);
	}

	public Builder getBulder(SpanItemParent parent) {
		return builder(parent);
	}

	public static class Builder extends AbstractMarkerRef.AbstractMarkerRefBuilder<MarkerPageRef, Builder> {
		protected Builder(SpanItemParent parent) {
			super(parent);
		}

		@Override
		public Builder setInputFormat(AbstractValueFormat format) {
			// Drops the format, so getInputFormat returns null for every instance.
			return this;
		}

		@Override
		protected MarkerPageRef createInstance() {
			return new MarkerPageRef();
		}

		@Override
		public DataType getPredefinedDataType() {
			return DataType.NUMBER;
		}

		@Override
		protected Builder getThisBuilder() {
			return this;
		}

		public Builder setPagePosition(PageNumberPosition position) {
			// Writes straight to the instance under construction without producing an Operation,
			// and null becomes the default here too.
			getBuiltInstance().setPagePosition(position);
			return this;
		}

		public Builder setPageScope(PageNumberScope scope) {
			getBuiltInstance().setPageScope(scope);
			return this;
		}

		@Override
		public Builder copyFrom(MarkerPageRef instanceToCopy) {
			// The values are read through getters, so the copied values are never null.
			setPagePosition(instanceToCopy.getPagePosition());
			setPageScope(instanceToCopy.getPageScope());
			return super.copyFrom(instanceToCopy);
		}

	}

	static class UndeleteImpl implements Undelete<MarkerPageRef> {
		private Builder mBuilder;
		// Resolved values of the deleted marker, restored on the recreated one.
		private Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

		public UndeleteImpl(MarkerPageRef marker) {
			// No parent is given here, and create ignores its dom argument.
			mBuilder = MarkerPageRef.builder(null);
			initializeBuilder(marker);
		}

		private void initializeBuilder(MarkerPageRef marker) {
			mBuilder.copyFrom(marker);
			// The map is copied, so later changes to the deleted marker's values do not reach the
			// restored one.
			mStringValuesMap.putAll(marker.mStringValuesMap);
		}

		@Override
		public MarkerPageRef create(Element dom) {
			MarkerPageRef result = mBuilder.build();
			// The values are put after build so they sit on the new instance.
			result.mStringValuesMap.putAll(mStringValuesMap);
			return result;
		};
	}

	@Override
  public SpanItem cloneSpanItem(Span parent) {
    return new MarkerPageRef.Builder(parent).copyFrom(this).build();
  }
  // --- pagePosition
  public static final String PAGE_POSITION_PROPERTY = "PageNumber.Position";
  /**
   * Routes through the private setter, so a null value also resets the field to DEFAULT_POSITION.
   */
  private static final AbstractElement.PropertySetter<MarkerPageRef, PageNumberPosition> PAGE_POSITION_SETTER = new AbstractElement.PropertySetter<MarkerPageRef, PageNumberPosition>() {
    public void setProperty(MarkerPageRef element, PageNumberPosition value) {
      element.setPagePosition(value);
    }

    public String getPropertyName() {
      return PAGE_POSITION_PROPERTY;
    }
  };

 
  public PageNumberPosition getPagePosition() {
    return mPagePosition;
  }

  public PageNumberScope getPageScope() {
    return mPageScope;
  }

  public Operation setPagePosition(Span parent, PageNumberPosition position) {
    // Hands the current position, the new one and PAGE_POSITION_SETTER to setSpanItemProperty and
    // returns the Operation it yields.
    return setSpanItemProperty(parent, mPagePosition, position, PAGE_POSITION_SETTER);
  }

  public Operation setPageScope(Span parent, PageNumberScope scope) {
    return setSpanItemProperty(parent, mPageScope, scope, PAGE_SCOPE_SETTER);
  }

  private void setPagePosition(PageNumberPosition position) {
    // Null falls back to the default, so setPagePosition(null) leaves mPagePosition equal to
    // PageNumber.DEFAULT_POSITION.
    mPagePosition = position != null ? position : PageNumber.DEFAULT_POSITION;
  }

  private void setPageScope(PageNumberScope scope) {
    mPageScope = scope != null ? scope : AbstractScopedSpanItem.DEFAULT_SCOPE;
  }

  // --- pageScope
  public static final String PAGE_SCOPE_PROPERTY = "PageNumber.Scope";
  /**
   * Like PAGE_POSITION_SETTER, it calls the private setter that replaces null with the default.
   */
  private static final AbstractElement.PropertySetter<MarkerPageRef, PageNumberScope> PAGE_SCOPE_SETTER = new AbstractElement.PropertySetter<MarkerPageRef, PageNumberScope>() {
    public void setProperty(MarkerPageRef element, PageNumberScope value) {
      element.setPageScope(value);
    }

    public String getPropertyName() {
      return PAGE_SCOPE_PROPERTY;
    }
  };
}
