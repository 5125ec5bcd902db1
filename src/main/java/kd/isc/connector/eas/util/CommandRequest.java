/*
 * Serializable pair of a command name and its parameter map, fixed in the constructor and read
 * through getters. The map is kept as given, so its values must be serializable for the request to
 * serialize.
 */
package kd.isc.connector.eas.util;

import java.io.Serializable;
import java.util.Map;

/**
 * 异步调用ISC API的请求：命令与参数（持久化作业的参数）
 */
public class CommandRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String command;
	private Map<String, Object> params;

	public CommandRequest(String command, Map<String, Object> params) {
		this.command = command;
		this.params = params;
	}

	public String getCommand() {
		return command;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
