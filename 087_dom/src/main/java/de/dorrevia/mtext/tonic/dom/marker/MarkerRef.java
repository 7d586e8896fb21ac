/*
 * A general marker reference whose operation is chosen by the caller, with an optional input
 * format and data type that are stored as given, null included, unlike the page and numbering
 * variants. resolveText turns the reference into text for one part instance: it tries a stored
 * value first, then the joined text of pre-resolved markers, then the placeholder. Builder sets
 * fields directly on the instance being built, while the public setters pass the old and new
 * values with a PropertySetter to setSpanItemProperty. Cloning and undelete both go through
 * Builder.copyFrom.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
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
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerRef extends AbstractMarkerRef implements Undeletable<MarkerRef> {
  private AbstractValueFormat mInputFormat;
  private DataType mDataType;
  
  private MarkerRef() {
  }
  
	public MarkerRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence position, MarkerOperation operation) {
		super(name, placeholder, scope, position, operation);
	}
  
  public AbstractValueFormat getInputFormat() {
  	return mInputFormat;
  }

  public String toString() {
    // The data type and input format are not part of this text.
    return "MarkerRef[name="+ getName() +", mPlaceholder="+mPlaceholder+", mScope="+getScope()+", mPosition="+mOccurrence+", mOperation="+mOperation+"]";
  }
  
  public Operation setDataType(Span parent, DataType type) {
    return setSpanItemProperty(parent, mDataType, type, DATA_TYPE_SETTER);
  }

  // --- inputFormat
  public static final String INPUT_FORMAT_PROPERTY = "MarkerRef.InputFormat";
  /**
   * Raw type, and the field is written as given, so a null format stays null.
   */
  private static final AbstractElement.PropertySetter INPUT_FORMAT_SETTER = new AbstractElement.PropertySetter<MarkerRef, AbstractValueFormat>() {
    public void setProperty(MarkerRef element, AbstractValueFormat value) {
      element.mInputFormat = value;
    }

    public String getPropertyName() {
      return INPUT_FORMAT_PROPERTY;
    }
  };
  
  public Operation setInputFormat(Span parent, AbstractValueFormat format) {
		return setSpanItemProperty(parent, mInputFormat, format, INPUT_FORMAT_SETTER);
	}

  @Attribute
  public DataType getDataType() {
    return mDataType;
  }

	public String resolveText(AbstractPartInstance instance, Language language) {
		// A value already stored for this instance wins and is returned as is.
		String stringValue = mStringValuesMap.get(instance);
		if (stringValue == null) {
			List<MarkerInfo> preresolvedMarkers = getPreresolvedMarkers(instance);
			// An empty list yields "" rather than the placeholder; only a null list falls through
			// to it.
			if (preresolvedMarkers != null) {
				StringBuilder value = new StringBuilder();
				for (MarkerInfo mi : preresolvedMarkers) {
					// Each marker resolves against its own instance, not the one passed in; for
					// example, markers resolving to "1" and "2" give "12".
					value.append(mi.resolveText(mi.getInstance(), language));
				}
				// The joined text is not stored in mStringValuesMap, so the next call joins the
				// markers again.
				stringValue = value.toString();
			}
		}
		// When nothing resolved, the placeholder is used, or "" when the placeholder is null too.
		return stringValue != null ? stringValue : (mPlaceholder == null ? "" : mPlaceholder);
	}
  
  // --- dataType
  public static final String DATA_TYPE_PROPERTY = "MarkerRef.DataType";
  private static final AbstractElement.PropertySetter DATA_TYPE_SETTER = new AbstractElement.PropertySetter<MarkerRef, DataType>() {
    public void setProperty(MarkerRef element, DataType value) {
      element.mDataType = value;
    }

    public String getPropertyName() {
      return DATA_TYPE_PROPERTY;
    }
  };
  
  // --- builder ---
  public static Builder builder(SpanItemParent parent) {
    return new Builder(parent);
  }
  
  public Builder getBulder(SpanItemParent parent) {
    return builder(parent);
  }
  
  public static class Builder extends AbstractMarkerRef.AbstractMarkerRefBuilder<MarkerRef, Builder> {
    protected Builder(SpanItemParent parent) {
      super(parent);
    }
    
    @Override
    public Builder copyFrom(MarkerRef instanceToCopy) {
      // Copies the data type and input format, possibly null, before the inherited fields.
      setDataType(instanceToCopy.getDataType());
      setInputFormat(instanceToCopy.getInputFormat());
      return super.copyFrom(instanceToCopy);
    }

    @Override
    protected MarkerRef createInstance() {
      return new MarkerRef();
    }
    
    public Builder setInputFormat(AbstractValueFormat inputFormat) {
      getBuiltInstance().mInputFormat = inputFormat;
      return this;
    }
    
    public Builder setDataType(DataType dataType) {
      getBuiltInstance().mDataType = dataType;
      return this;
    }
    
    /**
     * Always TEXT, independent of the mDataType field set through setDataType.
     */
    public DataType getPredefinedDataType() {
      return DataType.TEXT;
    }
    
    protected Builder getThisBuilder() {
      return this;
    }
  }
  
  public Undelete<MarkerRef> createUndelete() {
    return new UndeleteImpl(this);
  }

  static class UndeleteImpl implements Undelete<MarkerRef> {
    private Builder mBuilder;
    // Resolved values of the deleted marker, restored on the recreated one.
    private Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

    public UndeleteImpl(MarkerRef marker) {
      // The builder is built without a parent, and create does not use its dom argument either.
      mBuilder = MarkerRef.builder(null);
      initializeBuilder(marker);
    }

    private void initializeBuilder(MarkerRef marker) {
      mBuilder.copyFrom(marker);
      // This is a separate copy, so later changes to the deleted marker's map do not reach the
      // restore.
      mStringValuesMap.putAll(marker.mStringValuesMap);
    }

		@Override
		public MarkerRef create(Element dom) {
			MarkerRef result = mBuilder.build();
			// The values are put after build so they sit on the new instance's own map.
			result.mStringValuesMap.putAll(mStringValuesMap);
			return result;
		};
  }
  
  public SpanItem cloneSpanItem(Span parent) {
    return new MarkerRef.Builder(parent).copyFrom(this).build();
  }
}
