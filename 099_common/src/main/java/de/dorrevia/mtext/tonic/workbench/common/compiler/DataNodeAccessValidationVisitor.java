/*
 * Walks a JSDT JavaScript syntax tree and resolves dotted name chains such as `$a.b.c` into
 * reference strings, substituting variables through the assignments it has recorded. Each resolved
 * reference is passed to the known-node predicate, and the ProblemConsumer is told of unknown or
 * deprecated nodes and of parser problems. Declared functions are collected as they are met. A
 * call to a collected function re-walks that function's body with a nested visitor, binding its
 * parameters to the resolved roots of the arguments. Nested visitors share the resolved-expression
 * set and the global assignment map, so a node reported once is skipped later.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.jsdt.core.compiler.IProblem;
import org.eclipse.wst.jsdt.core.dom.ASTNode;
import org.eclipse.wst.jsdt.core.dom.ASTParser;
import org.eclipse.wst.jsdt.core.dom.ASTVisitor;
import org.eclipse.wst.jsdt.core.dom.ArrayAccess;
import org.eclipse.wst.jsdt.core.dom.Assignment;
import org.eclipse.wst.jsdt.core.dom.Expression;
import org.eclipse.wst.jsdt.core.dom.FieldAccess;
import org.eclipse.wst.jsdt.core.dom.FunctionDeclaration;
import org.eclipse.wst.jsdt.core.dom.FunctionInvocation;
import org.eclipse.wst.jsdt.core.dom.JavaScriptUnit;
import org.eclipse.wst.jsdt.core.dom.NumberLiteral;
import org.eclipse.wst.jsdt.core.dom.ObjectLiteral;
import org.eclipse.wst.jsdt.core.dom.SimpleName;
import org.eclipse.wst.jsdt.core.dom.VariableDeclaration;
import org.eclipse.wst.jsdt.core.dom.VariableDeclarationFragment;

@SuppressWarnings("deprecation")
public class DataNodeAccessValidationVisitor extends ASTVisitor {

   /**
    * Receives findings; onSyntaxError gets the unit's toString() as the file text and a message
    * that includes the problem's line number.
    */
   public interface ProblemConsumer {

      public void onSyntaxError(String jsFile, String message);

      public void onDeprecatedNode(String referenceString, String message);

      public void onUnknownNode(String referenceString);

   }

   /**
    * Maps a variable name to the references it resolves to; lookups use only the first entry. This
    * is either a new TreeMap or the caller's own map, which then receives every assignment added
    * here.
    */
   private final Map<String, List<String>> mAssignmentsInsideJS;

   /**
    * Shared with every nested visitor; handleDeclaredFunction stores parameter bindings here, and
    * nodeAlreadyProcessed treats names found here as already handled.
    */
   private final Map<String, List<String>> mAssignmentsGlobal;

   /**
    * Shared node lists that have already been resolved; ExpressionResolvingVisitor adds to it and
    * returns an empty result for a list equal to one already present.
    */
   private final Set<List<ASTNode>> mResolvedExpressionsSet;

   /**
    * Keyed by function name, so a later declaration with the same name replaces the earlier one.
    */
   private final Map<String, FunctionDeclaration> mFunctionDeclarations = new HashMap<String, FunctionDeclaration>();

   /**
    * Function whose body this visitor descends into; null for a visitor that is not bound to a
    * function.
    */
   private FunctionDeclaration mSelf;

   /**
    * Returns a deprecation reason for a reference, or null when it is not deprecated.
    */
   private UnaryOperator<String> mTestDeprecated;

   private Predicate<String> mTestIsDatamodelNodeKnown;

   private ProblemConsumer mProblemConsumer;

   /**
    * When true, only references whose first character is '$' are checked.
    */
   private boolean mCheckOnlyDollarAccess;

   public DataNodeAccessValidationVisitor(final Predicate<String> testIsDatamodelNodeKnown,
         final UnaryOperator<String> testDeprecated, final Map<String, List<String>> variableAssignments, final ProblemConsumer problemConsumer,
         final FunctionDeclaration parentFunction, final boolean checkOnlyDollarAccess, final Set<List<ASTNode>> resolvedExpressionsSet,
         final Map<String, List<String>> assignmentsGlobal, final boolean shouldResolveAssignments) {
      mResolvedExpressionsSet = resolvedExpressionsSet;
      mTestDeprecated = testDeprecated;
      mTestIsDatamodelNodeKnown = testIsDatamodelNodeKnown;
      mProblemConsumer = problemConsumer;
      mSelf = parentFunction;
      mCheckOnlyDollarAccess = checkOnlyDollarAccess;
      mAssignmentsGlobal = assignmentsGlobal;
      // When resolving, the constructor parses each given assignment text itself; otherwise the
      // passed map is used as it is, with its values already resolved.
      if (shouldResolveAssignments) {
         mAssignmentsInsideJS = new TreeMap<String, List<String>>();
         resolveAssignments(variableAssignments);
      } else {
         mAssignmentsInsideJS = variableAssignments;
      }
   }

   /**
    * Parses the first string of each entry as JavaScript and stores its resolved form; entries
    * that resolve to empty are dropped. Entries stored earlier in the loop are already visible to
    * later resolutions, because the resolving visitor reads mAssignmentsInsideJS.
    */
   private void resolveAssignments(final Map<String, List<String>> varAssignments) {

      ASTParser assignmentParser = ASTParser.newParser(3);
      for (Map.Entry<String, List<String>> assignment : varAssignments.entrySet()) {

         ExpressionResolvingVisitor visitor = new ExpressionResolvingVisitor();

         assignmentParser.setSource(assignment.getValue().get(0).toCharArray());
         ASTNode assignRoot = assignmentParser.createAST(new NullProgressMonitor());
         assignRoot.accept(visitor);

         // This is empty when nothing resolved or when an equal node list was already in the
         // shared set.
         String resolved = visitor.getResolvedExpression();
         if (!resolved.isEmpty()) {
            List<String> resolvedAssignments = new ArrayList<String>();
            resolvedAssignments.add(resolved);
            mAssignmentsInsideJS.put(assignment.getKey(), resolvedAssignments);
         }
      }
   }

   /**
    * Records every named function other than mSelf and descends only into mSelf. The others are
    * walked later, by handleDeclaredFunction or postVisit. A call is matched only if its
    * declaration was visited before it.
    */
   @Override
   public boolean visit(final FunctionDeclaration functionDeclaration) {
      if (mSelf != functionDeclaration) {
         SimpleName name = functionDeclaration.getName();
         if (name != null) {
            String identifier = name.toString();
            mFunctionDeclarations.put(identifier, functionDeclaration);
         }
      }
      if (mSelf == functionDeclaration) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true in every case, so the children are also visited normally. Names already handled
    * are skipped by nodeAlreadyProcessed.
    */
   @Override
   public boolean visit(final FunctionInvocation functionInvocation) {
      if ((functionInvocation != null) && (functionInvocation.getName() != null)) {
         String functionIdentifier = functionInvocation.getName().getIdentifier();
         if (mFunctionDeclarations.containsKey(functionIdentifier)) {
            handleDeclaredFunction(functionInvocation, functionIdentifier);
         } else {
            handleNondeclaredFunction(functionInvocation);
         }
         return true;
      }
      return true;
   }

   /**
    * Registering the declared name node means that, when the name is visited as a SimpleName, it
    * is skipped rather than checked as a data node.
    */
   @Override
   public boolean visit(final VariableDeclarationFragment declaration) {
      SimpleName varName = declaration.getName();
      mResolvedExpressionsSet.add(new ArrayList<ASTNode>(Arrays.asList(varName)));
      return true;
   }

   /**
    * Replaces the variable's assignments, which makes the latest plain assignment win. For
    * example, with `x = $a.b;` the entry becomes x → ["$a.b"]. A non-SimpleName left side is keyed
    * by its String.valueOf text.
    */
   @Override
   public boolean visit(final Assignment assignment) {
      String left = getSimpleNameIdentifier(assignment.getLeftHandSide());
      String resolved = resolveExpression(assignment.getRightHandSide());
      if (!resolved.isEmpty() && !expressionContainsFunction(assignment.getRightHandSide())) {
         addNewAssignment(left, resolved, true);
      }
      return true;
   }

   /**
    * Resolves and validates the whole chain. Its name nodes then sit in the shared set, so the
    * SimpleName visits that follow skip them.
    */
   @Override
   public boolean visit(final FieldAccess fieldAccess) {
      determineAssignments(fieldAccess);
      return super.visit(fieldAccess);
   }

   /**
    * Handles bare names that are not inside an array access or an object literal. With x →
    * ["$a.b"], the statement `var y = x;` validates "$a.b" and appends "$a.b" to y's list. An
    * unmapped name validates and stores the name itself.
    */
   @Override
   public boolean visit(final SimpleName simpleName) {
      if (!isChildOf(simpleName, ArrayAccess.class, ObjectLiteral.class)) {
         if (nodeAlreadyProcessed(simpleName)) {
            return true;
         }
         List<String> resolvedAssignments = resolveRootIdentifier(simpleName.getIdentifier(), true);
         // This is true when the name's location in its parent is a property of a
         // FunctionInvocation, that is, the called name.
         boolean isFunctionName = (simpleName.getLocationInParent().getNodeClass() == FunctionInvocation.class);
         VariableDeclarationFragment varDecl = getVariableDeclarationParentFromExpression(simpleName);
         if ((varDecl != null) && !isFunctionName && !expressionContainsFunction(varDecl.getInitializer())) {
            String assignmentVal = resolvedAssignments.isEmpty() ? simpleName.getIdentifier() : resolvedAssignments.get(0);
            addNewAssignment(varDecl.getName().toString(), assignmentVal, false);
         }
         for (String assignment : resolvedAssignments) {
            validateReferenceToDatamodelNode(assignment);
         }
         mResolvedExpressionsSet.add(new ArrayList<ASTNode>(Arrays.asList(simpleName)));
      }
      return super.visit(simpleName);
   }

   /**
    * Reports each parser problem as a syntax error and then continues into the unit.
    */
   @Override
   public boolean visit(final JavaScriptUnit jsUnit) {
      for (IProblem problem : jsUnit.getProblems()) {
         final String formatted = String.format("Error in JavaScript expression on line %d: %s", Integer.valueOf(problem.getSourceLineNumber()),
               problem.getMessage());
         mProblemConsumer.onSyntaxError(jsUnit.toString(), formatted);
      }
      return true;
   }

   /**
    * Runs after every node. When mSelf is set, it walks each other collected function with a new
    * visitor that starts with empty local assignments. The shared resolved set keeps repeated
    * walks from reporting the same nodes again.
    */
   @Override
   public void postVisit(final ASTNode node) {
      mFunctionDeclarations.forEach((functionIdentifier, function) -> {
         if (mSelf != null && !mSelf.getName().getIdentifier().equals(functionIdentifier)) {
            DataNodeAccessValidationVisitor visitor = new DataNodeAccessValidationVisitor(mTestIsDatamodelNodeKnown, mTestDeprecated,
                  new HashMap<>(), mProblemConsumer, function, mCheckOnlyDollarAccess, mResolvedExpressionsSet, mAssignmentsGlobal, false);
            function.accept(visitor);
         }
      });
   }

   /**
    * Binds the arguments only when the parameter count equals the argument count; otherwise
    * nothing happens. For `function f(p){ return p.c; }` and `f(x)` with x → ["$a.b"], p is bound
    * to ["$a.b"], and the nested visitor then resolves `p.c` to "$a.b.c".
    */
   private void handleDeclaredFunction(final FunctionInvocation functionInvocation, final String functionIdentifier) {
      FunctionDeclaration functionDeclaration = mFunctionDeclarations.get(functionIdentifier);
      List<Object> parameters = functionDeclaration.parameters();
      List<Object> arguments = functionInvocation.arguments();

      if (parameters.size() == arguments.size()) {
         Map<String, List<String>> varsToExpressions = new HashMap<String, List<String>>();

         for (int i = 0; i < arguments.size(); i++) {
            Object parameter = parameters.get(i);
            Object argument = arguments.get(i);
            if (parameter instanceof VariableDeclaration) {
               VariableDeclaration variableDeclaration = (VariableDeclaration) parameter;
               // The argument's String.valueOf text is looked up as one key, so a dotted argument
               // such as `$a.b` is usually not mapped and stays ["$a.b"].
               varsToExpressions.put(variableDeclaration.getName().getIdentifier(),
                     resolveRootIdentifier(String.valueOf(argument), true));
               mAssignmentsGlobal.put(variableDeclaration.getName().getIdentifier(), resolveRootIdentifier(String.valueOf(argument), true));
            }
         }

         DataNodeAccessValidationVisitor deprecationChecker = new DataNodeAccessValidationVisitor(mTestIsDatamodelNodeKnown, mTestDeprecated,
               varsToExpressions, mProblemConsumer, functionDeclaration, mCheckOnlyDollarAccess, mResolvedExpressionsSet, mAssignmentsGlobal, false);
         functionDeclaration.accept(deprecationChecker);

      }
   }

   /**
    * Validates the call chain as a whole, then visits each argument explicitly with this visitor.
    */
   private void handleNondeclaredFunction(final FunctionInvocation functionInvocation) {
      determineAssignments(functionInvocation);
      for (Object object : functionInvocation.arguments()) {
         if (object instanceof Expression) {
            Expression argumentExpression = (Expression) object;
            argumentExpression.accept(this);
         }
      }
   }

   /**
    * Validates the resolved chain. When the chain sits in a `var` initializer and contains no
    * call, the result is appended to that variable.
    */
   private void determineAssignments(final Expression expression) {
      String resolved = validateResolvedExpression(expression);
      VariableDeclarationFragment varDecl = getVariableDeclarationParentFromExpression(expression);
      if ((varDecl != null) && !resolved.isEmpty() && !expressionContainsFunction(expression)) {
         addNewAssignment(varDecl.getName().getIdentifier(), resolved, false);
      }

   }

   /**
    * Returns [identifier] unless the identifier is mapped, and follows at most one extra level.
    * For example, with a → ["b"] and b → ["$x"], "a" yields ["$x"]. A mapped result is the map's
    * own list.
    */
   private List<String> resolveRootIdentifier(final String identifier, final boolean resolveReferences) {
      List<String> assignments = new ArrayList<String>();
      assignments.add(identifier);
      if ((mAssignmentsInsideJS != null) && mAssignmentsInsideJS.containsKey(identifier)) {
         assignments = mAssignmentsInsideJS.get(identifier);
         if (resolveReferences && !assignments.isEmpty() && mAssignmentsInsideJS.containsKey(assignments.get(0))) {
            assignments = mAssignmentsInsideJS.get(assignments.get(0));
         }
      }
      return assignments;
   }

   /**
    * This is true for any call other than a top-level `instance(...)`. It is also true for a
    * field-access chain whose parent is a call or whose receiver is such a call.
    * `$a.instance(0).b` gives false, while `foo().b` gives true. Null or other nodes give false.
    */
   private static boolean expressionContainsFunction(final Expression expression) {
      if (expression instanceof FunctionInvocation) {
         return !isSpecialFunction((FunctionInvocation) expression);
      } else {
         ASTNode current = expression;
         while (true) {
            if (current instanceof FieldAccess) {
               if (current.getParent() instanceof FunctionInvocation) {
                  return true;
               }
               current = ((FieldAccess) current).getExpression();
               if (current instanceof FunctionInvocation) {
                  return !isSpecialFunction((FunctionInvocation) current);
               }
               continue;
            }
            return false;
         }
      }
   }

   /**
    * A name counts as processed if the same node is in the shared set. It also counts if a
    * recorded name has the same identifier and that identifier is a key in mAssignmentsGlobal.
    */
   private boolean nodeAlreadyProcessed(final SimpleName simpleName) {
      for (List<ASTNode> expression : mResolvedExpressionsSet) {
         for (ASTNode node : expression) {
            boolean nodeResolvesToVariable = node instanceof SimpleName && ((SimpleName) node).getIdentifier().equals(simpleName.getIdentifier())
                  && mAssignmentsGlobal.containsKey(simpleName.getIdentifier());
            if (node.equals(simpleName) || nodeResolvesToVariable) {
               return true;
            }
         }
      }
      return false;
   }

   private static String getSimpleNameIdentifier(final Expression exp) {
      return exp instanceof SimpleName ? ((SimpleName) exp).getIdentifier() : String.valueOf(exp);
   }

   /**
    * Checks every ancestor, not just the direct parent.
    */
   private static boolean isChildOf(final Expression expression, final Class... classes) {
      ASTNode parent = expression.getParent();
      while (parent != null) {
         for (Class clazz : classes) {
            if (clazz.isInstance(parent)) {
               return true;
            }
         }
         parent = parent.getParent();
      }
      return false;
   }

   /**
    * Only an `instance` call that is not nested inside another call is treated as special.
    */
   private static boolean isSpecialFunction(final FunctionInvocation fn) {
      if (isFunctionNested(fn)) {
         return false;
      } else {
         return fn.getName() != null && fn.getName().toString().equals("instance");
      }

   }

   private static boolean isFunctionNested(final FunctionInvocation fn) {
      return isChildOf(fn, FunctionInvocation.class);
   }

   /**
    * Returns the nearest enclosing `var` fragment at any depth, or null.
    */
   private static VariableDeclarationFragment getVariableDeclarationParentFromExpression(final Expression expression) {
      ASTNode parent = expression.getParent();
      while (parent != null) {
         if (parent instanceof VariableDeclarationFragment) {
            return (VariableDeclarationFragment) parent;
         }
         parent = parent.getParent();
      }
      return null;
   }

   /**
    * With invalidatePrevious, the list is replaced by a one-element list; otherwise the value is
    * appended, and the list is created if it is missing.
    */
   private void addNewAssignment(final String varName, final String assignment, final boolean invalidatePrevious) {
      List<String> assignmentsList = mAssignmentsInsideJS.get(varName);
      if ((assignmentsList != null) && !invalidatePrevious) {
         assignmentsList.add(assignment);
      } else {
         assignmentsList = new ArrayList<>();
         assignmentsList.add(assignment);
         mAssignmentsInsideJS.put(varName, assignmentsList);
      }
   }

   /**
    * The empty check is needed because validateReferenceToDatamodelNode throws on an empty string.
    */
   private String validateResolvedExpression(final Expression expression) {
      String resolved = resolveExpression(expression);
      if (!resolved.isEmpty()) {
         validateReferenceToDatamodelNode(resolved);
      }
      return resolved;
   }

   private String resolveExpression(final Expression expression) {
      ExpressionResolvingVisitor visitor = new ExpressionResolvingVisitor();
      expression.accept(visitor);
      return visitor.getResolvedExpression();
   }

   /**
    * Returns whether the reference was checked. With mCheckOnlyDollarAccess, "a.b" returns false
    * and is not checked, while "$a.b" is tested and reported as unknown or deprecated.
    */
   private boolean validateReferenceToDatamodelNode(final String resolved) {
      Objects.requireNonNull(resolved);
      if (resolved.isEmpty()) {
         throw new IllegalArgumentException("Empty string reference cannot be checked");
      }
      if (!mCheckOnlyDollarAccess || resolved.charAt(0) == '$') {
         if (mTestIsDatamodelNodeKnown.test(resolved)) {
            String deprecationReason = mTestDeprecated.apply(resolved);
            if (deprecationReason != null) {
               mProblemConsumer.onDeprecatedNode(resolved, deprecationReason);
            }
         } else {
            mProblemConsumer.onUnknownNode(resolved);
         }
         return true;
      }
      return false;
   }

   /**
    * Builds a dot-joined path from the names of one expression. The first name is resolved through
    * the assignments. Later names are appended only while their parent is a FieldAccess.
    * `instance(...)` with no arguments or with a numeric-literal argument is passed over. Once
    * mKeepResolving is false, nothing more is appended.
    */
   private final class ExpressionResolvingVisitor extends ASTVisitor {

      /**
       * Nodes that contributed to the path; getResolvedExpression records them in the shared set.
       */
      public final List<ASTNode> mResolvedNodesList = new ArrayList<ASTNode>();

      private final StringBuilder mResolved = new StringBuilder();

      private int mDepth = 0;

      private boolean mKeepResolving = true;

      /**
       * Set after an `instance` call that is the receiver of a field access; names are ignored
       * until one whose parent is that field access.
       */
      private FieldAccess mNextFieldAccess;

      @Override
      public boolean visit(final SimpleName simpleName) {
         ASTNode parent = simpleName.getParent();
         String identifier = simpleName.getIdentifier();
         if ((mNextFieldAccess != null) && !parent.equals(mNextFieldAccess)) {
            return true;
         }
         if (nodeAlreadyResolved(simpleName)) {
            mKeepResolving = false;
         }
         mNextFieldAccess = null;
         if (isChildOf(simpleName, ArrayAccess.class)) {
            mKeepResolving = false;
         }
         // For `$a.instance(0).b`: `$a` is the first name and appends "$a". `instance` sets
         // mNextFieldAccess to the enclosing field access. `b` belongs to that field access and
         // appends, which gives "$a.b".
         if (mKeepResolving && mDepth == 0) {
            appendIdentifiers(resolveRootIdentifier(identifier, true));
            mResolvedNodesList.add(simpleName);
         } else if (parent instanceof FunctionInvocation) {
            mKeepResolving = fnInvocationShouldStopResolving(identifier, parent);
         } else if (mKeepResolving && parent instanceof FieldAccess) {
            appendIdentifier(identifier);
            mResolvedNodesList.add(simpleName);
         } else {
            mKeepResolving = false;
         }
         mDepth++;
         return true;
      }

      /**
       * Adds the node list to the shared set and returns the text only when the list was new;
       * otherwise it returns "", so the same chain is not validated twice.
       */
      public String getResolvedExpression() {
         if (mResolvedExpressionsSet.add(mResolvedNodesList)) {
            return mResolved.toString();
         }
         return "";
      }

      private void appendIdentifiers(final List<String> elements) {
         for (String element : elements) {
            appendIdentifier(element);
         }
      }

      private void appendIdentifier(final String element) {
         if (mResolved.length() > 0) {
            mResolved.append(".");
         }
         mResolved.append(element);
      }

      /**
       * Returns the new value for mKeepResolving. Any name other than `instance` stops resolving.
       * `instance` keeps the current flag when it is the receiver of a field access, or when it
       * has no arguments or at least one numeric-literal argument.
       */
      private boolean fnInvocationShouldStopResolving(final String identifier, final ASTNode parent) {
         if ("instance".equals(identifier)) {
            FunctionInvocation fn = (FunctionInvocation) parent;
            if (fn.getParent() instanceof FieldAccess) {
               mNextFieldAccess = (FieldAccess) fn.getParent();
               return mKeepResolving;
            }
            boolean containsLiteralArgumentOrEmpty = fn.arguments().isEmpty()
                  || fn.arguments().stream().anyMatch(a -> a instanceof NumberLiteral);
            if (!containsLiteralArgumentOrEmpty) {
               return false;
            }
            return mKeepResolving;
         } else {
            return false;
         }
      }

      /**
       * Matches the node against recorded lists. A list whose first node's parent is a call is
       * skipped unless that first node's text starts with "$" or is a known local variable.
       */
      private boolean nodeAlreadyResolved(final ASTNode node) {
         for (List<ASTNode> expression : mResolvedExpressionsSet) {
            if ((expression.isEmpty() || !(expression.get(0).getParent() instanceof FunctionInvocation))
                  || expression.get(0).toString().startsWith("$") || mAssignmentsInsideJS.containsKey(expression.get(0).toString())) {
               for (ASTNode analysedNode : expression) {
                  if (analysedNode.equals(node)) {
                     return true;
                  }
               }
            }
         }
         return false;
      }

   }

}
