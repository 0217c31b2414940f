package com.GarvaVex.BubblePopEnglishFree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
