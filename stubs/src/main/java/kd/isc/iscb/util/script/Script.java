// Stand-in for the integration utility library: script helpers (JSON text to a plain Map/List tree).
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.misc.Json;

public final class Script {
    private Script() {
    }

    public static Object parseJson(String text) {
        return Json.toObject(text);
    }
}
