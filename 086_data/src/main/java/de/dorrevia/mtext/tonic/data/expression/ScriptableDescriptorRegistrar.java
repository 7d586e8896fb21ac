/*
 * Registers one descriptor for each built-in Scriptable type, each keyed by the Java class that
 * descriptor describes. The registry collects ScriptableRegistrar implementations through
 * ServiceRegistry, and this class carries the @Service annotation. Because the registry is a map,
 * registering the same class again keeps only the later descriptor.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.data.script.ActionLinkContextScriptable;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;
import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;
import de.dorrevia.mtext.tonic.data.script.FormContextScriptable;
import de.dorrevia.mtext.tonic.data.script.FormIOScriptable;
import de.dorrevia.mtext.tonic.data.script.GlobalFunctionsProvider;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;
import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;
import de.dorrevia.mtext.tonic.data.script.RolesScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.Untyped;
import de.dorrevia.mtext.tonic.data.script.UsersScriptable;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class ScriptableDescriptorRegistrar implements ScriptableRegistrar
{

   @Override
   public void register(ScriptableDescriptorRegistry registry)
   {
      // Most descriptors here name AbstractScriptable as their parent. Registration order does not
      // matter for defining classes, because defineClass defines a parent on demand before its
      // child.
      registry.register(AbstractScriptable.class, new AbstractScriptableDescriptor());
      registry.register(PublishedDataScopeScriptable.class, new PublishedDataScopeScriptableDescriptor());
      registry.register(PublishedDataScriptable.class, new PublishedDataScriptableDescriptor());
      registry.register(ActionLinkContextScriptable.class, new ActionLinkContextScriptableDescriptor());
      registry.register(CurrentUserScriptableDecorator.class, new CurrentUserScriptableDecoratorDescriptor());
      // MutableDataNode's descriptor names DataNode as its parent, so DataNode must stay
      // registered. Without it, defining MutableDataNode would skip the parent and then read a
      // window DataNode global.
      registry.register(DataNode.class, new DataNodeDescriptor());
      registry.register(DataNodeList.class, new DataNodeListDescriptor());
      registry.register(DocumentScriptable.class, new DocumentScriptableDescriptor());
      registry.register(FormContextScriptable.class, new FormContextScriptableDescriptor());
      registry.register(FormIOScriptable.class, new FormIOScriptableDescriptor());
      registry.register(GlobalFunctionsProvider.class, new GlobalFunctionsProviderDescriptor());
      registry.register(MutableDataNode.class, new MutableDataNodeDescriptor());
      registry.register(RegressionTestScriptable.class, new RegressionTestScriptableDescriptor());
      registry.register(RolesScriptable.class, new RolesScriptableDescriptor());
      registry.register(SystemEnvironmentScriptable.class, new SystemEnvironmentScriptableDescriptor());
      registry.register(SystemScriptable.class, new SystemScriptableDescriptor());
      registry.register(Untyped.class, new UntypedDescriptor());
      // Each key must be the exact runtime class of the scriptables, because JsScriptable looks
      // descriptors up with getClass().
      registry.register(UsersScriptable.class, new UsersScriptableDescriptor());
   }

}
