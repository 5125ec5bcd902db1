// Stand-in for the host server's base class of business services.
package com.kingdee.bos.service;

public abstract class AbstractServiceAdapter implements IService {
}
