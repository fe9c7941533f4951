/*
 * Builds ZORGTTP pseudonyms from a basis string the caller supplies, without reading a record.
 * build appends a ten-space sector salt to the basis, takes the MD5 hash and keeps its first 28
 * characters. wrap then combines these with the label, the prefix, generation 1 and the type. A
 * blank basis gives the empty pseudonym of 28 spaces. The static of method is the usual way to get
 * an instance with prefix and type set.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericGenerator extends BaseGenericGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenericGenerator.class);

	public GenericGenerator() {
		super();
		setSectorSalt("          ");
		try {
			// If the MD5 algorithm is not available, the exception is only logged at debug level
			// and construction goes on.
			formulas.setMd5(MD5Impl.getInstance());
		} catch (NoSuchAlgorithmException e) {
			LOGGER.debug(String.valueOf(e));
		}
	}

	private String prefix;
	private String type;
	private int generation = 1;
	/**
	 * Instance initializers run before the rest of the constructor body, so this object already
	 * exists when the constructor installs MD5 on it.
	 */
	private Formulas formulas = new Formulas();

	public static GenericGenerator of(String prefix, String type) {
		GenericGenerator builder = new GenericGenerator();
		builder.setPrefix(prefix);
		builder.setType(type);
		return builder;
	}

	/**
	 * Build a pseudonym.
	 *
	 * @param cBasis the basis
	 * @return a saturated pseudonym
	 */
	public String build(String cBasis) {
		// cBasis must not be null. A basis of only whitespace counts as empty and is not hashed.
		if (cBasis.trim().isEmpty()) {
			return empty();
		}
		return wrap(formulas.left(formulas.md5(cBasis+sectorSalt), 28));
	}

	/**
	 * Empty pseudonyms.
	 *
	 * @return an empty pseudonym
	 */
	public String empty() {
		return wrap("                            ");
	}

	protected String wrap(String value) {
		// The generation is passed as text, so the default of 1 becomes "1".
		return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(generation), type, value);
    }

	public void setPrefix(String prefix) { this.prefix = prefix; }
	public void setType(String type) { this.type = type; }

	protected PseudonymType generatedType() { return PseudonymType.ZORGTTP; }
}
