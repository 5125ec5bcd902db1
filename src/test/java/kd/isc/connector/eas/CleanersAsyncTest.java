/*
 * Tests the periodic cleaners by seeding rows of chosen ages, running execute once directly, and
 * checking which rows remain. It also checks that AsyncIscService calls reach the calling service
 * through a persistent job. ago returns the timestamp that many milliseconds before now.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.returns.Delay;

import kd.isc.connector.eas.util.AsyncIscService;

/** ResultCleaner, EventLogCleaner, QueryStringCacheCleaner; AsyncIscService through InvokeIscApiJob. */
public class CleanersAsyncTest extends HostTestBase {

    static Timestamp ago(long ms) {
        return new Timestamp(System.currentTimeMillis() - ms);
    }

    @Test
    public void resultCleanerRemovesOnlyStaleChunks() throws Exception {
        // rc-old is 7200000 ms (two hours) old, past the one-hour STALE_AGE, while rc-new is
        // created now; each gets a main row and one chunk.
        for (String[] r : new String[][] {{"rc-old", "7200000"}, {"rc-new", "0"}}) {
            query("insert into T_ISCB_TMP_MAIN (FID, FCOMMAND, FSTATUS, FCREATETIME) values (?, 'x', '1', ?)", r[0], ago(Long.parseLong(r[1])));
            query("insert into T_ISCB_TMP_RETURNS (FID, FSEQ, FDATA) values (?, 0, X'00')", r[0]);
        }
        // Passing null is possible because execute never reads its job argument.
        assertTrue(new ResultCleaner(DC).execute(null) instanceof Delay);
        assertEquals(0, query("select 1 from T_ISCB_TMP_RETURNS where FID = 'rc-old'").size());
        assertEquals(0, query("select 1 from T_ISCB_TMP_MAIN where FID = 'rc-old'").size());
        assertEquals(1, query("select 1 from T_ISCB_TMP_RETURNS where FID = 'rc-new'").size());
        assertEquals(1, query("select 1 from T_ISCB_TMP_MAIN where FID = 'rc-new'").size());
    }

    @Test
    public void eventLogCleanerRemovesOnlyOldSentRows() throws Exception {
        long week = EventLogCleaner.RETENTION;
        // el-1 is sent and pushed one minute beyond retention, so it is deleted. el-2 is sent but
        // fresh, el-3 is old but not sent, and el-4 has no push time, so those three stay.
        Object[][] rows = {{"el-1", "sent", ago(week + 60000)}, {"el-2", "sent", ago(0)}, {"el-3", "failed", ago(week + 60000)},
            {"el-4", "pending", null}};
        for (Object[] r : rows) {
            // Every seeded row uses the hub cleaner-hub, so the check below ignores other queue
            // rows.
            query("insert into T_ISCB_CON_EVT_QUE (FID, FISC_HUB, FSTATE, FCREATETIME, FPUSHTIME) values (?, 'cleaner-hub', ?, ?, ?)", r[0], r[1],
                ago(week * 2), r[2]);
        }
        assertTrue(new EventLogCleaner(DC).execute(null) instanceof Delay);
        List<Object> left = new ArrayList<Object>();
        for (Map<String, Object> r : query("select FID from T_ISCB_CON_EVT_QUE where FISC_HUB = 'cleaner-hub' order by FID")) {
            left.add(r.get("fid"));
        }
        assertEquals(Arrays.asList("el-2", "el-3", "el-4"), left);
    }

    @Test
    public void queryStringCacheCleanerForgetsCachedUsers() throws Exception {
        // The first lookup of an unknown user yields an empty string. After the insert the same
        // empty answer comes back from the cache until the cleaner clears it.
        assertEquals("", EasContextFactory.innerGetUserInfo("ghost", DC));
        query("insert into T_PM_USER (FID, FNUMBER) values ('ghost-id', 'ghost')");
        try {
            assertEquals("", EasContextFactory.innerGetUserInfo("ghost", DC));
            // The cleaner also reschedules itself after exactly TOKEN_TIME_OUT.
            assertEquals(EasContextFactory.TOKEN_TIME_OUT, ((Delay) new QueryStringCacheCleaner().execute(null)).getDelay());
            assertEquals("ghost-id", EasContextFactory.innerGetUserInfo("ghost", DC));
        } finally {
            // The user row is deleted even when an assertion fails, so later tests see the user
            // table unchanged.
            query("delete from T_PM_USER where FID = 'ghost-id'");
        }
    }

    @Test
    public void asyncServiceCallsTheCallingServiceThroughAPersistentJob() throws Exception {
        Context ctx = new Context(DC);
        AsyncIscService.startTrigger(ctx, "TR-1", Collections.<String, Object>singletonMap("a", 1));
        AsyncIscService.createDataCopyExecution(ctx, "TR-2", Arrays.asList(Collections.<String, Object>singletonMap("b", 2)));
        // Both jobs run asynchronously, so the test polls until calls has recorded one call for
        // each service.
        assertTrue(waitFor(10, () -> calls("StartTriggerService").size() > 0 && calls("CreateDataCopyExecutionService").size() > 0));
        // startTrigger's map arrives nested under params beside trigger_number, while
        // createDataCopyExecution sends its list as data beside trigger.
        JSONObject start = calls("StartTriggerService").get(0).getJSONObject("params");
        assertEquals("TR-1", start.getString("trigger_number"));
        assertEquals(1, start.getJSONObject("params").getIntValue("a"));
        JSONObject copy = calls("CreateDataCopyExecutionService").get(0).getJSONObject("params");
        assertEquals("TR-2", copy.getString("trigger"));
        assertEquals(2, copy.getJSONArray("data").getJSONObject(0).getIntValue("b"));
    }
}
