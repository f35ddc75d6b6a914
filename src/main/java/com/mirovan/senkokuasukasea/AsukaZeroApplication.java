/*
 * Empty Application subclass that keeps all of Application's default behaviour.
 */
package com.mirovan.senkokuasukasea;

import android.app.Application;

public class AsukaZeroApplication extends Application {
}
