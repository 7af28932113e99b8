/*
 * Holds string keys: LASF_NLP names the persisted result LasfCloudAdapter reads; the others match
 * calendar JSON field names.
 */
package com.lenovo.menu_assistant.base.lv_rules;

public class RuleConstVariable {
    public static final String LASF_NLP ="lasf_nlp";
    public static final String CALENDAR_CMD="cmd";
    public static final String CALENDAR_DATE="date";
    public static final String DATE_TYPE="date_type";
    public static final String CALENDAR_TIME="time";
    public static final String CALENDAR_CONTENT="content";
    public static final String CALENDAR_SVRTIME ="svrtime";
}
