// Stand-in for the bug reporting service (Instabug), which can't run here: it keeps the user whom
// reports would name and writes it to the log; it sends nothing.
package com.instabug.library;

import timber.log.Timber;

public class Instabug {
    private static String userName;
    private static String userEmail;

    public static void identifyUser(String name, String email) {
        userName = name;
        userEmail = email;
        Timber.d("bug reports now name %s <%s>", userName, userEmail);
    }
}
