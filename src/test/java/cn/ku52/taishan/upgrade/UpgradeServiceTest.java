/*
 * Runs UpgradeService.main as a release tool that reads the version from standard input. The test
 * then checks the version.properties it writes and the list.txt it builds under dist/jar/VERSION.
 */
package cn.ku52.taishan.upgrade;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The release tool with stubs/build.sh, in surefire's scratch folder target/work. */
class UpgradeServiceTest {

    @Test
    void releaseToolBuildsAndListsJars() throws Exception {
        Files.copy(Paths.get("../../stubs/build.sh"), Paths.get("build.sh"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        InputStream in = System.in;
        // main reads the release version from standard input, and the original stream is restored
        // in finally so that later tests are unaffected.
        System.setIn(new ByteArrayInputStream("2.0.0\n".getBytes()));
        try {
            UpgradeService.main(new String[0]);
        } finally {
            System.setIn(in);
        }

        assertEquals("version.basic=2.0.0", new String(Files.readAllBytes(Paths.get("basic/basic-svc/src/main/resources/version.properties"))));
        List<String> expected = new ArrayList<>();
        String[][] jars = {{"KushuBasic", "basic-svc"}, {"KushuSchedule", "schedule-svc"}, {"KushuFinance", "finance-svc"},
                {"KushuTransfer", "transfer"}, {"KushuGateway", "gateway"}};
        for (String[] jar : jars) {
            String name = jar[1] + "-0.0.1-SNAPSHOT.jar";
            Path file = Paths.get("dist/jar/2.0.0", name);
            // Each expected line holds the service, the jar name, the hex MD5 of the jar built for
            // 2.0.0 and its URL under /update/2.0.0/, and the lines must come in exactly this
            // order.
            expected.add(jar[0] + " " + name + " " + DigestUtils.md5DigestAsHex(Files.readAllBytes(file)) + " https://updates.example/update/2.0.0/" + name);
        }
        assertEquals(expected, Files.readAllLines(Paths.get("dist/jar/2.0.0/list.txt")));
    }
}
