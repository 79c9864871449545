// Stand-in: Google+ person (no registry serves Play services).
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    int getGender();

    Image getImage();

    String getBirthday();

    interface Image {
        String getUrl();
    }

    interface Gender {
        int MALE = 0;
        int FEMALE = 1;
        int OTHER = 2;
    }
}
