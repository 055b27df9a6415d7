/*
 * Tests AudioCacheService as Android would drive it, with a local HttpServer serving audio bodies.
 * A receiver records every AudioCache and FileDownloader broadcast into events, and the tests
 * check that log, for example the order of statuses for a key or the extras of the latest
 * broadcast of an action. Robolectric only queues the services the app starts, so run() starts the
 * next one and waits for a chosen broadcast, while until() polls by idling the main looper.
 * Requests under /slow pause after 100 bytes until gate opens, so a test can cancel while a
 * download is still in progress.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dranetor.sholawatnissasabyan.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs, each run through AudioCacheService as Android starts and binds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; these strings have to match the names the app uses.
     */
    private static final String P = "com.dranetor.sholawatnissasabyan.";
    private static final String AC = P + "AudioCache.broadcast.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so a broadcast only shows up here after the looper is idled.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Every service a test creates through start() is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Counted down by the server thread once a slow response has flushed its first bytes; with a
     * count of one only the first slow request is observed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * While closed, slow responses hold back the rest of their body; the cancel test opens it, and
     * tearDown opens it in every case.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; url() reads the actual one from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a slow one is blocked on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            // A slow body is 3 << 20 = 3,145,728 bytes, any other is 4096 bytes.
            byte[] body = body(slow ? 3 << 20 : 4096);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client knows the size while the body is
            // still paused.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // A slow response sends only 100 bytes before pausing; any other sends its whole body
            // at once and skips the wait.
            int first = slow ? 100 : body.length;
            out.write(body, 0, first);
            if (first < body.length) {
                out.flush();
                requested.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the rest of the body is still written.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, first, body.length - first);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(FD + "DOWNLOADED");
        filter.addAction(FD + "CANCELLED");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(AC + action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The map is built only to find the cache folder; files left by an earlier test would make
        // a download report that it is already cached.
        File[] old = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        // listFiles gives null when the folder does not exist yet.
        for (File file : old != null ? old : new File[0]) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        // Opening the gate first lets any paused handler finish before the server stops.
        gate.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadQueuesFetchesIntoCacheFolderAndAutoplays() throws Exception {
        // The DOWNLOAD command is expected to go to the foreground at once, queue a FileDownloader
        // run, report QUEUED, DOWNLOADING and DOWNLOADED, leave foreground and send the autoplay
        // intent; a second DOWNLOAD of the same key must start nothing.
        AudioCacheService service = service();
        String key = url("a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"),
            PendingIntent.FLAG_IMMUTABLE);
        // The pending intent's action play is what the broadcast check after the download looks
        // for.
        service.onStartCommand(command("DOWNLOAD", key).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Starts the queued FileDownloader intent and waits until the cache reports the download.
        run(AC + "DOWNLOADED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        File file = new File(last(AC + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(4096, file.length());
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));

        service.onStartCommand(command("DOWNLOAD", key), 0, 3);
        // ALREADY_IN_CACHE arrives through the main looper, so the looper is idled before events
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last(AC + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing was queued, so nothing keeps the download notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty key is expected to be refused without taking the service into the foreground.
        assertFalse(service.downloadFile(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        // The test downloads a file, deletes it through the DELETE command, then puts a folder at
        // its path so the next delete fails with an error.
        AudioCacheService service = service();
        String key = download(service, "b.mp3");
        File file = new File(service.getItemPath(key));
        service.onStartCommand(command("DELETE", key), 0, 2);
        until(() -> count(AC + "DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        // After a delete the item stays in the cache with status READY instead of being dropped.
        assertEquals(CacheItemStatus.READY, service.getCacheItem(key).status);

        download(service, "b.mp3");
        File child = new File(file, "x");
        assertTrue(file.delete() && child.mkdirs());   // a folder that is not empty cannot be deleted
        // The expected error message names the path, and the item still counts as downloaded.
        service.deleteFile(key);
        until(() -> count(AC + "ERROR") == 1);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
            last(AC + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(key));
        // setUp's plain delete leaves a folder that still holds files, so the test removes child
        // and folder itself.
        assertTrue(child.delete() && file.delete());
    }

    @Test
    public void cancelEndsADownloadInProgressCancelledAndTheNextOneFetchesTheWholeFile() throws Exception {
        AudioCacheService service = service();
        String key = url("slow.mp3");
        service.downloadFile(key);
        // The downloader's request to /slow pauses after 100 bytes, so the download is still
        // running when the cancel is sent.
        ServiceController<Service> downloader = start(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        until(() -> statuses(key).contains("DOWNLOADING"));
        // The cancel starts another FileDownloader intent, which goes to the same running instance
        // with start id 2.
        service.cancelDownload(key);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Opening the gate lets the paused response end so the worker can return from the
        // cancelled download.
        gate.countDown();
        // The worker has handled the cancel intent too once it stops itself for start id 2.
        until(() -> count(FD + "CANCELLED") == 2 && shadowOf(downloader.get()).getStopSelfId() == 2);
        // The idle delivers the last broadcasts before the cache item's status is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second download is expected to write the whole 3 MiB body, not keep the partial
        // file; the byte compare covers every position.
        service.downloadFile(key);
        run(AC + "DOWNLOADED");
        assertArrayEquals(body(3 << 20), Files.readAllBytes(Paths.get(service.getItemPath(key))));
    }

    @Test
    public void itemsFromBeforeTheFirstSwitchAreKept() throws Exception {
        AudioCacheService service = service();
        // Key k is set before any cache file is current; the switch to a9 then fails because no
        // such file exists, yet k must stay.
        service.setItemFlag("k", true);
        service.switchToFile("a9");
        run(AC + "ERROR");   // there is no file a9 yet
        assertTrue(service.isDownloaded("k"));
        service.onStartCommand(command("SAVE_CACHE", null), 0, 2);
        run(AC + "SAVED");
        service.onDestroy();
        // Clearing what is registered under the name makes the next switch read a9 back from the
        // saved file.
        AudioCacheService.registerCache("a9", null);   // as in a new process

        AudioCacheService again = service();
        // Item j exists before the switch, so the loaded file has to be combined with it and not
        // replace it.
        again.setItemSizeAndStatus("j", 7, CacheItemStatus.QUEUED);
        again.switchToFile("a9");
        run(AC + "LOADED");
        assertTrue(again.isDownloaded("k") && again.hasItem("j"));
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        AudioCacheService service = service();
        // The switch reports ERROR because c4 has not been saved yet, and c4 still becomes the
        // current file.
        service.switchToFile("c4");
        run(AC + "ERROR");   // there is no file c4 yet
        service.setItemFlag("k", true);
        service.onStartCommand(command("SAVE_CACHE", null), 0, 2);
        // run returns the service that handled the save, and that service must have shown a
        // foreground notification.
        assertNotNull(shadowOf(run(AC + "SAVED")).getLastForegroundNotification());
        service.onDestroy();
        AudioCacheService.registerCache("c4", null);   // as in a new process

        AudioCacheService again = service();
        again.switchToFile("c4");
        run(AC + "LOADED");
        assertTrue(again.isDownloaded("k"));
        // LOAD_CACHE reads the current file again, and its LOADED broadcast names that file in
        // FILENAME.
        again.onStartCommand(command("LOAD_CACHE", null), 0, 2);
        run(AC + "LOADED");
        assertTrue(again.isDownloaded("k"));
        assertEquals("c4", last(AC + "LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void mergedFileJoinsTheCurrentCacheAndIsDeleted() throws Exception {
        AudioCacheService service = service();
        // Makes o5 current (ERROR as it does not exist), puts k into it, then switching to m5
        // saves o5 and reports ERROR for the missing m5.
        service.switchToFile("o5");
        run(AC + "ERROR");
        service.setItemFlag("k", true);
        service.switchToFile("m5");
        run(AC + "SAVED");
        run(AC + "ERROR");
        service.setItemStatus("j", CacheItemStatus.QUEUED);
        // Merging o5 into m5 is expected to keep j, add k, drop o5's registration and delete its
        // file.
        service.loadAndMerge("o5");
        run(AC + "LOADED");
        assertTrue(service.isDownloaded("k"));
        assertTrue(service.hasItem("j"));
        assertNull(AudioCacheService.getCache("o5"));
        until(() -> !app.getFileStreamPath("o5").exists());
        // Nothing is left under o5, so a second merge must start no service.
        service.loadAndMerge("o5");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = service();
        service.switchToFile("u6");
        run(AC + "ERROR");
        String key = url("c.mp3");
        // The download is queued while u6 is current, and its FileDownloader intent is kept to run
        // only after the switch to v6.
        service.downloadFile(key);
        String path = service.getItemPath(key);
        Intent download = shadowOf(app).getNextStartedService();
        service.switchToFile("v6");
        run(AC + "SAVED");
        run(AC + "ERROR");
        start(download);
        until(() -> count(FD + "DOWNLOADED") == 1);
        assertNotNull(shadowOf(run(AC + "DOWNLOADED")).getLastForegroundNotification());   // updater
        // The result went to u6, so the current cache v6 does not hold the key.
        assertFalse(service.hasItem(key));

        // Clearing the registration makes the switch read u6 from its file, which shows the
        // download was recorded there with the same path.
        AudioCacheService.registerCache("u6", null);
        service.switchToFile("u6");
        run(AC + "SAVED");
        run(AC + "LOADED");
        assertTrue(service.isDownloaded(key));
        assertEquals(path, service.getItemPath(key));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallsAnswerFromTheCurrentCache() {
        AudioCacheService service = service();
        // The calls go through the binder as a bound client would make them.
        AudioCache cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        cache.setItemSize("a", 5);
        cache.setItemStatus("a", CacheItemStatus.QUEUED);
        cache.setItemSizeAndStatus("b", 7, CacheItemStatus.ERROR);
        cache.setItemFlag("b", true);
        cache.downloadFile("http://host/c.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, cache.getCacheItem("a").size);
        assertEquals(CacheItemStatus.QUEUED, cache.getCacheItem("a").status);
        assertEquals(7, cache.getCacheItem("b").size);
        assertTrue(cache.isDownloaded("b") && !cache.isDownloaded("a"));
        assertTrue(cache.hasItem("a") && !cache.hasItem("z"));
        String path = cache.getItemPath("http://host/c.mp3");
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        // getItemKey is expected to turn a path made by getItemPath back into its key, even for a
        // key that was never downloaded.
        assertEquals("http://host/c.mp3", cache.getItemKey(path));
        // Only status changes are broadcast: setting a size or a flag adds no STATUS_CHANGE, so a
        // and b each show one status.
        assertEquals(Arrays.asList("QUEUED"), statuses("a"));
        assertEquals(Arrays.asList("ERROR"), statuses("b"));
    }

    @Test
    public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        AudioCacheService service = service();
        String older = download(service, "d.mp3");
        String newer = download(service, "e.mp3");
        String evicted = service.getItemPath(newer);
        // Reading an item's path counts as using it.
        String path = service.getItemPath(older);   // now the newer one is least recently used
        // With a cache size of n, the two downloads plus n - 1 new keys make n + 1 items, so
        // exactly one, the newer download, has to go.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemStatus("k" + i, CacheItemStatus.READY);
        }
        assertFalse(service.hasItem(newer));
        assertFalse(new File(evicted).exists());
        assertTrue(new File(path).exists());
        shadowOf(Looper.getMainLooper()).idle();
        // The eviction's DELETED broadcast carries the removed file's path.
        assertEquals(evicted, last(AC + "DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    private AudioCacheService service() {
        // The START action only brings the service up without giving it a job.
        return this.<AudioCacheService>start(new Intent(P + "AudioCache.action.START")
            .setClass(app, AudioCacheService.class)).get();
    }

    /** Creates the service the intent names and starts it with the intent, as Android does */
    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> start(Intent intent) {
        // Each service is created and then started once with start id 1; its controller is kept so
        // tearDown destroys it.
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = Robolectric.buildService(type, intent).create();
            controllers.add(controller);
            return controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the next service the app started and waits for the broadcast it leads to */
    private Service run(String action) throws Exception {
        // Counting first keeps a broadcast already in events from ending the wait.
        int before = count(action);
        // Takes the oldest started intent that has not been run yet.
        Service service = start(shadowOf(app).getNextStartedService()).get();
        until(() -> count(action) > before);
        return service;
    }

    private void until(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of idling and 10 ms sleep, about five seconds; the final assertion
        // fails when the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private int count(String action) {
        return (int) events.stream().filter(i -> i.getAction().equals(action)).count();
    }

    private Intent last(String action) {
        // reduce keeps the latest match; get fails when no broadcast of the action arrived.
        return events.stream().filter(i -> i.getAction().equals(action)).reduce((a, b) -> b).get();
    }

    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : events) {
            // Comparing from key's side also handles a broadcast without a FILE extra.
            if (i.getAction().equals(AC + "STATUS_CHANGE") && key.equals(i.getStringExtra(P + "extra.FILE"))) {
                list.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static byte[] body(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            // The values repeat every 251 bytes, so data written at a wrong offset that is not a
            // multiple of 251 fails an array compare.
            body[i] = (byte) (i % 251);
        }
        return body;
    }

    private static Intent command(String action, String key) {
        // Commands without a key put a null FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", key);
    }

    private String download(AudioCacheService service, String name) throws Exception {
        // Start id 1 is used for each download made here.
        service.onStartCommand(command("DOWNLOAD", url(name)), 0, 1);
        run(AC + "DOWNLOADED");
        return url(name);
    }
}
