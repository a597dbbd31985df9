/*
 * JPA entity that records a registration's progress: user and association ids, token and state,
 * contact and device details, and flags for the emails sent and the steps reached. The database
 * assigns the key on insert, a version timestamp guards against conflicting concurrent updates,
 * and the password is held in memory only.
 */
package com.zentatia.dto;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
public class RegistrationData {
	/**
	 * userId is boxed and may be null, whereas associationId below is a primitive int that reads 0
	 * when unset.
	 */
	private Integer userId;
	private String token;
	private String state;
	private String medicalSocietyNumber;
	private String email;
	@Transient
	private String password;
	/**
	 * On each update the provider compares this timestamp and rejects a write whose value is stale
	 * with an optimistic lock exception; otherwise it advances the value.
	 */
	@Version
	private Timestamp lastModified;
	/**
	 * IDENTITY leaves the key to the database's auto-increment column; as a primitive int, id
	 * reads 0 until the insert has run.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	/**
	 * The boolean flags are primitives, so an unset flag reads false and never null.
	 */
	private boolean emailMatchedExistingPhysician;
	private boolean usedMasterKey;
	private int associationId;
	private String lastStep;
	private boolean registrationComplete;
	private boolean sentEmailVerification;
	private boolean sentEmailToMedicalSociety;
	private boolean societyNotInDocBook;
	private String hipaaSignature;
	private String deviceType;
	private String deviceId;

	public int getAssociationId() {
		return associationId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getEmail() {
		return email;
	}

	
	public String getHipaaSignature() {
		return hipaaSignature;
	}

	public int getId() {
		return id;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}
	
	public String getLastStep() {
		return lastStep;
	}

	public String getMedicalSocietyNumber() {
		return medicalSocietyNumber;
	}

	public String getPassword() {
		return password;
	}

	public String getState() {
		return state;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Uses the get prefix, unlike the other boolean getters here, which use is.
	 */
	public boolean getUsedMasterKey() {
		return usedMasterKey;
	}

	public Integer getUserId() {
		return userId;
	}

	public boolean isEmailMatchedExistingPhysician() {
		return emailMatchedExistingPhysician;
	}

	public boolean isRegistrationComplete() {
		return registrationComplete;
	}

	public boolean isSentEmailToMedicalSociety() {
		return sentEmailToMedicalSociety;
	}

	public boolean isSentEmailVerification() {
		return sentEmailVerification;
	}

	public boolean isSocietyNotInDocBook() {
		return societyNotInDocBook;
	}

	public void setAssociationId(int associationId) {
		this.associationId = associationId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailMatchedExistingPhysician(
			boolean emailMatchedExistingPhysician) {
		this.emailMatchedExistingPhysician = emailMatchedExistingPhysician;
	}

	public void setHipaaSignature(String hipaaSignature) {
		this.hipaaSignature = hipaaSignature;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastStep(String lastStep) {
		this.lastStep = lastStep;
	}

	public void setMedicalSocietyNumber(String medicalSocietyNumber) {
		this.medicalSocietyNumber = medicalSocietyNumber;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRegistrationComplete(boolean registrationComplete) {
		this.registrationComplete = registrationComplete;
	}

	public void setSentEmailToMedicalSociety(boolean sentEmailToMedicalSociety) {
		this.sentEmailToMedicalSociety = sentEmailToMedicalSociety;
	}

	public void setSentEmailVerification(boolean sentEmailVerification) {
		this.sentEmailVerification = sentEmailVerification;
	}

	public void setSocietyNotInDocBook(boolean societyNotInDocBook) {
		this.societyNotInDocBook = societyNotInDocBook;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsedMasterKey(boolean usedMasterKey) {
		this.usedMasterKey = usedMasterKey;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

}
