package com.st.stm32cube.ide.mcu.tcp.console.comm;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.tcp.console.TCPConsolePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

/**
 * Communication stack handler
 */
public class TCPCommunication {
	/**
	 * Line feed
	 */
	private String LineFeed = TCPConsolePlugin.return_key;

	/**
	 * Plug-in ID
	 */
	private static String pluginID;

	/**
	 * Display traces
	 */
	private static String traces = "";

	/**
	 * UI Console Object
	 */
	private StyledText myConsole = null;

	/**
	 * Console text
	 */
	private String consoleText = null;

	/**
	 * Server address
	 */
	private InetAddress serverAddress = null;

	/**
	 * Socket
	 */
	private Socket mySocket = null;

	/**
	 * Buffered reader object
	 */
	private BufferedReader socketReader = null;

	/**
	 * Output data stream
	 */
	private OutputStream socketWriter = null;

	/**
	 * Init thread : resolve server address and open socket
	 */
	private Thread initThread = null;

	/**
	 * Reading thread : read data from socket
	 */
	private Thread readingThread = null;

	/**
	 * Init thread runnable
	 */
	private InitRunnable initRunnable = null;

	/**
	 * Reading thread runnable
	 */
	private ReadingRunnable readingRunnable = null;

	/**
	 * Server URL
	 */
	private String serverURL = null;

	/**
	 * Server port number
	 */
	private int serverPort;

	/**
	 * Is server port opened
	 */
	private boolean isPortOpened;

	/**
	 * Allow to change a part of the console text after cursor
	 */
	private int cursor = 0;

	/**
	 * The number of read fails
	 */
	private int readFailCounter;

	/**
	 * Constructor
	 */
	public TCPCommunication(String server, int port, StyledText view) {
		pluginID = TCPConsolePlugin.getUniqueIdentifier();
		this.serverURL = server;
		this.serverPort = port;
		this.myConsole = view;
	}

