// Stand-in for the host server's service manager interface.
package com.kingdee.bos.service;

import com.kingdee.bos.BOSException;

public interface IServiceManager {
    void registerService(IService service);

    void enableService(String name);

    void execute(IServiceContext ctx) throws ServiceExecutionException, BOSException;
}
