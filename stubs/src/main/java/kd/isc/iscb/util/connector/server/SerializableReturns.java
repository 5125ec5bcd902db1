// Stand-in for the integration utility library: Returns that stores each chunk (JSON text) in the data center.
package kd.isc.iscb.util.connector.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.isc.iscb.util.misc.Json;

public class SerializableReturns implements Returns {
    private final ConnectorContext ctx;
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String command = CommandDispatcher.currentCommand();
    private int seq;

    public SerializableReturns(ConnectorContext ctx) {
        this.ctx = ctx;
    }

    public String getId() {
        return id;
    }

    @Override
    public synchronized void setResult(Object data, boolean hasMore) {
        SerializableResultManager.saveChunk(ctx, id, command, seq++, Json.toString(data).getBytes(StandardCharsets.UTF_8), hasMore);
    }
}
