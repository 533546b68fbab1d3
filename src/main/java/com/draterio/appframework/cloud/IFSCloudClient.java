/*
 * Sends JSON and binary requests to a cloud service over one shared, lazily built Apache HTTP
 * client, and turns the responses into Gson-mapped objects, JSONArrays or raw entities. Each entry
 * point resolves an account and builds a URL from the account's cloud address, a resource path
 * type and the URL parameters held in mUrlParameters. It then hands off to a retry wrapper that
 * fetches the auth token, runs the request and repeats it once after a session timeout. The inner
 * request loops add auth, app and locale headers, retry once on I/O failure, and pass each
 * response to checkStatus, which records or drops the per-account session ID and maps error
 * headers to typed exceptions. The context, app info, compression flag, client and session table
 * are static, so every instance shares them, and each entry point except checkCredentials clears
 * the URL parameters when it finishes.
 */
package com.draterio.appframework.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draterio.appbase.R;
import com.draterio.appframework.AccountHelper;
import com.draterio.appframework.IFSCloudAppInfo;
import com.draterio.appframework.accounts.IFSAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Concrete connector for the cloud service; the overriding methods take their account from
 * getAccount, while the overloads let a caller pass an account or base address directly.
 */
final class IFSCloudClient extends ResourceConnector {

  @SuppressWarnings("unused")
	private static final String TAG = IFSCloudClient.class.getSimpleName();

  /**
   * Request and response header names; AUTH_HEADER is used both ways, carrying credentials out and
   * a session ID back.
   */
  private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
  private static final String APP_HEADER = "X-IFSCloud-App";
  private static final String APP_PROTOCOL_HEADER = "X-IFSCloud-AppProtocol";
  private static final String CLOUD_ERROR_HEADER = "X-IFSCloud-CloudError";
  private static final String CLOUD_RESOURCE_ERROR_HEADER = "X-IFSCloud-ResourceError";
  private static final String CLOUD_APP_ERROR = "X-IFSCloud-AppError";
  /**
   * Codes matched against the first colon-separated part of the app error or authorization error
   * header in checkStatus.
   */
  private static final String ERROR_SESSION_TIMEOUT = "ERROR_SESSION_TIMEOUT";
  private static final String ERROR_APP_VERSION = "ERROR_APP_VERSION";
  private static final String ERROR_APP_NOT_FOUND = "ERROR_APP_NOT_FOUND";
  private static final String ERROR_APP_CONFIG_NOT_FOUND = "ERROR_APP_CONFIG_NOT_FOUND";
  private static final String ERROR_APP_RESOURCE_NOT_FOUND = "ERROR_APP_RESOURCE_NOT_FOUND";
  private static final String APP_DEVICE_PENDING_APPROVAL = "APP_DEVICE_PENDING_APPROVAL";
  private static final String APP_DEVICE_REGISTRATION_REQUEST_SENT = "APP_DEVICE_REGISTRATION_REQUEST_SENT";
  private static final String ERROR_APP_DEVICE_REJECTED = "ERROR_APP_DEVICE_REJECTED";
  private static final String AUTHORIZATION_ERROR_HEADER = "X-IFSCloud-AuthorizationError";
  /**
   * Prefixes for the AUTH_HEADER value; "session:" is also stripped from the value the server
   * returns on success.
   */
  private static final String SEND_SESSION = "session:";
  private static final String SEND_AUTHENTICATE = "authenticate:";
  private static final String USER_AGENT = "IFSAndroidClient/1.0";
  private static final String LOCALE_HEADER = "X-IFSCloud-Locale";

  /**
   * Path segments placed between the base address and the resource name by createFinalTarget.
   */
  private static final String TYPE_JSON_RESOURCE = "Downlink.svc/resource/";
  private static final String TYPE_BINARY_RESOURCE = "Downlink.svc/binaryresource/";

  /**
   * Action codes; any value other than DO_PUT or DO_BINARY_GET produces a POST, so reads are sent
   * as POSTs with the request record as body.
   */
  private static final int DO_POST = 1;
  private static final int DO_PUT = 2;
  private static final int DO_BINARY_GET = 3;
  /**
   * 1.5 minutes, i.e. 90000 ms, used for connect, socket and pool-wait timeouts.
   */
  private static final int GENERAL_TIMEOUT = (int) (DateUtils.MINUTE_IN_MILLIS * 1.5);
  private static final int MAX_TOTAL_CONNECTIONS = 10;
  private static final int MAX_CONNECTIONS_PER_ROUTE = 5;
  /**
   * Account manager versions at or below this get the token fetched again right after it is
   * invalidated.
   */
  private static final int ACCOUNT_COMPATIBILITY_MODE_VERSION = 7;

