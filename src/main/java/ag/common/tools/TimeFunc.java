/*
 * Provides time helpers: the current Unix time in whole seconds, a lazily computed time-zone
 * offset, a parser for ISO-style UTC timestamps, and a set of SimpleDateFormat patterns. Most
 * formatters are created on first request and then reused from static fields, so all callers share
 * one instance per pattern. fullDay, tabDay and tabDayWeek instead build a new formatter on every
 * call.
 */
package ag.common.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeFunc {
    private static final String TAG = "TimeFunc";

    /**
     * -1 marks the offset as not yet computed; gmt() and gmtMillisecond() both test, fill and
     * return this one shared field.
     */
    private static int gmt = -1;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dataShort;
    private static SimpleDateFormat timeShort;
    private static SimpleDateFormat timeShort3;
    private static SimpleDateFormat timeCard;
    private static SimpleDateFormat dayFormat2;
    private static SimpleDateFormat dayFormatHuman;
    private static SimpleDateFormat dayFormatHuman2;
    private static SimpleDateFormat fullDate;
    private static SimpleDateFormat fullDateFileName;
    private static SimpleDateFormat fullDate2;

    /**
     * The millisecond clock is divided by 1000 before the cast to int, so the result is whole
     * seconds with fractions dropped.
     */
    private static int now(){
        return (int)(System.currentTimeMillis()/1000);
    }

    /**
     * The time argument is in epoch seconds. With now() at 1000, checkNow(1005) is true and
     * checkNow(1000) is false.
     */
    public static boolean checkNow(long time){
        return now()<time;
    }

    public static int gmt() {
        if (gmt==-1) {
            gmt=TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            gmt=0;
        }
        return gmt;
    }

    public static int gmtMillisecond() {
        if (gmt==-1)
            gmt=TimeZone.getDefault().getOffset(new Date().getTime()) ;
        return gmt;
    }

    public static SimpleDateFormat dateFormat() {
        if (dateFormat==null){
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat;
    }

    public static SimpleDateFormat fullDay() {
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm");
    }

    public static SimpleDateFormat tabDay() {
        return new SimpleDateFormat("dd MMMM");
    }

    public static SimpleDateFormat tabDayWeek() {
        return new SimpleDateFormat("cccc");
    }

    /**
     * A null value yields the current time, and so does a string that fails to parse.
     */
    public static Date parse(String value) {
        if (value==null)
            return new Date();
        // Only the first 19 characters, the yyyy-MM-dd'T'HH:mm:ss part, are kept, so fractional
        // seconds and any zone suffix are dropped. A shorter string throws
        // StringIndexOutOfBoundsException, which the catch below does not handle.
        value=value.substring(0,19);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The text is always read as UTC, whatever suffix was cut off above.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return df.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }

    }

    public static SimpleDateFormat  dayFormatHuman2(){
        if (dayFormatHuman2==null){
            dayFormatHuman2 = new SimpleDateFormat("dd MMMM yyyy");
        }
        return dayFormatHuman2;
    }

    public static SimpleDateFormat    sysDayFormat(){
        if (dayFormat2==null){
            dayFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dayFormat2;
    }

    public static SimpleDateFormat dayHumanFormat(){
        if (dayFormatHuman==null){
            dayFormatHuman = new SimpleDateFormat("dd.MM.yyyy");
        }
        return dayFormatHuman;
    }

    public static SimpleDateFormat dataShort() {
        if (dataShort == null) {
            dataShort = new SimpleDateFormat("HH:mm");
        }
        return dataShort;
    }

    public static SimpleDateFormat timeShort() {
        if (timeShort == null) {
            // The pattern has a leading and a trailing space, so formatted output is padded on
            // both sides; timeCard pads the same way.
            timeShort = new SimpleDateFormat(" HH:mm:ss ");
        }
        return timeShort;
    }

    public static SimpleDateFormat timeCard() {
        if (timeCard == null) {
            timeCard = new SimpleDateFormat(" dd.MM, HH:mm ");
        }
        return timeCard;
    }

    public static SimpleDateFormat timeShort3() {
        if (timeShort3 == null) {
            // A single H prints hours without a leading zero, as in 9:05:07; fullDate and
            // fullDateFileName use the same hour field.
            timeShort3 = new SimpleDateFormat("H:mm:ss");
        }
        return timeShort3;
    }

    public static SimpleDateFormat fullDate(){
        if (fullDate==null){
            fullDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        }
        return fullDate;
    }

    public static SimpleDateFormat fullDateFileName(){
         if (fullDateFileName==null){
            fullDateFileName = new SimpleDateFormat("yyyy_MM_dd__H_mm_ss");
        }
        return fullDateFileName;
    }

    public static SimpleDateFormat fullDate2(){
        if (fullDate2==null){
            // Z is quoted, so it is printed and expected as a literal character. The formatter's
            // own time zone is left at the default and is not set to UTC.
            fullDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        return fullDate2;
    }
}
