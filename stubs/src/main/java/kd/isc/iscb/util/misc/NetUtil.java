// Stand-in for the integration utility library: a plain HTTP GET.
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.isc.iscb.util.except.IscBizException;

public final class NetUtil {
    private NetUtil() {
    }

    public static String httpRead(String url, String charset, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), charset);
            if (code >= 400) {
                throw new IscBizException("HTTP " + code + " (" + url + "): " + body);
            }
            return body;
        } catch (IOException e) {
            throw new IscBizException("访问（" + url + "）失败：" + e, e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
