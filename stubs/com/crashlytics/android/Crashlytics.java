/*
 * Stand-in for the Crashlytics kit (not served by any reachable registry): the app only creates
 * it and hands it to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
