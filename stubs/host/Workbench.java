/*
 * Stand-in for the Eclipse workbench, the host program of the plug-in, which is not rebuilt here.
 * It does the workbench's part for this plug-in only: it starts an OSGi framework, installs and starts
 * the plug-in's bundle, opens the view that plugin.xml declares in a window, and disposes the view and stops
 * the framework when the window is closed.
 */
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;

/**
 * Workbench stand-in
 */
public class Workbench {

	/**
	 * Start an OSGi framework that takes the packages that the bundle imports from the class path, then install
	 * and start the bundle
	 * 
	 * @param classes the bundle's folder
	 * @return the started bundle
	 */
	public static Bundle startBundle(File classes) throws Exception {
		Manifest manifest;
		try (InputStream input = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(input);
		}
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, "target/osgi");
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				manifest.getMainAttributes().getValue(Constants.IMPORT_PACKAGE));
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(configuration);
		framework.start();
		Bundle bundle = framework.getBundleContext().installBundle("reference:" + classes.toURI());
		bundle.start();
		return bundle;
	}

	/**
	 * Start the plug-in, open its view in a window, and dispose the view and stop the framework once the window is
	 * closed
	 */
	public static void main(String[] args) throws Exception {
		Display display = new Display();
		Bundle bundle = startBundle(new File("target/classes"));
		Framework framework = (Framework) bundle.getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID);

		Element view = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(bundle.getEntry("plugin.xml").openStream()).getElementsByTagName("view").item(0);
		Shell shell = new Shell(display);
		shell.setText(view.getAttribute("name"));
		shell.setLayout(new FillLayout());
		ViewPart part = (ViewPart) bundle.loadClass(view.getAttribute("class")).getDeclaredConstructor().newInstance();
		part.createPartControl(shell);
		shell.setSize(900, 500);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		part.dispose();
		framework.stop();
		framework.waitForStop(0);
		System.exit(0);
	}
}
