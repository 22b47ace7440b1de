/*
 * Runs ApkUpdateManager's jobs end to end under Robolectric, against a local UpdateServer serving
 * files from a temp folder and the FetchingDownloadManager shadow, which really downloads. The
 * apkupdate.configUrl property points the manager at that server. Each test writes the debug
 * config JSON, calls checkUpdate, updateGame, showNotice or the version-file methods, and pumps
 * the main looper with await until a callback or dialog shows up. The singleton is reset before
 * each test, and the callbacks record into thread-safe holders because downloads report from other
 * threads.
 */
package com.elvilia.apkupdate;

import static com.elvilia.apkupdate.example.ExampleRun.firstView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilia.apkupdate.stubs.FetchingDownloadManager;
import com.elvilia.apkupdate.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The jobs as the app runs them, against the stub update server and download service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchingDownloadManager.class)
public class ApkUpdateManagerTest {
    /**
     * The entry handed on whenever no downloaded page is chosen.
     */
    private static final String BUILT_IN_ENTRY = "file:///android_asset/web/index.html";
    /**
     * config() writes each test's config under this folder, at the path the manager's config
     * request is expected to reach.
     */
    private static File served;
    private static HttpServer server;
    private static String base;

    private Application app;
    private Activity activity;
    private ApkUpdateManager manager;
    /**
     * Atomic holders and a copy-on-write list, because callbacks may arrive on download threads
     * while the test thread polls.
     */
    private final AtomicReference<String> entry = new AtomicReference<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final AtomicReference<Integer> end = new AtomicReference<>();
    /**
     * Records every progress value and the final state of an updateGame call.
     */
    private final UpdateResListener resListener = new UpdateResListener() {
        @Override
        public void updateProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void updateEnd(int state) {
            end.set(state);
        }
    };

    @BeforeClass
    public static void startServer() throws IOException {
        served = Files.createTempDirectory("served").toFile();
        new File(served, "com_elvilia_apkupdate_example/1").mkdirs();
        // Port 0 makes the system pick a free port, which is then read back into base.
        server = UpdateServer.start(served, 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The manager reads its config URL template from this property.
        System.setProperty("apkupdate.configUrl", base + "/packagename/version/buildType_config.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** ApkUpdateManager is a singleton: each test starts from a new one, as a new app process would. */
    @Before
    public void newManager() throws Exception {
        // Clears the static singleton and the initEnd flag, so a parsed config or finished check
        // from an earlier test does not carry over.
        Field field = ApkUpdateManager.class.getDeclaredField("manager");
        field.setAccessible(true);
        field.set(null, null);
        ApkUpdateManager.initEnd = false;
        app = RuntimeEnvironment.getApplication();
        // A set-up Activity is needed so the manager can show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ApkUpdateManager.getInstance(app);
    }

    private static void config(String json) throws IOException {
        Files.write(new File(served, "com_elvilia_apkupdate_example/1/debug_config.json").toPath(),
                json.replace("BASE", base).getBytes());
    }

    /**
     * Writes a zip with one entry and returns the file so the caller can chain calls.
     */
    private static File zip(File file, String name, String text) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes());
        }
        return file;
    }

