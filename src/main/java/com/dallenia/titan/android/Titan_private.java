/*
 * Maps the outcome of an HTTP transfer to a titan_error. A completed transfer always gives
 * success, whatever the status code.
 */
package com.dallenia.titan.android;

class Titan_private {
	public static titan_error convert_httpStatus2titan_error(boolean transfer_completed,int http_status) {
		if(transfer_completed) {
			return titan_error.titan_error_success; //we are ok
		}

		// Any status not listed below falls back to titan_error_send, including 2xx codes when the
		// transfer did not complete. For example, 500 yields titan_error_send and 404 yields
		// titan_error_URL_not_found.
		titan_error return_error = titan_error.titan_error_send;

		switch(http_status) {
		case 400:
			return_error = titan_error.titan_error_URL_bad_request;
			break;
		case 401:
			return_error = titan_error.titan_error_URL_unauthorized;
			break;
		case 403:
			return_error = titan_error.titan_error_URL_forbidden;
			break;
		case 404:
			return_error = titan_error.titan_error_URL_not_found;
			break;
		case 405:
			return_error = titan_error.titan_error_URL_not_allowed;
			break;
		case 406:
			return_error = titan_error.titan_error_URL_not_acceptable;
			break;
		case 407:
			return_error = titan_error.titan_error_proxy_auth_required;
			break;
		case 408:
			return_error = titan_error.titan_error_request_timeout;
			break;
		case 414:
			return_error = titan_error.titan_error_uri_too_long;
			break;
		}

		return return_error;
	}
}
