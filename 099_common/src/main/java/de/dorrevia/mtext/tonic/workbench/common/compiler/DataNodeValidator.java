/*
 * Defines path checkers for script references into different data sources. Each checker takes a
 * dot-separated path whose first segment is the root name, and answers three questions: whether
 * the path exists, which deprecation text applies, and which names sit beside the addressed node.
 * ReferencedDataModelValidator walks a loaded DataModelNode tree and LocalDataModelValidator walks
 * an AbstractDataNodeDef tree. The current-user, system and published-data checkers only test the
 * segment after the root against fixed sets of names. Only the referenced-model checker can return
 * deprecation text, and only the two tree checkers can return sibling names; the others return
 * null and the shared empty array.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.PrincipalAttributesImpl;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.UserDataProvider;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable.SystemScriptableProperties;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Defines structure to check data node accesses.
 */
interface DataNodeValidator
{
   /**
    * Checks whether a node exists according to given javascript node reference.
    * 
    * @param jsNodePath the javascript node path
    * @return true if node exists
    */
   boolean testPathExists(String jsNodePath);

   /**
    * Returns either a text providing deprecation information for given javscript node reference or null.
    * 
    * @param jsNodePath the javascript node reference
    * @return the deprecation information
    */
   String getDeprecation(String jsNodePath);
   
   /**
    * Returns the names of all sibling nodes of the node denoted by given javascript node reference.
    * 
    * @param jsNodePath the node reference
    * @return an array of child names of sibling nodes; might be an empty array when node does not offer siblings
    */
   String[] getSiblingNodes(String jsNodePath);

   /**
    * Checks paths against a DataModelNode tree: the path's root segment is dropped and the rest is
    * looked up below mRoot, so the root name itself is never compared.
    */
   class ReferencedDataModelValidator implements DataNodeValidator
   {
      private final DataModelNode mRoot;

      public ReferencedDataModelValidator(DataModelNode def)
      {
         mRoot = def;
      }

      private DataModelNode find(String jsNodePath)
      {
         // With no dot after the first character the path addresses the root itself; otherwise the
         // remainder, still starting with its dot, goes to findChildNode with '.' as separator.
         String childPath = getChildPath(jsNodePath);
         return childPath != null ? mRoot.findChildNode(childPath, ".", false, true) : mRoot;
      }

      /**
       * Removes root name, keeping the leading dot.
       */
      private static String getChildPath(String jsNodePath)
      {
         // Example: "$p.a.b" gives ".a.b", while "$p" gives null; a path whose first dot is at
         // index 0 also gives null, since firstdot must be greater than zero.
         int firstdot = jsNodePath.indexOf('.');
         return firstdot > 0 ? jsNodePath.substring(firstdot) : null;
      }

      public boolean testPathExists(String jsNodePath)
      {
         if (find(jsNodePath) != null)
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      public String getDeprecation(String jsNodePath)
      {
         DataModelNode node = find(jsNodePath);
         // An unknown path yields null, which is the same answer as a found node without
         // deprecation text.
         return node != null ? node.getDeprecation(true) : null;
      }

      @Override
      public String[] getSiblingNodes(String jsNodePath)
      {
         DataModelNode node = find(jsNodePath);
         if (node != null)
         {
            // Siblings are the parent's children, so the returned names include the addressed
            // node's own name; the root has no parent and falls through to the empty array.
            DataModelNode parentNode = node.getParentNode();
            if (parentNode != null)
            {
               return parentNode.getChildren()
                     .stream()
                     .map(DataModelNode::getName)
                     .toArray(String[]::new);
            }
         }
         // Unknown paths and the root both get the one empty array owned by
         // LocalDataModelValidator.
         return LocalDataModelValidator.EMPTY_SIBLINGS;
      }
   }

   /**
    * Checks paths against a locally declared AbstractDataNodeDef tree, reporting no deprecation.
    */
   class LocalDataModelValidator implements DataNodeValidator
   {
      private final AbstractDataNodeDef mRoot;
      /**
       * Zero-length result reused by every checker here; it has no elements, so no caller can
       * alter what others receive.
       */
      public static final String[] EMPTY_SIBLINGS = new String[0];
      public LocalDataModelValidator(AbstractDataNodeDef def)
      {
         mRoot = def;
      }

      /**
       * Finds a data node corresponding to given <strong>javascript</strong> notation. It is this class responsibility
       * to filter/trim outer parts and parse the node notation. 
       * 
       * @param jsNodePath a javascript notation of a node
       * @return the node, or null if not matching
       */
      private AbstractDataNodeDef findNode(String jsNodePath)
      {
         // An empty or all-dot path has no first token, so nextToken below throws
         // NoSuchElementException.
         StringTokenizer tokenizer = new StringTokenizer(jsNodePath, ".");
         // The first token is consumed here whether or not it matches, so the walk below starts at
         // the second token; a single token equal to the root's scriptable name returns the root.
         if (mRoot.getRootScriptableName().equals(tokenizer.nextToken()) && !tokenizer.hasMoreElements())
         {
            return mRoot;
         }
         AbstractDataNodeDef def = mRoot;
         while (def != null && tokenizer.hasMoreElements())
         {
            String childName = tokenizer.nextToken();
            // On the last token, a name equal to the current node's own name returns that node
            // instead of looking for a child of that name.
            if (!tokenizer.hasMoreElements())
            {
               if (childName.equals(def.getName()))
               {
                  return def;
               }
            }
            // A missing child makes def null, which ends the loop and makes the method return
            // null.
            def = def.getChild(childName);
         }
         // Example: "$p.a.b" with root name "$p" consumes "$p", descends to child "a", then on "b"
         // returns a's child "b" or null.
         return def;
      }

