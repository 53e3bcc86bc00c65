package com.st.stm32cube.ide.mcu.tcp.console.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.tcp.console.TCPConsolePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of the TCP Console view, with a loopback server
 */
public class TCPConsoleViewTest {
	/**
	 * The display, owned by the test thread
	 */
	private static Display display;

	/**
	 * The shell holding the view
	 */
	private Shell shell;

	/**
	 * The view
	 */
	private TCPConsoleView view;

	/**
	 * The view's controls, in the order of creation
	 */
	private List<Control> controls = new ArrayList<>();

	/**
	 * The loopback server
	 */
	private ServerSocket server;

	/**
	 * The server's accepted connection
	 */
	private FutureTask<Socket> accepted;

	/**
	 * Construct the plug-in, as the host does, and the display
	 */
	@BeforeAll
	static void createPlugin() {
		// Created once for all tests, outside any framework.
		new TCPConsolePlugin();
		// This makes the test thread the UI thread, so every widget call and readAndDispatch must
		// run on it.
		display = Display.getDefault();
	}

	/**
	 * Open the view in a shell
	 */
	@BeforeEach
	void openView() {
		shell = new Shell(display);
		view = new TCPConsoleView();
		view.createPartControl(shell);
		// openView can run twice in one test, as in closingViewClosesSocket, so the old view's
		// controls are dropped first.
		controls.clear();
		collect(shell);
	}

	/**
	 * Stop the communication, clear the console and close the view and the server
	 */
	@AfterEach
	void closeView() throws Exception {
		// Stop is enabled only while connected; the pause lets the view handle the stop before the
		// console is cleared.
		if (button(1).isEnabled()) {
			click(button(1));
			pump(300);
		}
		// Clear always runs because the console text outlives a view.
		click(button(2));
		shell.dispose();
		// Tests that never listen, such as unknownHostIsReported, leave server null.
		if (server != null) {
			server.close();
		}
	}

	/**
	 * The view shows the server fields, Start, Stop disabled, clear and an empty console
	 */
	@Test
	void opens() {
		assertEquals("Server URL : ", find(Label.class, 0).getText());
		assertEquals("Server port : ", find(Label.class, 1).getText());
		assertEquals("Start", button(0).getText());
		assertTrue(button(0).isEnabled());
		assertEquals("Stop", button(1).getText());
		assertFalse(button(1).isEnabled());
		assertEquals("clear", button(2).getText());
		assertEquals("", console().getText());
	}

	/**
	 * Start shows the server's address, the opened socket and the lines that the server sends
	 */
	@Test
	void startShowsServerLines() throws Exception {
		Socket socket = connect();
		assertFalse(button(0).isEnabled());
		assertTrue(button(1).isEnabled());
		socket.getOutputStream().write("hello\n\nworld\n".getBytes());
		waitForText("world");
		// Empty lines are dropped and each shown line starts with a newline: "hello\n\nworld\n"
		// shows as "\nhello\nworld".
		assertEquals("\nServer Address : 127.0.0.1\nSocket opened on port " + server.getLocalPort() + "\nhello\nworld",
				console().getText());
	}

	/**
	 * A command typed at the end of the console is sent to the server on Return, also once a part of the earlier
	 * text is deleted
	 */
	@Test
	void returnSendsCommand() throws Exception {
		Socket socket = connect();
		waitForText("Socket opened on port " + server.getLocalPort());
		console().replaceTextRange(0, 20, "");
		console().setSelection(console().getCharCount());
		console().insert("help");
		console().setSelection(console().getCharCount());
		Event key = new Event();
		// Return arrives as '\r', while the command goes out ending in "\n".
		key.character = '\r';
		console().notifyListeners(SWT.KeyDown, key);
		socket.setSoTimeout(5000);
		InputStream input = socket.getInputStream();
		assertEquals("help\n", new String(input.readNBytes(5)));
		// Nothing beyond "help\n" was sent, so none of the earlier console text went with the
		// command.
		assertEquals(0, input.available());
	}

	/**
	 * Stop closes the socket and enables Start again
	 */
	@Test
	void stopClosesSocket() throws Exception {
		Socket socket = connect();
		waitForText("Socket opened on port " + server.getLocalPort());
		click(button(1));
		socket.setSoTimeout(5000);
		// End of stream: the view closed its side.
		assertEquals(-1, socket.getInputStream().read());
		assertTrue(button(0).isEnabled());
		assertFalse(button(1).isEnabled());
	}

