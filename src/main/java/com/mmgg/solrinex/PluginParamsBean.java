/*
 * A mutable holder for one plugin route: seven String values and one int index, each stored by its
 * setter and returned unchanged by its getter, plus the int type inherited from Bean. Nothing is
 * checked or derived here, so the strings start as null and may be set to null or empty.
 */
package com.mmgg.solrinex;

import solrinex.mmgg.basemodule.Bean;

// 插件路由的参数
public class PluginParamsBean extends Bean {
    private String pluginComponentName;
    private String pluginJsBundleName;
    private String pluginUrl;
    private String pluginProtocol;
    private String pluginBaseUrl;
    /**
     * Starts at -1 rather than Java's default 0, so a bean whose index was never set reads -1; the
     * setter accepts any int, negatives included.
     */
    private int pluginMethodIndex = -1;
    private String pluginFromProtocol;
    private String pluginValue;

    public String getPluginComponentName() {
        return pluginComponentName;
    }

    public void setPluginComponentName(String pluginComponentName) {
        this.pluginComponentName = pluginComponentName;
    }

    public String getPluginJsBundleName() {
        return pluginJsBundleName;
    }

    public void setPluginJsBundleName(String pluginJsBundleName) {
        this.pluginJsBundleName = pluginJsBundleName;
    }

    public String getPluginUrl() {
        return pluginUrl;
    }

    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    public String getPluginProtocol() {
        return pluginProtocol;
    }

    public void setPluginProtocol(String pluginProtocol) {
        this.pluginProtocol = pluginProtocol;
    }

    public String getPluginBaseUrl() {
        return pluginBaseUrl;
    }

    public void setPluginBaseUrl(String pluginBaseUrl) {
        this.pluginBaseUrl = pluginBaseUrl;
    }

    public int getPluginMethodIndex() {
        return pluginMethodIndex;
    }

    public void setPluginMethodIndex(int pluginMethodIndex) {
        this.pluginMethodIndex = pluginMethodIndex;
    }

    public String getPluginFromProtocol() {
        return pluginFromProtocol;
    }

    public void setPluginFromProtocol(String pluginFromProtocol) {
        this.pluginFromProtocol = pluginFromProtocol;
    }

    public String getPluginValue() {
        return pluginValue;
    }

    public void setPluginValue(String pluginValue) {
        this.pluginValue = pluginValue;
    }
}
