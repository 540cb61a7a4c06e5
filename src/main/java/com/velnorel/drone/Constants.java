/*
 * Keeps the app's settings and account data in one private SharedPreferences file, with a static
 * getter and setter for each key: the language tag, the login flag, six profile strings, and two
 * pairs of flight figures (local and uploaded). Every write uses apply(), so later reads in this
 * process see the new value at once while the disk write finishes in the background. A reader gets
 * a default when its key is absent: null for the language, false for the login, 0 for the figures
 * and an empty string for each profile field.
 */
package com.velnorel.drone;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorel.drone.play_activity.UserProfile;

import java.util.Locale;

/**
 * Values kept between starts: the chosen language, the login state, the cached user profile and
 * the flight figures (duration in seconds).
 */
public class Constants {
    /**
     * Every method reads and writes this one file, so each key below must be unique within it.
     */
    private static final String PREFS = "drone";
    private static final String LOCALE = "locale";
    private static final String IS_LOGIN = "isLogin";
    private static final String FLIGHT_DURATION = "flightDuration";
    private static final String NUM_OF_FLIGHT = "numOfFlight";
    private static final String UPLOADED_FLIGHT_DURATION = "uploadedFlightDuration";
    private static final String UPLOADED_NUM_OF_FLIGHT = "uploadedNumOfFlight";
    private static final String NICKNAME = "nickname";
    private static final String AGE = "age";
    private static final String GENDER = "gender";
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";
    private static final String NATIONALITY = "nationality";

    /**
     * The file is looked up on each call rather than held. The platform returns one instance per
     * file name, so an edit made through one call is seen by the next.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved language, or null when none was chosen. */
    public static Locale loadLocale(Context context) {
        String tag = prefs(context).getString(LOCALE, null);
        // The tag is BCP 47, written by toLanguageTag and parsed back by forLanguageTag, so the
        // region and script survive the round trip.
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    public static void saveLocale(Context context, Locale locale) {
        // The locale must not be null, because its tag is read before it is stored.
        prefs(context).edit().putString(LOCALE, locale.toLanguageTag()).apply();
    }

    public static boolean isLogin(Context context) {
        return prefs(context).getBoolean(IS_LOGIN, false);
    }

    public static void setIsLogin(Context context, boolean isLogin) {
        prefs(context).edit().putBoolean(IS_LOGIN, isLogin).apply();
    }

    /** Drops the cached profile and all flight figures. */
    public static void clearUserMsg(Context context) {
        // The language and the login flag are not removed here.
        prefs(context).edit()
                .remove(NICKNAME).remove(AGE).remove(GENDER).remove(PHONE).remove(EMAIL).remove(NATIONALITY)
                .remove(FLIGHT_DURATION).remove(NUM_OF_FLIGHT)
                .remove(UPLOADED_FLIGHT_DURATION).remove(UPLOADED_NUM_OF_FLIGHT).apply();
    }

    public static int getFlightDuration(Context context) {
        return prefs(context).getInt(FLIGHT_DURATION, 0);
    }

    public static void setFlightDuration(Context context, int seconds) {
        prefs(context).edit().putInt(FLIGHT_DURATION, seconds).apply();
    }

    public static int getNumOfFlight(Context context) {
        return prefs(context).getInt(NUM_OF_FLIGHT, 0);
    }

    public static void setNumOfFlight(Context context, int numOfFlight) {
        prefs(context).edit().putInt(NUM_OF_FLIGHT, numOfFlight).apply();
    }

    public static int getUploadedFlightDuration(Context context) {
        return prefs(context).getInt(UPLOADED_FLIGHT_DURATION, 0);
    }

    public static void setUploadedFlightDuration(Context context, int seconds) {
        prefs(context).edit().putInt(UPLOADED_FLIGHT_DURATION, seconds).apply();
    }

    public static int getUploadedNumOfFlight(Context context) {
        return prefs(context).getInt(UPLOADED_NUM_OF_FLIGHT, 0);
    }

    public static void setUploadedNumOfFlight(Context context, int numOfFlight) {
        prefs(context).edit().putInt(UPLOADED_NUM_OF_FLIGHT, numOfFlight).apply();
    }

    /** The cached profile; never null, with empty fields when none is stored. */
    public static UserProfile getUserProfile(Context context) {
        SharedPreferences prefs = prefs(context);
        // Each missing key reads as an empty string, so with nothing stored this gives six empty
        // strings. flightDuration and numberOfFlights are not kept in this file and stay 0.
        UserProfile userProfile = new UserProfile();
        userProfile.setNickname(prefs.getString(NICKNAME, ""));
        userProfile.setAge(prefs.getString(AGE, ""));
        userProfile.setGender(prefs.getString(GENDER, ""));
        userProfile.setPhone(prefs.getString(PHONE, ""));
        userProfile.setEmail(prefs.getString(EMAIL, ""));
        userProfile.setNationality(prefs.getString(NATIONALITY, ""));
        return userProfile;
    }

    public static void setUserProfile(Context context, UserProfile userProfile) {
        // SharedPreferences treats putString with null as a removal, so a null field reads back as
        // an empty string. A profile with only the nickname set therefore clears the other five
        // cached fields.
        prefs(context).edit()
                .putString(NICKNAME, userProfile.nickname)
                .putString(AGE, userProfile.age)
                .putString(GENDER, userProfile.gender)
                .putString(PHONE, userProfile.phone)
                .putString(EMAIL, userProfile.email)
                .putString(NATIONALITY, userProfile.nationality)
                .apply();
    }
}
