package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * Basic implementation of {@link AttributeReplacer}, to support uniform behaviour between implementations.
 * <p>
 * In particular, implementations of this class are obliged to pass through attributes not on the drop list.
 *
 * Default element selector set to {@code "*"}: matches all elements, can and likely should be overridden.
 */
public abstract class AbstractAttributeReplacer implements AttributeReplacer {
    /**
     * "*" matches every element, so a subclass that keeps this default touches all start elements.
     */
    private String elementSelector = "*";
    protected List<QName> drop = new ArrayList<>();
    private XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

    /**
     * This default implementation requires no preparation and returns {@code false} for all input.
     * @param attrs the input
     * @return whether another pass is required
     */
    @Override
    public boolean prepare(Collection<Attribute> attrs) {
        return false;
    }

    /**
     * Must be implemented by subclasses to either calculate replacement attributes, or simply pass through
     * (so that {@link #dropAttributes(Collection) dropping} can handle the removal of selected Attributes).
     * @param input Collection of attributes to process
     * @return the input, or a modified copy thereof
     */
    @Override
    public abstract Collection<Attribute> computeNewAttributes(Collection<Attribute> input);

    /**
     * Leniently drop the attributes configured for dropping. When the list is empty, simply pass through.
     * <br>
     * <strong>Order of operations</strong>: this step takes place <em>after</em> {@link #computeNewAttributes(Collection) replacements and additions},
     * which means that even when {@code attribute X} is created through an implementation of {@link #computeNewAttributes(Collection)},
     * it will be blocked when {@code attribute X} is configured to be dropped.
     *
     * @param input Collection of attributes
     * @return same collection, possibly smaller
     */
    @Override
    public Collection<Attribute> dropAttributes(Collection<Attribute> input) {
        // Capacity is only a size hint; Math.max keeps it from going negative when more names are
        // dropped than attributes are present.
        List<Attribute> out = new ArrayList<>(Math.max(0, input.size() - drop.size()));
        for (Attribute a : input) {
            // Matching is on the full QName, so a drop entry without a namespace does not remove a
            // same-named attribute that has one.
            if (!drop.contains(a.getName())) {
                out.add(a);
            }
        }
        // Always a new list, even when nothing is dropped, so callers may change the result
        // without affecting the input.
        return out;
    }

    /**
     * Create a new attribute, using the {@link #setEventFactory configured} event factory.
     * @param name the local name
     * @param value the value
     * @return newly created attribute
     */
    protected Attribute createAttribute(QName name, String value) {
        // XMLEventFactory instances need not be thread-safe, and the default one comes from a
        // shared cache, so creation is serialised on the factory itself.
        synchronized (eventFactory) {
            return eventFactory.createAttribute(name, value);
        }
    }

    /**
     *
     * @param eventFactory factory instance to configure
     */
    public void setEventFactory(XMLEventFactory eventFactory) {
        // Replacing the factory also changes the lock used by createAttribute, so set it before
        // any attributes are created.
        this.eventFactory = eventFactory;
    }

    /**
     * Select the type of {@link StartElement}s that this replacer is applicable for.
     * The tag {@code <C>} will be selected in the construct {@code <A><B><C/></B></A>}
     * when configured with the following selectors:
     * <ul>
     *  <li>{@code "C"}</li>
     *  <li>{@code "//C"}</li>
     *  <li>{@code "B/C"}</li>
     * </ul>
     * <p>
     * This property behaves like an XPath selector, but <strong>is not one</strong>
     * In particular, the following properties exist:
     * <ul>
     *     <li>Selects only {@link StartElement}s elements</li>
     *     <li>Does not need to be one tag, can be a hierarchy like {@code "B/C"}</li>
     *     <li>Does not need to match the entire hierarchy of tags</li>
     *     <li>Behaviour for more than one attribute carrier type is undefined</li>
     *     <li>Support may not include the following:
     *     <ul>
     *         <li>Wildcard expressions</li>
     *         <li>XPath itself</li>
     *         <li>Attribute selectors</li>
     *     </ul></li>
     * </ul>
     * <p>
     * Example above is best thought of as selecting {@code <C>} in any hierarchy
     * that includes {@code <C>} and {@code <B>}, as in both {@code <A><C/></A>} and
     * {@code <D><B><q><C/></q></B></D>}.
     *
     * <p><strong>Important</strong><br>
     * We recommend to include the tag that carries the attributes to modify in the selector,
     * as position does currently not work in the {@code <A><X/><B/><Y/></A>} where one may be
     * interested in {@code <B/>} but not {@code <X/>} and {@code <Y/>}.
     * As it stands, in such a construction, all three elements can be selected by configuring
     * the selector to either {@code A/B} or {@code B}.
     *
     * @param elementSelector The value of the element selector.
     */
    public void setElementSelector(String elementSelector) {
        this.elementSelector = elementSelector;
    }

    /**
     * Get a description of the type of {@link StartElement} that this replacer is applicable for.
     * For full semantics see {@link #setElementSelector(String)}, but for all purposes, this is
     * not an XPath expression, although it may be possible to configure it as one.
     * @return the element selector
     */
    @Override
    public String getElementSelector() {
        return elementSelector;
    }

}
