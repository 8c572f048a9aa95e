/*
 * Holds the seven ID card fields as String properties with plain getters and setters. Each field
 * starts null and a setter stores its argument unchanged, so any field may come back null or
 * empty.
 */
package com.company.transport.entity;

/**
 * 身份证识别结果: the fields OCR reads from an ID card (dates as yyyyMMdd, or 长期).
 */
public class IDCard {
    private String num;
    private String birth;
    private String sex;
    private String name;
    private String address;
    /**
     * Dates stay as text, so end_date can hold the non-numeric form the class comment allows;
     * check for it before parsing the value as a date.
     */
    private String start_date;
    private String end_date;

    public String getNum() { return num; }
    public void setNum(String num) { this.num = num; }
    public String getBirth() { return birth; }
    public void setBirth(String birth) { this.birth = birth; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getStart_date() { return start_date; }
    public void setStart_date(String start_date) { this.start_date = start_date; }
    public String getEnd_date() { return end_date; }
    public void setEnd_date(String end_date) { this.end_date = end_date; }
}
