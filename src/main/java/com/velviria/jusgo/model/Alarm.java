/*
 * Plain data bean for one alarm record: numeric id, name, creation time and position as strings,
 * and lat/lng coordinates, all reached through getters and setters.
 */
package com.velviria.jusgo.model;

public class Alarm {

    private int id;
    private String name;
    private String created;
    /**
     * The snake_case field name carries into the accessor names getAlarm_position and
     * setAlarm_position.
     */
    private String alarm_position;
    /**
     * Coordinates default to 0.0 when never set, which cannot be told apart from a real zero.
     */
    private double lat;
    private double lng;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getAlarm_position() {
        return alarm_position;
    }

    public void setAlarm_position(String alarm_position) {
        this.alarm_position = alarm_position;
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
}
