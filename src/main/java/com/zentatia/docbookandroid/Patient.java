/*
 * Holds a patient's name, birthday and room as strings and round-trips them through a Bundle under
 * three fixed keys, so the Bundle constructor reads back exactly what toBundle wrote.
 */
package com.zentatia.docbookandroid;

import android.os.Bundle;

public class Patient {
    private static final String BUNDLE_NAME = "patient_name";
    private static final String BUNDLE_BIRTHDAY = "patient_birthday";
    private static final String BUNDLE_ROOM = "patient_room";

    private String mName;
    private String mBirthday;
    private String mRoom;

    public Patient(String name, String birthday, String room) {
        mName = name;
        mBirthday = birthday;
        mRoom = room;
    }

    public Patient(Bundle b) {
        mName = b.getString(BUNDLE_NAME);
        mBirthday = b.getString(BUNDLE_BIRTHDAY);
        mRoom = b.getString(BUNDLE_ROOM);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(BUNDLE_NAME, mName);
        b.putString(BUNDLE_BIRTHDAY, mBirthday);
        // Stored with putSerializable, yet getString in the Bundle constructor still returns it
        // because the stored value is a String.
        b.putSerializable(BUNDLE_ROOM, mRoom);
        return b;
    }

    @Override
    public String toString() {
        // A name of "Doe" with birthday "1970-01-01" gives "Doe DOB: 1970-01-01"; a null or empty
        // birthday gives the name alone.
        return (mBirthday != null && mBirthday.length() > 0) ?
              String.format("%s DOB: %s", mName, mBirthday) : mName;
    }

    public String getName() {
        return mName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getRoom() {
        return mRoom;
    }
}
