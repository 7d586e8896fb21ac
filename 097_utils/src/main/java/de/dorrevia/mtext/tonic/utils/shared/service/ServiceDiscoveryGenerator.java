/*
 * Generates, at GWT compile time, a class that fills the ServiceRegistry in the browser. It scans
 * every type known to the compiler for the Service annotation and keeps those whose platforms
 * include GWT. Each kept type is paired with its interface. One registration line per pair is
 * written into the placeholder of a template resource. The class is created in the .impl
 * subpackage of this package, and generate returns its qualified name, which GWT uses in place of
 * the requested type.
 */
package de.dorrevia.mtext.tonic.utils.shared.service;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceDiscoveryGenerator extends Generator
{
	/**
	 * Pairs the qualified source name of a service interface with that of one implementing class,
	 * as one registration to emit.
	 */
	public static class ServiceDesc
	{
		private final String mInterface;
		private final String mQualifiedName;

		public ServiceDesc(String ifc, String qualifiedName)
		{
			mInterface = ifc;
			mQualifiedName = qualifiedName;
		}

		public String getInterface()
		{
			return mInterface;
		}

		public String getQualifiedName()
		{
			return mQualifiedName;
		}
	}

	private static final String SERVICE_INTERFACE = "${interface}";
	private static final String SERVICE_IMPL = "${impl}";
	private static final String SERVICE_REGISTRATION_CODE = "${service_registration}";
	/**
	 * Both placeholders are replaced for each service. For interface p.Api and class p.ApiImpl the
	 * line becomes ServiceRegistry.getInstance().registerService(p.Api.class, new p.ApiImpl()); so
	 * each implementation needs an accessible no-argument constructor, and the template must make
	 * ServiceRegistry visible to the .impl package.
	 */
	private static final String LINE = "ServiceRegistry.getInstance().registerService(${interface}.class, new ${impl}());\n";

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException
	{
		String packageName = this.getClass().getPackage().getName() + ".impl";
		String simpleName = "ServiceDiscoveryImpl";

		// tryCreate returns null when the class was already generated in this compilation; then
		// nothing is written and only the name is returned.
		PrintWriter pw = context.tryCreate(logger, packageName, simpleName);
		if (pw != null)
		{
			try
			{
				System.out.println("ServiceDiscoveryGenerator found the following services:");
				List<ServiceDesc> services = new ArrayList<ServiceDesc>();
				for (JClassType type : context.getTypeOracle().getTypes())
				{
					if (type.isAnnotationPresent(Service.class))
					{
						System.out.println("        " + type.getQualifiedSourceName());
						Service annotation = type.getAnnotation(Service.class);
						// Annotated types whose platform list omits GWT are printed above but not
						// registered, so JVM-only implementations never reach the browser.
						if (Arrays.asList(annotation.platform()).contains(Service.Platform.GWT))
						{
							String ifc;
							if (Service.DefaultServiceIfc.class.equals(annotation.value()))
							{
								// With no explicit interface in the annotation, the first
								// interface of the implements clause is used, so reordering that
								// clause changes which interface the class is registered under.
								ifc = type.getImplementedInterfaces()[0].getQualifiedSourceName();
							}
							else
							{
								ifc = annotation.value().getCanonicalName();
							}
							String qualifiedSourceName = type.getQualifiedSourceName();
							services.add(new ServiceDesc(ifc, qualifiedSourceName));
						}
					}
				}

				InputStream template = null;
				String templateContent = "";
				try
				{
					// The template is read as a classpath resource and must contain the
					// registration placeholder; otherwise the replacement below leaves it
					// unchanged and no service is registered.
					template = this.getClass().getResourceAsStream("/de/dorrevia/mtext/tonic/utils/service/ServiceDiscoveryImpl.java.template");
					templateContent = getTemplateContent(template);
				}
				finally
				{
					if (template != null)
					{
						template.close();
					}
				}

				StringBuilder generatedCode = new StringBuilder();
				for (ServiceDesc desc : services)
				{
					String s = LINE.replace(SERVICE_INTERFACE, desc.mInterface)
							.replace(SERVICE_IMPL, desc.mQualifiedName);
					generatedCode.append(s);
				}

				templateContent = templateContent.replace(SERVICE_REGISTRATION_CODE, generatedCode.toString());
				pw.print(templateContent);
			}
			catch (IOException e)
			{
				// A template that cannot be read is only logged; the writer is still committed
				// below, so the generated file gets whatever was printed, which here is nothing.
				logger.log(TreeLogger.Type.ERROR, "error getting template", e);
			}
			context.commit(logger, pw);
		}

		return packageName + "." + simpleName;
	}

	/**
	 * Reads the given InputStream and returns its content as String.
	 *
	 * @param is The InputStream.
	 * @return The content of the InputStream
	 * @throws java.io.IOException
	 */
	public String getTemplateContent(InputStream is) throws IOException
	{
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null)
			{
				// Every line, the last included, gets a trailing \n, and readLine drops \r\n
				// terminators, so Windows line endings come out as plain \n.
				sb.append(line).append('\n');
			}
		}
		finally
		{
			if (br != null)
			{
				br.close();
			}
		}
		return sb.toString();
	}
}
