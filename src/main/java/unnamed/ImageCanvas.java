package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Shows an image on a canvas. With zoom on it is drawn through an off-screen buffer and can be
 * scrolled; otherwise it is drawn centred. When opened from a CameraForm only Back and Send exist;
 * otherwise Back, Settings and Read.
 */
public final class ImageCanvas extends Canvas implements ResponseListener,
		CommandListener {

	/** The main Mail application. */
	private ellarel.MainMIDlet midlet;

	private boolean isShowingImage;
	private String sender;
	private String account;
	private String folderName;
	private Command readCommand = null;
	private Command sendCommand = null;

	private Image image;
	private Image buffer;
	private Graphics bufferGraphics;
	private KeyRepeater scroller;
	private int canvasWidth;
	private int canvasHeight;
	private int imageWidth;
	private int imageHeight;
	private int offsetX;
	private int offsetY;
	private int lastPointerX;
	private int lastPointerY;
	private final Command backCommand;
	private Displayable previous = null;

	private Command settingsCommand = null;
	private TextField input;
	private Form form;
	private Command okCommand;
	private Command cancelCommand;

	/**
	 * Allocates a new <code>ImageCanvas</code> object. This will initialize
	 * the commands.
	 */
	public ImageCanvas(ellarel.MainMIDlet midlet,
			final Displayable previous,
			final String folderName, final String sender, final String account) {
		form = null;
		this.progress = null;
		this.folderName = null;

		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();
		this.lastPointerX = 0;
		this.lastPointerY = 0;

		this.scroller = new KeyRepeater(ImageCanvas.this);
		this.isShowingImage = false;
		this.folderName = folderName;
		this.sender = sender;
		this.account = account;
		this.midlet = midlet;
		this.previous = previous;

		backCommand = new Command(Strings.backLabel, Command.EXIT, 1);
		addCommand(backCommand);

		// okCommand and cancelCommand are created only in this branch, so the settings form can be
		// reached only when the previous screen is not a CameraForm.
		if (previous == null || !(previous instanceof CameraForm)) {

			settingsCommand = new Command(Strings.settingsLabel,
					Command.OK, 0);
			readCommand = new Command(Strings.readLabel, Command.OK, 1);
			okCommand = new Command(Strings.okLabel, Command.OK, 3);
			cancelCommand = new Command(Strings.backLabel, Command.OK, 4);

			addCommand(settingsCommand);
			addCommand(readCommand);
		} else {
			sendCommand = new Command(Strings.sendLabel, Command.OK, 2);
			addCommand(sendCommand);
		}

		// create image buffer.
		buffer = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = buffer.getGraphics();
		// The buffer is cleared to black once, and this colour stays set, so every fillRect in
		// paint clears the buffer to black.
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
		scroller = new KeyRepeater(ImageCanvas.this);

		scroller.start();
		setCommandListener(this);
	}

	/**
	 * Invoked when the commands added to this <code>ImageCanvas</code> are
	 * selected.
	 */
	public final void commandAction(final Command c, final Displayable d) {

		// Buffer, image and scroller are dropped here, and paint and the key handlers use them, so
		// the canvas must not be made current again after Back.
		if (c == backCommand) {
			try {
				// release resources
				this.buffer = null;
				this.bufferGraphics = null;
				this.image = null;
				this.scroller.stopRepeating();
				this.scroller = null;

				ellarel.MainMIDlet.collectGarbage();
			} catch (Exception ex) {
			}

			// restore form
			if (previous != null && previous instanceof CameraForm) {
				((CameraForm) previous).show();
			} else {
				Display.getDisplay(this.midlet).setCurrent(previous);
			}
		}

		// sendCommand is non-null only when previous is a CameraForm, so the cast below holds.
		if (c == this.sendCommand) {
			try {
				CameraForm prv = (CameraForm) previous;

				prv.closePlayer();

				// With no snapshot bytes the user is sent back to the compose form and no transfer
				// is queued.
				if (prv.snapshot == null || prv.snapshot.length < 1) {
					ellarel.MainMIDlet.alertScreen
							.showAlert(Strings.errorTitle,
									"Can not send a null", AlertType.INFO,
									prv.midlet, prv.composeForm);
					return;
				}

				// Compose file name
				StringBuffer filename = new StringBuffer();
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTime(new java.util.Date());
				StringBuffer datetime = new StringBuffer();

				// Fields are not zero-padded and MONTH is zero-based, hence the +1. For example,
				// 9:04:07 becomes "9.4.7", and month index 0 becomes "1".
				datetime.append(Integer.toString(cal.get(Calendar.YEAR))
						+ "_");
				datetime.append(Integer.toString(cal.get(Calendar.MONTH) + 1)
						+ "_");
				datetime.append(Integer.toString(cal.get(Calendar.DATE)) + " ");
				datetime.append(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))
						+ ".");
				datetime.append(Integer.toString(cal.get(Calendar.MINUTE))
						+ ".");
				datetime.append(Integer.toString(cal.get(Calendar.SECOND)));

				filename.append(datetime.toString()).append(".")
						.append(prv.imageFormat);

				Contact imgObj = new Contact(filename.toString(),
						(byte) 2);

				// recordId carries the snapshot's byte count here.
				imgObj.recordId = prv.snapshot.length;

				MailMessage msg = new MailMessage(imgObj,
						prv.composeForm.toField.getString(),
						prv.composeForm.ccField.getString(),
						prv.composeForm.subjectField.getString(),
						prv.composeForm.bodyField.getString());

				// The snapshot bytes become the message body that the transfer task sends.
				msg.body = prv.snapshot;

				Contact[] lists = null;

				/* Create file list */

				lists = new Contact[] { msg };

				DataStreamHandler handler = new DataStreamHandler();
				MessageFetcher fetcher = new MessageFetcher(prv.previousScreen);

				if (lists.length != 0) {
					ImportTask task = new ImportTask(prv, fetcher,
							handler, lists, null);
					try {
						TaskRunner queue = prv.state;
						// The monitor is created on first send and reused by later sends from the
						// same form.
						if (prv.handler == null) {
							prv.handler = new ProgressForm(
									ellarel.MainMIDlet.instance,
									prv.previousScreen, prv);
						}
						ProgressController controller = queue.startTask(task,
								prv.handler);
						prv.state.finishTask(controller);
					} catch (Exception ex) {
					}
				}

				// Return so the form and command checks below are not evaluated for this command.
				return;

			} catch (Exception ex) {

			}
		}

		if (c == readCommand) {
			TileBrowser browserScreen = new TileBrowser(midlet, this,
					this.folderName, this.sender, this.account);
			try {
				browserScreen.showOrLoadTile(0, 0);
			} catch (Exception ex) {
				ellarel.MainMIDlet.alertScreen.showAlert(Strings.errorTitle,
						ex.getMessage(), AlertType.INFO, midlet, this);
			}
		}

		if (c == settingsCommand) {

			if (form == null) {
				try {
					input = new TextField("", "2", 256,
							TextField.ANY);
					form = new Form(Strings.settingsLabel);
					form.append(Strings.promptText);
					form.append(input);

					form.addCommand(okCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
				} catch (Exception e) {

				}
			}

			Display.getDisplay(midlet).setCurrent(form);

		}

		// Check for input of zoom factor
		if (d == form) {
			if (c == okCommand) {
				String zoomString = null;

				// Validate string input
				String factor = input.getString();
				boolean decimalFound = false;
				StringBuffer sb = new StringBuffer();
				int factorLength = factor.length();
				int i = 0;

				// Accepts digits, at most one '.', and spaces, which are dropped. Any other
				// character, or a second '.', stops the scan and the input is rejected. " 1 . 5"
				// gives "1.5", "1.2.3" is rejected, and an ideographic full stop counts as '.'.
				while (i < factorLength) {
					char ch = factor.charAt(i);

					// Treat ideographic full stop as a decimal point

					if (ch == '\u3002') {
						ch = '.';
					}
					if ("0123456789. ".indexOf(ch) == -1) {
						break;
					}

					// Allow only one decimal point
					if (ch == '.') {
						if (decimalFound) {
							break;
						}
						decimalFound = true;
					}

					// Exclude spaces
					if (ch != ' ') {
						sb.append(ch);
					}

					i++;
				}
				// True only when the scan was not cut short by a break.
				if (i == factorLength) {
					String string = sb.toString();

					// Pad numbers with leading or
					// trailing zeroes
					if (string.startsWith(".")) {
						string = "0" + string;
					}
					if (string.endsWith(".")) {
						string = string + "0";
					}

					zoomString = string;
				}

				// Empty or all-space input leaves an empty string and leads to the prompt below.
				if (zoomString != null && zoomString.length() > 0) {
					try {
						startProgress(Strings.progressTitle);

						showProgress(Strings.progressLabel);

						Display.getDisplay(this.midlet).setCurrent(this.progress);

						ellarel.MainMIDlet.collectGarbage();

						// Items are positional: folder, sender, account, zoom, then canvas width
						// and height in pixels. The response arrives in onResponse or onError.
						MailCommand command = new MailCommand(
								103,
								ellarel.MainMIDlet.screens.session);
						command.addItem(this.folderName);
						command.addItem(this.sender);
						command.addItem(this.account);
						command.addItem(zoomString);
						command.addItem(Integer.toString(this.canvasWidth));
						command.addItem(Integer.toString(this.canvasHeight));

						ellarel.MainMIDlet.monitor
								.enqueue(ellarel.MainMIDlet.screens.sessionUrl,
										command, this, false, null, -1, -1);

					} catch (Exception nx) {
						// Report the failure
						ellarel.MainMIDlet.alertScreen.showAlert(
								Strings.errorTitle, Strings.sendFailed
										+ "\n", AlertType.ERROR, midlet, d);
					}
				} else {

					// Ask again for a valid value
					ellarel.MainMIDlet.alertScreen.showAlert(Strings.errorTitle,
							Strings.promptText, AlertType.INFO, midlet, this);

				}
			} else {
				// Return to the canvas
				Display.getDisplay(this.midlet).setCurrent(this);
			}
		}
	}

	/**
	 * A null message is replaced with a fixed text. The alert returns to this canvas.
	 */
	public final void onError(final String msg) {

		hideProgress();

		String message = null;
		if (msg == null) {
			message = "Unknow Error !";
		} else {
			message = msg;
		}

		ellarel.MainMIDlet.alertScreen.showAlert(Strings.errorTitle,
				message, AlertType.INFO, this.midlet, this);
	}

	/**
	 * This is called when a key has been pressed. For devices that don't
	 * support repeated events, the <code>KeyRepeater</code> sends fake repeat
	 * events using a timer.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyPressed(final int keyCode) {
		if (!hasRepeatEvents()) {
			scroller.press(keyCode);
		}
		// Scrolls once right away. Further steps come from keyRepeated or from the KeyRepeater.
		scrollByKey(getGameAction(keyCode));
	}

	/**
	 * This is called when a key has been released. Passes the release event to
	 * the fake repeat event sender.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyReleased(final int keyCode) {
		if (!hasRepeatEvents()) {
			scroller.release(keyCode);
		}
	}

	/**
	 * This is called when a key has been repeated.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyRepeated(final int keyCode) {
		if (hasRepeatEvents()) {
			scrollByKey(getGameAction(keyCode));
		}
	}

	/**
	 * 
	 * This scrolls the image based on the direction, then paints the canvas.
	 * 
	 * @param action
	 *            the game action code
	 */
	void scrollByKey(final int action) {
		// Moves one pixel per event and keeps each offset between (canvas size - image size) and
		// 0. An image smaller than the canvas stays at its centred offset, because neither
		// condition holds.
		switch (action) {
		// Note that coordinates increase to the right
		// and downwards.

		// Scroll to left
		case Canvas.RIGHT:
			// RIGHT lowers offsetX, so the view moves right across the image.
			if (offsetX > canvasWidth - imageWidth) {
				offsetX--;
			}
			break;

		// Scroll to right
		case Canvas.LEFT:
			if (offsetX < 0) {
				offsetX++;
			}
			break;

		// Scroll upwards
		case Canvas.DOWN:
			if (offsetY > canvasHeight - imageHeight) {
				offsetY--;
			}
			break;

		// Scroll downwards
		case Canvas.UP:
			if (offsetY < 0) {
				offsetY++;
			}
			break;
		}

		repaint();

	}

	// Paint method for the canvas object
	public final void paint(final Graphics g) {
		// The zoomed image is composed in the buffer first, then copied in one draw.
		if (isShowingImage) {
			bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

			// Draw the image at the appropriate location
			bufferGraphics.drawImage(image, offsetX, offsetY, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		} else {
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			// Draw the image at the appropriate location
			if (image != null) {
				g.drawImage(image, canvasWidth >> 1, canvasHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * This is called when the pointer (for example, a stylus or a finger) is
	 * dragged. Scrolls the image by the number of pixels the pointer has been
	 * dragged. Only works for devices which support pointer events.
	 * 
	 * @param x
	 *            x pointer coordinate
	 * @param y
	 *            y pointer coordinate
	 */
	protected final void pointerDragged(final int x, final int y) {
		if (hasPointerMotionEvents()) {
			// The offset follows the drag delta. The last position is stored before clamping, so
			// the next delta is measured from the real pointer.
			offsetY += y - lastPointerY;
			offsetX += x - lastPointerX;

			lastPointerX = x;
			lastPointerY = y;

			// Clamps to the same range as key scrolling, so an image smaller than the canvas stays
			// at its centred offset.
			if (imageHeight <= canvasHeight) {
				offsetY = (canvasHeight - imageHeight) >> 1;
			} else if (offsetY > 0) {
				offsetY = 0;
			} else if (offsetY < canvasHeight - imageHeight) {
				offsetY = canvasHeight - imageHeight;
			}

			if (imageWidth <= canvasWidth) {
				offsetX = (canvasWidth - imageWidth) >> 1;
			} else if (offsetX > 0) {
				offsetX = 0;
			} else if (offsetX < (canvasWidth - imageWidth)) {
				offsetX = canvasWidth - imageWidth;
			}

			repaint();
		}
	}

	/**
	 * This is called when the pointer (for example, a stylus or a finger) is
	 * pressed. Stores the current x, y pointer coordinates. Only works for
	 * devices which support pointer events.
	 * 
	 * @param x
	 *            x pointer coordinate
	 * @param y
	 *            y pointer coordinate
	 */
	protected final void pointerPressed(final int x, final int y) {
		if (hasPointerEvents()) {
			lastPointerX = x;
			lastPointerY = y;
		}
	}

	/**
	 * The status is split on ARGUMENT_SEPARATOR or FIELD_SEPARATOR characters, and RECORD_SEPARATOR characters
	 * are dropped. The first field is the error id and the text after the last separator is the
	 * status text. The code is checked only when there is exactly one separator; with any other
	 * count the body is taken as an image.
	 */
	public final void onResponse(final String status,
			final java.util.Hashtable table, final byte[] body) {

		hideProgress();

		String statusText = "";
		String errorId = "";
		int state = 0;

		try {

			/* Extract the status code & status text */
			StringBuffer errorMessage = new StringBuffer();

			for (int i = 0; i < status.length(); i++) {
				char statusChar = status.charAt(i);

				if (statusChar == ProtocolCommand.RECORD_SEPARATOR) {
					// This character is skipped
				} else if (statusChar == ProtocolCommand.ARGUMENT_SEPARATOR
						|| statusChar == ProtocolCommand.FIELD_SEPARATOR) {
					if (state == 0) {
						// Get error id
						errorId = errorMessage.toString();
					}

					errorMessage = new StringBuffer();
					state++;
				} else {
					errorMessage = errorMessage.append(status.charAt(i));
				}
			}

			// Get error text: the part after the last separator
			statusText = errorMessage.toString();

			if (state == 1) {

				/* Choose an action based on the error code */

				int errorIdValue = ProtocolCommand.getCommandNo(errorId);
				// ... true if the response carries an image

				boolean handled;

				// 7 and 41 only update the status line. 104 and unknown codes report an error. 105
				// means image data follows in the body.
				switch (errorIdValue) {

				case 7:
					ellarel.MainMIDlet.screens.errorMessage = Strings.statusPrefix
							+ " " + statusText;
					ellarel.MainMIDlet.screens.finishWithAlert();
					handled = false;
					break;

				case 41:

					ellarel.MainMIDlet.screens.errorMessage = Strings.doneMessage;
					ellarel.MainMIDlet.screens.finishWithAlert();
					handled = false;

					break;

				case 104:
					throw new Exception("Error:" + statusText);

				case 105:
					handled = true;
					break;

				default:
					throw new Exception("UnKnow Error :" + statusText);

				}

				// Stop here unless an image follows
				if (!handled) {
					return;
				}
			}

			// An empty body goes to onError with a short code.
			if (body == null || body.length < 1) {
				throw new Exception("Z-Err");
			}

			// Display image

			this.showImage(body, true);

			Display.getDisplay(this.midlet).setCurrent(this);

		} catch (Exception ex) {
			this.onError(ex.getMessage());

		} catch (OutOfMemoryError oo) {
			this.onError(oo.getMessage());
		} catch (Throwable tx) {
			this.onError(tx.getMessage());
		} finally {
			// Also runs after the early return for codes 7 and 41.
			ellarel.MainMIDlet.collectGarbage();
		}
	}

	public final void showImage(final byte[] body, final boolean useZoom) {

		// The old image is released and memory collected before decoding, so two images are not
		// held at once.
		this.image = null;
		
		isShowingImage = useZoom;
		
		ellarel.MainMIDlet.collectGarbage();

		try {
			this.image = Image
					.createImage(body, 0, body.length);
		} catch (Exception ex) {

		}

		if (useZoom) {
			this.imageWidth = image.getWidth();
			this.imageHeight = image.getHeight();
			// Centres the image. For example, a 240-pixel canvas and a 400-pixel image give -80.
			offsetX = (canvasWidth - imageWidth) >> 1;
			offsetY = (canvasHeight - imageHeight) >> 1;
			
		} 

		this.repaint();
		
		this.serviceRepaints();
	}
	
	/** A splash screen showing an operation is happening. */
	private WaitForm progress;

	/**
	 * The form is created once, so title only takes effect on the first call.
	 */
	private void startProgress(final String title) {
		if (progress == null) {
			progress = new WaitForm(null, null, title, false);

		}
	}

	private void showProgress(final String note) {
		progress.setGaugeLabel(note);
		progress.setStatusText(note);
		progress.startTimer();

	}

	/**
	 * Only stops the timer. The caller chooses the next screen.
	 */
	private void hideProgress() {
		if (progress != null) {
			
			progress.stopTimer();
		}

	}

}
