/*
 * Reads an ActionModification element into an ActionModification.Builder. The base class copies
 * visibleIf and name. This class adds code and parameter through converters, localized title and
 * description, and the remaining attributes as strings, and the Script child element sets the
 * builder's script. The builder comes from createBuilder, and the parent check accepts any parent
 * object.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;

public class ActionModificationDeserializer
    extends AbstractUIModificationDeserializer<ActionModification, ActionModification.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ActionModification> {
    @Override
    public ActionModificationDeserializer createDeserializer() {
      return new ActionModificationDeserializer();
    }
  }

  public ActionModificationDeserializer() {
    super("ActionModification");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    mBuilder.setActionCode(new ActionCodeConverter().deconvert(input.getAttributeValue("code")));
    mBuilder.setParameter(new ActionParameterConverter().deconvert(input.getAttributeValue("parameter")));
    // Unlike ActionDeserializer, shortcut and global are passed on as raw attribute strings with
    // no ShortcutConverter or BooleanConverter. This matches the serializer, which writes them
    // unconverted.
    mBuilder.setShortcut(input.getAttributeValue("shortcut"));
    mBuilder.setGlobal(input.getAttributeValue("global"));
    mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
    mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
    mBuilder.setEnabledIf(input.getAttributeValue("enabledIf"));
    mBuilder.setIcon(input.getAttributeValue("icon"));
    mBuilder.setDisabledIcon(input.getAttributeValue("disabledIcon"));
    mBuilder.setSelectedIcon(input.getAttributeValue("selectedIcon"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(
        new ChildElementProcessor<String>("Script", String.class) {
          public void processDeserializedChild(String child)
              throws SerializationException {
            mBuilder.setScript(child);
          }
        });
  }

  /**
   * The parent argument is ignored; every modification starts from ActionModification.builder(),
   * wherever it appears.
   */
  @Override
  protected ActionModification.Builder createBuilder(Object parent) {
    return ActionModification.builder();
  }

  /**
   * Returning true accepts any parent, and getParentObjectClass below names no class.
   */
  protected boolean checkParentObject(Object parent) {
    return true;
  }

  protected Class<?> getParentObjectClass() {
    return null;
  }
}
