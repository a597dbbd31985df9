/*
 * Holds a pharmacy's contact and address details, plus bookkeeping fields: an active flag, an
 * association id, added and updated dates and a version. equals treats two pharmacies as the same
 * when eight text fields match null-safely. The id, address2, secondaryPhone, association, dates,
 * version and active flag take no part in that test. toString prints the address and contact
 * fields for display, and getVersion never returns null.
 */
package com.zentatia.dto;

import java.util.Date;

public class Pharmacy
{
	private Boolean active;
	private Date addedAt;
	private String address;
	private String address2;
	private Integer associationId;
	private String city;
	private Integer id = 0;
	private String mainFax;
	private String mainPhone;
	private String name;
	private String secondaryPhone;
	private String state;
	private Date updatedAt;
	private Integer version;
	private String website;
	private String zipcode;
	

	/**
	 * Null-safe string equality. The reference check makes two nulls equal, and exactly one null
	 * is unequal. Otherwise it falls back to String.equals, which is case-sensitive, so "Main St"
	 * differs from "main st".
	 */
	private boolean compareStrings(String s1, String s2)
	{
		if (s1 == s2) return true;
		if (s1 == null || s2 == null) return false;
		return s1.equals(s2);
	}
	
	/**
	 * Returns true on the same instance. Returns false for null or non-Pharmacy arguments.
	 * Otherwise it requires every compared field to match. For example, two records with different
	 * ids and active flags, but the same name, address, city, state, zipcode, main phone, main fax
	 * and website, are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if (obj == null)
		{
			return false;
		}
		else if (!(obj instanceof Pharmacy))
		{
			return false;
		}
		Pharmacy other = (Pharmacy) obj;
		
		
		// Check simple attributes
		if (!compareStrings(other.getName(), this.getName())) return false;
		// The check stops at the first mismatching field. The order of the checks affects only
		// speed, not the result.
		if (!compareStrings(other.getAddress(), this.getAddress())) return false;
		if (!compareStrings(other.getCity(), this.getCity())) return false;
		if (!compareStrings(other.getState(), this.getState())) return false;
		if (!compareStrings(other.getZipcode(), this.getZipcode())) return false;
		if (!compareStrings(other.getMainPhone(), this.getMainPhone())) return false;
		if (!compareStrings(other.getMainFax(), this.getMainFax())) return false;
		if (!compareStrings(other.getWebsite(), this.getWebsite())) return false;
		
		return true;
	}

	
	public Boolean getActive()
	{
		return active;
	}
	
	public Date getAddedAt()
	{
		return addedAt;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getAddress2()
	{
		return address2;
	}
	
	public Integer getAssociationId()
	{
		return associationId;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public String getMainFax()
	{
		return mainFax;
	}
	
	public String getMainPhone()
	{
		return mainPhone;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getSecondaryPhone()
	{
		return secondaryPhone;
	}
	
	public String getState()
	{
		return state;
	}
	
	public Date getUpdatedAt()
	{
		return updatedAt;
	}
	
	/**
	 * A null version reads as 0, so callers always get a number even before setVersion runs.
	 */
	public Integer getVersion()
	{
		return version == null ? 0 : version;
	}
	
	public String getWebsite()
	{
		return website;
	}
	
	public String getZipcode()
	{
		return zipcode;
	}
	
	public void setActive(Boolean active)
	{
		this.active = active;
	}
	
	public void setAddedAt(Date addedAt)
	{
		this.addedAt = addedAt;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public void setAddress2(String address2)
	{
		this.address2 = address2;
	}
	
	public void setAssociationId(Integer associationId)
	{
		this.associationId = associationId;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setMainFax(String mainFax)
	{
		this.mainFax = mainFax;
	}
	
	public void setMainPhone(String mainPhone)
	{
		this.mainPhone = mainPhone;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setSecondaryPhone(String secondaryPhone)
	{
		this.secondaryPhone = secondaryPhone;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public void setUpdatedAt(Date updatedAt)
	{
		this.updatedAt = updatedAt;
	}
	
	public void setVersion(Integer version)
	{
		this.version = version;
	}
	
	public void setWebsite(String website)
	{
		this.website = website;
	}
	
	public void setZipcode(String zipcode)
	{
		this.zipcode = zipcode;
	}
	
	/**
	 * Concatenates labelled fields in a fixed order, with nulls printed as "null". The id,
	 * association, phone-2 and date fields are not included.
	 */
	@Override
	public String toString()
	{
		return "NAME: " + name + ", ADDRESS: " + address + ", ADDRESS2: " + address2 + ", CITY: " + city + ", STATE: " + state
				+ ", ZIP: " + zipcode + ", MAIN_PHONE: " + mainPhone + ", MAIN_FAX: " + mainFax + ", WEBSITE: " + website + ", ACTIVE: " + active;
	}

}
