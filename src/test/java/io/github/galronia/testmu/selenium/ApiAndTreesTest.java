/*
 * Tests TestMu's non-browser helpers: API calls with template resolution and auth, math expression
 * trees, and assertion trees built from JSON. Variables set through setVar are later resolved from
 * {{...}} and ${...} references. The assertion tests read them through VarStore.shared().
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.Assertion;
import io.github.galronia.testmu.selenium.internal.AssertionFailedError;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApiAndTreesTest {

    @Test
    @SuppressWarnings("unchecked")
    void executeApiResolvesTemplatesParamsAndAuth() {
        TestMu.setVar("sku", "A-1");
        // The echo route returns what it received, so each input can be traced: the params JSON
        // becomes the query sku=A-1, the Bearer token becomes the auth header, and the template
        // inside the body is resolved while qty stays the number 2.
        Map<String, Object> resp = (Map<String, Object>) TestMu.executeApi(Map.of(
                "method", "POST",
                "url", Pages.url("/api/echo"),
                "params", "{\"sku\": \"{{sku}}\"}",
                "body", Map.of("qty", 2, "sku", "{{sku}}"),
                "authorization", Map.of("type", "Bearer", "data", Map.of("token", "t0k")),
                "timeout", "5000"));
        assertEquals(200, resp.get("status"));
        Map<String, Object> echo = (Map<String, Object>) resp.get("response_body");
        assertEquals("POST", echo.get("method"));
        assertEquals("sku=A-1", echo.get("query"));
        assertEquals("Bearer t0k", echo.get("auth"));
        assertEquals(Map.of("qty", 2, "sku", "A-1"), echo.get("body"));

        // Nothing listens on port 1, so the connection fails. That failure comes back as a status
        // 400 map, while a malformed URL throws instead.
        Map<String, Object> refused = (Map<String, Object>) TestMu.executeApi(Map.of(
                "method", "GET", "url", "http://127.0.0.1:1/nothing"));
        assertEquals(400, refused.get("status"), "a failed request is a soft error");
        assertThrows(RuntimeException.class, () -> TestMu.executeApi(Map.of("method", "GET", "url", "not a url")));
    }

    @Test
    void mathTreeWithVariablesAndNesting() {
        TestMu.setVar("cart", Map.of("items", List.of(Map.of("price", "12.5"), Map.of("price", 7.5))));
        // Worked result: 12.5 + 7.5 = 20, -7 mod 3 = 2 (the sign follows the divisor), and true
        // counts as 1, so the product is 20 * 2 * 1 = 40.0.
        Map<String, Object> tree = Map.of("operator", "multiply", "operands", List.of(
                Map.of("operator", "add", "operands", List.of("{{cart.items[0].price}}", "${cart.items[1].price}")),
                Map.of("operator", "mod", "operands", List.of(-7, 3)),
                true));
        assertEquals(40.0, TestMu.evaluateMath(tree));
        // Division by zero, a subtract with a single operand and a non-numeric operand are each
        // rejected with an exception.
        assertThrows(ArithmeticException.class, () -> TestMu.evaluateMath(
                Map.of("operator", "divide", "operands", List.of(1, 0))));
        assertThrows(IllegalArgumentException.class, () -> TestMu.evaluateMath(
                Map.of("operator", "subtract", "operands", List.of(1))));
        assertThrows(IllegalArgumentException.class, () -> TestMu.evaluateMath(
                Map.of("operator", "add", "operands", List.of("abc"))));
    }

    @Test
    void assertionTreeFromJson() {
        TestMu.setVar("total", 30);
        TestMu.setVar("name", "Widget Pro");
        // The OR holds through its AND branch: "Widget Pro" starts with "Widget", and 30 equals
        // 30.0 once the two are compared as numbers.
        Map<String, Object> json = Map.of("assertion_operands", List.of("OR"), "operands", List.of(
                Map.of("operator", List.of("greater_than", "less_than_or_equal"),
                        "left_operand", "{{total}}", "right_operand", "100"),
                Map.of("assertion_operands", List.of("AND"), "operands", List.of(
                        Map.of("operator", "start_with", "left_operand", "{{name}}", "right_operand", "Widget"),
                        Map.of("operator", "equals", "left_operand", "{{total}}", "right_operand", "30.0")))));
        Assertion tree = Assertion.fromJson(json);
        Assertion.EvalResult result = tree.evaluate(Map.of(), VarStore.shared()::getVariableValue);
        assertTrue(result.result());
        // usedVariables maps each reference that was read to its value, here the integer 30 as it
        // was set.
        assertEquals(30, result.usedVariables().get("{{total}}"));
        Map<String, Object> direct = Map.of("total", 30);
        // Here the variables come from the map, and no resolver is given.
        assertTrue(Assertion.fromJson(Map.of("left_operand", "{{total}}", "right_operand", "30")).evaluate(direct, null)
                .result(), "a leaf with no operator is equals");
        // The operator key AND also groups operands. The contains leaf fails because the name has
        // no "Basic" in it, so the whole AND is false.
        Assertion failing = Assertion.fromJson(Map.of("operator", "AND", "operands", List.of(
                Map.of("operator", "contains", "left_operand", "{{name}}", "right_operand", "Basic"),
                Map.of("operator", "equals", "left_operand", "{{total}}", "right_operand", "30"))));
        assertFalse(failing.evaluate(Map.of(), VarStore.shared()::getVariableValue).result());
        assertThrows(AssertionFailedError.class, () -> failing.check(Map.of(), VarStore.shared()::getVariableValue));
        // An unknown operator name is rejected while the JSON is parsed, before any evaluation.
        assertThrows(IllegalArgumentException.class, () -> Assertion.fromJson(Map.of("operator", "similar_to")));
    }
}
