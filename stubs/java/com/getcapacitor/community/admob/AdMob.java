package com.getcapacitor.community.admob;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plain stand-in for the AdMob Capacitor plugin (an ads service): a plugin with no methods.
 */
@CapacitorPlugin(name = "AdMob")
public class AdMob extends Plugin {
}
