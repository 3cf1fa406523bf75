/*
 * Checks that createDatagram addresses packets to the broadcast.address system property and port
 * 4100, that datagramToString returns multi-line, multibyte text unchanged, and that text over the
 * UTF length limit is refused.
 */
import static org.junit.Assert.assertEquals;

import java.io.UTFDataFormatException;
import java.net.DatagramPacket;

import org.junit.Test;

public class DatagramHelperTest {

	@Test
	public void datagramGoesToBroadcastSettingAndCarriesTextBack() throws Exception {
		String text = "first line\nsecond line: äöü ß € 日本";
		DatagramPacket packet = DatagramHelper.createDatagram(text);
		// The expected address is read from the system property, so the test relies on that
		// property being set.
		assertEquals(System.getProperty("broadcast.address"), packet.getAddress().getHostAddress());
		assertEquals(4100, packet.getPort());
		assertEquals(text, DatagramHelper.datagramToString(packet));
	}

	@Test(expected = UTFDataFormatException.class)
	public void textOverUtfLimitIsRefused() throws Exception {
		// 21846 three-byte characters are 65538 bytes in UTF form, though far fewer characters
		DatagramHelper.createDatagram("€".repeat(21846));
	}
}
