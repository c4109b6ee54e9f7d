/*
 * Each test writes its entity confs into a fresh folder, one entity0.json, entity1.json and so on
 * per string, and loads them with Entity.initialize. The tests check resolved references, the
 * reverse list of users, standalone-CRUD fields, field types, an unknown reference that fails, and
 * a combined unique name that is no field.
 */
package com.calvodex.sdpod.v3api.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.apitools.securitygeneration.JSONTemplate;
import com.calvodex.sdpod.apitools.securitygeneration.Key;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The entity conf reader, with entities written for each case.
 */
public class EntityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * File names follow argument order; the names only need to differ.
     */
    private String confDir(String... entities) throws Exception {
        File dir = tmp.newFolder();
        for (int i = 0; i < entities.length; i++) {
            Files.write(new File(dir, "entity" + i + ".json").toPath(), entities[i].getBytes(StandardCharsets.UTF_8));
        }
        return dir.getPath();
    }

    @Test
    public void readsEntitiesAndResolvesReferences() throws Exception {
        // account refers to user through owner and to note through notes, marked standalone_crud;
        // secret is a password field with an empty security block.
        Entity.initialize(confDir(
                "{\"name\": \"account\", \"fields\": [{\"name\": \"id\", \"identifier\": true}, {\"name\": \"secret\", \"type\": \"password\", \"security\": {}},"
                        + " {\"name\": \"owner\", \"ref_entity\": \"user\"}, {\"name\": \"notes\", \"ref_entity\": \"note\", \"standalone_crud\": true}]}",
                "{\"name\": \"user\", \"fields\": [{\"name\": \"id\", \"identifier\": true}]}",
                "{\"name\": \"note\", \"fields\": [{\"name\": \"id\", \"identifier\": true}]}"), false);
        Entity account = Entity.getEntityMap().get("account");
        Entity user = Entity.getEntityMap().get("user");
        // The owner field resolves to the very same user instance.
        assertSame(user, account.getFieldMap().get("owner").getRefEntity());
        // user lists account as the only entity that uses it.
        assertEquals(Arrays.asList(account), user.getEntitiesThatUseMe());
        assertEquals(Arrays.asList(account.getFieldMap().get("notes")), EntityFields.getStandaloneCrudFields(account));
        assertEquals(FieldType.PASSWORD, account.getFieldMap().get("secret").getFieldType());
        // owner has no type, so it falls to UNKNOWN.
        assertEquals(FieldType.UNKNOWN, account.getFieldMap().get("owner").getFieldType());
        // The key for the password field is marked secret "true".
        assertEquals("true", Key.getKeyForField(account.getFieldMap().get("secret")).getSecret());
    }

    @Test
    public void unknownRefEntityFailsToLoad() throws Exception {
        try {
            Entity.initialize(confDir("{\"name\": \"account\", \"fields\": [{\"name\": \"owner\", \"ref_entity\": \"nobody\"}]}"), false);
            fail("nobody is no entity");
        } catch (Exception e) {
            // The error message names the unknown entity.
            assertTrue(e.getMessage(), e.getMessage().contains("nobody"));
        }
    }

    @Test
    public void combinedUniqueFieldThatIsNoFieldIsAnError() throws Exception {
        // combined_unique_fields names serial, which is no field of asset.
        Entity.initialize(confDir("{\"name\": \"asset\", \"combined_unique_fields\": [\"name\", \"serial\"],"
                + " \"fields\": [{\"name\": \"id\", \"type\": \"long\", \"identifier\": true}, {\"name\": \"name\", \"type\": \"string\"}]}"), false);
        Entity asset = Entity.getEntityMap().get("asset");
        List<Field> combined = asset.getCombinedUniqueFields();
        // Loading still succeeds; the list keeps null where serial would be.
        assertEquals(Arrays.asList(asset.getFieldMap().get("name"), null), combined);
        try {
            // Building the sub-template is where the missing field fails, with "Invalid field
            // mentioned".
            JSONTemplate.getSubTemplate(asset, JSONTemplate.getNewJSONTemplate(asset));
            fail("serial is no field");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid field mentioned"));
        }
    }
}
