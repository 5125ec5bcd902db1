package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.MetaDataPK;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceInfo {

	private String methodName;
	private int paramCount;
	private MetaDataPK metaPK;

	public ServiceInfo(String serviceName) {

		if (!isValid(serviceName)) {
			throw new IscBizException("只支持服务协议为facade://或entity://或function://类型");
		}

		final int slashIndex = serviceName.lastIndexOf('/');
		final int colonIndex = serviceName.lastIndexOf(':');

		final String metaName = serviceName.substring(slashIndex + 1, colonIndex);
		this.metaPK = MetaDataPK.create(metaName);

		final int atIndex = serviceName.indexOf('@');
		if (atIndex < 0) {
			this.methodName = serviceName.substring(colonIndex + 1);
			// Without '@', the count is -1 and the method name runs to the end of the string.
			this.paramCount = -1;
		} else {
			this.methodName = serviceName.substring(colonIndex + 1, atIndex);
			this.paramCount = D.i(serviceName.substring(atIndex + 1));
		}
	}

	private boolean isValid(String serviceName) {

		if (serviceName == null || (!serviceName.startsWith("facade://") && !serviceName.startsWith("entity://") && !serviceName.startsWith("function://"))) {
			return false;
		}
		return true;
	}

	public String getMethodName() {
		return methodName;
	}

	public int getParamCount() {
		return paramCount;
	}

	public MetaDataPK getMetaPK() {
		return metaPK;
	}
}
