// Stand-in for the DB gateway at AUTOMIND_URL/db-query: it decodes the Base64 query and runs it
// on an embedded H2 database named by payload.db_name, answering the rows as JSON, the update
// count for statements without rows, or {"error": message} for bad SQL.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DbGateway {

    /** Adds /db-query to the server. */
    public void register(HttpServer server) {
        server.createContext("/db-query", this::query);
    }

    @SuppressWarnings("unchecked")
    private void query(HttpExchange exchange) throws IOException {
        Map<String, Object> body = Json.readBody(exchange);
        Map<String, Object> payload = (Map<String, Object>) body.get("payload");
        String sql = new String(Base64.getDecoder().decode(String.valueOf(body.get("query"))), StandardCharsets.UTF_8);
        String dbName = String.valueOf(payload.get("db_name")).replaceAll("[^A-Za-z0-9_]", "_");
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1");
                Statement stmt = conn.createStatement()) {
            stmt.setQueryTimeout(Math.max(1, ((Number) payload.get("timeout")).intValue() / 1000));
            if (!stmt.execute(sql)) {
                Json.send(exchange, 200, Map.of("rows_affected", stmt.getUpdateCount()));
                return;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = stmt.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            Json.send(exchange, 200, rows);
        } catch (SQLException e) {
            Json.send(exchange, 200, Map.of("error", e.getMessage()));
        }
    }
}
