/*
 * Assigns the restrictions configured for one input file to vaults, one per set of destinations
 * granted access. isUnrestricted fills the destination list, and vaultsAsHeader assigns vault keys
 * from it before writing them into the header. constructLineFormatSpecifiers reads the resulting
 * vaults and blank list. Called before vaultsAsHeader, it therefore passes the template lines
 * through unchanged. A vault key is a bit mask where bit i means access for destination i.
 * Restrictions nobody may see are blanked instead of vaulted.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.service.pvg.DestinationsProvider;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.Restriction;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.UserRestrictionConfiguration;

import org.apache.commons.lang3.StringUtils;

/** Assigns the restrictions configured for one input file to vaults, one per combination of destinations with access. */
class FileRestrictionSetup {
	final File input;
	UserRestrictionConfiguration userRestrictionConfiguration ;
	List<LineFormatSpecifier> formats = new ArrayList<LineFormatSpecifier> ();
	/**
	 * Destination abbreviations; the position in this list is the bit position in a vault key, and
	 * an entry is null when no abbreviation matched.
	 */
	final List<String> destinations = new ArrayList<String>();
	/**
	 * Both maps are keyed by the access bit mask; vaultAccess holds the destination names that get
	 * a vault's Access elements.
	 */
	Map<Long,List<Restriction>> vaultToRules = new HashMap<Long,List<Restriction>>();
	Map<Long,List<String>> vaultAccess = new HashMap<Long,List<String>>();
	List<Restriction> blank ;
	
	FileRestrictionSetup(File file, UserRestrictionConfiguration userRestrictionConfiguration) {
		this.userRestrictionConfiguration = userRestrictionConfiguration;
		this.input = file;
	}
	
	/** Inserts the vaults as elements before the closing Header tag in the given xml and returns the result.
	 * @param headerXml xml containing the Header element.
	 */
	public String vaultsAsHeader(String headerXml, Map<String, Destination> allDestinations) {
		assignVaultKeys(allDestinations);

		// If the text has no closing Header tag, lastIndexOf gives -1 and the insert throws
		// StringIndexOutOfBoundsException.
		int headerCloseIndex = headerXml.lastIndexOf("</Header>");
		StringBuilder buf = new StringBuilder (headerXml);
		// Each vault becomes a Vault element whose key is the decimal mask and whose Access
		// children name its destinations, e.g. with destinations [A,B] and mask 1 a Vault with key
		// 1 and one Access for the name of A.
		buf.insert(headerCloseIndex,
		StringUtils.joinWith("\n",
				vaultAccess.entrySet()
				.stream()
				.map(e -> "<Vault key='" + e.getKey() + "'>" + 
						StringUtils.joinWith("\n",
								e.getValue()
								.stream()
								.map(r -> "<Access destination='" + r + "'/>")
								.toList()
								.toArray()
								) +
						"</Vault>")
				.toList()
				.toArray()
				)
		);

		return buf.toString().replace("#RESTRICTION_CONFIG_VERSION#", userRestrictionConfiguration.getVersion());
	}

	private void assignVaultKeys(Map<String, Destination> allDestinations) {
		// With at most 63 destinations every mask fits in the non-sign bits of a long.
		if (destinations.size() > 63) {
			throw new IllegalStateException("Too many destinations for maximum of 63: " + destinations.size());
		}
		List<Restriction> rules = new ArrayList<Restriction>(userRestrictionConfiguration.restrictionsFor(input, destinations));
		long accessBitMask = 0L;
		int accessBitLength = 1;
		long maxValue = 2 ;
		// Masks are tried in increasing order; accessBitLength tracks the bits the mask needs, so
		// with 2 destinations masks 0 to 3 are tried and at mask 4 the length becomes 3 and the
		// loop ends. It also ends early once every rule is assigned, and with no destinations it
		// never runs.
		while(accessBitLength <= destinations.size() && !rules.isEmpty()) {
			List<String> vaultAccessGranted = new ArrayList<String> ();
			List<String> vaultAccessDenied = new ArrayList<String> ();
			splitDestinationsForAccessOrNot(accessBitMask, vaultAccessGranted, vaultAccessDenied);
			List<Restriction> assignedToVault = rulesAssignedToThisVault(accessBitMask, rules, vaultAccessGranted, vaultAccessDenied, allDestinations);
			// A rule removed here is never offered to a later mask, so each rule lands in at most
			// one vault.
			rules.removeAll(assignedToVault);
			accessBitMask += 1;
			if (accessBitMask >= maxValue) {
				++accessBitLength;
				maxValue *= 2;
			}
		}
		
		// Cleanup "no restriction leftovers"
		if (destinations.size() > 1) {
			vaultToRules.remove((1L>>destinations.size())-1);
		}
		
		// Rules no destination has access to are blanked instead of vaulted
		if (vaultToRules.containsKey(0L)) {
			// The access entry for mask 0 is dropped too, so the header never gets a Vault without
			// Access.
			blank = vaultToRules.remove(0L);
			vaultAccess.remove(0L);
		}
	}

