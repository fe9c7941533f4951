package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Collection;

import javax.xml.stream.events.Attribute;

/**
 * Interface to describe the function of replacing all values of a specific type
 * of StartElement with another value.
 * <p>
 * Implementations are used by {@link AttributeReplaceInputFactory}.
 * But can be used without as well, though rare.
 *
 *
 * <h3>Functional requirement / Semantics</h3>
 * <p>This feature can affect every event in the stream. It identifies one <em>type</em> of {@link StartElement}.
 * <p>This component's {@link #prepare(Collection)} method is called every time a matching type of StartElement is encountered.
 * The input is a Collection of Attributes in no particular order.
 * <p>As such, a prepare() call
 * may need to
 * review input and push some information to the external service to be connected.
 * <p>
 * Then, {@link #computeNewAttributes(Collection)} is called to provide the <em>final</em> Collection
 * of Attributes that needs to go into the document for the given StartElement. While it can be expected to work on the same input
 * that the prepare() call as, it is not mandatory; however, no more changes of the same broad structure (ie, the S{@link #getElementSelector() selector})
 * are going to follow.
 * <p>
 * Then, {@link #dropAttributes(Collection)} is called. <em>Unlike the previous step, no additions are allowed.</em>
 *
 */
public interface AttributeReplacer {

    /**
     * Use with caution!<br>
     * But, implementers are advised that the expected interplay with external services and the connection between this (logical)
     * replacer and the external service are maintained <em>from the time of the first call to this method</em>.
     * <p>
     * If an implementation has any external interaction, it is recommended to do this <em>not</em> after a call to this
     * method returns {@code true}.
     *
     * @param attrs attributes to process before the first call to computeNewAttributes() and dropAttributes()
     * @return {@code false} if no further preparation is required.
     */
    boolean prepare(Collection<Attribute> attrs);

    /**
     * Implementations should take any processing to small units, and are advised that all processing takes place
     * in a single thread in the second pass of the document over the XML content.
     *
     * @param attrs attributes of the Element given by {@link #getElementSelector()}
     * @return Resulting Collection of Attributes
     * @see #prepare(Collection)
     */
    Collection<Attribute> computeNewAttributes(Collection<Attribute> attrs);

    /**
     * Remove the attributes that are not to appear in the output.
     *
     * @param attrs attributes resulting from {@link #computeNewAttributes(Collection)}
     * @return the remaining attributes
     */
    Collection<Attribute> dropAttributes(Collection<Attribute> attrs);

    /**
     * The type/location of the {@link StartElement} for which the attributes will be handled.
     * @return the description
     */
    String getElementSelector();
}
