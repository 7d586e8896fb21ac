/*
 * Checks the xdom generator end to end, plus two helpers. The main test builds a fake AFPBox
 * source tree and a plugin folder in a temporary directory, runs Generator in a separate JVM from
 * that plugin folder, and compares fragments of the generated adapters, factories and properties
 * file with the sources it was given. The two smaller tests check field-name formatting and QDox
 * type detection directly.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.qdox.JavaProjectBuilder;

import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The xdom generator, started two folders below an AFPBox source tree, writes the adapters,
 * the three factories and the field names of the parser classes it finds there into ./generated.
 */
class GeneratorTest {

    /**
     * Files.write ends each line with the platform line separator and needs the parent folders to
     * exist first.
     */
    private static void write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void generatesAdaptersFactoriesAndMessages(@TempDir Path root) throws Exception {
        // AFPBox sits at the root, and the working directory below is root/plugins/afpviewer, two
        // levels down, which is where the generator looks from.
        Path afpbox = root.resolve("AFPBox/src/main/java/de/dorrevia/mtext/afpbox");
        // Sample passes SFTypeIDs.BEGIN_PAGE to its super constructor, and that constant becomes
        // the case label in the generated factory; its nested Group list becomes a repeating
        // group.
        write(afpbox.resolve("sf/parsed/Sample.java"),
                "package de.dorrevia.mtext.afpbox.sf.parsed;",
                "import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;",
                "import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;",
                "import java.util.List;",
                "public class Sample extends AbstractParsedStructuredField {",
                "    public static class Group { public int mSize; }",
                "    public String mName;",
                "    public List<Group> mGroups;",
                "    public Sample(StructuredFieldAccessor accessor) throws java.io.IOException {",
                "        super(SFTypeIDs.BEGIN_PAGE, accessor);",
                "    }",
                "}");
        // The triplet base class declares mTripletID, which the triplet adapter check below does
        // not look for.
        write(afpbox.resolve("triplets/parsed/AbstractParsedTriplet.java"),
                "package de.dorrevia.mtext.afpbox.triplets.parsed;",
                "public abstract class AbstractParsedTriplet { public int mTripletID; }");
        write(afpbox.resolve("triplets/parsed/SampleTriplet.java"),
                "package de.dorrevia.mtext.afpbox.triplets.parsed;",
                "import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;",
                "import de.dorrevia.mtext.afpbox.triplets.raw.TripletIDs;",
                "public class SampleTriplet extends AbstractParsedTriplet {",
                "    public int mUnits;",
                "    public SampleTriplet(RawTriplet rawTriplet) { super(TripletIDs.SAMPLE, rawTriplet); }",
                "}");
        Path workDir = root.resolve("plugins/afpviewer");
        // The generated adapter builds the StructuredFieldAccessor for Sample's constructor with
        // this factory, as the adapter check expects.
        write(workDir.resolve("src/de/dorrevia/mtext/workbench/afpviewer/xdom/factories/context/AccessorFactory.java"),
                "package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context;",
                "import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;",
                "import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;",
                "public class AccessorFactory implements ContextFactory<StructuredFieldAccessor> {}");
        Path generated = workDir.resolve("generated");
        // A file from an earlier run shows whether the generator empties the generated folder
        // first.
        write(generated.resolve("old/Stale.java"), "left from an earlier run");

        Path log = root.resolve("generator.log");
        // A separate JVM with the test's class path lets the working directory be set; its output
        // goes to a log that serves as the failure message.
        Process generator = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Generator.class.getName())
                .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The timeout keeps a hanging generator from blocking the build.
        assertTrue(generator.waitFor(5, TimeUnit.MINUTES), "generator did not finish");
        assertEquals(0, generator.exitValue(), read(log));

        assertFalse(Files.exists(generated.resolve("old")), "the cleanup left an earlier file");
        Path xdom = generated.resolve("de/dorrevia/mtext/workbench/afpviewer/xdom");
        String sfFactory = read(xdom.resolve("sfparsers/ParsedSFAdapterFactory.java"));
        // The expected text contains literal newlines and exact indentation, so any change to the
        // generator's layout breaks this check.
        assertTrue(sfFactory.contains("case SFTypeIDs.BEGIN_PAGE :\n                    return new SampleAdapter(leafNode);"), sfFactory);
        String sfAdapter = read(xdom.resolve("sfparsers/sf/parsed/SampleAdapter.java"));
        assertTrue(sfAdapter.contains("return new Sample(new AccessorFactory().build(leafNode));"), sfAdapter);
        // The property key is the qualified class name plus the field name.
        assertTrue(sfAdapter.contains("addProperty(new LeafProperty(\"de.dorrevia.mtext.afpbox.sf.parsed.Sample.mName\", new ObjectFormatter(mParsedSF.mName)));"), sfAdapter);
        assertTrue(sfAdapter.contains("addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mGroups));"), sfAdapter);
        // The group adapter goes into a package named after the outer class in lower case, sample.
        String groupAdapter = read(xdom.resolve("adapters/sf/parsed/sample/GroupObjectAdapter.java"));
        assertTrue(groupAdapter.contains("new PrimitiveTypeFormatter(mObject.mSize)"), groupAdapter);
        String groupFactory = read(xdom.resolve("sfparsers/SFRepeatingGroupAdapterFactory.java"));
        assertTrue(groupFactory.contains("case \"de.dorrevia.mtext.afpbox.sf.parsed.Sample.Group\":"), groupFactory);
        String tripletFactory = read(xdom.resolve("sfparsers/TripletAdapterFactory.java"));
        assertTrue(tripletFactory.contains("case TripletIDs.SAMPLE:\n                return new SampleTripletAdapter((SampleTriplet) triplet, treeParent);"), tripletFactory);
        String tripletAdapter = read(xdom.resolve("adapters/triplets/parsed/SampleTripletAdapter.java"));
        assertTrue(tripletAdapter.contains("new PrimitiveTypeFormatter(mParsedTriplet.mUnits)"), tripletAdapter);
        String messages = read(generated.resolve("de/dorrevia/mtext/workbench/afpviewer/xdom_generated.properties"));
        // Keys drop the m prefix for the label: mName becomes Name, and the nested mSize becomes
        // Size.
        assertTrue(messages.contains("de.dorrevia.mtext.afpbox.sf.parsed.Sample.mName=Name"), messages);
        assertTrue(messages.contains("de.dorrevia.mtext.afpbox.sf.parsed.Sample.Group.mSize=Size"), messages);
    }

    @Test
    void fieldNameKeepsTheWordAfterIDs() {
        // IDs stays one word, and the next word is split off: mResourceIDsCount gives Resource IDs
        // Count.
        assertEquals("Resource IDs Count", StringUtils.formatFieldName("mResourceIDsCount"));
    }

    @Test
    void arrayOfWrappersIsRecognised() {
        JavaProjectBuilder builder = new JavaProjectBuilder();
        // QDox parses the class from a string, and a field of type Integer[] must count as an
        // array of wrappers.
        builder.addSource(new StringReader("package p; public class Sample { public Integer[] mValues; }"));
        assertTrue(Utils.isArrayOfPrimitivesOrWrappers(builder.getClassByName("p.Sample").getFieldByName("mValues").getType()));
    }
}
