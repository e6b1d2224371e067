/*
 * Keeps the signed-in user's id, token, parent id and profile in one lazily created process-wide
 * instance. The id and token are written through to LandaviaApplication's stored values and
 * reloaded from there whenever the in-memory copy is null. The parent id and the profile live only
 * in memory.
 */
package com.landavia.westerndoctorservice.model;

import android.util.Log;

import com.landavia.westerndoctorservice.main.LandaviaApplication;

public final class User {

    private String id;
    private String token;
    private String parentUserId;

    private UserInfoModel userInfoModel;

    private static final String TOKEN = "token";
    private static final String ID = "id";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile User sUser = null;

    public static User getInstance() {
        if (sUser == null) {
            synchronized (User.class) {
                if (sUser == null) {
                    sUser = new User();
                }
            }
        }
        return sUser;
    }


    private User() {

    }


    public String getToken() {
        // The token itself is not written to the log
        Log.e("TAG","token1:------------"+(token != null));
        // Loads from storage only while the field is null, so once a load or set succeeds the
        // stored value is not read again.
        if (token == null) {
            token = LandaviaApplication.getInstance().getValue(TOKEN);
        }
        Log.e("TAG","token2:------------"+(token != null));
        return token;
    }

    public void setToken(String token) {
        // A null token is ignored rather than clearing the field or the stored value; setId treats
        // a null id the same way.
        if (token != null) {
            this.token = token;
            LandaviaApplication.getInstance().setValue(TOKEN, token);
        }
    }

    public String getId() {
        Log.e("TAG","id1:------------"+id);
            if (id == null) {
            id = LandaviaApplication.getInstance().getValue(ID);
            }
        Log.e("TAG","id2:------------"+id);
        return id;
    }

    public void setId(String id) {
        if (id != null) {
            this.id = id;
            LandaviaApplication.getInstance().setValue(ID, id);
        }
    }

    public String getParentUserId() {
        return parentUserId;
    }

    public void setParentUserId(String parentUserId) {
        this.parentUserId = parentUserId;
    }

    public UserInfoModel getUserInfoModel() {
        return userInfoModel;
    }

    public void setUserInfoModel(UserInfoModel userInfoModel) {
        this.userInfoModel = userInfoModel;
    }


    @Override
    public String toString() {
        return "User [token=" + token + ", id=" + id + ", parentUserId="
                + parentUserId + ", userInfoModel=" + userInfoModel + "]";
    }

}
