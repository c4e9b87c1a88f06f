/*
 * Plain holder. Params has no initializer, so it stays null until assigned, and NotifyType
 * defaults to 0.
 */
package com.ixlevan.sigma;

import java.util.Map;

/**
 * JSON payload of FFAPI.getOpenedWith: the launch intent's extras, notify type and URL.
 */
public class OpenedWith {
    public Map<String, String> Params;
    public int NotifyType;
    public String Url;
}
