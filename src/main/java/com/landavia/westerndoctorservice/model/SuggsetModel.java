package com.landavia.westerndoctorservice.model;

/**
 * 在线咨询列表中选中的会话
 */
public class SuggsetModel {
}
