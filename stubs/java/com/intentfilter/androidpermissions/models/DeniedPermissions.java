package com.intentfilter.androidpermissions.models;

import java.util.ArrayList;

/**
 * Part of the small working replacement of the androidpermissions library: the permissions that
 * were not granted.
 */
public class DeniedPermissions extends ArrayList<String> {
}
