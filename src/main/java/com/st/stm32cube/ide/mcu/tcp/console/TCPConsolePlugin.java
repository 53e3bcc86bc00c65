package com.st.stm32cube.ide.mcu.tcp.console;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class TCPConsolePlugin extends AbstractUIPlugin {
	/**
	 * Plugin ID
	 */
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.tcp.console";

	/**
	 * Return key
	 */
	public static String return_key;

	// The shared instance
	private static TCPConsolePlugin plugin;

	/**
	 * The constructor
	 */
	public TCPConsolePlugin() {
		// Picks the terminator sent after each command: Windows or Linux first. On any other
		// system without "mac" in its name, it stays null.
		if (System.getProperty("os.name").toLowerCase().contains("win")) {
			return_key = "\r\n";
		} else if (System.getProperty("os.name").toLowerCase().contains("nux"))
			return_key = "\n";

		// Checked on its own, so a name containing "mac" overrides an earlier match.
		if (System.getProperty("os.name").toLowerCase().contains("mac"))
			return_key = "\r";
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the bundle stops, so getDefault returns null from then on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Get default instance
	 * 
	 * @return the shared instance
	 */
	public static TCPConsolePlugin getDefault() {
		return plugin;
	}

	/**
	 * Get the unique identifier of this plug-in
	 * 
	 * @return the unique identifier of this plug-in
	 */
	public static String getUniqueIdentifier() {
		// Before start or after stop, the constant ID is returned.
		if (getDefault() == null) {
			// If the default instance is not yet initialized,
			// return the static identifier.
			return PLUGIN_ID;
		}
		return getDefault().getBundle().getSymbolicName();
	}
}
