/*
 * Records one charge: its amount and time, outcome and notes text, reference id and number, and
 * the user and service ids it belongs to. It is a mutable bean with one getter and setter per
 * field, each storing or returning the value as given. No field has a default, so every getter
 * returns null until its setter runs.
 */
package com.zentatia.dto;

import java.util.Date;

public class TransactionHistory {
	/**
	 * Boxed Double, so the amount may be null; unboxing it to double without a check throws
	 * NullPointerException.
	 */
	private Double chargedAmount;
	private Date chargedAt;
	private Integer id;
	private String notes;
	private String outcome;
	private Integer referenceId;
	private String referenceNumber;
	private Integer serviceId;
	private Integer userId;
	
	public Double getChargedAmount() {
		return chargedAmount;
	}
	public Date getChargedAt() {
		return chargedAt;
	}
	public Integer getId() {
		return id;
	}
	public String getNotes() {
		return notes;
	}
	public String getOutcome() {
		return outcome;
	}
	public Integer getReferenceId() {
		return referenceId;
	}
	public String getReferenceNumber() {
		return referenceNumber;
	}
	public Integer getServiceId() {
		return serviceId;
	}
	public Integer getUserId() {
		return userId;
	}
	public void setChargedAmount(Double chargedAmount) {
		this.chargedAmount = chargedAmount;
	}
	public void setChargedAt(Date chargedAt) {
		this.chargedAt = chargedAt;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}
	public void setReferenceId(Integer referenceId) {
		this.referenceId = referenceId;
	}
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
