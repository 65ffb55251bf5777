/*
 * Reads version.basic from version.properties inside the installed basic jar under jar/. It
 * returns null when the jar or property can't be read, and getUpdateInfo then substitutes "1.0.0".
 */
package cn.ku52.taishan.upgrade;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Version {

    public String getBasicVersion(){
        try {
            Properties properties = readContent("jar/basic-svc-0.0.1-SNAPSHOT.jar", "BOOT-INF/classes/version.properties");
            return properties.getProperty("version.basic");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans every entry and loads each one whose name matches exactly. If none matches, the
     * Properties stays empty, so getProperty returns null.
     */
    public Properties readContent(String jar, String name) throws Exception{
        Properties properties = new Properties();
        JarFile myJarFile = new JarFile(jar);
        Enumeration<JarEntry> myEnum = myJarFile.entries();
        while (myEnum.hasMoreElements()) {
            JarEntry myJarEntry = myEnum.nextElement();
            if(myJarEntry.getName().equals(name)){
                InputStream is = myJarFile.getInputStream(myJarEntry);
                properties.load(is);
            }
        }
        myJarFile.close();
        return properties;
    }
}
