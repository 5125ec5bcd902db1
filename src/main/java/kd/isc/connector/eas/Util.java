/*
 * Helpers for an EAS connector. They build short labels and titles from BOS metadata, cache
 * multilingual property names per data center, and turn candidate-key fields into entity-view
 * filters or OQL where-clauses. They also load or create a CoreBaseInfo and fill it through schema
 * setters. constructInfo chains createFinder, retrieveInfoByPk, newInstance (when nothing matches)
 * and setValues. Other helpers build a BOS Context for a proxy user, list data centers, check a
 * time-stamped secret, unwrap remote exception chains and pick a password-hash algorithm name.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.metadata.entity.CardinalityType;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.EntityViewInfo;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.bos.metadata.entity.LinkPropertyInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyCollection;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.entity.RelationshipInfo;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.metadata.query.util.CompareType;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.metadata.resource.BizEnumValueInfo;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.service.job.util.SQL;
import com.kingdee.bos.service.scheduler.util.SchedulerUtils;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.eas.ep.CoreBillBaseCustomInfo;
import com.kingdee.eas.ep.DataBaseCustomInfo;
import com.kingdee.eas.framework.CoreBaseCollection;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;
import com.kingdee.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;

import kd.isc.connector.eas.meta.AbstractSetter;
import kd.isc.connector.eas.meta.EntriesSetter;
import kd.isc.connector.eas.meta.SchemaCache;
import kd.isc.connector.eas.meta.Setter;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class Util
{
  /**
   * Filled lazily by getDataCenters(); it stays empty while the scheduler returns null, so the
   * lookup is retried on each call.
   */
  private static List<String> datacenters = new ArrayList<String>();
  
  public static String getLabel(BizEnumValueInfo value)
  {
    // Prefers the alias and falls back to the raw enum value when the alias gives null; the result
    // is capped by trim().
    String s = D.s(value.getAlias());
    if (s == null) {
      s = D.s(value.getValue());
    }
    return trim(s);
  }

  public static String getLabel(PropertyInfo info)
  {
    // Same alias-then-name fallback as the other getLabel overloads, so every label is at most 30
    // characters.
    String s = D.s(info.getAlias());
    if (s == null) s = info.getName();
    return trim(s);
  }

  public static Object getLabel(ParameterInfo param)
  {
    String alias = D.s(param.getAlias());
    if (alias == null)
      alias = param.getName();
    return trim(alias);
  }

  public static Object getTitle(BizEnumInfo oinfo)
  {
    String s = D.s(oinfo.getAlias());
    if (s != null)
      return trim(s);
    // Without an alias, only the simple name after the last dot is used, e.g. "a.b.Foo" gives
    // "Foo"; a name with no dot gives lastIndexOf -1 + 1 = 0, the whole name.
    String name = oinfo.getFullName();
    name = name.substring(name.lastIndexOf('.') + 1);
    return trim(name);
  }

  public static Object getTitle(EntityObjectInfo oinfo)
  {
    // A non-null master makes the title "masterAlias.alias", e.g. "Order.Lines", before trim()
    // caps it at 30 characters.
    EntityObjectInfo master = getMaster(oinfo);
    String s = D.s(oinfo.getAlias());
    if (s != null) {
      if (master != null) {
        s = D.s(master.getAlias()) + "." + s;
      }
      return trim(s);
    }
    String name = oinfo.getFullName();
    name = name.substring(name.lastIndexOf('.') + 1);
    return trim(name);
  }

  public static Object getTitle(BusinessObjectInfo oinfo, MethodInfo mh) {
    String s = D.s(oinfo.getAlias());
    if (s == null)
      s = oinfo.getName();
    // The method part prefers the alias over the real name, giving titles like
    // "objectAlias-methodAlias".
    String n = mh.getAlias();
    if (n == null) {
      n = mh.getRealName();
    }
    return trim(s + "-" + n);
  }

  private static EntityObjectInfo getMaster(EntityObjectInfo oinfo)
  {
    // Any failure while resolving the master is swallowed, so titles fall back to the entity's own
    // alias.
    try {
      return innerGetMaster(oinfo);
    } catch (Exception ex) {
    }
    return null;
  }
  
  private static EntityObjectInfo innerGetMaster(EntityObjectInfo oinfo)
  {
    // Returns the client object of the first link property whose relationship has this entity as
    // an unbounded supplier; null if none matches.
    PropertyCollection pc = oinfo.getInheritedNoDuplicatedProperties();
    for (int i = 0; i < pc.size(); i++) {
      RelationshipInfo ri = getRelationshipInfo(pc, i);
      if (isEntryEntity(oinfo, ri))
        return ri.getClientObject();
    }
    return null;
  }

  private static RelationshipInfo getRelationshipInfo(PropertyCollection pc, int i)
  {
    // Only LinkPropertyInfo carries a relationship; other property kinds yield null, which
    // isEntryEntity treats as no match.
    PropertyInfo pi = pc.get(i);
    if ((pi instanceof LinkPropertyInfo)) {
      LinkPropertyInfo lpi = (LinkPropertyInfo)pi;
      return lpi.getRelationship();
    }
    return null;
  }

  private static boolean isEntryEntity(EntityObjectInfo oinfo, RelationshipInfo ri)
  {
    if (ri == null)
      return false;
    // Both conditions are needed: a many-valued supplier side, and that side being this very
    // entity.
    if (CardinalityType.isUnbounded(ri.getSupplierCardinality())) {
      if (oinfo.equals(ri.getSupplierObject())) {
        return true;
      }
    }
    return false;
  }

  public static String trim(String s) {
    // s must be non-null. Strings of 30 characters or fewer are returned as is; longer ones keep
    // 28 characters plus "..", so the result is exactly 30.
    if (s.length() <= 30) {
      return s;
    }
    return s.substring(0, 28) + "..";
  }

  /**
   * Outer key is the data-center AIS from the Context; inner map goes from BOS type to the names
   * of its multilingual own properties.
   */
  private static final Map<String, Map<BOSObjectType, Set<String>>> multilang_properties = new ConcurrentHashMap<String, Map<BOSObjectType, Set<String>>>();

  public static Set<String> getMultiLangProperties(Context ctx, BOSObjectType bostype) {
    Map<BOSObjectType, Set<String>> map = multilang_properties.get(ctx.getAIS());
    // A missing per-data-center map is created first, so later lookups for that AIS reuse it.
    if (map == null) {
      multilang_properties.put(ctx.getAIS(), new ConcurrentHashMap());
      map = multilang_properties.get(ctx.getAIS());
    }
    Set<String> properties = map.get(bostype);
    if (properties != null) {
      return properties;
    }
    // A miss loads the names from metadata and caches them, so the metadata is read once per type
    // and AIS.
    map.put(bostype, loadMultiLangProperties(ctx, bostype));
    return map.get(bostype);
  }

  private static Set<String> loadMultiLangProperties(Context ctx, BOSObjectType bostype)
  {
    IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
    EntityObjectInfo oinfo = loader.getEntity(bostype);
    PropertyCollection all_properties = oinfo.getInheritedNoDuplicatedProperties();
    Set properties = new HashSet(4);
    for (int i = 0; i < all_properties.size(); i++) {
      PropertyInfo p = all_properties.get(i);
      // Only own properties can be multilingual here; link properties are ignored.
      if ((p instanceof OwnPropertyInfo)) {
        if (((OwnPropertyInfo)p).isMultilingual()) {
          properties.add(p.getName());
        }
      }
    }
    // With no multilingual properties the shared empty set is returned; otherwise an unmodifiable
    // view is returned, so callers cannot alter the cached value.
    if (properties.size() == 0) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(properties);
  }

  public static EntityViewInfo generateEntityView(List<String> judgeFields, Map<String, Object> data, Map<String, Setter> schema)
  {
    EntityViewInfo view = new EntityViewInfo();
    // The selector is set before the filter; both come from independent inputs.
    setSelector(schema, view);
    setFilter(judgeFields, data, view);
    return view;
  }

  private static void setSelector(Map<String, Setter> schema, EntityViewInfo view)
  {
    SelectorItemCollection selector = new SelectorItemCollection();

    // "*" selects the entity's own fields. Each EntriesSetter property adds "prop.*", and any
    // entries nested in it add "prop.child.*". For example, entries "lines" holding "details"
    // yield "lines.*" and "lines.details.*".
    selector.add("*");
    for (String property : schema.keySet()) {
      Setter setter = schema.get(property);
      if ((setter instanceof EntriesSetter))
        appendEntrySelectors(selector, property, (EntriesSetter)setter);
    }
    view.setSelector(selector);
  }

  private static void appendEntrySelectors(SelectorItemCollection selector, String property, EntriesSetter entrySetter)
  {
    selector.add(property + ".*");
    // The entry schema is keyed by the AIS of the thread's EAS context, so that context must be
    // set on the calling thread.
    Map<String, Setter> entrySchema = SchemaCache.getSchema(EasThreadParamUtil.getCtx().getAIS(), entrySetter.getBostype());
    for (String entryProperty : entrySchema.keySet()) {
      if ((entrySchema.get(entryProperty) instanceof EntriesSetter))
        selector.add(property + "." + entryProperty + ".*");
    }
  }

  private static void setFilter(List<String> judgeFields, Map<String, Object> data, EntityViewInfo view)
  {
    FilterInfo filter = new FilterInfo();
    StringBuilder mask = new StringBuilder();
    for (int i = 0; i < judgeFields.size(); i++) {
      if (i > 0) {
        mask.append(" and ");
      }
      String compareExpr = judgeFields.get(i);
      FilterItemInfo filterInfo = null;
      // A Map value is treated as per-locale text. zh_CN is tried first, then zh_TW, then en_US,
      // and an error is thrown when all three are null.
      if ((data.get(compareExpr) instanceof Map)) {
        Map localeValues = (Map)data.get(compareExpr);
        String value = null;
        if (localeValues.get("zh_CN") != null) {
          value = D.s(localeValues.get("zh_CN"));
        } else if (localeValues.get("zh_TW") != null) {
          value = D.s(localeValues.get("zh_TW"));
        } else if (localeValues.get("en_US") != null) {
          value = D.s(localeValues.get("en_US"));
        } else {
          throw new IscBizException("多语言字段 [" + compareExpr + "]的值为空");
        }
        filterInfo = new FilterItemInfo(compareExpr, value, CompareType.EQUALS);
      } else {
        filterInfo = new FilterItemInfo(compareExpr, data.get(compareExpr), CompareType.EQUALS);
      }
      filter.getFilterItems().add(filterInfo);

      // Each item is referenced by its index, so three fields give the mask "#0 and #1 and #2";
      // items must be added in the same order as the indexes.
      mask.append("#").append(i);
    }
    filter.setMaskString(mask.toString());
    view.setFilter(filter);
  }

  /**
   * Builds an equality where-clause, e.g. fields [number] with value A'1 gives "where number =
   * 'A''1'". An empty field list gives "", and a null value throws.
   */
  public static String getOql(List<String> judgeFields, Map<String, Object> data) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < judgeFields.size(); i++) {
      if (i == 0)
        sb.append("where ");
      if (i > 0)
        sb.append(" and ");
      String judgeField = judgeFields.get(i);
      sb.append(judgeField);
      sb.append(" = '");
      String judgeValue = D.s(data.get(judgeField));
      if (judgeValue == null) {
        throw new IscBizException("judgeField : " + judgeField + " 的值为空");
      }
      // Single quotes are doubled so the value stays inside the quoted literal.
      sb.append(judgeValue.replace("'", "''"));
      sb.append("'");
    }
    return sb.toString();
  }

  public static ICoreBase createFinder(Context ctx, String fullName) {
    IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
    // The entity is resolved by its full name, and a business object of its BOS type is created; a
    // BOSException becomes META_ERROR carrying the name and message.
    EntityObjectInfo en = loader.getEntity(MetaDataPK.create(fullName));
    try {
      return (ICoreBase)BOSObjectFactory.createBOSObject(ctx, en.getType());
    } catch (BOSException e) {
      throw EasSideError.META_ERROR.create(e, new String[] { fullName, e.getMessage() });
    }
  }

  public static void checkJudgeFields(Map<String, Object> data, Map<String, List<String>> judgeFields)
  {
    // Only the "$" key list is checked; an empty list means no candidate key is configured.
    if (judgeFields.get("$").size() == 0) {
      throw new IscBizException("单据没有配置候选键");
    }
  }

  public static Context generateBosCtx(ConnectorContext ctx, String proxy_user) {
    try {
      return innerGenerateContext(ctx, proxy_user);
    } catch (BOSException e) {
      // Any BOSException from context creation, including an unknown proxy user, is rethrown as
      // UNKNOWN_ERROR.
      throw EasSideError.UNKNOWN_ERROR.wrap(e);
    }
  }

  private static Context innerGenerateContext(ConnectorContext ctx, String proxy_user) throws BOSException {
    // ctx must be an EasContext. An empty proxy user uses the connector's own user, with the org
    // left null.
    EasContext easContext = (EasContext)ctx;
    String dataCenter = easContext.getDataCenter();
    String userId = null;
    String orgId = null;
    if (StringUtils.isEmpty(proxy_user)){
    	userId = easContext.getUserId();
    } else {
      // "user@org" is split so that, e.g., "u1@o1" resolves user "u1" and passes "o1" as the org
      // id.
      if (proxy_user.contains("@")) {
		String[] split = getUserAndOrg(proxy_user);
		proxy_user = split[0];
        orgId = split[1];
      }
      userId = getUserId(proxy_user, dataCenter, userId);
    }
    return Ctx.getContext(dataCenter, userId, orgId, null);
  }

  public static String getUserId(String proxy_user, String dataCenter,
			String userId) throws BOSException {
		// The proxy user is first matched by user number, then by fid; if neither matches, a
		// BOSException is thrown, so a non-null id is always returned.
		String sql = "select fid from T_PM_USER where fnumber=?";
		ArrayList result = SQL.executeQuery(dataCenter, sql,
				new int[] { Types.VARCHAR }, new Object[] { proxy_user });
		if (result.size() > 0) {
			userId = (String) ((Map) result.get(0)).get("fid");
		} else {
			sql = "select fid from T_PM_USER where fid=?";
			result = SQL.executeQuery(dataCenter, sql, new int[] { Types.VARCHAR },
					new Object[] { proxy_user });
			if (result.size() > 0){
				userId = (String) ((Map) result.get(0)).get("fid");
			} else {
                throw new BOSException("根据代理用户[" + proxy_user + "]找不到对应的userId");
			}
		}
		return userId;
	}

	public static String[] getUserAndOrg(String proxy_user)
			throws BOSException {
		// Exactly one "@" is required. "a@b@c" fails, and so does "a@", because split drops the
		// trailing empty part and leaves one element.
		String[] split = proxy_user.split("@");
		if (split.length != 2) {
			throw new BOSException("代理用户不合法：" + proxy_user);
		}
		return split;
	}

  public static void testCallbackIerp(String dataCenter, String ierpUrl) {
    try {
      // Sends a "test" call with an empty map; any failure is rethrown with the callback URL in
      // the message.
      ConnectorCallback.call(dataCenter, "test", new HashMap());
    } catch (Exception e) {
      String message = "EAS反调苍穹时报错，url:" + ierpUrl + ",错误内容:" + e.getMessage();
      throw new IscBizException(message, e);
    }
  }

  public static List<String> getDataCenters()
  {
    if (datacenters.size() == 0) {
      String[][] aisInfo = SchedulerUtils.getDataCenterInfos();
      if (aisInfo != null)
        datacenters = getDataCenters(aisInfo);
    }
    return datacenters;
  }

  /**
   * Column 0 holds the data-center name and column 2 the JNDI URL. Rows whose URL ends with
   * "_Query" are skipped, and rows with a null URL are kept.
   */
  private static List<String> getDataCenters(String[][] aisInfo) {
    List datacenters = new ArrayList();
    for (int i = 0; i < aisInfo.length; i++) {
      String jndiUrl = aisInfo[i][2];
      if ((jndiUrl == null) || (!jndiUrl.endsWith("_Query"))) {
        String dataCenter = aisInfo[i][0];
        datacenters.add(dataCenter);
      }
    }
    return datacenters;
  }

  public static void checkPermit(Map<String, Object> params, String dataCenter) throws BOSException
  {
    // The secret is decrypted with the data center's deploy key, and the plaintext must be a
    // number of milliseconds; non-numeric text makes Long.valueOf throw.
    String key = EasContextFactory.getDeployKey(dataCenter);
    // the secret is an encrypted timestamp; reject it when older than 5 minutes
    String timeStr = ACL.decrypt(D.s(params.get("secret")), key);
    long now = System.currentTimeMillis();
    if (Long.valueOf(timeStr).longValue() < now - 300000L)
      throw new IscBizException("eas 当前服务器时间为: " + now + ",而苍穹传过来的时间解密后为：" + timeStr + ",超过了5分钟，请同步两个服务器时间或检查输入的eas管理员密码是否正确");
  }

  public static void unPackExceptionAndThrow(Exception e)
  {
    // When the cause chain is EJBException, then UndeclaredThrowableException, then
    // InvocationTargetException, then an Exception, the innermost one is thrown. Otherwise, any
    // chain at least three causes deep throws its third cause. Shorter chains return normally, so
    // callers must handle that case themselves.
    if (((e.getCause() instanceof EJBException)) && ((e.getCause().getCause() instanceof UndeclaredThrowableException)) && ((e.getCause().getCause().getCause() instanceof InvocationTargetException)) && ((e.getCause().getCause().getCause().getCause() instanceof Exception))) {
      throw D.e(e.getCause().getCause().getCause().getCause());
    }if ((e.getCause() != null) && (e.getCause().getCause() != null) && (e.getCause().getCause().getCause() != null))
      throw D.e(e.getCause().getCause().getCause());
  }

  public static Throwable unpackageEx(Exception e)
  {
    // Same four-level pattern as unPackExceptionAndThrow, but a non-matching exception is returned
    // unchanged rather than partly unwrapped.
    if (((e.getCause() instanceof EJBException)) && ((e.getCause().getCause() instanceof UndeclaredThrowableException)) && ((e.getCause().getCause().getCause() instanceof InvocationTargetException)) && ((e.getCause().getCause().getCause().getCause() instanceof Exception)))
    {
      return D.e(e.getCause().getCause().getCause().getCause());
    }
    return e;
  }

  public static void setValues(String dataCenter, CoreBaseInfo info, Map<String, Object> data, boolean addNew, Map<String, IObjectValue> entries)
  {
    // Each data key is applied through the setter the schema gives for it, and the shared entries
    // map is passed along.
    Map schema = SchemaCache.getSchema(dataCenter, info.getBOSType());
    for (Map.Entry e : data.entrySet()) {
      String property = (String)e.getKey();
      // "id" is written only when addNew is true; for updates the loaded id is kept.
      if ((addNew) || (!"id".equals(property)))
      {
        AbstractSetter setter = (AbstractSetter)schema.get(property);
        if (setter != null)
          setter.setValue(info, property, e.getValue(), entries);
        else if ((!property.startsWith("$")) && (!property.startsWith("#")))
        {
          IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.getShadowContext(dataCenter));
          EntityObjectInfo en = loader.getEntity(info.getBOSType());
          throw new IscBizException("实体[" + en.getAlias() + "](bostype:" + info.getBOSType() + ",全名:" + en.getFullName() + ")" + "不存在名称为\"" + property + "\"的属性");
        }
      }
    }
  }

  public static CoreBaseInfo newInstance(ICoreBase fn)
  {
    EntityObjectInfo entityObjectInfo = MetaDataLoaderFactory.getMetaDataLoader(fn.getContext()).getEntity(fn.getType());
    String clzObjectValueName = entityObjectInfo.getObjectValueClass();
    // The value object is built by reflection from the entity's objectValueClass. Custom bill and
    // data types also need their BOS type set, because it comes from the finder rather than the
    // class.
    CoreBaseInfo info = (CoreBaseInfo)ReflectionUtil.newInstance(clzObjectValueName);
    if ((info instanceof CoreBillBaseCustomInfo))
      ((CoreBillBaseCustomInfo)info).setBOSType(fn.getType());
    else if ((info instanceof DataBaseCustomInfo)) {
      ((DataBaseCustomInfo)info).setBOSType(fn.getType());
    }
    return info;
  }

  public static CoreBaseInfo constructInfo(Context ctx, String entityName, Map<String, Object> data, List<String> judgeFields)
  {
    ICoreBase fn = createFinder(ctx, entityName);
    // An existing record found by id or judge fields is updated; otherwise a new instance is
    // filled.
    CoreBaseInfo info = retrieveInfoByPk(data, judgeFields, fn);
    if (info == null) {
      info = newInstance(fn);
    }
    Map entries = new HashMap();
    // addNew is true even for an existing record, so an "id" in data is also applied.
    setValues(ctx.getAIS(), info, data, true, entries);
    return info;
  }

  public static CoreBaseInfo retrieveInfoByPk(Map<String, Object> data, List<String> judgeFields, ICoreBase finder)
  {
    Map schema = SchemaCache.getSchema(finder.getContext().getAIS(), finder.getType());
    CoreBaseInfo info = null;
    EntityViewInfo view = null;
    // An "id" in data is tried first, and any exception in that lookup counts as not found. The
    // judge-field lookup then runs only if needed, and its errors propagate.
    if (data.containsKey("id")) {
      List judgeId = new ArrayList();
      judgeId.add("id");
      view = Util.generateEntityView(judgeId, data, schema);
      try {
        info = getCoreBaseInfo(finder, view);
      }catch (Exception e){
       info = null;
      }
    }
    if ((info == null) && (judgeFields != null) && (judgeFields.size() > 0)) {
      view = Util.generateEntityView(judgeFields, data, schema);
      info = getCoreBaseInfo(finder, view);
    }
    return info;
  }

  private static CoreBaseInfo getCoreBaseInfo(ICoreBase finder, EntityViewInfo view)
  {
    try {
      CoreBaseCollection collection = finder.getCollection(view);
      // Zero rows give null and exactly one gives that record. More than one throws with the
      // view's text, and a BOSException becomes BIZ_ERROR.
      if (collection.size() == 0)
        return null;
      if (collection.size() != 1) {
        throw new IscBizException("根据过滤条件“" + view + "”找到了多条记录");
      }
      return (CoreBaseInfo)collection.get(0);
    } catch (BOSException e) {
      throw EasSideError.BIZ_ERROR.wrap(e);
    }
  }

  public static boolean isUserTableHasPwdType(String dataCenter)
  {
    Table table = TableUtil.getTable(dataCenter, "T_PM_USER");
    // Checks whether T_PM_USER has an fpasswordtype column.
    return table.hasField("fpasswordtype");
  }

  public static String getAlgorithm(String dataCenter, String fid) {
    // Without the column, "MD5" is returned and no connection is opened.
    if (!isUserTableHasPwdType(dataCenter)) {
      return "MD5";
    }
    Connection cn = TableUtil.getConnection(dataCenter);
    try {
      // quotes are doubled so the id stays inside the string literal
      String safeFid = fid == null ? null : fid.replace("'", "''");
      String type = D.s(DbUtil.executeScalar(cn, "select fpasswordtype from T_PM_USER where fid = '" + safeFid + "'"));
      // Stored type "2" maps to SHA-256 and "4" to SM3; any other value, including null, falls
      // back to MD5.
      if ("2".equals(type))
        return "SHA-256";
      if ("4".equals(type))
        return "SM3";
      return "MD5";
    } finally {
      // The connection is closed in finally, so it is released on every return path and on
      // exceptions.
      DbUtil.close(cn, false);
    }
  }
}
