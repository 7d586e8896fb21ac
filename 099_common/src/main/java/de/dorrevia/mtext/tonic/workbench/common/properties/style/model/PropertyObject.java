/*
 * A top-level tree row that ties one style Property to its value inside an IStyleObject parent. An
 * edit through changeValue runs with a CaretFocusContext pushed on the ContextRegistry. It stores
 * the new value and forwards it to the parent's changeProperty with an empty source path. Deletion
 * asks the parent to drop the property and then removes this row from the parent's list. Defaults
 * are read from the parent's AbstractStyle unless a subclass overrides getDefaultValue.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Model class representing a pair of one AbstractStyle Property and a property value.
 * </p>
 * <p>
 * Instances of this class will be displayed in a TreeViewer of the properties view.
 * </p>
 */
public abstract class PropertyObject<V> extends
   AbstractPropertyObject<IStyleObject, V> implements
   IPropertyObject
{
   private Property mProperty;

   public PropertyObject(
         IStyleObject parent,
         Property property,
         V propertyValue)
   {
      super(parent, propertyValue);
      // Set only here. getName, getCategory and every call to the parent use it.
      mProperty = property;
   }

   /**
    * @return the property
    */
   public Property getProperty()
   {
      return mProperty;
   }

   //interface: ITreeObject
   @Override
   public String getName()
   {
      return mProperty.getSerializedName();
   }

   //interface: IPropertyObject
   public String getCategory()
   {
      // Three cases are regrouped for display. REDUCE_MULTIPLE_BLANKS and HORIZONTAL_POSITION are
      // matched by identity, and anything in PageBreakBorderPropertyGroup is shown under
      // BackgroundBorderPropertyGroup. All other properties keep their own group.
      if (mProperty == HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS)
      {
         return "TextCorrectionPropertyGroup";
      }
      if (mProperty == HorizontalPositionProperties.HORIZONTAL_POSITION)
      {
         return "ContentFlowPropertyGroup";
      }
      // getGroup must not return null here, or equals throws.
      if (mProperty.getGroup().equals("PageBreakBorderPropertyGroup")) //$NON-NLS-1$
      {
         return "BackgroundBorderPropertyGroup"; //$NON-NLS-1$   
      }
      return mProperty.getGroup();
   }

   public void changeValue(V newValue)
   {
      // The context is pushed before the value is applied and popped in finally, so it is removed
      // even when the parent's change handling throws.
      ContextRegistry.getInstance().push(
            CaretFocusContext.class,
            CaretFocusContext.INSTANCE);
      try
      {
         // A top-level edit passes an empty source path, while nested value objects build a path
         // that leads up to their PropertyObject.
         List<Integer> path = new ArrayList<Integer>();
         applyValue(newValue, path);
      }
      finally
      {
         ContextRegistry.getInstance().pop(CaretFocusContext.class);
      }
   }

   @Override
   protected void applyValue(V newValue, List<Integer> sourceObjectPath)
   {
      IStyleObject parent = getParent();
      V propertyObjectValue = this.getValue();
      // Clearing a value that is already unset does nothing. An unset old value with a non-null
      // new value is always written without asking canChangeValue. In every other case
      // canChangeValue decides.
      if ((propertyObjectValue == null) && (newValue == null))
      {
         return;
      }
      if ((propertyObjectValue == null) || canChangeValue(newValue))
      {
         setValue(newValue);
         // The local value is updated before the parent is told, so the row already holds the new
         // value while the parent handles the change.
         parent.changeProperty(mProperty, newValue, sourceObjectPath);
      }
   }

   public void deleteValue()
   {
      IStyleObject parent = getParent();
      // The style entry is removed first, and only then is this row dropped from the parent's list
      // of property objects.
      parent.deleteProperty(getProperty(), getValue());
      parent.getPropertyObjects().remove(this);
   }

   public boolean canDelete()
   {
      return true;
   }

   public void restoreDefaultValue()
   {
      // Goes through changeValue, so the default gets the same context push and the same
      // canChangeValue rule as a user edit.
      changeValue(getDefaultValue());
   }

   @SuppressWarnings("unchecked")
   @Override
   public V getDefaultValue()
   {
      // this is the default way to get the default value of a property
      V defaultValue =
            (V)((AbstractStyle)getParent().getStyle()).getDefaultValue(mProperty);

      return defaultValue;
   }
}
