package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BaseFontSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.CharHeightPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColorPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColorValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColumnWidthPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ElementSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStylePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStyleValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingLevelsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ParentedPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObjectParent;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.UnitValueValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Utility methods regarding the style tree as far as related to the tree model.
 * 
 */
public class StyleTreeModelUtils
{
   /**
    * Return the path from the root to the parent property object of the given property
   *        value object. The path is represented by a list of indexes. 
    * @param pPropertyValueObject The property value object to determine the path for.
   *        If the parent property object is not of type {@link PropertyValueObjectParent}
   *        an empty list is returned. 
   */
   public static List<Integer> createPathToParentPropertyObject(PropertyValueObject pPropertyValueObject)
   {
      // The last entry is the index of the given object within its direct parent. Each step up the
      // chain is prepended, so the list reads from the outermost value parent down. Example: if
      // the object is child 2 of a parent that is child 0 of another value parent, the result is
      // [0, 2].
      final List<Integer> result = new ArrayList<Integer>();
      
      AbstractPropertyObject child = pPropertyValueObject;
      
      Object parent = pPropertyValueObject.getParent();
      // The walk ends at the first ancestor that is not a PropertyValueObjectParent, and that
      // ancestor adds no index.
      while (parent instanceof PropertyValueObjectParent)
      {
         // Inserting at position 0 keeps root-first order. List.indexOf yields -1 if the child is
         // not among its parent's children.
         result.add(0, ((PropertyValueObjectParent) parent).getChildren().indexOf(child));
         child = ((AbstractPropertyObject) parent);
         
         // Iterate
         parent = ((AbstractPropertyObject) parent).getParent();
      }
      
      return result;
   }
   
   /**
    * Return the path from the root to the parent property object of the given property
   *        object. The path is represented by a list of indexes. 
    * @param pPropertyObject The property object to determine the path for.
   *        If the parent property object is not of type {@link PropertyValueObjectParent}
   *        an empty list is returned. 
   */
   public static List<Integer> createPathToParentPropertyObject(PropertyObject pPropertyObject)
   {
      final List<Integer> result = new ArrayList<Integer>();
      
      return result;
   }

   /**
    * Get the property object of the given style object for the given property name.
    * @param property The style property to retrieve the property object for.
    * @param input The object to search for the property name.
    * @return The property object. If no property object could be found null is returned.
    */
   public static PropertyObject getPropertyObject(Property property, IStyleObject input)
   {
      PropertyObject propertyObject = null;
      List<IPropertyObject> propertyObjects = input.getPropertyObjects();
      for (IPropertyObject iPropertyObject : propertyObjects)
      {
         // The first property object whose property equals the given one wins. Additional property
         // objects are skipped.
         if (iPropertyObject instanceof PropertyObject && ((PropertyObject) iPropertyObject).getProperty().equals(property))
         {
            propertyObject = (PropertyObject) iPropertyObject;
            break;
         }
      }
      
      return propertyObject;
   }
   
   /**
    * Get the property value object belonging to the property object with given path (relative to the property object).
    * @param pParent The property object to start at.
    * @param pPath The path (relative to the property object) pointing to the property value object to return.
    * @return Returns the deepest {@link PropertyValueObject} reached along the path, or <code>null</code> if none was reached.
    */
   public static PropertyValueObject getPropertyValueObject(PropertyObject pParent, List<Integer> pPath)
   {
      PropertyValueObject result = null;
      
      // Any other kind of property object, including null, yields null without looking at the
      // path.
      if (pParent instanceof ParentedPropertyObject)
      {
         PropertyValueObjectParent parent = (PropertyValueObjectParent) pParent;
         // Each index descends one level. The walk stops early when a parent has no children, when
         // the index is at or beyond the child count, or when the reached child has no children of
         // its own. The last child reached is returned. Example: with path [1, 0] and child 1
         // being a leaf, child 1 is returned and the 0 is ignored.
         for (Integer integer : pPath)
         {
            if (parent.hasChildren() == false)
            {
               break;
            }
            
            List<PropertyValueObject> children = parent.getChildren();
            // Indexes must not be negative, since only too-large ones end the walk here.
            if (children.size() <= integer)
            {
               break;
            }

            result = children.get(integer);
            if (result instanceof PropertyValueObjectParent)
            {
               parent = (PropertyValueObjectParent) result;
            }
            else
            {
               break;
            }
         }
      }
      else
      {
         result = null;
      }
      
      return result;
   }

