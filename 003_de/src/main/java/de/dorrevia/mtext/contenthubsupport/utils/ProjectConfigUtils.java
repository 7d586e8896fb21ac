/*
 * Reads per-project settings from a resource provider and works out which tenants apply to a
 * project. getResolvedTenant walks the project and the projects it references, and hands each one
 * to ProjectTenantVisitor. The visitor loads each configuration through the supplied loader, which
 * is typically loadProjectConfig, and keeps the first tenant list and the first tenant id it
 * finds. loadProjectConfig reads ".project.configuration" together with the project's
 * ".repositorySynchronisation.ignored" patterns, and any failure there becomes null rather than an
 * exception. The shared factories are static and created once per class load.
 */
package de.dorrevia.mtext.contenthubsupport.utils;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.docstore.provider.FolderVisitor;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProjectWalker;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderProjectReferencesProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

public class ProjectConfigUtils
{
   private static final Log LOG = LogFactory.getLog(ProjectConfigUtils.class);

   /**
    * Setting the Xerces feature makes builders from this factory reject any document that contains
    * a DOCTYPE declaration. If the parser does not support the feature, class initialisation fails
    * with IllegalStateException.
    */
   public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
   static {
      try {
         DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException("Error configuring DocumentBuilderFactory", e);
      }
   }

   public static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

   private final static String REPOSITORY_SYNCHRONISATION_IGNORED = ".repositorySynchronisation.ignored";

   /**
    * Pairs the resolved tenant list with the resolved tenant id. The list is stored as passed in,
    * and the id may be null when no visited project defined one.
    */
   public static class ProjectsTenants
   {
      private final List<String> mProjectTenants;
      private final String mTenantId;

      public ProjectsTenants(List<String> projectTenants, String tenantId)
      {
         mProjectTenants = projectTenants;
         mTenantId = tenantId;
      }

      public List<String> getProjectTenantsIncludingInherited() { return mProjectTenants; }

      public String getTenantId() { return mTenantId; }
   }

   private ProjectConfigUtils()
   {
   }

   /**
    * A ProviderException during the walk is logged but not rethrown, so whatever the visitor
    * collected before the failure is still returned. A missing tenant list becomes an empty list,
    * while a missing tenant id stays null.
    */
   public static ProjectsTenants getResolvedTenant(
         IResourceProvider projectLoadingRP,
         final BiFunction<FolderName, IResourceProvider, ProjectConfiguration> configLoader,
         FolderName projectPath)
   {
      ProjectTenantVisitor visitor = new ProjectTenantVisitor(projectLoadingRP, configLoader);
      ProjectWalker walker = new ProjectWalker(new ResourceProviderProjectReferencesProvider(projectLoadingRP));
      try {
         walker.walk(projectPath, null, visitor);
      }
      catch (ProviderException e)
      {
         LOG.error(e);
      }
      return new ProjectsTenants(visitor.mProjectTenantsIncludingInherited != null ? visitor.mProjectTenantsIncludingInherited : Collections.emptyList(), visitor.mTenantId);
   }

   /**
    * Its two package-visible result fields are filled during the walk and read by
    * getResolvedTenant afterwards. Later visits never overwrite a field that is already non-null,
    * so the earliest project supplying a value wins. For example, if leaf A has tenants [x] and no
    * tenant id, and referenced project B has tenant id "t", the result is [x] and "t".
    */
   private static class ProjectTenantVisitor implements FolderVisitor
   {
      List<String> mProjectTenantsIncludingInherited;
      String mTenantId;

      private final IResourceProvider mResourceProvider;
      private final BiFunction<FolderName, IResourceProvider, ProjectConfiguration> mConfigLoader;

      public ProjectTenantVisitor(IResourceProvider resourceProvider, BiFunction<FolderName, IResourceProvider, ProjectConfiguration> configLoader)
      {
         mResourceProvider = resourceProvider;
         mConfigLoader = configLoader;
      }

