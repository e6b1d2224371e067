/*
 * Holds one sub-user profile that can be passed around in serialized form, and normalizes a few
 * incoming values as they are set. The birthday setter turns a numeric timestamp string into a
 * yyyy-MM-dd date, and the body measurement setters turn the text 0 into an empty string. The
 * device level and the follow flag get boolean helpers. Nothing runs at construction, so every
 * field starts as null, 0 or false until it is set.
 */
package com.landavia.westerndoctorservice.model;

import com.landavia.lib.android.utils.UtilsMethod;

import java.io.Serializable;

public class SubUserModel implements Serializable {

    /**
     * Pins the serialization version instead of letting the runtime compute one from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 用户ID
     */
    private String subUserID;

    /**
     * 用户名
     */
    private String subUserName;

    /**
     * 用户性别
     */
    private String gender;

    /**
     * 关系
     */
    private String relationName;
    /**
     * 出身日期
     */
    private String birthday;

    /**
     * 身高
     */
    private String height;

    /**
     * 体重
     */
    private String weight;

    /**
     * 腰围
     */
    private String waistline;

    /**
     * 手机
     */
    private String mobile;

    /**
     * 设备序列号
     */
    private String deviceSN;
    /**
     * 更新时间
     */
    private String updateTime;

    /**
     * holder头像
     */
    private String subUserAvatar;

    /**
     * 是否绑定设备
     */
    private String hasBindDevice;

    /**
     * 设备归属等级
     */
    private int bindDeviceLevel;

    /**
     * 是否有关注
     */
    private boolean hasSee;

    public String getBirthday() {
        return birthday;
    }

    /**
     * Only a non-empty string whose parsed long is above zero is converted through
     * UtilsMethod.TimeStamp2Date; for "0" or "" the previous birthday stays as it was. A null
     * argument fails on equals, and text that is not a whole number throws NumberFormatException
     * from Long.parseLong.
     */
    public void setBirthday(String birth) {
        if (!birth.equals("") && Long.parseLong(birth) > 0) {
            this.birthday = UtilsMethod.TimeStamp2Date(birth, "yyyy-MM-dd");
        }
    }

    public String getHeight() {
        return height;
    }

    /**
     * Exactly "0" becomes an empty string, so an unset height shows as blank. Other text such as
     * "0.0" is stored unchanged, and null fails on equals. Weight and waistline follow the same
     * rule.
     */
    public void setHeight(String height) {
        if (height.equals("0")) {
            this.height = "";
        } else {
            this.height = height;
        }
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        if (weight.equals("0")) {
            this.weight = "";
        } else {
            this.weight = weight;
        }
    }

    public String getWaistline() {
        return waistline;
    }

    public void setWaistline(String waistline) {
        if (waistline.equals("0")) {
            this.waistline = "";
        } else {
            this.waistline = waistline;
        }
    }

    public String getSubUserID() {
        return subUserID;
    }

    public void setSubUserID(String subUserID) {
        this.subUserID = subUserID;
    }

    public String getSubUserName() {
        return subUserName;
    }

    public void setSubUserName(String subUserName) {
        this.subUserName = subUserName;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }


    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getSubUserAvatar() {
        return subUserAvatar;
    }

    public void setSubUserAvatar(String subUserAvator) {
        this.subUserAvatar = subUserAvator;
    }

    public String getHasBindDevice() {
        return hasBindDevice;
    }

    public void setHasBindDevice(String hasBindDevice) {
        this.hasBindDevice = hasBindDevice;
    }

    public int getBindDeviceLevel() {
        return bindDeviceLevel;
    }

    public void setBindDeviceLevel(int bindDeviceLevel) {
        this.bindDeviceLevel = bindDeviceLevel;
    }

    /**
     * True only for level 1, while isDeviceII is true only for level 2. Any other level, including
     * the default 0, makes both false.
     */
    public boolean isDeviceI() {
        if (bindDeviceLevel == 1) {
            return true;
        }
        return false;

    }

    public boolean isDeviceII() {
        if (bindDeviceLevel == 2) {
            return true;

        }
        return false;


    }

    public boolean isHasSee() {
        return hasSee;
    }

    public void setHasSee(boolean hasSee)

    {
        this.hasSee = hasSee;
    }

    /**
     * Only the exact text "1" maps to true; null, "0", "true" or anything else maps to false.
     * Putting the literal first keeps a null argument from throwing.
     */
    public void setHasSee(String hasSee) {
        if ("1".equals(hasSee)) {
            setHasSee(true);
        } else {
            setHasSee(false);
        }
    }
}
