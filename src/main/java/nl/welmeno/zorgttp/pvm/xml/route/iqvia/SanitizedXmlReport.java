/*
 * Loads an XML report and, inside the constructor, removes every OffendingData element found under
 * ProcessingResult, Validation and Details, so the document is already stripped when the object is
 * handed out.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to filter out all OffendingData occurrences to avoid the risk of disclosing data.
 */

public class SanitizedXmlReport extends XmlReportFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(SanitizedXmlReport.class);

    public SanitizedXmlReport(final File f) {
        super(f);
        sanitize();
    }

    public SanitizedXmlReport(final String xml) {
        super(xml);
        sanitize();
    }

    private void sanitize() {
        final Element root = document.getDocumentElement();
        final Element pr = childByName(root, "ProcessingResult");
        LOGGER.debug("node: " + pr.toString());

        final Element v  = childByName(pr, "Validation");

        LOGGER.debug("node: " + v);

        // Without a Details element nothing is removed.
        final Element details = childByName(v, "Details");
        if (details != null) {
            final NodeList ods = details.getElementsByTagName("OffendingData");
            // the node list is live, so walk it backwards while removing
            for (int i = ods.getLength() - 1; i >= 0; i--) {
                Node item = ods.item(i);
                LOGGER.debug("node: " + item);
                try {
                    // A failed removal is logged and the loop carries on with the remaining nodes.
                    item.getParentNode().removeChild(item);
                }
                catch (DOMException de) {
                    LOGGER.error("Removing node: " + item + " failed: " + de.getMessage());
                    LOGGER.debug("Exception", de);
                }
            }
        }
    }
}
