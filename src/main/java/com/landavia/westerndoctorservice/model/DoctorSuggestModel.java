package com.landavia.westerndoctorservice.model;

/**
 * 医生发来的健康建议。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class DoctorSuggestModel {
}
