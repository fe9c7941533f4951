/*
 * Decides whether a pseudonymization record is opted out by looking it up in a CSV register whose
 * columns are patient id, BSN and AGB code. On the first query the register picks a strategy once
 * from the file. A missing file gives an always-false query, optionally after writing a
 * header-only placeholder. A file up to the size threshold is parsed whole into memory and
 * scanned. A larger file is streamed in parsed chunks by a background daemon thread for each
 * query. Queries are cached per search key, so the setters must run before the first createQuery.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.nivel;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator.OptOutRegister;
import nl.zorgttp.core.util.DaemonThreadFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NivelCSVOptOutRegister extends OptOutRegister {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NivelCSVOptOutRegister.class);
	
	/**
	 * File length in bytes: a file longer than this is streamed as HEAVY, while a file of exactly
	 * 100000 bytes is still loaded as SMALL.
	 */
	public static final long HEAVY_FILE_LENGTH_THRESHOLD = 100000;
	/**
	 * A chunk is handed off when it already holds more than this many rows, checked before adding,
	 * so each full chunk carries 5001 raw rows.
	 */
	public static final int HEAVY_CHUNK_SIZE = 5000;
	public static final int MAX_CACHE_ENTRIES = 500;
	
	/**
	 * Cached pool, so each chunked query can get its own loader thread; the threads are daemons so
	 * they do not keep the JVM alive, and they all share the name "CsvLoader-".
	 */
	private static final ExecutorService EXEC = Executors.newCachedThreadPool(new DaemonThreadFactory() {
		public java.lang.Thread newThread(Runnable r) {
			Thread t = super.newThread(r);
			t.setName("CsvLoader-");
			return t;
		}
		
	});
	
	/**
	 * EMPTY has no override and falls back to the default createQuery, which returns the
	 * always-false query.
	 */
	private enum Strategy {
		EMPTY,
		SMALL() {
			public OptOutQuery createQuery(NivelCSVOptOutRegister register, PseudonimizationRecordContext pc) {
				return register.createContentSearch(pc);
			}
		},
		HEAVY() {
			public OptOutQuery createQuery(NivelCSVOptOutRegister register, PseudonimizationRecordContext pc) {
				return register.createChunkedSearch(pc);
			}
		};
		
		public OptOutQuery createQuery(NivelCSVOptOutRegister register, PseudonimizationRecordContext pc) {
			return OptOutRegister.ALWAYS_FALSE;
		}
	}
	
	/* configurable: */
	
	private String path = null;
	private String charset = Charset.defaultCharset().name();
	private String separator = ";";
	private String agbCodeLabel = "AGB";
	private String patientIdLabel = "patientNummer";
	private String firstHeaderCellMatchExpression = "pati.ntnummer|pati.nt-?id|pati.nt|pati.ntnr";
	
	/* internals: */
	
	private Strategy strategy = null;
	private List<OptOutLine> content;
	/**
	 * Insertion-ordered map: after a put that takes the size past MAX_CACHE_ENTRIES, the earliest
	 * inserted entry is dropped, and a get does not reorder entries.
	 */
	private final Map<SearchKey, OptOutQuery> cache = new LinkedHashMap<SearchKey, OptOutQuery>() {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(java.util.Map.Entry<SearchKey, OptOutQuery> eldest) {
			return size() > MAX_CACHE_ENTRIES;
		};
	};
	
	private boolean enablePlaceholderCreation;
	
	/**
	 * One register row: bsn stays 0 when the second cell is missing or not all digits, and
	 * patientId and agb are trimmed and lowercased, or null when blank.
	 */
	private static class OptOutLine {
		private int bsn;
		private String agb;
		private String patientId;
	}
	
	@Override
	public OptOutQuery createQuery(PseudonimizationRecordContext pc) {
		// The strategy is chosen only once, on the first call; later changes to the file or to the
		// settings do not change it.
		if (strategy == null) {
			chooseStrategy();
		}
		return strategy.createQuery(this, pc);
	}

	private void chooseStrategy() {
		File csv = new File(path);
		if (csv.exists()) {
			if (csv.length() > HEAVY_FILE_LENGTH_THRESHOLD) {
				strategy = Strategy.HEAVY;
			}
			else {
				strategy = Strategy.SMALL;
				// loadContent may downgrade the strategy to EMPTY when nothing could be parsed.
				loadContent(csv);
			}
		}
		else {
			LOGGER.info("No register data in '" + path + "', reverting to EMPTY strategy.");
			// A failed placeholder write is logged and swallowed; either way the strategy becomes
			// EMPTY, so a placeholder created here is never read by this instance.
			if (enablePlaceholderCreation) {
				try {
					createPlaceholder(path);
				}
				catch (Exception e) {
					LOGGER.info("Keep on rocking!", e);
				}
			}
			else {
				LOGGER.info("You don't want it");
			}
			strategy = Strategy.EMPTY;
		}
	}

	/**
	 * Writes only when the file did not yet exist; its three-cell header starts with
	 * "PATIENTNUMMER", which matches the default header expression once lowercased, so parseCSV
	 * would skip it.
	 */
	private void createPlaceholder(String file) throws Exception {
		if (file != null) {
			File csv = new File(file);
			if (csv.createNewFile()) {
				try (
					PrintWriter w = new PrintWriter(csv);
				) {
					w.print("PATIENTNUMMER");
					w.print(separator);
					w.print(" BSN");
					w.print(separator);
					w.println(" AGB Praktijk");
				}
				LOGGER.trace("Wrote placeholder register file at '" + file + "'");
			}
		}
	}

	private void loadContent(File csv) {
		content = new LinkedList<OptOutLine>();
		// Cached SearchContents hold a reference to the previous content list, so they are dropped
		// whenever content is reloaded.
		cache.clear();
		try (
			CSVReader reader = createCSVReader(csv);	
		) {
			parseCSV(reader.readAll(), content);
		}
		catch (IOException | CsvException e) {
			// readAll fails before any parsing, so content stays empty and the check below selects
			// EMPTY.
			LOGGER.info("Ignoring, could not load content from file: " + csv, e);
		}
		if (content == null || content.isEmpty()) {
			strategy = Strategy.EMPTY;
		}
	}

	/**
	 * Only the first non-empty row can be taken as a header: it needs exactly three cells and a
	 * first cell matching the expression, e.g. "Patiëntnummer;BSN;AGB" lowercases to
	 * "patiëntnummer", which matches "pati.ntnummer". Every later row is parsed as data.
	 */
	private void parseCSV(List<String[]> csvLines, List<OptOutLine> result) {
		boolean skipHeaderCheck = false;
		for (String[] l : csvLines) {
			if (l != null && l.length > 0) {
				if (!skipHeaderCheck && l.length == 3 && l[0].trim().toLowerCase().matches(firstHeaderCellMatchExpression)) {
					skipHeaderCheck = true; /* do nothing */
				}
				else {
					skipHeaderCheck = true; /* skip this check from now on */
					OptOutLine line = new OptOutLine();
					if (l.length > 1 && l[1].trim().matches("\\d+")) {
						line.bsn = Integer.parseInt(l[1].trim());
					}
					if (l[0] != null) {
						line.patientId = l[0].trim().toLowerCase();
						if (line.patientId.isEmpty()) {
							line.patientId = null;
						}
					}
					if (l.length > 2 && l[2] != null) {
						line.agb = l[2].trim().toLowerCase();
						if (line.agb.isEmpty()) {
							line.agb = null;
						}
					}
					result.add(line);
				}
			}
		}
	}
	
	private CSVReader createCSVReader(File csv) throws IOException {
		try {
			return new CSVReaderBuilder(new InputStreamReader(new FileInputStream(csv), charset))
						.withCSVParser(new CSVParserBuilder().withSeparator(separator.charAt(0)).build())
						.build();
		}
		catch (UnsupportedEncodingException cause) {
			throw new IOException(cause.getMessage(), cause);
		}
	}

	/**
	 * Builds the key {bsn, patientId, agb} from whichever values the record provides, all trimmed
	 * and lowercased, with null for the missing ones. When none is provided the key array itself
	 * is null, so all such records share one cache entry and one query that never opts out.
	 */
	private SearchKey convertToSearchKey(PseudonimizationRecordContext pc) {
		String[] key = null;
		String bsn = null;
		String agb = null;
		String id = null;
		boolean haveAny = false;
		if (pc.isValueProvided("built-in:BSN")) {
			bsn = pc.getBSN().trim().toLowerCase();
			haveAny = true;
		}
		if (pc.isValueProvided(patientIdLabel)) {
			id = pc.getValue(patientIdLabel).trim().toLowerCase();
			haveAny = true;
		}
		if (pc.isValueProvided(agbCodeLabel)) {
			agb = pc.getValue(agbCodeLabel).trim().toLowerCase();
			haveAny = true;
		}
		if (haveAny) {
			key = new String[] { bsn, id, agb };	
		}
		return new SearchKey(key);
	}

	private OptOutQuery createContentSearch(PseudonimizationRecordContext pc) {
		SearchKey searchKey = convertToSearchKey(pc);
		OptOutQuery result = cache.get(searchKey);
		if (result == null) {
			// Converts the record a second time; the resulting array has the same values as
			// searchKey.
			result = new SearchContents(convertToSearchKey(pc).getKeyValue(), content);
			cache.put(searchKey, result);
		}
		return result;
	}

	private OptOutQuery createChunkedSearch(PseudonimizationRecordContext pc) {
		SearchKey searchKey = convertToSearchKey(pc);
		OptOutQuery result = cache.get(searchKey);
		if (result == null) {
			// Each new cached key gets its own chunked query, which reads the file from the start
			// with its own reader when it is first asked.
			result = new SearchContentChunks(new File(path), searchKey.getKeyValue());
			cache.put(searchKey, result);
		}
		return result;
	}

	private void ignoreException(Exception e) {
		LOGGER.debug("Ignoring", e);
	}

	/**
	 * Copies the array in and out so that the cached key cannot change after hashing, and
	 * precomputes the hash from the copy. Two null keys are equal.
	 */
	private static class SearchKey {
		
		String[] key;
		int hash;
		
		SearchKey(String[] init) {
			key = init == null ? null : Arrays.copyOf(init, init.length);
			hash = Arrays.hashCode(key);
		}
		
		@Override
		public int hashCode() {
			return hash;
		}
		
		String[] getKeyValue() {
			return key == null ? null : Arrays.copyOf(key, key.length);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof SearchKey) {
				return Arrays.equals(key, ((SearchKey) obj).key);
			}
			else if (obj instanceof String[]) {
				return Arrays.equals(key, (String[]) obj);
			}
			else {
				return false;
			}
		}
	}
	
	private class SearchContentChunks extends OptOutQuery {
		
		private final File csv;
		/**
		 * Capacity 1 makes the loader block in putLast until the consumer takes the previous
		 * chunk, so at most one parsed chunk waits while the next is built.
		 */
		private BlockingDeque<List<OptOutLine>> dq = new LinkedBlockingDeque<List<OptOutLine>>(1);
		private volatile boolean continueLoading = true;
		private Future<?> loader;
		private boolean optOut = true;
		private final String[] key;
		
		public SearchContentChunks(File csv, String[] key) {
			this.key = key;
			this.csv = csv;
			// Without any search values there is nothing to match: the verdict is fixed to false
			// and no loader is ever started.
			if (key == null) {
				optOut = false;
				dq = null;
				continueLoading = false;
			}
		}

		private void startLoader() {
			// The deque is captured here because optOut nulls the field once it is done.
			BlockingDeque<List<OptOutLine>> sink = dq;
			loader = EXEC.submit(() -> {
				try {
					loadChunks();
				}
				catch (IOException | CsvValidationException | RuntimeException e) {
					ignoreException(e);
					// After a load failure an empty list is still queued as the end marker, so a
					// consumer blocked in takeFirst gets a "not opted out" result instead of
					// waiting forever.
					queueEndMarker(sink);
				}
				catch (InterruptedException e) {
					ignoreException(e);
					Thread.currentThread().interrupt();
				}	
			});
		}

		private void queueEndMarker(BlockingDeque<List<OptOutLine>> sink) {
			try {
				if (continueLoading) {
					sink.putLast(new ArrayList<NivelCSVOptOutRegister.OptOutLine>());
				}
			}
			catch (InterruptedException e) {
				ignoreException(e);
				Thread.currentThread().interrupt();
			}
		}

		private void loadChunks() throws IOException, InterruptedException, CsvValidationException {
			try (
				CSVReader reader = createCSVReader(csv);
			) {
				BlockingDeque<List<OptOutLine>> sink = dq;
				List<String[]> loading = new ArrayList<String[]>();
				String[] line;
				// continueLoading is volatile so that the loader sees the consumer's stop request
				// between rows.
				while (continueLoading && (line = reader.readNext()) != null) {
					if (loading.size() > HEAVY_CHUNK_SIZE) {
						sink.putLast(parse(loading));
						loading.clear();
					}
					loading.add(line);
				}
				if (continueLoading) {
					sink.putLast(parse(loading));	
					// The trailing empty list is the end marker the consumer checks for.
					sink.putLast(new ArrayList<NivelCSVOptOutRegister.OptOutLine>());
				}
			}
		}

		private List<OptOutLine> parse(List<String[]> temp) {
			List<OptOutLine> r = new LinkedList<OptOutLine>();
			parseCSV(temp, r);
			return r;
		}
		
		@Override
		public boolean optOut() {
			// The first call starts the loader and consumes chunks until a match or the end
			// marker. It then stops the loader and nulls dq, so later calls return the stored
			// verdict. If interrupted while waiting, dq stays set and the initial true is
			// returned.
			if (dq != null) {
				if (loader == null) {
					startLoader();
				}
				try {
					List<OptOutLine> c;
					// takeFirst blocks and never returns null, so the loop only ends through the
					// breaks or an interruption.
					while ((c = dq.takeFirst()) != null) {
						if (c.isEmpty()) {
							optOut = false;
							break;
						}
						boolean verdict = new SearchContents(key, c).optOut();
						if (verdict) {
							optOut = true;
							break;
						}
					}
					continueLoading = false;
					// The flag stops the read loop, and the cancel with interruption releases a
					// loader blocked in putLast on the full deque.
					loader.cancel(true);
					dq = null;
				}
				catch (InterruptedException e) {
					ignoreException(e);
					Thread.currentThread().interrupt();
				}
			}
			return optOut;
		}
	}
	
	/**
	 * The verdict is computed once in the constructor; optOut only returns it.
	 */
	private static class SearchContents extends OptOutQuery {
		
		private boolean out = false;
		
		protected List<OptOutLine> content;

		public SearchContents(String[] key, List<OptOutLine> content) {
			this.content = content;
			if (key != null) {
				OptOutLine r;
				// A BSN match is tried first and the patient id only when the BSN found nothing;
				// the record's AGB in key[2] filters both lookups.
				if (key[0] != null) {
					r = findBSN(key[0], key[2]);
					out = r != null;
				}
				if (!out && key[1] != null) {
					r = findPatientID(key[1], key[2]);
					out = r != null;
				}
			}
		}
		
		/**
		 * A row without an AGB matches any record, while a row with an AGB needs an equal
		 * lowercase code, so a record without an AGB never matches such a row.
		 */
		private boolean matchAGB(OptOutLine r, String myAGB) {
			if (r != null) {
				return r.agb == null || StringUtils.equals(myAGB, r.agb);
			}
			else {
				return false;
			}
		}
		
		private OptOutLine findBSN(String bsn, String optionalAGB) {
			try {
				// A BSN that is not a number ends up in the catch, is logged at debug, and counts
				// as not found.
				int n = Integer.parseInt(bsn.trim());
				for (OptOutLine l : content) {
					if (n == l.bsn && matchAGB(l, optionalAGB)) {
						return l;
					}
				}
			}
			catch (Exception e) {
				LOGGER.debug("Could not determine BSN from String '{}' due to {}: {}", bsn, e.getClass().getName(), e.getMessage());
			} 
			return null; 
		}
		
		private OptOutLine findPatientID(String id, String optionalAGB) {
			for (OptOutLine l : content) {
				// equalsIgnoreCase returns false for a row whose patientId is null, so rows
				// without an id never match by id.
				if (id.equalsIgnoreCase(l.patientId) && matchAGB(l, optionalAGB)) {
					return l;
				}
			}
			return null;		
		}
		
		@Override
		public boolean optOut() {
			return out;
		}
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Only the first character of the separator is used when the reader is built.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	public void setAgbCodeLabel(String agbCodeLabel) {
		this.agbCodeLabel = agbCodeLabel;
	}
	
	public void setPatientIdLabel(String patientIdLabel) {
		this.patientIdLabel = patientIdLabel;
	}

	public void setFirstHeaderCellMatchExpression(String firstHeaderCellMatchExpression) {
		this.firstHeaderCellMatchExpression = firstHeaderCellMatchExpression;
	}
	
	public void setEnablePlaceholderCreation(boolean enablePlaceholderCreation) {
		this.enablePlaceholderCreation = enablePlaceholderCreation;
	}
}
