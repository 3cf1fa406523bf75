/*
 * Runs a small desktop chat over UDP broadcast: text typed in the input area is encoded by
 * DatagramHelper and sent to BROADCAST_ADDRESS on LISTEN_PORT, while a SwingWorker blocks on a
 * second socket bound to that port and appends each datagram from another host to the output area.
 * The constructor builds and shows the window, then opens both sockets and records the local
 * interface addresses, and only then starts the listener, which relies on that address list to
 * drop the machine's own broadcasts. The clipboard flag and clipboard reference are written by a
 * checkbox listener and read by the listener thread.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class BroadcasterGUI extends JFrame implements ConstantsI {

	private JTextArea	txtInput;
	private JTextArea	txtOutput;
	private JCheckBox	chkOuputHScrollBar;
	private JCheckBox	chkInputHScrollBar;

	/**
	 * Bound to any free port and used only for sending.
	 */
	private DatagramSocket		sckSender;
	/**
	 * Bound to LISTEN_PORT, the port every sent datagram targets, so it also receives this
	 * machine's own broadcasts, which isLocalIP filters out.
	 */
	private DatagramSocket		sckReceiver;
	/**
	 * Text addresses of the local interfaces, filled once in the constructor before the listener
	 * starts and only read afterwards.
	 */
	private ArrayList<String>	ips				= new ArrayList<String>();

	private JCheckBox	chkOutputToClipboard;
	/**
	 * Set by the clipboard checkbox; while true the listener copies each decoded message to
	 * systemClipboard.
	 */
	private boolean		copyToClipboard;
	/**
	 * Stays null until the clipboard checkbox is first selected; the listener uses it only while
	 * copyToClipboard is true.
	 */
	Clipboard			systemClipboard;

	// ===========================================
	//        #### CONSTRUCTION PHASE ####
	// ===========================================

	public BroadcasterGUI() {
		super(PROGRAM_NAME);
		super.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		super.setResizable(false);
		// The window is built and shown before the sockets are opened, so a socket failure shows
		// its dialog over the visible frame.
		this.constructGUI();
		super.setLocationRelativeTo(null);
		super.setVisible(true);
		this.txtInput.requestFocus();

		// constructs udp sockets
		try {
			this.sckSender = new DatagramSocket();
			// If LISTEN_PORT is already bound, for example by a second running instance, this
			// throws and the catch below ends the program.
			this.sckReceiver = new DatagramSocket(LISTEN_PORT);
			
			// Collects the addresses of all this machine's interfaces in the same text form
			// getSourceIP produces, so isLocalIP can compare plain strings.
			for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for(InetAddress address : Collections.list(nif.getInetAddresses())) {
					this.ips.add(address.getHostAddress());
				}
			}
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(this, "Could not initialize sockets.", "Startup failed", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

		// wait for incoming udp messges
		new ListenThread().execute();
	}

	/**
	 * Lays out, top to bottom, the output area with its wrap, clipboard and clear controls, the
	 * input area with its wrap toggle, the send button and a footer label. Rigid areas on the four
	 * BorderLayout edges give a 10-pixel margin, and the closing pack sizes the fixed-size frame
	 * from the 400-wide scroll panes.
	 */
	private void constructGUI() {
		// main panel
		super.setLayout(new BorderLayout());
		super.add(BorderLayout.WEST, Box.createRigidArea(new Dimension(10,10))); 
		super.add(BorderLayout.EAST, Box.createRigidArea(new Dimension(10,10)));
		super.add(BorderLayout.NORTH, Box.createRigidArea(new Dimension(10,10)));
		super.add(BorderLayout.SOUTH, Box.createRigidArea(new Dimension(10,10)));

		// content panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		super.add(BorderLayout.CENTER, mainPanel);

		// outputPanel
		JPanel outputPanel = new JPanel();
		outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.Y_AXIS));
		outputPanel.setBorder(BorderFactory.createTitledBorder("output"));
		mainPanel.add(outputPanel);

		// output textArea
		this.txtOutput = new JTextArea();
		this.txtOutput.setEditable(false);
		this.txtOutput.setLineWrap(true);
		JScrollPane outputScrollPane = new JScrollPane(this.txtOutput);
		outputScrollPane.setPreferredSize(new java.awt.Dimension(400, 160));
		outputScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		outputPanel.add(outputScrollPane);

		// output controlBox
		JPanel outputControlPanel = new JPanel();
		outputControlPanel.setLayout(new BorderLayout());
		outputPanel.add(outputControlPanel);

		// output checkbox panel
		JPanel outputCheckBoxPanel = new JPanel();
		outputCheckBoxPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		outputControlPanel.add(BorderLayout.WEST, outputCheckBoxPanel);

		// output horizontal scrollbar checkbox
		this.chkOuputHScrollBar = new JCheckBox("horizontal scrollbar");
		this.chkOuputHScrollBar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// With wrapping off, long lines widen the text, so the scroll pane's default
				// as-needed horizontal bar appears; unchecking restores wrapping.
				if (chkOuputHScrollBar.isSelected())
					txtOutput.setLineWrap(false);
				else
					txtOutput.setLineWrap(true);
			}
		});
		outputCheckBoxPanel.add(this.chkOuputHScrollBar);

		// incoming to clipboard checkbox
		this.chkOutputToClipboard = new JCheckBox("incoming to clipboard");
		this.chkOutputToClipboard.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (chkOutputToClipboard.isSelected()) {
					copyToClipboard = true;
					// The clipboard is fetched here, not at startup, so it is only obtained once
					// copying is first enabled.
					systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				}
				else
					copyToClipboard = false;
			}
		});
		outputCheckBoxPanel.add(this.chkOutputToClipboard);

		// output button panel
		JPanel outputButtonPanel = new JPanel();
		outputButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		outputControlPanel.add(BorderLayout.EAST, outputButtonPanel);

		// output clear button
		JButton clearButton = new JButton("X");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {					
				txtOutput.setText(null);
			}
		});
		outputButtonPanel.add(clearButton);

		// vertical space
		mainPanel.add(Box.createVerticalStrut(10));

		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
		inputPanel.setBorder(BorderFactory.createTitledBorder("input"));
		mainPanel.add(inputPanel);

		this.txtInput = new JTextArea();
		this.txtInput.setLineWrap(true);
		JScrollPane inputScrollPane = new JScrollPane(this.txtInput);
		inputScrollPane.setPreferredSize(new java.awt.Dimension(400, 80));
		inputScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		inputPanel.add(inputScrollPane);

		JPanel inputControlPanel = new JPanel();
		inputControlPanel.setLayout(new BorderLayout());
		inputPanel.add(inputControlPanel);

		// input checkbox panel
		JPanel inputCheckBoxPanel = new JPanel();
		inputCheckBoxPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		inputControlPanel.add(BorderLayout.WEST, inputCheckBoxPanel);

		this.chkInputHScrollBar = new JCheckBox("horizontal scrollbar");
		this.chkInputHScrollBar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (chkInputHScrollBar.isSelected())
					txtInput.setLineWrap(false);
				else
					txtInput.setLineWrap(true);
			}
		});		
		inputCheckBoxPanel.add(this.chkInputHScrollBar);

		// vertical space
		mainPanel.add(Box.createVerticalStrut(10));

		JPanel sendPanel = new JPanel();
		sendPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		mainPanel.add(sendPanel);

		JButton btnSend = new JButton("send!");
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {					
				try { 
					// createDatagram throws for text whose encoded form exceeds the 65535-byte
					// writeUTF limit; that and any socket error both end in the dialog below.
					sckSender.send(DatagramHelper.createDatagram(txtInput.getText()));
					// The input is cleared only after the send succeeded, so failed text stays
					// in the input after the error dialog.
					txtInput.setText(null);
				} 
				catch(Exception e) { 
					JOptionPane.showMessageDialog(null,  "Could not send the message.", "Sending text failed", JOptionPane.ERROR_MESSAGE);
				} 
			}
		});
		sendPanel.add(btnSend);
		// set default button for enter key
		super.getRootPane().setDefaultButton(btnSend);

		// vertical space
		mainPanel.add(Box.createVerticalStrut(20));

		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mainPanel.add(footerPanel);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BorderLayout());
		footerPanel.add(labelPanel);

		// version label
		JLabel versionLabel = new JLabel(PROGRAM_NAME + " v" + PROGRAM_VERSION + " by ");
		labelPanel.add(BorderLayout.NORTH, versionLabel);

		// authors label
		JLabel authorsLabel = new JLabel(PROGRAM_AUTHORS);
		labelPanel.add(BorderLayout.SOUTH, authorsLabel);

		super.pack();
	}

	public static void main(String[] args) {
		// sets look and feel to system style
		try {
			// If the system look and feel cannot be set, the trace is printed and the default look
			// and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new BroadcasterGUI();
	}

	/**
	 * Shows a modal error dialog and, once it is dismissed, ends the process with exit status -1.
	 */
	public void panick(String caption, String message) {
		JOptionPane.showMessageDialog(null,  message, caption, JOptionPane.ERROR_MESSAGE);
		System.exit(-1);
	}

	// ===========================================
	//        #### LISTEN THREAD ####
	// ===========================================

	public class ListenThread extends SwingWorker<Object, Object> {

		/**
		 * Loops on the blocking receive, so it returns only after an exception, which ends the
		 * program through panick. One buffer and packet are reused for every datagram; each pass
		 * resolves the sender address, skips local ones, then appends a header line and the
		 * decoded text.
		 */
		protected Object doInBackground() {
			try {
				// A datagram longer than this buffer is cut to fit by receive, and the cut text
				// then fails to decode.
				byte[] buf = new byte[MAX_PACKET_LENGTH]; // 63 kB
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				while (true) {
					sckReceiver.receive(packet);

					// resolve source ip
					String ip = this.getSourceIP(packet);

					// ignore local messages
					if(isLocalIP(ip)) {
						// Own broadcasts arrive here because the receiver listens on the same port
						// the sender targets.
						continue;
					}
					
					// get time+date
					Calendar cal = new GregorianCalendar();
					String date = cal.getTime().toGMTString();

					// Header line: the time in GMT in parentheses, the sender address, a colon and
					// a newline; the message text follows on the next line.
					txtOutput.append(new StringBuilder("(").append(date).append(") ").append(ip).append(":").append("\n").toString());
					try {
						// Decoding reads the whole backing buffer, but readUTF stops at its length
						// prefix, so leftover bytes from an earlier, longer datagram are ignored.
						String inputText = DatagramHelper.datagramToString(packet);
						txtOutput.append(inputText);
						if(copyToClipboard) {
							// copy to clipboard
							StringSelection contents = new StringSelection(inputText);
							systemClipboard.setContents(contents, null);
						}
					}
					catch(Exception e) {
						// Any decoding failure, such as a datagram not made by createDatagram,
						// keeps the header and shows this marker instead of the text; nothing is
						// copied to the clipboard then.
						txtOutput.append("-- sry, received garbage... --");
					}
					txtOutput.append("\n\n");

					// auto scroll, on the event thread so that a clear cannot shorten the text
					// between reading its length and moving the caret
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							txtOutput.setCaretPosition(txtOutput.getDocument().getLength());
						}
					});
				}
			} catch (Exception e) {
				panick("Error in receivin thread", "Application crashed due to a socket failure.");
				return null;
			}
		}

		private String getSourceIP(DatagramPacket packet) {
			String s = packet.getSocketAddress().toString();
			s = s.substring(1);
			int pos = s.indexOf(":");
			s = s.substring(0,pos);
			return s;
		}
		
		/**
		 * Exact string match against each recorded local address; no match means the datagram came
		 * from another host.
		 */
		private boolean isLocalIP(String ip) {
			for(int i=0; i<BroadcasterGUI.this.ips.size(); i++) {
				if(BroadcasterGUI.this.ips.get(i).equals(ip)) return true;
			}
			return false;
		}
	}
}
