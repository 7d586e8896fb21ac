/*
 * Compiles a list of task classes once and sorts their methods into three lookup tables that the
 * runner reads directly. Methods that name node type IDs are filed under each ID. Node methods
 * that name no ID are filed under their parameter's node class, and node-free methods go into a
 * plain list. Insertion-ordered maps and lists keep methods of earlier tasks ahead of later ones
 * under the same key, which is also the order in which they run.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompiledValidationTaskCollection {
  private final List<Class<?>> mValidationTasks;

  protected final Map<Integer, List<ParametrizedValidationMethod>> mHandlers;
  protected final Map<Class<? extends AFPNode>, List<ParametrizedValidationMethod>> mEveryHandlers;
  protected final List<SimpleValidationMethod> mOtherMethods;

  public CompiledValidationTaskCollection(Collection<Class<?>> validationTasks) {
    // Copied so that later changes to the caller's collection do not affect it.
    mValidationTasks = new ArrayList<>(validationTasks);

    mHandlers = new LinkedHashMap<>();
    mEveryHandlers = new LinkedHashMap<>();
    mOtherMethods = new ArrayList<>();

    buildHandlers();
  }

  private void buildHandlers() {
    for (Class<?> validationTask : mValidationTasks) {
      CompiledValidationTask compiledValidationTask = new CompiledValidationTask(validationTask);

      for (CompiledValidationMethod m : compiledValidationTask.getMethods()) {
        if (m instanceof SimpleValidationMethod) {
          mOtherMethods.add((SimpleValidationMethod) m);

        } else if (m instanceof ParametrizedValidationMethod) {
          ParametrizedValidationMethod pm = (ParametrizedValidationMethod) m;
          WithAFPNodes annotation = pm.getAnnotation();

          // An empty ID list means every node whose exact class is the parameter type.
          if (annotation.value().length == 0) {
            mEveryHandlers
                .computeIfAbsent(pm.getParametrizedType(), k -> new ArrayList<>())
                .add(pm);

          } else {
            // A method naming several IDs appears in several lists; an ID listed twice adds the
            // method twice to the same list, so it runs twice per matching node.
            for (int id : annotation.value()) {
              mHandlers.computeIfAbsent(id, k -> new ArrayList<>()).add(pm);
            }
          }
        }
      }
    }
  }

  public Collection<Class<?>> getValidationTasks() {
    return Collections.unmodifiableList(mValidationTasks);
  }

}
