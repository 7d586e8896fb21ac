/*
 * Reads per-project configuration from a resource provider and resolves tenant information along a
 * chain of projects. loadProjectConfig fetches the project's .project.configuration document and
 * its ignore list, then builds a ProjectConfiguration; a load, read or parse failure is logged and
 * turned into null. getResolvedTenant walks projects from a start folder with ProjectWalker,
 * letting a private visitor keep the first tenant list and first tenant id it meets and ask to
 * stop once both are known. The class also holds the shared XML parser and XPath factories that
 * ProjectConfiguration.from uses, configured once in a static block.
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
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

public class ProjectConfigUtils {

    /**
     * Name of the per-project file whose lines become the ignored-resource patterns.
     */
    private static final String REPOSITORY_SYNCHRONISATION_IGNORED = ".repositorySynchronisation.ignored";
    private static final Log LOG = LogFactory.getLog(ProjectConfigUtils.class);

    /**
     * Shared with ProjectConfiguration.from; the static block below runs during class
     * initialization, so the factory is configured before any code can use it.
     */
    public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    static {
        try {
            // Rejecting any DOCTYPE declaration stops configuration files from declaring entities;
            // if the parser does not support this feature, class initialization fails instead of
            // continuing with an unconfigured factory.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Error configuring DocumentBuilderFactory", e);
        }
    }
    public static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    private ProjectConfigUtils() {

    }

    /**
     * <p>This method assumes, that the {@code configLoader} is able to resolve the configurations for the same
     * repositories, that are accessed with the supplied {@code projectLoadingRP}, i.e. that {@code configLoader}
     * works together (in the same ecosystem) with the {@code projectLoadingRP}</p>
     * <p>
     * If for whatever reason we are unable to get the projectsTenant and tenantId we will return empty list
     * of projectTenants and null for tenantId.
     * </p>
     *
     * @param projectLoadingRP is the Resource Provider that the configLoader needs for loading the configs
     * @param configLoader     is function to load the project config, from which we are getting the tenant
     * @param projectPath      the project from which we are starting with getting the tenant id.
     * @return projectTenants (including inherited ones) and  tenantId we could resolve.
     */
    public static ProjectsTenants getResolvedTenant(final IResourceProvider projectLoadingRP,
                                                    final BiFunction<FolderName, IResourceProvider, ProjectConfiguration> configLoader,
                                                    final FolderName projectPath) {
        // The walker drives the visitor, and the visitor collects its results in its own fields;
        // the result is read from those fields after walk returns.
        ProjectTenantVisitor visitor = new ProjectTenantVisitor(projectLoadingRP, configLoader);
        ProjectWalker walker = new ProjectWalker(new ResourceProviderProjectReferencesProvider(projectLoadingRP));

        try {
            // A ProviderException part way through is only logged, so whatever the visitor had
            // collected before the failure is still returned.
            walker.walk(projectPath, null, visitor);
        } catch (ProviderException e) {
            LOG.error(e);

        }

        // If no visited project defined tenants, the list becomes empty instead of null, while the
        // tenant id stays null. Example: the first project visited has no tenants and no id, and a
        // later one has tenants [a, b] and id t1, which gives ([a, b], t1).
        return new ProjectsTenants(visitor.mProjectTenantsIncludingInherited != null ? visitor.mProjectTenantsIncludingInherited : Collections.emptyList(),
                                   visitor.mTenantId);
    }

    public static ProjectConfiguration loadProjectConfig(final FolderName projectPath,
                                                         final IResourceProvider resourceProvider) {

        // The configuration file sits directly in the project folder under a fixed name.
        DocumentName resourcePath = new DocumentName(projectPath, ".project.configuration");
        IResource projectConfig = null;
        try {
            // A missing file comes back as null rather than as an exception; the branch below
            // turns that into a warning and a null result.
            projectConfig = resourceProvider.tryLoadResource(null, resourcePath, ResourceType.GENERIC, null,
                                                             null);
            // The ignore list is read even when the configuration turns out to be missing; its
            // loader logs its own load and read errors and returns an empty list in those cases.
            List<String> ignoredResourcesPatterns = loadProjectIgnoredResources(projectPath, resourceProvider);
            if (projectConfig == null) {
                LOG.warn("Project is missing configuration file: \"" + resourcePath + "\"");
                return null;
            } else {
                // Try-with-resources closes the stream; any parse or XPath error is logged by its
                // message only and gives null, so callers must handle null for every kind of
                // failure.
                try (InputStream in = projectConfig.getStream()) {
                    return ProjectConfiguration.from(in, ignoredResourcesPatterns);
                } catch (Exception e) {
                    LOG.error("Error reading project configuration file \"" + resourcePath + "\": " + e.getMessage());
                    return null;
                }
            }
        } catch (ProviderException e) {
            LOG.error("Error loading project configuration file \"" + resourcePath + "\"", e);
            return null;
        }

    }

    private static List<String> loadProjectIgnoredResources(final FolderName projectPath,
                                                           final IResourceProvider resourceProvider) {
        DocumentName resourcePath = new DocumentName(projectPath, REPOSITORY_SYNCHRONISATION_IGNORED);
        try {
            final IResource ignoreFile = resourceProvider.tryLoadResource(null, resourcePath, ResourceType.GENERIC, null, null);
            if (ignoreFile != null) {
                try {
                    // UTF-8 decoding reports malformed input, so a file that is not valid UTF-8
                    // throws here and is read again as Cp1252.
                    return readIgnoreFile(ignoreFile, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    try {
                        return readIgnoreFile(ignoreFile, Charset.forName("Cp1252"));
                    } catch (Exception e2) {
                        LOG.error("Error reading project ignore file", e);
                    }
                }
            }
        } catch (InvalidFolderNameException | ProviderException e) {
            LOG.error("Error loading project ignored resources\"" + resourcePath + "\"", e);
        }
        // Reached when the file is absent, cannot be loaded or cannot be decoded with either
        // charset; the method therefore returns a list in every case and never null.
        return Collections.emptyList();
    }

    /**
     * Each line of the file becomes one pattern, blank lines included; malformed bytes throw,
     * while unmappable characters are replaced. The reader, and the stream it wraps, is closed
     * before the method returns.
     */
    private static List<String> readIgnoreFile(final IResource resource, final Charset charset) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getStream(),
                charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                       .onUnmappableCharacter(CodingErrorAction.REPLACE)))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /**
     * Result of getResolvedTenant, pairing the tenant list with the tenant id; both fields are
     * final and set only in the constructor.
     */
    public static class ProjectsTenants {
        private final List<String> mProjectTenants;
        private final String       mTenantId;

        public ProjectsTenants(final List<String> pProjectTenants,
                               final String pTenantId) {
            mProjectTenants = pProjectTenants;
            mTenantId = pTenantId;
        }

        public List<String> getProjectTenantsIncludingInherited() {
            return mProjectTenants;
        }

        public String getTenantId() {
            return mTenantId;
        }
    }

    /**
     * Records tenant data while ProjectWalker calls visit for each project it reaches; the two
     * package-private fields start as null and getResolvedTenant reads them after the walk.
     */
    private static class ProjectTenantVisitor implements FolderVisitor {

        List<String> mProjectTenantsIncludingInherited;
        String       mTenantId;

        private final IResourceProvider mResourceProvider;
        private final BiFunction<FolderName, IResourceProvider, ProjectConfiguration> mConfigLoader;

        public ProjectTenantVisitor(final IResourceProvider resourceProvider,
                                    final BiFunction<FolderName, IResourceProvider, ProjectConfiguration> configLoader) {
            mResourceProvider = resourceProvider;
            mConfigLoader = configLoader;
        }

        @Override
        public boolean visit(final FolderName projectPath) throws ProviderException {

            LOG.trace("Visiting project [project=" + projectPath.getName() + "] ");
            // The config loader may return null, and that case is handled the same way as a
            // fragment project.
            ProjectConfiguration projectConfig = mConfigLoader.apply(projectPath, mResourceProvider);
            // True is the same value the last line gives while data is still missing, so the walk
            // carries on past projects that have no configuration or are of type FRAGMENT, without
            // recording anything.
            if (projectConfig == null || "FRAGMENT".equals(projectConfig.getType())) {
                LOG.trace("Skipping fragment project [project=" + projectPath.getName() + "] ");
                return true;
            } else {
                List<String> projectTenantsDefinedOnProject = projectConfig.getTenants();

                // Only the first non-null tenant list is kept, and later projects cannot replace
                // it.
                if (this.mProjectTenantsIncludingInherited == null && projectTenantsDefinedOnProject != null) {
                    mProjectTenantsIncludingInherited = projectTenantsDefinedOnProject;
                    LOG.trace("Leaf project tenants: " + projectTenantsDefinedOnProject);
                }

                // The tenant id comes from the first non-fragment project visited; if that project
                // has none, the field stays null and a later project can fill it.
                if (this.mTenantId == null) {
                    this.mTenantId = projectConfig.getTenantId();
                }
                // Continue while either value is missing. Example: the first project gives tenants
                // [a] and no id, so the result is true; the second gives id t1, so the result is
                // false because both are now known, leaving ([a], t1).
                return this.mProjectTenantsIncludingInherited == null || this.mTenantId == null;
            }
        }
    }

}
