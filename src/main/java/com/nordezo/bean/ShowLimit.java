package com.nordezo.bean;

/**
 * Impressions of one block on the day year-month-day (month 1-based), kept as the table's text.
 */
public class ShowLimit {
    public String blockId;
    public String impression;
    public String year;
    public String month;
    public String day;
}
