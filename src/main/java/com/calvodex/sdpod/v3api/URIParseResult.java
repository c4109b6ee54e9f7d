package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What EntityLocator found in a URL path.
 */
public class URIParseResult {

    /** the entity that the path reaches and the field it was reached through */
    public NavigationInfo navigationInfo;

    /** the token of the path that names the first entity */
    public String firstTokenInPath;
}
