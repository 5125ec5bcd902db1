/*
 * Declares the connector's localized error templates as constants of a ResourceBundle interface.
 * Each constant pairs a Chinese message containing positional %n$s placeholders with a message key
 * and the resource group "isc-iscb-connector-eas". Callers wrap exceptions with them, as
 * EasContextFactory does with UNKNOWN_ERROR.
 */
package kd.isc.connector.eas;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

public interface EasSideError extends ResourceBundle {
    /**
     * Takes one argument, the cause of the failure to create the context.
     */
    ResourceBundle.X CONTEXT_ERROR = new ResourceBundle.X(
            new MultiLangEnumBridge("创建EAS上下文环境失败，原因：%1$s",
                    "context_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    ResourceBundle.X BIZ_ERROR = new ResourceBundle.X(
            new MultiLangEnumBridge("EAS业务执行失败，原因：%1$s",
                    "biz_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    /**
     * Takes two arguments: the attachment name, then the reason its content could not be read.
     */
    ResourceBundle.E FILE_READ_ERROR = new ResourceBundle.E(
            new MultiLangEnumBridge("EAS附件“%1$s”内容读取失败，原因：%2$s",
                    "file_read_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    /**
     * Takes two arguments: the bill whose attachment list failed to load, then the reason.
     */
    ResourceBundle.E FILE_META_READ_ERROR = new ResourceBundle.E(
            new MultiLangEnumBridge("EAS单据“%1$s”的附件列表读取失败，原因：%2$s",
                    "file_meta_read_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    ResourceBundle.X FILE_CHUNK_ERROR = new ResourceBundle.X(
            new MultiLangEnumBridge("EAS附件分块暂存失败，原因：%1$s",
                    "file_chunk_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    /**
     * Takes one argument, the reason the method call failed; EasContextFactory wraps reflection
     * failures in the SM3 password check with it.
     */
    ResourceBundle.X UNKNOWN_ERROR = new ResourceBundle.X(
            new MultiLangEnumBridge("EAS方法调用失败，原因：%1$s",
                    "unknown_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    /**
     * Takes one argument, the object that was accessed without permission.
     */
    ResourceBundle.C OUT_OF_PERMISSION = new ResourceBundle.C(
            new MultiLangEnumBridge("没有授权，被访问的对象是：%1$s",
                    "out_of_permission",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    ResourceBundle.E META_ERROR = new ResourceBundle.E(
            new MultiLangEnumBridge("元数据“%1$s”加载失败，原因：%2$s",
                    "meta_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
    /**
     * Takes three arguments: the value, the target type name, and the reason the conversion
     * failed.
     */
    ResourceBundle.E VALUE_ERROR = new ResourceBundle.E(
            new MultiLangEnumBridge("将值“%1$s”转换为类型“%2$s”失败，原因：%3$s",
                    "value_error",
                    "isc-iscb-connector-eas"),
            EasSideError.class);
}
