/*
 * Plain holder for the account's id, name and gender, with only getters and setters; id is 0 until
 * set.
 */
package com.selvezo.izhaohu.copd.json;

/**
 * The account returned by login.
 */
public class UserInfo {
    private int id;
    private String name;
    private String gender;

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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
