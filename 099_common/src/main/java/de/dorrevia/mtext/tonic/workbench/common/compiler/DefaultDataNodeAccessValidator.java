/*
 * Checks data node references in JavaScript snippets against data models registered under
 * '$'-prefixed instance names. The constructor sets up three built-in names. Callers register
 * validators per owning element (local definitions and referenced models loaded from the
 * workspace) plus project metadata, and record alias mappings per owner; remove drops what an
 * owner registered. validate parses the script into a JSDT AST and walks it with a
 * DataNodeAccessValidationVisitor, which gets an alias map, a predicate that resolves a path
 * through the mappings and asks the root's DataNodeValidator whether it exists, and a function
 * giving deprecation text. Registrations and mappings must be in place before validate runs, and
 * the order mappings are added in decides how chained aliases resolve.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.jsdt.core.dom.ASTNode;
import org.eclipse.wst.jsdt.core.dom.ASTParser;
import org.eclipse.wst.jsdt.core.dom.JavaScriptUnit;

/**
 * Implementation of {@link DataNodeAccessValidator} that inspects datamodels. Caller is supposed to register DataNode
 * Definitions and instruct it to validate.
 */
public class DefaultDataNodeAccessValidator implements DataNodeAccessValidator
{
   /**
    * Turns references into document names and resolves them to data model resources for
    * loadDataModelNode.
    */
   private final ReferenceChecker mRefChecker;
   /**
    * Receives unknown-node, syntax and deprecation reports from the consumer built in validate.
    */
   private final ProblemReporter mProblemReporter;

   /**
    * Maps each owning element to the validator it registered.
    */
   private final Map<Element, DataNodeValidator> mDataModelOwnership = new HashMap<Element, DataNodeValidator>();
   /**
    * Maps datamodel instance names DataNodeValidator. For example "$PersonNode" -> PersonNodeValidator
    */
   private final Map<String, DataNodeValidator> mDataModelInstanceNames = new HashMap<String, DataNodeValidator>();
   /**
    * Maps each owning element to its assignment (instance name, value).
    */
   private final Map<Element, String[]> mAssignments = new LinkedHashMap<Element, String[]>();
   /**
    * When false, the consumer built in validate drops deprecation callbacks.
    */
   private boolean mCheckDeprecated;
   /**
    * When true, getRootName throws IllegalArgumentException for any resolved reference not
    * starting with '$'; inside validate that exception is logged, not rethrown.
    */
   private boolean mCheckOnlyDollarAccess;

   static final String ROOT_DATANODE = "$root";
   static final String CURRENT_DATANODE = "$current";
   static final String DOCUMENT_DATANODE = "$document";

   // those varaibles are globally (context sensitively) known names, that shall not be validated at all in this context
   static final List<String> IGNORED_DATA_NODE_NAMES = Arrays.asList(
         DOCUMENT_DATANODE, 
         CURRENT_DATANODE, 
         ROOT_DATANODE,
         
         "$siblingName",
         "$regressionTest");

   /**
    * Creates and initializes a validator.
    * 
    * @param refChecker
    *           the instance to use to apply nameresolution, e.g. meta -> library relative path names
    * @param problemReporter
    *           the {@link ProblemReporter} instance to use for reporting unknown datanode paths.
    */
   public DefaultDataNodeAccessValidator(ReferenceChecker refChecker, ProblemReporter problemReporter, boolean checkDeprecated,  boolean checkOnlyDollarAccess)
   {
      mRefChecker = refChecker;
      mProblemReporter = problemReporter;
      mCheckDeprecated = checkDeprecated;
      mCheckOnlyDollarAccess = checkOnlyDollarAccess;
      // The three built-in names belong to no owner, so remove never drops them.
      mDataModelInstanceNames.put("$CurrentUser", new DataNodeValidator.CurrentUserDataModelValidator());
      mDataModelInstanceNames.put("$system", new DataNodeValidator.SystemDataModelValidator());
      mDataModelInstanceNames.put("$publishedData", new DataNodeValidator.PublishedDataValidator());
   }

   /**
    * Registers a local <code>def</code> such that it can later be resolved by the {@link #validate(String, Object)} method.
    * 
    */
   @Override
   public void addLocalDataNodeDef(Element owner, AbstractDataNodeDef def)
   {
      // Registered under the def's root scriptable name, replacing any validator already bound to
      // that name.
      DataNodeValidator.LocalDataModelValidator local = new DataNodeValidator.LocalDataModelValidator(def);
      mDataModelOwnership.put(owner, local);
      mDataModelInstanceNames.put(def.getRootScriptableName(), local);
   }

