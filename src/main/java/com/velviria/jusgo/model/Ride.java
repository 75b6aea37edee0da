/*
 * Bean for one recorded ride: id, start and end times as strings, mileage and max_speed as
 * doubles, and extra, the list of Extra samples along the way.
 */
package com.velviria.jusgo.model;

import java.util.List;

public class Ride {

    private int id;
    private String time_from;
    private String time_to;
    private double mileage;
    private double max_speed;
    /**
     * Null until setExtra is called, so callers iterating getExtra need to allow for that.
     */
    private List<Extra> extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime_from() {
        return time_from;
    }

    public void setTime_from(String time_from) {
        this.time_from = time_from;
    }

    public String getTime_to() {
        return time_to;
    }

    public void setTime_to(String time_to) {
        this.time_to = time_to;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    public List<Extra> getExtra() {
        return extra;
    }

    public void setExtra(List<Extra> extra) {
        this.extra = extra;
    }
}
