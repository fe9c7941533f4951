package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.List;

import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.MultiJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.RegExReplaceFirstJustifier;

/**
 * Special attribute encryptor that uses a search image selector for enrypting a single attribute
 * for a single element in an XML stream.
 * Normalize(justify) the plain text before computing the pseudonym using {@link #normalizer}.
 */
public class SingleAttributeSearchImageReplacer extends SingleAttributeEncryptor {

    /**
     * When null, the plain value is used unchanged.
     */
    private Justifier normalizer;

    private Justifier searchImageSelector;

    public SingleAttributeSearchImageReplacer()  {
        RegExReplaceFirstJustifier prefix = new RegExReplaceFirstJustifier();
        // Removes a leading part like "1::abc::xyz::", using a non-greedy third segment.
        prefix.setMatch("^\\d::[^:]+::.*?::");
        RegExReplaceFirstJustifier suffix = new RegExReplaceFirstJustifier();
        // Removes everything from the first remaining "::" onward.
        suffix.setMatch("::.*");
        MultiJustifier mj = new MultiJustifier();
        List<Justifier> justifiers = new ArrayList<>(2);
        // MultiJustifier applies them in list order: the prefix goes first, so the suffix
        // match starts after the search image.
        justifiers.add(prefix);
        justifiers.add(suffix);
        mj.setJusties(justifiers);
        searchImageSelector = mj;
    }

    @Override
    protected void loadInCache(String plain) {
        // The value is normalised the same way here as in encryptUsingCache, so cache lookups
        // match.
        super.loadInCache(normalize(plain));
    }

    private String normalize(String plain) {
        return normalizer == null ? plain : normalizer.justify(plain);
    }

    @Override
    protected String encryptUsingCache(String plain) {
        String result;
        String tresValue = super.encryptUsingCache(normalize(plain));
        // Setting the selector to null returns the full encrypted value.
        if (searchImageSelector != null) {
            result = searchImageSelector.justify(tresValue);
        } else {
            result = tresValue;
        }
        return result;
    }

    public void setSearchImageSelector(Justifier searchImageSelector) {
        this.searchImageSelector = searchImageSelector;
    }

    public void setNormalizer(Justifier normalizer) {
        this.normalizer = normalizer;
    }
}
