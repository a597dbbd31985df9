/*
 * Holds one subscription's billing contact details, card fields, timestamps and the user and
 * service ids it links, as a mutable bean. Each field has a getter and setter that return or store
 * the reference unchanged, with no checks or conversion. Two setters write expirationDate, so
 * either name fills the same value. Only id starts non-null, at 0; every other getter returns null
 * until its setter runs.
 */
package com.zentatia.dto;

import java.util.Date;
import java.util.List;

public class Subscription {
	/**
	 * setAssociations keeps the caller's list itself, not a copy, so later changes to that list
	 * show through getAssociations.
	 */
	private List<Association> associations;
	private String billingAddress;
	private String billingAddress2;
	private String billingCity;
	private String billingEmailAddress;
	private String billingName;
	private String billingPhone;
	private String billingState;
	private String billingZip;
	private String cardType;
	private Date createdAt;
	/**
	 * Card number and hold value are plain strings; nothing here checks their format.
	 */
	private String creditCard;
	private String error;
	/**
	 * Kept as a String, unlike the Date fields, so no date parsing or validation happens in this
	 * class.
	 */
	private String expirationDate;
	private String holdCreditCard;
	private Date lastChargedAt;
	/**
	 * Starts at 0 rather than null, so a new Subscription reports id 0 until setId runs;
	 * setId(null) still makes it null.
	 */
	private Integer id = 0;
	private Integer serviceId;
	private Date trialEndDate;
	private Integer userId;
		
	public List<Association> getAssociations() {
		return associations;
	}
	public String getBillingAddress() {
		return billingAddress;
	}
	public String getBillingAddress2() {
		return billingAddress2;
	}
	public String getBillingCity() {
		return billingCity;
	}
	public String getBillingEmailAddress() {
		return billingEmailAddress;
	}
	public String getBillingName() {
		return billingName;
	}
	public String getBillingPhone() {
		return billingPhone;
	}
	public String getBillingState() {
		return billingState;
	}
	public String getBillingZip() {
		return billingZip;
	}
	public String getCardType() {
		return cardType;
	}
	public Date getCreatedAt() {
		return createdAt;
	}
	public String getCreditCard() {
		return creditCard;
	}
	public String getError() {
		return error;
	}
	public String getExpirationDate() {
		return expirationDate;
	}
	public String getHoldCreditCard() {
		return holdCreditCard;
	}
	public Integer getId() {
		return id;
	}
	public Date getLastChargedAt() {
		return lastChargedAt;
	}
	public Integer getServiceId() {
		return serviceId;
	}
	public Date getTrialEndDate() {
		return trialEndDate;
	}
	public Integer getUserId() {
		return userId;
	}
	
	public void setAssociations(List<Association> associations) {
		this.associations = associations;
	}
	public void setBillingAddress(String billingAddress) {
		this.billingAddress = billingAddress;
	}
	public void setBillingAddress2(String billingAddress2) {
		this.billingAddress2 = billingAddress2;
	}
	public void setBillingCity(String billingCity) {
		this.billingCity = billingCity;
	}
	public void setBillingEmailAddress(String billingEmailAddress) {
		this.billingEmailAddress = billingEmailAddress;
	}
	public void setBillingName(String billingName) {
		this.billingName = billingName;
	}
	public void setBillingPhone(String billingPhone) {
		this.billingPhone = billingPhone;
	}
	public void setBillingState(String billingState) {
		this.billingState = billingState;
	}
	public void setBillingZip(String billingZip) {
		this.billingZip = billingZip;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}
	public void setError(String error) {
		this.error = error;
	}
	/**
	 * Alias of setExpirationDate: both assign expirationDate, so whichever runs last decides the
	 * stored value.
	 */
	public void setExpDate(String expDate) {
		
		this.expirationDate = expDate;
	}
	public void setExpirationDate(String expirationDate) {
		
		this.expirationDate = expirationDate;
	}
	public void setHoldCreditCard(String holdCreditCard) {
		this.holdCreditCard = holdCreditCard;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setLastChargedAt(Date lastChargedAt) {
		this.lastChargedAt = lastChargedAt;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	public void setTrialEndDate(Date trialEndDate) {
		this.trialEndDate = trialEndDate;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
