package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * A JavaScript object with the settings of a new data table object.
 */
public class ObjectDataSettings extends JavaScriptObject
{
  /**
   * GWT overlay types need a protected no-arg constructor. Instances come only from JavaScript
   * objects.
   */
  protected ObjectDataSettings()
  {
  }

  /**
   * The attachment provider URI of the new data table object
   */
  public final native String getAttachmentProviderUri()           /*-{ return this.attachmentProviderUri; }-*/;

  /**
   * The serialized data of the new data table object
   */
  public final native String getData()                            /*-{ return this.data; }-*/;

  /**
   * The name of the new data table object
   */
  public final native String getObjectName()                      /*-{ return this.objectName; }-*/;
}
