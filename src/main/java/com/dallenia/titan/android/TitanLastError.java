/*
 * Holds a titan_error code and a text description, starting as titan_error_success with an empty
 * description. setError replaces both, setCode and setDesc replace one each, and clear restores
 * the starting state.
 */
package com.dallenia.titan.android;

public class TitanLastError {
	private titan_error m_error;
	private String m_desc;

	public TitanLastError() {
		this.m_error = titan_error.titan_error_success;
		this.m_desc = "";
	}
	
	public TitanLastError(titan_error error, String desc) {
		this.m_error = error;
		this.m_desc = desc;
	}
	
	public titan_error getCode() {
		return this.m_error;
	}
	
	public String getDesc() {
		return this.m_desc;
	}
	
	public void setError(titan_error error, String desc) {
		this.m_error = error;
		this.m_desc = desc;
	}
	
	public void setCode(titan_error error) {
		this.m_error = error;
	}
	
	public void setDesc(String desc) {
		this.m_desc = desc;
	}
	
	public void clear() {
		this.m_error = titan_error.titan_error_success;
		this.m_desc = "";
	}
}
