/*
 * Builds a throwaway conf folder holding one data dictionary table, Ticket, and a ticket entity
 * whose fields point at its three columns, loads it once, and checks the Key built for each field.
 * Setup runs SecurityGen.initConfig, then DataDictionaryUtil.parseDataDictionaries, then
 * Entity.initialize, all on the same folder, and keeps the ticket entity for the tests. One test
 * compares each string field's max length with the column sizes 100 and 4000. The other expects a
 * sequence_number key only when the field's sequence_name equals the column's generator name, and
 * an exception otherwise.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keys against the data dictionaries of the sample conf's module dir, servicedesk, listed through dd-files.xml.
 */
public class KeyTest {

    /**
     * A class rule, so the folder exists before the static setup and lasts until every test has
     * run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The ticket entity, set once in readConf and shared by both tests.
     */
    private static Entity entity;

    /**
     * Creates parent folders first, because servicedesk and its dd subfolder do not exist yet in
     * the fresh temp folder.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void readConf() throws Exception {
        // dd-files.xml in the servicedesk module folder lists dd/ticket.xml relative to itself;
        // the entity json sits at the top of the same folder. The DOCTYPE names a DTD that is
        // never written into the folder.
        File confDir = tmp.newFolder("entities");
        write(new File(confDir, "servicedesk/dd-files.xml"), "<dd-files><ConfFile url=\"dd/ticket.xml\"/></dd-files>");
        write(new File(confDir, "servicedesk/dd/ticket.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE data-dictionary SYSTEM \"missing.dtd\">\n"
                + "<data-dictionary><table name=\"Ticket\"><columns>"
                + "<column name=\"SHORT\"><max-size>100</max-size></column>"
                + "<column name=\"LONG\"><max-size>4000</max-size></column>"
                + "<column name=\"NUM\"><uniquevalue-generation><generator-name>Ticket_Num</generator-name></uniquevalue-generation></column>"
                + "</columns></table></data-dictionary>");
        // One field entry: name, type and column, with the last %s adding optional keys such as
        // max_len or sequence_name. Every entry, the last included, ends with a comma.
        String field = "{\"name\": \"%s\", \"type\": \"%s\", \"table\": \"Ticket\", \"column\": \"%s\"%s},";
        write(new File(confDir, "ticket.json"), "{\"name\": \"ticket\", \"fields\": ["
                + String.format(field, "short_default", "string", "SHORT", "")
                + String.format(field, "short_larger", "string", "SHORT", ", \"max_len\": \"150\"")
                + String.format(field, "short_smaller", "string", "SHORT", ", \"max_len\": \"50\"")
                + String.format(field, "long_default", "string", "LONG", "")
                + String.format(field, "long_custom", "string", "LONG", ", \"max_len\": \"3000\"")
                + String.format(field, "html", "html", "LONG", "")
                + String.format(field, "num", "sequence_number", "NUM", ", \"sequence_name\": \"Ticket_Num\"")
                + String.format(field, "num_unnamed", "sequence_number", "NUM", "")
                + String.format(field, "num_other", "sequence_number", "NUM", ", \"sequence_name\": \"Other\"")
                + "]}");
        // The security conf is read before the data dictionary and the entities, and all three are
        // loaded before any Key is built.
        SecurityGen.initConfig("conf/security-conf.json");
        DataDictionaryUtil.parseDataDictionaries(confDir.getPath());
        Entity.initialize(confDir.getPath(), false);
        entity = Entity.getEntityMap().get("ticket");
    }

    /**
     * Throws for fields whose sequence settings don't fit the column, which the second test relies
     * on.
     */
    private static Key key(String fieldName) throws Exception {
        return Key.getKeyForField(entity.getFieldMap().get(fieldName));
    }

    @Test
    public void maxLenFollowsDataDictionary() throws Exception {
        // Expected values: SHORT (size 100) keeps 100 when max_len asks for 150 but takes 50 when
        // it asks for 50. LONG with no max_len gives 2000, a custom 3000 is kept, and the html
        // field gives -1.
        Map<String, String> expected = Map.of("short_default", "100", "short_larger", "100", "short_smaller", "50",
                "long_default", "2000", "long_custom", "3000", "html", "-1");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            // The field name is the assertion message, so a failure names the field.
            assertEquals(entry.getKey(), entry.getValue(), key(entry.getKey()).getMaxLen());
        }
    }

    @Test
    public void sequenceNumberMustMatchGenerator() throws Exception {
        // num names Ticket_Num, which equals the NUM column's generator, so its key takes the
        // sequence_number template.
        assertEquals("sequence_number", key("num").getTemplateName());
        // Each pair is a field name and the start of the message it must throw: no sequence_name
        // at all, and a name other than the generator's.
        for (String[] fieldAndError : new String[][] {{"num_unnamed", "Sequence Generator cannot be empty"}, {"num_other", "Sequence Name is not the same"}}) {
            try {
                key(fieldAndError[0]);
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // lets it through.
                fail(fieldAndError[0]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(fieldAndError[1]));
            }
        }
    }
}
