/*
 * The texts are compile-time constants and the images are static fields, so screens can use both
 * without a reference to the object. platformId and appVersion are instance fields, so they are
 * reachable only through the built instance. The constructor reads the host settings, the version
 * and the platform, then loads each image in turn. Until it has run, serverHost, gatewayHost and
 * every image are null. Building a second instance reads everything again and overwrites the
 * static fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's one text table: every text the screens show, the images they draw, and the
 * settings that the JAD carries (Server-Host, Gateway-Host). MainMIDlet builds it first, with
 * new Strings(this), so the settings are read before any screen or request uses them.
 */
public final class Strings {

	// settings from the JAD / manifest
	public static String serverHost;
	/**
	 * Unlike appVersion and platformId, neither host gets a fallback, so a missing attribute
	 * leaves null. String concatenation, as in MailSettings.resetDefaults, then writes the text
	 * "null" into the URL.
	 */
	public static String gatewayHost;

	/** Sent as the platform header of every request. */
	public String platformId;
	/** Sent with the login request. */
	public String appVersion;

	// images, loaded from ConnectionState.resourcePath
	public static Image checkedIcon, uncheckedIcon, read, unread, readIcon, ACCOUNT_ICON,
			markIcon, upArrowIcon, downArrowIcon;

	// main menu, login form, about, exit
	public static final String appTitle = "Mail";
	/**
	 * Like every static final String literal here, this is a compile-time constant that the
	 * compiler copies into each class that uses it. A using class keeps the text it was compiled
	 * with until it is recompiled.
	 */
	public static final String productName = "Mobile Mail";
	/**
	 * The constructor copies this into appVersion when the MIDlet-Version attribute is missing.
	 */
	public static final String version = "1.0";
	public static final String connectItem = "Connect";
	public static final String accountItem = "Account";
	public static final String aboutItem = "About";
	public static final String aboutText = "Reads and sends the mail of your accounts through the mail gateway.";
	public static final String aboutFooter = "Files can be attached from the phone's memory or the camera.";
	public static final String timestampLabel = "Installed";
	public static final String loginTitle = "Login";
	public static final String loginHint = "Your gateway user name and password";
	public static final String userLabel = "User name";
	public static final String passwordLabel = "Password";
	public static final String saveText = "Save";
	public static final String cancelText = "Cancel";
	public static final String backText = "Back";
	public static final String detailsText = "Open";
	public static final String exitText = "Exit";
	public static final String exitQuestion = "Close the program";
	public static final String confirmText = "Yes";
	public static final String closeText = "No";
	public static final String saveErrorText = "The settings could not be saved.";
	public static final String okText = "OK";
	public static final String returnText = "Back";

	// login and the account list
	public static final String ACCOUNTS_TITLE = "Mail accounts";
	public static final String OPEN_LABEL = "Open";
	public static final String EDIT_LABEL = "Edit";
	public static final String ADD_LABEL = "Add";
	public static final String LOGOUT_TITLE = "Log out";
	public static final String LOGOUT_TEXT = "Log out and return to the menu";
	public static final String NOTICE_TITLE = "Notice";
	public static final String NO_ERROR_TEXT = "The connection was closed.";
	public static final String ERROR_TITLE = "Error: ";
	public static final String FAILED_TITLE = "Failed: ";
	public static final String PENDING_TITLE = "Notice";
	public static final String PROGRESS_TITLE = "Connecting";
	public static final String CONNECTING_LABEL = "Connecting...";
	public static final String CONNECT_DETAIL = "Logging in to the mail gateway";
	public static final String LOGGING_IN_TEXT = "Logging in...";
	public static final String SECURE_NOTE = "The login is remembered.";
	/**
	 * This prefix ends in a colon and a space. SERVER_ERROR_PREFIX ends in a bare colon, so text
	 * appended to it sits right against the colon.
	 */
	public static final String LOGIN_ERROR_PREFIX = "Login failed: ";
	public static final String SERVER_BUSY_TEXT = "Login refused: wrong user name or password.";
	public static final String SERVER_ERROR_PREFIX = "Session expired:";
	public static final String ACCOUNT_LIMIT_TEXT = "This user has logged in elsewhere.";
	public static final String BAD_RESPONSE_PREFIX = "Bad reply: ";
	public static final String BAD_RESPONSE_TEXT = "the gateway sent nothing usable.";
	/**
	 * This holds the same text as the platformId fallback in the constructor, but the constructor
	 * uses its own literal. Changing this constant leaves that fallback as it is.
	 */
	public static final String PARAM_COMMAND = "MIDP-2.0";
	public static final String PARAM_SCREEN = "screen";
	public static final String LABEL_SESSION = "Session";
	public static final String LABEL_ERROR = "Last error";
	public static final String LABEL_SERVER = "Server";
	public static final String LABEL_AUTH = "Authentication";
	public static final String LABEL_COOKIE = "Cookie";
	public static final String LABEL_EMAIL = "Attachment server";
	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";

