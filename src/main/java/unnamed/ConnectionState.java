package unnamed;

/**
 * The login states of AccountListScreen (0 is the start state, before any login) and the folder
 * that holds the program's images.
 */
public final class ConnectionState {
	public static final int FAILED = 1;
	public static final int CANCELLED = 2;
	public static final int CONNECTED = 3;
	public static final int AUTHENTICATING = 4;
	public static final int CONNECTING = 5;

	public static final String resourcePath = "/res/";
	public static final String basePath = resourcePath;
}