	/**
	 * Update console UI
	 */
	public void updateUI(String msg) {
		// syncExec blocks the worker thread until the UI thread has shown the text, so updates
		// reach the widget in order.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				if (myConsole.isDisposed()) {
					return;
				}
				// setText fires the modify listener, which moves cursor. Setting cursor again
				// below keeps the typed command starting at the end of the shown text.
				myConsole.setText(msg);
				myConsole.setSelection(msg.length());
				cursor = msg.length();
			}
		});
	}

	/**
	 * Get console text
	 */
	public void getConsoleText() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				// Runs synchronously, so consoleText is set when this method returns.
				// launchCommand relies on that.
				consoleText = myConsole.getText();
			}
		});
	}

	/**
	 * Clear console
	 */
	public void clearConsole() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				myConsole.setText("");
				// traces is static, so this clears the history shared by every instance.
				traces = "";
				cursor = 0;
			}
		});
	}

	/**
	 * Move the cursor with a change of the console text made before it
	 */
	public void moveCursor(int start, int length, String replacedText) {
		if (start < cursor) {
			// Keeps cursor at the start of the typed command after an edit before it. Example:
			// cursor 20, start 5, 3 characters replaced by 7, so cursor becomes 24. If the
			// replaced text reaches past cursor, cursor moves to start.
			cursor = (start + replacedText.length() <= cursor) ? cursor + length - replacedText.length() : start;
		}
	}

	/**
	 * ############################### Communication Actions
	 * #################################
	 */

	/**
	 * Open the TCP socket
	 */
	public void init() {
		isPortOpened = false;
		initRunnable = new InitRunnable();
		initThread = new Thread(initRunnable);
		initThread.start();
	}

	/**
	 * Start the socket reading
	 */
	public void startReading() {
		readingRunnable = new ReadingRunnable();
		readingThread = new Thread(readingRunnable);
		readingThread.start();
	}

	/**
	 * Start the command
	 */
	public void launchCommand() {
		getConsoleText();

		// Takes the text typed after cursor, drops its last character and appends the platform
		// return key.
		String command = this.consoleText.substring(cursor, this.consoleText.length() - 1) + TCPConsolePlugin.return_key;
		cursor = this.consoleText.length();
		// The sent command becomes part of the history, so lines received later are appended after
		// it.
		traces = this.consoleText;

		// write command to socket
		try {
			if (socketWriter != null) {
				socketWriter.write(command.getBytes());
				socketWriter.flush();
			}
		} catch (IOException ex) {
			MCULoggerPlugin.logException(pluginID, ex, "Problem occured when writing in socket output stream !!");
		}
	}

	/**
	 * Stop the socket transmission
	 */
	public void stopCommunication() {
		try {
			if ((initThread != null) && (initRunnable != null)) {
				// terminate only sets a flag. The thread ends at its next loop check.
				initRunnable.terminate();
				initRunnable = null;
				initThread = null;
			}

			if ((readingThread != null) && (readingRunnable != null)) {
				readingRunnable.terminate();
				readingRunnable = null;
				readingThread = null;
			}

			if (mySocket != null) {
				// Closing the socket makes a blocked readLine fail, so the reading thread reaches
				// its flag check.
				mySocket.close();
				socketReader.close();
				socketWriter.close();

				mySocket = null;
				socketReader = null;
				socketWriter = null;
			}
		} catch (IOException ex) {
			MCULoggerPlugin.logException(pluginID, ex, "Problem occured when closing socket !!");
		}
	}

	/**
	 * Class for reading data from the socket
	 */
	private class ReadingRunnable implements Runnable {
		volatile boolean running = true;

		/**
		 * Wait for the socket, then read lines until terminated
		 */
		@Override
		public void run() {
			// wait socket open
			while (!isPortOpened && running) {
				try {
					// Polls every 2 s until the init thread has opened the socket or a stop was
					// requested.
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					MCULoggerPlugin.logException(pluginID, ex, "Read data thread : sleep interrupted !!");
				}
			}
			// Not reset after a successful read, so the limit counts every failure since reading
			// started.
			readFailCounter = 0;
			while (running) {
				try {
					String line = socketReader.readLine();
					if (line == null) {
						// the server closed the connection
						terminate();
					}
					// Empty lines are not shown.
					if ((line != null) && (!line.equals(""))) {
						traces += LineFeed + line;
						updateUI(traces);
					}
				} catch (IOException ex) {
					traces += LineFeed + "Can't read data !!";
					updateUI(traces);

					// increase read fail counter
					readFailCounter++;

					// Gives up after the 10th failure, with a 2 s pause between attempts.
					if (readFailCounter >= 10) {
						terminate();
					} else {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							MCULoggerPlugin.logException(pluginID, e, "Read data thread : sleep interrupted !!");
						}
					}
				}
			}
		}

		/**
		 * Terminate the thread
		 */
		public void terminate() {
			running = false;
		}
	}

	/**
	 * Class for run initialization
	 */
	private class InitRunnable implements Runnable {
		volatile boolean running = true;

		/**
		 * Resolve the server address and open the socket
		 */
		@Override
		public void run() {
			// get the Server Address
			try {
				serverAddress = InetAddress.getByName(serverURL);
				traces += LineFeed + "Server Address : " + serverAddress.getHostAddress();
				updateUI(traces);
			} catch (UnknownHostException ex) {
				traces += LineFeed + "Server URL is wrong !!";
				updateUI(traces);
				// Stops the thread, so the connect loop below is skipped.
				terminate();
			}

			// open socket
			while (!isPortOpened && running) {
				try {
					// Retries every 1.5 s until it connects or is stopped.
					mySocket = new Socket(serverAddress, serverPort);
					if (mySocket != null) {
						// Disables Nagle's algorithm so short commands are sent at once.
						mySocket.setTcpNoDelay(true);

						// init input and output streams
						socketReader = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
						socketWriter = mySocket.getOutputStream();

						traces += LineFeed + "Socket opened on port " + serverPort;
						updateUI(traces);

						// Set last, once both streams exist, because the reading thread starts
						// reading as soon as it sees this.
						isPortOpened = true;
					}
				} catch (IOException ex) {
					traces += LineFeed + "Problem when opening socket on TCP port !!";
					updateUI(traces);

					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						MCULoggerPlugin.logException(pluginID, e, "Open socket thread : sleep interrupted");
					}
				}
			}
		}

		/**
		 * Terminate the thread
		 */
		public void terminate() {
			running = false;
		}
	}
}
