/*
 * Holds one chart: its name, bounds, count and last date, plus two lists that are built by
 * appending. JsonToModel adds y bands and series points one at a time, and readers then walk them
 * by index. Check sizeOf or isEmpty first, because getYBands and getSeries throw on an index out
 * of range. clear empties both lists but leaves the scalar fields, so a reused model keeps its old
 * name and bounds until they are set again.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One chart of measurements, filled key by key in JsonToModel.getHealthMeasureList: the value bands
 * of the y axis and the measured points.
 */
public class HealthMeasureModel {

	/**
	 * 纵轴的一个区间
	 */
	public static class YBandModel {
		/**
		 * "0x" and hex digits, e.g. "0x112233"
		 */
		private String color;
		private int height;
		private String label;
		private int value;

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * 一个测量点
	 */
	public static class SeriesModel {
		private int cnt;
		private int xLabel;
		/**
		 * 测量时间 (timestamp)
		 */
		private String xValue;
		private String yLabel;
		private int yValue;

		public void setCnt(int cnt) {
			this.cnt = cnt;
		}

		public int getxLabel() {
			return xLabel;
		}

		public void setxLabel(int xLabel) {
			this.xLabel = xLabel;
		}

		public String getxValue() {
			return xValue;
		}

		public void setxValue(String xValue) {
			this.xValue = xValue;
		}

		public String getyLabel() {
			return yLabel;
		}

		public void setyLabel(String yLabel) {
			this.yLabel = yLabel;
		}

		public int getyValue() {
			return yValue;
		}

		public void setyValue(int yValue) {
			this.yValue = yValue;
		}
	}

	private String showName;
	private int maxnum;
	private int minnum;
	private int count;
	private String lastDate;
	/**
	 * Both lists are created with the object and never replaced, so the add, get and size methods
	 * never meet null.
	 */
	private List<YBandModel> mYBands = new ArrayList<YBandModel>();
	private List<SeriesModel> mSeries = new ArrayList<SeriesModel>();

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public void setMaxnum(int maxnum) {
		this.maxnum = maxnum;
	}

	public void setMinnum(int minnum) {
		this.minnum = minnum;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public void addYBands(YBandModel yBand) {
		mYBands.add(yBand);
	}

	public YBandModel getYBands(int index) {
		// Passes straight to List.get; for example, index 3 with two bands throws
		// IndexOutOfBoundsException.
		return mYBands.get(index);
	}

	public boolean isEmptyYBands() {
		return mYBands.isEmpty();
	}

	public int sizeOfYBands() {
		return mYBands.size();
	}

	public void addSeries(SeriesModel series) {
		mSeries.add(series);
	}

	public SeriesModel getSeries(int index) {
		return mSeries.get(index);
	}

	public boolean isEmptySeries() {
		return mSeries.isEmpty();
	}

	public int sizeOfSeries() {
		return mSeries.size();
	}

	/**
	 * Empties the lists in place; showName, maxnum, minnum, count and lastDate keep their values.
	 */
	public void clear() {
		mYBands.clear();
		mSeries.clear();
	}
}
