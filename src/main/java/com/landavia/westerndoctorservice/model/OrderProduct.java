/*
 * Read-only order record of twenty strings covering the product, price, contact, payment, shipping
 * and three times. Gson fills it, and screens hand it over as an Intent extra.
 */
package com.landavia.westerndoctorservice.model;

import java.io.Serializable;

/**
 * 商品订单。Filled by Gson in JsonToModel, so each field name is the JSON key. Passed between screens as
 * a Serializable extra.
 */
public class OrderProduct implements Serializable {

	/**
	 * Fixed at 1 so Java serialization does not derive a value from the class shape; changing it
	 * makes any form written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String ordid;
	private String productname;
	private String desp;
	private String price;
	private String amount;
	private String total;
	private String pic;
	private String status;
	private String mytype;
	private String contact;
	private String tel;
	private String addr;
	private String paystatus;
	private String express;
	private String expressnumber;
	private String expressfee;
	private String c_time;
	private String p_time;
	private String r_time;
	private String remark;

	public String getOrdid() {
		return ordid;
	}

	public String getProductname() {
		return productname;
	}

	public String getDesp() {
		return desp;
	}

	public String getPrice() {
		return price;
	}

	public String getAmount() {
		return amount;
	}

	public String getTotal() {
		return total;
	}

	public String getPic() {
		return pic;
	}

	public String getStatus() {
		return status;
	}

	public String getMytype() {
		return mytype;
	}

	public String getContact() {
		return contact;
	}

	public String getTel() {
		return tel;
	}

	public String getAddr() {
		return addr;
	}

	public String getPaystatus() {
		return paystatus;
	}

	public String getExpress() {
		return express;
	}

	public String getExpressnumber() {
		return expressnumber;
	}

	public String getExpressfee() {
		return expressfee;
	}

	public String getC_time() {
		return c_time;
	}

	public String getP_time() {
		return p_time;
	}

	public String getR_time() {
		return r_time;
	}

	public String getRemark() {
		return remark;
	}
}
