package com.galnovio.wonderfie.member;

/**
 * Told after a login or logout. The classes named in triggers are created by reflection through
 * their no-argument constructors.
 */
public interface IMemberTrigger {
    String[] triggers = {
            "com.galnovio.wonderfie.member.MemberTrigger",
            "com.galnovio.wonderfie.book.BookTrigger"
    };

    void loginSuccess();

    void logoutSuccess();
}
