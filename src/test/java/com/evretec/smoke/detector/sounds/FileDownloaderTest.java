/*
 * Tests the FileDownloader service end to end against a local HTTP server. Each test starts the
 * service with an intent carrying source URI, target path and timestamp extras, then waits through
 * Host until the expected local broadcasts arrive. It then checks the written file, the broadcast
 * sequence and extras, and the requests the server logged. The fields build a fresh Server, Host
 * and Rec for each test, and Host must come before Rec, because Host's constructor drops the
 * LocalBroadcastManager instance that Rec registers on. tearDown stops the server and frees any
 * handler still blocked on the gate.
 */
package com.evretec.smoke.detector.sounds;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extra keys are X plus a name; actions and broadcasts are FD plus "action." or "broadcast."
     * and a name.
     */
    static final String X = "com.evretec.smoke.detector.sounds.extra.";
    static final String FD = "com.evretec.smoke.detector.sounds.FileDownloader.";
    /**
     * Twenty bytes, which Server sends as two halves of ten, so a finished download reports 20 for
     * both progress and total.
     */
    static final byte[] BODY = "RIFF-tone-0123456789".getBytes();

    /** /404 fails, *.html is text/html, /slow* sends its second half once gate opens. */
    static final class Server {
        final HttpServer http;
        /**
         * No permits at first, so a /slow handler blocks after its first ten bytes until the test
         * releases one.
         */
        final Semaphore gate = new Semaphore(0);
        /**
         * Written from the server's pool threads while the test thread reads it, hence the
         * copy-on-write list; a request without Accept is logged as "path null".
         */
        final List<String> asked = new CopyOnWriteArrayList<>();

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                asked.add(path + " " + ex.getRequestHeaders().getFirst("Accept"));
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is always 20, and the same body is sent even with status 404.
                ex.sendResponseHeaders(path.equals("/404") ? 404 : 200, BODY.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(BODY, 0, 10);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        gate.acquireUninterruptibly();
                    }
                    out.write(BODY, 10, 10);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // Extra permits let any handler still waiting on the gate finish its response rather
            // than stay blocked.
            gate.release(9);
            http.stop(0);
        }
    }

    /** Records the local broadcasts prefix + "broadcast." + each name. */
    static class Rec extends BroadcastReceiver {
        final List<Intent> got = new CopyOnWriteArrayList<>();
        final String prefix;

        Rec(String prefix, String... names) {
            this.prefix = prefix + "broadcast.";
            IntentFilter filter = new IntentFilter();
            for (String name : names) {
                filter.addAction(this.prefix + name);
            }
            // Lets broadcasts that carry CATEGORY_DEFAULT match; a broadcast with a category the
            // filter lacks would be missed.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        Intent last(String name) {
            // The newest broadcast of that name, or null if none has arrived yet.
            return got.stream().filter(i -> i.getAction().equals(prefix + name)).reduce((a, b) -> b).orElse(null);
        }

        /** NAME:FROM_URI of each broadcast but DOWNLOADING and PROGRESS. */
        List<String> ends() {
            return got.stream().map(i -> i.getAction().substring(prefix.length()) + ":" + i.getStringExtra(X + "FROM_URI"))
                    .filter(e -> !e.matches("(DOWNLOADING|PROGRESS):.*")).collect(toList());
        }
    }

    private final Server server = new Server();
    private final Host host = new Host();
    private final Rec rec = new Rec(FD, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    private final File dir = host.app.getDir("downloads", Context.MODE_PRIVATE);

    public FileDownloaderTest() throws IOException {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent get(String uri, String toPath) {
        // TIMESTAMP 1000 is what the cancel test matches against: a cancel carrying 999 leaves the
        // download running.
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", toPath).putExtra(X + "TIMESTAMP", 1000L);
    }

    @Test
    public void downloadsIntoDirectoryUnderNameFromUrl() throws IOException {
        String url = server.url("/sounds/tone.mp3");
        // TO_PATH is a directory here, so the file name is taken from the URL's last segment,
        // giving tone.mp3.
        host.app.startService(get(url, dir.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*"));
        host.await(() -> rec.last("DOWNLOADED") != null);

        File file = new File(dir, "tone.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), rec.last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // DOWNLOADING must be the very first broadcast, and the last PROGRESS must show all 20 of
        // 20 bytes.
        assertEquals(FD + "broadcast.DOWNLOADING", rec.got.get(0).getAction());
        assertEquals(20L, rec.last("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(20L, rec.last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(asList("DOWNLOADED:" + url), rec.ends());
        assertEquals(asList("/sounds/tone.mp3 audio/*"), server.asked);
    }

    @Test
    public void keptFileRefusedTypeFailureAndMissingPath() throws IOException {
        File kept = Files.write(new File(dir, "kept.mp3").toPath(), "old".getBytes()).toFile();
        // With OVERWRITE false and the target already present, the service reports DOWNLOADED
        // without fetching; the later asserts check the old contents and the absent request.
        host.app.startService(get(server.url("/kept.mp3"), kept.getPath()).putExtra(X + "OVERWRITE", false));
        host.app.startService(get(server.url("/page.html"), dir + "/page.mp3")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html"))));
        host.app.startService(get(server.url("/404"), dir + "/404.mp3"));
        host.app.startService(get(server.url("/no-path.mp3"), null));
        // The four downloads end in the order they were started, which the fixed indexes 2 and 4
        // below also rely on.
        host.await(() -> rec.ends().size() == 4);

        assertEquals(asList("DOWNLOADED:" + server.url("/kept.mp3"), "ERROR:" + server.url("/page.html"),
                "ERROR:" + server.url("/404"), "ERROR:" + server.url("/no-path.mp3")), rec.ends());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(kept.toPath()));
        assertFalse(server.asked.toString().contains("/kept.mp3"));
        assertTrue(rec.got.get(2).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // A refused MIME type leaves no file behind at the target path.
        assertFalse(new File(dir, "page.mp3").exists());
        assertTrue(rec.got.get(4).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // A null TO_PATH fails before any request, with the app's invalid-parameters message.
        assertEquals(host.app.getString(R.string.error_invalid_parameters), rec.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    private void cancel(String uri, long timestamp) {
        // The explicit component lets Host deliver the intent to FileDownloader; pump() hands it
        // over at once.
        host.app.startService(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp));
        host.pump();
    }

    @Test
    public void cancelFollowsUriAndTimestampRules() {
        String url = server.url("/slow.mp3");
        File file = new File(dir, "slow.mp3");
        host.app.startService(get(url, file.getPath()));
        // Waiting for a PROGRESS broadcast ensures the download is in flight, held by the gate
        // after its first ten bytes.
        host.await(() -> rec.last("PROGRESS") != null);
        // A different URI, an empty URI and an older timestamp (999 against 1000) each leave the
        // download running, so no end broadcast appears.
        cancel(server.url("/other.mp3"), 0L);
        cancel("", 0L);
        cancel(url, 999L);
        assertEquals(0, rec.ends().size());

        cancel(url, 1000L);
        assertEquals(asList("CANCELLED:" + url), rec.ends());
        // Opening the gate lets the server finish its response; the sentinel with no path is
        // queued behind the cancelled job, so its ERROR shows that the job has finished.
        server.gate.release();
        host.app.startService(get("sentinel", null));
        host.await(() -> rec.last("ERROR") != null);

        // The cancel requests themselves are no downloads.
        assertEquals(asList("CANCELLED:" + url, "CANCELLED:" + url, "ERROR:sentinel"), rec.ends());
        // The partly written file is gone after the cancel.
        assertFalse(file.exists());

        // A cancel with no extras at all cancels whatever is current.
        host.app.startService(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class));
        host.pump();
        // The fourth end entry, after the three asserted above, is the one this cancel produced.
        assertEquals("CANCELLED:sentinel", rec.ends().get(3));
    }
}
