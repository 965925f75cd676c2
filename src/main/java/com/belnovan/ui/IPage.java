/*
 * Hooks a page receives from MainScreen: activity lifecycle calls plus snap-in and snap-out.
 */
package com.belnovan.ui;

public interface IPage
{
    public void initOnSnapIn();

    public void clearOnSnapOut();
    
    public void onPause();

    public void onResume();
 
    public void onStart();
    
    public void onStop();
    
    public void destroy();
}
