package de.evvinix.gemo.API;

import java.io.Serializable;

/**
 * One autocomplete hit as decoded from a server reply; fields are public and written only by the
 * constructor here.
 */
public class AutocompleteResponse implements Serializable{

	
	/** full name of the station*/
	public String name;
	
	/** station id*/
	public int id;
	
	/** float indicating the probability (0 to 1)*/
	public float probability;
	
	public AutocompleteResponse(String name,int id,float probability){
		this.name=name;
		this.id=id;
		this.probability=probability;
		
	}
}
