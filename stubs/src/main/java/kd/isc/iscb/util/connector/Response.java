// Stand-in for the integration utility library: outcome of one data write (id, what was done, entry id mapping or error).
package kd.isc.iscb.util.connector;

import java.util.Map;

public class Response {
    private final String id;
    private final SaveDataType type;
    private final Map<String, String> entryMappings;
    private final String errorMessage;

    public Response(String id, SaveDataType type, Map<String, String> entryMappings) {
        this.id = id;
        this.type = type;
        this.entryMappings = entryMappings;
        this.errorMessage = null;
    }

    public Response(String id, Throwable error) {
        this.id = id;
        this.type = SaveDataType.FAILURE;
        this.entryMappings = null;
        this.errorMessage = error.getMessage() != null ? error.getMessage() : error.toString();
    }

    public String getId() {
        return id;
    }

    public SaveDataType getType() {
        return type;
    }

    public Map<String, String> getEntryMappings() {
        return entryMappings;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
