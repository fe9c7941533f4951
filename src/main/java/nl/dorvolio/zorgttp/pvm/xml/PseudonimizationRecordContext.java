package nl.dorvolio.zorgttp.pvm.xml;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;

/** Provides a context for generating pseudonyms */
public interface PseudonimizationRecordContext {

    /*
     * Labels which are used as reserved names for data to be used in pseudonym generation.
     */

    String BSN_LABEL = "built-in:BSN";
    /**
     * Reserved labels are case sensitive keys for getValue and setValue, and the "built-in:"
     * prefix keeps them apart from user-defined labels.
     */
    String Birthdate_LABEL = "built-in:dateOfBirth";
    String Name_LABEL = "built-in:name";
    String Initials_LABEL = "built-in:initials";
    String Gender_LABEL = "built-in:gender";
    String Firstname_LABEL = "built-in:firstName";
    String StreetAddress_LABEL = "built-in:street";
    String City_LABEL = "built-in:city";
    String PostalCode_LABEL = "built-in:postalCode";

    /**
     * Provide hint for the source data used during validation
     *
     * @return Type of the origin data
     */
    String getType();

    /**
     * Indicate which specific type it is.
     *
     * @param type meaning and possible values depend on situation.
     */
    void setType(String type);

    /** Generic access to values by case sensitive label. */
    String getValue(String label);

    /**
     * Generic access to values by case sensitive label.
     *
     * @param label  Name of the field to be used as component of a pseudonym
     * @param value the contents of the field to be used as component of a pseudonym, {@code null} or {@code ""} mean
     *             explicit null
     */
    void setValue(String label, String value);

    /** Generic support: is the contents of the field to be used as component of a pseudonym valid */
    boolean isValueValid(String label, PseudonimizationScope scope);

    /** Generic support: is the contents of the field to be used as component of a pseudonym valid */
    boolean isValueValid(String label);

    /** Generic support: is the contents of the field to be used as component of a pseudonym provided */
    boolean isValueProvided(String label);

    /** Generic support: make the contents of the field to be used as component of a pseudonym invalid. */
    void invalidateValue(String label, PseudonimizationScope scope);

    /** Generic support: make the contents of the field to be used as component of a pseudonym invalid. */
    void invalidateValue(String label);

    /* =======================================================================================
     * Other Specific supported fields
     */

    boolean isBSNValid(PseudonimizationScope scope);

    /**
     * Provided means a value was supplied, which is a separate question from whether that value is
     * valid.
     */
    boolean isBSNProvided();

    /** @return The bsn, may be {@code null} or {@code ""} */
    String getBSN();

    /**
     * Set the current BSN used in validations
     *
     * @param bsn Either api Node or validations put in by API clients to be used in validations
     */
    void setBSN(String bsn);

    /**
     * Marks the BSN invalid only for the given scope, so isBSNValid for that scope reports false
     * afterwards.
     */
    void invalidateBSN(PseudonimizationScope scope);

    boolean isBirthdateValid(PseudonimizationScope scope);

    boolean isBirthdateProvided();

    /** Return null in case no birthdate is provided. */
    @Deprecated
    Date getBirthdateAsUtilDate() throws ParseException;

    /** Return null in case no birthdate is provided. */
    LocalDate getBirthdateAsDate() throws DateTimeParseException;

    /** Return null in case no birthdate is provided. */
    LocalDate getValueAsDate(String birthdate, String prefix, String attr) throws DateTimeParseException;

    /**
     * @return The birthdate, may be {@code null} or {@code ""}. The birthdate has the YYYY-MM-DD form
     * with dashes and it is a pure Gregorian calendar date (well it should).
     */
    String getBirthdate();

    /**
     * Set the current birthdate used in validations.
     *
     * @param birthdate Either api Node or validations put in by API clients to be used in validations. The birthdate is
     *                  expected to have YYYY-MM-DD form with dashes.
     */
    void setBirthdate(String birthdate);

    /**
     * The pattern in which the birthdate is read, from the input's pattern attribute. A context
     * that does not read the birthdate itself ignores it.
     */
    default void setBirthDatePattern(String birthDatePattern) {
    }

    /**
     * Scoped invalidation, the same as for the BSN.
     */
    void invalidateBirthdate(PseudonimizationScope scope);

    boolean isInitialsValid(PseudonimizationScope scope);

    boolean isInitialsProvided();

    /** @return The initials, may be {@code null} or {@code ""} */
    String getInitials();

    /**
     * Set the current initials used in validations.
     *
     * @param initials Either api Node or validations put in by API clients to be used in validations
     */
    void setInitials(String initials);

    void invalidateInitials(PseudonimizationScope scope);

    boolean isGenderValid(PseudonimizationScope scope);

    boolean isGenderProvided();

    /** @return The gender, may be {@code null} or {@code ""} */
    String getGender();

    /**
     * Set the current gender used in validations
     *
     * @param gender Either api Node or validations put in by API clients to be used in validations
     */
    void setGender(String gender);

    void invalidateGender(PseudonimizationScope scope);

    boolean isNameValid(PseudonimizationScope scope);

    boolean isNameProvided();

    /** @return The name, may be {@code null} or {@code ""} */
    String getName();

    /**
     * Set the current name used in validations
     *
     * @param name Either api Node or validations put in by API clients to be used in validations
     */
    void setName(String name);

    void invalidateName(PseudonimizationScope scope);

    boolean isFirstnameValid(PseudonimizationScope scope);

    boolean isFirstnameProvided();

    /** @return The firstname, may be {@code null} or {@code ""} */
    String getFirstname();

    /**
     * Set the current firstname used in validations
     *
     * @param firstname Either api Node or validations put in by API clients to be used in validations
     */
    void setFirstname(String firstname);

    void invalidateFirstname(PseudonimizationScope scope);

    /**
     * Set the source reference that maintains a link to the processed data and procedure used for validations
     *
     * @param sourceRef Either api Node or validations put in by API clients to be used in validations
     */
    void setSourceRef(String sourceRef);

    /**
     * Returns the source reference set by setSourceRef.
     */
    String getSourceRef();

    /**
     * Set the label of the additional source reference that maintains a link to the processed data for validations
     *
     * @param label Either api Node or validations put in by API clients to be used in validations
     */
    void setAdditionalSourceRefLabel(String label);

    /**
     * Returns the value stored under the label given to setAdditionalSourceRefLabel.
     */
    String getAdditionalSourceRef();

    String getPseudonymLineID();

    void setPseudonymLineID(String lineId);

    /** @return the set of all labeled values that can be used as a component of a pseudonym. */
    Map<String, String> getLabeledValues();

    /**
     * By default every pseudonym type is enabled; implementations may override this to let
     * generators skip a type.
     */
    default boolean isPseudonymTypeEnabled(PseudonymType pseudonymType) {return true;}

    /**
     * By default this does nothing, so a disabled type stays enabled unless an implementation
     * overrides it.
     */
    default void disablePseudonymType(PseudonymType pseudonymtype) {}
}
