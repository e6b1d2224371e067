/*
 * Carries one latest measurement reading as a plain bean: a string value, id and times, an integer
 * type, level and percentage. Two static lookups map a measure type code to a display unit and a
 * display name.
 */
package com.landavia.westerndoctorservice.model;

public class LastMeasureDataModel {

    private int measure_type;
    private String measure_value;
    private String id;
    private int level;
    private int percentage;
    private String time;
    private String friendlyTime;

    public String getFriendlyTime() {
        return friendlyTime;
    }

    public void setFriendlyTime(String friendly_time) {
        this.friendlyTime = friendly_time;
    }

    /**
     * Maps type codes 0 to 3 to a unit label, and codes 0 and 1 share the same pressure unit. Any
     * other code, such as 4 or -1, falls through the switch and returns an empty string.
     */
    public static String getUnit(int measure_type) {
        String unit = "";
        switch (measure_type) {
            case 0:
                unit = "mmHg";
                break;
            case 1:
                unit = "mmHg";
                break;
            case 2:
                unit = "次/分钟";
                break;
            case 3:
                unit = "mmol/L";
                break;

        }

        return unit;
    }

    /**
     * Uses the same codes as getUnit but returns a distinct name for each of 0 to 3. Any unmatched
     * code again returns an empty string.
     */
    public static String getTypeName(int measure_type) {
        String name = "";
        switch (measure_type) {
            case 0:
                name = "收缩压";
                break;
            case 1:
                name = "舒张压";
                break;
            case 2:
                name = "心率";
                break;
            case 3:
                name = "血糖";
                break;

        }

        return name;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMeasure_value() {
        return measure_value;
    }

    public void setMeasure_value(String measure_value) {
        this.measure_value = measure_value;
    }

    public int getMeasure_type() {
        return measure_type;
    }

    public void setMeasure_type(int measure_type) {
        this.measure_type = measure_type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
