/*
 * Holds one person's profile, either the user's own or a related person's, with relyn telling
 * which. It is Serializable, so it can be stored with Prefs.putObject or passed in an Intent.
 */
package com.selvezo.izhaohu.copd.json;

import java.io.Serializable;

/**
 * A person's details. relyn 0 is the logged-in user's own record; gender is "M" or "F".
 */
public class UserDetailInfo implements Serializable {
    private int id;
    private int userId;
    /**
     * Defaults to 0, so an instance whose relyn was never set reads as the user's own record.
     */
    private int relyn;
    private String userName;
    /**
     * age is text, while weight and height are floats that default to 0 when unset.
     */
    private String age;
    private String gender;
    private float weight;
    private float height;
    private String education;
    private String phone;
    private String idCard;
    private String tel;
    /**
     * A plain flag with no tie to the other fields. It is false until set, and it is not
     * transient, so it is serialized along with them.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getRelyn() {
        return relyn;
    }

    public void setRelyn(int relyn) {
        this.relyn = relyn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
