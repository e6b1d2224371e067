/*
 * Wraps a list of service orders. Gson fills itemList with ServiceOrder entries, each holding an
 * order's ids, names, phone, time and status as strings. Only the entries are Serializable, so a
 * single order can travel as an extra but the wrapper cannot.
 */
package com.landavia.westerndoctorservice.model;

import java.io.Serializable;
import java.util.List;

/**
 * 服务订单列表, read by Gson in OrderFragment from the "data" text, so each field name is the JSON key.
 */
public class ServiceOrderModel {

	/**
	 * 服务订单, passed between screens as a Serializable extra.
	 */
	public static class ServiceOrder implements Serializable {

		/**
		 * Fixed so Java serialization does not compute a value from the class shape.
		 */
		private static final long serialVersionUID = 1L;

		private String id;
		private String user_id;
		private String doctor_id;
		private String user_name;
		private String user_phone;
		private String doctor_name;
		private String order_time;
		private String order_status;

		public String getId() {
			return id;
		}

		public String getUser_id() {
			return user_id;
		}

		public String getDoctor_id() {
			return doctor_id;
		}

		public String getUser_name() {
			return user_name;
		}

		public String getUser_phone() {
			return user_phone;
		}

		public String getDoctor_name() {
			return doctor_name;
		}

		public String getOrder_time() {
			return order_time;
		}

		public String getOrder_status() {
			return order_status;
		}
	}

	/**
	 * Null when the JSON has no "itemList" key, so readers must check before looping.
	 */
	private List<ServiceOrder> itemList;

	public List<ServiceOrder> getItemList() {
		return itemList;
	}
}
