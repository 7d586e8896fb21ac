package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedComponent;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldEvent;
import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;
import de.dorrevia.mtext.workbench.common.syntax.IAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IInteractiveAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IRequiredAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.forms.parts.FormFieldRenderedComponentFactory;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Base class for IForms form fields.
 */
public abstract class AbstractFormFieldObject extends SimpleObject
   implements DisplayTextResolvingObject, IAbstractFormFieldObject
{
   /**
    * Resolution base: horizontal DPI of the current display.
    */
   public final static int DPI = Display.getCurrent ().getDPI ().x;
   
   // container that includes this object
   private FormFieldContainerSyntax mFormFieldContainerSyntax;
   // display text resolver
   protected GrfDisplayTextResolver mResolver;

   /**
    * Create new object.
    * @param element GrfObjectSyntax element
    */
   AbstractFormFieldObject (ISyntaxElement element)
   {
      // Field initializers run after this call, so the superclass constructor sees
      // mFormFieldContainerSyntax and mResolver still null.
      super (element);
   }
   
   /**
    * Default constructor where the syntax element is set with setElement later.
    */
   AbstractFormFieldObject ()
   {
      // The element stays null until setElement is called. Any getAtomSyntax-based accessor used
      // before then fails.
      this (null);
   }

   /**
    * Return default width (in pixels).
    * @return default width
    */
   protected abstract int getDefaultWidth ();
   
   /**
    * Return default height (in pixels).
    * @return default height
    */
   protected abstract int getDefaultHeight ();
   
   /**
    * Return the type of this form field.
    * @return Type
    */
   public abstract FormFieldControlType getType ();
   
   /**
    * Set form component properties based on this object's properties.
    * @param area Form component
    */
   public abstract void setupFormComponent (FormComponent area);

   /**
    * Return the rendered component to draw this object.
    * @return Rendered component
    */
   public RenderedComponent getRenderedComponent ()
   {
      RenderedComponent result = FormFieldRenderedComponentFactory.getRenderedComponent (this);
      return result;
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.DisplayTextResolvingObject#setDisplayTextResolver(de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver)
    */
   public void setDisplayTextResolver (GrfDisplayTextResolver resolver)
   {
      mResolver = resolver;
   }
   
   /**
    * Return the bounds of this edit syntax object that should be used to display it.
    * @return Bounds
    */
   public Rectangle getBounds ()
   {
      // Original bounds are relative to the enclosing container. Only the location is shifted into
      // designer coordinates; the size is kept.
      Rectangle bounds = getOriginalBounds ();
      
      // translate to designer view
      Point p = computeDesignerPosition (bounds.x, bounds.y);
      bounds.setLocation (p);
      
      return bounds;
   }

   /**
    * Compute position using position of the container.
    * @param x Original X
    * @param y Original Y
    * @return Adapted position
    */
   protected Point computeDesignerPosition (int x, int y)
   {
      FormFieldContainerSyntax container = getContainerSyntax ();
      // Exact inverse of computeElementPosition. For example, a container at (100,50) maps element
      // point (10,20) to designer point (110,70).
      return translatePoint (container, x, y, false);
   }

   /**
    * Compute position using position of the container. Returns position in relation to edited element.
    * @param x Translated X
    * @param y Translated Y
    * @return Adapted position
    */
   protected Point computeElementPosition (int x, int y)
   {
      FormFieldContainerSyntax container = getContainerSyntax ();
      // Subtracts the container position, so (110,70) maps back to (10,20) for a container at
      // (100,50).
      return translatePoint (container, x, y, true);
   }

   /**
    * Translate point using position of form field container.
    * @param container Container
    * @param x Original x
    * @param y Original y
    * @param negativeTranslation True, if translation is reverted
    * @return Translated point
    */
   private Point translatePoint (FormFieldContainerSyntax container, int x, int y, boolean negativeTranslation)
   {
      Point position = new Point (x, y);
      // Without a container, or a container without a view position, the point is returned
      // unchanged.
      if (container != null)
      {
         // get location of container
         de.dorrevia.mtext.editor.device.Point parentPosition = container.getViewPosition ();
         if (parentPosition != null)
         {
            // translate by container position
            Transform transform = new Transform ();
            if (negativeTranslation)
            {
               transform.setTranslation (-parentPosition.getX (), -parentPosition.getY ());
            }
            else
            {
               transform.setTranslation (parentPosition.getX (), parentPosition.getY ());
            }
            position = transform.getTransformed (position);
         }
      }
      
      return position;
   }

   /**
    * Convert pixel to inch.
    * @param px Pixel
    * @return Inch
    */
   protected double px2inch (int px)
   {
      // Uses the DPI fixed at class load. For example, 192 px at 96 DPI gives 2.0 inches.
      return ((double) px) / DPI;
   }

   /**
    * Convert inch to pixel.
    * @param inch Inch
    * @return Pixel
    */
   protected double inch2px (double inch)
   {
      return inch * DPI;
   }

   /**
    * Return container of edit syntax.
    * @return Container syntax; null if edit syntax is not in a container
    */
   public FormFieldContainerSyntax getContainerSyntax ()
   {
      // Only a found container is cached. A null result is searched again on every call. Nothing
      // in this class clears the cache if the element changes.
      if (mFormFieldContainerSyntax == null)
      {
         ISyntaxElement element = getElement ();
         mFormFieldContainerSyntax = getContainerSyntax (element);
      }
      return mFormFieldContainerSyntax;
   }

   /**
    * Return the size in internal units, or the default size if none is set.
    * @param size Size value
    * @param isWidth True for width, false for height
    * @return Size
    */
   protected int getSize (UnitValue size, boolean isWidth)
   {
      int defaultSize = isWidth ? getDefaultWidth () : getDefaultHeight ();
      // A missing size and a size of zero both fall back to the default. Other values are
      // truncated to int.
      return (size == null || size.getValue (UnitValue.INTERNAL) == 0) ?
            defaultSize : (int) size.getValue (UnitValue.INTERNAL);
   }
   
   /**
    * Return container of element syntax.
    * @return Container syntax; null if element syntax is not in a container
    */
   public static FormFieldContainerSyntax getContainerSyntax (ISyntaxElement element)
   {
      // The starting element counts if it is itself a container. The walk stops at the root, which
      // is returned only if it is a container.
      while (element != null && element.getParent () != null && !(element instanceof FormFieldContainerSyntax))
      {
         element = element.getParent ();
      }
      return (element instanceof FormFieldContainerSyntax) ? (FormFieldContainerSyntax) element : null;
   }
   
   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getName()
    */
   public String getName () {
      // Like every accessor below, this requires a non-null element of type
      // AbstractFormFieldSyntax.
      return getAtomSyntax ().getName ();
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getDescription()
    */
   public String getDescription () {
      return getAtomSyntax ().getAlternateName ();
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getReadonly()
    */
   public Boolean getReadonly () {
      return getAtomSyntax ().getReadonly ();
   }

   public Boolean getHidden () {
      return getAtomSyntax ().getHidden ();
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getPrintable()
    */
   public Boolean getPrintable () {
      return getAtomSyntax ().getPrintable ();
   }

   public de.dorrevia.mtext.editor.device.Color getColor () {
      return getAtomSyntax ().getColor ();
   }

   public de.dorrevia.mtext.editor.device.Color getBorderColor () {
      return getAtomSyntax ().getBorderColor ();
   }

   public de.dorrevia.mtext.editor.device.Color getBackgroundColor () {
      return getAtomSyntax ().getBackgroundColor ();
   }

   public FormFieldEvent getOnFocus () {
      return getAtomSyntax ().getOnFocus ();
   }

   public FormFieldEvent getOnFormat () {
      return getAtomSyntax ().getOnFormat ();
   }

   public FormFieldEvent getOnBlur () {
      return getAtomSyntax ().getOnBlur ();
   }

   public FormFieldEvent getOnValidate () {
      return getAtomSyntax ().getOnValidate ();
   }

   public FormFieldEvent getOnModify () {
      return getAtomSyntax ().getOnModify ();
   }

   public FormFieldEvent getOnMousePressed () {
      return getAtomSyntax ().getOnMousePressed ();
   }

   public FormFieldEvent getOnMouseReleased () {
      return getAtomSyntax ().getOnMouseReleased ();
   }

   public FormFieldEvent getOnClick () {
      return getAtomSyntax ().getOnClick ();
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getEditorValue()
    */
   public String getEditorValue ()
   {
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      // Only interactive atoms carry an editor value; for all others this returns null.
      if (atomSyntax instanceof IInteractiveAtomFormFieldSyntax)
      {
         return ((IInteractiveAtomFormFieldSyntax) atomSyntax).getEditorValue ();
      }
      return null;
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#getApplyChanges()
    */
   public ApplyChangesOption getApplyChanges ()
   {
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      if (atomSyntax instanceof IInteractiveAtomFormFieldSyntax)
      {
         return ((IInteractiveAtomFormFieldSyntax) atomSyntax).getApplyChanges ();
      }
      return null;
   }

   /**
    * Return the underlying atom object.
    * @return Atom
    */
   protected IAtomFormFieldSyntax getAtomSyntax ()
   {
      // Throws ClassCastException if the element is not an AbstractFormFieldSyntax.
      return ((AbstractFormFieldSyntax) getElement ()).getAtom ();
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setName(java.lang.String)
    */
   public void setName (String name) {
      getAtomSyntax ().setName (name);
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setDescription(java.lang.String)
    */
   public void setDescription (String desc) {
      getAtomSyntax ().setAlternateName (desc);
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setReadonly(java.lang.Boolean)
    */
   public void setReadonly (Boolean readonly) {
      getAtomSyntax ().setReadonly (readonly);
   }

   public void setHidden (Boolean hidden) {
      getAtomSyntax ().setHidden (hidden);
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setPrintable(java.lang.Boolean)
    */
   public void setPrintable (Boolean printable) {
      getAtomSyntax ().setPrintable (printable);
   }

   public void setColor (de.dorrevia.mtext.editor.device.Color color) {
      getAtomSyntax ().setColor (color);
   }

   public void setBorderColor (de.dorrevia.mtext.editor.device.Color color) {
      getAtomSyntax ().setBorderColor (color);
   }

   public void setBackgroundColor (de.dorrevia.mtext.editor.device.Color color) {
      getAtomSyntax ().setBackgroundColor (color);
   }

   /**
    * In all event setters, a null or empty event name clears the event instead of storing an empty
    * one.
    */
   public void setOnFocus (String eventName)
   {
      getAtomSyntax ().setOnFocus (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnFormat (String eventName)
   {
      getAtomSyntax ().setOnFormat (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnBlur (String eventName)
   {
      getAtomSyntax ().setOnBlur (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnValidate (String eventName)
   {
      getAtomSyntax ().setOnValidate (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnModify (String eventName)
   {
      getAtomSyntax ().setOnModify (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnMousePressed (String eventName)
   {
      getAtomSyntax ().setOnMousePressed (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnMouseReleased (String eventName)
   {
      getAtomSyntax ().setOnMouseReleased (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   public void setOnClick (String eventName)
   {
      getAtomSyntax ().setOnClick (StringUtilities.isEmpty (eventName) ? null : new FormFieldEvent (eventName));
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setEditorValue(java.lang.String)
    */
   public void setEditorValue (String editorValue)
   {
      // An empty string is treated the same as null.
      if (editorValue != null && editorValue.length () == 0)
      {
         editorValue = null;
      }
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      // For atoms that are not interactive, the value is silently dropped.
      if (atomSyntax instanceof IInteractiveAtomFormFieldSyntax)
      {
         ((IInteractiveAtomFormFieldSyntax) atomSyntax).setEditorValue (editorValue);
      }
   }

   /**
    * @see de.dorrevia.mtext.workbench.common.property.IAbstractFormFieldObject#setApplyChanges(de.dorrevia.mtext.editor.model.ApplyChangesOption)
    */
   public void setApplyChanges (ApplyChangesOption applyChanges)
   {
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      // Silently ignored for atoms that are not interactive; getApplyChanges then returns null.
      if (atomSyntax instanceof IInteractiveAtomFormFieldSyntax)
      {
         ((IInteractiveAtomFormFieldSyntax) atomSyntax).setApplyChanges (applyChanges);
      }
   }

   /**
    * Set the required flag, if the atom supports it.
    * @param required Required flag
    */
   public void setRequired (Boolean required)
   {
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      // Silently ignored for atoms without a required flag; getRequired then returns null.
      if (atomSyntax instanceof IRequiredAtomFormFieldSyntax)
      {
         ((IRequiredAtomFormFieldSyntax) atomSyntax).setRequired (required);
      }
   }

   /**
    * Return the required flag.
    * @return Required flag; null if the atom does not support it
    */
   public Boolean getRequired ()
   {
      IAtomFormFieldSyntax atomSyntax = getAtomSyntax ();
      if (atomSyntax instanceof IRequiredAtomFormFieldSyntax)
      {
         return ((IRequiredAtomFormFieldSyntax) atomSyntax).getRequired ();
      }
      return null;
   }

}
