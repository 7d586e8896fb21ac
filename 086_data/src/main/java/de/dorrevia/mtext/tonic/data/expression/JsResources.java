/*
 * Bundles three JavaScript source files as GWT text resources. Code reaches them through the
 * single INSTANCE that GWT.create builds, and each accessor returns one file's text.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

public interface JsResources extends ClientBundle
{
   public static final JsResources INSTANCE =  GWT.create(JsResources.class);

   @Source("mtext.js")
   public TextResource mtextScript();   
   @Source("executor.js")
   public TextResource executorScript();
   @Source("rhinoJSCompatibility.js")
   public TextResource rhinoJSCompatibilityScript();
}