    /**
     * Polls every 20 ms for up to 60 s, idling the main looper each round so posted callbacks run;
     * past the limit it fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long limit = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < limit);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts a check with the test activity and waits until an entry is handed on.
     */
    private String checkUpdate() throws InterruptedException {
        manager.checkUpdate(app, activity, true, entry::set);
        await(() -> entry.get() != null);
        return entry.get();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void checkUpdateUpdatesHallThenHandsOnEntry() throws Exception {
        // The config offers part0 at version 2; the check must download and unzip it, yet still
        // hand on the built-in entry.
        zip(new File(served, "part0.zip"), "assets/part0src/index.html", "hall 2");
        config("{\"versionCode\": 1, \"resList\": [{\"name\": \"part0\", \"version\": 2, \"url\": \"BASE/part0.zip\"}]}");
        assertEquals(BUILT_IN_ENTRY, checkUpdate());
        assertEquals(2, manager.getGameVersion(app, "part0"));
        assertEquals("hall 2", read(new File(ApkUpdateManager.BASE_PATH, "assets/part0src/index.html")));
    }

    @Test
    public void configMissingOrServerDownHandsOnBuiltInEntry() throws Exception {
        // Without a config file the server answers 404.
        new File(served, "com_elvilia_apkupdate_example/1/debug_config.json").delete();
        assertEquals(BUILT_IN_ENTRY, checkUpdate());

        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("apkupdate.configUrl", "http://127.0.0.1:" + closedPort + "/packagename/version/buildType_config.json");
        try {
            // Needs a fresh manager and a cleared entry so the second check really runs.
            newManager();
            entry.set(null);
            assertEquals(BUILT_IN_ENTRY, checkUpdate());
        } finally {
            // Restores the property so later tests reach the server again.
            System.setProperty("apkupdate.configUrl", base + "/packagename/version/buildType_config.json");
        }
    }

    @Test
    public void useLocalChoosesBetweenBuiltInAndDownloadedEntry() throws Exception {
        config("{\"useLocal\": false, \"versionCode\": 1}");
        manager.writeVersionFile(5);
        File index = new File(ApkUpdateManager.BASE_PATH, "5/index.html");
        index.getParentFile().mkdirs();
        index.createNewFile();
        assertEquals("file://" + index.getPath(), checkUpdate());

        config("{\"useLocal\": true, \"versionCode\": 1}");
        entry.set(null);
        assertEquals(BUILT_IN_ENTRY, checkUpdate());
    }

    /**
     * versionCode 2 is above the 1 the other configs use, so a new APK is offered. force 1 must
     * hide No and force 0 must show it.
     */
    private DownloadDialog offerApk(String apkUrl, int force) throws Exception {
        config("{\"versionCode\": 2, \"apkUrl\": \"" + apkUrl + "\", \"force\": " + force + "}");
        manager.checkUpdate(app, activity, true, entry::set);
        await(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(force == 1 ? View.GONE : View.VISIBLE, dialog.btnNo.getVisibility());
        return dialog;
    }

    @Test
    public void newerApkYesDownloadsAndOpensInstaller() throws Exception {
        // 100,000 bytes with one non-zero byte, so the byte comparison checks content and not only
        // length.
        byte[] apk = new byte[100000];
        apk[7] = 7;
        Files.write(new File(served, "app-2.apk").toPath(), apk);
        DownloadDialog dialog = offerApk("BASE/app-2.apk", 1);
        dialog.btnYes.performClick();
        // peek waits without consuming the intent; get then takes it for the checks.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertNotNull(installer.getData());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-2.apk").toPath()));
        // Waits for the dialog's first TextView, its status text, to show the installing message.
        await(() -> "安装中...".equals(firstView(dialog.findViewById(android.R.id.content), TextView.class).getText().toString()));
        // Nothing is handed on while the installer is open.
        assertNull(entry.get());
    }

    @Test
    public void newerApkNoHandsOnEntry() throws Exception {
        offerApk("BASE/app-2.apk", 0).btnNo.performClick();
        await(() -> entry.get() != null);
        assertEquals(BUILT_IN_ENTRY, entry.get());
    }

    @Test
    public void newerApkDownloadFailingToastsAndHandsOnEntry() throws Exception {
        // missing.apk returns 404 on every attempt, so after the retries the user sees the network
        // toast and the entry is handed on anyway.
        offerApk("BASE/missing.apk", 0).btnYes.performClick();
        await(() -> entry.get() != null);
        assertEquals(BUILT_IN_ENTRY, entry.get());
        assertEquals("请在连接网络下更新游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateGameDownloadsUnzipsAndWritesVersion() throws Exception {
        zip(new File(served, "part1.zip"), "assets/part1src/game.js", "game 3");
        config("{\"versionCode\": 1, \"resList\": [{\"name\": \"part1\", \"version\": 3, \"url\": \"BASE/part1.zip\"}]}");
        checkUpdate();
        // Version 3 in the config is newer than the unset local version, so an update is needed.
        assertTrue(manager.needUpdateGame("part1"));
        manager.updateGame(app, "part1", resListener);
        await(() -> end.get() != null);
        // State 1 means the resources can be used; the version is written and the zip unzipped
        // under BASE_PATH.
        assertEquals(1, (int) end.get());
        assertFalse(progress.isEmpty());
        assertEquals(3, manager.getGameVersion(app, "part1"));
        assertEquals("game 3", read(new File(ApkUpdateManager.BASE_PATH, "assets/part1src/game.js")));
        assertFalse(manager.needUpdateGame("part1"));
    }

    @Test
    public void updateGameDownloadFailingOrCorruptEndsZero() throws Exception {
        byte[] whole = Files.readAllBytes(zip(new File(served, "part4.zip"), "assets/part4src/game.js", "game 4").toPath());
        Files.write(new File(served, "cut.zip").toPath(), Arrays.copyOf(whole, 56));//the entry's header and part of its data
        // part2's zip is missing (404) and part4's zip is cut short; both must end with 0 and
        // leave the version unset at -1.
        config("{\"versionCode\": 1, \"resList\": [{\"name\": \"part2\", \"version\": 1, \"url\": \"BASE/missing.zip\"},"
                + " {\"name\": \"part4\", \"version\": 1, \"url\": \"BASE/cut.zip\"}]}");
        checkUpdate();
        manager.updateGame(app, "part4", resListener);
        await(() -> end.get() != null);
        // getAndSet(null) clears the state so the second await waits for a new result.
        assertEquals(0, (int) end.getAndSet(null));
        assertEquals(-1, manager.getGameVersion(app, "part4"));
        manager.updateGame(app, "part2", resListener);
        await(() -> end.get() != null);
        assertEquals(0, (int) end.get());
        assertEquals(-1, manager.getGameVersion(app, "part2"));
    }

    @Test
    public void updateGameWithNothingToDownloadEndsByResources() throws Exception {
        // Without a resList entry, updateGame ends at once, so no await is needed: 1 when the
        // game's resources exist, 0 otherwise.
        manager.updateGame(app, "part0", resListener);//shipped in the app's assets
        assertEquals(1, (int) end.getAndSet(null));
        manager.updateGame(app, "part7", resListener);
        assertEquals(0, (int) end.getAndSet(null));
        // Once part7's src folder exists under BASE_PATH, the same call ends with 1.
        new File(ApkUpdateManager.BASE_PATH, "assets/part7src").mkdirs();//downloaded before
        manager.updateGame(app, "part7", resListener);
        assertEquals(1, (int) end.get());
    }

    @Test
    public void versionFilesReadMinusOneUntilWritten() throws Exception {
        // -1 means no version has been written for this game.
        assertEquals(-1, manager.getGameVersion(app, "part3"));
        manager.setGameVersion("part3", 4);
        assertEquals(4, manager.getGameVersion(app, "part3"));
        // The version is written as plain text, e.g. 6 gives the file content "6".
        assertTrue(manager.writeVersionFile(6));
        assertEquals("6", read(new File(ApkUpdateManager.BASE_PATH, "versionFile")));
        File file = new File(app.getCacheDir(), "someVersion");
        assertTrue(manager.writeVersionFileAndPath(file.getPath(), 7));
        assertEquals("7", read(file));
    }

    @Test
    public void showNoticeShowsImage() throws Exception {
        // An 8×4 PNG, which is enough for BitmapFactory to decode.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(served, "notice.png"));
        config("{\"versionCode\": 1, \"notice\": \"BASE/notice.png\"}");
        checkUpdate();
        manager.showNotice(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        ImageView image = firstView(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), ImageView.class);
        // Waits for the background fetch and its UI-thread post to set the image.
        await(() -> image.getDrawable() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unzipExtractsAndRefusesEntriesOutsideDir() throws Exception {
        File dir = new File(app.getCacheDir(), "unzip");
        // Extracts the zip shipped in the app's assets.
        ZipUtil.UnZipAssetsFolder(app, "assets/part0internal", dir.getPath());
        assertTrue(new File(dir, "assets/part0src/index.html").isFile());
        // The entry "../evil.txt" would land beside dir, outside it.
        File evil = zip(new File(app.getCacheDir(), "evil.zip"), "../evil.txt", "outside");
        try {
            ZipUtil.UnZipFolder(evil.getPath(), dir.getPath());
            fail("an entry outside the dir was unzipped");
        } catch (IOException expected) {
            assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
        }
    }
}
