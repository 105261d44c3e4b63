/*
 * Holds eight string settings: a URL, file paths, identifiers, an application version and
 * certificate files. Each starts as an empty string rather than null.
 */
package com.dallenia.titan.android;

class titan_initialization_parameters {
	public String m_titan_url;
	public String m_event_log_path;
	public String m_unique_id_file_path;
	public String m_unique_id;
	public String m_application_id;
	public String m_application_version;
	public String m_certificate_file;
	public String m_certificate_credentials_file;

	public titan_initialization_parameters() {
		m_titan_url = "";
		m_event_log_path = "";
		m_unique_id_file_path = "";
		m_unique_id = "";
		m_application_id = "";
		m_application_version = "";
		m_certificate_file = "";
		m_certificate_credentials_file = "";
	}
}
