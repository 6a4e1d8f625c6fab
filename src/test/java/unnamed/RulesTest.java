/*
 * Checks, with JUnit assertions, the rules of classes in this package: splitting and checking
 * addresses, mapping command numbers to names, the layout of request strings, how paged item lists
 * grow and shrink, copying a file in the phone's memory, and handing a task to a worker thread.
 * Each test builds its own objects. The file-copy test changes the user.home system property and
 * restores it in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on: address checks, the command table, request layout, paging, file copy. */
public class RulesTest {

	@Test
	public void splitKeepsInnerEmptyPiecesOnly() {
		// A trailing empty piece is dropped, while empty pieces at the start or in the middle are
		// kept.
		assertArrayEquals(new String[] { "a", "", "b" }, AddressUtil.split("a,,b,", ','));
		assertArrayEquals(new String[] { "abc" }, AddressUtil.split("abc", ','));
		assertArrayEquals(new String[] { "", "x" }, AddressUtil.split(",x", ','));
	}

	@Test
	public void addressChecks() {
		assertTrue(AddressUtil.isValidAddress("Alice <alice@mail.test>"));
		assertFalse(AddressUtil.isValidAddress("alice@localhost"));
		assertFalse(AddressUtil.isValidAddress("alice.mail.test"));
		assertTrue(AddressUtil.isValidAddressList(" a@b.c;d@e.f "));
		// Only ';' separates list entries; an empty entry or a blank list makes the whole list
		// invalid.
		assertFalse(AddressUtil.isValidAddressList("a@b.c,d@e.f"));
		assertFalse(AddressUtil.isValidAddressList("a@b.c;;d@e.f"));
		assertFalse(AddressUtil.isValidAddressList("  "));
	}

	@Test
	public void commandNamesAndNumbersRoundTrip() throws Exception {
		int named = 0;
		// Every number from 0 to 110 whose name is not NOT_A_COMMAND must map back to itself; 75
		// such numbers are expected.
		for (int n = 0; n <= 110; n++) {
			String name = ProtocolCommand.getCommandName(n);
			if (!name.equals("NOT_A_COMMAND")) {
				assertEquals(name, n, ProtocolCommand.getCommandNo(name));
				named++;
			}
		}
		assertEquals(75, named);
		// Lookup ignores surrounding spaces but is case-sensitive, so lowercase throws with the
		// quoted message.
		assertEquals(84, ProtocolCommand.getCommandNo(" QATTOK "));
		try {
			ProtocolCommand.getCommandNo("qattok");
			fail();
		} catch (Exception e) {
			assertEquals("qattok is not a valid command.", e.getMessage());
		}
	}

	@Test
	public void requestLayout() {
		MailCommand login = new MailCommand(1, "demo");
		for (String item : new String[] { "pw", "cmd", "sid", "scr", "320", "240", "1/2", "1.0" }) {
			login.addItem(item);
		}
		// LOGIN joins every item with the argument separator.
		assertEquals("LOGIN|demo|pw|cmd|sid|scr|320|240|1/2|1.0", show(login.build()));

		MailCommand open = new MailCommand(11, "demo");
		for (String item : new String[] { "a@b.c", "pw", "pop", "110", "smtp", "25" }) {
			open.addItem(item);
		}
		// Other commands get a "?" argument followed by their items joined with the field
		// separator.
		assertEquals("OS|demo|?/a@b.c/pw/pop/110/smtp/25", show(open.build()));

		MailCommand send = new MailCommand(20, "demo");
		for (String item : new String[] { "to", "", "subject", "body", "file.png" }) {
			send.addItem(item);
		}
		// The empty second item leaves an empty slot, which shows as "//".
		assertEquals("MR|demo|?/to//subject/body/file.png", show(send.build()));
		assertEquals("LOGOUT|demo|?", show(new MailCommand(4, "demo").build()));
	}

	private static String show(String request) {
		// Swaps the separator characters for '|' and '/' so the expected strings above stay
		// readable.
		return request.replace((char) ProtocolCommand.ARGUMENT_SEPARATOR, '|').replace((char) ProtocolCommand.FIELD_SEPARATOR, '/');
	}

