/*
 * Covers the service-backed calls: SQL sent through the database gateway that starts with the AI
 * service, and SmartUI snapshots routed to a registered delegate. It also covers network capture,
 * where a Chrome session proxied through HarProxy is queried after it ends and its recorded entry
 * is checked with network assertions.
 */
package io.github.galronia.testmu.selenium;

import static io.github.galronia.testmu.selenium.ActionsTest.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.helpers.SmartUi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.support.ui.WebDriverWait;

import standins.SnapshotSdk;

class ServicesTest {

    /**
     * Builds an executeDb request: the SQL goes base64-encoded as UTF-8, next to fixed database
     * and auth values.
     */
    static Map<String, Object> db(String sql) {
        return Map.of("query", Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8)),
                "dbName", "shop", "dbId", "db-1", "authHeader", "dTpr");
    }

    @Test
    void executeDbRunsTemplatedSqlOnTheGateway() {
        StandInServers.startAutomind();
        TestMu.executeDb(db("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20))"));
        // Data-changing statements answer with a rows_affected count, here the two inserted rows.
        assertEquals(Map.of("rows_affected", 2), TestMu.executeDb(db("INSERT INTO items VALUES (1, 'cup'), (2, 'pen')")));
        TestMu.setVar("item_id", 2);
        // The placeholder sits inside the base64 text, yet the result is the row for id 2, so
        // {{item_id}} is resolved from the stored variable.
        assertEquals(List.of(Map.of("name", "pen")), TestMu.executeDb(db("SELECT name FROM items WHERE id = {{item_id}}")));
        RuntimeException e = assertThrows(RuntimeException.class, () -> TestMu.executeDb(db("SELECT nope FROM items")));
        assertTrue(e.getMessage().startsWith("DB query error"), e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void smartuiSnapshotGoesThroughTheRegisteredDelegate(@TempDir Path dir) throws Exception {
        // Clears any delegate so the first snapshot fails with IllegalStateException; the second
        // reset below keeps this temp-dir delegate from reaching other tests.
        SmartUi.resetDelegate();
        Object[] answers = new Object[2];
        ActionsTest.onApp(driver -> {
            assertThrows(IllegalStateException.class, () -> TestMu.smartuiSnapshot(driver, "too-early"));
            SnapshotSdk.register(dir);
            answers[0] = TestMu.smartuiSnapshot(driver, "home");
            answers[1] = TestMu.smartuiSnapshot(driver, "home-masked", Map.of("ignoreDOM", Map.of("id", List.of("out"))));
        });
        SmartUi.resetDelegate();
        Map<String, Object> plain = (Map<String, Object>) answers[0];
        assertTrue(Files.readString(Path.of((String) plain.get("path"))).contains("<h1>TestMu App</h1>"));
        assertEquals(Map.of(), plain.get("options"));
        assertEquals(Map.of("ignoreDOM", Map.of("id", List.of("out"))), ((Map<String, Object>) answers[1]).get("options"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void networkQueryFindsTheProxiedRequestAndAssertionsCheckIt() throws Exception {
        StandInServers.startHarProxy();
        StandInServers.configureCloud(List.of("--headless=new", "--proxy-server=http://127.0.0.1:8181",
                "--proxy-bypass-list=<-loopback>"));
        try {
            TestMu.run(driver -> {
                TestMu.navigate(driver, Pages.url("/pages/net.html"));
                new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> !out(d).isEmpty());
                assertEquals("ordered A-1", out(driver));
            });
        } finally {
            // Restores the local settings even if the run fails, since configure keeps keys
            // between calls.
            StandInServers.configureLocal();
        }
        Map<String, Object> entry = (Map<String, Object>) TestMu.networkQuery("POST", Pages.url("/api/echo"), 1);
        Map<String, Object> request = (Map<String, Object>) entry.get("request");
        assertEquals(Map.of("sku", "A-1", "qty", 2), ((Map<String, Object>) request.get("postData")).get("text"));
        TestMu.setVar("order", entry);
        // After setVar the dotted paths read into the entry: status 200, a quantity of 2 greater
        // than 1, and a URL containing /api/echo must all hold.
        assertTrue(TestMu.evaluateNetworkAssertion(Map.of("operator", "AND", "operands", List.of(
                Map.of("operator", "equals", "left_operand", "{{order.response.status}}", "right_operand", "200"),
                Map.of("operator", "greater_than", "left_operand", "{{order.request.postData.text.qty}}",
                        "right_operand", "1"),
                Map.of("operator", "contains", "left_operand", "{{order.request.url}}", "right_operand", "/api/echo")))));
        // The echo server nests the request body under body, so this path reaches sku A-1;
        // comparing it with B-2 fails and throws AssertionError.
        assertThrows(AssertionError.class, () -> TestMu.evaluateNetworkAssertion(Map.of("operator", "or",
                "operands", List.of(Map.of("operator", "equals", "left_operand",
                        "{{order.response.content.text.body.sku}}", "right_operand", "B-2")))));
        // No DELETE was sent, so the query answers with an empty map rather than throwing.
        assertTrue(((Map<String, Object>) TestMu.networkQuery("DELETE", Pages.url("/api/echo"), 1, null, 1, 1))
                .isEmpty());
    }
}
