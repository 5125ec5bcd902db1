// Stand-in for the integration utility library: database error templates.
package kd.isc.iscb.util.err;

public interface DatabaseError extends ResourceBundle {
    ResourceBundle.E CONNECTION_FAILURE = new ResourceBundle.E("获取数据中心（%1$s）的数据库连接失败，原因：%2$s", DatabaseError.class);
    ResourceBundle.X SQL_QUERY_FAILURE = new ResourceBundle.X("数据库查询失败，原因：%1$s", DatabaseError.class);
}
