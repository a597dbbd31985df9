/*
 * Plain holder for an image entry: an id, a caption, an image URL string and the date it was
 * added. Unlike the other holders, id has no default and stays null until set.
 */
package com.zentatia.dto;

import java.util.Date;

public class MessageImage
{
	private Date addedAt;
	private String caption;
	private Integer id;
	private String imageUrl;
	
	public Date getAddedAt()
	{
		return addedAt;
	}
	
	public String getCaption()
	{
		return caption;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public void setAddedAt(Date addedAt)
	{
		this.addedAt = addedAt;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}
	
	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}
	
}
