/*
 * Builds a view with a control row (server URL and port fields, Start, Stop and clear buttons)
 * above a multi-line console, and passes user actions to a TCPCommunication bound to that console
 * widget. Start checks the input, creates a new TCPCommunication, then calls init and
 * startReading. Stop and closing the view call stopCommunication. Each Return key press sends the
 * typed command, and each text edit is reported so the communication object can track where the
 * user's command begins.
 */
package com.st.stm32cube.ide.mcu.tcp.console.ui;

import com.st.stm32cube.ide.mcu.tcp.console.comm.TCPCommunication;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class TCPConsoleView extends ViewPart {

	private Composite globalComposite;
	private Composite controlComposite;
	private Composite displayComposite;

	private Label serverURLLabel;
	private Label serverPortLabel;

	private Text serverURLField;
	private Text serverPortField;

	private String serverURL;
	private int serverPort;

	private Button startButton;
	private Button stopButton;
	private Button clearButton;

	private TextViewer console;
	private StyledText textConsole;

	/**
	 * Null until the first valid Start, so every listener checks it first; each Start replaces it,
	 * and Stop does not reset it.
	 */
	private TCPCommunication tcpComm;

	public TCPConsoleView() {

	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		GridData controlCompositeGridData;
		GridLayout controlCompositeLayout;

		GridData consoleLayoutData;
		GridData displayCompositeGridData;
		GridLayout displayCompositeLayout;

		// create the global layout
		GridLayout globalCompositeLayout = new GridLayout();
		globalCompositeLayout.numColumns = 1;
		globalCompositeLayout.horizontalSpacing = 4;
		globalCompositeLayout.verticalSpacing = 4;

		globalComposite = new Composite(parent, SWT.BORDER);
		globalComposite.setLayout(globalCompositeLayout);

		// create the control layout
		controlCompositeLayout = new GridLayout();
		// Seven columns put the two label/field pairs and the three buttons on one row.
		controlCompositeLayout.numColumns = 7;
		controlCompositeLayout.marginWidth = 10;

		controlCompositeGridData = new GridData();
		controlCompositeGridData.grabExcessHorizontalSpace = true;
		controlCompositeGridData.grabExcessVerticalSpace = false;

		controlComposite = new Composite(globalComposite, SWT.BORDER);
		controlComposite.setLayout(controlCompositeLayout);
		controlComposite.setLayoutData(controlCompositeGridData);

		serverURLLabel = new Label(controlComposite, SWT.NONE);
		serverURLLabel.setText("Server URL : ");
		serverURLField = new Text(controlComposite, SWT.BORDER);
		serverURLField.setTextLimit(15);

		serverPortLabel = new Label(controlComposite, SWT.NONE);
		serverPortLabel.setText("Server port : ");
		serverPortField = new Text(controlComposite, SWT.BORDER);
		// Five characters are enough for the highest port, 65535.
		serverPortField.setTextLimit(5);

		startButton = new Button(controlComposite, SWT.PUSH);
		startButton.setText("Start");

		stopButton = new Button(controlComposite, SWT.PUSH);
		// Disabled until Start has launched a connection.
		stopButton.setEnabled(false);
		stopButton.setText("Stop");

		clearButton = new Button(controlComposite, SWT.PUSH);
		clearButton.setText("clear");

		// create Display composite
		displayCompositeLayout = new GridLayout();
		displayCompositeLayout.numColumns = 1;
		displayCompositeLayout.marginWidth = 10;
		displayCompositeGridData = new GridData(GridData.FILL_BOTH);

		displayComposite = new Composite(globalComposite, SWT.BORDER);
		displayComposite.setLayout(displayCompositeLayout);
		displayComposite.setLayoutData(displayCompositeGridData);

		// create the console
		consoleLayoutData = new GridData(GridData.FILL_BOTH);
		console = new TextViewer(displayComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		console.setDocument(new Document());

		// This StyledText, not the viewer, is the widget that TCPCommunication reads and rewrites
		// and that the key and modify listeners watch.
		textConsole = console.getTextWidget();
		textConsole.setLayoutData(consoleLayoutData);

		/************************************ Listeners ************************************/

		// Handler for Start Button
		startButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				serverURL = serverURLField.getText();
				try {
					// Empty or non-numeric text throws here and is mapped to 0, which the range
					// check below rejects; for example "abc" becomes 0, while "70000" parses but
					// fails the upper bound.
					serverPort = Integer.parseInt(serverPortField.getText());
				} catch (NumberFormatException ex) {
					serverPort = 0;
				}

				// Invalid input changes nothing and shows no message; the buttons keep their
				// state.
				if ((serverURL != null) && (!serverURL.isEmpty()) && (serverPort > 0) && (serverPort <= 65535)) {
					tcpComm = new TCPCommunication(serverURL, serverPort, textConsole);
					if (tcpComm != null) {
						startButton.setEnabled(false);
						stopButton.setEnabled(true);

						// Both calls return at once: the reading thread sleeps in a loop until the
						// init thread marks the port as open.
						tcpComm.init();
						tcpComm.startReading();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// Handler for Stop Button
		stopButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				if (tcpComm != null) {
					// This only asks the threads to stop and closes the socket if one was opened;
					// the buttons then flip back so a new Start is possible.
					tcpComm.stopCommunication();
					stopButton.setEnabled(false);
					startButton.setEnabled(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// Handler for clear button
		clearButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				if (tcpComm != null) {
					tcpComm.clearConsole();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// Handler for return key : send the typed command
		textConsole.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {
				if (tcpComm != null) {
					// Either CR or LF triggers a send; launchCommand takes the text from the
					// stored cursor up to the last character as the command.
					if ((event.character == '\r') || (event.character == '\n')) {
						tcpComm.launchCommand();
					}
				}
			}
		});

		// Handler for text changes : the typed command starts after the changed text
		textConsole.addExtendedModifyListener(new ExtendedModifyListener() {

			@Override
			public void modifyText(ExtendedModifyEvent event) {
				if (tcpComm != null) {
					// Edits before the command start shift it. For example, with the cursor at 10,
					// deleting "ab" at 3 gives start 3, length 0, and 3+2 <= 10, so the cursor
					// becomes 8. updateUI's setText also fires this event, but it sets the cursor
					// itself afterwards.
					tcpComm.moveCursor(event.start, event.length, event.replacedText);
				}
			}
		});
	}

	/**
	 * Stop the communication when the view is closed
	 */
	@Override
	public void dispose() {
		// Stops the reading and connecting threads and closes the socket so they do not outlive
		// the view.
		if (tcpComm != null) {
			tcpComm.stopCommunication();
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
	}

}
