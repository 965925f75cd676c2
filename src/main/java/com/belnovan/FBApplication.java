/*
 * Application subclass adding nothing to Android's default Application behaviour.
 */
package com.belnovan;

import android.app.Application;

public class FBApplication extends Application {
}
