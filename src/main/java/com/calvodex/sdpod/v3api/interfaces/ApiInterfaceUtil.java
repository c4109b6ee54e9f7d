package com.calvodex.sdpod.v3api.interfaces;

import java.util.logging.Logger;

/**
 * Holds the logger of the API framework's utilities.
 */
public class ApiInterfaceUtil {

    public static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());

    private ApiInterfaceUtil() {
    }
}
