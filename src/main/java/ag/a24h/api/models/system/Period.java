/*
 * Holds a duration in days, months and years, parsed from a dash-separated string and shown as
 * declined text.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class Period extends DataObject  {
    @SerializedName("days")
    public int days = 0;
    @SerializedName("months")
    public int months = 1;
    @SerializedName("years")
    public int years = 0;

    public Period(int d, int m, int y){
        days = d;
        months = m;
        years = y;
    }

    public Period(String period_str){
        String[] split;
        String str = period_str == null ? "" : period_str;
        Pattern pattern = Pattern.compile("-");
        // Parts are read as days, months, years in that order; for example, 7 alone gives 7 days
        // and the default 1 month.
        split = pattern.split(str);
        try {
            // A null or empty input splits to one empty part, which fails to parse, so the
            // defaults remain.
            if (split.length > 0) {
                days = Integer.parseInt(split[0]);
            }
            if (split.length > 1) {
                months = Integer.parseInt(split[1]);
            }
            if (split.length > 2) {
                years = Integer.parseInt(split[2]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public String timeString(){
        // Each positive part is declined and appended with no separator; all zero gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if ( days > 0 ){
            sb.append(GlobalVar.decline(days, "days"));
        }
        if ( months > 0 ){
            sb.append(GlobalVar.decline(months, "months"));
        }
        if ( years > 0 ){
            sb.append(GlobalVar.decline(years, "years"));
        }
        return sb.toString();
    }

}
