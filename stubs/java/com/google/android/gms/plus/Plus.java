// Stand-in: Google+ API (no registry serves Play services, and Google+ is shut down); no person unless a test set an identity.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Object API = new Object();
    public static final Object SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private static Person testPerson;
    private static String testAccountName = "";

    private Plus() {
    }

    /** For tests only: the person and account name a connected client hands back (null: none). */
    public static void setTestIdentity(final String id, final String displayName, String accountName) {
        testAccountName = accountName == null ? "" : accountName;
        // The person made here answers a fixed gender and no image, unlike a real Google+ profile.
        testPerson = id == null ? null : new Person() {
            public String getId() {
                return id;
            }

            public String getDisplayName() {
                return displayName;
            }

            public int getGender() {
                return Person.Gender.OTHER;
            }

            public Person.Image getImage() {
                return null;
            }

            public String getBirthday() {
                return "";
            }
        };
    }

    public static boolean hasTestIdentity() {
        return testPerson != null;
    }

    public static final People PeopleApi = new People() {
        // The client is ignored, so the identity a test set, or null without one, comes back
        // whether or not the client ever connected.
        public Person getCurrentPerson(GoogleApiClient client) {
            return testPerson;
        }
    };

    public static final Account AccountApi = new Account() {
        public String getAccountName(GoogleApiClient client) {
            return testAccountName;
        }
    };

    public interface People {
        Person getCurrentPerson(GoogleApiClient client);
    }

    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
