/*
 * Robolectric tests drive the book screens: the main menu, the book list with its downloads, the
 * chapter list, and the bookmark and delete lists, plus the phrase splitter, header stripper and
 * index readers. Book, index and bookmark files are written into the app's files directory before
 * a screen is built. Results are read back from visible rows, started intents, Biblespeechsolo's
 * static fields and the files left behind. Asynchronous work is awaited with Host.idleUntil
 * polling a condition, and loopback ServerSockets that answer late or never make network waits
 * happen on demand.
 */
package com.quamerex.bibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 3, 4, 5, 10 and 11 (book list, download, chapters, bookmarks, delete) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
	/** The index FileFromWeb writes for the sample book quiet-valley.txt. */
	static final String INDEX = "en, Ada Example,  The Quiet Valley\n0, Ada Example, 0,  The Quiet Valley\n"
			+ "4, Chapter (1) , 5, The First Morning \n18, Chapter (2) , 19, The Long Road \n"
			+ "34, Chapter (3) , 35, The Evening Fire \n46, End of the sample text The Quiet Valley , 47,  \n"
			+ "47, END OF BOOK, 47, END OF BOOK\n";

	/**
	 * These Biblespeech statics are set before every test so one test's changes do not carry into
	 * the next; tests needing another web list overwrite WebList afterwards.
	 */
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Biblespeech.WebList = RuntimeEnvironment.getApplication().getString(R.string.booklist_csv);
		Biblespeech.Language = "en";
		Biblespeech.engine_intent_from_settings = false;
		Biblespeech.settings_intent_from_cp = false;
		Biblespeech.loading_flag = true;
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static void write(String name, String text) throws Exception {
		Files.write(file(name).toPath(), text.getBytes("UTF-8"));
	}

	/** Builds the main menu, clicks the button and opens the screen it starts. */
	static Activity fromMenu(int button) throws Exception {
		// Written and committed before the menu is built, so the value is already stored when its
		// setup runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("FontPrefs", 0).edit()
				.putInt("Music_Intro_Pref", 0).commit();
		Biblespeech menu = Robolectric.buildActivity(Biblespeech.class).setup().get();
		menu.findViewById(button).performClick();
		return open(menu);
	}

	/** The activity that a started, once it has started one. */
	@SuppressWarnings("unchecked")
	static Activity open(Activity a) throws Exception {
		// Built with the started intent itself, so its extras reach the new activity; setup()
		// takes it through create, start and resume.
		Intent next = started(a);
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()),
				next).setup().get();
	}

	static Intent started(Activity a) throws Exception {
		// Peeking while polling leaves the intent queued; getNextStartedActivity then removes it,
		// so a second call on the same activity waits for the next start.
		assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		return shadowOf(a).getNextStartedActivity();
	}

	static DynamicList bookList(int rows) throws Exception {
		DynamicList list = Robolectric.buildActivity(DynamicList.class).setup().get();
		// Rows arrive asynchronously, so this waits for the exact count, not just an adapter; a
		// different count times out and fails.
		assertTrue(Host.idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows));
		return list;
	}

	static List<Object> rows(ListActivity a) {
		List<Object> rows = new ArrayList<>();
		ListAdapter ad = a.getListAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is built fresh with no recycled view, and only visible rows are kept,
			// because some rows are made GONE; the chapter list of INDEX, for example, shows three
			// of its entries.
			View v = ad.getView(i, null, a.getListView());
			if (v.getVisibility() == View.VISIBLE)
				rows.add(((TextView) v.findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	/** A Bookmark_ line as the reader writes it (a LastBM_ line adds ",time"). */
	static String mark(String book, String title, int line) {
		// Nine comma-separated fields, the saved line being the sixth. For example, mark("a.txt",
		// "A", 9) gives "a.txt, Index_a.txt, en, Ada Example,  A, 9, Chapter (2) , The Long Road ,
		// 47".
		return book + ", Index_" + book + ", en, Ada Example,  " + title + ", " + line
				+ ", Chapter (2) , The Long Road , 47";
	}

	static void assertStarted(Class<?> c, Activity from) throws Exception {
		assertEquals(c.getName(), started(from).getComponent().getClassName());
	}

	@Test
	public void listenShowsWebBooksAndContinueOpensNewestLastBookmark() throws Exception {
		// The times are 100, 300 and 200. The middle book alphabetically has the newest time, so a
		// continue row naming it shows the choice follows the time, not the file order.
		write("LastBM_a-book.txt", mark("a-book.txt", "A Book", 9) + ",100");
		write("LastBM_quiet-valley.txt", mark("quiet-valley.txt", "The Quiet Valley", 21) + ",300");
		write("LastBM_z-book.txt", mark("z-book.txt", "Z Book", 5) + ",200");
		Biblespeech.WebList = null;
		DynamicList list = (DynamicList) fromMenu(R.id.listen_button);
		assertTrue(Host.idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2));
		// Each web row is author, year, title and size on separate lines, with the later lines led
		// by a space.
		assertEquals(Arrays.asList("Ada Example\n 2024\n The Quiet Valley\n 4 KB",
				"Ben Sample\n 2025\n The Lantern Keeper\n 3 KB"), rows(list));
		// Laid out, the first row is shown beside the ad slot.
		Host.frame();
		assertTrue(list.getListView().getChildAt(0).getHeight() > 0);
		TextView cont = list.findViewById(R.id.last_bookmark);
		assertEquals("Continue from where you left off:\nThe Quiet Valley", cont.getText().toString());
		cont.performClick();
		assertStarted(Biblespeechsolo.class, list);
		assertEquals("quiet-valley.txt", Biblespeechsolo.BookFileName);
		assertEquals(20, Biblespeechsolo.ChapterLine);
		assertEquals(47, Biblespeechsolo.LastBookLine);
		assertEquals("Chapter (2)", Biblespeechsolo.ChapterTitle);
	}

	@Test
	public void tappingANewBookDownloadsItAndWritesItsIndex() throws Exception {
		DynamicList list = bookList(2);
		// Row 0 is The Quiet Valley with no stored copy, so the tap downloads it before the
		// chapter list opens.
		list.getListView().performItemClick(null, 0, 0);
		assertStarted(DynamicChapter.class, list);
		assertEquals(INDEX, read("Index_quiet-valley.txt"));
		List<String> book = Files.readAllLines(file("quiet-valley.txt").toPath());
		// header stripped; index line numbers point at the book's lines
		assertEquals(Arrays.asList("", "", "", "", "Chapter (1) ", "The First Morning "), book.subList(0, 6));
		assertEquals("Chapter (3) ", book.get(34));
		assertEquals(47, book.size());
		assertEquals(100, ((ProgressBar) list.findViewById(R.id.progress_bar2)).getProgress());
		assertTrue(list.isFinishing());
	}

	@Test
	public void chapterListOfAStoredNewerBookOpensTheReaderAtTheChapter() throws Exception {
		write("Index_quiet-valley.txt", INDEX);
		write("quiet-valley.txt", "stored\n");
		// 86400000 ms is one day, so the stored copy is dated after the web copy and is kept; the
		// file still reading "stored" proves it.
		file("quiet-valley.txt").setLastModified(System.currentTimeMillis() + 86400000L);
		DynamicList list = bookList(2);
		list.getListView().performItemClick(null, 0, 0);
		DynamicChapter ch = (DynamicChapter) open(list);
		assertFalse(list.progDialog1.isShowing());
		assertEquals("stored\n", read("quiet-valley.txt"));
		assertEquals(Arrays.asList(" Chapter (1) \n The First Morning ", " Chapter (2) \n The Long Road ",
				" Chapter (3) \n The Evening Fire "), rows(ch));
		ch.getListView().performItemClick(null, 2, 2);
		assertStarted(Biblespeechsolo.class, ch);
		assertEquals(18, Biblespeechsolo.ChapterLine);
		assertEquals(" Chapter (2) ", Biblespeechsolo.ChapterTitle);
		assertEquals(19, Biblespeechsolo.ChapterSubLine);
		assertEquals(" The Long Road ", Biblespeechsolo.ChapterSubTitle);
		assertEquals(47, Biblespeechsolo.LastBookLine);
		assertEquals("quiet-valley.txt", Biblespeechsolo.BookFileName);
		assertEquals("The Quiet Valley", Biblespeechsolo.Title.trim());
		assertEquals("Ada Example", Biblespeechsolo.Author);
		assertEquals("en", Biblespeechsolo.Language);
	}

	@Test
	public void storedBookOlderThanTheWebCopyIsDownloadedAgain() throws Exception {
		write("Index_quiet-valley.txt", "en, Ada Example, The Quiet Valley\n0, old, 0, old\n");
		write("quiet-valley.txt", "stored\n");
		// A date of 1000 ms after the epoch puts the stored copy before the web copy, so the book
		// is fetched again and the stale index replaced.
		file("quiet-valley.txt").setLastModified(1000L);
		DynamicList list = bookList(2);
		list.getListView().performItemClick(null, 0, 0);
		assertStarted(DynamicChapter.class, list);
		assertEquals(INDEX, read("Index_quiet-valley.txt"));
		assertEquals(47, Files.readAllLines(file("quiet-valley.txt").toPath()).size());
	}

	@Test
	public void failedDownloadFreesTheListAndCancelledDateCheckOpensTheStoredBookOnce() throws Exception {
		write("Index_quiet-valley.txt", INDEX);
		write("quiet-valley.txt", "stored\n");
		DynamicList list;
		// The socket accepts into a backlog of one but never reads or answers, so a request to it
		// hangs until the socket closes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Path web = Files.createTempFile("list", ".csv");
			Files.write(web, ("Ada Example, 2024, The Quiet Valley, 4 KB, http://127.0.0.1:" + silent.getLocalPort()
					+ "/quiet-valley.txt\nBen Sample, 2025, The Lost Book, 3 KB, http://127.0.0.1:18080/books/lost.txt\n")
					.getBytes("UTF-8"));
			Biblespeech.WebList = web.toUri().toString();
			list = bookList(2);
			list.getListView().performItemClick(null, 1, 1);
			// The list is disabled while the row 1 download runs. It is enabled again after that
			// download fails, with no screen started.
			assertFalse(list.getListView().isEnabled());
			assertTrue(Host.idleUntil(() -> list.getListView().isEnabled()));
			assertNull(shadowOf(list).peekNextStartedActivity());
			list.getListView().performItemClick(null, 0, 0);
			// Row 0 has a stored copy, so the tap starts a date check against the silent socket;
			// cancelling its dialog opens the stored book at once.
			list.progDialog1.cancel();
			assertStarted(DynamicChapter.class, list);
		}
		// the closed socket ends the date check, which opens nothing more
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so once this no-op has run, any AsyncTask queued
		// before it with execute() has finished. Host.idle then runs what those tasks posted to
		// the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(Host.idleUntil(() -> done.getCount() == 0));
		Host.idle();
		assertNull(shadowOf(list).peekNextStartedActivity());
	}

	@Test
	public void resumeListsBookmarksByBookAndTapResumesAtTheSavedLine() throws Exception {
		write("Bookmark_quiet-valley.txt", mark("quiet-valley.txt", "The Quiet Valley", 21));
		write("Bookmark_lantern-keeper.txt", mark("lantern-keeper.txt", "The Lantern Keeper", 9));
		DynamicBookmark bm = (DynamicBookmark) fromMenu(R.id.resume_button);
		// The Lantern Keeper is listed first, so row 1 is the Quiet Valley bookmark.
		assertEquals(Arrays.asList("Resume\nThe Lantern Keeper", "Resume\nThe Quiet Valley"), rows(bm));
		bm.getListView().performItemClick(null, 1, 1);
		assertStarted(Biblespeechsolo.class, bm);
		assertEquals("quiet-valley.txt", Biblespeechsolo.BookFileName);
		assertEquals(20, Biblespeechsolo.ChapterLine);
		assertEquals(47, Biblespeechsolo.LastBookLine);
		assertEquals("Chapter (2)", Biblespeechsolo.ChapterTitle);
		assertEquals("The Quiet Valley", Biblespeechsolo.Title);
	}

	@Test
	public void deleteRemovesTheBookItsIndexAndItsBookmark() throws Exception {
		write("Index_quiet-valley.txt", INDEX);
		write("quiet-valley.txt", "text\n");
		write("Bookmark_quiet-valley.txt", mark("quiet-valley.txt", "The Quiet Valley", 21));
		write("Index_lantern-keeper.txt", "en, Ben Sample,  The Lantern Keeper\n");
		write("lantern-keeper.txt", "text\n");
		DynamicDelete del = (DynamicDelete) fromMenu(R.id.delete_button);
		assertEquals(Arrays.asList("Delete\nThe Lantern Keeper", "Delete\nThe Quiet Valley"), rows(del));
		// Row 1 is The Quiet Valley, so its book, index and bookmark go while the other book's two
		// files stay.
		del.getListView().performItemClick(null, 1, 1);
		String[] left = RuntimeEnvironment.getApplication().getFilesDir().list();
		// File.list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(left);
		assertEquals(Arrays.asList("Index_lantern-keeper.txt", "lantern-keeper.txt"), Arrays.asList(left));
		assertTrue(del.isFinishing());
	}

	@Test
	public void failingOrCancelledWebListShowsTheStoredBooks() throws Exception {
		write("Index_quiet-valley.txt", INDEX);
		write("quiet-valley.txt", "text\n");
		// A stored book's row has empty year and size lines, unlike a web row.
		List<Object> local = Arrays.asList("Ada Example\n\nThe Quiet Valley\n");
		Biblespeech.WebList = "http://127.0.0.1:18080/missing.csv";
		DynamicList list = bookList(1);
		assertEquals(local, rows(list));
		// With no LastBM_ file written, the list toasts that no book was read yet.
		assertEquals("No book was read yet.", ShadowToast.getTextOfLatestToast());
		list.getListView().performItemClick(null, 0, 0);
		assertStarted(DynamicChapter.class, list);
		DynamicList waiting;
		try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Biblespeech.WebList = "http://127.0.0.1:" + held.getLocalPort() + "/booklist.csv";
			waiting = Robolectric.buildActivity(DynamicList.class).setup().get();
			// The held socket has not answered, so cancelling the loading dialog leaves the stored
			// books listed.
			ShadowDialog.getLatestDialog().cancel();
			Host.idle();
			assertEquals(local, rows(waiting));
			// The web list arrives after the cancel: the stored books stay listed.
			try (Socket s = held.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line that ends them before replying.
				while (!request.readLine().isEmpty())
					;
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n"
						+ new String(Files.readAllBytes(Paths.get("stubs/web/files/booklist.csv")), "UTF-8")).getBytes("UTF-8"));
			}
		}
		// Waits for the web-list task to finish, so the check below runs after its late result was
		// handled.
		assertTrue(Host.idleUntil(() -> waiting.checklist.getStatus() == AsyncTask.Status.FINISHED));
		assertEquals(local, rows(waiting));
	}

	@Test
	public void phrasesAreSplitByKind() throws Exception {
		// PhrasElement is an inner class and needs an enclosing DynamicList; get() without setup()
		// builds one without running onCreate.
		DynamicList.PhrasElement pe = Robolectric.buildActivity(DynamicList.class).get().new PhrasElement();
		// Each case is input, kind, part one and part two. "Amen. And then" splits after the
		// period as MIDDLE, while the period after the initial J gives FALSE_ALARM. The separators
		// -, _ and * become spaces, and the line end becomes a trailing space.
		String[][] cases = { { "a-b_c*d\n", "NO_BREAK", "a b c d ", "" }, { "\n", "ONLY_EOL", "\n", "" },
				{ "Amen. And then\n", "MIDDLE", "Amen. ", "And then " }, { "a J. Smith\n", "FALSE_ALARM", "a J. Smith ", "" },
				{ "The end.\n", "END", "The end. ", "" } };
		for (String[] c : cases) {
			pe.SetPhrasElement(c[0]);
			assertEquals(Arrays.asList(c[1], c[2], c[3]),
					Arrays.asList(pe.stringaTipo[pe.GetTypeString()], pe.GetPartOne(), pe.GetPartTwo()));
		}
	}

	@Test
	public void headerIsStrippedUpToTheStartLineAndTheBlockAfterIt() throws Exception {
		// The second line contains *** START without starting with it, so it is passed over.
		// Stripping ends after "*** START OF IT", the blank lines, the two-line block and the
		// blank line after it, so Chapter (1) is read next.
		BufferedReader in = new BufferedReader(new StringReader(
				"Title\nsee *** START below\n*** START OF IT\n\n\nPrepared\nby us\n\nChapter (1)\n"));
		DynamicList.InitialFileStrip(in);
		assertEquals("Chapter (1)", in.readLine());
		in = new BufferedReader(new StringReader("no start line\n"));
		DynamicList.InitialFileStrip(in);
		// Without a start line the whole input is consumed, so nothing is left to read.
		assertEquals(null, in.readLine());
	}

	@Test
	public void theThreeIndexReadersAgreeAndTheListCutsLongSubtitles() throws Exception {
		// The subtitle becomes 18 + 6 × 19 = 132 characters, over the 100 the chapter list keeps;
		// the list shows the first 100 with "..." added.
		String sub = " The First Morning" + " in the long valley".repeat(6);
		write("Index_quiet-valley.txt", INDEX.replace(" The First Morning", sub));
		DynamicList.BookFileName = "quiet-valley.txt";
		DynamicChapter ch = Robolectric.buildActivity(DynamicChapter.class).setup().get();
		assertEquals(Arrays.asList(" Chapter (1) \n" + sub.substring(0, 100) + "...\n", " Chapter (2) \n The Long Road ",
				" Chapter (3) \n The Evening Fire "), rows(ch));
		DynamicList list = Robolectric.buildActivity(DynamicList.class).get();
		list.bookfilename = "quiet-valley.txt";
		Biblespeechsolo reader = Robolectric.buildActivity(Biblespeechsolo.class).get();
		reader.bookfilename = "quiet-valley.txt";
		DynamicList.ChapterElement[] l = list.readCSVFileCE();
		Biblespeechsolo.ChapterElement[] r = reader.readCSVFileCE();
		// The loop compares all seven INDEX entries, indexes 0 to 6, while both counts are 6.
		assertEquals(6, DynamicChapter.chaptercount);
		assertEquals(6, reader.chaptercount);
		for (int i = 0; i < 7; i++) {
			assertEquals(ch.newChapters[i].ElementToString(), l[i].ElementToString());
			assertEquals(ch.newChapters[i].ElementToString(), r[i].ElementToString());
		}
		// The reader keeps the whole subtitle plus the space that follows it in INDEX.
		assertEquals(sub + " ", r[1].GetSubTitle());
	}
}
