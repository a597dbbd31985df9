/*
 * Holds one physician record with contact details for two addresses, training data and a list of
 * name/value extras, and defines value equality over most of those fields. equals walks the fields
 * through small null-safe comparison helpers and treats extras as an unordered collection, while
 * hashCode draws on five fields that equals also checks. Some getters supply defaults for unset
 * values, and the two flag getters write that default back into the object, so reading them,
 * including through toJson, changes state.
 */
package com.zentatia.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Physician {
    /**
     * Starts at 0 rather than null; equals ignores it, so two records that differ only in id
     * compare equal.
     */
    private Integer id = 0;
    private Boolean active;
    private Integer associationId;
    private String fullName;
    private String firstName;
    private String middleName;
    private String lastName;
    private String imageUrl;
    private String specialtyPrimary;
    private String title;
    private String certificates;
    private String medicalLicenseNumber;
    private String medicalSchool;
    private String medicalYear;

    private String officeAddress;
    private String officeAddress2;
    private String officeCity;
    private String officePhone;
    private String officeState;
    private String officeZip;
    private String officeEmail;

    private String secondAddress;
    private String secondAddress2;
    private String secondCity;
    private String secondPhone;
    private String secondState;
    private String secondZip;
    private String secondEmail;

    private String website;
    private String mobilePhone;
    private String birthDate;
    private Date remoteUpdatedAt;
    private Date addedAt;
    private Date updatedAt;
    /**
     * setExtras and getExtras store and return this same list reference, so changes a caller makes
     * to the list afterwards show up here and in equals.
     */
    private ArrayList<Extra> extras;
    private Integer associationDbId;
    private Integer version;
    /**
     * Both flags may stay null until read; their getters then store false, so those getters never
     * return null.
     */
    private Boolean messagingEnabled;
    private Boolean activeSubscriber;

    /**
     * Null-safe equality in three steps: the identity test covers both-null and the same instance,
     * the null test catches exactly one null, and only then is equals called, so no
     * NullPointerException can arise. compareDates, compareIntegers and compareStrings follow the
     * same steps.
     */
    private boolean compareBooleans( Boolean b1, Boolean b2 ) {
        if ( b1 == b2 ) {
            return true;
        }
        if ( b1 == null || b2 == null ) {
            return false;
        }
        return b1.equals( b2 );
    }

    private boolean compareDates( Date d1, Date d2 ) {
        if ( d1 == d2 ) {
            return true;
        }
        if ( d1 == null || d2 == null ) {
            return false;
        }
        return d1.equals( d2 );
    }

    /**
     * Compares two extras lists as unordered collections of name/value pairs: null equals only
     * null, and differing sizes fail before any pairing. For example [a, b] against [b, a] pairs a
     * with a and b with b, count reaches 2, which equals e1's size, so the lists match. Elements
     * of both lists must be non-null, and each scanned e2 element must have a non-null name and
     * value, since getName() and getValue() are called on them.
     */
    private boolean compareExtras( ArrayList<Extra> e1, ArrayList<Extra> e2 ) {
        if ( e1 == null && e2 == null ) {
            return true;
        } else if ( e2 != null && e1 == null ) {
            return false;
        } else if ( e1 != null && e2 == null ) {
            return false;
        } else if ( e1.size() != e2.size() ) {
            return false;
        }

        // Each extra of e2 matches at most one of e1, so [a, a] against [a, b] is not equal.
        int count = 0;
        // Works on a copy so matched entries can be dropped without altering the caller's list.
        ArrayList<Extra> unmatched = new ArrayList<Extra>( e2 );
        for ( Extra ex1 : e1 ) {
            for ( Extra ex2 : unmatched ) {
                if ( ex2.getName().equals( ex1.getName() )
                        && ex2.getValue().equals( ex1.getValue() ) ) {
                    count++;
                    // The break right after this removal is required: continuing the for-each over
                    // the list just modified could throw ConcurrentModificationException.
                    unmatched.remove( ex2 );
                    break;
                }
            }
        }

        // Because the sizes are equal, count reaching e1.size() means every e1 entry found its own
        // distinct partner in e2, leaving none unmatched.
        if ( count == e1.size() ) {
            return true;
        } else {
            return false;
        }
    }

    private boolean compareIntegers( Integer i1, Integer i2 ) {
        if ( i1 == i2 ) {
            return true;
        }
        if ( i1 == null || i2 == null ) {
            return false;
        }
        return i1.equals( i2 );
    }

    private boolean compareStrings( String s1, String s2 ) {
        if ( s1 == s2 ) {
            return true;
        }
        if ( s1 == null || s2 == null ) {
            return false;
        }
        return s1.equals( s2 );

    }

    /**
     * A Physician equals only another Physician whose compared fields all match, checked in order
     * with an early return on the first difference. hashCode uses some of the same fields, so
     * equal objects have equal hash codes.
     */
    @Override
    public boolean equals( Object rhs ) {
        if ( this == rhs ) {
            return true;
        }
        if ( rhs == null ) {
            return false;
        }
        // instanceof lets a subclass instance compare equal to a Physician. The checks below skip
        // id, associationDbId, version, addedAt, updatedAt, messagingEnabled and activeSubscriber,
        // so records that differ only in those are equal.
        if ( rhs instanceof Physician ) {
            Physician rhsPhysician = (Physician) rhs;

            // Arguments go rhs first, then this; each helper gives the same result either way
            // round, so the order does not affect the outcome.
            if ( !compareBooleans(rhsPhysician.getActive(),getActive() ) )
            { return false; }
            if ( !compareIntegers( rhsPhysician.getAssociationId(), getAssociationId() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getFullName(), getFullName() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getFirstName(), getFirstName() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getMiddleName(), getMiddleName() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getLastName(), getLastName() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getImageUrl(), getImageUrl() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getSpecialtyPrimary(), getSpecialtyPrimary() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getTitle(), getTitle() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getCertificates(), getCertificates() ) )
            { return false; }
            if ( !compareStrings( rhsPhysician.getMedicalLicenseNumber(),
                    getMedicalLicenseNumber() ) ) {
                return false;
            }

            if ( !compareStrings( rhsPhysician.getMedicalSchool(),
                    getMedicalSchool() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getMedicalYear(),
                    getMedicalYear() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeAddress(),
                    getOfficeAddress() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeAddress2(),
                    getOfficeAddress2() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeCity(),
                    getOfficeCity() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeState(),
                    getOfficeState() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeZip(),
                    getOfficeZip() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficePhone(),
                    getOfficePhone() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getOfficeEmail(),
                    getOfficeEmail() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondAddress(),
                    getSecondAddress() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondAddress2(),
                    getSecondAddress2() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondCity(),
                    getSecondCity() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondState(),
                    getSecondState() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondZip(),
                    getSecondZip() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondPhone(),
                    getSecondPhone() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getSecondEmail(),
                    getSecondEmail() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getWebsite(),
                    getWebsite() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getMobilePhone(),
                    getMobilePhone() ) ) { return false; }
            if ( !compareStrings( rhsPhysician.getBirthDate(),
                    getBirthDate() ) ) { return false; }
            if ( !compareDates( rhsPhysician.getRemoteUpdatedAt(),
                    getRemoteUpdatedAt() ) ) { return false; }
            // compareExtras scans the remaining e2 entries for each e1 entry, so its cost grows
            // with the square of the list length; every cheaper field check above can return false
            // first.
            if ( !compareExtras( rhsPhysician.getExtras(), getExtras() ) ) {
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts null elements, so records with unset names still hash. Changing
        // any of these five fields changes the hash, so a Physician must not be changed that way
        // while it is held in a HashSet or used as a HashMap key.
        return Arrays.hashCode( new Object[] { associationId, fullName, firstName, middleName, lastName } );
    }

    public Boolean getActive() {
        return active;
    }

    public Date getAddedAt() {
        return addedAt;
    }

    public Integer getAssociationDbId() {
        return associationDbId;
    }

    public Integer getAssociationId() {
        return associationId;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCertificates() {
        return certificates;
    }

    public ArrayList<Extra> getExtras() {
        return extras;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Prefers a non-empty fullName. Otherwise it joins first, middle and last names with single
     * spaces after turning nulls into empty strings, so missing parts leave gaps. For example,
     * first name F, no middle name and last name L gives "F  L" with two spaces, and with all
     * three unset the result is two spaces, never null.
     */
    public String getFormattedFullName() {
        if ( fullName != null && !fullName.equals( "" ) ) {
            return fullName;
        } else {
            // These locals shadow the fields, so this. is needed on the right to read the fields,
            // and the fields themselves are left unchanged.
            String middleName = this.middleName != null ? this.middleName : "";
            String firstName = this.firstName != null ? this.firstName : "";
            String lastName = this.lastName != null ? this.lastName : "";
            return firstName + " " + middleName + " " + lastName;
        }
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMedicalLicenseNumber() {
        return medicalLicenseNumber;
    }

    public String getMedicalSchool() {
        return medicalSchool;
    }

    public String getMedicalYear() {
        return medicalYear;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getOfficeAddress() {
        return officeAddress;
    }

    public String getOfficeAddress2() {
        return officeAddress2;
    }

    public String getOfficeCity() {
        return officeCity;
    }

    public String getOfficeEmail() {
        return officeEmail;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getOfficeState() {
        return officeState;
    }

    public String getOfficeZip() {
        return officeZip;
    }

    public Date getRemoteUpdatedAt() {
        return remoteUpdatedAt;
    }

    public String getSecondAddress() {
        return secondAddress;
    }

    public String getSecondAddress2() {
        return secondAddress2;
    }

    public String getSecondCity() {
        return secondCity;
    }

    public String getSecondEmail() {
        return secondEmail;
    }

    public String getSecondPhone() {
        return secondPhone;
    }

    public String getSecondState() {
        return secondState;
    }

    public String getSecondZip() {
        return secondZip;
    }

    public String getSpecialtyPrimary() {
        return specialtyPrimary;
    }

    public String getTitle() {
        return title;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Integer getVersion() {
        // A missing version reads as 0, so callers never receive null here even after
        // setVersion(null).
        if ( this.version == null ) {
            return 0;
        } else {
            return version;
        }
    }

    public String getWebsite() {
        return website;
    }

    public Boolean isActiveSubscriber() {
        // Writes false back into the field, so after the first read the stored value is no longer
        // null; isMessagingEnabled does the same. toJson calls both getters, so serializing has
        // this side effect.
        if ( activeSubscriber == null ) {
            activeSubscriber = false;
        }
        return activeSubscriber;
    }

    public Boolean isMessagingEnabled() {
        if ( messagingEnabled == null ) {
            messagingEnabled = false;
        }
        return messagingEnabled;
    }

    public void setActive( Boolean active ) {
        this.active = active;
    }

    public void setActiveSubscriber( Boolean activeSubscriber ) {
        this.activeSubscriber = activeSubscriber;
    }

    public void setAddedAt( Date addedAt ) {
        this.addedAt = addedAt;
    }

    /**
     * Boxes the int and stores it in associationDbId through setAssociationDbId, leaving
     * associationId unchanged.
     */
    public void setAssociationCsvId( int associationId ) {
        this.setAssociationDbId( new Integer( associationId ) );
    }

    public void setAssociationDbId( Integer associationId ) {
        this.associationDbId = associationId;
    }

    public void setAssociationId( Integer associationId ) {
        this.associationId = associationId;
    }

    public void setBirthDate( String birthDate ) {
        this.birthDate = birthDate;
    }

    public void setCertificates( String certificates ) {
        this.certificates = certificates;
    }

    public void setExtras( ArrayList<Extra> extras ) {
        this.extras = extras;
    }

    public void setFirstName( String firstName ) {
        this.firstName = firstName;
    }

    public void setFullName( String fullName ) {
        this.fullName = fullName;
    }

    public void setId( Integer id ) {
        this.id = id;
    }

    public void setImageUrl( String imageUrl ) {
        this.imageUrl = imageUrl;
    }

    public void setLastName( String lastName ) {
        this.lastName = lastName;
    }

    public void setMedicalLicenseNumber( String medicalLicenseNumber ) {
        this.medicalLicenseNumber = medicalLicenseNumber;
    }

    public void setMedicalSchool( String medicalSchool ) {
        this.medicalSchool = medicalSchool;
    }

    public void setMedicalYear( String medicalYear ) {
        this.medicalYear = medicalYear;
    }

    public void setMessagingEnabled( Boolean messagingEnabled ) {
        this.messagingEnabled = messagingEnabled;
    }

    public void setMiddleName( String middleName ) {
        this.middleName = middleName;
    }

    public void setMobilePhone( String mobilePhone ) {
        this.mobilePhone = mobilePhone;
    }

    public void setOfficeAddress( String officeAddress ) {
        this.officeAddress = officeAddress;
    }

    public void setOfficeAddress2( String officeAddress2 ) {
        this.officeAddress2 = officeAddress2;
    }

    public void setOfficeCity( String officeCity ) {
        this.officeCity = officeCity;
    }

    public void setOfficeEmail( String officeEmail ) {
        this.officeEmail = officeEmail;
    }

    public void setOfficePhone( String officePhone ) {
        this.officePhone = officePhone;
    }

    public void setOfficeState( String officeState ) {
        this.officeState = officeState;
    }

    public void setOfficeZip( String officeZip ) {
        this.officeZip = officeZip;
    }

    public void setRemoteUpdatedAt( Date remoteUpdatedAt ) {
        this.remoteUpdatedAt = remoteUpdatedAt;
    }

    public void setSecondAddress( String secondAddress ) {
        this.secondAddress = secondAddress;
    }

    public void setSecondAddress2( String secondAddress2 ) {
        this.secondAddress2 = secondAddress2;
    }

    public void setSecondCity( String secondCity ) {
        this.secondCity = secondCity;
    }

    public void setSecondEmail( String secondEmail ) {
        this.secondEmail = secondEmail;
    }

    public void setSecondPhone( String secondPhone ) {
        this.secondPhone = secondPhone;
    }

    public void setSecondState( String secondState ) {
        this.secondState = secondState;
    }

    public void setSecondZip( String secondZip ) {
        this.secondZip = secondZip;
    }

    public void setSpecialtyPrimary( String specialtyPrimary ) {
        this.specialtyPrimary = specialtyPrimary;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setUpdatedAt( Date updatedAt ) {
        this.updatedAt = updatedAt;
    }

    public void setVersion( Integer version ) {
        this.version = version;
    }

    public void setWebsite( String website ) {
        this.website = website;
    }

    /**
     * Writes only id and the two flags, not the name or address fields; the flag getters turn
     * nulls into false first. A JSONException is printed and swallowed, and whatever object was
     * built so far is returned, so the exception never reaches callers.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put( "id", this.id );
            json.put( "messagingEnabled", this.isMessagingEnabled() );
            json.put( "activeSubscriber", this.isActiveSubscriber() );

        } catch ( JSONException je ) {
            je.printStackTrace();
        }
        return json;
    }
}