   /**
    * Registers <code>dataNodeDef</code> such that it can later be resolved by the {@link #validate(String, Object)} method.
    * 
    */
   @Override
   public void addReferencedDataNodeDef(Element owner, AbstractDataNodeDef def)
   {
      Objects.requireNonNull(owner, "DataNodeDef's owner cannot be null");
      // Referenced models are known under the def name with a '$' prefix.
      String dataNodeName = "$" + def.getName();
      Objects.requireNonNull(dataNodeName, "DataNodeDef's name cannot be null");
      String reference = def.getRef();
      Objects.requireNonNull(reference, "DataNodeDef's reference cannot be null");

      try
      {
         // Any failure to resolve or load the model is logged below and nothing is registered, so
         // the predicate in validate later returns false for this name.
         DataModelNode dataModelNode = loadDataModelNode(reference);

         DataNodeValidator.ReferencedDataModelValidator dataModelValidator = new DataNodeValidator.ReferencedDataModelValidator(dataModelNode);
         mDataModelOwnership.put(owner, dataModelValidator);
         mDataModelInstanceNames.put(dataNodeName, dataModelValidator);
      }
      catch (Exception e)
      {
         CommonPlugin.logError(DefaultDataNodeAccessValidator.class, "Error loading datamodel for validation from "
               + reference, e);
      }
   }

   public DataModelNode loadDataModelNode(String reference)
   {
      // An unresolved name stops here with IllegalStateException, which addReferencedDataNodeDef
      // catches and logs.
      DocumentName documentName = mRefChecker.getDocumentName(reference);
      DocumentName resolved = mRefChecker.resolveResourceName(documentName, ResourceType.DATA_MODEL);
      if (resolved == null)
      {
         throw new IllegalStateException("Could not resolve datamodel name " + reference);
      }
      String resolvedReference = resolved.toString();
      // path relative to the library folder; its first segment is the project name
      int i = resolvedReference.indexOf("\\library");
      // Example: "...\library\proj\dm\m" gives path "\proj\dm\m" and project "proj"; the first
      // character is skipped, and with no later backslash indexOf gives -1 and substring throws.
      String path = i > -1 ? resolvedReference.substring(i + "\\library".length()) : resolvedReference;
      String projectName = path.substring(1, path.indexOf('\\', 1));
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
      IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
      DataModelNode dataModelNode = resolver.getDataModelNode(project, path, null);
      return dataModelNode;
   }

   public void addMapping(Element owner, String instanceName, String value)
   {
      Objects.requireNonNull(owner, "mapping owner cannot be null");
      Objects.requireNonNull(instanceName, "mapping instanceName cannot be null");
      Objects.requireNonNull(value, "mapping value cannot be null");

      // One mapping per owner: adding again replaces the pair but keeps the owner's first
      // insertion position, which resolve treats as the mapping's age.
      mAssignments.put(owner, new String []{instanceName, value});
   }

   public void addProjectMetadata(MetadataNodeInstance projectMetadata)
   {
      Objects.requireNonNull(projectMetadata, "metadata cannot be null");
      DataModelNode node = projectMetadata.getNode();
      DataNodeValidator.ReferencedDataModelValidator metadataValidator = new DataNodeValidator.ReferencedDataModelValidator(node);
      // Replaces any earlier metadata validator; it has no owner, so remove leaves it in place.
      mDataModelInstanceNames.put("$Metadata", metadataValidator);
   }

   @Override
   public void remove(Element owner)
   {
      try
      {
         // An owner with nothing registered yields null, which matches no stored validator, so
         // only its mapping, if any, is removed.
         DataNodeValidator dataModelDefinition = mDataModelOwnership.get(owner);
         // Removes every instance name bound to this exact validator object, compared by identity.
         mDataModelInstanceNames.values().removeIf(validator -> validator == dataModelDefinition);
         mAssignments.remove(owner);
      }
      catch (Exception e)
      {
         CommonPlugin.logError(getClass(), "Error removing associated items from context for element: " + owner, e);
      }
   }

