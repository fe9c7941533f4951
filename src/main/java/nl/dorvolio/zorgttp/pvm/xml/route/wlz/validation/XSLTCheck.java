/*
 * Runs an XSLT stylesheet from a root directory over an input file and turns its output into
 * diagnostics. apply transforms the file into a DOM tree and hands it to report. report converts
 * the tree to JDOM, selects every Fout element in the result root's namespace, builds a Diagnostic
 * from each one's children, passes each to the Reporter and returns the count. When no factory is
 * injected, the transformer factory is taken lazily from XMLFactoryCache. For that default
 * factory, the JDK's XPath size limits are lifted so large stylesheets can compile.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.DOMBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

class XSLTCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(XSLTCheck.class);

	private static final String DIAG_CODE_TAG = "Code";
	private static final String DIAG_RETURNCODE_TAG = "Retourcode";
	private static final String DIAG_LOCATION_TAG = "Locatie";
	private static final String DIAG_DETAIL_TAG = "Details";

	private String root;
	/**
	 * Default stylesheet, resolved relative to root.
	 */
	private String xsltFile = "AW317.xsl";
	private TransformerFactory transformerFactory;

	public XSLTCheck() {
	}

	public void setRoot(String root) {
		this.root = root;
	}

	/**
	 * Throws when the stylesheet is missing or unreadable, or when compiling or transforming
	 * fails. Handling those failures is left to the caller.
	 */
	int apply(File iWlzFile, Reporter reportTo) throws Exception {
		TransformerFactory factory = getTransformerFactory();
		Source source = getXSLTasSource(xsltFile);
		Transformer transformer = factory.newTransformer(source);
		DOMResult outputTarget = new DOMResult();
		StreamSource streamSource = new StreamSource(iWlzFile);
		// No stylesheet parameters are passed to the transform.
		transformer.clearParameters();
		LOGGER.debug("Start XSLT" + xsltFile);
		transformer.transform(streamSource, outputTarget);
		LOGGER.debug("XSLT complete");

		// A DOMResult created without a node receives a new Document from the transformer, which
		// is why this cast holds.
		return report(iWlzFile, reportTo, (Document) outputTarget.getNode());
	}

	/**
	 * Factories that do not know the attribute throw IllegalArgumentException; that is logged and
	 * otherwise ignored.
	 */
	protected void releaseLimitedAttribute(String name, Object unlimitedValue) {
		try {
			this.transformerFactory.setAttribute(name, unlimitedValue);
			LOGGER.debug("Unlimited {}", name);
		} catch (IllegalArgumentException iae) {
			LOGGER.debug("{} unsupported", name);
		}
	}

	int report(File iWlzFile, Reporter reportTo, Document w3cDocument) {
		LOGGER.debug("Start reporting...");
		org.jdom2.Document document = new DOMBuilder().build(w3cDocument);
		Element rootNode = document.getRootElement();
		Namespace rNS = rootNode.getNamespace();

		int count = 0;
		XPathFactory xpfac = XPathFactory.instance();
		// result unused; only the shared factory cache is touched
		XMLFactoryCache.getTransformerFactory();

		// The prefix is bound to the result root's namespace, so Fout elements are matched in
		// whatever namespace the stylesheet emits; without a namespace no prefix is used.
		XPathExpression<Element> xPathF = rNS.getURI().isEmpty()
				? xpfac.compile("//Fout", Filters.element())
				: xpfac.compile("//r:Fout", Filters.element(), null,
						new Namespace[] { Namespace.getNamespace("r", rNS.getURI()) });

		LOGGER.debug("At XPath evaluation loop start");

		for (Element element : xPathF.evaluate(document)) {
			Diagnostic d = createDiagnostic(element);
			// Keyed by the file name only, without its directory.
			reportTo.found(iWlzFile.getName(), d);
			count++;
		}

		return count;
	}

	/**
	 * Child elements are looked up in the Fout element's own namespace. A missing Code child
	 * leaves the code null. Each Locatie child adds its whitespace-normalized text.
	 */
	private Diagnostic createDiagnostic(Element foutNode) {
		Namespace rNS = foutNode.getNamespace();

		Diagnostic diag = new Diagnostic();

		diag.setCode(foutNode.getChildText(DIAG_CODE_TAG, rNS));
		if (foutNode.getChild(DIAG_RETURNCODE_TAG, rNS) != null) {
			diag.setReturnCode(foutNode.getChildText(DIAG_RETURNCODE_TAG, rNS));
		}

		for (Element loc : foutNode.getChildren(DIAG_LOCATION_TAG, rNS)) {
			diag.getLocations().add(loc.getTextNormalize());
		}

		if (foutNode.getChild(DIAG_DETAIL_TAG, rNS) != null) {
			diag.setDetails(foutNode.getChildText(DIAG_DETAIL_TAG, rNS));
		}

		return diag;
	}

	protected Source getXSLTasSource(String path) throws Exception {
		// A null root makes this the bare path, resolved against the working directory.
		File xslt = new File(root, path);
		if (!xslt.exists() || !xslt.canRead()) {
			throw new FileNotFoundException(path);
		}
		return new StreamSource(xslt);
	}

	protected TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			LOGGER.debug("Creating default Transformer.");
			transformerFactory = XMLFactoryCache.getTransformerFactory();
			// "0" removes these JDK limits; this only happens for the default factory, while an
			// injected factory keeps its own settings.
			releaseLimitedAttribute("jdk.xml.xpathExprGrpLimit", "0");
			releaseLimitedAttribute("jdk.xml.xpathExprOpLimit", "0");
			releaseLimitedAttribute("jdk.xml.xpathTotalOpLimit", "0");
		}

		return transformerFactory;
	}

	public void setXsltFile(String xsltFile) {
		this.xsltFile = xsltFile;
	}

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
}
