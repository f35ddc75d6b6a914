package com.mirovan.senkokuasukasea;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the package name; it must match the permission declared in the manifest.
         */
        public static final String C2D_MESSAGE="com.mirovan.senkokuasukasea.permission.C2D_MESSAGE";
    }
}
