public interface ConstantsI {
	// program
	static final String PROGRAM_NAME			= "Basic Broadcaster";
	static final String PROGRAM_VERSION			= "0.1.2.2";
	static final String PROGRAM_AUTHORS			= "Alex Example, Sam Sample";

	// udp
	static final int	LISTEN_PORT				= 4100;
	/**
	 * Target of every sent datagram; the system property broadcast.address points it elsewhere,
	 * such as 127.0.0.1 for runs that must stay on this machine.
	 */
	static final String	BROADCAST_ADDRESS		= System.getProperty("broadcast.address", "255.255.255.255");
	/**
	 * 64512 bytes, under the 65507-byte UDP payload limit.
	 */
	static final int	MAX_PACKET_LENGTH		= 63 * 1024;
}
