/*
 * Launches the program once before all tests, finds its frame and the two text areas through the
 * titled panels that hold them, then presses buttons and sends UDP datagrams to the listen port to
 * check what the window shows. Every read or change of a Swing component goes through onEdt, which
 * runs it on the event thread and waits for the result. Polling loops wait up to five seconds for
 * results that arrive asynchronously. All tests share the static fields and the one running
 * program, so output and clipboard text from earlier tests remain, and patterns are matched with
 * find rather than against the whole text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program once through main (it binds UDP 4100) and drives its window as a user
 * would; peers on other hosts are sockets bound to 127.0.0.2.
 */
public class BroadcasterGUITest {

	/**
	 * Set to the frame that is a BroadcasterGUI; if getFrames returned several, the last one is
	 * kept.
	 */
	private static Frame		window;
	private static JTextArea	txtInput;
	private static JTextArea	txtOutput;

	@BeforeClass
	public static void startProgram() throws Exception {
		BroadcasterGUI.main(new String[0]);
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof BroadcasterGUI)
				window = frame;
		}
		// Any JTextArea is accepted, so each field holds the first text area found under the panel
		// with that title.
		txtInput = find(titled("input"), JTextArea.class, t -> true);
		txtOutput = find(titled("output"), JTextArea.class, t -> true);
	}

	// ===========================================
	//        #### FEATURES ####
	// ===========================================

	@Test
	public void startShowsTitleAndFooterAndTakesListenPort() throws Exception {
		assertEquals("Basic Broadcaster", window.getTitle());
		assertNotNull(find(window, JLabel.class, l -> l.getText().equals("Basic Broadcaster v0.1.2.2 by ")));
		assertNotNull(find(window, JLabel.class, l -> l.getText().equals("Alex Example, Sam Sample")));
		try {
			// If the program holds the port, binding it here throws BindException; success means
			// the port was free, so the socket is closed and the test fails.
			new DatagramSocket(4100).close();
			fail("UDP 4100 should be bound by the program");
		}
		catch (BindException expected) {
		}
	}

	@Test
	public void sendClearsInputAndKeepsTextThatCannotBeSent() throws Exception {
		onEdt(() -> {
			txtInput.setText("hello peers");
			return null;
		});
		click(window, "send!");
		// click returns only after doClick has run on the event thread, so this read sees the
		// input as the send handler left it.
		assertEquals("", onEdt(() -> txtInput.getText()));

		// encodes to more than the 65535 bytes one UTF string may take
		String tooLong = new String(new char[21846]).replace('\0', '€');
		onEdt(() -> {
			txtInput.setText(tooLong);
			return null;
		});
		AbstractButton send = find(window, AbstractButton.class, b -> "send!".equals(b.getText()));
		// not waited for: the error dialog holds the event thread until it is closed
		SwingUtilities.invokeLater(() -> send.doClick());
		Dialog error = null;
		// Checks every window every 20 ms, for up to five seconds, for a showing dialog with this
		// title.
		for (long deadline = System.currentTimeMillis() + 5000; error == null && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals("Sending text failed"))
					error = (Dialog) w;
			}
		}
		assertNotNull("no error dialog", error);
		Dialog shown = error;
		// Disposing the dialog releases the event thread, so the onEdt calls that follow can run.
		onEdt(() -> {
			shown.dispose();
			return null;
		});
		assertEquals(tooLong, onEdt(() -> txtInput.getText()));
		assertTrue(window.isDisplayable());
	}

	@Test
	public void receiveShowsForeignMessagesAndDropsOwnAndGarbage() throws Exception {
		sendFrom("127.0.0.2", DatagramHelper.createDatagram("line one\nzweite Zeile äöü").getData());
		waitForOutput(Pattern.compile("\\(\\d{1,2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT\\) 127\\.0\\.0\\.2:\n"
				+ "line one\nzweite Zeile äöü\n\n"));

		// Sent from the local host's own address, this message must be dropped.
		sendFrom(InetAddress.getLocalHost().getHostAddress(), DatagramHelper.createDatagram("own echo").getData());
		// These raw bytes were not built by createDatagram, so they bring the garbage notice, and
		// the valid message after them must still be shown.
		sendFrom("127.0.0.2", "no stream header".getBytes("UTF-8"));
		waitForOutput(Pattern.compile("127\\.0\\.0\\.2:\n-- sry, received garbage... --\n\n"));
		sendFrom("127.0.0.2", DatagramHelper.createDatagram("after garbage").getData());
		waitForOutput(Pattern.compile("127\\.0\\.0\\.2:\nafter garbage\n\n"));
		// Checked only after later messages have appeared, so the own echo was processed and left
		// out.
		assertFalse(onEdt(() -> txtOutput.getText()).contains("own echo"));
	}

	@Test
	public void incomingToClipboardCopiesOnlyWhileTicked() throws Exception {
		// The first click ticks the box and the second unticks it, so the clipboard must keep the
		// earlier text.
		click(window, "incoming to clipboard");
		sendFrom("127.0.0.2", DatagramHelper.createDatagram("to clipboard").getData());
		waitForOutput(Pattern.compile("\nto clipboard\n\n"));
		assertEquals("to clipboard", clipboardText());

		click(window, "incoming to clipboard");
		sendFrom("127.0.0.2", DatagramHelper.createDatagram("not to clipboard").getData());
		waitForOutput(Pattern.compile("\nnot to clipboard\n\n"));
		assertEquals("to clipboard", clipboardText());
	}

	@Test
	public void horizontalScrollbarBoxesToggleLineWrap() throws Exception {
		// Each area starts with line wrap on; two clicks turn it off and back on, which leaves the
		// state as other tests expect it.
		for (String area : new String[] { "output", "input" }) {
			JTextArea text = find(titled(area), JTextArea.class, t -> true);
			click(titled(area), "horizontal scrollbar");
			assertFalse(area, onEdt(() -> text.getLineWrap()));
			click(titled(area), "horizontal scrollbar");
			assertTrue(area, onEdt(() -> text.getLineWrap()));
		}
	}

	@Test
	public void clearButtonEmptiesOutput() throws Exception {
		sendFrom("127.0.0.2", DatagramHelper.createDatagram("to be cleared").getData());
		waitForOutput(Pattern.compile("\nto be cleared\n\n"));
		click(window, "X");
		assertEquals("", onEdt(() -> txtOutput.getText()));
	}

	// ===========================================
	//        #### HELPERS ####
	// ===========================================

	private static void sendFrom(String sourceAddress, byte[] data) throws Exception {
		// Port 0 takes any free port; binding to sourceAddress makes it the source address that
		// the program sees.
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(sourceAddress, 0))) {
			peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", ConstantsI.LISTEN_PORT)));
		}
	}

	private static void waitForOutput(Pattern expected) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		// find searches anywhere in the output, so text left by earlier tests does not stop a
		// match.
		while (!expected.matcher(onEdt(() -> txtOutput.getText())).find()) {
			if (System.currentTimeMillis() > deadline)
				fail("output never matched " + expected + ":\n" + onEdt(() -> txtOutput.getText()));
			Thread.sleep(20);
		}
	}

	private static String clipboardText() throws Exception {
		return onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	private static void click(Container root, String label) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, b -> label.equals(b.getText()));
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** The panel framed with the given title. */
	private static Container titled(String title) {
		return find(window, JPanel.class,
				p -> p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals(title));
	}

	/** The first component of the type below root that matches, or null. */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		// Searches depth first: a component is tested before its children, and its children before
		// the siblings that follow it.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Any exception thrown by the action reaches the caller wrapped in an ExecutionException, and
	 * a wait longer than ten seconds throws a TimeoutException.
	 */
	private static <T> T onEdt(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<T>(action);
		SwingUtilities.invokeLater(task);
		// bounded: an error dialog would block the event thread
		return task.get(10, TimeUnit.SECONDS);
	}
}
