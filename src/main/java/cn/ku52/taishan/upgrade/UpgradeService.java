/*
 * Asks a configured server whether an update is due, sending version numbers gathered from gateway
 * endpoints and from the installed basic jar. When the reply's status is "true", its data field is
 * a URL to a plain-text list. Each jar in that list is downloaded into download/, checked against
 * its MD5, and copied over jar/. On Windows the listed services are stopped before the copy and
 * restarted afterwards, even if the copy fails. A minute later the versions are reported again; a
 * separate main builds a release and writes the list in the four-field format that parse reads.
 */
package cn.ku52.taishan.upgrade;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.lang.Console;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UpgradeService {
    private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

    /**
     * The update URL is queried with the version map as parameters, the access key travels as one
     * more parameter, and the gateway URL is the base for the version endpoints.
     */
    @Value("${update.url}")
    String updateHttpUrl;
    @Value("${transfer.access_key}")
    String accessKey;
    @Value("${gateway.url}")
    String gatewayUrl;

    /**
     * saveFilename must have a parent component, as the download/ paths from downAll do. Any
     * existing file is deleted first, so each download starts from empty.
     */
    public void down(String url, String saveFilename) throws IOException, InterruptedException {
        log.info("下载"+url);
        File file = new File(saveFilename);
        File path = new File(file.getParent());
        if (!path.exists()) {
            path.mkdirs();
        }
        if(file.exists()){
            file.delete();
        }
        HttpUtil.downloadFile(url, new File(saveFilename), new StreamProgress(){

            // The byte count at the last printed progress line; a new line prints only after more
            // than 4 MiB more arrives. For example, one line prints past 4,194,304 bytes, and the
            // next only after that count plus another 4,194,304.
            long val = 0;
            @Override
            public void start() {
                Console.log("{} 开始下载", DateUtil.now());
            }

            @Override
            public void progress(long progressSize) {
                if(progressSize-val>1024*1024*4) {
                    val = progressSize;
                    Console.log("{} 已下载 {}", DateUtil.now(), FileUtil.readableFileSize(progressSize));
                }
            }

            @Override
            public void finish() {
                Console.log("{} 下载完成", DateUtil.now());
            }
        });

    }

    /**
     * Returns null when the file can't be opened or read. Callers compare with
     * expected.equals(md5(...)), so a missing file counts as a mismatch instead of throwing.
     */
    public String md5(String filename) {
        try (FileInputStream in = new FileInputStream(new File(filename))) {
            return DigestUtil.md5Hex(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runtime.exec with a single string splits it on whitespace, so main's "./build.sh <version>"
     * passes the version as the first argument; the call blocks and returns the exit code.
     */
    public int run(String cmd) throws IOException, InterruptedException {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(cmd);
        return p.waitFor();
    }

    /**
     * The array form passes each argument as given. The call waits for the command to exit, and
     * update ignores the exit code.
     */
    private int runCommand(String... cmd) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(cmd);
        return p.waitFor();
    }

    /**
     * Resolves filename against the absolute, normalized base and rejects anything outside it. For
     * example, "../x.jar" under download normalizes to a sibling of download and is rejected. A
     * name that normalizes to the base itself, such as ".", is rejected too.
     */
    private static void checkInside(String base, String filename) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = basePath.resolve(filename).normalize();
        if (!target.startsWith(basePath) || target.equals(basePath)) {
            throw new RuntimeException("invalid filename:" + filename);
        }
    }

    /**
     * The order is: check names, download, verify every MD5, stop services, copy, restart, then
     * report. A failure before the stop step leaves the running jars and services untouched.
     */
    public void update() throws IOException, InterruptedException {

        String jsonStr = getUpdateInfo();

        ObjectMapper mapper = new ObjectMapper();
        Map map = mapper.readValue(jsonStr, Map.class);

        // toString makes both a boolean true and the string "true" pass; any other status ends the
        // run without changes.
        if(!"true".equals(map.get("status").toString())){
            log.info("不需要更新");
            return;
        }
        String fileListUrl = map.get("data").toString();
        String text = HttpUtil.get(fileListUrl);
        List<FileInfo> fileInfoList = parse(text);

        if(fileInfoList.size() == 0){
            log.info("需要更新文件数量为0");
            return;
        }

        // Names are checked against both directories before any download, so one bad entry aborts
        // the pass before any file is written.
        for (FileInfo info : fileInfoList) {
            checkInside("download", info.getFilename());
            checkInside("jar", info.getFilename());
        }

        downAll(fileInfoList);

        // Verification runs only after every file is downloaded. The first mismatch throws before
        // any service is stopped.
        for(FileInfo info: fileInfoList){
            if(!info.getMd5().equals(md5("download/"+info.getFilename()))){
                throw new RuntimeException("md5校验失败:"+info.getFilename());
            }
            log.info(info.getFilename()+" "+info.getMd5());
        }
        log.info("停止服务");
        // Service names come from the first field of each list line. On other systems no service
        // is stopped or started, and the files are replaced in place.
        if(isWindows()) {
            for (FileInfo info : fileInfoList) {
                runCommand("net", "stop", info.getServiceName());
            }
        }
        log.info("替换文件");
        // The finally block restarts services even if a copy throws. The exception still
        // propagates afterwards, so the delayed version report is skipped.
        try {
            for(FileInfo info: fileInfoList){
                FileUtil.copy(FileSystems.getDefault().getPath("download/"+info.getFilename()), FileSystems.getDefault().getPath("jar/"+info.getFilename()), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            log.info("启动服务");
            if(isWindows()) {
                for (FileInfo info : fileInfoList) {
                    runCommand("net", "start", info.getServiceName());
                }
            }
        }
        log.info("1分钟后上报最新版本信息");
        try {
            // The reply of this second getUpdateInfo call is discarded. The call only re-sends
            // versions, which after a minute can reflect the newly started services.
            Thread.sleep(60*1000);
            getUpdateInfo();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each remote version lookup is independent: a failed request or bad JSON only leaves that key
     * out. The basic version is read from the jar file and becomes "1.0.0" when unreadable. The
     * final GET uses a 15000 ms timeout.
     */
    private String getUpdateInfo() {
        Map<String, Object> paramMap = new HashMap<>();
        // 获取transfer版本
        try{
            String res = HttpUtil.get(gatewayUrl+"/taishan/transfer/version");
            ObjectMapper mapper = new ObjectMapper();
            Map transferVersion = mapper.readValue(res, Map.class);
            paramMap.put("transfer", transferVersion.get("version"));
        }catch (Exception e) {
            log.info("获取transfer版本号失败");
        }

        // 获取basic版本
        Version version = new Version();
        String basicVersion = version.getBasicVersion();
        paramMap.put("basic", basicVersion == null ? "1.0.0" : basicVersion);

        // 获取schedule版本
        try{
            String res = HttpUtil.get(gatewayUrl+"/taishan/schedule/version");
            ObjectMapper mapper = new ObjectMapper();
            Map scheduleVersion = mapper.readValue(res, Map.class);
            paramMap.put("schedule", scheduleVersion.get("version"));
        }catch (Exception e) {
            log.info("获取schedule版本号失败");
        }

        // 获取finance版本
        try{
            String res = HttpUtil.get(gatewayUrl+"/taishan/finance/version");
            ObjectMapper mapper = new ObjectMapper();
            Map financeVersion = mapper.readValue(res, Map.class);
            paramMap.put("finance", financeVersion.get("version"));
        }catch (Exception e) {
            log.info("获取finance版本号失败");
        }

        // 获取gateway版本
        try{
            String res = HttpUtil.get(gatewayUrl+"/taishan/version");
            ObjectMapper mapper = new ObjectMapper();
            Map gatewayVersion = mapper.readValue(res, Map.class);
            paramMap.put("gateway", gatewayVersion.get("version"));
        }catch (Exception e) {
            log.info("获取gateway版本号失败");
        }

        // The access key is added only after this print, so it does not appear in the printed map.
        System.out.println(paramMap);
        paramMap.put("accessKey", accessKey);

        return HttpUtil.get(updateHttpUrl, paramMap, 15000);
    }

    /**
     * Builds entries for five fixed jars and their service names, hashing each file under path. A
     * missing jar gets a null md5.
     */
    public List<FileInfo> tempFileMd5(String path) {
        List<FileInfo> list = new ArrayList<>();
        list.add(FileInfo.builder().serviceName("KushuBasic").filename("basic-svc-0.0.1-SNAPSHOT.jar").md5(md5(path + "/basic-svc-0.0.1-SNAPSHOT.jar")).build());
        list.add(FileInfo.builder().serviceName("KushuSchedule").filename("schedule-svc-0.0.1-SNAPSHOT.jar").md5(md5(path + "/schedule-svc-0.0.1-SNAPSHOT.jar")).build());
        list.add(FileInfo.builder().serviceName("KushuFinance").filename("finance-svc-0.0.1-SNAPSHOT.jar").md5(md5(path + "/finance-svc-0.0.1-SNAPSHOT.jar")).build());
        list.add(FileInfo.builder().serviceName("KushuTransfer").filename("transfer-0.0.1-SNAPSHOT.jar").md5(md5(path + "/transfer-0.0.1-SNAPSHOT.jar")).build());
        list.add(FileInfo.builder().serviceName("KushuGateway").filename("gateway-0.0.1-SNAPSHOT.jar").md5(md5(path + "/gateway-0.0.1-SNAPSHOT.jar")).build());
        return list;
    }

    /**
     * Each line is split on single spaces and kept only with exactly four fields: service name,
     * filename, MD5, URL. Blank lines and lines with extra spaces are dropped silently, so empty
     * text yields an empty list.
     */
    public List<FileInfo> parse(String text){
        log.info(text);
        List<FileInfo> list = new ArrayList<>();
        String[] lines = text.split("\\r?\\n");
        for (String line:lines
             ) {
            String[] info = line.split(" ");
            if(info.length==4) {
                list.add(FileInfo.builder().serviceName(info[0]).filename(info[1]).md5(info[2]).url(info[3]).build());
            }
        }
        return list;
    }

    /**
     * A file already present with the expected MD5 is not downloaded again, so a rerun after a
     * partial pass fetches only what is missing or corrupt.
     */
    public void downAll(List<FileInfo> fileInfoList) throws IOException, InterruptedException {
        for (FileInfo line: fileInfoList) {
            checkInside("download", line.getFilename());
            try{

                File file = new File("download/"+line.getFilename());
                if(file.exists() && line.getMd5().equals(md5("download/"+line.getFilename()))){
                    System.out.println("文件存在MD5相同跳过下载 "+line.getFilename());
                    continue;
                }
                file.delete();
                down(line.getUrl(), "download/"+line.getFilename());
            }catch (Exception e){
                File file = new File("download/"+line.getFilename());
                if(file.exists() && line.getMd5().equals(md5("download/"+line.getFilename()))){
                    System.out.println("文件存在MD5相同跳过下载 "+line.getFilename());
                    continue;
                }
                file.delete();
                down(line.getUrl(), "download/"+line.getFilename());
            }
        }
    }

    /**
     * Upper-casing makes the match on os.name case-insensitive, so any name containing "windows"
     * counts.
     */
    public boolean isWindows(){
        return System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
    }

    /**
     * Reads a version token from the console and writes version.basic into the basic module's
     * resources. It then runs the build script with that version and writes list.txt in the
     * four-field line format that parse expects.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        UpgradeService upgrade = new UpgradeService();
        System.out.println("请输入当前版本号：");
        String version = (new Scanner(System.in)).next();
        version = version.trim();
        if(version.equals("")){
            throw new RuntimeException("invalid version");
        }

        String file = "./basic/basic-svc/src/main/resources/version.properties";
        FileWriter writer = new FileWriter(new File(file));
        writer.write("version.basic="+version);

        // 构建
        System.out.println("正在构建");
        upgrade.run("./build.sh"+" "+version);

        // Download URLs are a fixed base plus the version and filename, so each list points into a
        // per-version directory.
        String url = "https://updates.example/update/"+version+"/";
        List<FileInfo> list = upgrade.tempFileMd5("dist/jar/"+version);
        String info = "";
        for (FileInfo s: list
             ) {
            // The fields follow parse's order: service name, filename, MD5, URL.
            String temp = s.getServiceName()+" "+s.getFilename()+" "+s.getMd5()+" "+url+s.getFilename();
            info += temp;
            info += "\n";
        }
        String listPath = "./dist/jar/" + version +"/list.txt";
        FileWriter listWriter = new FileWriter(new File(listPath));
        listWriter.write(info);
        System.out.println("构建结束");
    }
}
