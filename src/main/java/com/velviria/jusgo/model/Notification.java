/*
 * Bean for one notification setting: an int alarm_type plus name and methods strings, read and
 * written through snake_case accessors such as getAlarm_type.
 */
package com.velviria.jusgo.model;

public class Notification {

    private int alarm_type;
    private String name;
    private String methods;

    public int getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(int alarm_type) {
        this.alarm_type = alarm_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethods() {
        return methods;
    }

    public void setMethods(String methods) {
        this.methods = methods;
    }
}
