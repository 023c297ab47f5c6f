// Stand-in for the UP host's debug log: prints the line.
package com.eq4096.up.debug;

public class debug {
    public static void out(String s) {
        System.out.println(s);
    }
}