   public boolean testDataNodeIsDefined(String jsNodeReference)
   {
      // Only the root of the resolved reference is checked, not the segments below it.
      String resolved = resolve(jsNodeReference);
      String root = getRootName(resolved, mCheckOnlyDollarAccess);
      return mDataModelInstanceNames.containsKey(root);
   }

   /**
    * Resolves the javascript node reference by applying all know mappings to it. Resolved path might contain multiple
    * parts.
    * 
    * @param jsNodeReference the javascript node reference
    * @return the resolved javascript node reference
    */
   public String resolve(String jsNodeReference)
   {
      // Latest mapping will overwrite previously defined ones.
      ListIterator<String[]> iterator = new ArrayList<String[]>(mAssignments.values()).listIterator(mAssignments.size());

      String resolved = jsNodeReference;
      // Mappings are applied newest first, each replacing the current root when it equals the
      // mapping's name. Example: with ("$a","$b.x") added before ("$c","$a.y"), "$c.z" becomes
      // "$a.y.z" and then "$b.x.y.z"; added in the other order, the result stops at "$a.y.z".
      while (iterator.hasPrevious())
      {
         String[] entry = iterator.previous();

         String left = entry[0];
         String right = entry[1];

         int firstDot = resolved.indexOf('.');
         String root = firstDot > 0 ? resolved.substring(0, firstDot) : resolved;
         if (root.equals(left))
         {
            // A bare root is replaced by the whole mapped value.
            resolved = firstDot > 0 ? right + resolved.substring(firstDot) : right;
         }
      }
      return resolved;
   }

   /**
    * Returns root name of given javascript notation. Returned root might contain more than one qualifying level if it
    * was referenced in the notation. For example: context.metaData.contentProject.
    * 
    * @param jsReference the javascript notation
    * @param assertStartsWithDollar indicates whether notation is valid node reference
    * @return the root name
    */
   public static String getRootName(String jsReference, boolean assertStartsWithDollar)
   {
      // With the check on, an empty reference makes charAt throw StringIndexOutOfBoundsException.
      if (assertStartsWithDollar && jsReference.charAt(0) != '$')
      {
         throw new IllegalArgumentException("Valid datamodel references must start with $: \"" + jsReference + "\"");
      }
      int firstDot = jsReference.indexOf('.');
      // Example: "$p.a.b" gives "$p"; a reference with no dot, or whose first dot is at index 0,
      // is returned whole.
      return firstDot > 0 ? jsReference.substring(0, firstDot) : jsReference;
   }

   public static String getLeafNameWithDollar(String jsReference)
   {
      int lastDot = jsReference.lastIndexOf('.');
      // Example: "$p.a.b" gives "$b" and "name" gives "$name"; an empty leaf, as after a trailing
      // dot, makes charAt throw.
      String leaf = lastDot > 0 ? jsReference.substring(lastDot + 1) : jsReference;
      return leaf.charAt(0) != '$' ? '$' + leaf : leaf;
   }

   private static String getParentPath(String jsNodePath)
   {
      int lastDot = jsNodePath.lastIndexOf('.');
      // Example: "$p.a.b" gives "$p.a"; a single segment has no parent and gives null.
      return lastDot > 0 ? jsNodePath.substring(0, lastDot) : null;
   }
   
   @Override
   public void validate(String script, Object location)
   {
      // Passing no current path means $current is not rewritten and no sibling aliases are added.
      validate(script, null, location);
   }

   public void validate(String script, String currentPath, Object location)
   {
    // Adapts the ProblemReporter to the visitor's callbacks, attaching the given location to each
    // report.
    DataNodeAccessValidationVisitor.ProblemConsumer problemConsumer = new DataNodeAccessValidationVisitor.ProblemConsumer()
      {

         @Override
         public void onUnknownNode(String reference)
         {
            mProblemReporter.unknownDatamodelNodeReference(reference, location);
         }

         @Override
         public void onSyntaxError(String expression, String problem)
         {
            // Only the problem text is reported; the expression is not passed on.
            mProblemReporter.jsSyntaxError(problem, location);
         }

         @Override
         public void onDeprecatedNode(String node, String reason)
         {
            if (mCheckDeprecated)
            {
               mProblemReporter.deprecatedDatamodelNodeReference(node, reason, location);
            }
         }};
      
      this.validate(script, currentPath, problemConsumer);
   }
   
