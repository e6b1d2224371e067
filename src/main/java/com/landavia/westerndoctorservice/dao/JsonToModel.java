/*
 * Static parsers that turn org.json server replies into the app's model objects, either by reading
 * fields one at a time or by handing a JSON fragment to Gson. Most replies share one envelope: a
 * "status" object whose "code" string reports the outcome, and a "data" member that holds either
 * an object with "totalCount" and "itemList" or an array. The methods share no state, and each
 * call builds its own Gson instance. Failure handling differs between methods: some catch
 * exceptions and return null, some return defaults, and others let a missing member surface to the
 * caller as an exception.
 */
package com.landavia.westerndoctorservice.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landavia.westerndoctorservice.model.Appointment;
import com.landavia.westerndoctorservice.model.Article;
import com.landavia.westerndoctorservice.model.ArticleDetails;
import com.landavia.westerndoctorservice.model.BoxItemModel;
import com.landavia.westerndoctorservice.model.Clinical;
import com.landavia.westerndoctorservice.model.Comment;
import com.landavia.westerndoctorservice.model.Companys;
import com.landavia.westerndoctorservice.model.Customer;
import com.landavia.westerndoctorservice.model.Department;
import com.landavia.westerndoctorservice.model.DoctorNewFriends;
import com.landavia.westerndoctorservice.model.DoctorSuggestModel;
import com.landavia.westerndoctorservice.model.Fans;
import com.landavia.westerndoctorservice.model.HealthMeasureModel;
import com.landavia.westerndoctorservice.model.Hospital;
import com.landavia.westerndoctorservice.model.HospitalOfCity;
import com.landavia.westerndoctorservice.model.IPForArea;
import com.landavia.westerndoctorservice.model.MeasureInfoModel;
import com.landavia.westerndoctorservice.model.Message;
import com.landavia.westerndoctorservice.model.MessageCount;
import com.landavia.westerndoctorservice.model.MessageInfoModel;
import com.landavia.westerndoctorservice.model.MianGoodsModel;
import com.landavia.westerndoctorservice.model.MyArticle;
import com.landavia.westerndoctorservice.model.MyImages;
import com.landavia.westerndoctorservice.model.MyUser;
import com.landavia.westerndoctorservice.model.OnLineMessageListModel;
import com.landavia.westerndoctorservice.model.OrderProduct;
import com.landavia.westerndoctorservice.model.Organization;
import com.landavia.westerndoctorservice.model.ProductModel;
import com.landavia.westerndoctorservice.model.Reply;
import com.landavia.westerndoctorservice.model.ServiceModel;
import com.landavia.westerndoctorservice.model.Suggest;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;
import com.landavia.westerndoctorservice.model.UserList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so the methods can be called in any order and from any
 * thread without setup.
 */
