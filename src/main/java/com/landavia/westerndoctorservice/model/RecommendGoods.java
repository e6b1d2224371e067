package com.landavia.westerndoctorservice.model;

/**
 * 推荐的商品
 */
public class RecommendGoods {
}
