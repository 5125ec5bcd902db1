// Stand-in for the host server's metadata repository: builds the metadata objects from the JSON definition (plain, for running the connector here).
package com.kingdee.bos.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.metadata.bo.TransactionAttribute;
import com.kingdee.bos.metadata.bo.TypeReference;
import com.kingdee.bos.metadata.bot.BOTMappingInfo;
import com.kingdee.bos.metadata.data.ColumnInfo;
import com.kingdee.bos.metadata.entity.CardinalityType;
import com.kingdee.bos.metadata.entity.DataType;
import com.kingdee.bos.metadata.entity.EntityObjectCollection;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.LinkPropertyInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.entity.RelationshipInfo;
import com.kingdee.bos.metadata.event.EventInfo;
import com.kingdee.bos.metadata.event.EventMethodInfo;
import com.kingdee.bos.metadata.facade.FacadeCollection;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.metadata.function.FunctionObjectCollection;
import com.kingdee.bos.metadata.function.FunctionObjectInfo;
import com.kingdee.bos.metadata.function.OperationInfo;
import com.kingdee.bos.metadata.resource.BizEnumCollection;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.metadata.resource.BizEnumValueInfo;
import com.kingdee.bos.metadata.ui.UIActionInfo;
import com.kingdee.bos.metadata.ui.UIObjectInfo;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;

class JsonMetaDataLoader implements IMetaDataLoader {
    private static final String PK = "com.kingdee.bos.dao.IObjectPK";
    private static final String VALUE = "com.kingdee.bos.dao.IObjectValue";
    /** Standard methods of every entity: name, alias, parameters (k = pk, v = value), return type, data type. */
    private static final String[][] STANDARD = {
            {"addnew", "新增", "v", PK, "ObjectPK"}, {"save", "保存", "v", PK, "ObjectPK"}, {"submit", "提交", "v", PK, "ObjectPK"},
            {"update", "修改", "kv", "void", "void"}, {"delete", "删除", "k", "void", "void"},
            {"cancel", "撤销", "kv", "void", "void"}, {"cancelCancel", "反撤销", "kv", "void", "void"},
            {"revise", "修订", "kv", "void", "void"}, {"getValue", "获取值", "k", VALUE, "ObjectValue"},
            {"exists", "是否存在", "k", "boolean", "Boolean"}};

    private final EntityObjectCollection entities = new EntityObjectCollection();
    private final BizEnumCollection enums = new BizEnumCollection();
    private final FacadeCollection facades = new FacadeCollection();
    private final FunctionObjectCollection functions = new FunctionObjectCollection();
    private final Map<String, Object> byName = new HashMap<String, Object>();
    private final Map<BOSObjectType, BusinessObjectInfo> byType = new HashMap<BOSObjectType, BusinessObjectInfo>();
    private final Map<String, BOTMappingInfo> mappings = new HashMap<String, BOTMappingInfo>();
    private final Map<String, RelationshipInfo> relationships = new HashMap<String, RelationshipInfo>();

