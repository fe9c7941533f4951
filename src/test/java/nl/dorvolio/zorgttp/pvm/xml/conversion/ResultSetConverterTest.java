/*
 * Checks the Record element that ResultSetConverter writes for one row of an in-memory DuckDB
 * query. Known column names turn into labelled sourceValue elements, a sourceRef and the pid in
 * Data, while unknown columns and null values are dropped.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.junit.jupiter.api.Test;

class ResultSetConverterTest {

    /**
     * Binds the values as strings to the 1-based placeholders, writes the first row's events
     * through a StAX writer, and asserts that there is no second row.
     */
    private static String record(String sql, String... values) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:");
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetConverter converter = ResultSetConverter.forResultSet(rs);
                StringWriter out = new StringWriter();
                XMLEventWriter writer = XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(out);
                // Moves onto the only row before its events are built.
                converter.next();
                for (XMLEvent e : converter.rowAsRecordElement()) {
                    writer.add(e);
                }
                // Closing flushes the events into the StringWriter.
                writer.close();
                assertFalse(converter.next());
                return out.toString();
            }
        }
    }

    @Test
    void mapsKnownColumnsOnly() throws Exception {
        assertEquals("<Record sourceRef=\"r7\"><sourceValue label=\"parquet:pid\">P1</sourceValue>"
                + "<sourceValue label=\"parquet:pidSystem\">zh</sourceValue><sourceValue label=\"built-in:BSN\">123456782</sourceValue>"
                + "<sourceValue label=\"built-in:postalCode\">1234AB</sourceValue><sourceValue label=\"MRN\">M9</sourceValue>"
                + "<Data><pid system=\"zh\">P1</pid></Data></Record>",
                record("SELECT ?::VARCHAR AS PID, ?::VARCHAR AS PID_System, ?::VARCHAR AS BSN, ?::VARCHAR AS PC,"
                        + " ?::VARCHAR AS MRN, ?::VARCHAR AS SRCREF, ?::VARCHAR AS OPMERKING",
                        "P1", "zh", "123456782", "1234AB", "M9", "r7", "onbekende kolom"));
    }

    @Test
    void pidIsSourceRefAndNullsAreLeftOut() throws Exception {
        // Without SRCREF the pid becomes the sourceRef. The null PID_System leaves out the system
        // attribute, and the lower-case mrn column gives no sourceValue.
        assertEquals("<Record sourceRef=\"P2\"><sourceValue label=\"parquet:pid\">P2</sourceValue>"
                + "<sourceValue label=\"built-in:gender\">2</sourceValue><Data><pid>P2</pid></Data></Record>",
                record("SELECT ?::VARCHAR AS PID, ?::VARCHAR AS PID_System, ?::VARCHAR AS GD, ?::VARCHAR AS G, ?::VARCHAR AS mrn",
                        "P2", null, null, "2", "kleine letters"));
        // The cast makes the varargs array hold one null instead of being null itself, and an
        // all-null row gives a Record without sourceRef and with empty Data.
        assertEquals("<Record><Data></Data></Record>", record("SELECT ?::VARCHAR AS BSN", (String) null));
    }
}