	// mail account form, address book entries
	public static final String connectionSettingsTitle = "Mail account";
	public static final String accountSectionTitle = "Account";
	public static final String serverSectionTitle = "Servers";
	public static final String emailLabel = "E-mail";
	public static final String popServerLabel = "POP3 server";
	public static final String popPortLabel = "POP3 port";
	public static final String smtpServerLabel = "SMTP server";
	public static final String smtpPortLabel = "SMTP port";
	public static final String secondaryFieldLabel = "Name";
	public static final String saveCommandLabel = "Save";
	public static final String backCommandLabel = "Back";
	public static final String alertTitle = "Alert";
	public static final String invalidEmailMessage = "Enter a valid e-mail address.";
	public static final String emptyPasswordMessage = "Enter the password.";

	// address book
	public static final String addressBookTitle = "Address book";
	public static final String addressBookLabel = "Address book";
	public static final String newAddressTitle = "New address";
	public static final String newLabel = "New";
	public static final String editLabel = "Edit";
	public static final String deleteLabel = "Delete";
	public static final String exitLabel = "Back";
	public static final String addToLabel = "Add to To";
	public static final String addCcLabel = "Add to Cc";
	/**
	 * The number 13 appears only in this text, so editing it changes no limit.
	 */
	public static final String tooManyMessage = "No more than 13 addresses can be marked.";
	public static final String alreadyAddedMessage = "This address is marked already.";
	public static final String addedMessage = "The address was added.";
	public static final String infoTitle = "Info";

	// message list
	public static final String messageList = "Inbox";
	public static final String back = "Back";
	public static final String open = "Open";
	public static final String info = "Info";
	public static final String compose = "Write to sender";
	public static final String deleteMailLabel = "Delete mail";
	public static final String newMessage = "Check new mail";
	public static final String from = "From";
	public static final String date = "Date";
	public static final String cc = "Cc";
	public static final String flags = "Flags";
	public static final String of = "pages";
	public static final String page = "mails";
	public static final String noMessage = "No mail is selected.";
	public static final String noMessagesText = "No new mail.";
	public static final String fetchedPrefix = "New mails: ";
	public static final String addedTitle = "Address book";
	public static final String addedText = "The sender was saved.";
	public static final String error = "Error";
	public static final String serverError = "Gateway error: ";
	public static final String errorDetail = "empty reply.";
	public static final String badResponse = "bad reply.";
	public static final String statusOk = "Session expired:";
	public static final String finishMessage = "This user has logged in elsewhere.";

	// reading a mail, attachments
	public static final String markReadLabel = "Mark read";
	public static final String attachmentsLabel = "Attachments";
	public static final String replyLabel = "Reply";
	public static final String saveSenderLabel = "Save sender";
	public static final String nextPageLabel = "Next page";
	public static final String lastPageLabel = "Last page";
	public static final String prevPageLabel = "Previous page";
	public static final String firstPageLabel = "First page";
	public static final String backLabel = "Back";
	public static final String largeFontLabel = "Bigger font";
	public static final String smallFontLabel = "Smaller font";
	public static final String attachmentLabel = "Attachments";
	public static final String noAttachmentText = "This mail has no attachments.";
	public static final String addressSavedTitle = "Address book";
	public static final String addressSavedText = "The sender was saved.";
	public static final String errorTitle = "Error";
	public static final String pageUnit = "pages";
	public static final String pagesLabel = "pages";
	public static final String sizeLabel = "size";
	/**
	 * The leading space lets it follow a number directly: 120 + sizeUnit gives "120 chars".
	 */
	public static final String sizeUnit = " chars";
	public static final String emptyListText = "The list is empty.";
	/**
	 * Many constants repeat the same text. For example, protocolErrorText, responseErrorPrefix,
	 * protocolErrorPrefix and errorPrefix are all "Gateway error: ". Each is a separate constant,
	 * so rewording one leaves the others unchanged.
	 */
	public static final String protocolErrorText = "Gateway error: ";
	public static final String responseErrorPrefix = "Gateway error: ";
	public static final String emptyResponseText = "empty reply.";
	public static final String badResponseText = "bad reply.";
	public static final String invalidResponseText = "bad reply.";
	public static final String serverErrorText = "Session expired:";
	public static final String sessionExpiredText = "Session expired:";
	public static final String sessionClosedText = "This user has logged in elsewhere.";
	public static final String alreadyLoggedInText = "This user has logged in elsewhere.";
	public static final String protocolErrorPrefix = "Gateway error: ";
	public static final String emptyResponseMessage = "empty reply.";
	public static final String malformedResponseMessage = "bad reply.";

