// Stand-in for the host server's transactional invoker (REQUIRED: joins or starts a thread-bound transaction).
package com.kingdee.bos.util.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import javax.ejb.EJBException;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;

public final class ObjectFactory {
    private ObjectFactory() {
    }

    public static Object invokeRequired(Object target, Method m, Object[] args) throws BOSException {
        boolean owner = DbConnector.begin();
        boolean ok = false;
        try {
            Object result = m.invoke(target, args);
            ok = true;
            return result;
        } catch (InvocationTargetException e) {
            // the host reports a failed call wrapped as EJBException > UndeclaredThrowable > InvocationTarget
            Throwable t = e.getCause();
            throw new BOSException(String.valueOf(t.getMessage()), new EJBException(new UndeclaredThrowableException(e)));
        } catch (IllegalAccessException e) {
            throw new BOSException(e);
        } finally {
            DbConnector.end(owner, ok);
        }
    }
}
