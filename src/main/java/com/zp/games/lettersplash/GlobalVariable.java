/*
 * Lazily created, process-wide holder for the Twitter client shared between the authorization
 * steps.
 */
package com.zp.games.lettersplash;

import twitter4j.Twitter;

public class GlobalVariable {
	private static GlobalVariable instance = null; 
	public Twitter twitter; 
	
	public static GlobalVariable getInstance() { 
	if(instance == null) 
		instance = new GlobalVariable(); 
	
	return instance; } 
}
