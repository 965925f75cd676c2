/*
 * Animation contract: MainScreen calls snapOutAll before snapIn when switching.
 */
package com.belnovan.ui;

/**
 * 屏幕由多块空间（Space)组成：首页、广场、设置、菜单，可以滑出滑入。
 */
public interface Space
{

    public void snapOut();

    public void snapIn();
    
    public void snapOutAll();

}
