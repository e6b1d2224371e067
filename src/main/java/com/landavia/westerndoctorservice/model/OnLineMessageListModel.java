package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

/**
 * Describes one entry in an online message list: the other party's id, name, phone, type and
 * image, their job text, the last message's type, content and time, a description and an unread
 * count. It also carries an optional in-memory bitmap. Getter and setter names keep the
 * underscored field names.
 */
public class OnLineMessageListModel {


    private String cid;
    private String cid_name;
    private String cid_phone;
    private String cid_type;
    private String cid_img;
    private String doctor_job;
    private String msg_type;
    private String msg_content;
    private String msg_last_time;
    private String t_desc;
    /**
     * The unread count is a string, so callers must parse it before comparing or adding.
     */
    private String no_read_num;


    /**
     * Marked transient so the decoded image is not part of the object's serialized state. It
     * exists only in memory and stays null until setBt is called.
     */
    private transient Bitmap bt;


    public String getNo_read_num() {
        return no_read_num;
    }

    public void setNo_read_num(String no_read_num) {
        this.no_read_num = no_read_num;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid_name() {
        return cid_name;
    }

    public void setCid_name(String cid_name) {
        this.cid_name = cid_name;
    }

    public String getCid_phone() {
        return cid_phone;
    }

    public void setCid_phone(String cid_phone) {
        this.cid_phone = cid_phone;
    }

    public String getCid_type() {
        return cid_type;
    }

    public void setCid_type(String cid_type) {
        this.cid_type = cid_type;
    }

    public String getCid_img() {
        return cid_img;
    }

    public void setCid_img(String cid_img) {
        this.cid_img = cid_img;
    }

    public String getDoctor_job() {
        return doctor_job;
    }

    public void setDoctor_job(String doctor_job) {
        this.doctor_job = doctor_job;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getMsg_last_time() {
        return msg_last_time;
    }

    public void setMsg_last_time(String msg_last_time) {
        this.msg_last_time = msg_last_time;
    }

    public String getT_desc() {
        return t_desc;
    }

    public void setT_desc(String t_desc) {
        this.t_desc = t_desc;
    }

    /**
     * Returns the bitmap last set, or null if none was.
     */
    public Bitmap getBt() {
        return bt;
    }

    public void setBt(Bitmap bt) {
        this.bt = bt;

    }


}
