/*
 * A marker reference that always uses the CONCAT operation, has TEXT as its predefined data type
 * and carries no input format. Instances come from Builder, which starts from the private
 * no-argument constructor, and cloneSpanItem runs the same builder with the new parent. When
 * undelete support is requested, UndeleteImpl takes a snapshot of the marker's builder state and
 * its resolved per-instance strings, and create later builds a fresh marker from that snapshot.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.HashMap;
import java.util.Map;

public class MarkerNumberingRef extends AbstractMarkerRef implements Undeletable<MarkerNumberingRef> {

  private MarkerNumberingRef() {
  }

  public MarkerNumberingRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence position) {
    super(name, placeholder, scope, position, MarkerOperation.CONCAT);
  }

  @Override
  public SpanItem cloneSpanItem(Span parent) {
    return new MarkerNumberingRef.Builder(parent).copyFrom(this).build();
  }

  @Override
  public AbstractValueFormat getInputFormat() {
    // Always null, because the builder's setInputFormat drops any format it is given.
    return null;
  }
  
  // --- builder ---
  public static Builder builder(SpanItemParent parent) {
    return new Builder(parent);
  }
  
  public Builder getBulder(SpanItemParent parent) {
    return builder(parent);
  }
  
  public static class Builder extends AbstractMarkerRef.AbstractMarkerRefBuilder<MarkerNumberingRef, Builder> {
    protected Builder(SpanItemParent parent) {
      super(parent);
    }

    @Override
    public Builder setInputFormat(AbstractValueFormat format) {
      // Ignores the format and returns the builder unchanged, so no built instance holds one.
      return this;
    }

    @Override
    protected MarkerNumberingRef createInstance() {
      return new MarkerNumberingRef();
    }

    @Override
    public DataType getPredefinedDataType() {
      return DataType.TEXT;
    }

    @Override
    protected Builder getThisBuilder() {
      return this;
    }

  }

  static class UndeleteImpl implements Undelete<MarkerNumberingRef> {
    private Builder mBuilder;
    // Resolved values of the deleted marker, restored on the recreated one.
    private Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

    public UndeleteImpl(MarkerNumberingRef marker) {
      // The builder gets a null parent, and create ignores its dom argument, so nothing here
      // attaches the recreated marker.
      mBuilder = MarkerNumberingRef.builder(null);
      initializeBuilder(marker);
    }

    private void initializeBuilder(MarkerNumberingRef marker) {
      mBuilder.copyFrom(marker);
      // Entries are copied into this object's own map, so later changes to the deleted marker's
      // map do not alter what create restores.
      mStringValuesMap.putAll(marker.mStringValuesMap);
    }

    @Override
    public MarkerNumberingRef create(Element dom) {
      MarkerNumberingRef result = mBuilder.build();
      // The values are put after build so they land on the newly built instance's map.
      result.mStringValuesMap.putAll(mStringValuesMap);
      return result;
    };
  }

  public Undelete<MarkerNumberingRef> createUndelete() {
    return new UndeleteImpl(this);
  }

}
