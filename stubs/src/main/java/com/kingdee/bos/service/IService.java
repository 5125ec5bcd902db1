// Stand-in for the host server's business service interface.
package com.kingdee.bos.service;

import com.kingdee.bos.BOSException;

public interface IService {
    String getName();

    int getPriority();

    void execute(IServiceContext ctx) throws BOSException;
}
