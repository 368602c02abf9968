package almemex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

    /**
     * open the connection to the hawk database; the system properties
     * hawk.db.url, hawk.db.user and hawk.db.password override the defaults
     *
     * @return the connection, or null when it can't be opened
     */
    public static Connection getConnection() {
        String url = System.getProperty("hawk.db.url", "jdbc:mysql://localhost:3306/hawk");
        String user = System.getProperty("hawk.db.user", "hawk");
        String password = System.getProperty("hawk.db.password", "hawk");
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException ex) {
            System.out.println("getConnection: " + ex.getMessage());
            // Callers must check for null; the failure is only printed, never thrown.
            return null;
        }
    }
}
