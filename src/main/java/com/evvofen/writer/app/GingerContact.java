/*
 * Holds one contact's name, email addresses, phone numbers and organization as public fields, and
 * builds a display string from the first field that has content.
 */
package com.evvofen.writer.app;

import android.text.TextUtils;

import com.evvofen.writer.internal.utils.Utils;

import java.util.List;

public class GingerContact {
    public String name;
    public List<String> email;
    public List<String> phoneNumber;
    public String organization;


    public GingerContact(String name, List<String> email, List<String> phoneNumber, String organization) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.organization = organization;
    }

    @Override
    public String toString() {
        // Falls back in order: name, first email, first phone number, organization, else ""; e.g.
        // an empty name, no emails and phone numbers ["555", "777"] give "555".
        if(!TextUtils.isEmpty(name)) {
            return name;
        }else if(!Utils.isEmpty(email)) {
            return email.get(0);
        }else if(!Utils.isEmpty(phoneNumber)) {
            return phoneNumber.get(0);
        }else if(!TextUtils.isEmpty(organization)) {
            return organization;
        }
        return "";
    }

    @Override
    public GingerContact clone() {
        return new GingerContact(name, email, phoneNumber, organization);
    }
}
