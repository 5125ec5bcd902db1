// Stand-in: a host user's own business operation, outside any connector command (fires the host's services, so the connector's listener sees it).
package standin.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.service.job.util.SQL;
import com.kingdee.bos.util.rpc.ObjectFactory;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import standin.orm.GenericCoreBase;

/** POST /host/op?dc=&entity=&method=&user= with a JSON body of field values ("id" for an existing row); answers {"id": ...}. */
public class OperationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("application/json;charset=UTF-8");
        try {
            // the body is read before any parameter, so that a form-encoded post keeps it
            Map<String, Object> data = JSON.parseObject(new java.util.Scanner(req.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            String dc = req.getParameter("dc");
            List<?> users = SQL.executeQuery(dc, "select fid from T_PM_USER where fnumber=?",
                    new int[]{java.sql.Types.VARCHAR}, new Object[]{req.getParameter("user")});
            if (users.isEmpty()) {
                throw new IllegalArgumentException("unknown user " + req.getParameter("user"));
            }
            Context ctx = Ctx.getContext(dc, (String) ((Map<?, ?>) users.get(0)).get("fid"), null, null);
            EntityObjectInfo entity = MetaDataLoaderFactory.getMetaDataLoader(ctx).getEntity(MetaDataPK.create(req.getParameter("entity")));
            ICoreBase finder = (ICoreBase) BOSObjectFactory.createBOSObject(ctx, entity.getType());
            String id = (String) data.remove("id");
            CoreBaseInfo info = id == null ? GenericCoreBase.newInfo(entity) : finder.getValue(new ObjectUuidPK(id));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                info.put(e.getKey(), e.getValue());
            }
            String method = req.getParameter("method");
            IObjectPK pk = new ObjectUuidPK(id);
            Method m = method(finder, method, IObjectPK.class, CoreBaseInfo.class);
            Object[] args = {pk, info};
            if (m == null && (m = method(finder, method, IObjectPK.class)) != null) {
                args = new Object[]{pk};
            } else if (m == null) {
                m = finder.getClass().getMethod(method, CoreBaseInfo.class);
                args = new Object[]{info};
            }
            ObjectFactory.invokeRequired(finder, m, args);
            res.getWriter().write(JSON.toJSONString(java.util.Collections.singletonMap("id", String.valueOf(info.getId()))));
        } catch (Exception e) {
            res.setStatus(500);
            res.getWriter().write(JSON.toJSONString(java.util.Collections.singletonMap("error", String.valueOf(e))));
        }
    }

    private static Method method(ICoreBase finder, String name, Class<?>... types) {
        try {
            return finder.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