	@Test
	public void pagesInsertReadAndRemove() throws Exception {
		PagedItemList pages = new PagedItemList();
		pages.pageSize = 3;
		pages.pageCount = 2;
		pages.insertPage(1, items("d", "e", "f"));
		// Four items go into a page of size 3, so "x" is not kept and getItem(0, 3) returns null.
		pages.insertPage(0, items("a", "b", "c", "x"));
		assertEquals("a", pages.getItem(0, 0));
		assertEquals("f", pages.getItem(1, 2));
		assertNull(pages.getItem(0, 3));
		assertNull(pages.getItem(2, 0));

		pages.removeItem(0, 1);
		// Removing "b" from page 0 pulls "d", the first item of page 1, forward: "abc" and "def"
		// become "acd" and "ef".
		assertEquals("acd", page(pages, 0));
		assertEquals("ef", page(pages, 1));
		pages.removeItem(1, 1);
		assertEquals("e", page(pages, 1));

		// Removing the only item of the last page moves to the previous page, loaded or not.
		pages = new PagedItemList();
		pages.pageSize = 3;
		pages.pageCount = 3;
		pages.insertPage(2, items("g"));
		pages.currentPage = 2;
		pages.removeItem(2, 0);
		// Only page 2 was loaded, yet currentPage still falls back to 1.
		assertEquals(1, pages.currentPage);

		// Fewer items than the free room of page 0 leave the loaded page 1 as it was.
		pages = new PagedItemList();
		pages.pageSize = 3;
		pages.insertPage(0, items("a"));
		pages.insertPage(1, items("d", "e", "f"));
		assertTrue(pages.addItems(0, 0, items("x")));
		assertEquals("xa", page(pages, 0));
		assertEquals("def", page(pages, 1));

		// A page of items into the partly filled page 1 fills it, and the rest starts page 2.
		pages = new PagedItemList();
		pages.pageSize = 3;
		pages.pageCount = 2;
		pages.insertPage(0, items("a", "b", "c"));
		pages.insertPage(1, items("d"));
		// "d" plus "x" and "y" fills page 1 to 3 items; "z" spills into a new page 2.
		assertTrue(pages.addItems(1, 1, items("x", "y", "z")));
		assertEquals("dxy", page(pages, 1));
		assertEquals("z", page(pages, 2));
		assertNull(pages.getItem(3, 0));
	}

	/** A file of the phone's memory copied into a new file there; the empty one too. */
	@Test
	public void filesCopyIntoFileSink() throws Exception {
		String home = System.getProperty("user.home");
		File tmp = Files.createTempDirectory("phone-home").toFile();
		File root = new File(tmp, ".microemulator/filesystem/c");
		assertTrue(root.mkdirs());
		Files.write(new File(root, "a.txt").toPath(), "abc".getBytes());
		assertTrue(new File(root, "empty.txt").createNewFile());
		// Points user.home at the temp directory, so the ".microemulator/filesystem/c" folder made
		// above serves as the "/c/" root.
		System.setProperty("user.home", tmp.getPath());
		try {
			LocalFileSystem files = new LocalFileSystem("/c/");
			for (String name : new String[] { "a.txt", "empty.txt" }) {
				DataSink sink = files.fetchMessage(new Contact("Copy_" + name, (byte) 2), true);
				files.appendMessage(new Contact(name, (byte) 2), sink, new ProgressController(null, null, null), null);
				// The sink is closed before the files are compared.
				sink.close();
				assertArrayEquals(name, Files.readAllBytes(new File(root, name).toPath()),
						Files.readAllBytes(new File(root, "Copy_" + name).toPath()));
			}
		} finally {
			System.setProperty("user.home", home);
		}
	}

	private static Vector<Object> items(String... values) {
		Vector<Object> v = new Vector<Object>();
		for (String value : values) {
			v.addElement(value);
		}
		return v;
	}

	private static String page(PagedItemList pages, int id) {
		StringBuilder b = new StringBuilder();
		// A page ends at its first null item.
		for (int i = 0; pages.getItem(id, i) != null; i++) {
			b.append(pages.getItem(id, i));
		}
		return b.toString();
	}

	/** A task handed over before its worker thread waits is still run. */
	@Test
	public void taskHandedOverBeforeTheWorkerWaitsRuns() throws Exception {
		TaskRunner runner = new TaskRunner();
		final boolean[] ran = new boolean[1];
		TaskWorker worker = new TaskWorker(runner);
		// As a daemon, the worker cannot keep the JVM alive if the task never runs.
		worker.setDaemon(true);
		runner.currentTask = new ProgressController(new ResultListener() {
			public void onComplete(ProgressController c) {
				ran[0] = true;
			}
		}, null, worker);
		// Finishes the task before the worker starts, so no thread is waiting yet; the test
		// expects the task to run anyway.
		runner.finishTask(runner.currentTask); // notifies before the worker runs
		worker.start();
		// Polls for up to 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && !ran[0]; i++) {
			Thread.sleep(20);
		}
		assertTrue(ran[0]);
	}
}
