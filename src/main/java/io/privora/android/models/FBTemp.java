/*
 * A single reading: a numeric value, its date, a unit code, and the time this object was
 * constructed. Display text is PrivoRaUtility's rounded value followed by a unit suffix chosen
 * from the code.
 */
package io.privora.android.models;

import io.privora.android.core.PrivoRaUtility;

import java.util.Date;

public class FBTemp implements Cloneable {

    private Integer degreeType;
    private Number temp;
    private Date date;
    /**
     * Set to construction time, independently of the reading's own date.
     */
    private Date realtimeDate;

    public FBTemp(Number temp, Date date, Integer degreeType) {
        this.degreeType = degreeType;
        this.temp = temp;
        this.date = date;
        this.realtimeDate = new Date();
    }

    /**
     * Object.clone is shallow, so the copy shares the same Date and Number objects as the
     * original. Because the class implements Cloneable, the null branch is not reached by this
     * class itself.
     */
    public FBTemp makeCopy() {
        FBTemp payload;
        try {
            payload = (FBTemp) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return payload;
    }

    public String getTemperature() {
        return PrivoRaUtility.roundTemperature(temp);
    }

    /**
     * Returns an empty string when rounding yields null, rather than a suffix without a number.
     */
    public String formatTemperatureWithDegree() {
        String deg = getTemperature();
        String result = "";

        if (deg != null) {
            result = String.format("%s%s", deg, getDegreeString());
        }

        return result;
    }

    public Double getTemperatureValue() {
        return temp.doubleValue();
    }

    /**
     * Unit codes: 1 gives "°C", 2 gives "°F", 3 gives "%", and any other code gives a bare "F". A
     * null degreeType throws when unboxed.
     */
    public String getDegreeString() {
        String degree = "F";
        if (degreeType == 1) {
            degree = String.format("%s%s", '\u00b0', "C");
        } else if (degreeType == 2) {
            degree = String.format("%s%s", '\u00b0', "F");
        } else if (degreeType == 3) {
            degree = "%";
        }
        return degree;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Whole seconds since the epoch, with milliseconds truncated by integer division; for example
     * 1500 ms becomes 1.
     */
    public long getTimestamp() {

        return date.getTime() / 1000;
    }

    public Date getRealtimeDate() {
        return realtimeDate;
    }

    public void setRealtimeDate(Date realtimeDate) {
        this.realtimeDate = realtimeDate;
    }

}