   public void validate(String script, String currentPath, DataNodeAccessValidationVisitor.ProblemConsumer problemConsumer)
   {
      // Null or empty scripts return without parsing or reporting anything.
      if (script == null || script.isEmpty())
      {
         return;
      }
      try
      {
         final ASTParser parser = ASTParser.newParser(3);
         parser.setSource(script.toCharArray());
         ASTNode astRootNode = parser.createAST(new NullProgressMonitor());

         // Builds an alias-to-one-element-list map sorted by alias; when several owners map the
         // same alias, the merge keeps the value met later in insertion order.
         final Map<String, List<String>> assignments = mAssignments.values().stream()
               .collect(Collectors.toMap(pair -> pair[0], pair -> {
                  List<String> l = new ArrayList<>();
                  l.add(pair[1]);
                  return l;
               }, (existingKey, duplicateKey) -> duplicateKey, TreeMap::new)); // NOSONAR convert to TreeMap since we need sort order, latest assignment wins
         if (currentPath != null)
         {
            // The current node's siblings become '$'-prefixed aliases for their full paths,
            // overriding mappings of the same name. Example: for "$p.a.b", each sibling name s
            // maps "$s" to "$p.a.s".
            String rootName = getRootName(currentPath, false);
            // When a parent path exists but the root has no registered validator, root is null and
            // the loop throws; the catch below logs it and the script goes unchecked.
            DataNodeValidator root = mDataModelInstanceNames.get(rootName);
            String parentPath = getParentPath(currentPath);
            if (parentPath != null)
            {
               for (String sibling : root.getSiblingNodes(currentPath))
               {
                  assignments.put("$" + sibling, new ArrayList<>(Arrays.asList(parentPath + "." + sibling)));
               }
            }
         }
         Predicate<String> testIsDatamodelKnown = nodePath -> 
         {
            // A leading $current is replaced by the current path before resolving. Example:
            // "$current.x" with current path "$p.a" becomes "$p.a.x".
            if (nodePath.startsWith(CURRENT_DATANODE) && (currentPath != null))
            {
               nodePath = currentPath + nodePath.substring(CURRENT_DATANODE.length());
            }
            String resolved = resolve(nodePath);
            String instanceName = getRootName(resolved, mCheckOnlyDollarAccess);
            // Globally known names are accepted without consulting any validator.
            if(IGNORED_DATA_NODE_NAMES.contains(instanceName))
            {
               return true;
            }
            boolean result = false;
            boolean isDatamodelInstanceNameDefined = mDataModelInstanceNames.containsKey(instanceName);
            // An unregistered root makes the predicate return false.
            if (isDatamodelInstanceNameDefined )
            {
               DataNodeValidator dataModelDefinition = mDataModelInstanceNames.get(instanceName);
               result = dataModelDefinition.testPathExists(resolved);
            }
            return result;
         };

         UnaryOperator<String> testDeprecation = partialyResolved -> 
         {
            // Unlike the predicate above, a leading $current is not rewritten here before the
            // root's validator is asked.
            String resolved = resolve(partialyResolved);
            String root = getRootName(resolved, mCheckOnlyDollarAccess);
            if(IGNORED_DATA_NODE_NAMES.contains(root))
            {
               return null;
            }
            return mDataModelInstanceNames.get(root).getDeprecation(resolved);
         };
         
         // The visitor receives both callbacks, the alias map and the consumer, plus newly created
         // empty collections for each call.
         DataNodeAccessValidationVisitor deprecationCheckerVisitor = new DataNodeAccessValidationVisitor(
               testIsDatamodelKnown, 
               testDeprecation,
               assignments,
               problemConsumer,
               null, 
               mCheckOnlyDollarAccess,
               new HashSet<>(),
               new HashMap<>(),
               true
         );

         astRootNode.accept(deprecationCheckerVisitor);
      }
      catch (Exception e)
      {
         // Parser and validation failures are logged and swallowed, so the caller gets no sign of
         // them.
         CommonPlugin.logError(DefaultDataNodeAccessValidator.class, "Error while validation JavaScript", e);
      }
   }

   public static String formatSyntaxErrors(JavaScriptUnit node)
   {
      // One line per parser problem, joined with the platform line separator; a unit without
      // problems gives an empty string.
      return Arrays.stream(node.getProblems())
            .map(problem -> String.format("Error in JavaScript expression on line %d: %s", problem.getSourceLineNumber(),
                  problem.getMessage()))
            .collect(Collectors.joining(System.lineSeparator()));
   }
}
