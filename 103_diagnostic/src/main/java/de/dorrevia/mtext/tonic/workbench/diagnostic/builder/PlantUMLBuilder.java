/*
 * Writes a PlantUML class diagram of workspace projects to a stream. build emits the header and
 * skin parameters, walks every workspace project the filter accepts, and lets appendProject print
 * one class per project with its type, metadata marker, languages, references and fragment host.
 * Project names pass through replacePeriod before they become class names, and ProjectColors picks
 * each class's spot and background from the project type. Problems go to the supplied Protocol
 * rather than into the diagram, so one failing project does not stop the rest.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;

public class PlantUMLBuilder
{
    /**
     * Maps each project type to the PlantUML spot marker (a letter and its color) and to the class
     * background used in the diagram.
     */
    private enum ProjectColors
    {
        CLR_APPLICATION {
            @Override
            public String icon()
            {
                return "(A, lightyellow)";
            }

            @Override
            public String background()
            {
                return "yellow";
            }
        },
        CLR_LIBRARY {
            @Override
            public String icon()
            {
                return "(L, white)";
            }

            @Override
            public String background()
            {
                return "lightgray";
            }
        },
        CLR_FRAGMENT {
            @Override
            public String icon()
            {
                return "(F, lightblue)";
            }

            @Override
            public String background()
            {
                return "deepskyblue";
            }
        },
        CLR_UNKNOWN
        {
            @Override
            public String icon()
            {
                return "(U, lightblue)";
            }

            @Override
            public String background()
            {
                return "red";
            }
        };

        public abstract String icon();
        public abstract String background();

        /**
         * Any type other than library, application or fragment falls to CLR_UNKNOWN, so such a
         * project still renders, with a red background.
         */
        public static ProjectColors forType(final ProjectType projectType)
        {
            switch (projectType)
            {
                case LIBRARY:
                    return CLR_LIBRARY;
                case APPLICATION:
                    return CLR_APPLICATION;
                case FRAGMENT:
                    return CLR_FRAGMENT;
                default:
                    return CLR_UNKNOWN;
            }
        }
    }

    public void build(final Protocol protocol, final IWorkspaceRoot workspaceRoot, final String name, final Predicate<IProject> projectFilter, final OutputStream plantUMLOutputStream) throws IOException
    {
        // Autoflush is on, and closing the writer at the end of the try block also closes
        // plantUMLOutputStream, so callers cannot write to it afterwards.
        try (final PrintWriter out = new PrintWriter(plantUMLOutputStream, true, StandardCharsets.UTF_8))
        {
            out.println("@startuml " + name);
            out.println("skinparam dpi 100");
            out.println("skinparam class {");
            // Tomato is only the default class background; each class overrides it through the
            // #back value written in appendProject.
            out.println("    BackgroundColor Tomato");
            out.println("}");

            for (final IProject project : workspaceRoot.getProjects())
            {
                // A CoreException from one project is logged to the protocol and the loop moves
                // on; lines already printed for that project stay in the diagram.
                try
                {
                    if (projectFilter.test(project))
                    {
                        appendProject(protocol, project, out);
                    }
                }
                catch (final CoreException e)
                {
                    protocol.println("Error on " + project.getName() + ": " + e.toString());
                }
            }
            out.println("@enduml");
        }
    }

    /**
     * Replaces every period with the text (dot), for example a.b.c becomes a(dot)b(dot)c and lib.
     * becomes lib(dot); a name without periods is returned unchanged.
     */
    private String replacePeriod(final String projectName)
    {
        int idx = projectName.indexOf('.');
        if (idx < 0)
        {
            return projectName;
        }
        final StringBuilder result = new StringBuilder();
        int prev = 0;
        while (idx > -1)
        {
            result.append(projectName.substring(prev, idx));
            result.append("(dot)");
            prev = idx +1;

            idx = projectName.indexOf('.', prev);
        }

        // Skipped when the name ends with a period, because prev then equals the length.
        if (prev < projectName.length())
            result.append(projectName.substring(prev));
        return result.toString();
    }

    private void appendProject(final Protocol protocol, final IProject project, final PrintWriter out) throws CoreException
    {
        final String projectName = "\"" + replacePeriod(project.getName()) + "\"";
        final RuntimeProjectInformationBase projectInformation = CommonPlugin.getInstance().getProjectInformation(project);

        final ProjectType projectType;
        // Without project information the project is drawn as an application, and the gap is noted
        // in the protocol.
        if (projectInformation == null)
        {
            projectType = ProjectType.APPLICATION;
            protocol.println("Project information for " + project.getName() + " not found");
        }
        else
        {
            projectType = projectInformation.getProjectType();
        }

        boolean error = false;
        // A name that FolderName recognizes as a fragment, on a project whose type is not
        // FRAGMENT, is flagged, and its class background is forced to red.
        if (projectType != ProjectType.FRAGMENT && FolderName.isProjectFragment(project.getName()))
        {
            error = true;
        }

        final ProjectColors colors = ProjectColors.forType(projectType);

        out.print("class ");
        out.print(projectName);
        // Produces, for example, class "my(dot)app" << (A, lightyellow) >> #back:yellow for an
        // application.
        out.println(MessageFormat.format(" << {0} >> #back:{1}", colors.icon(), error ? "red" : colors.background()));
        out.print(projectName);
        out.print(" : ");
        out.print(projectType.name());
        out.println();
        if (project.getFile("project.metadata").exists())
        {
            out.print(projectName);
            out.println(" : project.metadata");
        }

        final List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(project);
        if (!projectLanguages.isEmpty())
        {
            out.print(projectName);
            out.print(" : ");
            // Locales are joined with semicolons, so German and US English give de;en_US.
            for (int i = 0; i < projectLanguages.size(); i++)
            {
                if (i > 0)
                {
                    out.print(";");
                }
                final Locale lng = projectLanguages.get(i);
                out.print(lng.toString());
            }
            out.println();
        }

        // Each referenced project becomes an inheritance arrow to that project's period-escaped
        // name.
        for (final IProject ref : project.getReferencedProjects())
        {
            out.print(projectName);
            out.print(" --|> \"");
            out.print(replacePeriod(ref.getName()));
            out.print("\"");
            out.println();
        }
        // Fragments also get a dashed dependency arrow to the name left after FolderName strips
        // the fragment part.
        if (projectType == ProjectType.FRAGMENT)
        {
            out.print(projectName);
            out.print(" ..> \"");
            out.print(replacePeriod(FolderName.removeProjectFragment(project.getName(), null)));
            out.print("\"");
            out.println();
        }
        out.println();
    }
}
