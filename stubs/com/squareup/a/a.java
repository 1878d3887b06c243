/*
 * Stand-in for com.squareup.a.a, an outside class under a shrunk name that no served library can
 * be matched to. MivorioApplication only stores its static instance a.a; this holds that value and
 * nothing more.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
