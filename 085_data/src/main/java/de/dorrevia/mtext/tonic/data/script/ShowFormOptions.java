/*
 * Gives typed, read-only access to a JavaScript options object. Each getter returns the property
 * of the same name from the wrapped object through GWT native code.
 */
package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

public class ShowFormOptions extends JavaScriptObject
{
  /**
   * GWT requires JavaScriptObject subclasses to have an empty protected constructor, so instances
   * come from JavaScript rather than from new.
   */
  protected ShowFormOptions()
  {
  }

  public final native String getWidth()                              /*-{ return this.width; }-*/;

  public final native String getHeight()                             /*-{ return this.height; }-*/;

  public final native String getTitle()                              /*-{ return this.title; }-*/;

  /**
   * The raw JavaScript value is returned unconverted, so callers must interpret it themselves.
   */
  public final native JavaScriptObject getOnChangeEvent()            /*-{ return this.onChangeEvent; }-*/;

  public final native String getCustomCSS()                          /*-{ return this.customCSS; }-*/;

  public final native JavaScriptObject getFormioOptions()            /*-{ return this.formioOptions; }-*/;
}
