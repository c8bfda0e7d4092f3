/*
 * Checks text against an email pattern.
 */
package com.galrerex.gait.Utils;

import java.util.regex.Pattern;

public class Utils {

    // A local part, an @, and a domain with at least one dot.
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean validate_email(String email) {
        return EMAIL.matcher(email).matches();
    }
}
