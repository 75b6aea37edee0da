/*
 * Bean for a user profile: name, phone and portrait, each a string left null until set.
 */
package com.velviria.jusgo.model;

public class User {

    private String name;
    private String phone;
    /**
     * portrait is a plain string; nothing here loads or checks it.
     */
    private String portrait;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
