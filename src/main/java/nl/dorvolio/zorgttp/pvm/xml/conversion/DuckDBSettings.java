/*
 * Builds a one-line text snapshot of selected DuckDB settings on a connection, for debug logging.
 * The constructor runs `SELECT current_setting(?)` once per setting name, reusing one prepared
 * statement, and joins the results into the string that toString returns. A missing row or a
 * failing query for one setting is recorded inline and logged as a warning, and the remaining
 * settings are still read.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DuckDBSettings
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DuckDBSettings.class);
    /**
     * Read in list order, so the snapshot always lists memory_limit before temp_directory.
     */
    private static final List<String> ITEMS_OF_INTEREST = List.of("memory_limit", "temp_directory");

    private final String value;

    public DuckDBSettings(final Connection conn) throws SQLException
    {
        // Entries are joined with ", " after a prefix that embeds the connection's own toString,
        // e.g. "Settings[conn]: memory_limit=384MB, temp_directory=/tmp/x".
        final StringJoiner settings = new StringJoiner(", ", "Settings[" + conn.toString() + "]: ", "");

        try (PreparedStatement stmt = conn.prepareStatement("SELECT current_setting(?)"))
        {
            for(final String s : ITEMS_OF_INTEREST)
            {
                stmt.setString(1, s);
                try(ResultSet rs = stmt.executeQuery())
                {
                    if(rs.next())
                    {
                        settings.add(s + "=" + rs.getString(1));
                    }
                    else
                    {
                        settings.add(s + "=???");
                        LOGGER.warn("Could not read setting '{}'", s);
                    }
                }
                catch(SQLException e)
                {
                    // A failed read is recorded as the exception class and message in brackets
                    // followed directly by the setting name, with no '=' sign.
                    settings.add("[" + e.getClass().getName() + ": " + e.getMessage() + "]" + s);
                    LOGGER.warn("Error reading setting '{}': {}", s, e.getMessage());
                }
            }
        } finally
        {
            this.value = settings.toString();
        }
    }

    @Override
    public String toString()
    {
        return value;
    }
}
