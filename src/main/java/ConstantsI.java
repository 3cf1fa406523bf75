public interface ConstantsI {
	// program
	static final String PROGRAM_NAME			= "Basic Broadcaster";
	static final String PROGRAM_VERSION			= "0.1.2.2";
	static final String PROGRAM_AUTHORS			= "Alex Example, Sam Sample";

	// udp
	static final int	LISTEN_PORT				= 4100;
	/**
	 * 64512 bytes, under the 65507-byte UDP payload limit.
	 */
	static final int	MAX_PACKET_LENGTH		= 63 * 1024;
}