   /**
    * Get the property object to select for editing.
    * @param property The property to search for.
    * @param styleObject The {@link IStyleObject} containing the given property (if present).
    * @param path The path (starting from the property object) pointing to the requested {@link PropertyValueObject} of the
   *        the given property object, or <code>null</code> if the property object itself is requested.
   * @return Returns either the found {@link PropertyValueObject}, the found {@link PropertyObject} if the path does not point to
   *         a {@link PropertyValueObject} or <code>null</code> if nothing was found.
    */
   public static AbstractPropertyObject getAbstractPropertyObjectToSelect(Property property, IStyleObject styleObject, List<Integer> path)
   {
      PropertyObject propertyObject = getPropertyObject(property, styleObject);

      // A null or empty path, or one that reaches no value object, falls back to the property
      // object itself. That is null when the style object lacks the property.
      if (path != null && !path.isEmpty())
      {
         PropertyValueObject propertyValueObject = getPropertyValueObject(propertyObject, path);

         if (propertyValueObject != null)
         {
            return propertyValueObject;
         }
      }
      
      return propertyObject;
   }

   /**
    * Get the {@link AdditionalPropertyObject} of the given style object whose
    * {@link AdditionalPropertyObject#getName()} equals the given name, or <code>null</code> if there is none.
    */
   public static AbstractPropertyObject getAdditionalPropertyObjectToSelectByName(String propertyName, IStyleObject styleObject)
   {
      AdditionalPropertyObject additionalPropertyObject = null;
      List<IPropertyObject> propertyObjects = styleObject.getPropertyObjects();
      // Names are compared case-sensitively and the first match wins.
      for (IPropertyObject iPropertyObject : propertyObjects)
      {
         if (iPropertyObject instanceof AdditionalPropertyObject && ((AdditionalPropertyObject) iPropertyObject).getName().equals(propertyName))
         {
            additionalPropertyObject = (AdditionalPropertyObject) iPropertyObject;
            break;
         }
      }
      
      return additionalPropertyObject;
   }

   /**
    * Get the available level numbers. This are all numbers used by the other levels of the
    * same {@link Levels} object, ignoring {@link LevelValueObject#getValue()}.
    * @param pLevelValueObject The {@link LevelValueObject} object to start with.
    */
   public static List<Integer> getLevelNumbers(LevelValueObject pLevelValueObject)
   {
      List<Integer> levelNumbers = new ArrayList<Integer>();
      
      Object parent = pLevelValueObject.getParent();
      // A level value object outside a numbering levels property has no sibling levels to report,
      // so the list is empty.
      if (parent instanceof NumberingLevelsPropertyObject == false) return levelNumbers;
   
      Levels levels = ((NumberingLevelsPropertyObject) parent).getValue();
      Collection<Level> levelsList = levels.getLevels();
      
      for (Level level : levelsList)
      {
         // Levels equal to this object's own value are left out, so its own number is not reported
         // as taken.
         if (!level.equals(pLevelValueObject.getValue()))
            levelNumbers.add(level.getNumber());  
      }

      return levelNumbers;
   }

   /**
    * Get the first available number to be used with a level of the given levels.
    * If no levels are given 1 is returned.
    */
   public static int getFirstPossibleLevelNumber(Levels pNumberingLevels)
   {
      // Numbers are checked in the order getLevels returns them, against the run 1, 2, 3, and so
      // on. The first mismatch is returned, otherwise one past the last number. Example: 1, 2, 4
      // gives 3; 1, 2, 3 gives 4; 2, 3 gives 1. A gap is only found this way when the levels come
      // in ascending order.
      int intPossibleLevel = 1;
         
      Collection<Level> levelsList = null;
   
      // If levels are missing 1 is returned.
      if (pNumberingLevels != null)
      {
         levelsList = pNumberingLevels.getLevels();
         
         for (Level level : levelsList)
         {
            int levelValue = level.getNumber();
            if (levelValue != intPossibleLevel)
               return intPossibleLevel;
            intPossibleLevel = levelValue + 1;
         }
      }

      return intPossibleLevel;
   }

