/*
 * Lists the supported content languages; each constant keeps a two-letter key, which toString also
 * returns, and maps to a three-letter code.
 */
package com.garsavex.models;

public enum Language {

	en("en"), de("de"), fr("fr"), it("it"), es("es");
	
	private String key;
	
	private Language(String key){
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}
	
	public String toString(){
		return key;
	}
	
	public String get3lettersKey() {
		switch (this) {
		case en:
			return "ENG";
		case de:
			return "DEU";
		case it:
			return "ITA";
		case fr:
			return "FRA";
		case es:
			return "SPA";
		default:
			return null;
		}
	}
}