	// compose, sending, files, camera
	public static final String composeTitle = "New mail";
	public static final String toLabel = "To";
	public static final String ccLabel = "Cc";
	public static final String subjectLabel = "Subject";
	public static final String bodyLabel = "Text";
	public static final String defaultText = "";
	public static final String sendLabel = "Send";
	public static final String attachFileLabel = "Attach file and send";
	public static final String photoLabel = "Photo";
	public static final String invalidInput = "Check the To and Cc addresses.";
	public static final String sentTitle = "Sent";
	public static final String sentText = "The mail was sent.";
	public static final String noticeText = "This user has logged in elsewhere.";
	public static final String welcomeText = "Session expired:";
	public static final String infoMessage = "The mail was sent.";
	public static final String doneMessage = "This user has logged in elsewhere.";
	public static final String statusPrefix = "Session expired:";
	public static final String errorPrefix = "Gateway error: ";
	public static final String emptyResponse = "empty reply.";
	public static final String malformedResponse = "bad reply.";
	/**
	 * OpenFileSystemTask uses errorLabel as the alert title and failedMessage as the alert text
	 * when opening or processing the file browser fails.
	 */
	public static final String errorLabel = "Error: ";
	public static final String failedMessage = "The files could not be opened.";
	public static final String ACCESS_DENIED_TEXT = "Access to the file was denied.";
	public static final String SIZE_LIMIT_INVALID_TEXT = "Uploads are not allowed.";
	public static final String FILE_TOO_LARGE_TEXT = "The file is larger than the gateway accepts.";
	public static final String SPACE_LIMIT_INVALID_TEXT = "Downloads are not allowed.";
	public static final String TOO_SMALL_TEXT = "Not enough free space for the file.";
	public static final String TOO_LARGE_TEXT = "The file is larger than the gateway sends.";
	public static final String cameraErrorText = "The camera could not be started.";
	public static final String cancelLabel = "Cancel";
	public static final String loadingText = "Loading";
	public static final String pleaseWait = "Please wait";
	public static final String outOfMemory = "Not enough memory.";

	// picture viewer
	public static final String settingsLabel = "Zoom";
	public static final String readLabel = "Browse";
	public static final String okLabel = "OK";
	public static final String promptText = "Zoom factor, e.g. 1.5";
	public static final String progressTitle = "Picture";
	public static final String progressLabel = "Loading the picture";
	public static final String sendFailed = "The request could not be sent.";
	public static final String upLabel = "Up";
	public static final String downLabel = "Down";
	public static final String leftLabel = "Left";
	public static final String rightLabel = "Right";
	public static final String homeLabel = "Home";
	public static final String waitTitle = "Picture";
	public static final String waitText = "Loading...";
	public static final String retryMessage = "Try again.";

	/**
	 * getAppProperty returns null when neither the JAD nor the manifest defines the key. The host
	 * fields keep that null, while the version and the platform are replaced below.
	 */
	public Strings(MIDlet midlet) {
		serverHost = midlet.getAppProperty("Server-Host");
		gatewayHost = midlet.getAppProperty("Gateway-Host");
		appVersion = midlet.getAppProperty("MIDlet-Version");
		if (appVersion == null) {
			appVersion = version;
		}
		// microedition.platform is a standard MIDP system property. The literal fallback below
		// matches PARAM_COMMAND but does not refer to it.
		platformId = System.getProperty("microedition.platform");
		if (platformId == null) {
			platformId = "MIDP-2.0";
		}
		// One try covers all the images, so the first failure ends the loading. If unread.png
		// fails, for example, checkedIcon, uncheckedIcon, read and readIcon keep their images,
		// while unread and every icon after it stay null.
		try {
			checkedIcon = image("checked.png");
			uncheckedIcon = image("unchecked.png");
			read = image("read.png");
			// readIcon refers to the same Image object as read, so the two are always set together
			// or both left null.
			readIcon = read;
			unread = image("unread.png");
			ACCOUNT_ICON = image("account.png");
			markIcon = image("mark.png");
			upArrowIcon = image("up.png");
			downArrowIcon = image("down.png");
		} catch (Exception e) {
			// The error is only printed and construction still completes, so screens must cope
			// with null for any image that was not loaded.
			e.printStackTrace();
		}
	}

	/**
	 * Image.createImage(String) loads a resource from the JAR and throws IOException when it is
	 * missing. No separator is added between the parts: a prefix "/img/" with "up.png" gives
	 * "/img/up.png".
	 */
	private static Image image(String name) throws java.io.IOException {
		return Image.createImage(ConnectionState.resourcePath + name);
	}
}
