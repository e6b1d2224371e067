/*
 * Builds a three-level tree of measurement dates: a list of years, each year holding months, each
 * month holding day integers. Every level offers the same list-like operations plus a descending
 * sort. Callers fill the tree level by level and call sort on each level they want ordered,
 * because sorting one level leaves the lists beneath it untouched. Clearing from the top empties
 * the whole tree.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MeasureInfoModel {

    public static class MonthModel {
        private List<Integer> mDayDatas = new ArrayList<>();
        private Integer mValue;

        public Integer getValue() {
            return mValue;
        }

        public int size() {
            return mDayDatas.size();
        }

        public void setValue(Integer month) {
            this.mValue = month;
        }

        public Integer getDayData(int index) {
            return mDayDatas.get(index);
        }

        public void add(Integer dayData) {
            mDayDatas.add(dayData);
        }


        /**
         * Because the argument is an Integer, this calls List.remove(Object) and drops the first
         * equal day value, not the element at that index.
         */
        public void remove(Integer dayData) {
            mDayDatas.remove(dayData);
        }


        public void clear() {
            mDayDatas.clear();
        }

        /**
         * Orders days from largest to smallest by returning rhs minus lhs; for example, days 3,
         * 17, 9 become 17, 9, 3.
         */
        public void sort() {
            Collections.sort(mDayDatas, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return rhs - lhs;
                }
            });
        }
    }

    public static class YearModel {
        private List<MonthModel> mMonthDatas = new ArrayList<>();
        private Integer mValue;

        public Integer getValue() {
            return mValue;
        }

        public void setValue(Integer value) {
            this.mValue = value;
        }

        public MonthModel getMonthData(int index) {
            return mMonthDatas.get(index);
        }

        public void add(MonthModel monthData) {
            mMonthDatas.add(monthData);
        }

        public int size() {
            return mMonthDatas.size();
        }

        public void remove(MonthModel monthData) {
            mMonthDatas.remove(monthData);
        }

        public void clear() {
            mMonthDatas.clear();
        }

        /**
         * Sorts months by their unboxed value in descending order, so every month must have its
         * value set before this runs.
         */
        public void sort() {
            Collections.sort(mMonthDatas, new Comparator<MonthModel>() {
                @Override
                public int compare(MonthModel lhs, MonthModel rhs) {
                    return rhs.getValue() - lhs.getValue();
                }
            });

        }


    }


    private List<YearModel> mYearDatas = new ArrayList<>();

    public YearModel getYearData(int index) {
        return mYearDatas.get(index);
    }

    public void add(YearModel yearData) {
        mYearDatas.add(yearData);
    }

    public void remove(YearModel yearData) {
        mYearDatas.remove(yearData);
    }

    public int size() {
        return mYearDatas.size();
    }

    /**
     * Empties every month's day list and every year's month list before dropping the years. A
     * YearModel or MonthModel still held elsewhere therefore comes back empty too.
     */
    public void clear() {
        for (YearModel itemYear : mYearDatas) {
            for (MonthModel itemMonth : itemYear.mMonthDatas) {
                itemMonth.mDayDatas.clear();
            }
            itemYear.mMonthDatas.clear();
        }
        mYearDatas.clear();
    }

    public void sort() {
        Collections.sort(mYearDatas, new Comparator<YearModel>() {
            @Override
            public int compare(YearModel lhs, YearModel rhs) {
                return rhs.getValue() - lhs.getValue();
            }
        });
    }


}
