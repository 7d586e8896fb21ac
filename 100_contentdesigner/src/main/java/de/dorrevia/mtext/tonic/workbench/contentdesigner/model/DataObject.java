/*
 * Tree and property object for a data element. Its label shows the element's expression in quotes
 * after the base label. The property sheet reads and writes the expression and the editable,
 * spellchecking and resolve flags. Writes go through private modify helpers that build an
 * Operation on the element's span, or return null when the stored value already matches. The
 * result of each helper is handed to changePropertyValue.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

/**
 * {@link IObject} for {@code data} elements.
 */
public class DataObject extends AbstractSpanItemObject<Data> {

  public DataObject(Data element, AbstractObject parent, ContentDesigner editor) {
    super(element, parent, editor);
  }

  @Override
  public StyledString getLabel(boolean expanded, boolean indent) {
    // The expression is passed to cutString with a limit of 50 before it is appended, so a long
    // expression does not stretch the tree row; it is drawn in the id colour and object font.
    StyledString result = super.getLabel(expanded, indent);
    String expression = mElement.getExpression();
    expression = StructureTreeLabelDecorator.cutString(expression, 50, true);
    result.append(" \"" + expression + "\"", getTextStyle());
    return result;
  }

  private StyledString.Styler getTextStyle() {
    return new StyledString.Styler() {
      @Override
      public void applyStyles(final TextStyle textStyle) {
        textStyle.foreground = JFaceResources.getColorRegistry().get("AbstractObject.IdColor");
        textStyle.font = JFaceResources.getFont("AbstractObject.Font");
      }
    };
  }

  @Override
  protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
    return PropertyDescriptors.DataPropertyDescriptors.INSTANCE.getPropertyDescriptors();
  }

  @Override
  public Long getGeneratedId() {
    // Data elements report no generated id.
    return null;
  }

  @Override
  public Object getPropertyValue(Object id) {
    if (PropertyDescriptors.DATA_EXPRESSION_PROPERTY.equals(id)) {
      return getElement().getExpression();
    } else if (PropertyDescriptors.DATA_EDITABLE_PROPERTY.equals(id)) {
      return Boolean.valueOf(getElement().isEditable());
    } else if (PropertyDescriptors.SPELLCHECKING_PROPERTY.equals(id)) {
      return Boolean.valueOf(getElement().isSpellchecking());
    } else if (PropertyDescriptors.DATA_RESOLVE_PROPERTY.equals(id)) {
      return Boolean.valueOf(getElement().isResolve());
    }
    return super.getPropertyValue(id);
  }

  @Override
  public void applyPropertyValue(Object id, Object value) {
    if (PropertyDescriptors.DATA_EXPRESSION_PROPERTY.equals(id)) {
      String expression = (String)value;
      // An empty string from the property sheet is passed on as null rather than as an empty
      // expression.
      if (expression.isEmpty()) {
        expression = null;
      }
      changePropertyValue(modifyDataExpression(expression));
    } else if (PropertyDescriptors.DATA_EDITABLE_PROPERTY.equals(id)) {
      changePropertyValue(modifyDataEditable((Boolean)value));
    } else if (PropertyDescriptors.SPELLCHECKING_PROPERTY.equals(id)) {
      changePropertyValue(modifyDataSpellchecking((Boolean)value));
    } else if (PropertyDescriptors.DATA_RESOLVE_PROPERTY.equals(id)) {
      changePropertyValue(modifyDataResolve((Boolean)value));
    }
    // The base class sees every id, including those handled above, after any data change has been
    // made.
    super.applyPropertyValue(id, value);
  }

  private Operation modifyDataExpression(String value) {
    // No operation is made only when the current expression is non-null and equal to the new one;
    // with a null current expression setExpression is always called.
    if ((mElement.getExpression() != null) && mElement.getExpression().equals(value)) {
      return null;
    }
    return mElement.setExpression(getSpan(), value);
  }

  private Operation modifyDataEditable(Boolean value) {
    // A null Boolean counts as false, so clearing the value switches the flag off; an operation is
    // built only when the flag actually changes, and the two helpers below follow the same rule.
    if (value == null) {
      value = false;
    }
    if (mElement.isEditable() != value) {
      return mElement.setEditable(getSpan(), value);
    }
    return null;
  }

  private Operation modifyDataSpellchecking(Boolean value) {
    if (value == null) {
      value = false;
    }
    if (mElement.isSpellchecking() != value) {
      return mElement.setSpellchecking(getSpan(), value);
    }
    return null;
  }

  private Operation modifyDataResolve(Boolean value) {
    if (value == null) {
      value = false;
    }
    if (mElement.isResolve() != value) {
      return mElement.setResolve(getSpan(), value);
    }
    return null;
  }
}
