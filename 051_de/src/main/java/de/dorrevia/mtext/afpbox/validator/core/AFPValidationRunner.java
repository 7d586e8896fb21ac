/*
 * Walks an AFP node tree, runs the compiled validation methods against it and returns the
 * collected messages as a report. Each run of process builds a fresh context and helper cache and
 * visits the tree depth-first. On each node it runs the class-keyed handlers before the ID-keyed
 * ones, and after the walk it runs the node-free methods once. Every invocation is bracketed by
 * startValidation and endValidation on the shared context, so the skip reasons gathered during one
 * method become a single warning for that node. Any failure other than a skip ends the run as an
 * AFPValidatorCrashedException.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationReport;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.AFPValidatorCrashedException;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidateParsability;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class AFPValidationRunner {

  private final CompiledValidationTaskCollection mTaskCollection;
  /**
   * Optional; when null, no completion callbacks are sent.
   */
  private final AFPValidationListener mListener;

  public AFPValidationRunner(CompiledValidationTaskCollection taskCollection,
      AFPValidationListener listener) {
    mTaskCollection = Objects.requireNonNull(taskCollection);
    mListener = listener;
  }

  /**
   * Each call gets its own context and cache, so messages and cached node lists never carry over
   * between runs of the same runner.
   */
  public AFPValidationReport process(AFPObjectNode root, AFPValidationConfig config) {
    AFPValidationContextImpl context = new AFPValidationContextImpl(mListener);
    ContextWithCache contextWithCache = new ContextWithCache(root, context, config);

    try {
      // The root is visited with parent ID -1, so it only reaches methods whose annotation names
      // no parent or explicitly lists -1.
      process(root, contextWithCache, -1);

      // Node-free methods run once, after the whole tree is walked, and receive a null node.
      for (SimpleValidationMethod method : mTaskCollection.mOtherMethods) {
        invoke(null, contextWithCache, method);
      }

    } catch (AFPValidatorCrashedException e) {
      // Already the crash type, so it is rethrown unchanged instead of being wrapped twice.
      throw e;

    } catch (Throwable e) {
      throw new AFPValidatorCrashedException(e);
    }

    return new AFPValidationReport(context.getMessages());
  }

  private void process(AFPNode node, ContextWithCache contextWithCache, int parentId)
      throws Throwable {

    int typeID = node.getTypeID();

    // The lookup uses the node's exact runtime class, so a handler whose parameter type is only a
    // superclass of that class is not found here.
    Collection<ParametrizedValidationMethod> methods =
        mTaskCollection.mEveryHandlers.get(node.getClass());
    if (methods != null) {
      invokeAll(node, contextWithCache, parentId, methods);
    }

    methods = mTaskCollection.mHandlers.get(typeID);
    if (methods != null) {
      invokeAll(node, contextWithCache, parentId, methods);
    }

    // Children are visited after all of this node's handlers, and this node's type ID becomes
    // their parent ID.
    if (node instanceof AFPObjectNode) {
      AFPObjectNode obj = (AFPObjectNode) node;
      for (AFPNode child : obj.getChildren()) {
        process(child, contextWithCache, typeID);
      }
    }
  }

  private void invokeAll(AFPNode node, ContextWithCache contextWithCache, int parentId,
      Collection<ParametrizedValidationMethod> methods) throws Throwable {
    for (ParametrizedValidationMethod method : methods) {
      if (method.matchesParent(parentId)) {
        invoke(node, contextWithCache, method);
      }
    }
  }

  private void invoke(AFPNode node, ContextWithCache contextWithCache,
      CompiledValidationMethod method) throws Throwable {
    CompiledValidationTask validationTask = method.getValidationTask();
    AFPValidationContextImpl context = contextWithCache.getContext();

    // startValidation comes first so that skips raised while the task instance is built are
    // attributed to this method.
    try {
      context.startValidation(validationTask.getTaskClass(), method.getValidationMethod());
      // A new task instance is created for every invocation, so injected fields and state on the
      // task do not survive from one node to the next.
      Object taskInstance = validationTask.createInstance(contextWithCache);

      method.invoke(taskInstance, contextWithCache, node);

    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();

      // A skip thrown by the validation method itself; its message becomes the skip reason.
      if (cause instanceof AFPValidationSkippedException) {
        context.logValidationPartSkipped(cause.getMessage());

      } else if (cause instanceof AFPDataException) {
        // Data errors in the node skip this part with ValidateParsability as the reason instead of
        // failing the run.
        context.logValidationPartSkipped(ValidateParsability.class);

      } else {
        // The reflective wrapper is dropped, so the outer handler in process wraps the real cause.
        throw e.getCause();
      }

    } catch (AFPValidationSkippedException e) {
      // A skip raised outside the reflective call; the cause's message, if any, is appended after
      // a colon.
      context.logValidationPartSkipped(e.getMessage()
          + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));

    } finally {
      // This must run before endValidation, while the skip reasons of this method can still be
      // read.
      storeSkipped(node, context);
      context.endValidation();
    }

    // Reached only when the method finished or was skipped; a rethrown failure bypasses the
    // callback.
    if (mListener != null) {
      mListener.onValidationCompleted(node, validationTask.getTaskClass(),
          method.getValidationMethod());
    }
  }

  /**
   * Turns the skip reasons gathered for the current method into one warning on the node, which is
   * null for node-free methods. For example, reasons a and b give "Reasons: " followed by "\n  -
   * a\n  - b".
   */
  private void storeSkipped(AFPNode node, AFPValidationContextImpl context) {
    Collection<String> skipped = context.getSkipped();
    if (skipped.isEmpty()) {
      return;
    }

    String msg = "Validation (or part of it) has been skipped. ";
    if (skipped.size() == 1) {
      msg += "Reason: " + skipped.iterator().next();

    } else {
      msg += "Reasons: " + skipped.stream().map(r -> "\n  - " + r).collect(Collectors.joining());
    }

    context.logWarning(node, msg);
  }

}
