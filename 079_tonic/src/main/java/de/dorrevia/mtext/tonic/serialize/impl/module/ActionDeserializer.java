/*
 * Reads an Action element. The base class stores code, role, enabled and visible. This class adds
 * parameter, title, description, shortcut, global, toolbar priority and three icon paths from
 * attributes, and the script from a Script child element, all as props. createDeserializedObject
 * then casts each prop to the constructor's parameter type and builds the Action in one call.
 */
package de.dorrevia.mtext.tonic.serialize.impl.module;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ActionDeserializer extends AbstractActionDeserializer<Action<?>> {
  public static class Factory implements AbstractDeserializer.DeserializerFactory<Action<?>> {
    @Override
    public ActionDeserializer createDeserializer() {
      return new ActionDeserializer();
    }
  }

  public ActionDeserializer() {
    super("Action");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("Parameter", new ActionParameterConverter().deconvert(input.getAttributeValue("parameter")));
    // Title and description get the base name and the whole input rather than one attribute value,
    // matching the serializeMultiAttribute calls that write them.
    setProp("Title", new LocalizableConverter().deconvert("title", input));
    setProp(
        "Description", new LocalizableConverter().deconvert("description", input));
    setProp("Shortcut", new ShortcutConverter().deconvert(input.getAttributeValue("shortcut")));
    setProp("Global", new BooleanConverter().deconvert(input.getAttributeValue("global")));
    setProp(
        "ToolbarPriority", new IntegerConverter().deconvert(input.getAttributeValue("toolbarPriority")));
    // The three icon attributes are stored as raw strings with no converter.
    setProp("Icon", input.getAttributeValue("icon"));
    setProp("DisabledIcon", input.getAttributeValue("disabledIcon"));
    setProp("SelectedIcon", input.getAttributeValue("selectedIcon"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(
        new ChildElementProcessor<String>("Script", String.class) {
          public void processDeserializedChild(String child)
              throws SerializationException {
            setProp("Script", child);
          }
        });
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Action createDeserializedObject() {
    // Optional and Name are not set in this class or in AbstractActionDeserializer; they come from
    // whatever the inherited deserializeAttributes stored under those keys. Each cast must match
    // the type the matching converter produced, or building the object throws ClassCastException.
    // Parameter is passed uncast.
    return new Action(
        (Boolean) getProp("Optional"),
        (String) getProp("Name"),
        (Enum) getProp("ActionCode"),
        (AbstractAction.Role) getProp("Role"),
        (Boolean) getProp("Enabled"),
        (Boolean) getProp("Visible"),
        getProp("Parameter"),
        (Shortcut) getProp("Shortcut"),
        (Boolean) getProp("Global"),
        (String) getProp("Script"),
        (Localizable) getProp("Title"),
        (Localizable) getProp("Description"),
        (Integer) getProp("ToolbarPriority"),
        (String) getProp("Icon"),
        (String) getProp("DisabledIcon"),
        (String) getProp("SelectedIcon"));
  }
}
