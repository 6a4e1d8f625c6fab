/*
 * Browses the device's local file system through FileConnection, presenting each entry as a
 * Contact (type 1 for a directory, type 2 for a file). The shared connection field is the current
 * directory; when it is null the instance sits at a virtual top level whose listing is the file
 * system roots. changeDirectory moves that connection, and openConnection builds short-lived
 * connections relative to it, or to an explicit base path, for sizing, deleting, reading and
 * copying entries.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class LocalFileSystem extends MailProtocol {
	/**
	 * Current directory; null means the roots level, where openConnection returns null.
	 */
	FileConnection connection = null;
	
	/**
	 * Free space reported by the most recent successful openFolder call.
	 */
	long  availableBytes = 0;
	
	/**
	 * Path plus name of the current directory, or empty at the roots level; listFiles adds a ".."
	 * entry only when this is non-empty.
	 */
	public String currentPath = null;

	/**
	 * If root is empty, cannot be opened or is not a directory, the instance starts at the roots
	 * level with an empty path, just as the no-argument constructor does.
	 */
	public  LocalFileSystem(String root) {
		this.currentPath = "";
		this.availableBytes = 0L;
		this.connection = null;
		try {
			if (root.length() == 0) {
				this.connection = null;
			} else {
				this.connection = (FileConnection) Connector.open("file://"
						+ root, Connector.READ);
				if (this.connection.isDirectory() == false) {
					this.connection.close();
					this.connection = null;
				} else {
					this.currentPath = root;
				}
			}
		} catch (IOException e) {
			connection = null;
		}
	}

	public LocalFileSystem() {
		this.connection = null;
		this.currentPath = "";
		this.availableBytes = 0L;
	}

	public final Contact openFolder(Contact folder, String basePath) {
		FileConnection connection = null;
		try {
			
			/* Obtain information about the connection or directory */
			if (basePath == null && this.connection == null) {
				
				  
				if (this.connection == null) {
					StringBuffer url = new StringBuffer();
					// The FC is not used if connection is null
					url.append("file://");
					url.append('/');
					url.append(folder.emailAddress);
					
					FileConnection root = (FileConnection) Connector.open(url.toString(), Connector.READ);

					folder.recordId = root.totalSize();
					this.availableBytes = root.availableSize(); //Dành cho root thì dung luong trống là root.availableSize()
					root.close();
					
				}
				
			} else {
				connection = openConnection(
						folder.emailAddress, Connector.READ, basePath);

				

				if (folder.isGroup()) {
					// Passing true counts subdirectories in the directory size.
					folder.recordId = connection.directorySize(true);
				} else {
					folder.recordId = connection.fileSize();
				}
				Date now = new Date(connection
						.lastModified());
				this.availableBytes = connection.availableSize();
				// Update the write permission flag
				folder.setFlag((byte) 1, connection.canWrite());
				// Update the hidden flag
				folder.setFlag((byte) 2, connection.isHidden());
				connection.close();
			}

		} catch (IOException e) {
			try {
				if (connection != null)
					connection.close();
			} catch (IOException ioe) {
			}
		}
		return folder;
	}

	public final void changeDirectory(String lastPart) throws StoreException,
			AppException {
		try {
			if (this.connection == null) {
				if (!lastPart.equals("..")) {
					StringBuffer url = new StringBuffer();
					url.append("file://");
					url.append('/');

					url.append(lastPart);
					this.connection = (FileConnection) Connector.open(url
							.toString(), Connector.READ);
					this.currentPath = this.connection.getPath()
							+ this.connection.getName();
				}
			} else {
				if (lastPart.equals("..") && connection.getName().equals("")) {
					this.connection.close();
					this.connection = null;
					this.currentPath = "";
				} else {
					this.connection.setFileConnection(lastPart);
					this.currentPath = this.connection.getPath()
							+ this.connection.getName();
				}
			}

		} catch (Exception e) {
			throw new AppException(e.getMessage());
		}
	}

	/**
	 * The entry is resolved against the current directory; at the roots level no connection is
	 * opened and nothing is deleted. The connection is closed in the finally block even when the
	 * delete fails.
	 */
	public final void deleteMessage(Contact item) throws StoreException, AppException {
		FileConnection connection = null;
		try {
			try {

				connection = openConnection(item.emailAddress, Connector.WRITE,
						null);

				if (connection != null)
					connection.delete();

			} catch (IOException e) {
				throw new AppException(
						"Operation failed. File might be read-only.");
			} catch (SecurityException s) {
				throw new StoreException("File/Directory is read-only");
			}

		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (IOException e) {
			}
		}
	}

	public final String getName() {
		return "Local";
	}

	/**
	 * Any exception, including a null connection at the roots level, yields false.
	 */
	public final boolean isSelectable(Contact item) {
		boolean result = false;
		try {
			FileConnection connection = openConnection(item.emailAddress,
					Connector.READ, null);
			result = connection.exists();
			connection.close();
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * The open connection is handed to the FileSink and is not closed here.
	 */
	public final DataSink fetchMessage(Contact item, boolean isProtocolSink)
			throws AppException, StoreException {

		try {
			FileConnection connection = openConnection(item.emailAddress,
					Connector.READ_WRITE, null);
			return new FileSink(connection);
		} catch (IOException e) {

			throw new AppException(e.getMessage());
		}

	}

	/**
	 * Entries whose names end in '/' become directories; for example, "photos/" becomes type 1 and
	 * "a.jpg" becomes type 2 with flags 3 and 4 cleared. The listing asks for hidden entries as
	 * well.
	 */
	public final Contact[] listFiles(boolean includesParents) throws StoreException,
			AppException {
		Enumeration e = null;
		try {

			Vector v = new Vector();

			if (currentPath != null && currentPath.length() > 0)
				v.addElement(new Contact("..", (byte) 1));

			// Get specified folder list
			if (this.connection == null) {

				e = FileSystemRegistry.listRoots();

			} else {
				e = this.connection.list("*", true);
			}
			while (e.hasMoreElements()) {
				String m = (String) e.nextElement();
				Contact f = null;
				if (m.charAt(m.length() - 1) == '/') {
					f = new Contact(m, (byte) 1);

				} else {
					f = new Contact(m, (byte) 2);
					f.setFlag((byte) 3, false);
					f.setFlag((byte) 4, false);

				}
				v.addElement(f);
			}

			// Copy retrieved entry list into an array
			Contact[] contactList = new Contact[v.size()];
			v.copyInto(contactList);
			return contactList;
		} catch (IOException io) {
			throw new AppException(io.getMessage());
		}

	}

	private FileConnection openConnection(String fileName, int mode,
			String folderPath) throws IOException {
		FileConnection conn = null;
		if (connection != null) {
			StringBuffer name = new StringBuffer();

			if (folderPath == null) {
				name.append(connection.getURL());
			} else {
				name.append("file://");
				name.append(folderPath);
			}
			name.append(fileName);
			conn = (FileConnection) Connector.open(name.toString(), mode);
		}
		return conn;
	}

	/**
	 * A MailMessage going to a MailUploader is sent first, and the file copy below still runs
	 * afterwards.
	 */
	public final void appendMessage(Contact item, DataSink out,
			ProgressController controller, String toPath) throws StoreException,
			AppException, InterruptedException {

		/* For sending e-mails */

		if (item instanceof MailMessage && out instanceof MailUploader) {
			MailUploader mailOut = (MailUploader) out;
			MailMessage mailItem = (MailMessage) item;

			mailOut.sendMessage(mailItem);
		}

		/* For saving files to file system */

		InputStream in = null;
		FileConnection connection = null;

		try {

			// 1. Open source file for reading

			connection = openConnection(item.emailAddress, Connector.READ,
					toPath);

			// Directories and missing files are rejected before any data is written.
			if (connection.isDirectory()) {
				throw new StoreException("Can't copy directory "
						+ item.emailAddress);
			} else if (connection.exists() == false) {
				throw new StoreException("File not found " + item.emailAddress);
			}

			in = connection.openInputStream();
			long totalCopied = 0;
			int bytesRead;
			byte[] buffer = new byte[out.getBufferSize()];

			// 2. Copy file data.

			if (connection.fileSize() >= 1) {

				// controller receives the running total rather than each chunk; for example, a
				// 10000-byte file read in 4096-byte chunks reports 4096, 8192 and then 10000.
				while ((bytesRead = in.read(buffer)) != -1) {

					// 3. Copy the buffer.

					out.write(buffer, 0, bytesRead);

					// 4. Update any visible progress

					totalCopied += bytesRead;
					controller.advance(totalCopied);

				}
			} else {
				// Empty file: signal the end without data
				out.write(buffer, 0, 0);
			}
		} catch (IOException io) {
			throw new AppException(io.getMessage());
		} finally {

			// Close streams and connections (if still open).

			try {
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			} catch (IOException ioe) {
			}
		}

	}

}
