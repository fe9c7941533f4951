/*
 * Turns a Parquet file into a StAX event stream of ZorgTTP PVM XML by querying it through an
 * in-memory DuckDB connection. The constructor only opens and configures the connection;
 * initialize must then be called to run the input query, build a ResultSetConverter over its
 * result set, estimate the row count, and queue the document preamble (start document, ZorgTTP,
 * PVM and an empty Header) in the buffer. Each fillBuffer call converts up to FILL_CHUNK_SIZE rows
 * into Record events and, once the cursor is exhausted, appends the closing elements and end
 * document. Rows read versus the estimate drive the progress property, and close releases result
 * set, statement and connection.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetXMLEventReader extends AbstractFiletoXMLEventReader
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ParquetXMLEventReader.class);
    private static final String STANDARD_INPUT_QUERY = "SELECT * FROM read_parquet(?)";
    private static final String ESTIMATE_SIZE_QUERY = "SELECT SUM(row_group_num_rows) AS rows " +
            "FROM parquet_metadata(?) group by column_id";
    
    /**
     * Upper bound on rows converted per fillBuffer call, which bounds how many events are queued
     * at once.
     */
    private static final short FILL_CHUNK_SIZE = 1024;
    private String inputQuery = STANDARD_INPUT_QUERY;
    private String estimateSizeQuery = ESTIMATE_SIZE_QUERY;

    private final File inputFile;
    private final Connection connection;
    private ResultSetConverter converter;
    private Statement openStatement;
    private ResultSet resultSet;

    /**
     * Estimated total rows from the Parquet metadata; it falls back to 1 when it cannot be read,
     * and it is only used for the progress ratio.
     */
    private long rowCount;
    private long readCount = 0;
    private final XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();
    /**
     * True from the moment the opening ZorgTTP and PVM elements are queued until their closing
     * elements are queued, so the closing part is emitted exactly once.
     */
    private boolean openZorgTTPPVMElements = false;

    public ParquetXMLEventReader(File inputFile, File tempDir) throws SQLException
    {
        this.inputFile = inputFile;
        // The connection is capped at 384 MB of DuckDB memory, and spill files go to the given
        // temp directory.
        this.connection = createNewConnection(tempDir, 384);
    }

    public void initialize() throws SQLException
    {
        // The data result set is opened first because the converter reads its column metadata; the
        // row estimate then runs as a separate statement on the same connection while this result
        // set stays open.
        this.resultSet = prepareParquetData(inputFile, connection);
        this.converter = createResultSetConverter(resultSet);
        this.rowCount = estimateRowCount(inputFile, connection);
        LOGGER.info("Ready to read ~{} rows @{} per cycle from {}", rowCount, FILL_CHUNK_SIZE, inputFile.getPath());
        logDuckDBSettings(connection);
        // A fresh buffer is created before the preamble is queued, so the start-document event is
        // always the first event in the stream.
        buffer = new LinkedList<>();
        addPreambleAndOpeningZorgTTPPVMElementsToBuffer(inputFile);
    }

    private void logDuckDBSettings(Connection connection) throws SQLException
    {
        if(LOGGER.isDebugEnabled()) {
            // Constructing DuckDBSettings runs queries, so this is guarded to happen only when
            // debug logging is on.
            LOGGER.debug(new DuckDBSettings(connection).toString());
        }
    }

    private @NonNull ResultSetConverter createResultSetConverter(ResultSet resultSet) throws SQLException
    {
        return ResultSetConverter.forResultSet(resultSet);
    }

    void addPreambleAndOpeningZorgTTPPVMElementsToBuffer(File inputFile)
    {
        // XML Start Tag
        final String encoding = StandardCharsets.UTF_8.name();
        buffer.add(eventFactory.createStartDocument(encoding));
        addStartElementToBuffer("ZorgTTP");
        addNewLineToBuffer();
        addStartElementToBuffer("PVM");
        addNewLineToBuffer();
        addHeaderElementToBuffer(inputFile);

        openZorgTTPPVMElements = true;
    }

    private void addHeaderElementToBuffer(File inputFile)
    {
        // Of the file's attributes, only those passing selectFileAttributes are kept, and the two
        // parquet-specific attributes are appended after them.
        LinkedList<Attribute> attrs = new LinkedList<>(fileAsAttributes(inputFile).stream().filter(this::selectFileAttributes).toList());
        // unique to parquet input
        attrs.add(eventFactory.createAttribute("inputType", "parquet"));
        attrs.add(eventFactory.createAttribute("parquetXmlVersion", "1"));

        // Start and end are queued back to back, so Header is an empty element that carries only
        // attributes.
        addStartElementToBuffer("Header", attrs.iterator());
        addEndELementToBuffer("Header");
        addNewLineToBuffer();
    }

    private void addEndELementToBuffer(String localPart)
    {
        buffer.add(eventFactory.createEndElement(new QName(localPart), null));
    }

    void addStartElementToBuffer(String localPart)
    {
        // Passing null attributes produces a start element with no attributes.
        addStartElementToBuffer(localPart, null);
    }

    void addStartElementToBuffer(String localPart, Iterator<Attribute> attributeIterator)
    {
        buffer.add(eventFactory.createStartElement(new QName(localPart), attributeIterator, null));
    }

    void addNewLineToBuffer()
    {
        buffer.add(eventFactory.createCharacters("\n"));
    }

    protected boolean selectFileAttributes(Attribute attribute)
    {
        // Keeps only the attribute whose local name is "filename"; subclasses can override this to
        // let more file attributes through.
        return "filename".equals(attribute.getName().getLocalPart());
    }

    protected ResultSet prepareParquetData(File inputFile, Connection conn) throws SQLException
    {
        // The statement is not closed here because the returned result set must stay live while
        // rows are streamed; it is kept in openStatement so close can release it.
        PreparedStatement stmt = conn.prepareStatement(getInputQuery());
        stmt.setString(1, inputFile.getPath());
        this.setOpenStatement(stmt);
        return stmt.executeQuery();
    }

    long estimateRowCount(File inputFile, Connection connection) throws SQLException
    {
        try (PreparedStatement stmt = connection.prepareStatement(getEstimateSizeQuery()))
        {
            stmt.setString(1, inputFile.getPath());
            try (ResultSet rs = stmt.executeQuery())
            {
                if (rs.next())
                {
                    // The metadata query groups by column_id, so it returns one row sum per
                    // column; the first row is taken, since every column of a Parquet file covers
                    // the same rows.
                    return rs.getBigDecimal(1).longValue();
                }
                else
                {
                    LOGGER.warn("Could not read number of rows in {}", inputFile.getPath());
                    // A fallback of 1 rather than 0 keeps the progress ratio defined; getProperty
                    // then measures progress against rows read so far.
                    return 1;
                }
            } catch (SQLException e) {
                LOGGER.warn("Error reading number of rows in {}[{}]: {}", inputFile.getPath(), e.getClass().getSimpleName(), e.getMessage());
                return 1;
            }
        }
    }

    protected void setOpenStatement(PreparedStatement openStatement)
    {
        this.openStatement = openStatement;
    }

    @Override
    protected void fillBuffer() throws XMLStreamException
    {
        int rowsRead = 0;
        // remembers whether the last cursor move found a row, so no row is skipped
        boolean hasMoreRows = true;
        try
        {
            // When rowsRead reaches the chunk size, short-circuit evaluation skips
            // converter.next(), so the cursor is not advanced past an unconverted row and
            // hasMoreRows keeps the value true from the last successful move.
            while(rowsRead < FILL_CHUNK_SIZE && (hasMoreRows = converter.next())) {
                buffer.addAll(converter.rowAsRecordElement());
                addNewLineToBuffer();
                rowsRead++;
            }
            readCount += rowsRead;
            // The closing elements are queued only once next() has returned false; if a chunk ends
            // exactly on the last row, the following call reads zero rows and queues them then.
            if(openZorgTTPPVMElements && ! hasMoreRows) {
                addClosingPVMZorgTTPElementsToBuffer();
            }
        } catch (SQLException e) {
            throw new XMLStreamException("While filling buffer: " + e.getMessage(), e);
        }
    }

    private void addClosingPVMZorgTTPElementsToBuffer()
    {
        addEndELementToBuffer("PVM");
        addNewLineToBuffer();
        addEndELementToBuffer("ZorgTTP");
        addNewLineToBuffer();
        buffer.add(eventFactory.createEndDocument());
        openZorgTTPPVMElements = false;
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException
    {
        if("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name))
        {
            // The denominator is at least readCount, so the ratio never exceeds 1, e.g. 2048 read
            // of 10000 estimated gives 0.2048, while 500 read against the fallback estimate of 1
            // gives 500/500 = 1.0.
            return readCount / (float) Math.max(1, Math.max(readCount, rowCount));
        }
        LOGGER.warn("Unhandled property name: {}", name);
        return null;
    }

    @Override
    public void close() throws XMLStreamException
    {
        try
        {
            // Resources are released in reverse order of creation: result set, then its statement,
            // then the connection.
            resultSet.close();
            resultSet = null;
            if(openStatement != null) {
                openStatement.close();
                openStatement = null;
            }
            connection.close();
        } catch (SQLException e) {
            throw new XMLStreamException("Error closing input DuckDB connection", e);
        }
    }

    public void setEstimateSizeQuery(String estimateSizeQuery)
    {
        this.estimateSizeQuery = estimateSizeQuery;
    }

    public String getEstimateSizeQuery()
    {
        return estimateSizeQuery;
    }

    public void setInputQuery(String inputQuery)
    {
        this.inputQuery = inputQuery;
    }

    public String getInputQuery()
    {
        return inputQuery;
    }

    static @NonNull Connection createNewConnection(File dir, int memoryLimitMegabytes) throws SQLException
    {
        // The bare "jdbc:duckdb:" URL opens a new in-memory DuckDB database, so each reader gets
        // its own isolated instance.
        final Connection conn = DriverManager.getConnection("jdbc:duckdb:");
        if(!dir.exists() && !dir.mkdirs()) {
            throw new SQLException("Could not create directory '" + dir + "'");
        }
        try (PreparedStatement stmt = conn.prepareStatement("SET temp_directory=?"))
        {
            stmt.setString(1, dir.getPath());
            stmt.execute();
        }
        try (PreparedStatement stmt = conn.prepareStatement("SET memory_limit= ?" ))
        {
            // The limit is sent as a size string, e.g. 384 becomes "384MB".
            stmt.setString(1,  memoryLimitMegabytes + "MB");
            stmt.execute();
        }
        return conn;
    }
}
