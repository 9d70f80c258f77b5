/*
 * Runs the whole program through Main against a local HTTP server that serves a zip built in
 * memory. Before each test, APPDATA is wiped and the checkclient.url system property is pointed at
 * the server. Each test then runs Main with stdout and stderr captured and checks both the files
 * under the game directory and the captured log. The archive holds a plain file, a directory
 * entry, a nested file and a ../ entry, so the tests cover extraction, directory creation and
 * refusal of paths that leave the target.
 */
package ru.dortevex.checkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.dortevex.core.Main;

public class CheckClientTest {
    /**
     * Read from the APPDATA environment variable; new File(null) throws NullPointerException, so
     * the class fails to load where that variable is unset.
     */
    private static final File APPDATA = new File(System.getenv("APPDATA"));
    private static final File GAME_DIR = new File(APPDATA, ".bocchicraft");
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void serveZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            // Each file entry holds its own name as content, so a.txt contains the text a.txt, and
            // the directory entry gets no bytes.
            for (String name : new String[] {"a.txt", "dir/", "dir/sub/b.txt", "../outside.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.endsWith("/") ? new byte[0] : name.getBytes("UTF-8"));
            }
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/client.zip", exchange -> {
            // The length passed is the exact zip size, so the body is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(200, zip.size());
            zip.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void clearClient() throws Exception {
        if (APPDATA.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(APPDATA.toPath())) {
                // Reverse order deletes children before their parents, so each directory is empty
                // when its turn comes; the walk includes APPDATA itself.
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Set again before every test because failedDownloadIsLogged overwrites it.
        System.setProperty("checkclient.url", base + "client.zip");
    }

    private static String run() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // A single autoflushing stream takes both outputs, so info and error lines stay in the
        // order they were written.
        PrintStream out = System.out, err = System.err, capture = new PrintStream(log, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return log.toString("UTF-8");
    }

    private static void makeBig(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength extends the file to 524288000 bytes without writing data, and that size is
            // reported as 500 MB.
            raf.setLength(500L * 1024L * 1024L);
        }
    }

    @Test
    public void installsMissingClientAndSkipsEntriesOutsideIt() throws Exception {
        String log = run();
        assertEquals("a.txt", new String(Files.readAllBytes(new File(GAME_DIR, "a.txt").toPath()), "UTF-8"));
        assertTrue(new File(GAME_DIR, "dir/sub/b.txt").isFile());
        assertFalse(new File(GAME_DIR, "client.zip").exists());
        // Extracting ../outside.txt relative to GAME_DIR would land directly in APPDATA.
        assertFalse(new File(APPDATA, "outside.txt").exists());
        assertTrue(log, log.contains("Недопустимый путь в архиве: ../outside.txt"));
        assertTrue(log, log.contains("Клиент успешно установлен"));
    }

    @Test
    public void installedClientIsKeptButExcludedFoldersDoNotCount() throws Exception {
        // A large top-level game.jar counts as an installed client, so no download happens.
        makeBig(new File(GAME_DIR, "game.jar"));
        String log = run();
        assertTrue(log, log.contains("Клиент установлен (500 MB)"));
        assertFalse(log, log.contains("Скачивание"));

        clearClient();
        // The same file under mods/ is excluded from the size, so the client counts as missing and
        // gets installed.
        makeBig(new File(GAME_DIR, "mods/game.jar"));
        log = run();
        assertTrue(log, log.contains("Клиент отсутствует"));
        assertTrue(new File(GAME_DIR, "a.txt").isFile());
    }

    @Test
    public void failedDownloadIsLogged() throws Exception {
        // The server has no context for this path, so it answers 404.
        System.setProperty("checkclient.url", base + "missing.zip");
        assertTrue(run().contains("Ошибка установки клиента"));

        int closedPort;
        // Binding and then closing a socket leaves a port with no listener, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("checkclient.url", "http://127.0.0.1:" + closedPort + "/client.zip");
        assertTrue(run().contains("Ошибка установки клиента"));
    }
}
