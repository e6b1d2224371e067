/*
 * Holds a group of server-supplied strings: two download addresses, a message flag and two sales
 * counts, all kept as text with plain getters and setters.
 */
package com.landavia.westerndoctorservice.model;

public class MessageInfoModel {

    private String healthDocDownloadUrl;
    private String jkdxDownloadUrl;
    /**
     * Stored as a string rather than a boolean, so callers compare its text to decide whether
     * there are messages.
     */
    private String hasMessage;
    /**
     * Both sales counts are strings and must be parsed before any arithmetic.
     */
    private String deviceSellCount;
    private String paperSellCount;

    public String getHealthDocDownloadUrl() {
        return healthDocDownloadUrl;
    }

    public void setHealthDocDownloadUrl(String healthDocDownloadUrl) {
        this.healthDocDownloadUrl = healthDocDownloadUrl;
    }

    public String getJkdxDownloadUrl() {
        return jkdxDownloadUrl;
    }

    public void setJkdxDownloadUrl(String jkdxDownloadUrl) {
        this.jkdxDownloadUrl = jkdxDownloadUrl;
    }

    public String getHasMessage() {
        return hasMessage;
    }

    public void setHasMessage(String hasMessage) {
        this.hasMessage = hasMessage;
    }

    public String getDeviceSellCount() {
        return deviceSellCount;
    }

    public void setDeviceSellCount(String deviceSellCount) {
        this.deviceSellCount = deviceSellCount;
    }

    public String getPaperSellCount() {
        return paperSellCount;
    }

    public void setPaperSellCount(String paperSellCount) {
        this.paperSellCount = paperSellCount;
    }
}
