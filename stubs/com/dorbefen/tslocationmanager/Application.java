// Stand-in for the location library's string holder: u() returns its argument and decodes nothing.
package com.dorbefen.tslocationmanager;

public class Application {
    public static String u(String s) { return s; }
}