   /**
    * Check if the property object selected in the style object tree can be deleted.
    * @param styleTreeViewer The tree viewer to check.
    * @return Returns true if the selected element can be deleted.
    */
   public static boolean canDelete(TreeViewer styleTreeViewer)
   {
      Object firstElement = getViewerSelection(styleTreeViewer);
      
      if (firstElement instanceof AbstractPropertyObject)
      {
         AbstractPropertyObject abstractPropertyObject = (AbstractPropertyObject) firstElement;
         // Deletion needs both the topmost parent to be editable and the selected object itself to
         // allow deletion.
         IStyleObject topParent = abstractPropertyObject.getTopParent(abstractPropertyObject.getParent());
         boolean canBeEdited = topParent.canBeEdited();
         return (canBeEdited ? abstractPropertyObject.canDelete() : false);
      }
      
      return false;
   }

   /**
    * Generates a region name which is not used by the regions passed to this method.
    * <li>If "Body" is not used it will be used.</li>
    * <li>If "Body" is used it will try <code>Region, Region1, Region2,...</code></li>
    */
   public static String getAavailableDefaultRegionName(Iterable<Region> regions)
   {
      String result = "Body";
      List<String> regionNames = new ArrayList<>();
      for (Region region : regions)
      {
         // Names are compared in lower case, so "BODY" or "region1" also count as used.
         regionNames.add(region.getName().toLowerCase());
      }

      // Check if body is already used
      if (regionNames.contains(result.toLowerCase()))
      {
         // Candidates are tried as Region, Region1, Region2 and so on. The loop ends because the
         // existing names are finite. Example: with body, region and region1 present the result is
         // Region2.
         result = "Region";
         int cnt = 1;

         // Search for an unused region name.
         while (regionNames.contains(result.toLowerCase()))
         {
            result = "Region" + cnt;
            cnt++;
         }
      }

      return result;
   }
   
   /**
    * Check if the value of the selected property can be restored to the default value: The
    * value is present and it's not equal to the default value.
    * @param styleTreeViewer The tree viewer to check.
    * @return Returns true if value can be set to the default value.
    */
   public static boolean canRestoreToDefault(TreeViewer styleTreeViewer)
   {
      Object firstElement = getViewerSelection(styleTreeViewer);
      
      if (firstElement instanceof AbstractPropertyObject)
      {
         Object defaultValue = ((AbstractPropertyObject) firstElement).getDefaultValue();
         Object value = ((AbstractPropertyObject) firstElement).getValue();
         
         // Check if both values null (=> they are "equal")
         if (value==null && defaultValue==null) return false;

         // Nothing to restore if no value is set
         if (value==null) return false;

         // A set value with a null default counts as different and can be restored.
         if (!value.equals(defaultValue))
            return true;
      }
      
      return false;
   }
   
   /**
    * Check if an additional property object was selected in the style object tree.
    * @param styleTreeViewer The tree viewer to check.
    * @return Returns true if the selected element is an AdditionalPropertyObject.
    */
   public static boolean isAdditionalPropertyObjectSelected(TreeViewer styleTreeViewer)
   {
      Object firstElement = getViewerSelection(styleTreeViewer);
      
      if (firstElement instanceof AdditionalPropertyObject)
      {
         return true;
      }

      return false;      
   }

   /**
    * Determine if a context menu can be created.
    * @param styleTreeViewer The tree viewer to check.
    * @return Return true in case the context menu for this tree element can be created.
    * False otherwise.
    */
   public static boolean canCreateContextMenu(TreeViewer styleTreeViewer)
   {
      Object firstElement = getViewerSelection(styleTreeViewer);
      
      if (firstElement instanceof AbstractPropertyObject)
      {
         return true;
      }

      return false;      
   }
   
