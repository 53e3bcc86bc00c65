/*
 * Checks, in an OSGi framework started on the built classes, that starting the bundle sets the
 * activator's shared default instance and stopping the bundle clears it, reading static members by
 * reflection.
 */
package com.st.stm32cube.ide.mcu.tcp.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Workbench;

import java.io.File;

import org.eclipse.core.runtime.Plugin;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Tests of the plug-in's activation by its host
 */
public class TCPConsolePluginTest {

	/**
	 * Starting the bundle starts the plug-in, stopping it stops the plug-in
	 */
	@Test
	void bundleStartsAndStopsPlugin() throws Exception {
		Bundle bundle = Workbench.startBundle(new File("target/classes"));
		// The system bundle is the framework itself, so it can be stopped once the plug-in's
		// bundle is stopped.
		Bundle framework = bundle.getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID);
		// Loading through the bundle gives the class that the framework activated, whose static
		// members are read below.
		Class<?> activator = bundle.loadClass(TCPConsolePlugin.class.getName());

		Plugin plugin = (Plugin) activator.getMethod("getDefault").invoke(null);
		assertSame(bundle, plugin.getBundle());
		assertEquals(bundle.getSymbolicName(), activator.getMethod("getUniqueIdentifier").invoke(null));
		assertEquals("\n", activator.getField("return_key").get(null));

		bundle.stop();
		assertNull(activator.getMethod("getDefault").invoke(null));
		framework.stop();
	}
}
