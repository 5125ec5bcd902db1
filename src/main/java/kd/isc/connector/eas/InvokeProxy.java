/*
 * Invokes a business-object method by name in a BOS context. When the metadata for the key is a
 * facade, the call goes through FacadeInvoke. Otherwise an object is created for the BOS type, and
 * a public method is matched by name and by the runtime types of the arguments. That method runs
 * through ObjectFactory.invokeRequired for required or requires-new transaction attributes, and by
 * plain reflection otherwise. Exceptions thrown inside the reflective call are unwrapped, so
 * callers see the target's own exception.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.TransactionAttribute;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.rpc.ObjectFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.isc.connector.eas.e.s.FacadeInvoke;
import kd.isc.iscb.util.except.IscBizException;

/**
 * call_service 的调用代理：facade 方法经 FacadeInvoke 调用，实体方法在 BOSObjectFactory 创建的对象上调用
 */
public class InvokeProxy {
    private final Context ctx;
    private final IMetaDataPK pk;
    private final BOSObjectType bostype;

    private InvokeProxy(Context ctx, IMetaDataPK pk, BOSObjectType bostype) {
        this.ctx = ctx;
        this.pk = pk;
        this.bostype = bostype;
    }

    public static InvokeProxy getProxy(Context ctx, IMetaDataPK pk, BOSObjectType bostype) {
        return new InvokeProxy(ctx, pk, bostype);
    }

    public Object callCmethod(MethodInfo method, Object[] args) throws Exception {
        // The business-object metadata is loaded on every call to decide between the facade route
        // and the entity-object route.
        if (MetaDataLoaderFactory.getMetaDataLoader(ctx).getBusinessObject(pk) instanceof FacadeInfo) {
            return FacadeInvoke.localInvoke(ctx, pk, method.getName(), args);
        }
        Object obj = BOSObjectFactory.createBOSObject(ctx, bostype);
        // The first match in getMethods order wins, and Java leaves that order unspecified. Two
        // overloads that both accept the arguments, for example when one argument is null, may
        // resolve either way.
        Method m = findMethod(obj.getClass(), method.getName(), args);
        try {
            if (TransactionAttribute.REQUIRED.equals(method.getTransactionAttribute())
                    || TransactionAttribute.REQUIRESNEW.equals(method.getTransactionAttribute())) {
                return ObjectFactory.invokeRequired(obj, m, args);
            }
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // Exceptions, checked or runtime, are rethrown unchanged; an Error or any other
            // Throwable is wrapped in a BOSException.
            throw t instanceof Exception ? (Exception) t : new BOSException(t);
        }
    }

    /**
     * The public method with this name and argument count whose parameter types accept the
     * non-null arguments.
     */
    private static Method findMethod(Class<?> clazz, String name, Object[] args) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        throw new IscBizException(clazz.getName() + "找不到方法：" + name + "，参数个数为：" + args.length);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any parameter type, primitives included. For example,
            // arguments ("a", null) are accepted for parameters (String, int).
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a primitive parameter type to its wrapper so that isInstance can test a boxed argument;
     * the final branch covers char.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
