package com.tallysolutions.tallyauthenticationlibrary;

/**
 * Stand-in for the sign-in library's session holder, which no registry serves. It keeps the two
 * flags the app sets and the session that TallyLoginActivity (also a stand-in) opens.
 */
public final class a_2 {
    private static boolean flagA;
    private static boolean flagB;
    static String sessionId;

    public static void a(boolean value) {
        flagA = value;
    }

    public static void b(boolean value) {
        flagB = value;
    }

    public static String c() {
        return sessionId;
    }
}
