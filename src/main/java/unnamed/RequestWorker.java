/*
 * Runs one background thread, started by the constructor at maximum priority, that sends queued
 * HTTP requests one at a time and passes each reply to a ResponseListener. enqueue appends to
 * seven parallel Vectors under the object lock and notifies. run waits on that lock, copies the
 * head out, does the network work without the lock, and removes the head only when finished. Each
 * request gets up to three attempts, either direct or through a gateway host, and a reply is a UTF
 * string followed by optional raw bytes. The connection and stream fields belong to the worker
 * thread and are released by closeStreams.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestWorker implements Runnable {
	/**
	 * If the platform property contains any marker, slowRead is set; being static, it then stays
	 * true for every instance.
	 */
	private static final String[] platformMarkers = { "R1AA008" };
	private static volatile boolean slowRead = false;
	private static String platform = System
			.getProperty("microedition.platform");

	/**
	 * Only its length is used, to skip the scheme when splitting a URL into host and path for the
	 * gateway.
	 */
	private static final String prefix = "http://";

	// fields
	private Vector urls;
	/**
	 * requests through bodyOffsets run parallel to urls: index i of each Vector belongs to the
	 * same request. They change only under the object lock, so their lengths stay equal.
	 */
	private Vector requests;
	private Vector callbacks;
	private Vector bodies;
	private Vector bodyLengths;
	private Vector bodyOffsets;
	private Vector useCache;
	private boolean connecting = false;
	private HttpConnection connection;
	private DataInputStream responseIn;
	private DataOutputStream requestOut;
	public volatile boolean stopped;
	public boolean busy = false;
	private Thread workerThread;
	private String errorMessage = null;

	// constructor
	public RequestWorker() {
		urls = new Vector();
		requests = new Vector();
		callbacks = new Vector();
		bodies = new Vector();
		bodyLengths = new Vector();
		bodyOffsets = new Vector();
		useCache = new Vector();
		stopped = false;

		final int length = platformMarkers.length;
		for (int i = 0; i < length; i++) {
			final String platformMarker = platformMarkers[i];
			boolean platformFound = false;
			if (platform != null) {
				platformFound = (platform.indexOf(platformMarker) != -1);
			}
			if (platformFound) {
				slowRead = true;
			}
		}
		// The thread starts last so the Vectors it reads already exist.
		workerThread = new Thread(this);
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.start();
	}

	// cleanup method
	private void closeStreams() {
		// Each close is tried on its own, and a field is nulled only after its close succeeds. So
		// the second call in run's finally, after the success path already closed everything, does
		// nothing.
		try {
			if (responseIn != null) {
				try {
					responseIn.close();
					responseIn = null;
				} catch (Exception e) {
				}
			}
			if (requestOut != null) {
				try {
					requestOut.close();
					requestOut = null;
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
					connection = null;
				} catch (Exception e) {
				}
			}
			System.gc();
		} catch (Throwable e) {
		}
	}

	/**
	 * Synchronized with enqueue and the removal in run, so the seven queues are never seen at
	 * different lengths. The head stays: run is working on it and removes it when done.
	 */
	public final synchronized void clearQueues() {
		try {
			urls.setSize(Math.min(urls.size(), 1));
			requests.setSize(urls.size());
			callbacks.setSize(urls.size());
			useCache.setSize(urls.size());
			bodies.setSize(urls.size());
			bodyLengths.setSize(urls.size());
			bodyOffsets.setSize(urls.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readBytes(final DataInputStream inputStream)
			throws IOException {
		final byte[] b;
		long cumulativeTime = 0;
		final long timeout;
		final long interval;

		timeout = 2500L;
		interval = 20L;

		// Polls every 20 ms, and only completed sleeps count toward the 2500 ms limit, so about
		// 125 empty polls raise the timeout IOException.
		while (inputStream.available() == 0) {
			// wait until connection buffer is non-empty
			try {
				Thread.sleep(interval);
				cumulativeTime += interval;
				if (cumulativeTime >= timeout) {
					throw new IOException("IOERR: received Data Timeout!");
				}
			} catch (InterruptedException e) {
				// Ignore and resume.
			}
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte byteBuffer;
		int byteI = 0;
		// Because reading stops once nothing more is buffered, the result is one burst of data;
		// bytes that arrive after a pause stay unread.
		while ((byteI = inputStream.read()) != -1) {
			int avail = inputStream.available();
			byteBuffer = (byte) byteI;
			outputStream.write(byteBuffer);
			// simulate the EOF event if the available() method returns 0
			if (avail == 0) {
				break;
			}
		}
		b = outputStream.toByteArray();
		outputStream.close();

		return (b);
	}

	// retrieval thread entry point
	public final void run() {
		while (true) {
			if (stopped) {
				return;
			}

			String requestUrl;
			String requestText;
			ResponseListener callback;
			byte[] body;
			int bodyLength = -1;
			int bodyOffset = -1;

			synchronized (this) {
				// wait until a request is queued
				while (urls.size() == 0) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
					if (stopped) {
						return;
					}
				}
				// The head is read but left in place. requestText is null for a plain GET, and
				// bodyLength and bodyOffset keep -1 when there is no body.
				requestUrl = (String) urls.elementAt(0);
				requestText = (requests.elementAt(0) == null ? null
						: ((MailCommand) requests.elementAt(0)).build());
				if (bodies.elementAt(0) == null) {
					body = null;
				} else {
					body = (byte[]) bodies.elementAt(0);
					bodyLength = ((Integer) bodyLengths.elementAt(0))
							.intValue();
					bodyOffset = ((Integer) bodyOffsets.elementAt(0))
							.intValue();
				}
				callback = (ResponseListener) callbacks.elementAt(0);
				((Boolean) useCache.elementAt(0)).booleanValue();
			} // synchronized

			// retrieve url
			try {
				Exception exception = null;
				boolean fallBackToCValue = false;

				// The starting route comes from this setting: true means going through the
				// gateway.
				boolean useSWAP = MainMIDlet.settings.deleteAfterRead;

				// With autoSync off and no connection, attempt 0 fails on the same route, attempt
				// 1 fails and flips useSWAP, and attempt 2 fails and breaks. With autoSync on, the
				// flip follows attempt 0, and a second connection failure ends the loop. Other
				// failures retry on the same route.
				for (int attempt = 0; attempt < 3; attempt++) {
					// initialize
					connection = null;
					responseIn = null;
					requestOut = null;

					try {
						int responseCode;
						try {
							if (useSWAP) {
								// go through the gateway and pass the real
								// host in X-Online-Host
								String host;
								String path;
								// For a URL made of prefix + "h/p", host is "h" and path is "/p".
								// With no '/' after the host, path is empty.
								final int index = requestUrl.indexOf('/',
										prefix.length());
								if (index < 0) {
									host = requestUrl.substring(prefix.length());
									path = "";
								} else {
									host = requestUrl.substring(prefix.length(),
											index);
									path = requestUrl.substring(index);
								}
								connection = (HttpConnection) Connector.open(
										"http://" + Strings.gatewayHost + path,
										Connector.READ_WRITE, true);
								connection.setRequestProperty("X-Online-Host",
										host);
							} else {
								connection = (HttpConnection) Connector.open(
										requestUrl, Connector.READ_WRITE, true);
							}

							connection.setRequestProperty("Content-Type",
									"application/octet-stream");
							connection.setRequestProperty("platform",
									MainMIDlet.strings.platformId);

							// A body without command text is refused. Like any failure in this
							// block, it is rethrown below as ConnectionNotFoundException.
							if (requestText == null && body == null) {
								connection.setRequestMethod(HttpConnection.GET);
							} else {
								if (requestText == null && body != null) {
									throw new Exception("");
								}
								ByteArrayOutputStream cmdBuffer = new ByteArrayOutputStream();
								DataOutputStream cmdOut = new DataOutputStream(
										cmdBuffer);
								cmdOut.writeUTF(requestText);
								cmdOut.flush();
								byte[] cmdBytes = cmdBuffer.toByteArray();
								int length = cmdBytes.length;
								if (body != null) {
									// With bodyLength 10 and bodyOffset 40, the 30 body bytes from
									// index 10 follow the command, and Content-Length is the
									// command byte count plus 30.
									length += bodyOffset - bodyLength;
								}
								connection.setRequestMethod(HttpConnection.POST);
								connection.setRequestProperty("Content-Length",
										Integer.toString(length));
								requestOut = connection.openDataOutputStream();
								requestOut.write(cmdBytes);
								if (body != null) {
									// The queued pair is the start and end of the body range.
									requestOut.write(body, bodyLength,
											bodyOffset - bodyLength);
								}
								requestOut.flush();
								try {
									cmdOut.close();
								} catch (Exception e3) {
								}
								try {
									cmdBuffer.close();
								} catch (Exception e3) {
								}
							}

							responseCode = connection.getResponseCode();
						} catch (ConnectionNotFoundException cnfe) {
							throw cnfe;
						} catch (Exception e2) {
							// Rewrapping every other connect, send or response-code failure as
							// ConnectionNotFoundException sends it to the branch that may switch
							// between gateway and direct.
							throw new ConnectionNotFoundException(e2
									.getMessage());
						} finally {
							if (busy) {
								busy = false;
							}
						}
						if (responseCode != HttpConnection.HTTP_OK) {
							throw new IOException("HTTP response code: "
									+ responseCode);
						}
						System.gc();
						responseIn = connection.openDataInputStream();
						byte[] binary = null;
						try {
							final int length = (int) connection.getLength();
							// With no declared length, or nothing buffered yet, the body is read
							// to end of stream (or by readBytes on marked platforms). Otherwise
							// exactly the declared length is read.
							if ((length == -1) || (responseIn.available() == 0)) {
								// on the listed platforms read only what is
								// available instead of waiting for EOF
								if (slowRead) {
									binary = readBytes(responseIn);
								} else {
									ByteArrayOutputStream buffer = new ByteArrayOutputStream();
									int bufb = 0;
									while ((bufb = responseIn.read()) != -1) {
										buffer.write(bufb);
									}
									binary = buffer.toByteArray();
									buffer.close();
								}
							} else {
								binary = new byte[length];
								responseIn.readFully(binary);
							}
							System.gc();
						} catch (IOException e) {
							throw new ReplyException(e.getMessage());
						}
						closeStreams();

						DataInputStream responseDataIn = null;
						ByteArrayOutputStream bodyBuffer = null;
						ByteArrayInputStream binaryIn = null;
						try {
							binaryIn = new ByteArrayInputStream(binary);
							responseDataIn = new DataInputStream(binaryIn);
							// The reply is one readUTF string. Any bytes after it become
							// responseBody, which stays null when there are none.
							final String response = responseDataIn.readUTF();

							int b = responseDataIn.read();
							if (b == -1) {
								bodyBuffer = null;
							} else {
								bodyBuffer = new ByteArrayOutputStream();
							}
							while (b != -1) {
								bodyBuffer.write(b);
								b = responseDataIn.read();
							}
							final byte[] responseBody = (bodyBuffer == null) ? null
									: bodyBuffer.toByteArray();

							// determine if it is a redirect response
							boolean redirect = false;
							try {
								final String redirectPrefix = ProtocolCommand
										.getCommandName(80)
										+ ProtocolCommand.ARGUMENT_SEPARATOR;
								// A reply equal, ignoring case, to the getCommandName(80) prefix
								// plus the current session skips onResponse. Instead, a command 81
								// request for the session is queued with the same URL and
								// callback.
								if (response.startsWith(redirectPrefix)
										&& (redirectPrefix + MainMIDlet.screens.session)
												.toLowerCase().equals(
														response.toLowerCase())) {
									if (!response.startsWith(ProtocolCommand
											.getCommandName(82)
											+ ProtocolCommand.ARGUMENT_SEPARATOR)) {
										throw new Exception("Worker 's Err,"
												+ response);
									}
									// return an Go to Portal
									MailCommand portalRequest = new MailCommand(
											81, MainMIDlet.screens.session);
									MainMIDlet.monitor.enqueue(requestUrl,
											portalRequest, callback, true,
											null, 0, 0);
									redirect = true;
								}
							} catch (Exception e) {
								callback.onError("Server Err!"
										+ "please relogin again!"
										+ e.getMessage());
							}
							if (!redirect) {
								callback.onResponse(response.trim(), null,
										responseBody);
							}
						} catch (Exception e) {
							// Any exception here, including one thrown by onResponse, counts as a
							// failed attempt, so the whole request is sent again.
							throw new ReplyException(e.getMessage());
						} finally {
							try {
								if (bodyBuffer != null) {
									bodyBuffer.close();
								}
								if (responseDataIn != null) {
									responseDataIn.close();
								}
								if (binaryIn != null) {
									binaryIn.close();
								}
							} catch (Exception e) {
							}
						}
						exception = null;
						break;
					} catch (ConnectionNotFoundException e) {
						exception = e;
						if (fallBackToCValue) {
							break;
						}
						// switch between using the gateway or not
						if (attempt != 0 || MainMIDlet.settings.autoSync) {
							useSWAP = !useSWAP;
							fallBackToCValue = true;
						}
					} catch (ReplyException re) {
						exception = re;
					} catch (IOException e) {
						exception = e;
					} catch (Exception e) {
						exception = e;
					} catch (OutOfMemoryError e) {
						exception = new Exception("OutOfMemory:"
								+ e.getMessage());
						System.gc();
					} catch (Throwable e) {
						exception = new Exception("FError:" + e.getMessage());
					} finally {
						closeStreams();
					}
				} // retry loop
				// onError is called once, with the last attempt's message; the rethrow only
				// reaches the print below.
				if (exception != null) {
					// report error to caller
					callback.onError(exception.getMessage());
					throw exception;
				} else if (fallBackToCValue) {
					MailSettings settings = MainMIDlet.settings;
					boolean deleteAfterRead = useSWAP;
					settings.deleteAfterRead = deleteAfterRead;
					MainMIDlet.settings.save();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			synchronized (this) {
				try {
					// The head is removed whatever the outcome, so a failed request is reported
					// and dropped, not queued again.
					urls.removeElementAt(0);
					requests.removeElementAt(0);
					callbacks.removeElementAt(0);
					useCache.removeElementAt(0);
					bodies.removeElementAt(0);
					bodyLengths.removeElementAt(0);
					bodyOffsets.removeElementAt(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	// enqueueing method
	public final synchronized void enqueue(final String url,
			final MailCommand request, final ResponseListener callback,
			final boolean retrievalTest, final byte[] bodies,
			final int bodyLengths, final int bodyOffsets) {
		// bodies is the body array, and bodyLengths and bodyOffsets are the start and end of the
		// range to send. Both ints are stored even when bodies is null, and run ignores them in
		// that case.
		urls.addElement(url);
		requests.addElement(request);
		callbacks.addElement(callback);
		useCache.addElement(new Boolean(retrievalTest));
		this.bodies.addElement(bodies);
		this.bodyLengths.addElement(new Integer(bodyLengths));
		this.bodyOffsets.addElement(new Integer(bodyOffsets));
		notify();
	}
}
