/*
 * Converts between chat text and UDP datagrams: createDatagram writes the string with
 * ObjectOutputStream.writeUTF and addresses the packet to BROADCAST_ADDRESS on LISTEN_PORT, and
 * datagramToString reverses that with ObjectInputStream.readUTF. Both ends must use object
 * streams, because the reader first expects the stream header the writer emits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class DatagramHelper implements ConstantsI {

	// ===========================================
	//        #### SEND->RECEIVE FUNCTIONS ####
	// ===========================================

	public static DatagramPacket createDatagram(String input) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(MAX_PACKET_LENGTH);
		ObjectOutputStream out = new ObjectOutputStream(outStream);

		// writeUTF stores a two-byte length before the encoded bytes, so text longer than 65535
		// encoded bytes throws here.
		out.writeUTF(input);
		// Flushing pushes the buffered block data into outStream; without it toByteArray could
		// return only the stream header.
		out.flush();
		byte[] buf = outStream.toByteArray();
		DatagramPacket packet = new DatagramPacket(buf, buf.length,
				new InetSocketAddress(BROADCAST_ADDRESS, LISTEN_PORT));

		return packet;
	}

	public static String datagramToString(DatagramPacket packet) throws IOException {
		ByteArrayInputStream inStream = new ByteArrayInputStream(packet.getData());
		ObjectInputStream in = new ObjectInputStream(inStream);

		String input = in.readUTF();

		return input;
	}
}
