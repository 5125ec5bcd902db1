// Stand-in for the host server's job handler interface.
package com.kingdee.bos.service.job.core;

import java.io.Serializable;

public interface IJobHandler extends Serializable {
    Object execute(Job job) throws Exception;
}
