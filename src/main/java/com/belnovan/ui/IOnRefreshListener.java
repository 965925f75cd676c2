/*
 * Callback with a single method, invoked to request a refresh.
 */
package com.belnovan.ui;

public interface IOnRefreshListener
{
    public void onRefresh();
}
