/*
 * Job handler that empties the user cache of EasContextFactory on each run, then reschedules
 * itself after the token time-out, so a cached user entry lasts about one token period at most.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.returns.Delay;

/**
 * 定期清理 EasContextFactory 缓存的登录用户信息，使密码等变更在令牌有效期内生效
 */
public class QueryStringCacheCleaner implements IJobHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public Object execute(Job job) {
        EasContextFactory.clearCache();
        return new Delay(EasContextFactory.TOKEN_TIME_OUT);
    }
}
