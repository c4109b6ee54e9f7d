/*
 * Turns a URL path into the entity it addresses by walking its slash-separated tokens against the
 * registry that Entity.initialize fills. Leading tokens are skipped until one matches the first
 * segment of some entity's path or paths. From then on, all-digit tokens count as ids and are
 * skipped. Every other token must name a reference field of the current entity and moves
 * navigation to the entity it refers to. The result carries the matched token and the final
 * NavigationInfo.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Finds the entity that a URL path names: tokens before the first entity's path (the uri prefix) are passed over,
 * ids are digits, and each further name is a field of the entity reached so far.
 */
public class EntityLocator {

    private EntityLocator() {
    }

    public static URIParseResult getURIParseResult(String path) throws Exception {
        URIParseResult result = new URIParseResult();
        StringTokenizer tokens = new StringTokenizer(path, "/");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Before any entity matches, tokens that name no entity are passed over, so any
            // leading segments are tolerated.
            if (result.navigationInfo == null) {
                Entity entity = getEntityForPathToken(token);
                if (entity != null) {
                    result.firstTokenInPath = token;
                    result.navigationInfo = new NavigationInfo(entity, null);
                }
            } else if (!token.matches("\\d+")) {
                Field field = result.navigationInfo.entity.getFieldMap().get(token);
                // A name that is no field, or a field without ref_entity, stops the walk with an
                // exception instead of being skipped.
                if (field == null || field.getRefEntity() == null) {
                    throw new Exception("No entity field " + token + " in entity " + result.navigationInfo.entity.getName() + " for the path " + path);
                }
                result.navigationInfo = new NavigationInfo(field.getRefEntity(), field);
            }
        }
        // A path in which no token names an entity, an empty path included, fails here.
        if (result.navigationInfo == null) {
            throw new Exception("No entity found for the path " + path);
        }
        return result;
    }

    private static Entity getEntityForPathToken(String token) {
        // The first match in HashMap iteration order wins, and path and paths are compared by
        // their first segment only.
        for (Entity entity : Entity.getEntityMap().values()) {
            List<String> paths = entity.getPaths();
            if (token.equals(firstToken(entity.getPath())) || (paths != null && paths.stream().anyMatch(path -> token.equals(firstToken(path))))) {
                return entity;
            }
        }
        return null;
    }

    private static String firstToken(String path) {
        // A null or slash-only path gives null, which never equals a token, so it matches nothing.
        StringTokenizer tokens = new StringTokenizer(path == null ? "" : path, "/");
        return tokens.hasMoreTokens() ? tokens.nextToken() : null;
    }
}
