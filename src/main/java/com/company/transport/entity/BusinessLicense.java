/*
 * Holds the licence fields as thirteen String properties, each reached only through its own getter
 * and setter pair. Nothing here parses, trims or validates. Each field starts null, a setter
 * stores whatever it is given (including null or empty text), and the getter returns exactly that,
 * so callers must treat every field as possibly null. The accessor names keep the fields'
 * underscores and capitals unchanged.
 */
package com.company.transport.entity;

/**
 * 营业执照识别结果: the fields OCR reads from a business licence (dates as yyyy年MM月dd日).
 */
public class BusinessLicense {
    /**
     * Province, city and district are kept as three separate names, the same split as the three
     * name arguments of CodeConvert.getCodes.
     */
    private String enterprise_PROVINCE;
    private String enterprise_CITY;
    private String enterprise_DISTRICT;
    private String enterprise_SCOPE;
    private String enterprise_OWNER;
    /**
     * Kept as text, so leading zeros or letters in the number stay exactly as set.
     */
    private String enterprise_ID;
    private String enterprise_REGISTER_ADDRESS;
    /**
     * The GPS text is stored apart from the address and is not derived from it or checked against
     * it here.
     */
    private String enterprise_REGISTER_ADDRESS_GPS;
    private String enterprise_NAME_CH;
    private String enterprise_TYPE;
    /**
     * Start and end dates stay as text in the date form the class comment names, so comparing or
     * ordering them needs parsing first; nothing here ties the end date to the start date.
     */
    private String enterprise_VALID_DATE_START;
    private String enterprise_VALID_DATE_END;
    private String enterprise_ORGANIZATION;

    public String getEnterprise_PROVINCE() { return enterprise_PROVINCE; }
    public void setEnterprise_PROVINCE(String enterprise_PROVINCE) { this.enterprise_PROVINCE = enterprise_PROVINCE; }
    public String getEnterprise_CITY() { return enterprise_CITY; }
    public void setEnterprise_CITY(String enterprise_CITY) { this.enterprise_CITY = enterprise_CITY; }
    public String getEnterprise_DISTRICT() { return enterprise_DISTRICT; }
    public void setEnterprise_DISTRICT(String enterprise_DISTRICT) { this.enterprise_DISTRICT = enterprise_DISTRICT; }
    public String getEnterprise_SCOPE() { return enterprise_SCOPE; }
    public void setEnterprise_SCOPE(String enterprise_SCOPE) { this.enterprise_SCOPE = enterprise_SCOPE; }
    public String getEnterprise_OWNER() { return enterprise_OWNER; }
    public void setEnterprise_OWNER(String enterprise_OWNER) { this.enterprise_OWNER = enterprise_OWNER; }
    public String getEnterprise_ID() { return enterprise_ID; }
    public void setEnterprise_ID(String enterprise_ID) { this.enterprise_ID = enterprise_ID; }
    public String getEnterprise_REGISTER_ADDRESS() { return enterprise_REGISTER_ADDRESS; }
    public void setEnterprise_REGISTER_ADDRESS(String enterprise_REGISTER_ADDRESS) { this.enterprise_REGISTER_ADDRESS = enterprise_REGISTER_ADDRESS; }
    public String getEnterprise_REGISTER_ADDRESS_GPS() { return enterprise_REGISTER_ADDRESS_GPS; }
    public void setEnterprise_REGISTER_ADDRESS_GPS(String enterprise_REGISTER_ADDRESS_GPS) { this.enterprise_REGISTER_ADDRESS_GPS = enterprise_REGISTER_ADDRESS_GPS; }
    public String getEnterprise_NAME_CH() { return enterprise_NAME_CH; }
    public void setEnterprise_NAME_CH(String enterprise_NAME_CH) { this.enterprise_NAME_CH = enterprise_NAME_CH; }
    public String getEnterprise_TYPE() { return enterprise_TYPE; }
    public void setEnterprise_TYPE(String enterprise_TYPE) { this.enterprise_TYPE = enterprise_TYPE; }
    public String getEnterprise_VALID_DATE_START() { return enterprise_VALID_DATE_START; }
    public void setEnterprise_VALID_DATE_START(String enterprise_VALID_DATE_START) { this.enterprise_VALID_DATE_START = enterprise_VALID_DATE_START; }
    public String getEnterprise_VALID_DATE_END() { return enterprise_VALID_DATE_END; }
    public void setEnterprise_VALID_DATE_END(String enterprise_VALID_DATE_END) { this.enterprise_VALID_DATE_END = enterprise_VALID_DATE_END; }
    public String getEnterprise_ORGANIZATION() { return enterprise_ORGANIZATION; }
    public void setEnterprise_ORGANIZATION(String enterprise_ORGANIZATION) { this.enterprise_ORGANIZATION = enterprise_ORGANIZATION; }
}
