/*
 * Loads the sample entity confs, resolves URL paths with EntityLocator and derives names from the
 * result with APIFrameworkUtil. It also checks that paths which end at no entity throw.
 */
package com.calvodex.sdpod.v3api.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityLocatorTest {

    @BeforeClass
    public static void readSampleConf() throws Exception {
        Entity.initialize("conf/entities", false);
    }

    /**
     * Gives "first token, plural, singular"; getPluralName uses the field it navigated through,
     * else the first token.
     */
    private static String names(String path) throws Exception {
        URIParseResult result = EntityLocator.getURIParseResult(path);
        Entity entity = Entity.getEntityMap().get("request");
        return result.firstTokenInPath + " " + APIFrameworkUtil.getPluralName(result.navigationInfo, entity, result.firstTokenInPath)
                + " " + APIFrameworkUtil.getSingularName(result.navigationInfo, entity, result.firstTokenInPath);
    }

    @Test
    public void walksPathThroughFields() throws Exception {
        assertEquals("requests requests request", names("/api/v3/requests"));
        assertEquals("requests requests request", names("/api/v3/requests/111111111"));
        // notes is reached through a field, so the plural is notes and the singular note, while
        // the first token stays requests.
        assertEquals("requests notes note", names("/api/v3/requests/111111111/notes/111111111"));
        // The "ies" ending becomes "y" before the plain "s" rule can apply.
        assertEquals("category", APIFrameworkUtil.getConvertedSingularName("categories"));
    }

    @Test
    public void pathNamingNoEntityThrows() {
        // Paths naming no entity, a plain field, and an images segment: each must throw.
        for (String path : new String[] {"/api/v3/changes", "/api/v3/requests/111111111/subject", "/api/v3/requests/(_?)images"}) {
            try {
                EntityLocator.getURIParseResult(path);
                fail(path);
            } catch (Exception e) {
                // expected
            }
        }
    }
}
