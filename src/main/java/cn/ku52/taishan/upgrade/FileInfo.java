/*
 * One parsed list.txt line: owning service, jar name, hex MD5, download URL.
 */
package cn.ku52.taishan.upgrade;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class FileInfo {
    private String serviceName;
    private String filename;
    private String md5;
    private String url;
}
