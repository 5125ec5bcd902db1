// Stand-in for the integration utility library: a path guard for files the connector opens.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.except.IscBizException;

public final class FileUtil {
    private FileUtil() {
    }

    /** Rejects paths that climb out of their base ("..") or carry NUL bytes; a missing file is not an error. */
    public static void checkFilePath(String path) {
        if (path == null) {
            return;
        }
        if (path.indexOf('\0') >= 0) {
            throw new IscBizException("非法文件路径：" + path);
        }
        for (String part : path.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                throw new IscBizException("非法文件路径：" + path);
            }
        }
    }
}
