/*
 * Holds one product row as strings plus a decoded icon. Only id and addProductCount can change
 * after parsing.
 */
package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

/**
 * 首页商品。Filled by Gson in JsonToModel, so each field name is the JSON key. The list sends the chosen
 * rows back with Gson, so the count typed in the list goes out as "addProductCount". The decoded
 * icon is not sent.
 */
public class MianGoodsModel {

	private int id;
	private String pic;
	private String name;
	private String saletotal;
	private String unit;
	private String remark;
	private String identify;
	/**
	 * Kept as a string, so the count goes out exactly as typed, such as "3" or ""; a null value is
	 * left out, because Gson skips null fields by default.
	 */
	private String addProductCount;
	/**
	 * transient, so the icon is never read from the JSON and never goes into the JSON sent back.
	 */
	private transient Bitmap icon;

	public void setId(int id) {
		this.id = id;
	}

	public String getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public String getSaletotal() {
		return saletotal;
	}

	public String getUnit() {
		return unit;
	}

	public String getRemark() {
		return remark;
	}

	public String getIdentify() {
		return identify;
	}

	public String getAddProductCount() {
		return addProductCount;
	}

	public void setAddProductCount(String addProductCount) {
		this.addProductCount = addProductCount;
	}

	public Bitmap getIcon() {
		return icon;
	}
}