  /**
   * Replaced by every constructor call and read under mContextLock, so all instances use the most
   * recently supplied application context.
   */
  private static volatile Context mContext;
  private static IFSCloudAppInfo appInfo;
  private static boolean mCompress = false;
  /**
   * Built lazily by createClient and shared by all instances and threads; its connection manager
   * is thread-safe.
   */
  private static DefaultHttpClient sClient;

  /**
   * versionCode of the account manager package, or 0 when that package is not installed.
   */
  private static int accountManagerVersion;
  /**
   * Maps an account's unique ID to the last session ID the server returned for it; all reads and
   * writes happen under mSessionLock.
   */
  private static HashMap<String, String> sessionTable = new HashMap<String, String>();
  private static final Object mSessionLock = new Object();
  private static final Object mContextLock = new Object();

  /**
   * Stores the application context rather than the passed one, so the static field does not keep a
   * shorter-lived context alive.
   */
  IFSCloudClient(Context context) {
    Context appContext;
    synchronized (mContextLock) {
      mContext = context.getApplicationContext();
      appContext = mContext;
    }
    appInfo = IFSCloudAppInfo.getInstance(appContext);
    
    /* store current IFS Account Manager version information. This information will be used to check account compatibility */
    try {
      // Looks up the installed account manager package; a missing package leaves the version at 0,
      // which counts as compatibility mode.
      PackageInfo pi = appContext.getPackageManager().getPackageInfo(AccountHelper.ACCOUNT_MANAGER, PackageManager.GET_META_DATA);
      accountManagerVersion = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      accountManagerVersion = 0;
    }
  }

