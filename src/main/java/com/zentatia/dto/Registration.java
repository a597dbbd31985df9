/*
 * Collects what a sign-up carries: account credentials, a medical society number, card billing
 * details, a promo code, references to the association, user, service and promotion involved, and
 * an error message. It only stores and returns values; nothing here validates them or links them
 * together.
 */
package com.zentatia.dto;

public class Registration {
	/**
	 * Every field starts null, and each accessor reads or writes its field directly.
	 */
	private String emailAddress;
	private String password;
	private String medicalSocietyNumber;
	/**
	 * Boxed, so an absent physician is null rather than 0.
	 */
	private Integer physicianId;
	private String ccBillingName;
	private String ccAddress;
	private String ccAddress2;
	private String ccCity;
	private String ccState;
	private Integer ccZip;
	private String ccExpiration;
	private String ccNumber;
	private String ccType;
	private String ccPhoneNumber;
	/**
	 * promoCode and the promotion reference are kept separately; no code here derives one from the
	 * other, so callers must keep them consistent.
	 */
	private String promoCode;
	/**
	 * These object references are stored exactly as passed, so the caller and this object share
	 * the same Association, User, Service and Promotion instances.
	 */
	private Association association;
	private User user;
	/**
	 * Holds an error message for the registration; it is null until setError is called, and
	 * nothing here clears it.
	 */
	private String error;
	private Service service;
	private Promotion promotion;
	
	public Association getAssociation() {
		return association;
	}
	public String getCcAddress() {
		return ccAddress;
	}
	public String getCcAddress2() {
		return ccAddress2;
	}
	public String getCcBillingName() {
		return ccBillingName;
	}
	public String getCcCity() {
		return ccCity;
	}
	public String getCcExpiration() {
		return ccExpiration;
	}
	public String getCcNumber() {
		return ccNumber;
	}
	public String getCcPhoneNumber() {
		return ccPhoneNumber;
	}
	public String getCcState() {
		return ccState;
	}
	public String getCcType() {
		return ccType;
	}
	public Integer getCcZip() {
		return ccZip;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public String getError() {
		return error;
	}
	public String getMedicalSocietyNumber() {
		return medicalSocietyNumber;
	}
	public String getPassword() {
		return password;
	}
	public Integer getPhysicianId() {
		return physicianId;
	}
	public String getPromoCode() {
		return promoCode;
	}
	public Promotion getPromotion() {
		return promotion;
	}
	public Service getService() {
		return service;
	}
	public User getUser() {
		return user;
	}
	public void setAssociation(Association association) {
		this.association = association;
	}
	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}
	public void setCcAddress2(String ccAddress2) {
		this.ccAddress2 = ccAddress2;
	}
	public void setCcBillingName(String ccBillingName) {
		this.ccBillingName = ccBillingName;
	}
	public void setCcCity(String ccCity) {
		this.ccCity = ccCity;
	}
	public void setCcExpiration(String ccExpiration) {
		this.ccExpiration = ccExpiration;
	}
	public void setCcNumber(String ccNumber) {
		this.ccNumber = ccNumber;
	}
	public void setCcPhoneNumber(String ccPhoneNumber) {
		this.ccPhoneNumber = ccPhoneNumber;
	}
	public void setCcState(String ccState) {
		this.ccState = ccState;
	}
	public void setCcType(String ccType) {
		this.ccType = ccType;
	}
	public void setCcZip(Integer ccZip) {
		this.ccZip = ccZip;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setMedicalSocietyNumber(String medicalSocietyNumber) {
		this.medicalSocietyNumber = medicalSocietyNumber;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPhysicianId(Integer physicianId) {
		this.physicianId = physicianId;
	}
	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}
	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}
	public void setService(Service service) {
		this.service = service;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	

}
