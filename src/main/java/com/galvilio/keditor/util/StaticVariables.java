package com.galvilio.keditor.util;

import java.io.File;

public class StaticVariables {

    public static String strServerVersion = "2018.1477042.1620.01";
    public static String strPathChar = File.separator;
    public static String strVertical = "\u000B";
    public static String strFormfeed = "\f";
    public static int iBufferSize = 524288;
    public static int[] aryEdsk1 = new int[] {1, 2, 3, 4};
    public static char[] aryEdsk2 = new char[] {'k', 'e', 'y', 'h', 'e', 'r', 'e'};
}
