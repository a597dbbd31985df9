/*
 * Plain holder for a promotion's code, description, unit, percent, period count, availability and
 * active flag, with a getter and setter for each field and no other logic.
 */
package com.zentatia.dto;

import java.util.Date;

public class Promotion {
	/**
	 * Every field is a wrapper type with no initializer, so each getter returns null until its
	 * setter runs; unboxing numberAvailable, periods, percent or active without a null check would
	 * throw NullPointerException.
	 */
	private Integer id;
	private String unit;
	private String description;
	private String promoCode;
	private Integer numberAvailable;
	private Boolean active;
	private Date addedAt;
	private Double percent;
	private Integer periods;
	public Boolean getActive() {
		return active;
	}
	public Date getAddedAt() {
		return addedAt;
	}
	public String getDescription() {
		return description;
	}
	public Integer getId() {
		return id;
	}
	public Integer getNumberAvailable() {
		return numberAvailable;
	}
	public Double getPercent() {
		return percent;
	}
	public Integer getPeriods() {
		return periods;
	}
	public String getPromoCode() {
		return promoCode;
	}
	public String getUnit() {
		return unit;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public void setAddedAt(Date addedAt) {
		this.addedAt = addedAt;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setNumberAvailable(Integer numberAvailable) {
		this.numberAvailable = numberAvailable;
	}
	public void setPercent(Double percent) {
		this.percent = percent;
	}
	public void setPeriods(Integer periods) {
		this.periods = periods;
	}
	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	
}
