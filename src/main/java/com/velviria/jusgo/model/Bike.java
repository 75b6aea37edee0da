/*
 * Persisted record of one bike: extending LitePal's DataSupport lets instances be saved and
 * queried as rows of a local table, with each private field as a column. It carries identity, a
 * per-bike token and secret, position, lock state, voltage, speed and mileage figures, alarm
 * count, guard durations and a creation time, with no logic in the accessors.
 */
package com.velviria.jusgo.model;

import org.litepal.crud.DataSupport;

public class Bike extends DataSupport {

    /**
     * LitePal treats a field named id as the table's own key and fills it on save; bike_id is a
     * separate, ordinary column.
     */
    private int id;
    private int bike_id;
    private String name;
    private String token;
    private String secret;
    private double lat;
    private double lng;
    /**
     * The getter for this flag is is_lock(), while the setter is setIs_lock.
     */
    private boolean is_lock;
    private double voltage;
    /**
     * speed is a float here, unlike the double speed in Extra.
     */
    private float speed;
    /**
     * mileage is a double, while total_mileage is an int.
     */
    private double mileage;
    private int total_mileage;
    private int alarm_count;
    /**
     * Both guard fields are ints and stay 0 when not set.
     */
    private int guard_duration;
    private int remain_guard_duration;
    private String created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean is_lock() {
        return is_lock;
    }

    public void setIs_lock(boolean is_lock) {
        this.is_lock = is_lock;
    }

    public double getVoltage() {
        return voltage;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public int getTotal_mileage() {
        return total_mileage;
    }

    public void setTotal_mileage(int total_mileage) {
        this.total_mileage = total_mileage;
    }

    public int getAlarm_count() {
        return alarm_count;
    }

    public void setAlarm_count(int alarm_count) {
        this.alarm_count = alarm_count;
    }

    public int getGuard_duration() {
        return guard_duration;
    }

    public void setGuard_duration(int guard_duration) {
        this.guard_duration = guard_duration;
    }

    public int getRemain_guard_duration() {
        return remain_guard_duration;
    }

    public void setRemain_guard_duration(int remain_guard_duration) {
        this.remain_guard_duration = remain_guard_duration;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
