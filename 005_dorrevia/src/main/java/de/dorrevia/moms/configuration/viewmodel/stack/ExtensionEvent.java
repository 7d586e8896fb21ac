/*
 * Pairs one extension with three resource holders for resources, runtime parameters and user data.
 * Each holder starts empty and is returned directly by its getter, so callers fill it in place.
 * The constructor is package-private, so only code in this package creates events.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

public class ExtensionEvent
{
	private Extension extension;
	private ExtensionEventResources resources = new ExtensionEventResources();
	private ExtensionEventResources runtimeParameters = new ExtensionEventResources();
	private ExtensionEventResources userData = new ExtensionEventResources();
	
	ExtensionEvent(Extension extension)
	{
		this.extension = extension;
	}

	@Override
	public String toString()
	{
		// The tab indents let each event nest beneath the event-type line that Pass.toString
		// prints for it.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n\t").append(extension.toString()).append("\n");
		stringBuilder.append("\t\tresources: ").append(resources).append("\n");
		stringBuilder.append("\t\truntime parameters: ").append(runtimeParameters).append("\n");
		stringBuilder.append("\t\tuserData: ").append(userData).append("");
		return stringBuilder.toString();
	}

	public Extension getExtension() {
		return extension;
	}

	public ExtensionEventResources getResources() {
		return resources;
	}

	public ExtensionEventResources getRuntimeParameters() {
		return runtimeParameters;
	}

	public ExtensionEventResources getUserData() {
		return userData;
	}
	
}
