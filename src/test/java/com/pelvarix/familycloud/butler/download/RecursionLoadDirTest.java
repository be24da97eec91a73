package com.pelvarix.familycloud.butler.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.seafile.seadroid2.account.Account;
import com.seafile.seadroid2.data.SeafRepo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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

	@Test
	public void listsTheNavContextsRepoAndPathAndFetchesItsMissingPhotos() throws Exception {
		byte[] photo = "a family photo".getBytes("UTF-8");
		File group = new File(tmp.getRoot(), "familycloud/g1");
		new File(group, "sub").mkdirs();
		Files.write(new File(group, "noon.jpg").toPath(), photo);
		Files.write(new File(group, "notes.txt").toPath(), photo);
		SeafileServer server = SeafileServer.start("127.0.0.1", 0, tmp.getRoot(), "a@b.example", "pw");
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			DataManager dataManager = FamilyActivityStarter.logIn(activity,
					new Account("127.0.0.1:" + server.getPort(), "a@b.example", "pw"));
			SeafRepo repo = dataManager.getRepos().get(0);
			NavContext nav = new NavContext();
			nav.setRepoID(repo.getID());
			nav.setRepoName(repo.getName());
			nav.setDir("/g1", null);
			SeafItemAdapter adapter = new SeafItemAdapter(activity);

			new RecursionLoadDir(activity, dataManager, adapter, nav, null).run();

			Set<String> listed = new HashSet<String>();
			for (int i = 0; i < adapter.getCount(); i++) {
				listed.add(adapter.getItem(i).name);
			}
			assertEquals(new HashSet<String>(Arrays.asList("noon.jpg", "notes.txt", "sub")), listed);
			assertEquals(repo.getID(), nav.getRepoID());
			assertEquals("familycloud", nav.getRepoName());
			assertArrayEquals(photo, Files.readAllBytes(
					dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/noon.jpg").toPath()));
			assertFalse(dataManager.getLocalRepoFile("familycloud", repo.getID(), "/g1/notes.txt").exists());
		} finally {
			activity.completeQuit();
			server.stop();
		}
	}
}
