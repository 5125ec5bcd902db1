/*
 * Holds the BOS context and the judge-field map of the command running on the current thread. The
 * set methods store them, the get methods read them, and the remove methods clear them so that a
 * reused thread starts without the previous command's values.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 当前线程正在执行的命令的BOS上下文与判重字段
 */
public class EasThreadParamUtil {
    private static final ThreadLocal<Context> CTX = new ThreadLocal<Context>();
    private static final ThreadLocal<Map<String, List<String>>> JUDGE_FIELDS = new ThreadLocal<Map<String, List<String>>>();

    public static void setThreadCtx(Context ctx) {
        CTX.set(ctx);
    }

    public static Context getCtx() {
        return CTX.get();
    }

    public static void removeThreadCtx() {
        CTX.remove();
    }

    public static void setJudgeFields(Map<String, List<String>> judgeFields) {
        JUDGE_FIELDS.set(judgeFields);
    }

    /**
     * Empty when the running command gave no judge fields (call_service sets none).
     */
    public static Map<String, List<String>> getJudgeFields() {
        Map<String, List<String>> judgeFields = JUDGE_FIELDS.get();
        // A slot that was never set, or was removed, reads as an immutable empty map, so callers
        // can iterate without a null check.
        return judgeFields == null ? Collections.<String, List<String>>emptyMap() : judgeFields;
    }

    public static void removeJudgeFields() {
        JUDGE_FIELDS.remove();
    }
}