  @Override
  boolean isOnline() {
    Context appContext;
    synchronized (mContextLock) {
      appContext = mContext;
    }
    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      if (networkInfo != null) {
        return networkInfo.isConnectedOrConnecting();
      }
    }
    return false;
  }

  @Override
  final Object put(String target, Object request, Class<?> responseClass) throws CloudException {
    IFSAccount account = getAccount();
    return put(account, target, request, responseClass);
  }

  /**
   * Rejects an empty target or null record before any network work; the finally block clears URL
   * parameters even when validation or the request throws, so they never carry into the next call.
   */
  final Object put(IFSAccount account, String target, Object request, Class<?> responseClass) throws CloudException {
    Object result;
    try {
      validatePutParams(target, request);
      String finalTarget = createFinalTarget(account.getCloudAddress(), TYPE_JSON_RESOURCE, target);
      result = getOrPutOrPostWithRetry(DO_PUT, finalTarget, request, responseClass, account);
    } finally {
      clearURLParameters();
    }
    return result;
  }

  @Override
  final BinaryCloudResult binaryGet(String target) throws CloudException {
    IFSAccount account = getAccount();
    return binaryGet(account, target);
  }

  /**
   * The DO_BINARY_GET path returns the unread HttpEntity, so the cast holds and the connection
   * stays leased until the BinaryCloudResult's content is consumed.
   */
  final BinaryCloudResult binaryGet(IFSAccount account, String target) throws CloudException {
    try {
      String finalTarget = createFinalTarget(account.getCloudAddress(), TYPE_BINARY_RESOURCE, target);
      return new BinaryCloudResult((HttpEntity) getOrPutOrPostWithRetry(DO_BINARY_GET, finalTarget, null, null, account));
    } finally {
      clearURLParameters();
    }
  }

  @Override
  final Object get(String target, Object request, Class<?> responseClass) throws CloudException {
    IFSAccount account = getAccount();
    return get(account, target, request, responseClass);
  }

  /**
   * Customer might want to receive the response as a JSONArray in some circumstances where the responseClass(objects which had been/ are
   * about to be generated for the client to use) cannot be used.
   */
  @Override
  final JSONArray getJSON(String target, Object request) throws CloudException {
    IFSAccount account = getAccount();
    return getJSON(account, target, request);
  }

  /**
   * Validates the built URL rather than the bare target, so pageSize and page may come either from
   * the target string or from the URL parameters.
   */
  final Object get(IFSAccount account, String target, Object request, Class<?> responseClass) throws CloudException {
    Object result;
    try {
      validateGetParams(target);
      String finalTarget = createFinalTarget(account.getCloudAddress(), TYPE_JSON_RESOURCE, target);
      validateTarget(finalTarget);
      result = getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, account);
    } finally {
      clearURLParameters();
    }
    return result;
  }

  /**
   * See {@link IFSCloudClient#getJSON(String, Object)} 
   */
  final JSONArray getJSON(IFSAccount account, String target, Object request) throws CloudException {
    JSONArray result;
    try {
      validateGetParams(target);
      String finalTarget = createFinalTarget(account.getCloudAddress(), TYPE_JSON_RESOURCE, target);
      validateTarget(finalTarget);
      result = getOrPutOrPostWithRetryJSON(DO_POST, finalTarget, request, account);
    } finally {
      clearURLParameters();
    }
    return result;
  }

  /**
   * Check valid authentication credentials directly against Cloud Services.
   * 
   * @throws UnauthorizedException
   * @throws CloudException
   */
  final void checkCredentials(String baseAddress, String token) throws CloudException {
    String finalTarget = createFinalTarget(baseAddress, TYPE_JSON_RESOURCE, "Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0");
    AuthenticationDummy[] arr = (AuthenticationDummy[]) internalPutOrPost(DO_POST, finalTarget, new Object(), AuthenticationDummy[].class, null, token);
    // An empty result, or a first element whose Status is not "ok" (ignoring case), counts as
    // failed authentication.
    if (arr == null || arr.length <= 0 || !arr[0].Status.equalsIgnoreCase("ok")) {
      throw new UnauthorizedException("Unknown authentication error.");
    }
  }

  @Override
  final Object getNoAuthentication(String target, Object request, Class<?> responseClass) throws CloudException {
    IFSAccount account = getAccount();
    return getNoAuthentication(account, target, request, responseClass);
  }

  /**
   * A null account is passed down, so no token is fetched and no auth header is sent, although the
   * account's cloud address still forms the URL.
   */
  final Object getNoAuthentication(IFSAccount account, String target, Object request, Class<?> responseClass) throws CloudException {
    Object result;
    try {
      validateGetParams(target);
      String finalTarget = createFinalTarget(account.getCloudAddress(), TYPE_JSON_RESOURCE, target);
      validateTarget(finalTarget);
      result = getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, null);
    } finally {
      clearURLParameters();
    }
    return result;
  }

  /**
   * Variant that takes the base address directly, for calls made without any account.
   */
  final Object getNoAuthentication(String baseUrl, String target, Object request, Class<?> responseClass) throws CloudException {
    Object result;
    try {
      validateGetParams(target);
      String finalTarget = createFinalTarget(baseUrl, TYPE_JSON_RESOURCE, target);
      validateTarget(finalTarget);
      result = getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, null);
    } finally {
      clearURLParameters();
    }
    return result;
  }

  /**
   * Rebuilds the shared client without the gzip request interceptor; this affects every instance,
   * since the client is static.
   */
  final void disableCompression() {
    mCompress = false;
    createClient(true);
  }

  private void validatePutParams(String target, Object request) {
    if (target == null || target.length() < 1) {
      throw new IllegalArgumentException("Invalid cloud target");
    }
    if (request == null) {
      throw new IllegalArgumentException("Null record is not allowed");
    }
  }

  private void validateGetParams(String target) {
    if (target == null || target.length() < 1) {
      throw new IllegalArgumentException("Invalid cloud target");
    }
  }

  /**
   * Subclass of UnauthorizedException so that the retry wrapper can catch it first and repeat the
   * request instead of invalidating the token.
   */
  private static final class SecuritySessionTimeoutException extends UnauthorizedException {
    private static final long serialVersionUID = 2445957028817150991L;
  }

  /**
   * After a session timeout, checkStatus has already removed the session ID, so the single repeat
   * sends "authenticate:" with the same token. On any other UnauthorizedException the token is
   * invalidated so the next call fetches a fresh one, and the exception is rethrown.
   */
  private Object getOrPutOrPostWithRetry(int action, String target, Object requestRecord, Class<?> responseClass, IFSAccount account)
      throws CloudException {

    if (!isOnline()) {
      throw new OfflineException();
    }

    String token = null;

    Context appContext;
    synchronized (mContextLock) {
      appContext = mContext;
    }

    if (account != null) {
      token = account.getAuthToken(true);
      if (token == null) {
        throw new UnauthorizedException(String.format(appContext.getString(R.string.ifscloudclient_invalid_auth_token), account.getName()));
      }
    }

    Object response;
    try {
      if (action == DO_BINARY_GET) {
        response = internalBinaryGet(target, account, token);
      } else {
        response = internalPutOrPost(action, target, requestRecord, responseClass, account, token);
      }
    } catch (SecuritySessionTimeoutException e) {
      // If the session timed out, try again once
      if (action == DO_BINARY_GET) {
        response = internalBinaryGet(target, account, token);
      } else {
        response = internalPutOrPost(action, target, requestRecord, responseClass, account, token);
      }
    } catch (UnauthorizedException e) {
      // Invalidate the token that is currently being used and then throw the exception.
      if (account != null) {
        account.invalidateAuthToken(token);
        // Compatibility mode for older IFS Account Manager versions: fetch the token again
        if (accountManagerVersion <= ACCOUNT_COMPATIBILITY_MODE_VERSION) {
          account.getAuthToken(true);
        }
      }
      throw e;
    }

    return response;
  }
    
  /**
   * See {@link IFSCloudClient#getOrPutOrPostWithRetry(int, String, Object, Class, IFSAccount)}
   */
  private JSONArray getOrPutOrPostWithRetryJSON(int action, String target, Object requestRecord, IFSAccount account) throws CloudException {
    if (!isOnline()) {
      throw new OfflineException();
    }
    String token = null;
    Context appContext;
    synchronized (mContextLock) {
      appContext = mContext;
    }

    if (account != null) {
      token = account.getAuthToken(true);
      if (token == null) {
        throw new UnauthorizedException(String.format(appContext.getString(R.string.ifscloudclient_invalid_auth_token), account.getName()));
      }
    }

    JSONArray response;
    try {
        response = internalPutOrPostJSON(action, target, requestRecord, account, token);
    } catch (SecuritySessionTimeoutException e) {
        response = internalPutOrPostJSON(action, target, requestRecord, account, token);
    } catch (UnauthorizedException e) {
        account.invalidateAuthToken(token);        
        if (accountManagerVersion <= ACCOUNT_COMPATIBILITY_MODE_VERSION) {
          account.getAuthToken(true);
        }
        throw e;
    }
    return response;
  }

  /**
   * Makes at most two attempts. An IOException triggers the second attempt, while
   * ClientProtocolException, a subclass of IOException, is caught first and never retried.
   */
  private HttpEntity internalBinaryGet(String target, IFSAccount account, String token) throws CloudException {
    createClient(false);

    // Counts from 1 and goes up on each IOException: the first failure makes it 2 and loops, the
    // second makes it 3 and throws.
    int attempts = 1;
    while (true) {
      // A fresh request with fresh headers is built for each attempt.
      HttpGet request = new HttpGet(target);
      try {

        // setup compression
        request.setHeader("Accept-Encoding", "gzip");
        request.setHeader("Connection", "Keep-Alive");

        if (mCompress) {
          request.setHeader("Content-Encoding", "gzip");
        }

        // Add authorization or session header if we have them
        addAuthHeaders(request, account, token);
        addLocaleHeader(request);

        if (!isOnline()) {
          throw new OfflineException();
        }
        HttpResponse response = sClient.execute(request);
        // The entity is returned unread, so the caller owns the connection until its content is
        // consumed.
        return checkStatus(target, response, null, account).getEntity();
      } catch (ClientProtocolException e) {
        Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + target, e);
        throw new CloudException(e);
      } catch (IOException e) {
        Log.e(TAG, "internalBinaryGet: IOException calling " + target, e);
        attempts++;
        if (attempts > 2) {
          throw new CloudException(e);
        }
      }
    }

  }

  /**
   * Builds a PUT for DO_PUT and otherwise a POST, sends the record as a JSON body, and makes at
   * most two attempts on IOException, as in internalBinaryGet.
   */
  private Object internalPutOrPost(int action, String target, Object requestRecord, Class<?> responseClass, IFSAccount account, String token)
      throws CloudException {
    createClient(false);

    int attempts = 1;
    boolean doRetry = true;
    Object result = null;

    while (doRetry) {

      HttpRequestBase request;
      // Set up the Request method and Entity
      if (action == DO_PUT) {
        request = new HttpPut(target);
      } else {
        request = new HttpPost(target);
      }

      // Cleared at the start of each attempt so a failed pass leaves no partial result.
      result = null;
      try {
        // setup entities
        HttpEntity entity = new EntityTemplate(new CloudRecordProducer(requestRecord));
        ((HttpEntityEnclosingRequestBase) request).setEntity(entity);

        // setup compression and "Keep Alive"
        request.setHeader("Accept-Encoding", "gzip");
        request.setHeader("Connection", "Keep-Alive");

        if (mCompress) {
          request.setHeader("Content-Encoding", "gzip");
        }

        // Add authorization or session header if we have them
        addAuthHeaders(request, account, token);
        addLocaleHeader(request);

        if (!isOnline()) {
          throw new OfflineException();
        }

        // make request and check status.
        // A CloudException will be thrown here if status is failure
        HttpResponse response = checkStatus(target, sClient.execute(request), responseClass, account);
        // An IOException while reading the body, including one rethrown from Gson, sends the whole
        // request again on the next pass.
        result = createResultObject(response, responseClass);
        doRetry = false;
      } catch (ClientProtocolException e) {
        Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
        throw new CloudException(e);
      } catch (IOException e) {
        Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
        attempts++;
        if (attempts > 2) {
          throw new CloudException(e);
        }
      }
    }
    return result;
  }
  
  /**
   * See {@link IFSCloudClient#internalPutOrPost(int, String, Object, Class, IFSAccount, String)}
   */
  private JSONArray internalPutOrPostJSON(int action, String target, Object requestRecord, IFSAccount account, String token)
          throws CloudException {
    // Same loop as internalPutOrPost, but the body is parsed into a JSONArray.
    createClient(false);

    int attempts = 1;
    boolean doRetry = true;
    JSONArray result = null;

    while (doRetry) {

      HttpRequestBase request;
      // Set up the Request method and Entity
      if (action == DO_PUT) {
        request = new HttpPut(target);
      } else {
        request = new HttpPost(target);
      }

      result = null;
      try {
        // setup entities
        HttpEntity entity = new EntityTemplate(new CloudRecordProducer(requestRecord));
        ((HttpEntityEnclosingRequestBase) request).setEntity(entity);

        // setup compression and "Keep Alive"
        request.setHeader("Accept-Encoding", "gzip");
        request.setHeader("Connection", "Keep-Alive");

        if (mCompress) {
          request.setHeader("Content-Encoding", "gzip");
        }

        // Add authorization or session header if we have them
        addAuthHeaders(request, account, token);
        addLocaleHeader(request);

        if (!isOnline()) {
          throw new OfflineException();
        }

        HttpResponse response = checkStatus(target, sClient.execute(request), null, account);
        result = createResultObjectJSON(response);
        doRetry = false;
      } catch (ClientProtocolException e) {
        Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
        throw new CloudException(e);
      } catch (IOException e) {
        Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
        attempts++;
        if (attempts > 2) {
          throw new CloudException(e);
        }
      }
    }
    return result;
  }

  /**
   * Gson reads straight from the content stream; for an empty body it yields null. A
   * JsonSyntaxException caused by an IOException is unwrapped so the caller's retry loop sees an
   * I/O failure, while any other syntax error propagates unchecked. Closing the stream in finally
   * releases the connection.
   */
  private Object createResultObject(HttpResponse response, Class<?> resultClass) throws IOException {

    InputStream responseStream = null;
    Object result = null;

    HttpEntity responseEntity = response.getEntity();
    responseStream = responseEntity.getContent();
    try {
      Gson gson = createJsonParser(false);
      try {
        result = gson.fromJson(new InputStreamReader(responseStream), resultClass);
      } catch (JsonSyntaxException jse) {
        Throwable rootCause = jse.getCause();
        if (rootCause != null && rootCause instanceof IOException) {
          throw (IOException) rootCause;
        }
        throw jse;
      }
    } finally {
      if (responseStream != null) {
        try {
          responseStream.close();
        } catch (Exception e) { /* nothing */
        }
      }
    }
    return result;
  }

  /**
   * See {@link IFSCloudClient#createResultObject(HttpResponse, Class)}
   */
  private JSONArray createResultObjectJSON(HttpResponse response) throws IOException {
    InputStream responseStream = null;
    JSONArray result = null;

    HttpEntity responseEntity = response.getEntity();
    responseStream = responseEntity.getContent();
    try {
      try {
        result = new JSONArray(readStream(responseStream));
      } catch (JsonSyntaxException jse) {
        Throwable rootCause = jse.getCause();
        if (rootCause != null && rootCause instanceof IOException) {
          throw (IOException) rootCause;
        }
        throw jse;
      } catch (JSONException e) {
        e.printStackTrace();
        result = new JSONArray();
      }
    } finally {
      if (responseStream != null) {
        try {
          responseStream.close();
        } catch (Exception e) { /* nothing */
        }
      }
    }
    return result;
  }

  /**
   * Copies the stream in 2048-character chunks until read returns -1; the stream itself is left
   * open for the caller to close.
   */
  public String readStream(InputStream is) throws IOException {
    StringWriter writer = null;

    try {
      writer = new StringWriter();
      InputStreamReader reader = new InputStreamReader(is);
      char[] data = new char[2048];
      int numRead;
      while ((numRead = reader.read(data, 0, data.length)) >= 0) {
        writer.write(data, 0, numRead);
      }
    } finally {
      writer.close();
    }
    return writer.toString();
  }

  /**
   * Example: base "B", type TYPE_JSON_RESOURCE, input "//Items" and parameters pageSize=10, page=0
   * give "B/Downlink.svc/resource/Items?pageSize=10&page=0". Leading slashes are stripped so the
   * path never has a double slash.
   */
  private String createFinalTarget(String base, String type, String in) {
    StringBuilder b = new StringBuilder(base);

    if (!base.endsWith("/")) {
      b.append("/");
    }

    String resource = in;
    while (resource.startsWith("/")) { // Strip leading /'s
      resource = resource.substring(1);
    }
    b.append(type);
    b.append(resource);

    // Add the URL parameters
    ArrayList<URLParameter> params = mUrlParameters.get();
    // With a non-null but empty parameter list, a bare "?" is still appended.
    if (params != null) {
      b.append("?");
      int size = params.size();
      for (int i = 0; i < size; ++i) {
        URLParameter p = params.get(i);
        if (i > 0) {
          b.append("&");
        }
        b.append(urlEncode(p.name));
        b.append("=");
        b.append(urlEncode(p.value));
      }
    }
    return b.toString();
  }

  /**
   * Applies form encoding, so a space becomes "+"; if the charset were rejected, the input would
   * be returned unencoded.
   */
  private String urlEncode(String in) {
    String out = in;
    try {
      out = URLEncoder.encode(out, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.wtf(TAG, "Invalid character set", e);
    }
    return out;
  }

  /**
   * Plain substring checks on the whole URL. "page=" is not a substring of "pageSize=", so a URL
   * with only "?pageSize=10" fails the second check.
   */
  private void validateTarget(String target) {
    if (target.indexOf("pageSize=") < 0) {
      throw new IllegalStateException("URL parameter pageSize is mandatory.");
    }
    if (target.indexOf("page=") < 0) {
      throw new IllegalStateException("URL parameter page is mandatory.");
    }
  }

  /**
   * Response element type for checkCredentials; its Status field is the value checked against
   * "ok".
   */
  private static final class AuthenticationDummy extends CloudResource {
    String Status;
  }

  /**
   * A known session ID takes precedence over the token, so after the first successful call an
   * account sends "session:ID" instead of "authenticate:TOKEN".
   */
  private void addAuthHeaders(HttpRequest request, IFSAccount account, String token) {

    synchronized (mSessionLock) {
      // Add Session header if we know the session ID
      if (account != null && sessionTable.containsKey(account.getUniqueId())) {
        request.addHeader(AUTH_HEADER, SEND_SESSION + sessionTable.get(account.getUniqueId()));
      }
      // If we have a token and no session add the authentication header
      else if (token != null) {
        request.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + token);
      }
    }

    // Add the App header
    if (appInfo.appName() != null) {
      // Value has the form name^id^Android^osVersion^appVersion; the protocol header is sent only
      // when an app name is present.
      request.addHeader(APP_HEADER, appInfo.appName() + "^" + appInfo.appId() + "^Android^" + appInfo.osVersion() + "^" + appInfo.appVersion());
      // Add protocol header if specified
      if (appInfo.protocolVersion() != null) {
        request.addHeader(APP_PROTOCOL_HEADER, appInfo.protocolVersion());
      }
    }

  }

  /**
   * Produces, for example, "en-US", or just "en" when the default locale has no country; setHeader
   * replaces any earlier value.
   */
  private void addLocaleHeader(HttpRequest request) {
    Locale loc = Locale.getDefault();
    StringBuilder locale = new StringBuilder();
    locale.append(loc.getLanguage());
    String country = loc.getCountry();
    if (!TextUtils.isEmpty(country)) {
      locale.append("-");
      locale.append(country);
    }

    request.setHeader(LOCALE_HEADER, locale.toString());
  }

  /**
   * Returns the response only for 200; every other status removes the account's session ID and
   * throws, so the next request falls back to the token.
   */
  private HttpResponse checkStatus(String target, HttpResponse response, Class<?> responseClass, IFSAccount account) throws UnauthorizedException, CloudException {
    int status = response.getStatusLine().getStatusCode();
    switch (status) {
    case HttpStatus.SC_OK:
      // Remember the current session ID for this account
      if (response.containsHeader(AUTH_HEADER) && account != null) {
        synchronized (mSessionLock) {
          String sessionID = response.getFirstHeader(AUTH_HEADER).getValue();
          if (sessionID.contains(SEND_SESSION)){
            sessionID = sessionID.substring(sessionID.lastIndexOf(SEND_SESSION) + SEND_SESSION.length());
          }
          sessionTable.put(account.getUniqueId(), sessionID);
        }
      }
      return response;

    case HttpStatus.SC_NOT_FOUND:
      synchronized (mSessionLock) {
        if (account != null) {
          sessionTable.remove(account.getUniqueId());
        }
      }
      // The body is not used; reading it out hands the connection back to the pool.
      EntityUtils.consumeQuietly(response.getEntity());
      if (response.containsHeader(CLOUD_APP_ERROR)) {
        String headerText = response.getFirstHeader(CLOUD_APP_ERROR).getValue();
        if (!TextUtils.isEmpty(headerText)) {
          // Only the first two parts are used, so "ERROR_APP_VERSION:too old:x" gives the message
          // "too old". Unknown codes, or a header without a colon, fall through to the generic
          // not-found error naming the target.
          String[] headerParts = headerText.split(":");
          if (headerParts.length >= 2) {
            if (ERROR_APP_RESOURCE_NOT_FOUND.equals(headerParts[0])) {
              throw new AppResourceNotFoundException(headerParts[1]);
            } else if (ERROR_APP_CONFIG_NOT_FOUND.equals(headerParts[0])) {
              throw new AppConfigException(headerParts[1]);
            } else if (ERROR_APP_NOT_FOUND.equals(headerParts[0])) {
              throw new AppNotFoundException(headerParts[1]);
            } else if (ERROR_APP_VERSION.equals(headerParts[0])) {
              throw new AppVersionException(headerParts[1]);
            }
          }
        }
      }
      Context appContext;
      synchronized (mContextLock) {
        appContext = mContext;
      }
      throw new AppResourceNotFoundException(appContext.getString(R.string.ifscloudclient_resource_not_found, target));

    case HttpStatus.SC_UNAUTHORIZED:
      synchronized (mSessionLock) {
        if (account != null) {
          sessionTable.remove(account.getUniqueId());
        }
      }

      // find out the specific error: session timeout, pending approval, rejection etc.
      if(response.containsHeader(AUTHORIZATION_ERROR_HEADER)){
        String headerText = response.getFirstHeader(AUTHORIZATION_ERROR_HEADER).getValue();
        if (!TextUtils.isEmpty(headerText)) {
          String[] headerParts = headerText.split(":");
          if (headerParts.length >= 2) {
            // Unlike the app error header above, these branches keep the whole text after "CODE:",
            // including any further colons.
            // The body is read only when no code matches, so it is released before each throw.
            if (ERROR_SESSION_TIMEOUT.equals(headerParts[0])) {
              EntityUtils.consumeQuietly(response.getEntity());
              throw new SecuritySessionTimeoutException();
            } else if (APP_DEVICE_PENDING_APPROVAL.equals(headerParts[0])) {
              EntityUtils.consumeQuietly(response.getEntity());
              // Drops the code and its colon, so "ERROR_APP_DEVICE_REJECTED:a:b" yields the
              // message "a:b".
              throw new CloudException(headerText.substring(APP_DEVICE_PENDING_APPROVAL.length()+1));
            } else if (APP_DEVICE_REGISTRATION_REQUEST_SENT.equals(headerParts[0])) {
              EntityUtils.consumeQuietly(response.getEntity());
              throw new CloudException(headerText.substring(APP_DEVICE_REGISTRATION_REQUEST_SENT.length()+1));
            } else if (ERROR_APP_DEVICE_REJECTED.equals(headerParts[0])) {
              EntityUtils.consumeQuietly(response.getEntity());
              throw new CloudException(headerText.substring(ERROR_APP_DEVICE_REJECTED.length()+1));
            }
          }
        }
      }

      // With no recognized authorization code, the body text becomes the UnauthorizedException
      // message, read line by line with "\n" after each line.
      String msg;
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder sb = new StringBuilder();
        String tmp;
        while ((tmp = br.readLine()) != null) {
          sb.append(tmp);
          sb.append("\n");
        }
        msg = sb.toString();
      } catch (IOException e) {
        EntityUtils.consumeQuietly(response.getEntity());
        throw new CloudException("Unexpected cloud response.");
      }
      throw new UnauthorizedException(msg);

    default:
      synchronized (mSessionLock) {
        if (account != null) {
          sessionTable.remove(account.getUniqueId());
        }
      }

      EntityUtils.consumeQuietly(response.getEntity());
      // CLOUD_ERROR_HEADER wins over the resource error header. For example, status 500 with
      // header value "X" gives "Unexpected http status code: 500\nX".
      String cloudErrorHeader = null;
      if (response.containsHeader(CLOUD_ERROR_HEADER)) {
        cloudErrorHeader = response.getFirstHeader(CLOUD_ERROR_HEADER).getValue();
        Log.d(TAG, cloudErrorHeader);
      } else if (response.containsHeader(CLOUD_RESOURCE_ERROR_HEADER)) {
        cloudErrorHeader = response.getFirstHeader(CLOUD_RESOURCE_ERROR_HEADER).getValue();
        Log.d(TAG, cloudErrorHeader);
      }
      throw new CloudException("Unexpected http status code: " + status + (TextUtils.isEmpty(cloudErrorHeader) ? "" : "\n" + cloudErrorHeader));
    }
  }

  /**
   * Static and synchronized, so concurrent first calls build only one client; forceCreation
   * replaces it even when one exists.
   */
  private static synchronized void createClient(boolean forceCreation) {
    if (sClient == null || forceCreation) {
      final HttpParams params = new BasicHttpParams();

      // Expect-continue is off, so bodies go out with the request headers rather than waiting for
      // a 100 response.
      HttpProtocolParams.setUseExpectContinue(params, false);
      HttpProtocolParams.setUserAgent(params, USER_AGENT);

      HttpConnectionParams.setConnectionTimeout(params, GENERAL_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, GENERAL_TIMEOUT);

      ConnManagerParams.setTimeout(params, GENERAL_TIMEOUT);

      // At most 10 pooled connections in total and 5 per host route; a request that cannot get a
      // connection within GENERAL_TIMEOUT fails.
      ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
      ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

      ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
      DefaultHttpClient client = new DefaultHttpClient(cm, params);

      if (mCompress) {
        client.addRequestInterceptor(new GzipHttpRequestInterceptor());
      }
      // The response interceptor is always installed, because every request asks for gzip via
      // Accept-Encoding.
      client.addResponseInterceptor(new GzipHttpResponseInterceptor());

      sClient = client;
    }
  }

  private static Gson createJsonParser(boolean isSend) {
    return GsonParser.createGsonParser(isSend);
  }

  /**
   * Serializes the record lazily when the client writes the request body; a null record becomes an
   * empty Object, which Gson writes as "{}".
   */
  private final class CloudRecordProducer implements ContentProducer {
    Object record;

    public CloudRecordProducer(Object record) {
      if (record == null) {
        this.record = new Object();
      } else {
        this.record = record;
      }
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
      Writer writer;
      if (mCompress) {
        GZIPOutputStream gzos = new GZIPOutputStream(outStream);
        writer = new OutputStreamWriter(gzos, "UTF-8");
      } else {
        writer = new OutputStreamWriter(outStream, "UTF-8");
      }

      Gson gson = createJsonParser(true);
      gson.toJson(this.record, writer);
      writer.flush();
    }
  }

  /**
   * Wraps a gzip-encoded entity so that readers get decompressed bytes; each getContent call wraps
   * a new GZIPInputStream around the underlying content.
   */
  private static final class GzipDecompressingEntity extends HttpEntityWrapper {

    public GzipDecompressingEntity(final HttpEntity entity) {
      super(entity);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
      InputStream wrappedin = wrappedEntity.getContent();
      return new GZIPInputStream(wrappedin);
    }

    @Override
    public long getContentLength() {
      return -1;
    }
  }

  /**
   * Adds Accept-Encoding only when absent, so it never duplicates the header the request builders
   * set.
   */
  private static final class GzipHttpRequestInterceptor implements HttpRequestInterceptor {
    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
      if (!request.containsHeader("Accept-Encoding")) {
        request.addHeader("Accept-Encoding", "gzip");
      }
    }
  }

  /**
   * Replaces the entity with a decompressing wrapper when any Content-Encoding element is "gzip"
   * (ignoring case), so callers always read plain JSON or bytes.
   */
  private static final class GzipHttpResponseInterceptor implements HttpResponseInterceptor {
    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
      HttpEntity entity = response.getEntity();
      Header header = entity.getContentEncoding();
      if (header != null) {
        HeaderElement[] codecs = header.getElements();
        for (HeaderElement codec : codecs) {
          if (codec.getName().equalsIgnoreCase("gzip")) {
            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
            return;
          }
        }
      }
    }
  }
}