      public boolean testPathExists(String jsNodePath)
      {
         // A provided parameter with no reference and no declared children has no known structure,
         // so every path is accepted before any lookup.
         if (isProvidedParamWithUnspecifiedStructure())
         {
            return true;
         }
         if (findNode(jsNodePath) != null)
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      private boolean isProvidedParamWithUnspecifiedStructure()
      {
         // Only ParamDef roots can qualify; any other def type gives false.
         if (mRoot instanceof ParamDef)
         {
            ParamDef paramDef = (ParamDef) mRoot;
            if (paramDef.isProvided() && Utils.isEmpty(paramDef.getRef())
                  && paramDef.getChildrenArray().length == 0)
            {
               return true;
            }
            return false;
         }
         return false;
      }

      public String getDeprecation(String jsNodePath)
      {
         // no deprecation support for local datamodel defs
         return null;
      }

      @Override
      public String[] getSiblingNodes(String jsNodePath)
      {
         StringTokenizer tokenizer = new StringTokenizer(jsNodePath, ".");
         AbstractDataNodeDef node = mRoot;
         DataNodeDef[] siblings = null;
         // Each pass records the current node's children and descends only when another token
         // follows, so the children recorded on the final token are the ones returned.
         while (node != null && tokenizer.hasMoreElements())
         {
            String nodeName = (String) tokenizer.nextElement();
            siblings = node.getChildrenArray();
            if (tokenizer.hasMoreElements())
            {
               // it is a check for last element so that node to be matched does not hold its siblings
               // but rather the last element's siblings get returned
               node = node.getChild(nodeName);
            }
            else
            {
               break;
            }
         }
         // siblings stays null only when the path has no tokens at all; a one-token path returns
         // the names of the root's children.
         return siblings == null ? EMPTY_SIBLINGS : Arrays.stream(siblings).map(AbstractDataNodeDef::getName).toArray(String[]::new);
      }
   }

   /**
    * Accepts a path when its second segment names a sub-provider known to a user data provider.
    */
   class CurrentUserDataModelValidator implements DataNodeValidator
   {
      // dummy provider, only used to look up the known sub providers
      private static final UserDataProvider PROVIDER = new UserDataProvider("dummyUserDataProvider", new DummyExtendedDocumentUserInformation(), new DummyUserInformationProvider());

      public boolean testPathExists(String jsNodePath)
      {
         // Only the segment right after the root is checked, and deeper segments pass unchecked;
         // an empty path has zero tokens and also ends up returning true.
         StringTokenizer tokenizer = new StringTokenizer(jsNodePath, ".");
         if (tokenizer.countTokens() > 1)
         {
            // Skips the root name.
            tokenizer.nextElement();
            String element = String.valueOf(tokenizer.nextElement());
            if (PROVIDER.getSubProvider(element) != null)
            {
               return true;
            }
            else
            {
               return false;
            }
         }
         // if only root of the datamodel is requested, then it is ok
         return true;
      }

      public String getDeprecation(String jsNodePath)
      {
         // no deprecation available for user data model
         return null;
      }

      @Override
      public String[] getSiblingNodes(String jsNodePath)
      {
         return LocalDataModelValidator.EMPTY_SIBLINGS;
      }
   }

   /**
    * Accepts a system path when its second segment is the name of a SystemScriptableProperties
    * constant and the path depth fits that constant.
    */
   class SystemDataModelValidator implements DataNodeValidator
   {
      @Override
      public boolean testPathExists(String jsNodePath)
      {
         StringTokenizer tokenizer = new StringTokenizer(jsNodePath, ".");
         int countTokens = tokenizer.countTokens();
         if (countTokens > 1)
         {
            tokenizer.nextToken();
            String element = tokenizer.nextToken();
            SystemScriptableProperties prop = getSystemPropertyByName(element);
            if (prop == null)
            {
               // not a known property
               return false;
            }
            // MOMS and ENVIRONMENT allow one more segment below the property, up to three tokens,
            // while every other property must be the last segment with exactly two tokens.
            // Example: "$system.x.y" passes only if x names one of those two.
            if (prop == SystemScriptableProperties.MOMS || prop == SystemScriptableProperties.ENVIRONMENT)
            {
               if (countTokens <= 3)
               {
                  return true;
               }
               return false;
            }
            else
            {
               if (countTokens == 2)
               {
                  return true;
               }
               return false;
            }
         }
         // A root-only or empty path has at most one token and is accepted.
         return true;
      }

