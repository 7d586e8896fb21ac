/*
 * Exposes one immutable DataUri to the Eclipse properties view as three properties: the URI, the
 * alternative URI and the if-not-exist choice. Descriptors come from the supplied
 * PropertyDescriptorInfo array. Reads map each property ID to a DataUri getter. Every write
 * replaces the held DataUri with a rebuilt copy, so getEditableValue returns whichever instance is
 * current.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class DataUriPropertySource implements IPropertySource
  {
    private DataUri mDataUri;
    /**
     * Descriptor recipes, each turned into a fresh IPropertyDescriptor on every
     * getPropertyDescriptors call.
     */
    private PropertyDescriptorInfo[] mPropertyDescriptors;

    public DataUriPropertySource(DataUri dataUri, PropertyDescriptorInfo[] propertyDescriptors)
      {
        mDataUri = dataUri;
        mPropertyDescriptors = propertyDescriptors;
      }

    @Override
    public Object getEditableValue()
      {
        return mDataUri;
      }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
      {
        PropertyDescriptorInfo[] stringPropertyDescriptors = mPropertyDescriptors;

        List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
        for (PropertyDescriptorInfo stringPropertyDescriptor : stringPropertyDescriptors)
          {
            descriptors.add(stringPropertyDescriptor.createPropertyDescriptor(this));
          }

        return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
      }

    @Override
    public Object getPropertyValue(Object id)
      {
        if (PropertyDescriptors.DATA_URI_PROPERTY.equals(id))
          {
            if (mDataUri != null)
              {
                return mDataUri.getUri();
              }
            else
              return null;
          }
        else if (PropertyDescriptors.DATA_URI_ALTERNATIVE_URI_PROPERTY.equals(id))
          {
            if (mDataUri != null)
              {
                return mDataUri.getAlternativeUri();
              }
            else
              return null;
          }
        else if (PropertyDescriptors.DATA_URI_IF_NOT_EXIST_PROPERTY.equals(id))
          {
            if (mDataUri != null)
              {
                IfNotExist ifNotExist = mDataUri.getIfNotExist();
                // The choice is reported as its enum ordinal, so the second IfNotExist constant
                // reads as 1. -1 stands for no choice, both when IfNotExist is unset and when
                // there is no DataUri.
                return (ifNotExist != null ? ifNotExist.ordinal() : -1);
              }
            else
              return -1;
          }

        return null;
      }

    @Override
    public boolean isPropertySet(Object id)
      {
        // Reports no property as set, matching resetPropertyValue, which does nothing.
        return false;
      }

    @Override
    public void resetPropertyValue(Object id)
      {
        // no support
      }

    @Override
    public void setPropertyValue(Object id, Object value)
      {
        // The DataUri is rebuilt rather than mutated: each branch copies the two untouched fields
        // from the current instance and swaps in the new value. Unknown IDs leave the DataUri as
        // it is.
        if (PropertyDescriptors.DATA_URI_PROPERTY.equals(id))
          {
            mDataUri = DataUri.builder().setUri((String) value).setAlternativeUri(mDataUri.getAlternativeUri()).setIfNotExist(mDataUri.getIfNotExist())
                .build();
          }
        else if (PropertyDescriptors.DATA_URI_ALTERNATIVE_URI_PROPERTY.equals(id))
          {
            mDataUri = DataUri.builder().setUri(mDataUri.getUri()).setAlternativeUri((String) value).setIfNotExist(mDataUri.getIfNotExist()).build();
          }
        else if (PropertyDescriptors.DATA_URI_IF_NOT_EXIST_PROPERTY.equals(id))
          {
            // The incoming value is an Integer ordinal, the inverse of getPropertyValue, so 1
            // selects IfNotExist.values()[1].
            mDataUri = DataUri.builder().setUri(mDataUri.getUri()).setAlternativeUri(mDataUri.getAlternativeUri()).setIfNotExist(IfNotExist.values()[(Integer) value])
                .build();
          }
      }
  }
