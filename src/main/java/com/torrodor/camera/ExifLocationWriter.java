package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.location.Location;
import android.media.ExifInterface;

import java.io.IOException;

@SuppressLint("DefaultLocale")
public final class ExifLocationWriter {

    /**
     * Converts a geolocation coordinate to the exif format
     *
     * @param geoLocation - The geolocation
     * @return String that represents location
     */
    private static String formatGpsCoordinate(double geoLocation) {
        double tmp = geoLocation;
        // Negative values, and zero, are turned into their absolute value.
        if (!(tmp > 0.)) {
            tmp = -1. * tmp;
        }
        // just return absolute value here - the sign contains already the information which ref stands to ...
        // the first integer of geo location is degree
        String s = Integer.toString((int) tmp) + "/1,";
        // the rest is remaining .11111° which needs to be processed into minutes / seconds
        tmp = tmp % 1;
        tmp *= 60;
        // add the minutes to the latitude / longitude string
        s += Integer.toString((int) tmp) + "/1,";
        // again process this remainder into thousandths of a second
        tmp = tmp % 1;
        tmp *= 60000;
        s += Integer.toString((int) tmp) + "/1000";
        return s;
    }

    /**
     * This writes the current gps location to the Exif of a picture
     *
     * @param locationTracker - Instance of our class tracking location
     * @param path            - The path where the file is
     */
    public static void writeGpsToExif(LocationTracker locationTracker, String path) {
        Location location = locationTracker.getLocation();
        try {
            ExifInterface exif = new ExifInterface(path);
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // Exactly 0,0 is treated as no fix, so only "0" coordinates are written, with no
                // Ref, altitude or time tags.
                if ((lat == 0. && lng == 0.)) {
                    exif.setAttribute("GPSLongitude", "0");
                    exif.setAttribute("GPSLatitude", "0");
                } else {
                    if (location.hasAltitude()) {
                        // Altitude is written as a rational in thousandths of a metre, with the sign in the Ref.
                        double alt = location.getAltitude();
                        exif.setAttribute("GPSAltitude", Math.round(Math.abs(alt) * 1000) + "/1000");
                        exif.setAttribute("GPSAltitudeRef", alt < 0 ? "1" : "0");
                    } else {
                        exif.setAttribute("GPSAltitude", "0/1");
                    }

                    /* Set the Latitude in order to write Exif */
                    exif.setAttribute("GPSLatitude", formatGpsCoordinate(lat));
                    // A latitude of exactly 0 is tagged "S"; likewise a longitude of exactly 0
                    // below is tagged "W".
                    if (lat > 0) {
                        exif.setAttribute("GPSLatitudeRef", "N");
                    } else {
                        exif.setAttribute("GPSLatitudeRef", "S");
                    }

                    /* Set the Longitude in order to write Exif */
                    exif.setAttribute("GPSLongitude", formatGpsCoordinate(lng));
                    if (lng > 0) {
                        exif.setAttribute("GPSLongitudeRef", "E");
                    } else {
                        exif.setAttribute("GPSLongitudeRef", "W");
                    }
                    // The provider name is uppercased, for example "gps" becomes "GPS".
                    exif.setAttribute("GPSProcessingMethod", location.getProvider().toUpperCase());
                    if (location.getTime() != 0) {
                        // The UTC time of day is written as hh:mm:ss, which ExifInterface stores as
                        // hour, minute and second rationals. The tag is skipped when the time is 0.
                        long daySecs = ((location.getTime() / 1000) % 86400 + 86400) % 86400;
                        exif.setAttribute("GPSTimeStamp", String.format("%02d:%02d:%02d",
                                daySecs / 3600, (daySecs % 3600) / 60, daySecs % 60));
                    }
                }
            } else {
                exif.setAttribute("GPSLongitude", "0");
                exif.setAttribute("GPSLatitude", "0");
            }
            // Nothing reaches the file until this call. An IOException from opening or saving is
            // only logged.
            exif.saveAttributes();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
