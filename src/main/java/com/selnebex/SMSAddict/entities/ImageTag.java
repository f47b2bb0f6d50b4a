/*
 * Pairs an id with a name, both stored as strings.
 */
package com.selnebex.SMSAddict.entities;

public class ImageTag {
    public String id;
    public String name;
    
    public ImageTag(String id, String name){
    	this.id = id;
    	this.name = name;    	
    }
}
