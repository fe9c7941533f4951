package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a ParquetXMLEventReader for a file, overriding its default queries only when a non-blank
 * query is configured.
 */
public class ParquetFileInputFactory implements ZorgTTPXMLInputFactory
{
    private WorkingDirService workingDirService;
    private String inputQuery;
    private String estimateSizeQuery;

    @Override
    public XMLEventReader createXMLEventReader(final File input, final ProgressTracker tracker) throws Exception
    {
        ParquetXMLEventReader parquetXMLEventReader = new ParquetXMLEventReader(input, workingDirService.getWorkingDir());
        // Blank or null leaves the reader's built-in default query in place.
        if(StringUtils.isNoneBlank(inputQuery)) {
            parquetXMLEventReader.setInputQuery(inputQuery);
        }
        if(StringUtils.isNoneBlank(estimateSizeQuery)) {
            parquetXMLEventReader.setEstimateSizeQuery(estimateSizeQuery);
        }
        // Must run after the query setters, because initialize executes both queries.
        parquetXMLEventReader.initialize();
        return parquetXMLEventReader;
    }

    /**
     * Must be set before createXMLEventReader; its working directory becomes DuckDB's temp
     * directory.
     */
    public void setWorkingDirService(WorkingDirService workingDirService)
    {
        this.workingDirService = workingDirService;
    }

    /**
     * Define the query to read the contents of the database. The query will be supplied with a single
     * parameter, that will be set to the value of the input file path.
     * The default value is:
     * "SELECT * FROM read_parquet(?)"
     * @param inputQuery the query.
     */
    public void setInputQuery(String inputQuery)
    {
        this.inputQuery = inputQuery;
    }

    /**
     * Define the query to read the number of rows in a parquet file.
     * @see nl.dorvolio.zorgttp.pvm.xml.conversion.ParquetXMLEventReader#ESTIMATE_SIZE_QUERY
     * @param estimateSizeQuery the query
     */
    public void setEstimateSizeQuery(String estimateSizeQuery)
    {
        this.estimateSizeQuery = estimateSizeQuery;
    }
}
