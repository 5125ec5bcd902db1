// Stand-in for the integration utility library: timed ping (isReachable), telnet (socket connect) and curl (HTTP GET).
package kd.isc.iscb.util.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import kd.isc.iscb.util.misc.NetUtil;

public final class CheckNetWorkUtil {
    private CheckNetWorkUtil() {
    }

    public static CheckResult ping(CheckBean bean) {
        long start = System.currentTimeMillis();
        try {
            boolean ok = InetAddress.getByName(bean.getHost()).isReachable(bean.getTimeout());
            return new CheckResult(ok, System.currentTimeMillis() - start, ok ? bean.getHost() + " 可达" : bean.getHost() + " 不可达（超时" + bean.getTimeout() + "ms）");
        } catch (Exception e) {
            return new CheckResult(false, System.currentTimeMillis() - start, String.valueOf(e));
        }
    }

    public static CheckResult telnet(CheckBean bean) {
        long start = System.currentTimeMillis();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(bean.getHost(), bean.getPort()), bean.getTimeout());
            return new CheckResult(true, System.currentTimeMillis() - start, bean.getHost() + ":" + bean.getPort() + " 连接成功");
        } catch (Exception e) {
            return new CheckResult(false, System.currentTimeMillis() - start, String.valueOf(e));
        } finally {
            try {
                s.close();
            } catch (Exception ignore) {
                // nothing to do
            }
        }
    }

    public static CheckResult curl(CheckBean bean) {
        long start = System.currentTimeMillis();
        try {
            String body = NetUtil.httpRead(bean.getUrl(), "UTF-8", bean.getTimeout());
            return new CheckResult(true, System.currentTimeMillis() - start, body);
        } catch (Exception e) {
            return new CheckResult(false, System.currentTimeMillis() - start, String.valueOf(e));
        }
    }
}
