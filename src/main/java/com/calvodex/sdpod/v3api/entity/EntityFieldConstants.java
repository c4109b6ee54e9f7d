package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

public class EntityFieldConstants {

    /** lower case letters, digits and underscore, beginning and ending with a lower case letter */
    public static final Pattern NAMING_PATTERN = Pattern.compile("[a-z]([a-z0-9_]*[a-z])?");

    private EntityFieldConstants() {
    }
}
