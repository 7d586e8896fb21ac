/*
 * Generates Java source for AFP viewer tree adapters by parsing the structured-field and triplet
 * parser sources with QDox and rendering FreeMarker templates. main clears the generated folder,
 * then scans parser classes for the type ID passed to super(...) in a constructor and builds
 * per-class field adapter models through the mutually recursive getAdapters and
 * resolveObjectAdapters. Nested object models and repeating-group models collect in two instance
 * maps that both scans share, so the object adapters, the group factory and the messages are
 * written only after both scans have run. Every source file goes through processTemplate, which
 * writes UTF-8 output below the generated folder; a properties file of field labels is written
 * last.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.JavaProjectBuilder;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaConstructor;
import com.thoughtworks.qdox.model.JavaField;
import com.thoughtworks.qdox.model.JavaType;
import com.thoughtworks.qdox.model.impl.DefaultJavaParameterizedType;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.NoOperation;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.UnknownTriplet;
import de.dorrevia.mtext.afpbox.triplets.raw.TripletIDs;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.NoOperationDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.PTOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.TagLogicalElementAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.UnknownParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.foca.FontNameMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca.GOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca.IOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca.ImageDataDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca.ImagePictureDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca.PresentationTextDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca.PresentationTextDataDescriptorFormat2Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.FQNTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.UnknownTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.IntArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.IntArrayFormatterHex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ListFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateNotFoundException;
import freemarker.template.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.StyledString;

public class Generator
{
    /**
     * Resolved against the working directory, as are FOLDER_SRC and FOLDER_GENERATED, so the
     * generator must be started from the folder that holds src and generated, with the parser
     * sources two levels up.
     */
    private static final String TRUNK_ROOT = "../../";
    
    private static final String DEFAULT_CHARSET_NAME = "UTF-8";
    /**
     * FreeMarker resolves this path relative to the package of Generator on the class path, so
     * templates such as ParsedSFAdapter.ftl sit in a templates folder beside this class.
     */
    private static final String TEMPLATES_DIR = "templates";
    private static final Version FREEMARKER_VERSION = Configuration.VERSION_2_3_26;

    /**
     * packageToPath prefixes these folder names to package paths, giving source locations for
     * reading and output locations for writing.
     */
    static final String FOLDER_SRC = "src";
    static final String FOLDER_GENERATED = "generated";

    static final String AFPBOX_BASE_PACKAGE = "de.dorrevia.mtext.afpbox";
    static final String PARENT_PACKAGE = "de.dorrevia.mtext.workbench.afpviewer.xdom";
    
    static final String SUFFIX_ADAPTERS = "Adapter";
    static final String SUFFIX_OBJECT_ADAPTERS = "ObjectAdapter";
    static final String SUFFIX_PARSER_ADAPTERS = "ParsedSFAdapter";
    static final String PACKAGE_PARSER_ADAPTERS = "de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers";
    static final String PACKAGE_ADAPTERS = PARENT_PACKAGE + ".adapters";

    /**
     * Resolves to "generated/de/dorrevia/mtext/workbench/afpviewer/xdom/sfparsers/"; the three
     * factories are written here.
     */
    static final String PATH_GENERATED_PARSER_ADAPTERS = packageToPath(PACKAGE_PARSER_ADAPTERS, FOLDER_GENERATED);
    
    public static final String FIELD_MESSAGES_BASENAME = "xdom_generated";
    public static final String FIELD_MESSAGES_BASEPACKAGE = AFPViewerPlugin.class.getPackage().getName();
    /**
     * Built from the package of AFPViewerPlugin, so the file lands in that package's folder below
     * generated, named xdom_generated.properties.
     */
    private static final String FIELD_MESSAGES_PATH = packageToPath(FIELD_MESSAGES_BASEPACKAGE, FOLDER_GENERATED) + FIELD_MESSAGES_BASENAME + ".properties";

    /**
     * Group 1 captures the text after super( from the SFTypeIDs name up to the first comma or
     * closing parenthesis, so a line super(SFTypeIDs.SOME_ID, data) yields SFTypeIDs.SOME_ID.
     * Without DOTALL the leading .* stays within one line and, being greedy, binds to the last
     * super( on that line.
     */
    public static final Pattern PATTERN_SF_TYPE_ID = Pattern.compile(".*super\\((" + SFTypeIDs.class.getSimpleName() + ".*?)(,|\\))");
    /**
     * Same capture as PATTERN_SF_TYPE_ID, but for an argument that starts with the TripletIDs
     * name; main uses it for the triplet scan.
     */
    public static final Pattern PATTERN_TRIPLET_ID = Pattern.compile(".*super\\((" + TripletIDs.class.getSimpleName() + ".*?)(,|\\))");

    /**
     * Types listed here count as leaves in isLeaf and get ObjectFormatter from getFormater, so
     * fields of these types show as one value instead of being expanded into a nested object
     * adapter.
     */
    private static final List<String> FQNS_TO_RESOLVE_AS_LEAF = new ArrayList<>();
    static
    {
    	
    	FQNS_TO_RESOLVE_AS_LEAF.add("java.awt.Point");
    	FQNS_TO_RESOLVE_AS_LEAF.add("java.awt.Dimension");
    	FQNS_TO_RESOLVE_AS_LEAF.add("java.nio.charset.Charset");
        FQNS_TO_RESOLVE_AS_LEAF.add("de.dorrevia.mtext.afpbox.layout.AFPRotation");
        FQNS_TO_RESOLVE_AS_LEAF.add("de.dorrevia.mtext.afpbox.color.AFPColor");
    }
              

    /**
     * getAdapters skips fields of these exact types, and generateTripletAdapters writes no adapter
     * for triplet classes with these names.
     */
    public static final List<String> BLACKLISTED_TYPES = new ArrayList<>();
    static
    {
        BLACKLISTED_TYPES.add(CodePageControl.class.getCanonicalName());
        BLACKLISTED_TYPES.add(FontControl.class.getCanonicalName());
        BLACKLISTED_TYPES.add(CodedFontControl.class.getCanonicalName());
    }

    /**
     * A field, or the element type of a one-parameter list, whose class descends from one of these
     * is skipped, so triplets are never expanded as nested objects or groups inside a parser's
     * adapter.
     */
    public static final List<String> BLACKLISTED_SUPERCLASSES = new ArrayList<>();
    static
    {
        BLACKLISTED_SUPERCLASSES.add(AbstractParsedTriplet.class.getCanonicalName());
    }
    
    /**
     * Keyed by parser class name and handed to FactoryAwareParserProcessor in main; parser models
     * that report a custom adapter are left out of generateParsedSFAdapters.
     */
    public static final Map<String, Class> CUSTOM_PARSEDSF_ADAPTERS = new HashMap<>();
    static
    {
    	CUSTOM_PARSEDSF_ADAPTERS.put(TagLogicalElement.class.getCanonicalName(), 		TagLogicalElementAdapter.class); 	
    	CUSTOM_PARSEDSF_ADAPTERS.put(FontNameMap.class.getCanonicalName(), 				FontNameMapAdapter.class); 	
    	CUSTOM_PARSEDSF_ADAPTERS.put(ImagePictureData.class.getCanonicalName(), 		ImagePictureDataAdapter.class); 	
    	CUSTOM_PARSEDSF_ADAPTERS.put(ImageDataDescriptor.class.getCanonicalName(), 		ImageDataDescriptorAdapter.class); 	
    	CUSTOM_PARSEDSF_ADAPTERS.put(PresentationTextData.class.getCanonicalName(), 	PresentationTextDataAdapter.class); 	
    	CUSTOM_PARSEDSF_ADAPTERS.put(PresentationTextDataDescriptorFormat2.class.getCanonicalName(), 	PresentationTextDataDescriptorFormat2Adapter.class);
    }
    
    /**
     * Keyed by the class whose fields are being analysed, not by the field type: in getAdapters
     * every non-leaf, non-list field of a listed class gets the mapped adapter, and
     * generateTripletAdapters writes no adapter for a listed class.
     */
    public static final Map<String, Class> CUSTOM_OBJECT_ADAPTERS = new HashMap<>();
    static
    {
    	CUSTOM_OBJECT_ADAPTERS.put(FQNTriplet.class.getCanonicalName(), 				FQNTripletAdapter.class);
    	CUSTOM_OBJECT_ADAPTERS.put(UnknownTriplet.class.getCanonicalName(), 			UnknownTripletAdapter.class);
    }

    /**
     * Also keyed by the enclosing class: each byte[] field of a listed class gets the mapped
     * adapter instead of a hex dump, so a class with two byte[] fields maps both to the same
     * adapter class.
     */
    private static final Map<String, Class> CUSTOM_BYTE_ARRAY_ADAPTERS = new HashMap<>();
    static
    {
    	CUSTOM_BYTE_ARRAY_ADAPTERS.put(NoOperation.class.getCanonicalName(), 							NoOperationDataAdapter.class); 
    	CUSTOM_BYTE_ARRAY_ADAPTERS.put(PresentationTextDataDescriptorFormat2.class.getCanonicalName(),	PTOCAValueAdapter.class); 
    	CUSTOM_BYTE_ARRAY_ADAPTERS.put(PresentationTextData.class.getCanonicalName(), 					PTOCAValueAdapter.class); 
       	CUSTOM_BYTE_ARRAY_ADAPTERS.put(ImageDataDescriptor.class.getCanonicalName(), 					IOCAValueAdapter.class);  	 
      	CUSTOM_BYTE_ARRAY_ADAPTERS.put(ImagePictureData.class.getCanonicalName(), 						IOCAValueAdapter.class);  	 
      	CUSTOM_BYTE_ARRAY_ADAPTERS.put(GraphicsData.class.getCanonicalName(), 							GOCAValueAdapter.class);  	 
    }
    
    private static final Map<String, String> FILEDS_WITH_FORCED_VALUE_PREVIEW = new HashMap<>();
    static
    {
        FILEDS_WITH_FORCED_VALUE_PREVIEW.put(AttributeValueTriplet.class.getCanonicalName(), "mValue");
    }

    /**
     * Current nesting depth of the log output; getAdapters raises it twice on entry and lowers it
     * twice before returning, so it is back to its earlier value after each recursive call.
     */
    private int mLevel = 0;
    /**
     * Columns per nesting level, used by printIndented.
     */
    private final int mIndent = 5;

    private final Configuration mConfig;
    final JavaProjectBuilder mSFParserProject;
    /**
     * Snapshot of all classes QDox found in the seven source trees added in the constructor; main
     * feeds it to the structured-field scan.
     */
    final ArrayList<JavaClass> mParserClasses;
    /**
     * Object adapter models of nested field types, keyed by the described class and shared by both
     * scans and generateTripletAdapters; resolveObjectAdapters uses it as a cache and stores only
     * models that have at least one field adapter.
     */
    private final Map<JavaClass, ObjectAdapterModel> mObjectAdaptersDependencies = new HashMap<>();
    /**
     * Group adapters keyed by the list element's canonical name; when two lists share an element
     * type the later put replaces the earlier entry, so the group factory gets one entry per
     * element type.
     */
    private final Map<String, AdapterModel> mGroupAdaptersForFactory = new HashMap<>();
    
    static final List<Class<? extends Object>> BOXED_TYPES = Arrays.asList(Boolean.class, Byte.class, Character.class, Float.class, Integer.class, Long.class, Short.class, Double.class);

    public Generator() throws IOException
    {
        super();

        // Templates are read as UTF-8, and DEBUG_HANDLER rethrows template errors, so a failing
        // template stops the run with a TemplateException from processTemplate.
        mConfig = new Configuration(FREEMARKER_VERSION);
        mConfig.setDefaultEncoding(DEFAULT_CHARSET_NAME);
        mConfig.setClassForTemplateLoading(Generator.class, TEMPLATES_DIR);
        mConfig.setTemplateExceptionHandler(TemplateExceptionHandler.DEBUG_HANDLER);
        mConfig.setObjectWrapper(new DefaultObjectWrapper(FREEMARKER_VERSION));

        // Structured-field parser classes are taken only from these seven source trees; triplet
        // classes are parsed separately in main.
        mSFParserProject = new JavaProjectBuilder();
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/bcoca/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/foca/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/goca/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/imimage/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/ioca/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/ptoca/sf"));
        mSFParserProject.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/sf/parsed"));
        mParserClasses = new ArrayList<JavaClass>(mSFParserProject.getClasses());
    }

    /**
     * Returns group 1 of the first match of pattern in codeBlock, or null when nothing matches;
     * see PATTERN_SF_TYPE_ID for a worked example.
     */
    private static String findIdName(String codeBlock, Pattern pattern)
    {
        Matcher matcher = pattern.matcher(codeBlock);

        if (matcher.find())
            return matcher.group(1);

        return null;
    }

    /**
     * For each class that processor accepts, a type ID must be found in one of its constructors;
     * the first constructor accepted by processor.matchConstructor then builds the parser model
     * together with the field adapters from getAdapters. Without such a constructor a model with a
     * null constructor is built and kept only when it has a custom adapter. Classes without an ID,
     * or kept by neither path, go to classWasSkipped. getAdapters fills objectAdapters and
     * mGroupAdaptersForFactory as a side effect, even for models that are then discarded.
     */
    public List<ParserModel> findSFParserClasses(List<JavaClass> classes, JavaClassProcessor processor, Pattern idPattern, Map<JavaClass, ObjectAdapterModel> objectAdapters)
    {
        List<ParserModel> parsers = new ArrayList<>();

        for (JavaClass clazz : classes)
        {
            if (processor.matchClass(clazz))
            {
                boolean success = false;

                String idName = findIDName(clazz, idPattern);
                if (idName != null)
                {
                    for (JavaConstructor constructor : clazz.getConstructors())
                    {
                        if (processor.matchConstructor(constructor))
                        {
                            ParserModel parserModel = processor.getParserModel(idName, clazz, constructor, getAdapters(clazz, objectAdapters));
                            parsers.add(parserModel);
                            success = true;
                            // Only the first accepted constructor is used, in the order QDox
                            // returns them.
                            break;
                        }
                    }

                    if (!success)
                    {
                        // no matching constructor: keep the parser only if it has a custom adapter
                        ParserModel parserModel = processor.getParserModel(idName, clazz, null, getAdapters(clazz, objectAdapters));
                        if (parserModel.hasCustomAdapter())
                        {
                        	parsers.add(parserModel);
                        	success = true;
                        }
                    }
                }

                if (!success)
                {
                    processor.classWasSkipped(clazz);
                }
            }
        }

        return parsers;
    }

    /**
     * Checks constructors in declaration order and returns the first ID found; a class whose
     * constructors never pass an ID name to super yields null, and findSFParserClasses then skips
     * it.
     */
    private String findIDName(JavaClass clazz, Pattern idPattern)
    {
        for (JavaConstructor constructor : clazz.getConstructors())
        {
            String idName = findIdName(constructor.getCodeBlock(), idPattern);
            if (idName != null)
                return idName;
        }
        return null;
    }

    /**
     * Writes one adapter source per parser model without a custom adapter, using
     * ParsedSFAdapter.ftl. Models built with a null constructor in findSFParserClasses are kept
     * only when they have a custom adapter and are skipped here, so getConstructor() is called
     * only on models that carry one. The template receives the target class, the parser, the
     * context factories for the constructor's parameter types, the field adapters and, where one
     * exists, the parser's label factory.
     */
    private void generateParsedSFAdapters(List<ParserModel> parsers, Map<JavaType, JavaClass> contextFactories, Map<String, JavaClass> labelFactories)
            throws TemplateException, IOException
    {
        for (ParserModel parser : parsers)
        {
        	if(!parser.hasCustomAdapter()) {
	            JavaClass parserClass = parser.getParserClass();
	            Map<String, Object> dataModel = new HashMap<>();

	            String parserClassSimpleName = parserClass.getSimpleName() + SUFFIX_ADAPTERS;
	            // Mirrors the parser package below the adapter package:
	            // "de.dorrevia.mtext.afpbox.foca.sf" becomes
	            // "de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf".
	            String targetClassPacakge = parserClass.getPackageName().replace(AFPBOX_BASE_PACKAGE, PACKAGE_PARSER_ADAPTERS);
	            TargetModel target = new TargetModel(parserClassSimpleName, targetClassPacakge);

	            List<JavaClass> selectedContextFactories = new ArrayList<>();
	            // Only parameter types that some context factory is keyed by are kept, in
	            // parameter order; a constructor taking one type with a factory and one without
	            // yields one factory and one extra import.
	            for (JavaType parameterType : parser.getConstructor().getParameterTypes())
	            {
	                if (contextFactories.containsKey(parameterType))
	                {
	                    JavaClass paramterFactory = contextFactories.get(parameterType);
	                    selectedContextFactories.add(paramterFactory);
	                    target.addToImports(paramterFactory);
	                }
	            }

	            target.addToImports(parserClass);
	            target.addToImports(AFPLeafNode.class);
	            target.addToImports(AbstractParsedSFAdapter.class);

	            // The generated class extends AbstractParsedSFAdapter for the parser class.
	            target.setExtendedClass(AbstractParsedSFAdapter.class, parserClass);
	            Map<JavaField, AdapterModel> adapters = parser.getAdapters();

	            addImportsToTargetFromAdapterModels(target, adapters);

	            dataModel.put("target", target);
	            dataModel.put("parser", parser);
	            dataModel.put("contextFactories", selectedContextFactories);
	            dataModel.put("adapters", adapters);

	            // Label Factories
	            String parserFQN = parser.getParserClass().getCanonicalName();
	            // Label factories are keyed by the parser's canonical name, whereas context
	            // factories are keyed by JavaType; the four extra imports are added only when a
	            // label factory exists.
	            if (labelFactories.containsKey(parserFQN))
	            {
	                target.addToImports(LabelBuilder.class);
	                target.addToImports(AFPNode.class);
	                target.addToImports(PageNumberResolver.class);
	                target.addToImports(StyledString.class);

	                JavaClass labelFactory = labelFactories.get(parserFQN);
	                target.addToImports(labelFactory);

	                dataModel.put("labelFactory", labelFactory);
	            }

	            Template template = mConfig.getTemplate("ParsedSFAdapter.ftl");

	            String targetClassName = parser.getSimpleName() + SUFFIX_ADAPTERS + ".java";
	            // The file is placed by the model's adapter package: package a.b gives
	            // generated/a/b/ followed by the parser's simple name plus Adapter.java, since
	            // packageToPath already ends in a slash.
	            String targetPackagePath = packageToPath(parser.getAdapterPacakge(), FOLDER_GENERATED);
	            File targetFile = new File(targetPackagePath + targetClassName);
	            processTemplate(template, dataModel, targetFile);
            }
        }
    }

    /**
     * Collects label factories in the label folder below the src path of SFLabelFactory's package,
     * keyed by a fully qualified name that generateParsedSFAdapters compares with each parser's
     * canonical name.
     */
    public Map<String, JavaClass> getLabelFactories()
    {
        Class<SFLabelFactory> clazz = SFLabelFactory.class;
        String interfacePacakgeName = packageToPath(clazz.getPackage().getName(), FOLDER_SRC) + "label";
        return Utils.getFactoriesFQNAndProducts(new File(interfacePacakgeName), clazz);
    }

    /**
     * Same scan in the context folder for ContextFactory implementations, keyed by JavaType, the
     * form generateParsedSFAdapters compares with constructor parameter types.
     */
    public Map<JavaType, JavaClass> getContextFactories()
    {
        Class<ContextFactory> clazz = ContextFactory.class;
        String interfacePackageName = packageToPath(clazz.getPackage().getName(), FOLDER_SRC) + "context";
        return Utils.getFactoriesAndProducts(new File(interfacePackageName), clazz);
    }

    /**
     * Writes one ObjectAdapter source per cached model through ObjectAdapter.ftl, named after the
     * described class and extending ObjectAdapter for it. main calls this after both scans so
     * nested types found in triplets are included; models that generateTripletAdapters adds to the
     * same map later get no file here.
     */
    public void generateObjectAdapters(Map<JavaClass, ObjectAdapterModel> objectAdapterModels)
            throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException, TemplateException
    {
        for (Map.Entry<JavaClass, ObjectAdapterModel> entry : objectAdapterModels.entrySet())
        {
            JavaClass describedClass = entry.getKey();
            ObjectAdapterModel objectAdapter = entry.getValue();

           	TargetModel target = new TargetModel(describedClass.getSimpleName() + SUFFIX_OBJECT_ADAPTERS, objectAdapter.getPackageName());

            target.addToImports(LeafProperty.class);
            target.addToImports(ObjectAdapter.class);
            target.addToImports(describedClass);
            target.setExtendedClass(ObjectAdapter.class, describedClass);

            Map<JavaField, AdapterModel> adapters = objectAdapter.getAdapters();
            addImportsToTargetFromAdapterModels(target, adapters);

            Map dataModel = new HashMap<>();
            dataModel.put("target", target);
            dataModel.put("objectAdapter", objectAdapter);
            dataModel.put("adapters", adapters);

            String dir = packageToPath(objectAdapter.getPackageName(), FOLDER_GENERATED) + "/";
            File targetFile = new File(dir +  target.getSimpleName() + ".java");

            Template template = mConfig.getTemplate("ObjectAdapter.ftl");
            processTemplate(template, dataModel, targetFile);
        }
    }

    /**
     * Looks the adapter up by the enclosing class name; the field only goes into the resulting
     * model. Returns null when the class has no entry, and callers then build the generic adapter.
     */
    private static AdapterModel getCustomAdapter(String parserCanoncialName, JavaField field, Map<String, Class> customAdapters)
    {
    	if(customAdapters.containsKey(parserCanoncialName))
    		return AdapterModel.forCustomAdapter(field, customAdapters.get(parserCanoncialName));
    	
    	return null;
    }
    
    /**
     * Builds the field adapters of clazz in field order, then appends those of each class from
     * Utils.getSuperClasses by recursing, so the class's own fields come first in the
     * LinkedHashMap. Each field becomes a leaf with a formatter, a custom or hex-dump byte[] leaf,
     * a list leaf, a group over list elements, a custom or nested object adapter, or an
     * ObjectFormatter leaf when the nested type yields no adapters; all other fields are skipped.
     * Nested types go through resolveObjectAdapters, which recurses back here.
     */
    private Map<JavaField, AdapterModel> getAdapters(JavaClass clazz, Map<JavaClass, ObjectAdapterModel> objectAdapters)
    {
        mLevel++;

        printIndented(String.format("> Analysing fields in class %s", Utils.shortend(clazz.getFullyQualifiedName())));

        mLevel++;
        Map<JavaField, AdapterModel> adapters = new LinkedHashMap<>();

        for (JavaField field : Utils.getValuableFieldsFromClass(clazz))
        {
            JavaClass fieldType =  field.getType();
            AdapterModel adapter;

            if (isLeaf(fieldType))
            {
                // int fields named mTypeID or mTripletID get no adapter; the parser's ID is taken
                // from its constructor by findIDName.
                if (Utils.isInt(fieldType) && field.getName().equals("mTypeID"))
                {
                    printIndented("=> skipping mTypeID field");
                	continue;
                }
                if (Utils.isInt(fieldType) && field.getName().equals("mTripletID"))
                {
                    printIndented("=> skipping mTripletID field");
                	continue;
                }

                // getFormater returns ByteArrayFormatter only for byte[] fields, so this branch
                // handles raw data: a custom adapter for the enclosing class takes precedence,
                // otherwise the field becomes a hex-dump leaf.
                if(getFormater(field).equals(ByteArrayFormatter.class) ) {
                	AdapterModel customByteArrayAdapter = getCustomAdapter(clazz.getCanonicalName(), field, CUSTOM_BYTE_ARRAY_ADAPTERS);
                	if(customByteArrayAdapter != null ) {
                   		printIndented(String.format("* CUSTOM byte[] %s", customByteArrayAdapter));
                   		adapters.put(field, customByteArrayAdapter);
                		continue;
                	}
                    adapter = AdapterModel.forHexDumpLeafNode(field, getFormater(field));
                    printIndented(String.format("* %s", adapter));
                } else {
                    adapter = AdapterModel.forLeafNode(field, getFormater(field));
                    printIndented(String.format("* %s", adapter));
                }
                adapters.put(field, adapter);
            }
            else if (Utils.isListOfBoxedTypes(fieldType))
            {
                // Lists accepted by Utils.isListOfBoxedTypes become a single ListFormatter leaf;
                // this test comes before the generic list test, so such lists never become groups.
                adapter = AdapterModel.forLeafNode(field, ListFormatter.class);
                adapters.put(field, adapter);
            }
            else if (Utils.isParamertrizedList(fieldType))
            {
               // Only lists with exactly one type argument are handled; any other count is logged
               // and the field is skipped.
               List<JavaType> typeParameters = Utils.getTypeParameters((DefaultJavaParameterizedType) fieldType);

                if (typeParameters.size() == 1)
                {
                    JavaType parameterType = typeParameters.get(0);
                    // Element types that descend from a blacklisted superclass, and type arguments
                    // that are not a JavaClass, add no adapter.
                    if (!isSuperclassBlacklisted(field.getName(), parameterType))
                    {
                        if (parameterType instanceof JavaClass)
                        {
                            printIndented("> Resolving GROUP:");

                            AdapterModel groupAdapter = null;
                            if (isLeaf((JavaClass) parameterType))
                            {
                               // Leaf elements keep a formatter, chosen from the list field itself
                               // rather than from the element type; other elements get a nested
                               // object model resolved one log level deeper.
                               groupAdapter = AdapterModel.forGroupNode(field, getFormater(field));
                            }
                            else
                            {
                            	mLevel++;
                            	groupAdapter = AdapterModel.forGroupNode(field, resolveObjectAdapters((JavaClass) parameterType, objectAdapters));
                            	mLevel--;
                            }

                            // Recorded for generateSFRepeatingGroupAdapterFactory; a later list
                            // with the same element type replaces this entry.
                            mGroupAdaptersForFactory.put(parameterType.getCanonicalName(), groupAdapter);
                            adapters.put(field, groupAdapter);

                            printIndented("=> Resolved as GROUP adapter:");
                            mLevel++;
                            printIndented("* " + groupAdapter);
                            mLevel--;
                        }
                    }
                }
                else
                {
                	printIndented(String.format("=> skipping field %s (unexpected number of type parameters [%s])", field.getName(), typeParameters.toString()));
                }
            }
            else if (!isAbstract(field) && !isTypeBlacklisted(field) && !isSuperclassBlacklisted(field.getName(), field.getType()))
            {
            	
            	// Check for custom Adapter
                AdapterModel customAdapter = getCustomAdapter(clazz.getCanonicalName(), field, CUSTOM_OBJECT_ADAPTERS);
                if(customAdapter != null) {
                	printIndented(String.format("* CUSTOM class %s", customAdapter));
                    adapters.put(field, customAdapter);
                	continue;
                } 
            	
                // A type already cached returns its stored model; otherwise the field type is
                // analysed recursively.
                ObjectAdapterModel objectAdapter = resolveObjectAdapters(fieldType, objectAdapters);

                // An empty model means the nested type contributed no field adapters, so the field
                // falls back to one ObjectFormatter leaf; such models are not cached and get no
                // object adapter file.
                if (!objectAdapter.getAdapters().isEmpty())
                {
                    adapter = AdapterModel.forObjectNode(field, objectAdapter);

                    printIndented("=> Resolved as OBJECT adapter:");
                    mLevel++;
                    printIndented(String.format("* %s", adapter));
                    mLevel--;

                    adapters.put(field, adapter);
                }
                else
                {
                    adapter = AdapterModel.forLeafNode(field, ObjectFormatter.class);

                    printIndented("=> Resolved as LEAF desriptor (no inner adapters):");
                    mLevel++;
                    printIndented(String.format("* %s", adapter));
                    mLevel--;

                    adapters.put(field, adapter);
                }
            }
        }
        mLevel--;

        // Superclass fields are added after the class's own; putAll replaces the value of an equal
        // JavaField key but keeps its position.
        List<JavaClass> superClasses = Utils.getSuperClasses(clazz);

        for (JavaClass superClass : superClasses)
        {
            printIndented(String.format("> Analysing super-class %s", Utils.shortend(superClass.getFullyQualifiedName())));

            Map<JavaField, AdapterModel> superAdapters = getAdapters(superClass, objectAdapters);
            adapters.putAll(superAdapters);
        }

        mLevel--;
        return adapters;
    }

    /**
     * Logs only when true; as the first test of the && chain in getAdapters, an abstract field
     * type is never checked against the blacklists.
     */
    private boolean isAbstract(JavaField field)
    {
        String typeName = field.getType().getCanonicalName();
        if (field.getType().isAbstract())
        {
            printIndented(String.format("=> skipping field %s (is abstract [%s])", field.getName(),
                                       Utils.shortend(typeName)));
            return true;
        }
        return false;
    }

    /**
     * Exact match of the field type's canonical name against BLACKLISTED_TYPES; subclasses of a
     * listed type are not matched.
     */
    private boolean isTypeBlacklisted(JavaField field)
    {
        String typeName = field.getType().getCanonicalName();
        if (BLACKLISTED_TYPES.contains(typeName))
        {
            printIndented(
                    String.format("=> skipping field %s (blacklisted type [%s])", field.getName(), Utils.shortend(typeName)));
            return true;
        }
        return false;
    }

    /**
     * Types that are not a JavaClass are never blacklisted; otherwise the first listed superclass
     * the class descends from, per Utils.isDescendantOf, is logged and true is returned.
     */
    private boolean isSuperclassBlacklisted(String fieldName, JavaType type)
    {
        if (!(type instanceof JavaClass))
            return false;

        JavaClass clazz = (JavaClass) type;

        for (String superclassFQN : BLACKLISTED_SUPERCLASSES)
        {
            boolean isSuperclassBlacklisted = Utils.isDescendantOf(clazz, superclassFQN);
            if (isSuperclassBlacklisted)
            {
                printIndented(String.format("=> skipping field %s (blacklisted superclass [%s])", fieldName, Utils.shortend(superclassFQN)));
                return true;
            }
        }

        return false;
    }
 
    /**
     * A leaf is shown as one value: primitives, wrappers, String, enums, arrays of primitives or
     * wrappers, and the names in FQNS_TO_RESOLVE_AS_LEAF.
     */
    private static boolean isLeaf(JavaClass fieldType)
    {
        if (fieldType.isPrimitive()
                || Utils.isWrapper(fieldType)
                || Utils.isString(fieldType)
                || fieldType.isEnum()
                || Utils.isArrayOfPrimitivesOrWrappers(fieldType)
                || FQNS_TO_RESOLVE_AS_LEAF.contains(fieldType.getFullyQualifiedName()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached model for clazz or builds one from getAdapters. Only models with at least
     * one field adapter are stored, so an empty model is rebuilt on every request and never leads
     * to an object adapter file.
     */
    public ObjectAdapterModel resolveObjectAdapters(JavaClass clazz, Map<JavaClass, ObjectAdapterModel> objectAdapters)
    {
        ObjectAdapterModel objectAdapterModel;

        if (objectAdapters.containsKey(clazz))
        {
            objectAdapterModel = objectAdapters.get(clazz);
        }
        else
        {
        	String resolvedClass = Utils.shortend(clazz.getGenericFullyQualifiedName());
            printIndented(String.format("> Resolving OBJECT [%s]", resolvedClass));

            Map<JavaField, AdapterModel> innerAdapters = getAdapters(clazz, objectAdapters);
            objectAdapterModel = new ObjectAdapterModel(clazz, innerAdapters);
            if (!innerAdapters.isEmpty())
            {
            	printIndented(String.format("> OBJECT adapter [%s] is empty", resolvedClass));
                objectAdapters.put(clazz, objectAdapterModel);
            }
        }
        return objectAdapterModel;
    }

    /**
     * Picks the formatter by field type in this order: enum, array, listed leaf type or wrapper,
     * primitive, list of boxed types, anything else. Among arrays, byte[] gets ByteArrayFormatter,
     * int[] gets IntArrayFormatterHex when the name holds unicode in any case (mUnicodeValues
     * lower-cases to municodevalues, which matches) and IntArrayFormatter otherwise, and other
     * arrays get ObjectFormatter.
     */
    private static Class<? extends ValueFormatter> getFormater(JavaField field)
    {
        JavaClass fieldType = field.getType();

        if (fieldType.isEnum())
        {
            return EnumFormatter.class;
        }
        else if (Utils.isArrayOfPrimitivesOrWrappers(fieldType))
        {
            if (fieldType.getFullyQualifiedName().equals("byte[]"))
            {
                return ByteArrayFormatter.class;
            }
            else if (fieldType.getFullyQualifiedName().equals("int[]"))
            {
                if (field.getName().toLowerCase(Locale.ROOT).contains("unicode"))
                {
                    return IntArrayFormatterHex.class;
                }
                return IntArrayFormatter.class;
            }
            else
                return ObjectFormatter.class;
        }
        else if (FQNS_TO_RESOLVE_AS_LEAF.contains(fieldType.getFullyQualifiedName()) 
        		|| Utils.isWrapper(fieldType))
        {
        	return ObjectFormatter.class;
        }
        else if (fieldType.isPrimitive())
        {
            return PrimitiveTypeFormatter.class;
        } 
        else if (Utils.isListOfBoxedTypes(fieldType))
         {
            return ListFormatter.class;
        }
        else
        	return ObjectFormatter.class;
    }

    /**
     * Writes TripletAdapterFactory.java into the sfparsers folder from the template of the same
     * name, importing each triplet's adapter and its triplet class; UnknownTriplet is passed as
     * defaultParser.
     */
    private void generateTripletAdapterFactory(List<ParserModel> parsers)
            throws TemplateException, IOException, TemplateNotFoundException, MalformedTemplateNameException,
            ParseException
    {
        TargetModel targetClass = new TargetModel("TripletAdapterFactory", PACKAGE_PARSER_ADAPTERS);

        targetClass.addToImports(AbstractParsedTriplet.class);
        targetClass.addToImports(TripletIDs.class);
        targetClass.addToImports(UnknownTriplet.class);
        targetClass.addToImports(UnknownTripletAdapter.class);
        targetClass.addToImports(AbstractTripletAdapter.class);
        targetClass.addToImports(TreeItem.class);

        for (ParserModel parser : parsers)
        {
            targetClass.addToImports(parser.getAdapterFullyQualifiedName());
            targetClass.addToImports(parser.getFullyQualifiedName());
        }

        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("target", targetClass);
        dataModel.put("parsers", parsers);
        dataModel.put("factoryReturnType", AbstractTripletAdapter.class.getSimpleName());
        dataModel.put("defaultParserAdapterSuffix", SUFFIX_ADAPTERS);
        dataModel.put("defaultParser", UnknownTriplet.class.getSimpleName());

        Template template = mConfig.getTemplate(targetClass.getSimpleName() + ".ftl");
        File targetFile = new File(PATH_GENERATED_PARSER_ADAPTERS + targetClass.getSimpleName() + ".java");

        processTemplate(template, dataModel, targetFile);
    }

   /**
    * Writes ParsedSFAdapterFactory.java the same way; every structured-field parser model is
    * listed, including those with custom adapters, and UnknownParsedSFAdapter is passed as
    * defaultAdapter.
    */
   private void generateParsedSFAdapterFactory(List<ParserModel> parsers)
            throws TemplateException, IOException, TemplateNotFoundException, MalformedTemplateNameException,
            ParseException
    {
        TargetModel targetClass = new TargetModel("ParsedSFAdapterFactory", PACKAGE_PARSER_ADAPTERS);

        targetClass.addToImports(AbstractParsedSFAdapter.class);
        targetClass.addToImports(UnknownParsedSFAdapter.class);
        targetClass.addToImports(SFTypeIDs.class);
        targetClass.addToImports(AFPLeafNode.class);

        for (ParserModel parser : parsers)
        {
            targetClass.addToImports(parser.getAdapterFullyQualifiedName());
        }

        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("target", targetClass);
        dataModel.put("parsers", parsers);
        dataModel.put("factoryReturnType", AbstractParsedSFAdapter.class.getSimpleName());
        dataModel.put("defaultAdapter", UnknownParsedSFAdapter.class.getSimpleName());

        Template template = mConfig.getTemplate(targetClass.getSimpleName() + ".ftl");
        File targetFile = new File(PATH_GENERATED_PARSER_ADAPTERS + targetClass.getSimpleName() + ".java");

        processTemplate(template, dataModel, targetFile);
    }     
 
   /**
    * Writes one properties line per field adapter, first for every parser and then for every
    * cached object model. It runs last in main, so it also covers models that
    * generateTripletAdapters added to mObjectAdaptersDependencies. FileOutputStream creates no
    * folders; this one exists because processTemplate already created the sfparsers folder below
    * it. An IOException is logged through AFPViewerPlugin and not rethrown, so main still prints
    * that it finished.
    */
   private void generateMessages(List<ParserModel> parsers)
    {
    	System.out.println("Generating messages => " + new File(FIELD_MESSAGES_PATH).toURI());
    	
		try (FileOutputStream out = new FileOutputStream(FIELD_MESSAGES_PATH)) {
			for (ParserModel parser : parsers)
	        {
	        	Map<JavaField, AdapterModel> fieldAdapters = parser.getAdapters();
	        	generateMessagesFromAdapterModels(out, parser.getFullyQualifiedName(), fieldAdapters);
	        }

	        for (Map.Entry<JavaClass, ObjectAdapterModel> entry : mObjectAdaptersDependencies.entrySet())
	        {
	            ObjectAdapterModel objectAdapter = entry.getValue();
	            generateMessagesFromAdapterModels(out, entry.getKey().getFullyQualifiedName(), objectAdapter.getAdapters());
	        }
		} catch (IOException e)
		{
			AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
		}    	
    }   
      
	/**
	 * Each line is prefix, a dot, the field name, an equals sign and the label from
	 * StringUtils.formatFieldName, encoded as UTF-8; prefix a.B with field mValue gives a key of
	 * a.B.mValue. A null or empty map writes nothing.
	 */
	private static void generateMessagesFromAdapterModels(FileOutputStream out, String prefix, Map<JavaField, AdapterModel> fieldAdapters) throws IOException {
    	System.out.printf("     * Processing messages for \"%s\"%n", prefix);
    	
    	if(fieldAdapters != null && !fieldAdapters.isEmpty()) {
		    for(Map.Entry<JavaField, AdapterModel> entry : fieldAdapters.entrySet())
		    {
		    	JavaField field = entry.getKey();
		    	String messagesEntry = String.format("%s.%s=%s%n", prefix, field.getName(), StringUtils.formatFieldName(field.getName()));
		    	out.write(messagesEntry.getBytes(Charset.forName(DEFAULT_CHARSET_NAME)));
		    }
    	}
	}

	/**
	 * Adds generatorFQN to the caller's data model, creates missing parent folders and overwrites
	 * targetFile with the UTF-8 output. The writer is closed even when processing fails, which can
	 * leave a partly written file behind.
	 */
	private void processTemplate(Template template, Map<String, Object> dataModel, File targetFile)
            throws TemplateException, IOException
    {
        dataModel.put("generatorFQN", getClass().getName());
        System.out.printf("%s => %s%n", template.getName(), targetFile.toString());
        
        targetFile.getParentFile().mkdirs();
        
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(targetFile), Charset.forName(DEFAULT_CHARSET_NAME));) {
            template.process(dataModel, writer);
        }
    }

    /**
     * Group adapters import their wrapper class; other adapters import their adapter class by
     * package and name, plus their formatter class when one is set.
     */
    private static void addImportsToTargetFromAdapterModels(TargetModel target, Map<JavaField, AdapterModel> fieldAdapters)
    {
        for (Map.Entry<JavaField, AdapterModel> adapterEntry : fieldAdapters.entrySet())
        {
            AdapterModel adapter = adapterEntry.getValue();

            if (adapter.getIsGroupAdapter())
            {
                target.addToImports(adapter.getAdapterWrapper());
            }
            else
            {
                target.addToImports(adapter.getAdapterPackage() + "." + adapter.getAdapterName());

                Class formatter = adapter.getFormatter();
                if (formatter != null)
                {
                    target.addToImports(formatter);
                }
            }
        }
    }

    /**
     * Pads a single space to mIndent times the level, with the level raised to at least 1; at
     * level 3 the format is %-15s%s%n, so the message starts after 15 columns.
     */
    void printIndented(String message)
    {
        System.out.printf("%-" + mIndent * (mLevel < 1 ? 1 : mLevel) + "s%s%n", " ", message);
    }

    /**
     * The order of steps matters: both scans must fill the shared maps before object adapters, the
     * group factory and the messages are written.
     */
    public static void main(String[] args) throws IOException, TemplateException
    {
    	
      	// Clean up dir
        // Recursively Delete /Generated
    	final Path directory = Paths.get(FOLDER_GENERATED);
    	// Deletes everything below the generated folder but keeps the folder itself; the folder
    	// must already exist, because walkFileTree passes a missing start path to visitFileFailed,
    	// which SimpleFileVisitor rethrows.
    	java.nio.file.Files.walkFileTree(directory, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException
            {
            	System.out.println("Deleting " + file);
            	java.nio.file.Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    throws IOException
            {
            	// The root is post-visited last, so SKIP_SIBLINGS there only ends the walk without
            	// deleting it.
            	if (!dir.equals(directory)) {
                    System.out.println("Deleting " + dir);
                	java.nio.file.Files.delete(dir);
                	return FileVisitResult.CONTINUE;
            	}
            	
                System.out.println("Skipping " + dir);
                return FileVisitResult.SKIP_SIBLINGS;
            }
        });
    	
    	
        Generator gen = new Generator();

        final Map<JavaType, JavaClass> contextFactories = gen.getContextFactories();
        final Map<String, JavaClass> labelFactories = gen.getLabelFactories();

        List<ParserModel> sfParsers = gen.findSFParserClasses(gen.mParserClasses, 
        		new FactoryAwareParserProcessor(contextFactories, CUSTOM_PARSEDSF_ADAPTERS), 
        		PATTERN_SF_TYPE_ID, 
        		gen.mObjectAdaptersDependencies);

        gen.generateParsedSFAdapterFactory(sfParsers);
        gen.generateParsedSFAdapters(sfParsers, contextFactories, labelFactories);

        JavaProjectBuilder tripletSources = new JavaProjectBuilder();
        tripletSources.addSourceTree(new File(TRUNK_ROOT + "/AFPBox/src/main/java/de/dorrevia/mtext/afpbox/triplets"));

        // Triplet classes are the subclasses of AbstractParsedTriplet that QDox finds in the
        // triplets source tree; their nested objects collect in the same
        // mObjectAdaptersDependencies map.
        JavaClass abstractParserAdapter = tripletSources.getClassByName(AbstractParsedTriplet.class.getName());
        List<ParserModel> tripletParsers = gen.findSFParserClasses(abstractParserAdapter.getDerivedClasses(), 
        		new TripletClassProcessor(), 
        		PATTERN_TRIPLET_ID, 
        		gen.mObjectAdaptersDependencies);
        
        // Must follow both scans so that object adapters found in triplet fields are written as
        // well.
        gen.generateObjectAdapters(gen.mObjectAdaptersDependencies);
        gen.generateSFRepeatingGroupAdapterFactory(gen.mGroupAdaptersForFactory);
        gen.generateTripletAdapterFactory(tripletParsers);
        gen.generateTripletAdapters(tripletParsers);

        List<ParserModel> allParsers = new ArrayList<>();
        allParsers.addAll(sfParsers);
        allParsers.addAll(tripletParsers);
        // Messages cover both parser lists and every cached object model.
        gen.generateMessages(allParsers);
        
        System.out.println("XDom Generator finished");
    }

    /**
     * Writes SFRepeatingGroupAdapterFactory.java with one entry per element type from
     * mGroupAdaptersForFactory, importing each adapter class by package and name.
     */
    private void generateSFRepeatingGroupAdapterFactory(Map<String, AdapterModel> groupAdapters)
            throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException,
            TemplateException
    {
        TargetModel targetClass = new TargetModel("SFRepeatingGroupAdapterFactory", PACKAGE_PARSER_ADAPTERS);

        targetClass.addToImports(ObjectAdapter.class);

        for (Map.Entry<String, AdapterModel> entry : groupAdapters.entrySet())
        {
            AdapterModel adapter = entry.getValue();
            targetClass.addToImports(adapter.getAdapterPackage() + "." + adapter.getAdapterName());
        }

        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("target", targetClass);
        dataModel.put("adapters", groupAdapters);
        dataModel.put("factoryReturnType", ObjectAdapter.class.getSimpleName());

        Template template = mConfig.getTemplate(targetClass.getSimpleName() + ".ftl");
        File targetFile = new File(PATH_GENERATED_PARSER_ADAPTERS + targetClass.getSimpleName() + ".java");

        processTemplate(template, dataModel, targetFile);
    }

    /**
     * First resolves an object model for each triplet that is neither blacklisted nor custom,
     * caching non-empty ones in mObjectAdaptersDependencies; then writes a triplet's Adapter
     * source for each from TripletAdapter.ftl, extending AbstractTripletAdapter. Empty models are
     * written too, because tripletObjectAdapters keeps every resolved model.
     */
    private void generateTripletAdapters(List<ParserModel> tripletParsers)
            throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException,
            TemplateException
    {
        Map<JavaClass, ObjectAdapterModel> tripletObjectAdapters = new HashMap<>();

    	for (ParserModel tripletModel : tripletParsers)
        {
            JavaClass tripletClass = tripletModel.getParserClass();
            String tripletCanonicalName = tripletClass.getCanonicalName();
        	if( !BLACKLISTED_TYPES.contains(tripletCanonicalName) && !CUSTOM_OBJECT_ADAPTERS.containsKey(tripletCanonicalName)) {
	            ObjectAdapterModel objectAdapterModels = resolveObjectAdapters(tripletClass, mObjectAdaptersDependencies);
	            tripletObjectAdapters.put(tripletClass, objectAdapterModels);
        	}
        }

        for (Map.Entry<JavaClass, ObjectAdapterModel> entry : tripletObjectAdapters.entrySet())
        {
            JavaClass describedClass = entry.getKey();
            ObjectAdapterModel objectAdapter = entry.getValue();

           	TargetModel target = new TargetModel(describedClass.getSimpleName() + SUFFIX_ADAPTERS, objectAdapter.getPackageName());

            target.addToImports(TreeItem.class);
            target.addToImports(AbstractTripletAdapter.class);
            target.addToImports(describedClass);
            target.setExtendedClass(AbstractTripletAdapter.class, describedClass);

            Map<JavaField, AdapterModel> adapters = objectAdapter.getAdapters();
            addImportsToTargetFromAdapterModels(target, adapters);

            Map dataModel = new HashMap<>();
            dataModel.put("target", target);
            dataModel.put("objectAdapter", objectAdapter);
            dataModel.put("adapters", adapters);

            String dir = packageToPath(objectAdapter.getPackageName(), FOLDER_GENERATED) + "/";
            File targetFile = new File(dir +  target.getSimpleName() + ".java");

            Template template = mConfig.getTemplate("TripletAdapter.ftl");
            processTemplate(template, dataModel, targetFile);
        }
    }
 
    /**
     * Prints only Collections, via toString; any other argument is ignored.
     */
    public void dumpGeneratedData(Object data)
    {
        if (data instanceof Collection)
        {
            Collection coll = (Collection) data;
            System.out.println(coll.toString());
        }
    }

    /**
     * Turns a package into a slash-terminated folder path below sourcesFolder: packageToPath of
     * a.b and src gives src/a/b/. The dot is escaped because replaceAll takes a regular
     * expression.
     */
    public static String packageToPath(String packageName, String sourcesFolder)
    {
    	return sourcesFolder + "/" + packageName.replaceAll("\\.", "/") + "/";
    }
}