      @Override
      public boolean visit(FolderName projectPath) throws ProviderException
      {
         LOG.trace("Visiting project [project=" + projectPath.getName() + "] ");
         ProjectConfiguration projectConfig = mConfigLoader.apply(projectPath, mResourceProvider);

         // Only take tenants of actual projects; fragment projects and projects
         // without configuration are skipped
         if (projectConfig == null || "FRAGMENT".equals(projectConfig.getType())) {
            LOG.trace("Skipping fragment project [project=" + projectPath.getName() + "] ");
            return true;
         }

         List<String> projectTenantsDefinedOnProject = projectConfig.getTenants();
         // The tenant list is taken only from the first non-fragment project that defines one, and
         // inherited lists are never merged into it.
         if (mProjectTenantsIncludingInherited == null) {
            if (projectTenantsDefinedOnProject != null) {
               mProjectTenantsIncludingInherited = projectTenantsDefinedOnProject;
               LOG.trace("Leaf project tenants: " + projectTenantsDefinedOnProject);
            }
         }
         if (mTenantId == null) {
            mTenantId = projectConfig.getTenantId();
         }
         // Once both values are known there is nothing left to collect, so the visit returns
         // false. Otherwise it returns true.
         if (mProjectTenantsIncludingInherited != null && mTenantId != null) {
            return false;
         }
         return true;
      }
   }

   /**
    * Returns null when the file is absent, when parsing throws, or when the provider fails. The
    * first two cases log only the message, and a provider failure logs the full exception.
    */
   public static ProjectConfiguration loadProjectConfig(FolderName projectPath, IResourceProvider resourceProvider)
   {
      DocumentName resourcePath = new DocumentName(projectPath, ".project.configuration");

      IResource projectConfig = null;
      try
      {
         projectConfig = resourceProvider.tryLoadResource(null, resourcePath, ResourceType.GENERIC, null, null);
         // This runs before the null check, so the ignore file is read even for a project that
         // turns out to have no configuration.
         List<String> ignoredResourcesPatterns = loadProjectIgnoredResources(projectPath, resourceProvider);
         if (projectConfig == null) {
            LOG.warn("Project is missing configuration file: \"" + resourcePath + "\"");
            return null;
         }
         try (InputStream in = projectConfig.getStream())
         {
            return ProjectConfiguration.from(in, ignoredResourcesPatterns);
         }
         catch (Exception e)
         {
            LOG.error("Error reading project configuration file \"" + resourcePath + "\": " + e.getMessage());
            return null;
         }
      }
      catch (ProviderException e)
      {
         LOG.error("Error loading project configuration file \"" + resourcePath + "\"", e);
         return null;
      }
   }

   /**
    * Always returns a list, never null. It is empty when the ignore file is absent or unreadable.
    */
   private static List<String> loadProjectIgnoredResources(FolderName projectFolderName, IResourceProvider resourceProvider)
   {
      DocumentName resourcePath = new DocumentName(projectFolderName, REPOSITORY_SYNCHRONISATION_IGNORED);
      try {
         IResource ignoreFile = resourceProvider.tryLoadResource(null, resourcePath, ResourceType.GENERIC, null, null);
         if (ignoreFile != null) {
            try {
               return readIgnoreFile(ignoreFile, StandardCharsets.UTF_8);
            } catch (Exception e) {
               // If reading as UTF-8 throws, the file is opened again through getStream and reread
               // as Cp1252. If that also fails, the UTF-8 exception is logged and the empty list
               // is returned.
               try {
                  return readIgnoreFile(ignoreFile, Charset.forName("Cp1252"));
               } catch (Exception e1) {
                  LOG.error("Error reading project ignore file", e);
               }
            }
         }
      } catch (InvalidFolderNameException | ProviderException e) {
         LOG.error("Error loading project ignored resources\"" + resourcePath + "\"", e);
      }
      return Collections.emptyList();
   }

   /**
    * Each line, blank ones included, becomes one entry without its line terminator. The list is
    * fully collected before the reader is closed.
    */
   private static List<String> readIgnoreFile(IResource ignoreFile, Charset charset) throws IOException
   {
      try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(ignoreFile.getStream(), charset)))
      {
         return reader.lines().collect(Collectors.toList());
      }
   }

}
