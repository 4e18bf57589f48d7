// Stand-in for Play services Plus (Google+ is gone): its Api never connects, so there is no account or person to read.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.stub.UnavailableApi;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final class AccountApi {
        /** Null: no Google+ account is ever connected. */
        public static String getAccountName(GoogleApiClient client) {
            return null;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            // No default account is ever set.
        }
    }

    public static final class PeopleApi {
        /** Null: no Google+ person is ever signed in. */
        public static Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }
}
