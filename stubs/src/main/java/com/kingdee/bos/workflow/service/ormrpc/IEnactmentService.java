// Stand-in for the host workflow engine's enactment service.
package com.kingdee.bos.workflow.service.ormrpc;

import com.kingdee.bos.workflow.ProcessInstInfo;
import com.kingdee.bos.workflow.WfException;

public interface IEnactmentService {
    ProcessInstInfo[] getProcessInstanceByHoldedObjectId(String boId) throws WfException;
}
