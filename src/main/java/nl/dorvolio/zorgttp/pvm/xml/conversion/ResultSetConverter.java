/*
 * Converts the current row of a JDBC result set into StAX events for one Record element. The
 * constructor scans the column names once and builds pickers: known identifier columns become
 * sourceValue elements with a label, and a PID column also becomes a pid element inside Data. The
 * sourceRef attribute comes from a SRCREF column, or from the PID column when SRCREF is absent.
 * Callers advance the cursor with next and then call rowAsRecordElement for that row, since all
 * pickers read the shared result set at its current position.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

public class ResultSetConverter
{
    private final XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

    private final List<SingleElementPicker> dataElementPickers = new ArrayList<>();
    private final List<SingleElementPicker> inputElementPickers = new ArrayList<>();

    private final ResultSet resultSet;
    private int sourceRefColumnIndex = 0;

    /**
     * Static and shared by all instances; it is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> columnsToLabels = new HashMap<>();

    static
    {
        columnsToLabels.put("BSN", "built-in:BSN");
        columnsToLabels.put("GD", "built-in:dateOfBirth");
        columnsToLabels.put("G", "built-in:gender");
        columnsToLabels.put("PC", "built-in:postalCode");
        columnsToLabels.put("MRN", "MRN");
    }

    public ResultSetConverter(ResultSet rs) throws SQLException
    {
        this.resultSet = rs;
        final int count = rs.getMetaData().getColumnCount();
        int pidColumnIndex = 0;
        int pidSystemColumnIndex = 0;

        // Pickers are added in column order, so the sourceValue elements of a Record follow the
        // column order of the query; e.g. columns PID, PID_System, BSN, SRCREF give labels
        // parquet:pid, parquet:pidSystem and built-in:BSN, sourceRef from column 4, and a pid
        // element whose system comes from column 2.
        for(int i = 1; i <= count; i++)
        {
            final String columnName = rs.getMetaData().getColumnName(i);
            if("PID".equals(columnName))
            {
                pidColumnIndex = i;
                inputElementPickers.add(
                    createSourceValuePicker(i, "parquet:pid"));
            }
            if("PID_System".equals(columnName))
            {
                pidSystemColumnIndex = i;
                inputElementPickers.add(
                    createSourceValuePicker(i, "parquet:pidSystem"));
            }
            String label = columnsToLabels.get(columnName);
            if(label != null)
                inputElementPickers.add(
                    createSourceValuePicker(i, label));
            if("SRCREF".equals(columnName))
            {
                sourceRefColumnIndex = i;
            }
        }
        // Without a SRCREF column the PID value doubles as sourceRef; if neither column exists the
        // index stays 0 and Record gets no sourceRef attribute.
        if(sourceRefColumnIndex == 0)
        {
            sourceRefColumnIndex = pidColumnIndex;
        }
        // The Data element is always written, but without a PID column it has no children.
        if(pidColumnIndex > 0)
        {
            dataElementPickers.add(createPIDPicker(pidColumnIndex, pidSystemColumnIndex));
        }
    }

    private SingleElementPicker createSourceValuePicker(final int columnIndex, final String label)
    {
        return new SingleElementPicker()
        {
            {
                index = columnIndex;
                tag = "sourceValue";
            }

            @Override
            List<Attribute> getAttributes()
            {
                return List.of(eventFactory.createAttribute("label", label));
            }
        };
    }

    private SingleElementPicker createPIDPicker(int pidColumnIndex, int systemColumnIndex)
    {
        return new SingleElementPicker()
        {
            final int systemIndex = systemColumnIndex;
            {
                index = pidColumnIndex;
                tag = "pid";
            }

            @Override
            List<Attribute> getAttributes() throws SQLException
            {
                // The system attribute is added only when a PID_System column exists and holds a
                // non-null value in the current row; otherwise pid has no attributes.
                if(systemIndex == 0 || resultSet.getObject(systemIndex) == null) {
                    return super.getAttributes();
                }
                else {
                    return List.of(eventFactory.createAttribute("system", resultSet.getObject(systemIndex).toString()));
                }
            }
        };
    }

    public List<XMLEvent> rowAsRecordElement() throws SQLException
    {
        LinkedList<XMLEvent> events = new LinkedList<>();
        // The Record start element carries sourceRef, followed by all sourceValue elements, then
        // Data, with no whitespace events in between.
        events.add(eventFactory.createStartElement(new QName(null, "Record"), getSourceRef().iterator(), null));

        for(SingleElementPicker ep : inputElementPickers) {
            events.addAll(ep.element());
        }
        addDataElement(events);

        events.add(eventFactory.createEndElement(new QName(null, "Record"), null));
        return events;
    }

    private void addDataElement(List<XMLEvent> events) throws SQLException
    {
        events.add(eventFactory.createStartElement(new QName(null, "Data"), null, null));
        for(SingleElementPicker ep : dataElementPickers) {
            events.addAll(ep.element());
        }
        events.add(eventFactory.createEndElement(new QName(null, "Data"), null));
    }

    /**
     * Reads the current row, so it must only be called after next() has returned true.
     */
    List<Attribute> getSourceRef() throws SQLException
    {
        if(sourceRefColumnIndex > 0) {
            return List.of(eventFactory.createAttribute("sourceRef", resultSet.getObject(sourceRefColumnIndex).toString()));
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Declared as an inner class so each picker reads the enclosing converter's result set and
     * event factory.
     */
    abstract class SingleElementPicker
    {
        int index = 1;
        String tag = "tag";

        ResultSet getResultSet()
        {
            return resultSet;
        }

        List<Attribute> getAttributes() throws SQLException
        {
            return new ArrayList<>();
        }

        List<XMLEvent> element() throws SQLException
        {
            ArrayList<XMLEvent> l = new ArrayList<>();
            Object value = getResultSet().getObject(index);
            // A null cell produces no events at all, so empty columns are left out of the Record
            // instead of being written as empty elements.
            if(value != null)
            {
                l.add(eventFactory.createStartElement(
                    new QName(null, tag),
                    getAttributes().iterator(),
                    null));
                l.add(eventFactory.createCharacters(value.toString()));
                l.add(eventFactory.createEndElement(new QName(null, tag), null));
            }
            return l;
        }
    }

    public boolean next() throws SQLException
    {
        // Delegates cursor movement to the result set; it returns false once the rows are
        // exhausted.
        return resultSet.next();
    }

    public static ResultSetConverter forResultSet(ResultSet resultSet) throws SQLException
    {
        return new ResultSetConverter(resultSet);
    }
}
