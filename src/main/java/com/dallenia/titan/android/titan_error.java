/*
 * Error codes, each with a fixed integer read through getValue. The numbers are grouped by
 * hundreds: 0 to 3 for general results, the 100s for handles, URL, path and property, the 200s for
 * sending and writing, the 300s for in-progress state, and the 400s for misused functions and null
 * inputs. 500 is the catch-all unknown code.
 */
package com.dallenia.titan.android;

public enum titan_error {
	titan_error_success                    (0  ),
	titan_error_function_not_supported     (1  ),
	titan_error_failed                     (2  ),
	titan_error_coinitialize_not_called    (3  ),
	titan_error_null_handle                (100),
	titan_error_unknown_handle             (101),
	titan_error_bad_url                    (102),
	titan_error_bad_path                   (103),
	titan_error_unknown_property           (104),
	/**
	 * Titan_private.convert_httpStatus2titan_error returns this for HTTP statuses it does not
	 * list. It maps statuses 400 to 408 and 414 onto the codes 201 to 209 that follow.
	 */
	titan_error_send                       (200),
	titan_error_URL_bad_request            (201),
	titan_error_URL_unauthorized           (202),
	titan_error_URL_forbidden              (203),
	titan_error_URL_not_found              (204),
	titan_error_URL_not_allowed            (205),
	titan_error_URL_not_acceptable         (206),
	titan_error_proxy_auth_required        (207),
	titan_error_request_timeout            (208),
	titan_error_uri_too_long               (209),
	titan_error_unknown_observe            (210),
	titan_error_write                      (211),
	titan_error_event_in_progress          (300),
	titan_error_no_event_in_progress       (301),
	titan_error_elements_in_progress       (302),
	titan_error_no_object_in_progress      (303),
	titan_error_no_array_in_progress       (304),
	titan_error_array_function_used_on_object  (400),
	titan_error_object_function_used_on_array  (401),
	titan_error_path_is_null				   (402),
	titan_error_url_is_null(403),
	titan_error_unknown                    (500);

    private int value;

    public int getValue() {
        return value;
    }

    private titan_error(int value) {
        this.value = value;
    }
}
