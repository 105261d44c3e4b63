/*
 * Defines two enums of analytics reasons and codes, and maps each credentials operation code to a
 * readable description.
 */
package com.dallenia.analytics;

public class AnalyticsReportingData {

	/**
	 * Constants carry no fields; their ordinals follow declaration order, so inserting a constant
	 * shifts every later ordinal.
	 */
	public static enum UserActionEventReason
	{
		E_USERACTIONREASON_UNKNOWN,
		E_USERACTIONREASON_SCREEN_ON,
		E_USERACTIONREASON_SCREEN_OFF,
		E_USERACTIONREASON_RADIO_ON,
		E_USERACTIONREASON_RADIO_OFF,
		E_USERACTIONREASON_LOCATION_ENABLED,
		E_USERACTIONREASON_LOCATION_DISABLED,
		E_USERACTIONREASON_APP_RESIDUAL_NETWORKS_VIEWED,
		E_USERACTIONREASON_APP_RESIDUAL_NETWORKS_REMOVED,
		E_USERACTIONREASON_LOCATION_PERMISSION_GRANTED,
		E_USERACTIONREASON_LOCATION_PERMISSION_DENIED,				
	};	
	
	public static enum APICredentialsOperationCode
	{
		API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_SUPPLICANT_AUTH_ERROR,
		API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_WISPR_AUTH_ERROR,
		API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST,
		API_CRED_OP_LOGIN_FAILED_INTENT_SENT_TO_HOST,
		API_CRED_OP_RESIDUAL_CARRIER_NETWORKS_RECEIVED,		
	};

	/**
	 * Each of the five constants has a case, so the empty-string default is returned only for a
	 * constant added without one. A null argument throws NullPointerException, because switching
	 * on an enum dereferences it.
	 */
	public static String APICredentialsOperationCodeDesc( APICredentialsOperationCode eCode )
	{
		String errordesc = "";
		
		switch( eCode )
		{
			case API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_SUPPLICANT_AUTH_ERROR:
			{
				errordesc = "API credentials cleared for supplicant auth error";
			}
			break;
			
			case API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_WISPR_AUTH_ERROR:
			{
				errordesc = "API credentials cleared for WISPR auth error";
			}
			break;

			case API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST:
			{
				errordesc = "API credentials cleared by host";
			}
			break;

			case API_CRED_OP_LOGIN_FAILED_INTENT_SENT_TO_HOST:
			{
				errordesc = "LOGIN_FAILED intent sent to host";
			}
			break;

			case API_CRED_OP_RESIDUAL_CARRIER_NETWORKS_RECEIVED:
			{
				errordesc = "Host received Residual Carrier Network Available Notification";
			}
			break;
		}
		
		return errordesc;
	}

}
