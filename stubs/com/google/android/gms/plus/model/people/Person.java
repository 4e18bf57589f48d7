// Stand-in for Play services Plus's Person: a Google+ profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}
