/*
 * Generates the sample security files into one folder, copies them into a second and runs
 * SecurityXML.main on the pair, catching SEVERE log records through a handler. Identical sets log
 * nothing. After one max-len value in the copy is changed, the difference is logged, and comparing
 * the two files with "true" throws.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.apitools.securitygeneration.SecurityGen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityXMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void comparesTwoGeneratedSets() throws Exception {
        File first = tmp.newFolder("first");
        File second = tmp.newFolder("second");
        SecurityGen.main(new String[] {first.getPath(), "conf/entities", "conf/security-conf.json"});
        // A byte-for-byte copy, so the first comparison has no difference to report.
        for (File file : first.listFiles()) {
            Files.copy(file.toPath(), new File(second, file.getName()).toPath());
        }
        List<String> logged = new ArrayList<>();
        // Collects SEVERE records on the SecurityGen namespace logger, taking the first parameter
        // when the record has any and the message otherwise.
        Logger.getLogger(SecurityGen.LOGGER_NAMESPACE).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    logged.add(String.valueOf(record.getParameters() == null ? record.getMessage() : record.getParameters()[0]));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        // With the third argument "true" and identical sets, nothing is logged and nothing is
        // thrown.
        SecurityXML.main(new String[] {first.getPath(), second.getPath(), "true"});
        assertTrue(logged.toString(), logged.isEmpty());

        Path changed = new File(second, "security-template-j-r.xml").toPath();
        String content = new String(Files.readAllBytes(changed), StandardCharsets.UTF_8);
        // Changes every max-len of 100 in the copied template file to 120.
        Files.write(changed, content.replace("max-len=\"100\"", "max-len=\"120\"").getBytes(StandardCharsets.UTF_8));
        // Without "true" the difference is only logged, and the logged value includes "max-len".
        SecurityXML.main(new String[] {first.getPath(), second.getPath()});
        assertTrue(logged.toString(), logged.contains("max-len"));
        try {
            // Single files can be compared too; with "true" a difference throws a message
            // mentioning regenerate.
            SecurityXML.main(new String[] {new File(first, "security-template-j-r.xml").getPath(), changed.toString(), "true"});
            fail("a difference with true throws");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("regenerate"));
        }
    }
}
