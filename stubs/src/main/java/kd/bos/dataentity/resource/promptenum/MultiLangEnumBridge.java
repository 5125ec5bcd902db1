// Stand-in for the host platform's multi-language text holder (default text, resource key, project).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
