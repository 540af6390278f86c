package com.teldaza.basehellowords.interfac;

/**
 * Takes no arguments, so the implementer alone decides which fragment becomes current.
 */
public interface WordTestInterface
{
    
    /**
     * @Title: setCurrentItem 
     * @Description: 调用接口设置当前fragment
     * @return void
     */
    public void setCurrentItem();

}
