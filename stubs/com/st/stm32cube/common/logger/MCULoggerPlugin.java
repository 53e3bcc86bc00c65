/*
 * Stand-in for STM32CubeIDE's logger plug-in (ST's own code, not served by any registry):
 * only the member that the TCP Console calls, logging through java.util.logging.
 */
package com.st.stm32cube.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the STM32CubeIDE plug-ins
 */
public class MCULoggerPlugin {

	/**
	 * Log an exception under the plug-in ID
	 * 
	 * @param pluginID the plug-in ID
	 * @param ex       the exception
	 * @param message  the message
	 */
	public static void logException(String pluginID, Throwable ex, String message) {
		Logger.getLogger(pluginID).log(Level.SEVERE, message, ex);
	}
}
