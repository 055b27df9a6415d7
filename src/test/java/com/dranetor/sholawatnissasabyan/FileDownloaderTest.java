/*
 * Tests FileDownloader against a local HttpServer whose path picks the reply: /song.mp3 gives four
 * bytes, /page an HTML type, /gone.mp3 a 404, /cut.mp3 breaks off after nine bytes, and /slow.mp3
 * pauses after 2 MiB until a cancel has been sent. The server records each request's Accept
 * header, and a receiver collects every FileDownloader broadcast into got. Most tests call
 * onHandleIntent directly so the download runs on the test thread; the cancel tests go through
 * onStartCommand so the download runs on the service's worker.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.dranetor.sholawatnissasabyan.", B = P + "FileDownloader.broadcast.";
    /**
     * 6 << 20 = 6,291,456 bytes for the slow body.
     */
    private static final int BIG = 6 << 20;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private final List<Intent> got = new ArrayList<>();
    /**
     * The server thread adds while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * started opens once the first 2 MiB of a slow body are flushed; cancelSent is opened by the
     * test after its cancel, and the server waits at most ten seconds for it.
     */
    private final CountDownLatch started = new CountDownLatch(1), cancelSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Recorded before any reply, so a test can tell whether a request was made at all.
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cut.mp3")) {
                // A length of 0 means chunked encoding; throwing from the handler then ends the
                // exchange with an unfinished body.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(new byte[9]);
                ex.getResponseBody().flush();
                throw new IllegalStateException("the connection drops after a part of the file");
            }
            boolean slow = path.equals("/slow.mp3");
            byte[] body = slow ? new byte[BIG] : "song".getBytes();
            // The mixed-case type with a charset checks that text/html is still refused in that
            // form.
            ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "TEXT/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(path.equals("/gone.mp3") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Other paths write nothing here and their whole body in the second write.
                int first = slow ? 2 << 20 : 0;
                out.write(body, 0, first);
                if (slow) {
                    out.flush();
                    started.countDown();
                    cancelSent.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (Exception e) { /* the client went away */ }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { got.add(intent); }
        };
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(B + a);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() { server.stop(0); }

    private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    private Intent request(String path, String to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", url(path)).putExtra(P + "extra.TO_PATH", to)
            .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
            .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    private void run(Intent intent) {
        // The download runs on the test thread; idling then delivers the broadcasts
        // LocalBroadcastManager queued.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got) if (i.getAction().equals(B + action)) list.add(i);
        return list;
    }

    /**
     * Reads the first broadcast of the action and fails when there is none.
     */
    private String extra(String action, String name) { return of(action).get(0).getStringExtra(P + "extra." + name); }

    @Test
    public void downloadsIntoAFileWithProgress() throws Exception {
        File to = new File(tmp.getRoot(), "a.mp3");
        run(request("/song.mp3", to.getPath()));
        assertEquals(to.getPath(), extra("DOWNLOADING", "TO_PATH"));
        Intent progress = of("PROGRESS").get(0);
        // For a four-byte body both the progress and total extras are 4.
        assertEquals(4, progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals(4, progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
        assertEquals(to.getPath(), extra("DOWNLOADED", "TO_PATH"));
        assertEquals("song", new String(Files.readAllBytes(to.toPath())));
        assertEquals(List.of("audio/*"), accepts);
    }

    @Test
    public void namesTheFileFromTheUrlInAFolder() {
        // Given a folder, the file is named after the URL's last path segment.
        run(request("/song.mp3", tmp.getRoot().getPath()));
        File to = new File(tmp.getRoot(), "song.mp3");
        assertEquals(to.getPath(), extra("DOWNLOADED", "TO_PATH"));
        assertEquals(4, to.length());
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File to = tmp.newFile("old.mp3");
        // With OVERWRITE false an existing file is reported as downloaded, kept empty, and no
        // request is made.
        run(request("/song.mp3", to.getPath()).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(to.getPath(), extra("DOWNLOADED", "TO_PATH"));
        assertEquals(0, to.length());
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void refusesUnacceptableTypesAndFailedResponses() {
        File to = new File(tmp.getRoot(), "page.mp3");
        run(request("/page", to.getPath()));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
        // Clearing got makes the next lookup find the 404 error, not the HTML one.
        got.clear();
        run(request("/gone.mp3", to.getPath()));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("404"));
        run(request("/cut.mp3", to.getPath()));
        // The 404 and the broken reply each add one error, and neither leaves a file behind.
        assertEquals(2, of("ERROR").size());
        assertFalse(to.exists());
        assertTrue(of("DOWNLOADED").isEmpty());
    }

    @Test
    public void missingUriOrPathIsAnError() {
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters);
        // A null target path and a null URI both end with the invalid-parameters message before
        // any request.
        run(request("/song.mp3", null));
        run(request("/song.mp3", tmp.getRoot().getPath()).putExtra(P + "extra.FROM_URI", (String) null));
        assertEquals(2, of("ERROR").size());
        for (Intent i : of("ERROR")) assertEquals(invalid, i.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void cancelWithoutExtrasIsBroadcastAndAQueuedCancelIsNoDownload() {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        Intent other = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("/other.mp3"));
        // A cancel for a URL that is not downloading, handled directly or passed to
        // onStartCommand, is expected to send nothing, so the single CANCELLED comes from the
        // cancel without extras.
        service.onHandleIntent(other);   // as the worker gets a cancel that matched no download
        service.onStartCommand(other, 0, 1);
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, of("CANCELLED").size());
        assertNull(extra("CANCELLED", "FROM_URI"));
        assertTrue(of("ERROR").isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(tmp.getRoot(), "slow.mp3");
        Intent intent = request("/slow.mp3", to.getPath());
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // onStartCommand hands the intent to the IntentService worker, so the download runs in the
        // background.
        service.onStartCommand(intent, 0, 1);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The cancel names the same URI and arrives while the response is paused.
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
            .putExtra(P + "extra.FROM_URI", url("/slow.mp3")), 0, 2);
        // Releasing the server lets the worker read on and notice the cancel.
        cancelSent.countDown();
        // One CANCELLED comes from the cancel request, the second once the download has returned.
        for (long end = System.currentTimeMillis() + 10000; of("CANCELLED").size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, of("CANCELLED").size());
        // The partly written file is removed and no DOWNLOADED is sent.
        assertFalse(to.exists());
        assertTrue(of("DOWNLOADED").isEmpty());
    }
}
