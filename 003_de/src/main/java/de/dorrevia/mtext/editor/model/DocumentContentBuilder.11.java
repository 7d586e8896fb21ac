package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds document content from parsed commands. mFormFieldCounter numbers form components in
 * creation order, and mState keeps the insertion position and the currently open form group.
 */
public class DocumentContentBuilder
{
   private int mFormFieldCounter;
   private MTextDocumentReaderConfiguration mConfiguration;
   private AbstractDocumentBuilderState mState;

   /**
    * An inner class, so it reads and updates the enclosing builder's counter, configuration and
    * state directly.
    */
   public class CommandHandler
   extends AbstractMTextDocumentSyntaxHandler
   implements MTextDocumentSyntaxHandler
   {
      /**
       * Creates the list on first use so that commands without errors allocate nothing. Callers
       * must keep the returned list, because a null argument is replaced by a new one.
       */
      private List<MTextFormatException> addException(List<MTextFormatException> list, MTextFormatException e)
      {
         if (list == null)
         {
            list = new ArrayList<MTextFormatException>();
         }
         list.add(e);
         return list;
      }

      @Override
      public void handleFormField(FormFieldControlType type, Map<FormFieldProperty, Object> properties)
      {
         List<MTextFormatException> exceptions = null;

         if (FormFieldControlType.CONTAINER_START.equals(type))
         {
            mState.createFormFieldGroup(properties);
         }
         else
         {
            FormFieldGroup formFieldGroup = mState.getFormFieldGroup();
            // A field or end command with no open group is reported as INVALID_COMMAND_NESTING.
            // The command is then skipped and nothing is added.
            if (formFieldGroup == null)
            {
               exceptions = addException(exceptions,
                     new MTextFormatException(
                           MTextFormattingErrorType.INVALID_COMMAND_NESTING,
                           "Form command without a corresponding form start (" + type
                                 + ")"));
            }
            else
            {
               if (FormFieldControlType.CONTAINER_END.equals(type))
               {
                  // The layout settings stored on the group when it was opened are copied into
                  // image properties, so the whole form group is placed and paginated like one
                  // image.
                  ImagePropertyMap props = new ImagePropertyMap();
                  props.setPosition(new Point(formFieldGroup.getX(), formFieldGroup.getY()));
                  props.setPositionRelativeX(formFieldGroup.isAnchorXRelative());
                  props.setVerticalAnchor(formFieldGroup.getVerticalAnchor());
                  props.put(ImageProperty.WRAP, formFieldGroup.getWrap());
                  props.put(ImageProperty.BOTTOM, formFieldGroup.getBottom());
                  props.put(ImageProperty.BREAK_BEFORE, formFieldGroup.getBreakBefore());
                  props.put(ImageProperty.BREAK_AFTER, formFieldGroup.getBreakAfter());
                  props.put(ImageProperty.BIND_NEXT, formFieldGroup.getBindNext());
                  props.put(ImageProperty.BIND_PREVIOUS, formFieldGroup.getBindPrevious());
                  props.put(ImageProperty.PREV_WIDOWS, formFieldGroup.getPrevWidows());
                  props.put(ImageProperty.SPACE_BEFORE_RESOLUTION, formFieldGroup.getSpaceBeforeResolution());
                  props.put(ImageProperty.SPACE_AFTER_RESOLUTION, formFieldGroup.getSpaceAfterResolution());
                  props.put(ImageProperty.MINIMUM_SPACE, formFieldGroup.getMinimumSpace());

                  // The group is reset before the image is inserted. The local formFieldGroup
                  // reference still carries the collected components into FormFieldImageData.
                  mState.resetFormFieldGroup();
                  mState.insertImage(new FormFieldImageData(mConfiguration.getFontManager(),
                        formFieldGroup), props, false);
               }
               else
               {
                  List<FormComponent> formFields = formFieldGroup
                        .getFormFieldComponents();

                  FormComponent currentFormField = null;

                  // Missing coordinates default to 0 and a missing name to "". A missing alternate
                  // name stays null and is then not set.
                  int x = properties.get(FormFieldProperty.X) != null ? (Integer) properties.get(FormFieldProperty.X) : 0;
                  int y = properties.get(FormFieldProperty.Y) != null ? (Integer) properties.get(FormFieldProperty.Y) : 0;
                  String name = properties.get(FormFieldProperty.NAME) != null ? (String) properties.get(FormFieldProperty.NAME) : "";
                  String alternateName = (String) properties.get(FormFieldProperty.ALTERNATENAME);

                  Document document = mState.getDocument();
                  DataProviderManager dpm = document.getDataProviderManager();
                  int currentPosition = mState.getCurrentPosition();
                  // The current position and its document part are looked up once and passed to
                  // every value lookup made for this command.
                  AbstractDocumentPart parent = document.getPartAtPosition(currentPosition);

                  switch (type)
                  {
                     case TEXTFIELD:
                        // mFormFieldCounter is never reset in the code shown. Component ids keep
                        // counting up across all groups of this builder, so ids stay distinct even
                        // when two fields share a name.
                        currentFormField = new Textfield(x, y, name, mFormFieldCounter++);
                        Textfield textfield = (Textfield) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           textfield.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           textfield.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));
                        if (properties.get(FormFieldProperty.MULTILINE) != null)
                           textfield.setMultiline((Boolean) properties.get(FormFieldProperty.MULTILINE));
                        if (properties.get(FormFieldProperty.DONOTSCROLL) != null)
                           textfield.setDoNotScroll((Boolean) properties.get(FormFieldProperty.DONOTSCROLL));
                        if (properties.get(FormFieldProperty.MAXLENGTH) != null)
                           textfield.setMaxLength((Integer) properties.get(FormFieldProperty.MAXLENGTH));

                        // The text may come from the property itself or be resolved through the
                        // data provider at the current position. A null result leaves the field's
                        // default text untouched.
                        String textValue = getFormFieldValue(textfield, FormFieldProperty.TEXT, properties, document, dpm, currentPosition, parent);
                        if (textValue != null)
                        {
                           // the text is kept even if too long; the error is reported after the field was added
                           if (textfield.getMaxLength() > 0 && textValue.length() > textfield.getMaxLength())
                           {
                              exceptions = addException(exceptions, new MTextFormatException(
                                    MTextFormattingErrorType.VALUE_OUT_OF_RANGE, "Defined maximum textfield length exceeded.",
                                    Localizator.formatMessage("TEXTFIELD_MAXLENGTH_EXCEEDED", textfield.getId())));
                           }
                           textfield.setText(textValue);
                        }

                        if (properties.get(FormFieldProperty.ALIGNMENT) != null)
                           textfield.setAlignment((AlignmentOption) properties.get(FormFieldProperty.ALIGNMENT));
                        if (properties.get(FormFieldProperty.FONT) != null)
                           textfield.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           textfield.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if (properties.get(FormFieldProperty.COMB) != null)
                           textfield
                                 .setComb((Boolean) properties.get(FormFieldProperty.COMB));
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           textfield.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case COMBOBOX:
                        currentFormField = new Combobox(x, y, name, mFormFieldCounter++);
                        Combobox combobox = (Combobox) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           combobox.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           combobox.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));

                        if (properties.get(FormFieldProperty.VALUES) != null)
                        {
                           // For example, "a;b;c" gives three entries. String.split drops trailing
                           // empty strings, so "a;b;" gives two entries, while an empty string
                           // gives one empty entry.
                           String[] values = ((String) properties.get(FormFieldProperty.VALUES)).split(";");
                           for (int i = 0; i < values.length; i++)
                           {
                              // Each entry is resolved separately, so special characters are
                              // decoded after splitting. A semicolon produced by decoding
                              // therefore does not create a new entry.
                              values[i] = resolveSpecialChars(values[i], getConfiguration().getLocalEncoding());
                           }
                           combobox.setValues(values);
                        }

                        String comboExpression = getFormFieldValue(combobox, FormFieldProperty.DEFAULTVALUE, properties, document, dpm, currentPosition, parent);
                        if (comboExpression != null)
                           combobox.setDefaultValue(comboExpression);
                        if (properties.get(FormFieldProperty.EDITABLE) != null)
                           combobox.setEditable((Boolean) properties
                                 .get(FormFieldProperty.EDITABLE));
                        if (properties.get(FormFieldProperty.FONT) != null) {
                           combobox.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        }
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           combobox.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case CHECKBOX:
                        currentFormField = new Checkbox(x, y, name, mFormFieldCounter++);
                        Checkbox checkbox = (Checkbox) currentFormField;

                        if (properties.get(FormFieldProperty.SIZE) != null)
                           checkbox.setSize((Integer) properties.get(FormFieldProperty.SIZE));

                        // A null result means no CHECKED value was given or resolved, and the
                        // component keeps its default state.
                        Boolean checked = getFormFieldBooleanValue(FormFieldProperty.CHECKED, properties, document, dpm, currentPosition, parent);
                        if (checked != null)
                           checkbox.setChecked(checked);

                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           checkbox.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case RADIO_BUTTON:
                        // All radio buttons without a GROUP property share "default_group".
                        String group = properties.get(FormFieldProperty.GROUP) != null ? (String) properties.get(FormFieldProperty.GROUP) : "default_group";
                        currentFormField = new RadioButton(x, y, name, group,
                              mFormFieldCounter++);
                        RadioButton radiobutton = (RadioButton) currentFormField;

                        if (properties.get(FormFieldProperty.SIZE) != null)
                           radiobutton.setSize((Integer) properties
                                 .get(FormFieldProperty.SIZE));

                        Boolean checkedRadio = getFormFieldBooleanValue(FormFieldProperty.CHECKED, properties, document, dpm, currentPosition, parent);
                        if (checkedRadio != null)
                           radiobutton.setChecked(checkedRadio);

                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           radiobutton.setRequired((Boolean) properties
                                 .get(FormFieldProperty.REQUIRED));
                        break;
                     case BUTTON:
                        currentFormField = new Button(x, y, name, mFormFieldCounter++);
                        Button button = (Button) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           button.setWidth((Integer) properties.get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           button.setHeight((Integer) properties.get(FormFieldProperty.HEIGHT));

                        if (properties.get(FormFieldProperty.VALUE) != null)
                           button.setValue(resolveSpecialChars((String) properties.get(FormFieldProperty.VALUE), getConfiguration().getLocalEncoding()));

                        if (properties.get(FormFieldProperty.FONT) != null)
                           button.setFont((FontInformation) properties
                                 .get(FormFieldProperty.FONT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           button.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if (properties.get(FormFieldProperty.ACTIVECOLOR) != null)
                           button.setActiveColor((Color) properties
                                 .get(FormFieldProperty.ACTIVECOLOR));
                        if (properties.get(FormFieldProperty.ACTIVEBACKGROUNDCOLOR) != null)
                           button.setActiveBackgroundColor((Color) properties.get(FormFieldProperty.ACTIVEBACKGROUNDCOLOR));
                        if (properties.get(FormFieldProperty.ACTIVEBORDERCOLOR) != null)
                           button.setActiveBorderColor((Color) properties.get(FormFieldProperty.ACTIVEBORDERCOLOR));
                        break;
                     case SIGNATURE:
                        currentFormField = new FormSignature(x, y, name,
                              mFormFieldCounter++);
                        FormSignature signature = (FormSignature) currentFormField;

                        if (properties.get(FormFieldProperty.WIDTH) != null)
                           signature.setWidth((Integer) properties
                                 .get(FormFieldProperty.WIDTH));
                        if (properties.get(FormFieldProperty.HEIGHT) != null)
                           signature.setHeight((Integer) properties
                                 .get(FormFieldProperty.HEIGHT));
                        if (properties.get(FormFieldProperty.TRANSPARENT) != null)
                           signature.setTransparent((Boolean) properties
                                 .get(FormFieldProperty.TRANSPARENT));
                        if(properties.get(FormFieldProperty.REASONS) != null)
                           signature.setReasons((String[]) properties.get(FormFieldProperty.REASONS));
                        if(properties.get(FormFieldProperty.REASONOPTIONAL) != null)
                           signature.setReasonOptional((Boolean) properties.get(FormFieldProperty.REASONOPTIONAL));
                        if (properties.get(FormFieldProperty.REQUIRED) != null)
                           signature.setRequired((Boolean) properties.get(FormFieldProperty.REQUIRED));
                        if (properties.get(FormFieldProperty.FONT) != null)
                           signature.setFont((FontInformation) properties.get(FormFieldProperty.FONT));
                        break;
                     case RADIO_GROUP:
                        // A radio group takes no id from the counter and leaves currentFormField
                        // null. It is added to the group's radio groups, not to formFields, and
                        // none of the common properties or events below are applied to it. NAME
                        // and ALTERNATENAME are passed raw here, without the "" default or
                        // special-character resolution used for components.
                        FormFieldProperty.PrintRepresentation printRepresentation = 
                           (FormFieldProperty.PrintRepresentation) properties.get(FormFieldProperty.PRINTREPRESENTATION);
                        FormFieldProperty.PrintRepresentation interactiveRepresentation = 
                           (FormFieldProperty.PrintRepresentation) properties.get(FormFieldProperty.INTERACTIVEREPRESENTATION);
                        RadioGroup radioGroup = new RadioGroup((String) properties.get(FormFieldProperty.NAME), (String) properties.get(FormFieldProperty.ALTERNATENAME),
                              printRepresentation, interactiveRepresentation);
                        formFieldGroup.addRadioGroup(radioGroup);
                        break;
                     default:
                        // CONTAINER_START and CONTAINER_END never reach this switch. Any other
                        // type not listed here stops the command immediately with an unchecked
                        // exception, bypassing the collected error list.
                        throw new IllegalStateException("Unknown form component " + type);
                  }

                  // These settings apply to every component type built above, after its
                  // type-specific settings.
                  if (currentFormField != null)
                  {
                     // The alternate name is decoded with the local encoding, in the same way as
                     // button values and combobox entries.
                     if (alternateName != null)
                     {
                        currentFormField.setAlternateName(resolveSpecialChars(alternateName, getConfiguration().getLocalEncoding()));
                     }

                     if (properties.get(FormFieldProperty.COLOR) != null)
                     {
                        currentFormField.setColor((Color) properties.get(FormFieldProperty.COLOR));
                     }
                     if (properties.get(FormFieldProperty.BACKGROUNDCOLOR) != null)
                     {
                        currentFormField.setBackgroundColor((Color) properties.get(FormFieldProperty.BACKGROUNDCOLOR));
                     }
                     if (properties.get(FormFieldProperty.BORDERCOLOR) != null)
                     {
                        currentFormField.setBorderColor((Color) properties.get(FormFieldProperty.BORDERCOLOR));
                     }
                     if (properties.get(FormFieldProperty.PRINTABLE) != null)
                     {
                        currentFormField.setPrintable((Boolean) properties.get(FormFieldProperty.PRINTABLE));
                     }

                     // Each event type maps to at most one script per component, so another put
                     // with the same type would replace the first. The property value is stored
                     // through toString().
                     if (properties.get(FormFieldProperty.ONFOCUS) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_FOCUS, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONFOCUS).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONBLUR) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_BLUR, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONBLUR).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMODIFY) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MODIFY, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMODIFY).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONVALIDATE) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_VALIDATE, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONVALIDATE).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONFORMAT) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_FORMAT, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONFORMAT).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONCLICK) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_CLICK, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONCLICK).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMOUSEPRESSED) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MOUSE_PRESSED, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMOUSEPRESSED).toString()));
                     }
                     if (properties.get(FormFieldProperty.ONMOUSERELEASED) != null)
                     {
                        currentFormField.getEvents().put(EEventType.ON_MOUSE_RELEASED, new JsEvent(mState.getDocument(), properties.get(FormFieldProperty.ONMOUSERELEASED).toString()));
                     }
                     if (properties.get(FormFieldProperty.HIDDEN) != null)
                     {
                        currentFormField.setHidden((Boolean) properties.get(FormFieldProperty.HIDDEN));
                     }
                     if (properties.get(FormFieldProperty.READONLY) != null)
                     {
                        currentFormField.setReadOnly((Boolean) properties.get(FormFieldProperty.READONLY));
                     }
                     if (properties.get(FormFieldProperty.EDITORVALUE) != null)
                     {
                        // The editor value is built from the whole property map rather than only
                        // the EDITORVALUE entry.
                        currentFormField.setEditorValue(resolveEditorValueProperty(properties));
                     }
                     if (properties.get(FormFieldProperty.APPLYCHANGES) != null)
                     {
                        currentFormField.setApplyChangesOption((ApplyChangesOption) properties.get(FormFieldProperty.APPLYCHANGES));
                     }

                     // The component is added only once all of its properties are set.
                     formFields.add(currentFormField);
                  }
               }
            }
         }
         // Errors are collected and thrown only here, after the field has already been added to
         // its group, so a field with a reported error stays in the document. A single error is
         // thrown as itself; two or more are wrapped together.
         if (exceptions != null)
         {
            if (exceptions.size() == 1)
            {
               throw exceptions.get(0);
            }
            throw new MultipleFormatExceptions(exceptions);
         }
      }

   }
}
