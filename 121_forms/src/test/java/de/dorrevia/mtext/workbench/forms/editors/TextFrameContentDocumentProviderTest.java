/*
 * Builds an Eclipse extension registry by hand and makes it the default. The registry holds two
 * contributions: the plugin.xml inside the org.eclipse.ui.editors jar and this project's own
 * plugin.xml. The test then asks DocumentProviderRegistry for the provider of a
 * TextFrameContentEditorInput. That input wraps the text frame parsed from a small model and a
 * file proxy that answers null to every call. The assertion requires the forms plug-in's
 * TextFrameContentDocumentProvider.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.junit.jupiter.api.Test;

/**
 * Edit Text Frame Content: the text frame editor takes its document provider from the
 * platform's registry by its input, as its source and design pages do. The registry here holds the
 * editors plug-in's own providers (the storage input's one loads the whole model file) and this
 * plug-in's plugin.xml, outside a running platform.
 */
class TextFrameContentDocumentProviderTest {

    @Test
    void theTextFrameEditorGetsTheProviderThatWritesIntoTheFrame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, this, null);
        // Locates the jar holding DocumentProviderRegistry through its code source and addresses
        // the plugin.xml inside it with a jar: URL.
        URL editors = new URL("jar:" + DocumentProviderRegistry.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml");
        // The relative path resolves against the working directory, so the test must run from the
        // module directory that holds plugin.xml.
        try (InputStream platform = editors.openStream(); InputStream forms = Files.newInputStream(Paths.get("plugin.xml"))) {
            // Each contribution is attributed to its bundle's id, so the extensions read as coming
            // from those plug-ins.
            registry.addContribution(platform, ContributorFactorySimple.createContributor("org.eclipse.ui.editors"), false, null, null, this);
            registry.addContribution(forms, ContributorFactorySimple.createContributor("de.dorrevia.mtext.workbench.forms"), false, null, null, this);
        }
        // DocumentProviderRegistry.getDefault reads extensions through the default registry, so it
        // now sees exactly these two contributions.
        RegistryFactory.setDefaultRegistryProvider(() -> registry);

        SourceCode source = new SourceCode();
        source.read(new StringReader(".DSC Form\n.TEXTFRAME Left=1cm Top=1cm AnchorX=ABSOLUTE AnchorY=ABSOLUTE Width=AUTO id=textframe1\n"
            + ".PAR Style=default\nHello\n.TEXTFRAME END\n"));
        MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory().buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
        IFile model = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class }, (proxy, method, args) -> null);
        // Child 1 is the TEXTFRAME element following the .DSC line.
        TextFrameContentEditorInput input = new TextFrameContentEditorInput(null, model, "Form.mtxmText frame editor", (TextFrameSyntax) syntax.getChild(1));

        assertInstanceOf(TextFrameContentDocumentProvider.class, DocumentProviderRegistry.getDefault().getDocumentProvider(input));
    }
}
