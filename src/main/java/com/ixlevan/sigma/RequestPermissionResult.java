/*
 * Results starts as an empty HashMap, so entries can be added straight away. RequestCode defaults
 * to 0.
 */
package com.ixlevan.sigma;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON payload of onRequestPermissionsResult. The field names are the keys Unity reads.
 */
public class RequestPermissionResult {
    public int RequestCode;
    public Map<String, Integer> Results = new HashMap<String, Integer>();
}
