/*
 * Holds one user's profile in public fields. Constants reads and writes it for the local cache,
 * and Firestore maps it to document fields of the same names.
 */
package com.velnorel.drone.play_activity;

/**
 * A document of the "user" collection, keyed by the account email.
 */
public class UserProfile {
    public String nickname;
    public String age;
    public String gender;
    public String phone;
    public String email;
    public String nationality;
    public int flightDuration;
    public int numberOfFlights;

    /**
     * Firestore's toObject needs this public constructor with no arguments.
     */
    public UserProfile() {
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
