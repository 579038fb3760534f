/*
 * Integer codes for login types, from guest (0) to email (5).
 */
package com.cyberia.common;

public class Constant {
    public static final int GUEST = 0;
    public static final int FB = 1;
    public static final int TWITTER = 2;
    public static final int LINE = 3;
    public static final int GOOGLE = 4;
    public static final int EMAIL = 5;
}