	/**
	 * When the server closes the connection, the reading thread ends
	 */
	@Test
	void serverCloseEndsReading() throws Exception {
		connect().close();
		// This passes once no live thread has a frame of a class whose name ends in
		// $ReadingRunnable.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays
				.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("$ReadingRunnable"))));
	}

	/**
	 * Closing the view closes the socket, and the closed console is left alone
	 */
	@Test
	void closingViewClosesSocket() throws Exception {
		Socket socket = connect();
		socket.getOutputStream().write("hello\n".getBytes());
		waitForText("hello");
		shell.dispose();
		// Disposing the shell only disposes the widgets; the part's own dispose is called as a
		// host would.
		view.dispose();
		socket.setSoTimeout(5000);
		assertEquals(-1, socket.getInputStream().read());
		// Events posted after the close are dispatched while this test still runs.
		pump(300);

		// the traces are shared: open and connect a view again, so that closeView clears them
		openView();
		connect();
	}

	/**
	 * clear empties the console, and the lines read next do not bring back the old ones
	 */
	@Test
	void clearEmptiesConsole() throws Exception {
		OutputStream output = connect().getOutputStream();
		output.write("hello\n".getBytes());
		waitForText("hello");
		click(button(2));
		assertEquals("", console().getText());
		output.write("again\n".getBytes());
		waitForText("again");
		assertEquals("\nagain", console().getText());
	}

	/**
	 * Start with an empty URL, a port that is not a number or a port above 65535 starts nothing
	 */
	@Test
	void startNeedsUrlAndPort() throws Exception {
		listen(9100);
		start("", String.valueOf(server.getLocalPort()));
		start("127.0.0.1", "abc");
		// One above the largest TCP port.
		start("127.0.0.1", "65536");
		pump(500);
		assertFalse(button(1).isEnabled());
		// The accept never completed, so no attempt reached the server.
		assertFalse(accepted.isDone());
	}

	/**
	 * An unknown host is reported in the console
	 */
	@Test
	void unknownHostIsReported() throws Exception {
		// Names under .invalid never resolve.
		start("nosuch.invalid", "9100");
		waitForText("Server URL is wrong !!");
	}

	/**
	 * With no server listening, the problem is reported and the socket is opened once it listens
	 */
	@Test
	void retriesUntilServerListens() throws Exception {
		listen(9100);
		int port = server.getLocalPort();
		// Closing frees the port, so the first attempts are refused until listen reopens it.
		server.close();
		start("127.0.0.1", String.valueOf(port));
		waitForText("Problem when opening socket on TCP port !!");
		listen(port);
		waitForText("Socket opened on port " + port);
	}

	/**
	 * Listen on loopback, on the first free port from the given one, and accept on another thread
	 */
	private void listen(int firstPort) {
		// A server still open is reused as it is, with a new accept, as when connect runs twice in
		// one test.
		for (int port = firstPort; server == null || server.isClosed(); port++) {
			try {
				server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			} catch (IOException ex) {
				// port in use: try the next one
			}
		}
		// Accept blocks, so it runs on its own thread while the test thread pumps events; isDone
		// can be polled and get returns the socket.
		accepted = new FutureTask<>(server::accept);
		new Thread(accepted).start();
	}

	/**
	 * Start the view on a loopback server, on a port of five digits, and return the server's side of the connection
	 */
	private Socket connect() throws Exception {
		listen(10000);
		start("127.0.0.1", String.valueOf(server.getLocalPort()));
		waitFor(accepted::isDone);
		return accepted.get();
	}

	/**
	 * Type the server URL and port, then press Start
	 */
	private void start(String url, String port) {
		find(Text.class, 0).setText(url);
		find(Text.class, 1).setText(port);
		click(button(0));
	}

	/**
	 * Press a button
	 */
	private static void click(Button button) {
		// The listeners run at once, whether or not the button is enabled, so callers check
		// isEnabled where it matters.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Get the view's button of the given index: Start, Stop, clear
	 */
	private Button button(int index) {
		return find(Button.class, index);
	}

	/**
	 * Get the console
	 */
	private StyledText console() {
		return find(StyledText.class, 0);
	}

	/**
	 * Get the view's control of the given type and index
	 */
	private <T> T find(Class<T> type, int index) {
		// The index counts only controls of that type; get throws when there are fewer.
		return controls.stream().filter(type::isInstance).map(type::cast).skip(index).findFirst().get();
	}

	/**
	 * Collect the controls under a composite
	 */
	private void collect(Composite parent) {
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				// Children are visited before the next sibling, which keeps the order of creation.
				collect((Composite) child);
			}
		}
	}

	/**
	 * Run the event loop until the console holds the text
	 */
	private void waitForText(String text) throws InterruptedException {
		waitFor(() -> console().getText().contains(text));
	}

	/**
	 * Run the event loop for the given time
	 */
	private static void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Run the event loop until the condition holds, 20 seconds at most
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test instead of hanging once 20 seconds have passed.
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			if (!display.readAndDispatch()) {
				// With no UI event pending, sleeping briefly instead of display.sleep lets
				// conditions changed by other threads, such as accepted.isDone, be checked again.
				Thread.sleep(10);
			}
		}
	}
}
