/*
 * One sample in a Ride's extra list: coordinates and speed, all doubles defaulting to 0.0.
 */
package com.velviria.jusgo.model;

public class Extra {

    private double lat;
    private double lng;
    private double speed;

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

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
