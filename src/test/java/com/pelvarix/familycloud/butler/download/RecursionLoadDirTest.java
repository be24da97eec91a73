/*
 * Checks that RecursionLoadDir lists the folder /g1 of the first library into a SeafItemAdapter
 * and keeps local copies of some of its files, run against a SeafileServer whose data root is a
 * temporary folder. setUp lays out familycloud/g1 under that root before the server starts, starts
 * the activity, and logs in through FamilyActivityStarter. It then points a NavContext at the repo
 * and /g1. Each test writes files into that folder and calls load(). tearDown quits the activity
 * and then stops the server.
 */
package com.pelvarix.familycloud.butler.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.seafile.seadroid2.account.Account;
import com.seafile.seadroid2.data.SeafDirent;
import com.seafile.seadroid2.data.SeafRepo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import seafile.server.SeafileServer;

@RunWith(RobolectricTestRunner.class)
public class RecursionLoadDirTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File group;
	private SeafileServer server;
	private FamilyActivity activity;
	private DataManager dataManager;
	private SeafRepo repo;
	private NavContext nav;

	@Before
	public void setUp() throws Exception {
		// The server's data root is tmp's root, so familycloud/g1 here is the folder g1 of the
		// library that the tests expect to be named familycloud.
		group = new File(tmp.getRoot(), "familycloud/g1");
		group.mkdirs();
		// Port 0 lets the server take a free port, and getPort() passes that port on to the
		// Account below.
		server = SeafileServer.start("127.0.0.1", 0, tmp.getRoot(), "a@b.example", "pw");
		activity = FamilyActivityStarter.start().get();
		dataManager = FamilyActivityStarter.logIn(activity,
				new Account("127.0.0.1:" + server.getPort(), "a@b.example", "pw"));
		// get(0) takes the first library; the first test asserts that its name is familycloud.
		repo = dataManager.getRepos().get(0);
		nav = new NavContext();
		nav.setRepoID(repo.getID());
		nav.setRepoName(repo.getName());
		nav.setDir("/g1", null);
	}

	@After
	public void tearDown() {
		activity.completeQuit();
		server.stop();
	}

	// runs the listing of /g1; gives its entries by name
	private Map<String, SeafDirent> load() {
		SeafItemAdapter adapter = new SeafItemAdapter(activity);
		// run() is called directly on the test thread, so the adapter is filled when it returns; a
		// fresh adapter on each call means the map holds only this run's entries.
		new RecursionLoadDir(activity, dataManager, adapter, nav, null).run();
		Map<String, SeafDirent> listed = new HashMap<String, SeafDirent>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The map is keyed by name, so of two items with the same name only the last is kept.
			listed.put(adapter.getItem(i).name, adapter.getItem(i));
		}
		return listed;
	}

	@Test
	public void listsTheNavContextsRepoAndPathAndFetchesItsMissingPhotos() throws Exception {
		// The .jpg and the .txt get the same bytes, so only the extension tells them apart.
		byte[] photo = "a family photo".getBytes("UTF-8");
		new File(group, "sub").mkdirs();
		Files.write(new File(group, "noon.jpg").toPath(), photo);
		Files.write(new File(group, "notes.txt").toPath(), photo);

		Map<String, SeafDirent> listed = load();

		assertEquals(new HashSet<String>(Arrays.asList("noon.jpg", "notes.txt", "sub")), listed.keySet());
		// The NavContext keeps the repo id it was given, and its name is the library's.
		assertEquals(repo.getID(), nav.getRepoID());
		assertEquals("familycloud", nav.getRepoName());
		// The .jpg gets a local copy with the server's bytes, and the .txt gets none.
		assertArrayEquals(photo, Files.readAllBytes(
				dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/noon.jpg").toPath()));
		assertFalse(dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/notes.txt").exists());
	}

	@Test
	public void aSmallPhotoWithoutThumbnailGetsOneAndALargePhotoNone() throws Exception {
		// On the server both files are short text; their local copies are made JPEGs by
		// FamilyActivityStarter.jpeg, so the thumbnail is built from the local copy.
		for (String name : new String[] { "small.jpg", "large.jpg" }) {
			Files.write(new File(group, name).toPath(), name.getBytes("UTF-8"));
			FamilyActivityStarter.jpeg(dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/" + name));
		}
		// Appending a million zero bytes to large.jpg's local copy makes it the large photo, while
		// small.jpg stays as jpeg() wrote it.
		Files.write(dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/large.jpg").toPath(),
				new byte[1000000], StandardOpenOption.APPEND);

		Map<String, SeafDirent> listed = load();

		// The listed entries supply the ids that the thumbnail files are looked up by.
		assertTrue(DataManager.getThumbFile(listed.get("small.jpg").id).exists());
		assertFalse(DataManager.getThumbFile(listed.get("large.jpg").id).exists());
	}
}
