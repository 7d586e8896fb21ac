/*
 * Checks that PDF output configured for signing carries a detached CMS signature that verifies.
 * The test creates a fresh RSA key in a temporary PKCS12 keystore with the running JDK's keytool
 * and points the signature settings of the renderer for a custom MIME type at it. It then renders
 * a one-block FO document through an explicitly created and configured PDF handler. Finally it
 * loads the bytes with PDFBox and checks the single signature with Bouncy Castle, both the
 * signer's certificate subject and the cryptographic check.
 */
package de.dorrevia.mtext.fop.render.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PDF renderer, configured to sign, writes a document whose detached signature verifies. */
class PDFSignatureTest {

    /**
     * A single A4 page with one block of text, just enough to give the signer a page to sign.
     */
    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-width=\"210mm\" page-height=\"297mm\">"
            + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<fo:block>Signed</fo:block></fo:flow></fo:page-sequence></fo:root>";

    @Test
    void signedOutput(@TempDir Path dir) throws Exception {
        // The keystore lives in JUnit's temporary directory and is removed with it.
        File keystore = dir.resolve("signer.p12").toFile();
        // keytool is taken from the running JDK; the key and store passwords are the same, because
        // the configuration below passes only a keystore password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Signer", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // The exit code must be zero before the keystore is used.
        assertEquals(0, keytool.waitFor());

        // The renderer element is keyed by the same MIME type that newFop uses below, so these
        // signature settings apply to that output.
        String config = "<fop version=\"1.0\"><renderers><renderer mime=\"application/X-kw-pdf\">"
                + "<signature sign-document=\"true\" keystore-location=\"" + keystore.getPath()
                + "\" keystore-password=\"secret\"/></renderer></renderers></fop>";
        FopFactory factory = FopFactory.newInstance();
        factory.setUserConfig(new DefaultConfigurationBuilder().build(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
        FOUserAgent userAgent = factory.newFOUserAgent();
        // The handler is configured explicitly and then set as the override, so that FOP renders
        // with this configured instance.
        IFDocumentHandler handler = new PDFDocumentHandlerMaker().makeIFDocumentHandler(userAgent);
        handler.getConfigurator().configure(handler);
        userAgent.setDocumentHandlerOverride(handler);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fop fop = factory.newFop("application/X-kw-pdf", userAgent, out);
        // An identity transform feeds the FO text into FOP as SAX events; the PDF is complete once
        // it returns.
        TransformerFactory.newInstance().newTransformer().transform(
                new StreamSource(new java.io.StringReader(FO)), new SAXResult(fop.getDefaultHandler()));

        byte[] pdf = out.toByteArray();
        try (PDDocument document = PDDocument.load(pdf)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            assertEquals(1, signatures.size());
            // The signature is detached: the signed content is the byte ranges of the file named
            // by the signature, and it is passed next to the CMS blob taken from the Contents
            // entry.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(pdf)),
                    signatures.get(0).getContents(pdf));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // The signer's certificate is found among the CMS certificates by the signer ID.
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
            // The subject must match the -dname given to keytool.
            assertEquals("CN=Signer", certificate.getSubjectX500Principal().getName());
            // This checks the signature over the signed byte ranges with the certificate's public
            // key.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        }
    }
}
