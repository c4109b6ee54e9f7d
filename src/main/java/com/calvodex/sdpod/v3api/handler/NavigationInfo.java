package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The entity that a URL path reaches, and the field of its parent it was reached through (null at the top).
 */
public class NavigationInfo {

    public final Entity entity;
    public final Field field;

    public NavigationInfo(Entity entity, Field field) {
        this.entity = entity;
        this.field = field;
    }
}
