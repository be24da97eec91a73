/*
 * Drives SeafileClient directly, without the page, against a SeafileServer on a free port whose
 * data folder holds the libraries. setUp points external storage at a temporary sdcard and opens
 * the FamilyCloudDBHelper database. It puts StatusManager in group g1 with the run flag on and
 * sets this phone's ANDROID_ID. It then creates a FamilyActivity and replaces its static
 * monitorHandle with a main-looper handler that records each message's what. The client works on
 * its own threads, so tests wait through await(), which idles the main looper and polls a
 * condition for up to 30 s; logged() counts the RDBG log lines that contain a text. tearDown turns
 * the run flag off, stops both client threads and the server, and restores the static download
 * queue capacity and upload list.
 */
package com.pelvarix.familycloud.seafileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvarix.Launcher;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.LoginRequestInfo;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;
import com.seafile.seadroid2.data.SeafDirent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import seafile.server.SeafileServer;

@RunWith(RobolectricTestRunner.class)
public class SeafileClientTest {
    private static final String EMAIL = "family@box.example";
    private static final String PASSWORD = "secret";
    /**
     * This phone's ANDROID_ID; uploaded file names and some database keys begin with it.
     */
    private static final String HWID = "00000000000000d1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private SeafileServer server;
    private SeafileClient client;
    /**
     * The list is filled only when the main looper runs, which await() makes happen on the test
     * thread, so no other thread touches it.
     */
    private final List<Integer> messages = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("server");
        server = SeafileServer.start("127.0.0.1", 0, data, EMAIL, PASSWORD);
        // The app's local files, such as the family cloud folder and the HD copies, go under this
        // temporary sdcard.
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
        FamilyCloudDBHelper.init(RuntimeEnvironment.getApplication());
        // StatusManager is a singleton, so fields that another test set are cleared or set here
        // before the client reads them.
        StatusManager sm = StatusManager.getInstance();
        sm.setGroupId("g1");
        sm.setSeafileRunFlag(true);
        sm.setRootNavContext(null);
        sm.setGroupPassword(null);
        sm.setSpecailproduction(null);
        Launcher.setAndroidId(HWID);
        Robolectric.buildActivity(FamilyActivity.class).create();
        // The handler is set after the activity is created; messages posted to it are recorded
        // only when the main looper is idled.
        FamilyActivity.monitorHandle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        client = new SeafileClient();
    }

    @After
    public void tearDown() {
        StatusManager.getInstance().setSeafileRunFlag(false);
        client.stopDownloadThread();
        client.stopUploadThread();
        server.stop();
        // QUEUE_CAPACITY is static and one test lowers it, so it is set back to 500; a throwaway
        // upload thread object is made only to empty the upload list that the static
        // mediaFilesListAddAll fills.
        BackendDownloadThread.QUEUE_CAPACITY = 500;
        new SeafileClientUploadThread(client).mediafilesListRemoveAll();
    }

    private void login(String password) {
        client.login(new LoginRequestInfo("127.0.0.1:" + server.getPort(), EMAIL, password));
    }

    /** runs the main looper until cond holds (the Seafile work runs on other threads) */
    private static void await(Callable<Boolean> cond) throws Exception {
        // Polls every 20 ms for up to 30 s of real time; idle() runs only what is already due on
        // the main looper and does not move its clock.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call())
                return;
        }
        fail("timed out");
    }

    /**
     * Each call scans the whole RDBG log, so the count includes earlier lines, for example 1 after
     * the first failed login and 2 after the retry.
     */
    private static int logged(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RDBG"))
            if (item.msg.contains(text))
                n++;
        return n;
    }

    /** puts a file in the group folder of the box; gives its content */
    private byte[] onTheBox(String path) throws Exception {
        // The content is the path itself, so each file on the box has different bytes.
        File f = new File(data, "familycloud/g1/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes("UTF-8"));
        return path.getBytes("UTF-8");
    }

    private void loginAndWait() throws Exception {
        login(PASSWORD);
        // A login counts as done only when MSG_LOGIN_SUCCEEDED has reached the recording handler.
        await(() -> messages.contains(FamilyActivity.MSG_LOGIN_SUCCEEDED));
    }

    @Test
    public void wrongPasswordIsReportedAndRetriedAMinuteLater() throws Exception {
        login("wrong");
        await(() -> logged("login failed, result: " + SeafileClient.err_wrong_user_or_passwd) == 1);
        assertEquals(1, logged("trying login"));

        // Moving the main looper's clock on 60 s lets the delayed retry run, and it fails the same
        // way, giving a second line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> logged("login failed, result: " + SeafileClient.err_wrong_user_or_passwd) == 2);
        assertFalse(messages.contains(FamilyActivity.MSG_LOGIN_SUCCEEDED));
    }

    @Test
    public void goodLoginFindsTheFamilyLibraryAndStartsTheThreads() throws Exception {
        loginAndWait();

        // Login looks for the library named family_repo_name and creates the family cloud folder
        // on the sdcard.
        assertEquals(SeafileClient.family_repo_name, client.getFamilycloud_repo().getName());
        assertTrue(new File(client.getFamilyCloudDir()).isDirectory());
        assertTrue(client.getUploadThread().isAlive());
    }

    @Test
    public void aServerWithoutTheFamilyLibraryIsReported() throws Exception {
        // the stand-in made the library when it started; the box has none now
        assertTrue(new File(data, SeafileClient.family_repo_name).delete());
        login(PASSWORD);
        await(() -> logged("login failed, result: " + SeafileClient.no_family_cloud_repo) == 1);

        // another library is no family library either
        assertTrue(new File(data, "holidays").mkdir());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> logged("login failed, result: " + SeafileClient.no_family_cloud_repo) == 2);
    }

    @Test
    public void anUploadedPhotoLandsInTheGroupFolder() throws Exception {
        loginAndWait();
        // the upload thread points the activity at the group's folder first
        await(() -> FamilyActivity.app.getNavContext() != null);
        byte[] photo = "a family photo".getBytes("UTF-8");
        File thumb = tmp.newFile("thumb.jpg");
        Files.write(thumb.toPath(), photo);
        RecBean rec = new RecBean();
        // The name has the form HWID_time_name and is kept as the file name in the group folder.
        rec.setFileName(HWID + "_20240101120000_noon.jpg");
        // The file path and the thumbnail path are the same file, so the uploaded bytes are that
        // file's bytes.
        rec.setFilePath(thumb.getPath());
        rec.setFileThumbPath(thumb.getPath());

        assertTrue(client.uploadFilesToServer(rec));

        assertArrayEquals(photo, Files.readAllBytes(
                new File(data, "familycloud/g1/" + HWID + "_20240101120000_noon.jpg").toPath()));
    }

    @Test
    public void aPhotoAnotherMemberSharedIsListedAndDownloaded() throws Exception {
        byte[] photo = "their photo".getBytes("UTF-8");
        String name = "other01_20240101120000_beach.jpg";
        new File(data, "familycloud/g1").mkdirs();
        Files.write(new File(data, "familycloud/g1/" + name).toPath(), photo);
        loginAndWait();

        // Only the one file is on the box, so it is the first entry; the fetch completes in the
        // background, so the local copy is awaited.
        List<SeafDirent> listed = client.downloadFileListFromServer();
        assertEquals(name, listed.get(0).name);
        assertTrue(client.downloadFilesFromServer(listed));

        // Downloaded photos of group g1 are saved under g1/thumb in the family cloud folder.
        final File local = new File(client.getFamilyCloudDir(), "g1/thumb/" + name);
        await(() -> local.exists() && Arrays.equals(photo, Files.readAllBytes(local.toPath())));
    }

    @Test
    public void aVideosHDDownloadCompletesWithItsThumbnail() throws Exception {
        byte[] video = "a family video".getBytes("UTF-8");
        String remoteName = HWID + "_20240101120000_clip.mp4";
        new File(data, "familycloud/g1/video").mkdirs();
        Files.write(new File(data, "familycloud/g1/video/" + remoteName).toPath(), video);
        // a video this phone shared; its local copy is gone
        FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        // A video row keyed for clip.mp4 with its remote path under /g1/video is saved, and no
        // local file is made; downloadHDImages is asked by that local name.
        String key = FamilyCloudDBHelper.getkeyByHwIDandFileName("clip.mp4");
        FamilyCloudImage row = new FamilyCloudImage();
        row.setKey(key);
        row.setIsvideo(1);
        row.setImagetype(1);
        row.setRemoteimage("/g1/video/" + remoteName);
        dbh.saveImage(row, true);
        loginAndWait();

        client.downloadHDImages(Arrays.asList("clip.mp4"));

        // Hddownloadstatus 1 marks the HD download as done, after which the row gives the HD and
        // thumbnail paths.
        await(() -> dbh.getImageByKey(key).getHddownloadstatus() == 1);
        FamilyCloudImage done = dbh.getImageByKey(key);
        assertArrayEquals(video, Files.readAllBytes(new File(done.getHdimagepath()).toPath()));
        assertTrue(new File(done.getThumbimagepath()).isFile());
    }

    @Test
    public void aFailedDownloadDoesNotStopTheOthersWhenTheQueueIsFull() throws Exception {
        // A queue of one makes the second download wait behind the first, which fails.
        BackendDownloadThread.QUEUE_CAPACITY = 1;
        onTheBox("other01_20240101120000_a.jpg");
        onTheBox("other01_20240101120000_b.jpg");
        loginAndWait();
        List<SeafDirent> listed = client.downloadFileListFromServer();
        // the first one is gone from the box by the time it is fetched
        assertTrue(new File(data, "familycloud/g1/" + listed.get(0).name).delete());

        client.downloadFilesFromServer(listed);

        final File other = new File(client.getFamilyCloudDir(), "g1/thumb/" + listed.get(1).name);
        // The second file must still arrive even though the one before it failed.
        await(() -> other.exists());
    }

    @Test
    public void theVideoThumbnailsAreListedAndFetchedFromTheirFolder() throws Exception {
        String name = "other01_20240101120000_clip.jpg";
        // Video thumbnails sit in video_thumb of the group folder; they are listed by
        // downloadVideoFileListFromServer and saved to g1/video_thumb locally.
        byte[] thumb = onTheBox("video_thumb/" + name);
        loginAndWait();

        List<SeafDirent> listed = client.downloadVideoFileListFromServer();
        assertEquals(1, listed.size());
        assertEquals(name, listed.get(0).name);
        client.downloadVideoFilesFromServer(listed);

        final File local = new File(client.getFamilyCloudDir(), "g1/video_thumb/" + name);
        await(() -> local.exists() && Arrays.equals(thumb, Files.readAllBytes(local.toPath())));
    }

    @Test
    public void aShareLargerThanTheUploadQueueQueuesAndCountsWhatFits() {
        ArrayList<RecBean> share = new ArrayList<RecBean>();
        // The loop adds QUEUE_CAPACITY + 1 beans, one more than the queue holds.
        for (int i = 0; i <= SeafileClientUploadThread.QUEUE_CAPACITY; i++)
            share.add(new RecBean());
        // The total is a running count in StatusManager, so it is read before the share and
        // compared by difference.
        int total = StatusManager.getInstance().getUploadTotalNum();

        SeafileClientUploadThread.mediaFilesListAddAll(share);

        // Only QUEUE_CAPACITY beans are queued, and the total grows by that number, not by the one
        // left out.
        assertEquals(SeafileClientUploadThread.QUEUE_CAPACITY, SeafileClientUploadThread.mediaFilesListSize());
        assertEquals(total + SeafileClientUploadThread.QUEUE_CAPACITY, StatusManager.getInstance().getUploadTotalNum());
    }

    @Test
    public void moreUnfinishedUploadsThanTheQueueHoldsDoNotEndTheUploadThread() throws Exception {
        FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        // The capacity + 1 rows are saved in one transaction that is marked successful and ended,
        // so they are committed together before the login; each row has its own HWID-prefixed key
        // and is marked trieduploaded 1.
        dbh.getWritableDatabase().beginTransaction();
        for (int i = 0; i <= SeafileClientUploadThread.QUEUE_CAPACITY; i++) {
            FamilyCloudImage row = new FamilyCloudImage();
            row.setKey(HWID + "_" + i + ".jpg");
            row.setThumbimagepath("/sdcard/thumb/" + i + ".jpg");
            row.setTrieduploaded(1);
            dbh.saveImage(row, true);
        }
        dbh.getWritableDatabase().setTransactionSuccessful();
        dbh.getWritableDatabase().endTransaction();
        loginAndWait();

        // past the rebuild of its queue, the upload thread points the app at the group's folder
        await(() -> StatusManager.getInstance().getRootNavContext() != null);
    }
}
