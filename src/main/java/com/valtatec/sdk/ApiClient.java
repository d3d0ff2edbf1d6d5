package com.valtatec.sdk;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * All state is static, so init must run before any call: post needs the stored context and every
 * URL is signed with the stored secret.
 */
public class ApiClient {
  public static final String API_VERSION = "/v3/";
  public static String ClientID;
  private static String ClientSecret = null;
  public static Boolean bProduction = true;
  private static final String PROD_URL = "https://api.valtatec.nl";
  private static final String BETA_URL = "https://beta.valtatec.nl";
  private static final String TAG = "ApiClient";
  private static Context sContext;

  private static AsyncHttpClient client = new AsyncHttpClient();
  private static SyncHttpClient syncClient = new SyncHttpClient();

  // initialize the apiclient with clientid and clientsecret
  public static void init(String cid, String csec, Context context)
  {
    ClientID = cid;
    ClientSecret = csec;
    sContext = context;
  }

  // do a get call to the api at the specified url and with the specified params
  public static void get(String url, JSONObject params, AsyncHttpResponseHandler handler) {
    // Query parameters travel inside the signed URL, so no separate request params are passed.
    RequestParams reqParams = null;
    if(params == null) {
      params = new JSONObject();
    }

    // build the url
    String fullurl = buildUrl(url, params, null);
    
    Cos.log(TAG, "Calling API with "+fullurl);
    client.get(fullurl, reqParams, handler);
  }

  // make a post call to the api
  public static void post(String url, JSONObject params, Object postinfo, AsyncHttpResponseHandler handler) {
    // different method for building the url since we need to be able to sign the post as well.
    String fullurl = buildUrl(url, params, postinfo);

    try {

      StringEntity se = new StringEntity(postinfo.toString(), "UTF-8");
      se.setContentType("application/json");

      Cos.logD(TAG, "Posting API with "+fullurl+" and postinfo "+postinfo.toString());
      client.post(sContext, fullurl, null, se, "application/json", handler);
    } catch(Exception e) {
      handler.sendFailureMessage(0, null, null, e);
    }
  }

  // same as post, but using the synchronous client.
  public static void postsync(String url, JSONObject params, Object postinfo, AsyncHttpResponseHandler handler) {
    String fullurl = buildUrl(url, params, postinfo);

    try {
      StringEntity se = new StringEntity(postinfo.toString(), "UTF-8");
      se.setContentType("application/json");

      Cos.logD(TAG, "Posting API with "+fullurl+" and postinfo "+postinfo.toString());
      // SyncHttpClient blocks the calling thread until the handler has run.
      syncClient.post(sContext, fullurl, null, se, "application/json", handler);
    } catch(Exception e) {
      handler.onFailure(0, null, null, e);
    }
  }

  /**
   * Adds device and client to the caller's params object, then signs path plus query, with the
   * post body appended when given. The host is not signed, so switching between production and
   * beta leaves the signature unchanged.
   */
  private static String buildUrl(String endpoint, JSONObject params, Object postObject) {
    if(params == null) {
      params = new JSONObject();
    }
    try {
      String deviceid = Cos.getDeviceUUID();
      params.put("device", deviceid);
      params.put("client", ClientID);
    } catch(Exception e) {

    }
    String sig;
    String url = Cos.buildUrl(API_VERSION+endpoint, params);
    if(postObject == null) {
      sig = calcSignature(url);
    } else {
      // The signed body must equal the sent body; post and postsync both send postinfo.toString().
      sig = calcSignature(url + postObject.toString());
    }

    // Must yield the same path and query as the signed url above, or the signature no longer
    // matches.
    // The properties valtatec.prod.url and valtatec.beta.url point the SDK at another server.
    return (bProduction ? System.getProperty("valtatec.prod.url", PROD_URL) : System.getProperty("valtatec.beta.url", BETA_URL))
        +Cos.buildUrl(API_VERSION+endpoint, params)+"&signature="+sig;
  }
  private static String calcSignature(String url) {
    byte[] key = Base64.decode(ClientSecret, Base64.URL_SAFE);
    String type = "HmacSHA1";
    String sig = "";

    try {
      SecretKeySpec signingKey = new SecretKeySpec(key, type);
      Mac m = Mac.getInstance(type);
      m.init(signingKey);

      // URL-safe, unwrapped and unpadded, so the signature can be appended to the query without
      // escaping.
      sig = Base64.encodeToString(m.doFinal(url.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } catch(Exception e) {
    }
    return sig;
  }

  private static String getAbsoluteUrl(String relativeUrl) {
    return (bProduction ? PROD_URL : BETA_URL) + relativeUrl;
  }

}