public class JsonToModel {
    /**
     * Reads data.totalCount as a string, parses it to an int, and builds one MyUser per itemList
     * entry. A list comes back only when the count is above zero. A count of "0", a missing or
     * non-numeric count, or any missing key on any item yields null rather than an empty list,
     * because the catch falls through to the final return.
     */
    public static List<MyUser> getUserList(JSONObject jsonObject) {
        List<MyUser> userList = null;
        try {
            JSONObject object = jsonObject.optJSONObject("data");
            // The list is created before the count check, but it is discarded when the count is
            // zero, since that branch reaches the null return.
            userList = new LinkedList<MyUser>();
            if (Integer.parseInt(object.getString("totalCount")) > 0) {
                JSONArray array = object.getJSONArray("itemList");
                for (int i = 0; i < array.length(); i++) {
                    MyUser uu = new MyUser();
                    uu.setId(array.getJSONObject(i).getString("id"));
                    uu.setMeasure_msg(array.getJSONObject(i).getString(
                            "measure_msg"));
                    uu.setPortrait(array.getJSONObject(i).getString("portrait"));
                    uu.setReal_name(array.getJSONObject(i)
                            .getString("real_name"));
                    // The expire time is filled from the "last_day" key, not from a key with the
                    // setter's name.
                    uu.setExpire_time(array.getJSONObject(i).getString(
                            "last_day"));
                    uu.setUserType(array.getJSONObject(i).getString("user_type"));
                    userList.add(uu);
                }
                return userList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取用户个人信息
     */
    public static UserInfoModel getUserInfo(JSONObject jsonObject) {
        UserInfoModel infoModel = null;
        // The cast and the toString call below assume data is a JSON object; Gson then copies its
        // members onto UserInfoModel fields by name.
        JSONObject data = (JSONObject) jsonObject.opt("data");
        Gson gson = new Gson();
        infoModel = gson.fromJson(data.toString(), UserInfoModel.class);
        return infoModel;
    }

    /**
     * 获取详细的消息内容
     */
    public static MessageInfoModel getMessageInfo(JSONObject jsonObject) {
        MessageInfoModel infoModel = null;
        Gson gson = new Gson();
        // Unlike getUserInfo, Gson receives the whole reply rather than its data member, so
        // MessageInfoModel must mirror the top-level layout.
        infoModel = gson.fromJson(jsonObject.toString(), MessageInfoModel.class);
        return infoModel;
    }

    /**
     * 通过聊天室ID获取用户的ID
     */
    public static UserList getUserByCid(JSONObject jsonObject) {
        UserList userList = null;
        // A reply whose data is the empty string yields null. Any other value is cast to
        // JSONObject and mapped onto UserList by Gson.
        if (!jsonObject.opt("data").equals("")) {
            JSONObject data = (JSONObject) jsonObject.opt("data");
            Gson gson = new Gson();
            userList = gson.fromJson(data.toString(), UserList.class);
        }
        return userList;
    }

    /**
     * 有医生发出的添加好友请求
     */
    public static String addNewFriend(JSONObject josn) {
        String message = null;
        try {
            // Round-trips the input through its string form, so the reads below work on a fresh
            // copy rather than the caller's object.
            JSONObject jsonObject = new JSONObject(josn.toString());
            JSONObject object = jsonObject.getJSONObject("status");
            int code = object.getInt("code");
            // Codes 0, 1 and 2 all return the top-level "msg" string, so the caller tells them
            // apart only by the text. Any other code returns null. A missing status, code or msg
            // also returns null, because the exception is caught.
            switch (code) {
                case 0:
                    message = jsonObject.getString("msg");
                    break;
                case 1:
                    message = jsonObject.getString("msg");
                    break;
                case 2:
                    message = jsonObject.getString("msg");
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 用户登录
     */
    public static User login(JSONObject json, User user) {
        // A null user is rejected before any JSON is read, so the caller always gets its own
        // instance back, mutated in place.
        if (user == null) {
            throw new NullPointerException("User Model is Null,Please check it out!");
        }
        // The code is compared as a string. For "1" the id is set to the fixed value "00000" and
        // the token is left as it was. Otherwise "userID" and "token" are copied from the top
        // level, and optString turns a missing key into "".
        if (json.optJSONObject("status").optString("code").equals("1")) {
            user.setId("00000");
        } else {
            user.setId(json.optString("userID"));
            user.setToken(json.optString("token"));
        }
        return user;
    }


    /**
     * 获取家庭医生未看消息列表
     */
    public static List<DoctorNewFriends> getMainItemMessageList(JSONObject jsonObject) {
        List<DoctorNewFriends> list = null;
        JSONObject data = jsonObject.optJSONObject("data");
        // Only the presence of totalCount is tested, not its value. A totalCount of "0" still
        // parses itemList, which must then exist, while a missing totalCount returns null.
        if (!data.optString("totalCount").equals("")) {
            JSONArray jsonArray = data.optJSONArray("itemList");
            Gson gson = new Gson();
            list = gson.fromJson(jsonArray.toString(),
                    new TypeToken<LinkedList<DoctorNewFriends>>() {
                    }.getType());
        }
        return list;
    }

    /**
     * 获取用户健康测量时间
     */
    public static MeasureInfoModel getUserMeasureData(JSONObject networkJson) {
        // Always returns a model. When the input or "dateInfo" is missing, that model is simply
        // empty.
        MeasureInfoModel measureDataModel = new MeasureInfoModel();
        if (networkJson != null) {
            JSONObject yearJsonObject = networkJson.optJSONObject("dateInfo");
            if (yearJsonObject != null) {
                // The nesting is year key, then month key, then day key, and only the keys are
                // used. Each key goes through Integer.parseInt, so a non-numeric key throws a
                // NumberFormatException that nothing here catches.
                Iterator<?> yearIter = yearJsonObject.keys();
                String keyYear;
                while (yearIter.hasNext()) {
                    keyYear = (String) yearIter.next();
                    MeasureInfoModel.YearModel yearModel = new MeasureInfoModel.YearModel();
                    yearModel.setValue(Integer.parseInt(keyYear));
                    JSONObject monthObject = yearJsonObject.optJSONObject(keyYear);
                    Iterator<?> monthIter = monthObject.keys();
                    String keyMonth;
                    while (monthIter.hasNext()) {
                        keyMonth = (String) monthIter.next();
                        MeasureInfoModel.MonthModel monthModel = new MeasureInfoModel.MonthModel();
                        monthModel.setValue(Integer.parseInt(keyMonth));
                        JSONObject dayObject = monthObject.optJSONObject(keyMonth);
                        Iterator<?> dayIter = dayObject.keys();
                        String keyDay;
                        while (dayIter.hasNext()) {
                            keyDay = (String) dayIter.next();
                            // For a month object with keys "15" and "2", this adds 15 and then 2,
                            // or the reverse, since JSONObject key order is not defined.
                            monthModel.add(Integer.parseInt(keyDay));
                        }
                        // Each level's sort is called only after all of its children have been
                        // added, so the insertion order from unordered keys does not decide the
                        // final order.
                        monthModel.sort();
                        yearModel.add(monthModel);
                    }
                    yearModel.sort();
                    measureDataModel.add(yearModel);
                }
                measureDataModel.sort();
            }
        }
        return measureDataModel;
    }

    /**
     * 用户详细的测量项数据
     */
    public static HealthMeasureModel getHealthMeasureList(JSONObject networkJson) {
        // Always returns a non-null model, filled only when "measureDate" is present.
        HealthMeasureModel result = new HealthMeasureModel();
        if (networkJson != null) {
            JSONObject data = networkJson.optJSONObject("measureDate");
            JSONObject json = null;
            if (data != null) {
                result.setShowName(data.optString("showName"));
                // optInt gives 0 for a missing or non-numeric value and optString gives "", so a
                // partial measureDate still produces a model with those defaults.
                result.setMaxnum(data.optInt("maxnum"));
                result.setMinnum(data.optInt("minnum"));
                result.setCount(data.optInt("count"));
                result.setLastDate(data.optString("lastDate"));
                JSONArray yBandArray = data.optJSONArray("yBand");
                int i;
                if (yBandArray != null) {
                    for (i = 0; i < yBandArray.length(); i++) {
                        // Null array slots are skipped. Every other element is cast to JSONObject.
                        json = (JSONObject) yBandArray.opt(i);
                        if (json != null) {
                            HealthMeasureModel.YBandModel model = new HealthMeasureModel.YBandModel();
                            model.setColor(json.optString("color"));
                            model.setHeight(json.optInt("height"));
                            model.setLabel(json.optString("label"));
                            model.setValue(json.optInt("value"));
                            result.addYBands(model);
                        }
                    }
                }
                // The series points come from the "data" array nested inside measureDate, not from
                // a top-level data member.
                JSONArray seriesArray = data.optJSONArray("data");
                if (seriesArray != null) {
                    for (i = 0; i < seriesArray.length(); i++) {
                        json = (JSONObject) seriesArray.opt(i);
                        if (json != null) {
                            HealthMeasureModel.SeriesModel model = new HealthMeasureModel.SeriesModel();
                            model.setCnt(json.optInt("cnt"));
                            // xLabel and yValue are read as ints, while xValue and yLabel are read
                            // as strings. This matches the types the setters take.
                            model.setxLabel(json.optInt("xLabel"));
                            model.setxValue(json.optString("xValue"));
                            model.setyLabel(json.optString("yLabel"));
                            model.setyValue(json.optInt("yValue"));
                            result.addSeries(model);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Follows the same contract as getUserList: a count of zero or any exception while parsing
     * returns null instead of a partial or empty list.
     */
    public static List<Suggest> getDoctorSuggestList(JSONObject jsonObject) {
        List<Suggest> mySuggests = null;
        try {
            mySuggests = new LinkedList<Suggest>();
            JSONObject data = jsonObject.optJSONObject("data");
            if (Integer.parseInt(data.getString("totalCount")) > 0) {
                JSONArray array = data.getJSONArray("itemList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Suggest su = new Suggest();
                    // The id arrives as a string and is parsed to an int. A non-numeric id throws
                    // and discards the whole list.
                    su.setId(Integer.parseInt(object.getString("id")));
                    su.setCreate_time(object.getString("create_time"));
                    su.setContent(object.getString("content"));
                    su.setType(object.getString("type"));
                    su.setUrl(object.getString("url"));
                    su.setBigImageUrl(object.getString("bigImageUrl"));
                    su.setDuration(object.getString("duration"));
                    su.setStatus(object.getString("status"));
                    // getJSONArray throws a JSONException when "replys" is missing or is not an
                    // array. The outer catch then makes the whole method return null.
                    JSONArray jsonArray = object.getJSONArray("replys");
                    if (jsonArray != null) {
                        List<Reply> rList = new ArrayList<Reply>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            Reply re = new Reply();
                            re.setContent(jsonArray.getJSONObject(j).getString(
                                    "content"));
                            re.setUser_id(jsonArray.getJSONObject(j).getString(
                                    "user_id"));
                            re.setAdd_time(jsonArray.getJSONObject(j).getString(
                                    "create_time"));
                            re.setVoice(jsonArray.getJSONObject(j).getString(
                                    "voice"));
                            re.setDuration(jsonArray.getJSONObject(j).getString(
                                    "duration"));
                            // "images" must also be present on each reply for the same reason.
                            // Gson maps the array to a LinkedList of MyImages.
                            JSONArray images = jsonArray.getJSONObject(j)
                                    .getJSONArray("images");
                            if (images != null) {
                                Gson gson = new Gson();
                                List<MyImages> imgsList = gson.fromJson(
                                        images.toString(),
                                        new TypeToken<LinkedList<MyImages>>() {
                                        }.getType());
                                re.setImages(imgsList);
                            } else {
                                re.setImages(null);
                            }
                            rList.add(re);
                        }
                        su.setReList(rList);
                    } else {
                        su.setReList(null);
                    }
                    mySuggests.add(su);
                }
                return mySuggests;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 修改用户密码
     */
    public static String updateUserPwd(JSONObject json) {
        // Returns the status code as a string, or "" when code is absent. The status object itself
        // must be present.
        return json.optJSONObject("status").optString("code");
    }

    /**
     * 修改用户信息
     */
    public static String updateUserINfo(JSONObject json) {
        return json.optJSONObject("status").optString("code");
    }

    /**
     * Maps the status code to one string. Code "0" gives the top-level "url" ("" if absent), code
     * "1" gives the literal "error1", and anything else, including a missing code, gives "error2".
     * Callers tell these outcomes apart by comparing against those literals.
     */
    public static String getCodeByDoctorID(JSONObject json) {
        String message = null;
        JSONObject status = json.optJSONObject("status");
        if ("0".equals(status.optString("code"))) {
            message = json.optString("url");
        } else if ("1".equals(status.optString("code"))) {
            message = "error1";
        } else {
            message = "error2";
        }
        return message;

    }

    public static boolean parseDoctorUploadContent(JSONObject json) {
        // Returns true only when status.code is exactly "0"; a missing code or any other value
        // gives false.
        if ("0".equals(json.optJSONObject("status").optString("code"))) {
            return true;
        } else
            return false;
    }

    // 解析资讯列表
    public static ArrayList<Article> getArtList(JSONObject json) {
        // Here itemList sits at the top level of the reply, not under data, and it must be
        // present. An empty array yields an empty list.
        JSONArray jsonArray = json.optJSONArray("itemList");
        ArrayList<Article> artList = new ArrayList<Article>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject opt = jsonArray.optJSONObject(i);
            Article art = new Article();
            art.setArticletype(opt.optString("articletype"));
            art.setCommentnum(opt.optString("commentnum"));
            art.setContent(opt.optString("content"));
            art.setId(opt.optString("id"));
            art.setIspraise(opt.optString("ispraise"));
            // "pic" is stored twice. optString keeps the string form of whatever pic holds, and
            // when pic is an array its elements are also collected into pics.
            art.setPic(opt.optString("pic"));
            JSONArray optJSONArray = opt.optJSONArray("pic");
            if (optJSONArray != null) {
                ArrayList<String> strs = new ArrayList<String>();
                for (int y = 0; y < optJSONArray.length(); y++) {
                    try {
                        String string = optJSONArray.getString(y);
                        strs.add(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                art.setPics(strs);
            }
            art.setPraisenum(opt.optString("praisenum"));
            art.setTime(opt.optString("time"));
            art.setTitle(opt.optString("title"));
            art.setUserid(opt.optString("userid"));
            artList.add(art);

        }
        return artList;
    }

    /**
     * 获取资讯详情对象
     */
    public static ArticleDetails getArtDetails(JSONObject json) {
        ArticleDetails artDetails = new ArticleDetails();
        // data must be an object. The picture handling repeats getArtList, and pics stays unset
        // when pic is not an array.
        JSONObject opt = json.optJSONObject("data");
        artDetails.setArticletype(opt.optString("articletype"));
        artDetails.setCommentnum(opt.optString("commentnum"));
        artDetails.setContent(opt.optString("content"));
        artDetails.setId(opt.optString("id"));
        artDetails.setIspraise(opt.optString("ispraise"));
        artDetails.setPic(opt.optString("pic"));
        artDetails.setPraisenum(opt.optString("praisenum"));
        artDetails.setTime(opt.optString("time"));
        artDetails.setTitle(opt.optString("title"));
        artDetails.setUserid(opt.optString("userid"));
        JSONArray optJSONArrayPic = opt.optJSONArray("pic");
        if (optJSONArrayPic != null) {
            ArrayList<String> strs = new ArrayList<String>();
            for (int y = 0; y < optJSONArrayPic.length(); y++) {
                try {
                    String string = optJSONArrayPic.getString(y);
                    strs.add(string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            artDetails.setPics(strs);

        }
        JSONArray optJSONArrayComment = opt.optJSONArray("comment");
        // comments starts as an empty list, so an article without a "comment" array still gets a
        // non-null list. When the array is present, Gson replaces it with a LinkedList of Comment.
        List<Comment> comments = new ArrayList<Comment>();
        if (optJSONArrayComment != null) {
            comments = new Gson().fromJson(optJSONArrayComment.toString(),
                    new TypeToken<LinkedList<Comment>>() {
                    }.getType());
        }
        artDetails.setComments(comments);
        return artDetails;
    }

    /**
     * 转EntityList对象--> 获取用户粉丝列表
     */
    public static List<Fans> getFansList(JSONObject networkJson) {
        // Returns null when itemList is absent and an empty list when it is an empty array, which
        // lets the caller tell "no data" apart from "no fans".
        JSONArray jsonArray = networkJson.optJSONArray("itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Fans>>() {
                }.getType()) : null;
    }


    /**
     * 转EntityList对象--> 获取所有消息列表
     */
    public static List<Message> getMessageList(JSONObject networkJson) {
        // data must be an object. Only a missing itemList inside it leads to null.
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Message>>() {
                }.getType()) : null;
    }

    // 获取临床试验
    public static List<Clinical> getClinicalList(JSONObject networkJson) {
        // In this reply shape, data is itself the array.
        JSONArray jsonArray = networkJson.optJSONArray("data");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Clinical>>() {
                }.getType()) : null;
    }

    /**
     * 获取科室列表
     */
    public static List<Department> getDepartmentList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONArray("data");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Department>>() {
                }.getType()) : null;
    }


    /**
     * 我的文章
     */
    public static List<MyArticle> getMyArtList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<MyArticle>>() {
                }.getType()) : null;
    }

    /**
     * 我的预约列表
     */
    public static List<Appointment> getAppointmentList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Appointment>>() {
                }.getType()) : null;
    }

    /**
     * 获取机构列表
     */
    public static List<Organization> getOrgList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONArray("data");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Organization>>() {
                }.getType()) : null;
    }

    /**
     * 是否开通了私人医生
     *
     * @return 结果状态码
     */
    public static String openPrivateDoc(JSONObject json) {
        return json.optJSONObject("status").optString("code");
    }

    /**
     * 添加用户分享
     *
     * @return 结果状态码
     */
    public static String addUser(JSONObject json) {
        return json.optJSONObject("status").optString("code");
    }


    /**
     * 获取所有的医生发送过来的健康建议
     */
    public static List<DoctorSuggestModel> getAllDoctorSuggests(JSONObject json) {
        // The doctor list is read from a top-level "doctorList" array.
        JSONArray jsonArray = json.optJSONArray("doctorList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<DoctorSuggestModel>>() {
                }.getType()) : null;
    }

    /**
     * 获取服务项目
     */
    public static List<ServiceModel> getServiceList(JSONObject networkJson) {
        try {
            // getJSONArray throws a JSONException when itemList is missing, and the catch below
            // turns that into null. Only JSONException is caught, so a missing data object
            // surfaces as a NullPointerException.
            JSONArray jsonArray = networkJson.optJSONObject("data")
                    .getJSONArray("itemList");
            Gson gson = new Gson();
            if (jsonArray != null) {
                return gson.fromJson(jsonArray.toString(),
                        new TypeToken<LinkedList<ServiceModel>>() {
                        }.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取医院列表
     */
    public static List<Hospital> getHospitalList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONArray("data");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Hospital>>() {
                }.getType()) : null;
    }

    /**
     * 获取所有的最新消息
     */
    public static List<OnLineMessageListModel> getAllMessage(JSONObject json) {
        JSONArray jsonArray = json.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<OnLineMessageListModel>>() {
                }.getType()) : null;
    }

    public static MessageCount getMessageCount(JSONObject json) {
        MessageCount messageCount = null;
        // Same pattern as getUserInfo: data is cast to an object and mapped onto MessageCount by
        // Gson.
        JSONObject data = (JSONObject) json.opt("data");
        Gson gson = new Gson();
        messageCount = gson.fromJson(data.toString(), MessageCount.class);
        return messageCount;
    }

    /**
     * 获取商品列表jsonData
     */
    public static List<OrderProduct> getOrderPro(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<OrderProduct>>() {
                }.getType()) : null;

    }

    /**
     * 获取补充订单信息的结果状态码
     */
    public static String UpdateOrderPay(JSONObject json) {
        // Returns the status code string, "" if code is absent.
        return json.optJSONObject("status").optString("code");
    }

    /**
     * 获取匹配的公司
     */
    public static List<Companys> getCompantsList(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Companys>>() {
                }.getType()) : null;
    }

    /**
     * 获取首页信息展示数据
     */
    public static List<MianGoodsModel> getGoodsList(JSONObject json) {
        // data is cast to JSONObject, so it must be an object. A missing itemList inside it gives
        // null.
        JSONObject data = (JSONObject) json.opt("data");
        JSONArray jsonArray = data.optJSONArray("itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<MianGoodsModel>>() {
                }.getType()) : null;
    }

    /**
     * 已购设备记录
     */
    public static List<ProductModel> getDeviceRecordList(JSONObject json) {
        // There is no null check here: data must be an array, or the toString call throws a
        // NullPointerException.
        JSONArray jsonArray = json.optJSONArray("data");
        Gson gson = new Gson();
        return gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<ProductModel>>() {
                }.getType());
    }

    public static List<BoxItemModel> getBoxDeviceList(JSONObject jsonObj) {
        // The same precondition applies: data must be an array.
        JSONArray jsonArray = jsonObj.optJSONArray("data");
        Gson gson = new Gson();
        return gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<BoxItemModel>>() {
                }.getType());
    }

    /**
     * 产品订单信息
     */
    public static List<Customer> getCustomer(JSONObject networkJson) {
        JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray(
                "itemList");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<Customer>>() {
                }.getType()) : null;
    }

    /**
     * 获取某城市的医院列表
     */
    public static List<HospitalOfCity> getHospitaOfCitylList(
            JSONObject networkJson) {
        JSONObject data = (JSONObject) networkJson.opt("data");
        // This reply keeps its entries under "list" rather than "itemList".
        JSONArray jsonArray = data.optJSONArray("list");
        Gson gson = new Gson();
        return jsonArray != null ? gson.fromJson(jsonArray.toString(),
                new TypeToken<LinkedList<HospitalOfCity>>() {
                }.getType()) : null;
    }

    /**
     * 获取用户IP所在区域
     */
    public static IPForArea getIPArea(JSONObject json) {
        IPForArea area = null;
        // data must be an object, which Gson maps onto IPForArea by member name.
        JSONObject data = (JSONObject) json.opt("data");
        Gson gson = new Gson();
        area = gson.fromJson(data.toString(), IPForArea.class);
        return area;
    }
}