   /**
    * get the first element which is selected in the viewer
    * 
    * @param viewer a state valid viewer
    * @return the first selected element, may be <code>null</code>
    * if nothing is selected.
    * @throws ClassCastException if the viewer's selection is not a {@link IStructuredSelection}
    */
   private static Object getViewerSelection(TreeViewer viewer)
   {
      IStructuredSelection structuredSelection = (IStructuredSelection) viewer.getSelection();
      return structuredSelection.getFirstElement();
   }


   public static boolean canSwitchToConstant(TreeViewer pTreeViewer, AbstractStyleManager pStyleManager)
   {
      // The checks run in this order: no constants at all, a selection that is not a property
      // object, converter-based constant support, no constant of the matching type, and finally
      // the const-enabled class list.
      Object selection = getViewerSelection(pTreeViewer);
      Constants constants = pStyleManager.getConstants();
      List<Constants> refConstants = pStyleManager.getRefConstants();
      if (constants == null && refConstants == null) return false;
      if (selection instanceof AbstractPropertyObject == false)
         return false;
      @SuppressWarnings("rawtypes")
      Class baseValueClass = ((AbstractPropertyObject) selection).getBaseValueClass();
      @SuppressWarnings("rawtypes")
      Class valueType = (((AbstractPropertyObject) selection).getValue() != null ? ((AbstractPropertyObject) selection).getValueType() : null);
      @SuppressWarnings("rawtypes")
      Class constantType = Constants.VALUE_CLASS_MAP.get(valueType);
      if (constantType == null)
         constantType = Constants.VALUE_CLASS_MAP.get(baseValueClass);

      // Check if property value supports constants itself
      if (Constants.ConverterBasedSupportsConstants.class.isAssignableFrom(valueType != null ? valueType : baseValueClass))
      {
         return true;
      }

      // Local constants and referenced constants are searched together.
      List<Constants> constantsList = new ArrayList<Constants>();
      if (constants != null) constantsList.add(constants);
      if (refConstants != null) constantsList.addAll(refConstants);
      
      // Check if constants list contains constants of the correct type. If not we have to 
      // disable this action.
      if (isConstantsListEmpty(constantsList, constantType))
      {
         return false;
      }

      return isConstEnabledPropertyObject(selection);
   }

   /**
    * Check if the given property object supports constants.
    */
   private static boolean isConstEnabledPropertyObject(Object selection)
   {
      // Only these model classes offer constants. A new constant-capable property class has to be
      // added here for both switching to and creating constants.
      if (selection instanceof ColorPropertyObject == false
            && selection instanceof ColorValueObject == false
            && selection instanceof UnitValueValueObject == false
            && selection instanceof BaseFontSizePropertyObject == false
            && selection instanceof ColumnWidthPropertyObject == false
            && selection instanceof ElementSizePropertyObject == false
            && selection instanceof FontSizePropertyObject == false
            && selection instanceof FontStyleValueObject == false
            && selection instanceof CharHeightPropertyObject == false
            && selection instanceof FontStylePropertyObject == false)
         return false;

      return true;
   }

   /**
    * Check if a new style constant can be created based on the currently selected
    * property object.
    * 
    * @param pTreeViewer The tree viewer to check.
    * 
    * @return Return true if a new style constant can be created for the currently
    * selected property object.
    */
   public static boolean canCreateNewConstant(TreeViewer pTreeViewer)
   {
      Object selection = getViewerSelection(pTreeViewer);
      if (selection instanceof AbstractPropertyObject == false)
         return false;

      // Property must be const-enabled.
      if (isConstEnabledPropertyObject(selection) == false)
         return false;

      String value = ((AbstractPropertyObject) selection).getValueString();

      // Check if this value is no constant already
      if (Constants.parseConstantName(value) != null)
         return false;

      return true;
   }

   public static boolean isConstantsListEmpty(List<Constants> constantsList,
         @SuppressWarnings("rawtypes") Class constantType)
   {
      // Returns true for a null or empty list and when no Constants entry holds a constant of the
      // given type. A null filter result counts as none.
      if (constantsList == null)
         return true;
   
      boolean empty = true;
      for (Constants constants : constantsList)
      {
         List<AbstractConstant> byType = constants.filterByClass(constantType);
   
         if (byType != null && byType.isEmpty() == false)
         {
            empty = false;
            break;
         }
      }
      return empty;
   }

}
