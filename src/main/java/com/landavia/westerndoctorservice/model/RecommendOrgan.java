package com.landavia.westerndoctorservice.model;

/**
 * 推荐的机构
 */
public class RecommendOrgan {
}
