/*
 * Loads the sample conf once through SecurityGen.init, which returns the entities keyed by name.
 * It then checks the operation list that SecurityOperation derives for each entity, and the URLs
 * that SecurityGen.getURLs builds from all of them. describe turns each operation into its name,
 * followed by "/id" when the operation is not without id.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityOperationTest {

    /**
     * Filled once by SecurityGen.init and shared by both tests.
     */
    private static TreeMap<String, Entity> entityMap;

    @BeforeClass
    public static void readSampleConf() throws Exception {
        entityMap = SecurityGen.init("conf/security-conf.json", "conf/entities");
    }

    private static List<String> describe(List<SecurityOperation> operations) {
        // For example, images yields "images" for the collection and "images/id" for one item.
        return operations.stream().map(op -> op.getName() + (op.isWithoutID() ? "" : "/id")).collect(Collectors.toList());
    }

    @Test
    public void addsImpliedOperations() throws Exception {
        List<String> request = describe(SecurityOperation.getAllOperationsForEntity(entityMap.get("request")));
        // Operations the request entity gets without listing them, each in its collection form,
        // its per-id form or both.
        for (String implied : new String[] {"edit", "delete", "images", "images/id", "allowed_values_for_fields",
                "allowed_values_for_fields/id", "(requester)/(\\d+)/id", "_links", "_links/id", "_total_count", "history", "history/id"}) {
            assertTrue(implied + " in " + request, request.contains(implied));
        }
        List<String> attachment = describe(SecurityOperation.getAllOperationsForEntity(entityMap.get("attachment")));
        // Attachment's exact list in order, so any added or reordered operation fails this.
        assertEquals(List.of("get/id", "delete/id", "delete", "_links/id"), attachment);
        // Problem gets neither history nor images.
        List<String> problem = describe(SecurityOperation.getAllOperationsForEntity(entityMap.get("problem")));
        assertFalse(problem.contains("history"));
        assertFalse(problem.contains("images"));
    }

    @Test
    public void generatesSubURLsUnderParentGetURL() throws Exception {
        // Note URLs all sit under /requests/(\d+)/notes, keep request as their top-level entity
        // and are not internal.
        ArrayList<URL> urls = SecurityGen.getURLs(entityMap);
        List<URL> noteURLs = urls.stream().filter(url -> "note".equals(url.entityName)).collect(Collectors.toList());
        assertTrue(noteURLs.stream().allMatch(url -> url.getPath().startsWith("/requests/(\\d+)/notes")));
        assertTrue(noteURLs.stream().anyMatch(url -> url.getPath().equals("/requests/(\\d+)/notes/(\\d+)") && url.getMethod().equals("put")));
        assertTrue(noteURLs.stream().allMatch(url -> "request".equals(url.topLevelEntityName) && "false".equals(url.getInternal())));

        List<String> uploads = urls.stream().filter(url -> "uploads".equals(url.getOperationName()))
                .map(URL::getPath).collect(Collectors.toList());
        // The uploads operation yields two paths, one on the collection and one under a request
        // id, in that order.
        assertEquals(List.of("/requests/(_?)upload", "/requests/(\\d+)/(_?)upload"), uploads);
    }
}
