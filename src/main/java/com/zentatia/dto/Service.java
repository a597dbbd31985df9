/*
 * Plain holder for a service's id, unit, description, price and type, with a getter and setter for
 * each field.
 */
package com.zentatia.dto;

public class Service {
	private Integer id;
	private String unit;
	private String description;
	/**
	 * The type is kept both as a ServiceType and as serviceTypeString; each setter writes its
	 * field on its own, so nothing here keeps the two in agreement.
	 */
	private ServiceType serviceType;
	private Double price;
	private String serviceTypeString;
	public String getDescription() {
		return description;
	}
	public Integer getId() {
		return id;
	}
	public Double getPrice() {
		return price;
	}
	public ServiceType getServiceType() {
		return serviceType;
	}
	public String getServiceTypeString() {
		return serviceTypeString;
	}
	public String getUnit() {
		return unit;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}
	public void setServiceTypeString(String serviceTypeString) {
		this.serviceTypeString = serviceTypeString;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}

}
