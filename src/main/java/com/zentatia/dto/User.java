/*
 * Carries one user's account data: contact details, login and registration info, credentials,
 * flags, version counters, an optional Subscription and a list of Extra items. Each field has a
 * getter and setter that store or return the reference as given. getIdentifier is the only derived
 * value, joining email and id into one label. Several fields start with defaults instead of null,
 * so a new User reads as active, with messaging off and zero id, pin and version counters.
 */
package com.zentatia.dto;

import java.util.ArrayList;
import java.util.Date;

public class User {
	private Boolean active = true;
	private String emailAddress;
	/**
	 * setExtras keeps the given ArrayList itself, so later changes to it show through getExtras.
	 */
	private ArrayList<Extra> extras;
	private Integer id = 0;
	private String lastIpAddress;
	private Date lastLoginAt;
	/**
	 * Both version counters start at 0, not null, so a new User reports version 0 until a setter
	 * replaces it.
	 */
	private Integer lastPhysiciansVersion = 0;
	private Integer lastSpecialtiesVersion = 0;
	private Boolean messaging = false;
	private String mobileNumber;
	private String password;
	/**
	 * Stored as an Integer, so a pin entered with leading zeros loses them.
	 */
	private Integer pin = 0;
	private Date registeredAt;
	private String registeredKey;
	private String signedLicenseAgreement;
	private Subscription subscription;
	private String token;
		
	public Boolean getActive() {
		return active;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
	
	public ArrayList<Extra> getExtras() {
		return extras;
	}
	
	public Integer getId() {
		return id;
	}
	
	/**
	 * String concatenation turns null parts into "null": with no email set and the default id it
	 * returns "null (0)".
	 */
	public String getIdentifier() {
		return getEmailAddress() + " (" + getId() + ")";
	}
	
	public String getLastIpAddress() {
		return lastIpAddress;
	}
	
	public Date getLastLoginAt() {
		return lastLoginAt;
	}
	
	public Integer getLastPhysiciansVersion() {
		return lastPhysiciansVersion;
	}

	public Integer getLastSpecialtiesVersion() {
		return lastSpecialtiesVersion;
	}

	public Boolean getMessaging() {
		return messaging;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getPassword() {
		return password;
	}

	public Integer getPin() {
		return pin;
	}

	public Date getRegisteredAt() {
		return registeredAt;
	}

	public String getRegisteredKey() {
		return registeredKey;
	}

	public String getSignedLicenseAgreement() {
		return signedLicenseAgreement;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public String getToken() {
		return token;
	}
	
	/**
	 * Accepts null, which replaces the true default; unboxing a null getActive result to boolean
	 * throws NullPointerException.
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setExtras(ArrayList<Extra> extras) {
		this.extras = extras;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLastIpAddress(String lastIpAddress) {
		this.lastIpAddress = lastIpAddress;
	}

	public void setLastLoginAt(Date lastLoginAt) {
		this.lastLoginAt = lastLoginAt;
	}

	public void setLastPhysiciansVersion(Integer lastPhysiciansVersion) {
		this.lastPhysiciansVersion = lastPhysiciansVersion;
	}

	public void setLastSpecialtiesVersion(Integer lastSpecialtiesVersion) {
		this.lastSpecialtiesVersion = lastSpecialtiesVersion;
	}

	public void setMessaging(Boolean messaging) {
		this.messaging = messaging;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPin(Integer pin) {
		this.pin = pin;
	}

	public void setRegisteredAt(Date registeredAt) {
		this.registeredAt = registeredAt;
	}

	public void setRegisteredKey(String registeredKey) {
		this.registeredKey = registeredKey;
	}

	public void setSignedLicenseAgreement(String signedLicenseAgreement) {
		this.signedLicenseAgreement = signedLicenseAgreement;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