	private List<Restriction> rulesAssignedToThisVault(long accessBitMask, List<Restriction> rules, List<String> vaultAccessGranted, List<String> vaultAccessDenied, Map<String, Destination> allDestinations) {
		List<Restriction> assignedToVault = new ArrayList<Restriction> ();
		for(Restriction rule : rules) {
			int grantMismatch = countGrantMismatches(rule, vaultAccessGranted);
			int denialMismatch = countDenialMismatches(rule,vaultAccessDenied);
			// A rule fits a mask only when it is open to every granted destination and restricted
			// for every denied one.
			if (grantMismatch == 0 && denialMismatch == 0) {
				vaultToRules.computeIfAbsent(accessBitMask, k -> new ArrayList<Restriction>()).add(rule);
				assignedToVault.add(rule);
				// The access list is built once per mask, mapping each abbreviation to its
				// destination name; an abbreviation absent from allDestinations fails with a
				// NullPointerException.
				vaultAccess.computeIfAbsent(accessBitMask, k -> vaultAccessGranted.stream().map(s -> allDestinations.get(s).getName()).toList());
			}
		}
		return assignedToVault;
	}

	private static int countDenialMismatches(Restriction rule, List<String> vaultAccessDenied) {
		int denialMismatch = 0;
		for(String des: vaultAccessDenied) {
			if (!rule.operation().restrictedFor(des)) {
				++denialMismatch;
			}
		}
		return denialMismatch;
	}

	private static int countGrantMismatches(Restriction rule,
			List<String> vaultAccessGranted) {
		int grantMismatch = 0;
		for(String des: vaultAccessGranted) {
			if (rule.operation().restrictedFor(des)) {
				++grantMismatch;
			}
		}
		return grantMismatch;
	}

	private void splitDestinationsForAccessOrNot(long accessBitMask, List<String> vaultAccessGranted, List<String> vaultAccessDenied) {
		vaultAccessGranted.clear();
		vaultAccessDenied.clear();
		long value = 1;
		for(int i=0; i<destinations.size(); ++i) {
			// Bit i selects destinations.get(i); e.g. mask 5 (binary 101) over [A,B,C] grants A
			// and C and denies B.
			if ((accessBitMask & value) == value) {
				vaultAccessGranted.add(destinations.get(i));
			} else {
				vaultAccessDenied.add(destinations.get(i));
			}
			value *= 2;
		}
	}
	
	public void constructLineFormatSpecifiers(List<LineFormatSpecifier> templateFormat) {
		for (LineFormatSpecifier line : templateFormat) {
			LineFormatSpecifier blankedFormat = line;
			// Blanking runs first, so the vault splits are applied to the already blanked line.
			if (blank != null) {
				blankedFormat = buildBlankingFields(line, blankedFormat);
			}
			for (Map.Entry<Long,List<Restriction>> e : vaultToRules.entrySet()) {
				List<Restriction> rules =  e.getValue().stream().filter(r -> r.key().equals(line.getKey())).toList();
				for (Restriction r: rules) {
					// Each matching rule splits the result of the previous one, and the tag
					// carries the mask so the field can be tied to the Vault key in the header.
					blankedFormat = new  FieldRestrictionBuilder(blankedFormat,  "vault:rve-data:" + e.getKey(), r.start(), r.length() ).getResult();
				}
			}
			formats.add(blankedFormat);
		}
	}

	private LineFormatSpecifier buildBlankingFields(LineFormatSpecifier line,
			LineFormatSpecifier blankedFormat) {
		for (Restriction r : blank.stream().filter(r -> r.key().equals(line.getKey())).toList()) {
			blankedFormat = new  BlankingFieldBuilder (blankedFormat,  "rve-data", r.start(), r.length() ).getResult();
		}
		return blankedFormat;
	}
	
	private String keyForDestination(Destination destination, Map<String,Destination> abbreviations) {
		// Reverse lookup of an abbreviation by destination name; the first match in map iteration
		// order wins, and null is returned when none matches.
		return abbreviations
				.entrySet()
				.stream()
				.filter(e -> e.getValue().getName().equals(destination.getName()))
				.map(e-> e.getKey())
				.findFirst()
				.orElse(null);
	}
	
	public boolean isUnrestricted(DestinationsProvider destinationsProvider, Map<String,Destination> abbreviations) {
		Collection<Destination> found = destinationsProvider.findDestinations();
		// Appends to the destination list, so every call adds the found destinations again.
		found.forEach( d -> destinations.add(keyForDestination(d, abbreviations)));
		return userRestrictionConfiguration.isUnrestricted(input, destinations);
	}
	
}
