/*
 * Holds when and where one sighting was made, plus a parking bay label, and turns these into
 * display strings. The shared static formatters fix the date text layouts used to parse and print
 * timestamps.
 */
package com.talvaren.anprPlatformUS;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

class Sighting {
    static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd_HH:mm:ss");
    static SimpleDateFormat niceformatter = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");
    static SimpleDateFormat expiryFormatter = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
    static SimpleDateFormat timeOnlyFormatter = new SimpleDateFormat ("HH:mm:ss");
    static SimpleDateFormat dateOnlyFormatter = new SimpleDateFormat ("yyyy.MM.dd");
    Date timestamp;
    Location location;
    String parkingBay;

    Sighting() {
        timestamp = new Date();
        location = null ;
        parkingBay = "";
    }

    /**
     * Date and time are joined with an underscore to match formatter, so they must be in
     * "yyyy.MM.dd" and "HH:mm:ss" form; text that does not parse makes the constructor throw.
     */
    Sighting(String date, String time, Location slocation, String spb)  throws Exception{
        timestamp = formatter.parse(date+"_"+time);
        location = slocation;
        parkingBay = spb;
    }


    String getLocationString() {
        return location==null ? "" : String.format("lat=%.6f, long=%.6f, acc=%.0fm",location.getLatitude(),location.getLongitude(),location.getAccuracy());
    }
    String getLatitudeString() { return location==null ? "" : (""+location.getLatitude()); }

    String getLongitudeString() { return location==null ? "" : (""+location.getLongitude()); }

    String getLocationAccuracyString() { return location==null ? "" : (""+location.getAccuracy()); }



    /**
     * Builds a degrees, minutes, seconds string of rational values, with seconds in thousandths,
     * and drops the sign. For 10.125: degrees "10/1", 0.125×60 = 7.5 gives "7/1", 0.5×60000 =
     * 30000 gives "30000/1000".
     */
    static String DMSconv(double coord) {
        double tCoord=coord;
        String sOut="";
        if (coord>0.0)
            tCoord = coord;
        else
            tCoord = -1.0*coord;

        // Format degrees
        sOut += Integer.toString((int)tCoord) + "/1,";

        // Now minutes
        coord = ((tCoord % 1) * 60);
        sOut += Integer.toString((int)coord) + "/1,";

        // And now seconds, in thousandths
        coord = ((coord % 1) * 60000);   // 60000 = 1000 * 60
        sOut += Integer.toString((int)coord) + "/1000";

        return (sOut);
    }

    @Override
    public String toString() {
        String ret;
        // Uses the underscore layout, so the text can be parsed back with formatter after
        // splitting off the location part.
        if (location!=null)
            ret = formatter.format(timestamp)+" [@"+getLocationString()+"]";
        else
            ret = formatter.format(timestamp);
        return (ret);
    }
}
