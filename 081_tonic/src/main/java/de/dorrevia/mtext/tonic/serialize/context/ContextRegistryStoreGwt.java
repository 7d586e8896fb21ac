/*
 * Supplies the GWT-platform ContextRegistryStore. Every lookup, push, pop, removal and key listing
 * is passed to one private MapContextRegistryStore, which is backed by a HashMap from String keys
 * to Stacks. getContexts returns null and setContexts ignores its argument, so the delegate is
 * neither exposed nor replaced.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

@Service(platform = Service.Platform.GWT)
public class ContextRegistryStoreGwt implements ContextRegistryStore {

  /**
   * Owned by this instance and holds all of its state. Because the keys are strings,
   * getAll(String) can look contexts up by class name without a Class object.
   */
  private final MapContextRegistryStore mContexts = new MapContextRegistryStore(new HashMap<String, Stack<?>>());

  @Override
  public <T> T get(
      final Class<T> clazz) {
    return mContexts.get(clazz);
  }

  @Override
  public <T> List<T> getAll(
      final Class<T> clazz) {
    return mContexts.getAll(clazz);
  }

  @Override
  public <T> List<T> getAll(
      final String className) {
    return mContexts.getAll(className);
  }

  @Override
  public <T> void push(
      final Class<T> clazz,
      final T object) {
    mContexts.push(clazz, object);
  }

  @Override
  public <T> T pop(
      final Class<T> clazz) {
    return mContexts.pop(clazz);
  }

  @Override
  public <T> boolean remove(
      final Class<T> clazz, 
      final T object) 
  {
    return mContexts.remove(clazz, object);
  }

  @Override
  public Set<String> keySet() {
    return mContexts.keySet();
  }

  @Override
  public MapContextRegistryStore getContexts() {
    // Callers receive null here, not the delegate above.
    return null;
  }

  /**
   * The argument is discarded, and mContexts stays in use.
   */
  @Override
  public void setContexts(
      final MapContextRegistryStore contexts) 
  {
  }

}