    JsonMetaDataLoader(String resource) {
        JSONObject def = JSON.parseObject(read(resource), Feature.OrderedField, Feature.AllowComment);
        for (JSONObject e : list(def, "enums")) {
            BizEnumInfo info = new BizEnumInfo(e.getString("name"), e.getString("alias"));
            for (JSONObject v : list(e, "values")) {
                info.getEnumValue().add(new BizEnumValueInfo(v.getString("name"), v.get("value"), v.getString("alias")));
            }
            enums.add(info);
            byName.put(info.getFullName(), info);
        }
        Map<String, JSONObject> entityDefs = new LinkedHashMap<String, JSONObject>();
        for (JSONObject e : list(def, "entities")) {
            entityDefs.put(e.getString("name"), e);
        }
        for (String name : entityDefs.keySet()) {
            entity(name, entityDefs);
        }
        for (EntityObjectInfo en : entities) {
            for (JSONObject p : list(entityDefs.get(en.getFullName()), "properties")) {
                en.getProperties().add(property(en, p));
            }
        }
        for (EntityObjectInfo en : entities) {
            for (String[] s : STANDARD) {
                MethodInfo m = new MethodInfo(s[0], s[1], innerId(en, s[0], s[2].length()), new TypeReference(s[3], s[4]),
                        en.getFullName(), s[0].equals("getValue") || s[0].equals("exists") ? TransactionAttribute.SUPPORTS
                                : TransactionAttribute.REQUIRED);
                if (s[2].startsWith("k")) {
                    m.getParameters().add(new ParameterInfo("pk", "主键", new TypeReference(PK, "ObjectPK"), null));
                }
                if (s[2].endsWith("v")) {
                    m.getParameters().add(new ParameterInfo("model", "数据", new TypeReference(VALUE, "ObjectValue"), en.getFullName()));
                }
                en.getMethods().add(m);
            }
            methods(en, entityDefs.get(en.getFullName()), en.getFullName());
        }
        for (EntityObjectInfo en : entities) {
            for (JSONObject e : list(entityDefs.get(en.getFullName()), "events")) {
                EventInfo event = new EventInfo(e.getString("name"));
                for (Object m : e.getJSONArray("methods")) {
                    event.getEventMethods().add(new EventMethodInfo(method(en, (String) m)));
                }
                en.getEvents().add(event);
            }
        }
        for (JSONObject f : list(def, "facades")) {
            FacadeInfo info = new FacadeInfo(f.getString("name"), f.getString("alias"), BOSObjectType.create(f.getString("bostype")),
                    f.getString("implClass"));
            methods(info, f, null);
            facades.add(info);
            register(info);
        }
        for (JSONObject f : list(def, "functions")) {
            FunctionObjectInfo info = new FunctionObjectInfo(f.getString("name"), f.getString("alias"));
            for (JSONObject o : list(f, "operations")) {
                String entity = o.getString("entity");
                String ui = o.getString("ui");
                info.getOperation().add(new OperationInfo(o.getString("name"), o.getString("alias"),
                        entity == null ? null : MetaDataPK.create(entity),
                        entity == null ? null : method((EntityObjectInfo) byName.get(entity), o.getString("method")),
                        o.getString("facade") == null ? null : MetaDataPK.create(o.getString("facade")),
                        ui == null ? null : new UIActionInfo(o.getString("action"), o.getString("status"),
                                new UIObjectInfo(ui.substring(0, ui.lastIndexOf('.')), ui.substring(ui.lastIndexOf('.') + 1)))));
            }
            functions.add(info);
            byName.put(info.getFullName(), info);
        }
        for (JSONObject b : list(def, "botMappings")) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> e : b.getJSONObject("fields").entrySet()) {
                fields.put(e.getKey(), String.valueOf(e.getValue()));
            }
            BOTMappingInfo info = new BOTMappingInfo(BOSUuid.read(b.getString("id")), b.getString("name"), b.getString("src"),
                    b.getString("dest"), fields);
            mappings.put(info.getName(), info);
            mappings.put(info.getId().toString(), info);
        }
    }

    private EntityObjectInfo entity(String name, Map<String, JSONObject> defs) {
        EntityObjectInfo en = (EntityObjectInfo) byName.get(name);
        if (en != null) {
            return en;
        }
        JSONObject d = defs.get(name);
        if (d == null) {
            throw new IllegalStateException("entity not defined: " + name);
        }
        EntityObjectInfo parent = d.getString("parent") == null ? null : entity(d.getString("parent"), defs);
        en = new EntityObjectInfo(name, d.getString("alias"), BOSObjectType.create(d.getString("bostype")), parent,
                d.getBooleanValue("abstract"), d.getString("table"), d.getString("objectValueClass"), d.getString("collectionClass"));
        entities.add(en);
        register(en);
        return en;
    }

    private void register(BusinessObjectInfo info) {
        byName.put(info.getFullName(), info);
        byType.put(info.getType(), info);
    }

    private PropertyInfo property(EntityObjectInfo en, JSONObject p) {
        String col = p.getString("column");
        ColumnInfo column = col == null ? null
                : new ColumnInfo(col, !Boolean.FALSE.equals(p.getBoolean("nullable")), p.getBooleanValue("multilingual"));
        if (p.containsKey("link")) {
            EntityObjectInfo supplier = (EntityObjectInfo) byName.get(p.getString("link"));
            return new LinkPropertyInfo(p.getString("name"), p.getString("alias"), column,
                    new RelationshipInfo(en, supplier, CardinalityType.ZERO_TO_ONE));
        }
        if (p.containsKey("entries")) {
            return new LinkPropertyInfo(p.getString("name"), p.getString("alias"), null,
                    relationship(en, (EntityObjectInfo) byName.get(p.getString("entries"))));
        }
        if (p.containsKey("master")) {
            return new LinkPropertyInfo(p.getString("name"), p.getString("alias"), column,
                    relationship((EntityObjectInfo) byName.get(p.getString("master")), en));
        }
        return new OwnPropertyInfo(p.getString("name"), p.getString("alias"), column, DataType.valueOf(p.getString("type")),
                p.getString("enum") == null ? null : (BizEnumInfo) byName.get(p.getString("enum")));
    }

    /** One relationship per header/entry pair, shared by the header's entries and the entry's parent. */
    private RelationshipInfo relationship(EntityObjectInfo header, EntityObjectInfo entry) {
        String key = header.getFullName() + "|" + entry.getFullName();
        RelationshipInfo r = relationships.get(key);
        if (r == null) {
            r = new RelationshipInfo(header, entry, CardinalityType.ONE_TO_MANY);
            relationships.put(key, r);
        }
        return r;
    }

    private static void methods(BusinessObjectInfo owner, JSONObject def, String metaDataRef) {
        for (JSONObject m : list(def, "methods")) {
            JSONArray params = m.getJSONArray("params");
            int count = params == null ? 0 : params.size();
            String tx = m.getString("transaction");
            MethodInfo info = new MethodInfo(m.getString("name"), m.getString("alias"), innerId(owner, m.getString("name"), count),
                    type(m.getString("returns") == null ? "void" : m.getString("returns"), m.getString("returnType")), metaDataRef,
                    tx == null ? TransactionAttribute.REQUIRED : TransactionAttribute.valueOf(tx));
            for (JSONObject p : list(m, "params")) {
                info.getParameters().add(new ParameterInfo(p.getString("name"), p.getString("alias"),
                        type(p.getString("type"), p.getString("dataType")), p.getString("ref")));
            }
            owner.getMethods().add(info);
        }
    }

    private static TypeReference type(String javaType, String dataType) {
        return new TypeReference(javaType, dataType != null ? dataType : javaType.substring(javaType.lastIndexOf('.') + 1));
    }

    private static String innerId(BusinessObjectInfo owner, String method, int paramCount) {
        return UUID.nameUUIDFromBytes((owner.getFullName() + "." + method + "/" + paramCount).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static MethodInfo method(BusinessObjectInfo owner, String name) {
        for (MethodInfo m : owner.getAllMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalStateException(owner + " has no method " + name);
    }

    private static JSONObject[] list(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        return a == null ? new JSONObject[0] : a.toArray(new JSONObject[a.size()]);
    }

    private static String read(String resource) {
        InputStream in = JsonMetaDataLoader.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("metadata definition not found on the classpath: " + resource);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public EntityObjectCollection getEntityCollection() {
        return entities;
    }

    public BizEnumCollection getEnumCollection() {
        return enums;
    }

    public FacadeCollection getFacadeCollection() {
        return facades;
    }

    public FunctionObjectCollection getFunctionCollection() {
        return functions;
    }

    public EntityObjectInfo getEntity(IMetaDataPK pk) {
        Object o = byName.get(pk.toString());
        return o instanceof EntityObjectInfo ? (EntityObjectInfo) o : null;
    }

    public EntityObjectInfo getEntity(BOSObjectType type) {
        Object o = byType.get(type);
        return o instanceof EntityObjectInfo ? (EntityObjectInfo) o : null;
    }

    public BizEnumInfo getEnum(IMetaDataPK pk) {
        Object o = byName.get(pk.toString());
        return o instanceof BizEnumInfo ? (BizEnumInfo) o : null;
    }

    public FacadeInfo getFacade(BOSObjectType type) {
        Object o = byType.get(type);
        return o instanceof FacadeInfo ? (FacadeInfo) o : null;
    }

    public BusinessObjectInfo getBusinessObject(IMetaDataPK pk) {
        Object o = byName.get(pk.toString());
        return o instanceof BusinessObjectInfo ? (BusinessObjectInfo) o : null;
    }

    public BusinessObjectInfo getBusinessObject(BOSObjectType type) {
        return byType.get(type);
    }

    public IMetaDataPK getEntityObjectPK(BOSObjectType type) {
        EntityObjectInfo en = getEntity(type);
        return en == null ? null : MetaDataPK.create(en.getFullName());
    }

    public BOTMappingInfo getBOTMapping(String nameOrId) {
        return mappings.get(nameOrId);
    }
}
