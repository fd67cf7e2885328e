package com.cisco.argento.transport;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthUtilities
{
	// api to log data
	private final MTAgentTenantAPI mtAgentTenantAPI;

	// Constants used for substituting into post parameters
	private static final String USERNAME_ARG = "USERNAME";
	private static final String PASSWORD_ARG = "PASSWORD";
	private static final String TOKEN_ARG = "TOKEN";

	// Login to SIO on startup for the access/refresh tokens used in the future
	// to make posts to SIO
	private final String originalInitialPostParams = "password=" + PASSWORD_ARG + "&username=" + USERNAME_ARG + "&grant_type=password";

	// Generate a refresh token for renewed access
	private final String refreshPostParams = "refresh_token=" + TOKEN_ARG + "&grant_type=refresh_token";

	// initial post parameters
	String initialPostParams = null;

	// the last valid Auth Service response (access token, refresh token, etc)
	private AuthServiceResponse currentAuthServiceResponse = null;

	private boolean wasRefresh;

	// the status of the current token - is it valid or not?
	private final AtomicBoolean currentTokenStatus = new AtomicBoolean(true);
	
	private boolean isEnabledOrDisabledForTesting = true;

	// When is our token expired? Go get a new one before then.
	// Correct for clock skew and network delays, don't try and reuse a token as
	// soon as it hits zero.
	private static final long REFRESH_TIME_PADDING = 120000L;
	private static final long MINUTE_MS = 60000L;

	// When unit testing we need to run fast - just use a very short wait time
	public static final long UT_FAILURE_MODE_WAIT_TIME_MS = 3000L;

	// Monitoring data
	private long requests;
	private long refreshRequests;
	private long errors;
	private long refreshErrors;
	private String lastError;
	private long tokenExpirationTime;
	private long tokenExpirationTimeInFailureMode;
	private long failureModeFailures;
	private boolean inFailureMode;
	private boolean hadSuccess;

	// used in Unit Testing
	private boolean forceNetworkForUT;
	
	static final String AUTH_SERVICE_PURPOSE = "Authentication";

	public AuthUtilities(MTAgentTenantAPI mtAgentTenantAPI)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	public boolean verifyOrGetAValidToken()
	{
		// We can make a request because the request delta is reset to zero if a
		// failure occurs
		// one more consideration - Have we passed the expiration period? If YES
		// to either of these,
		// then we want to update our token and status.

		long currentStamp = System.currentTimeMillis();

		// Deal with initial request conditions / parameters
		if (requests == 0)
		{
			// Initialize the post parameters once
			initPostParamsLogin();
		}
		else
		{
			// After starting, if we don't have a token and it isn't time to
			// retry, do nothing.
			// Don't overload the server when Agent - SIO link is down.
			if (!hadSuccess)
			{
				// at the first success in failure mode this skips check and
				// updates token
				if (isFailureModeFailure(currentStamp))
					return false;
			}
		}
		if (currentStamp >= tokenExpirationTime || !currentTokenStatus.get())
		{
			// if we get to here then we know that our token is bad, or expired,
			// so try to get a new one
			// we have already checked against the number of errors and our
			// expiration/failure mode timer
			_getValidTokenForExpiredOrBadToken();

			// save off the new status and our new token, very important step
			currentTokenStatus.set((currentAuthServiceResponse != null));
			tokenExpirationTime = calculateTokenExpiration();
		}

		return (currentAuthServiceResponse != null);
	}

	/**
	 * After errors trying to connect to SIO we enter a failure mode wherein we
	 * wait a very long time before retrying.
	 * 
	 * @param currentStamp
	 */
	private void setFailureModeWaitDuration(long currentStamp)
	{
		// For Unit Testing we go in and out of the Failure Mode within one
		// test case and cannot wait too long
		if (mtAgentTenantAPI.isUnitTesting())
			tokenExpirationTimeInFailureMode = currentStamp + UT_FAILURE_MODE_WAIT_TIME_MS;
		else
			tokenExpirationTimeInFailureMode = currentStamp + (errors * MINUTE_MS * AgentPolicy.getPolicy().getAuthServiceFailureModeFactor());
	}

	/**
	 * Allows for the Auth Service testing UI to "break" the service.
	 * 
	 * @param isEnabledOrDisabledForTesting
	 * @return a status message
	 */
	public String setEnabledForTest(boolean isEnabledOrDisabledForTesting)
	{
		this.isEnabledOrDisabledForTesting = isEnabledOrDisabledForTesting;
		
		// if we are disabling then clear the current token, stopping use of old
		// tokens
		if (!isEnabledOrDisabledForTesting)
			clearAuthServiceToken();
		else
		{
			// If enabling and we don't have a valid token then verify one...
			if (currentAuthServiceResponse == null)
				_getValidTokenForExpiredOrBadToken();
		}

		return "Auth Service Testing now setting the service to " + isEnabledOrDisabledForTesting;
	}

	/**
	 * Have we had errors and entered failure mode, and if yes, if we are now
	 * out of failure mode then set a new next wait time and allow the next try
	 * at getting a valid token.
	 * 
	 * @param currentStamp
	 * @return boolean
	 */
	private boolean isFailureModeFailure(long currentStamp)
	{
		if (errors >= AgentPolicy.getPolicy().getAuthServiceFailureModeCount())
		{
			if (!inFailureMode)
			{
				// We have just entered failure mode, log this and set the
				// initial wait time
				mtAgentTenantAPI.logWarning("We have now entered failure mode with the Auth Service...");
				setFailureModeWaitDuration(currentStamp);
			}

			// still in failure mode, check our next wait time
			inFailureMode = true;
			if (currentStamp < tokenExpirationTimeInFailureMode)
			{
				// we are still in failure mode waiting for the next retry period
				failureModeFailures++;
				return true;
			}
			// it is time for a new update attempt
			setFailureModeWaitDuration(currentStamp);
		}
		return false;
	}

	/**
	 * Load the post parameters to login and get our first access/refresh tokens
	 */
	public void initPostParamsLogin()
	{
		if (AgentPolicy.getPolicy().getAuthServiceUser() == null)
			throw new IllegalArgumentException("The Auth Service username is null...");
		if (AgentPolicy.getPolicy().getAuthServicePassword() == null)
			throw new IllegalArgumentException("The Auth Service password is null...");

		initPostParamsLogin(AgentPolicy.getPolicy().getAuthServiceUser(), AgentPolicy.getPolicy().getAuthServicePassword());
	}

	/**
	 * private method to finally initialize our "post" parameters.
	 * 
	 * @param name
	 * @param password
	 */
	private void initPostParamsLogin(String name, String password)
	{
		// save off our high value tokens for use in future authentications
		// Note: the only constant is that the token key names (username,
		// password) are fixed
		initialPostParams = originalInitialPostParams.replace(USERNAME_ARG, URLEncoder.encode(name, StandardCharsets.UTF_8)).replace(PASSWORD_ARG, URLEncoder.encode(password, StandardCharsets.UTF_8));
	}

	/**
	 * Return the time from now in millis when our current authservice token
	 * expires
	 * 
	 * @return long millis when token will expire
	 */
	private long calculateTokenExpiration()
	{
		// save off the token expiration time...with padding, in millis. Be
		// sure we get a new one before the expiration date!
		long tokenExpirationTimeDelta = (currentAuthServiceResponse != null) ? currentAuthServiceResponse.expires_in * 1000 - REFRESH_TIME_PADDING : 0;
		return System.currentTimeMillis() + tokenExpirationTimeDelta;
	}

	/**
	 * Get our current Auth Service token, renewing as needed.
	 */
	private void _getValidTokenForExpiredOrBadToken()
	{
		StringBuilder errorBuffer = new StringBuilder();
		this.currentAuthServiceResponse = sendAuthServiceRequestForToken(errorBuffer, forceNetworkForUT);

		// first request tracing
		if (requests == 1)
		{
			if (this.currentAuthServiceResponse == null)
				mtAgentTenantAPI.log("Initial Auth Service Response, error: " + errorBuffer);
			else
				mtAgentTenantAPI.log("Initial Auth Service Response, have a valid token: " + (mtAgentTenantAPI.isAllowDetailedLogging() ? getCurrentAccessToken() : mtAgentTenantAPI.getMaskReplacement(getCurrentAccessToken())));
		}

		if (errorBuffer.length() > 0)
		{
			lastError = errorBuffer.toString();
			if (currentTokenStatus.get())
				mtAgentTenantAPI.logError("Error with the Auth Service query: " + errorBuffer);
		}
		else
		{
			if (!currentTokenStatus.get())
			{
				// if we were down and now we are up go back to normal from the
				// failure mode
				if (isInFailureMode())
					inFailureMode = false;
				
				mtAgentTenantAPI.log("Auth Service query is now working...");
			}
		}
	}

	/**
	 * Send a request to the Auth Service
	 * 
	 * @param errorBuffer
	 * @param makeCallForUT
	 *            - allows unit testing with a real connection to an Auth
	 *            Service
	 * @return A reference to the new AuthServiceResponse
	 */
	public AuthServiceResponse sendAuthServiceRequestForToken(StringBuilder errorBuffer, boolean makeCallForUT)
	{
		// errorBuffer, cleared for reuse
		errorBuffer.setLength(0);

		byte[] response = null;
		byte[] request = null;
		requests++;

		// Should we use the original post parameters or should we do a refresh
		// get?
		// If we have an initial response, then we try to use the refresh token
		// instead of the original
		// username/password login.
		wasRefresh = currentAuthServiceResponse != null;
		if (wasRefresh)
		{
			refreshRequests++;
			// Insert the refresh token:
			request = refreshPostParams.replace(TOKEN_ARG, URLEncoder.encode(currentAuthServiceResponse.refresh_token, StandardCharsets.UTF_8)).getBytes();
		}
		else
		{
			request = initialPostParams.getBytes();
		}

		response = ArgentoPicoContainer.getInstance(NetworkUtilities.class).genericHTTPRequest(false, true, makeCallForUT, AgentPolicy.getPolicy().getAuthServiceURL(), AUTH_SERVICE_PURPOSE, "POST", "application/x-www-form-urlencoded; charset=utf-8", request, 
				errorBuffer);

		if (isEnabledOrDisabledForTesting == false)
		{
			errorBuffer.setLength(0);
			errorBuffer.append("This is a Test Error to check Agent Response to Auth Service issues...");
		}

		if (errorBuffer.length() > 0)
		{
			// Failure mode applies again until the next successful request
			hadSuccess = false;
			errors++;
			if (wasRefresh)
				refreshErrors++;
			return null;
		}

		AuthServiceResponse thisResponse = null;
		try
		{
			thisResponse = new ObjectMapper().readValue(new String(response), AuthServiceResponse.class);
			currentAuthServiceResponse = thisResponse;
			hadSuccess = true;
		}
		catch (Exception e)
		{
			errorBuffer.append(e.toString());
		}

		return thisResponse;
	}

	/**
	 * Irrespective of the current path, just set the current AuthResponse
	 * Token(s) to null so that we then force a new token request.
	 */
	public void clearAuthServiceToken()
	{
		currentAuthServiceResponse = null;
		currentTokenStatus.set(false);
	}

	public boolean wasRefresh()
	{
		return wasRefresh;
	}

	public void setForceNetworkForUT(boolean forceNetworkForUT)
	{
		this.forceNetworkForUT = forceNetworkForUT;
	}

	public void resetForUT()
	{
		currentTokenStatus.set(false);
		clearAuthServiceToken();
		requests = 0;
		errors = 0;
		refreshRequests = 0;
		refreshErrors = 0;
		inFailureMode = false;
		hadSuccess = false;
		tokenExpirationTimeInFailureMode = 0;
	}

	public String getStats()
	{
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br>Enabled: " + AgentPolicy.getPolicy().isManagementServerIsAuthService());
		sbuf.append("<br>Service URL: " + AgentPolicy.getPolicy().getAuthServiceURL());
		sbuf.append("<br>Current Token: " + getCurrentAccessToken());
		sbuf.append("<br>Refresh Token: " + getCurrentRefreshToken());
		sbuf.append("<br>Token Expiration: " + getTokenExpiration());
		sbuf.append("<br>Next Update: " + new Date(tokenExpirationTime).toString());
		sbuf.append("<br>Requests: " + requests);
		sbuf.append("<br>Refresh Requests: " + refreshRequests);
		sbuf.append("<br>Errors: " + errors);
		sbuf.append("<br>Refresh Errors: " + refreshErrors);
		sbuf.append("<br>Last Errors: " + lastError);
		sbuf.append("<br>In Failure Mode: " + inFailureMode);
		sbuf.append("<br>Failure Mode Errors: " + failureModeFailures);
		sbuf.append("<br>Failure Mode Wait Time: " + new Date(tokenExpirationTimeInFailureMode).toString());

		return sbuf.toString();
	}

	public String getCurrentAccessToken()
	{
		return (currentAuthServiceResponse != null) ? currentAuthServiceResponse.access_token : null;
	}

	public String getCurrentRefreshToken()
	{
		return (currentAuthServiceResponse != null) ? currentAuthServiceResponse.refresh_token : null;
	}

	public long getTokenExpiration()
	{
		return (currentAuthServiceResponse != null) ? currentAuthServiceResponse.expires_in : 0;
	}

	public String showStatus()
	{
		return (isWorking()) ? "Have Valid Token" : "Is Broken";
	}

	public boolean isWorking()
	{
		return currentTokenStatus.get();
	}

	public boolean isWasRefresh()
	{
		return wasRefresh;
	}

	public long getRequests()
	{
		return requests;
	}

	public long getRefreshRequests()
	{
		return refreshRequests;
	}

	public long getErrors()
	{
		return errors;
	}

	public long getRefreshErrors()
	{
		return refreshErrors;
	}

	public String getLastError()
	{
		return lastError;
	}

	public long getFailureModeFailures()
	{
		return failureModeFailures;
	}

	public boolean isInFailureMode()
	{
		return inFailureMode;
	}

	public boolean isHadSuccess()
	{
		return hadSuccess;
	}
}
