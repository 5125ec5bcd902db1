/*
 * Returns true when the given id differs from this server's MessageServer id. This lets every
 * handler skip broadcasts it sent itself.
 */
package kd.isc.connector.eas.notify.cmd;

import com.kingdee.cbos.process.vm.utils.group.MessageServer;

public class Util {
	public static boolean isFromOtherServer(String serverId) {
		return !MessageServer.getServerId().equals(serverId);
	}
}
