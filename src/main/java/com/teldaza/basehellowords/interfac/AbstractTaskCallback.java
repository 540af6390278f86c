package com.teldaza.basehellowords.interfac;

/**
 * @Description 接口{@link AsyncTaskCallback}的抽象回调实现类
 */

public abstract class AbstractTaskCallback implements AsyncTaskCallback
{

}
