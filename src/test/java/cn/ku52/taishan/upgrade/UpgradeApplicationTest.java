/*
 * Tests the updater end to end against a separate HTTP server process that serves the release
 * folder. That process starts once on a free port and is awaited before any test runs. Before each
 * test the download folder is removed and an installed basic jar of version 1.0.0 is written. Each
 * test fills the release folder, runs either the whole Spring application or a hand-wired
 * UpgradeService, and then inspects the jar and download folders.
 */
package cn.ku52.taishan.upgrade;

import cn.hutool.core.io.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.DigestUtils;

import static org.junit.jupiter.api.Assertions.*;

/** The updater against stubs/UpdateServer.java, in surefire's scratch folder target/work. */
class UpgradeApplicationTest {
    /**
     * The server takes its version from this folder's name, 1.0.1, and answers that there is no
     * update only when the reported basic version equals it.
     */
    static final Path RELEASE = Paths.get("dist/jar/1.0.1");
    static final String BASIC = "basic-svc-0.0.1-SNAPSHOT.jar";
    static Process stub;
    static String stubUrl;

    @BeforeAll
    static void startStub() throws IOException {
        int port;
        // Port 0 lets the OS choose a free port, and the socket closes again so that the server
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(RELEASE);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The path is relative to the working folder target/work, two levels below the project
        // root, and java runs the source file directly.
        stub = new ProcessBuilder(java, "../../stubs/UpdateServer.java", RELEASE.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Echoes the server's output until the line it prints after starting, so tests begin only
        // once it accepts requests.
        for (String line = out.readLine(); !line.startsWith("listening"); line = out.readLine()) {
            System.out.println(line);
        }
        stubUrl = "http://localhost:" + port;
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void clean() throws IOException {
        FileUtil.del(new File("download"));
        FileUtil.del(new File("jar"));
        Files.createDirectories(Paths.get("jar"));
        Files.write(Paths.get("jar", BASIC), basicJar("1.0.0"));
    }

    /**
     * basicJar("1.0.1") gives one entry whose text is version.basic=1.0.1, the value
     * Version().getBasicVersion() reads back from the installed jar.
     */
    static byte[] basicJar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("BOOT-INF/classes/version.properties"));
            zip.write(("version.basic=" + version).getBytes());
        }
        return bytes.toByteArray();
    }

    /** Puts the file into the release and returns its line of list.txt. */
    static String release(String service, String name, byte[] content) throws IOException {
        Files.write(RELEASE.resolve(name), content);
        // The URL's host is never contacted, because when the server serves list.txt it swaps each
        // four-field line's URL for its own.
        return service + " " + name + " " + DigestUtils.md5DigestAsHex(content) + " https://updates.example/update/1.0.1/" + name;
    }

    static UpgradeService service() {
        // Sets the package-private fields directly, without Spring, and points the update endpoint
        // and the gateway at the local server.
        UpgradeService service = new UpgradeService();
        service.updateHttpUrl = stubUrl + "/update";
        service.gatewayUrl = stubUrl;
        service.accessKey = "test";
        return service;
    }

    @Test
    void updaterReplacesJarsAndEnds() throws Exception {
        byte[] basic = basicJar("1.0.1");
        byte[] gateway = "gateway 1.0.1".getBytes();
        Files.write(RELEASE.resolve("list.txt"), Arrays.asList(release("KushuBasic", BASIC, basic),
                release("KushuGateway", "gateway-0.0.1-SNAPSHOT.jar", gateway)));

        ConfigurableApplicationContext context = SpringApplication.run(UpgradeApplication.class,
                "--update.url=" + stubUrl + "/update", "--gateway.url=" + stubUrl);
        // Waits up to 240 × 0.5 s = 120 s for the application to close its own context after
        // upgrading.
        for (int i = 0; i < 240 && context.isActive(); i++) {
            Thread.sleep(500);
        }
        assertFalse(context.isActive());
        assertArrayEquals(basic, Files.readAllBytes(Paths.get("jar", BASIC)));
        assertArrayEquals(gateway, Files.readAllBytes(Paths.get("jar/gateway-0.0.1-SNAPSHOT.jar")));
    }

    @Test
    void upToDateDownloadsNothing() throws Exception {
        // With the installed version equal to the release's 1.0.1, the server answers status false
        // and nothing should be fetched.
        Files.write(Paths.get("jar", BASIC), basicJar("1.0.1"));
        assertEquals("1.0.1", new Version().getBasicVersion());
        Files.write(RELEASE.resolve("list.txt"), Arrays.asList(release("KushuBasic", BASIC, basicJar("1.0.1"))));

        service().update();
        assertFalse(new File("download", BASIC).exists());
    }

    @Test
    void md5MismatchLeavesJarAsItWas() throws Exception {
        Files.write(RELEASE.resolve("list.txt"), Arrays.asList(release("KushuBasic", BASIC, basicJar("1.0.1"))));
        // The jar is replaced after its MD5 went into list.txt, so the downloaded bytes no longer
        // match the listed checksum.
        Files.write(RELEASE.resolve(BASIC), "tampered".getBytes());

        RuntimeException e = assertThrows(RuntimeException.class, () -> service().update());
        assertTrue(e.getMessage().startsWith("md5校验失败"));
        assertArrayEquals(basicJar("1.0.0"), Files.readAllBytes(Paths.get("jar", BASIC)));
    }

    @Test
    void filenameOutsideFoldersIsRefusedBeforeDownload() throws Exception {
        // The first entry is valid, but the second names ../x.jar, and the server rewrites that
        // entry's URL to its base plus that name.
        Files.write(RELEASE.resolve("list.txt"), Arrays.asList(release("KushuBasic", BASIC, basicJar("1.0.1")),
                "KushuBasic ../x.jar " + DigestUtils.md5DigestAsHex("x".getBytes()) + " " + stubUrl + "/update/1.0.1/" + BASIC));

        assertThrows(RuntimeException.class, () -> service().update());
        // No download folder at all shows that the bad name was refused before even the valid
        // entry was fetched.
        assertFalse(new File("download").exists());
        assertFalse(new File("x.jar").exists());
    }

    @Test
    void downAllSkipsFileWithSameMd5() throws Exception {
        // Only the served file is written here, because downAll takes its list directly and needs
        // no list.txt.
        release("KushuGateway", "gateway-0.0.1-SNAPSHOT.jar", "new".getBytes());
        Files.createDirectories(Paths.get("download"));
        Files.write(Paths.get("download/gateway-0.0.1-SNAPSHOT.jar"), "same".getBytes());

        // The listed MD5 matches the bytes already in download, not the served "new", so content
        // that stays unchanged shows that nothing was fetched.
        service().downAll(Arrays.asList(FileInfo.builder().serviceName("KushuGateway").filename("gateway-0.0.1-SNAPSHOT.jar")
                .md5(DigestUtils.md5DigestAsHex("same".getBytes())).url(stubUrl + "/update/1.0.1/gateway-0.0.1-SNAPSHOT.jar").build()));
        assertEquals("same", new String(Files.readAllBytes(Paths.get("download/gateway-0.0.1-SNAPSHOT.jar"))));
    }

    @Test
    void parseSplitsCrlfLinesAndSkipsOthers() {
        // "bad line" has two fields instead of four and is dropped, and the "u1" check confirms
        // that the CRLF's carriage return is not kept.
        List<FileInfo> list = new UpgradeService().parse("KushuBasic basic.jar m1 u1\r\nbad line\r\nKushuGateway gateway.jar m2 u2\n");
        assertEquals(2, list.size());
        assertEquals("u1", list.get(0).getUrl());
        assertEquals("gateway.jar", list.get(1).getFilename());
    }

    @Test
    void heldLockRunsNothing() {
        AtomicBoolean ran = new AtomicBoolean();
        AtomicBoolean inner = new AtomicBoolean(true);
        // The inner call locks the same file while the outer one still holds it in this JVM, which
        // Lock treats as busy, so inner ends false.
        assertTrue(new Lock().mutexRun("download/upgrade.lock",
                () -> inner.set(new Lock().mutexRun("download/upgrade.lock", () -> ran.set(true)))));
        assertFalse(inner.get());
        assertFalse(ran.get());
    }
}