      /**
       * Linear scan comparing each constant's getName() exactly, case included; gives null when
       * none matches.
       */
      private SystemScriptableProperties getSystemPropertyByName(String name)
      {
         for (SystemScriptableProperties p : SystemScriptableProperties.values())
         {
            if (p.getName().equals(name))
            {
               return p;
            }
         }
         return null;
      }

      @Override
      public String getDeprecation(String jsNodePath)
      {
         // no deprecation support for system
         return null;
      }

      @Override
      public String[] getSiblingNodes(String jsNodePath)
      {
         return LocalDataModelValidator.EMPTY_SIBLINGS;
      }
   }

   /**
    * Accepts a path when its second segment is a keyword that PublishedDataScope.fromKeyword maps
    * to a scope; segments after it and root-only paths are accepted unchecked.
    */
   class PublishedDataValidator implements DataNodeValidator
   {
      @Override
      public boolean testPathExists(String jsNodePath)
      {
         StringTokenizer tokenizer = new StringTokenizer(jsNodePath, ".");
         int countTokens = tokenizer.countTokens();
         if (countTokens > 1)
         {
            tokenizer.nextToken();
            String element = tokenizer.nextToken();
            PublishedDataScope scope = PublishedDataScope.fromKeyword(element);
            if (scope == null)
            {
               // not a known scope
               return false;
            }
         }
         return true;
      }

      @Override
      public String getDeprecation(String jsNodePath)
      {
         // no deprecation support for published data
         return null;
      }

      @Override
      public String[] getSiblingNodes(String jsNodePath)
      {
         return LocalDataModelValidator.EMPTY_SIBLINGS;
      }
   }

   /**
    * Empty user information used to create the dummy {@link UserDataProvider} of {@link CurrentUserDataModelValidator}.
    */
   class DummyExtendedDocumentUserInformation implements ExtendedDocumentUserInformation {

      @Override
      public ListIterator<Attribute> listAttributes()
      {
         // Every collection accessor here is empty and every text accessor returns an empty
         // string.
         return Collections.<ExtendedDocumentUserInformation.Attribute>emptyListIterator();
      }

      @Override
      public boolean verifyPassword(String password)
      {
         // No password is ever accepted.
         return false;
      }

      @Override
      public String[] getUserRoles()
      {
         return new String[0];
      }

      @Override
      public PrincipalAttributes getPrincipalAttributes()
      {
         return new PrincipalAttributesImpl(true, false);
      }

      @Override
      public String getLoginName()
      {
         return "";
      }

      @Override
      public Iterator<String> roles()
      {
         return Collections.<String>emptyIterator();
      }

      @Override
      public int roleCount()
      {
         return 0;
      }

      @Override
      public String role(int index)
      {
         // Returns an empty string for any index, although roleCount reports zero.
         return "";
      }

      @Override
      public String reportsToLoginId()
      {
         return "";
      }

      @Override
      public boolean hasRole(String qualifiedName)
      {
         return false;
      }

      @Override
      public Date getValidTo()
      {
         // Each call returns a new Date holding the current time, as do the other date accessors.
         return new Date();
      }

      @Override
      public Date getValidFrom()
      {
         return new Date();
      }

      @Override
      public boolean getValidAlways()
      {
         // Reports the entry as always valid.
         return true;
      }

      @Override
      public String getUserClass()
      {
         return "";
      }

      @Override
      public String getTitle()
      {
         return "";
      }

      @Override
      public String getTelephone()
      {
         return "";
      }

      @Override
      public String getRoom()
      {
         return "";
      }

      @Override
      public String getPresentationName()
      {
         return "";
      }

      @Override
      public String getPositionNr()
      {
         return "";
      }

      @Override
      public String getPosition()
      {
         return "";
      }

      @Override
      public String getLoginId()
      {
         return "";
      }

      @Override
      public String getLocation()
      {
         return "";
      }

      @Override
      public String getLastName()
      {
         return "";
      }

      @Override
      public String getLanguage()
      {
         return "";
      }

      @Override
      public String getGuid()
      {
         return "";
      }

      @Override
      public String getFirstName()
      {
         return "";
      }

      @Override
      public String getFax()
      {
         return "";
      }

      @Override
      public String getEmail()
      {
         return "";
      }

      @Override
      public String getDepartmentName()
      {
         return "";
      }

      @Override
      public Date getAbsentTo()
      {
         return new Date();
      }

      @Override
      public String getAbsentReason()
      {
         return "";
      }

      @Override
      public Date getAbsentFrom()
      {
         return new Date();
      }

      @Override
      public Iterator<Attribute> attributes()
      {
         return Collections.<ExtendedDocumentUserInformation.Attribute>emptyIterator();
      }

      @Override
      public int attributeCount()
      {
         return 0;
      }

      @Override
      public Attribute attribute(int index)
      {
         // Returns a fresh default Attribute for any index, although attributeCount reports zero.
         return new Attribute();
      }

   }
}
