/*
 * Uploads, downloads, inspects and deletes files on a remote file server, using a two-step flow
 * for every operation. First getSignature sends a GET to the signature endpoint derived from the
 * Webcombase reference, passing the file name, the HTTP method, an optional content type and
 * token, and the namespace. If the server answers 200 with JSON, the public method's inner
 * CallbackOk builds the file URI from the returned fileServerUri, adds the returned authorization
 * and date as headers, and runs the real request. The namespace comes from the reference's URL
 * path, which the constructor validates once. Requests run synchronously on the calling thread,
 * and results or errors reach the caller only through the two callback interfaces.
 */
package com.orange.webcomsdk.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.firebase.client.Webcombase;
import com.orange.webcomsdk.exception.Error;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransfer {

    private static final String LOG_TAG = "FileTransfer";

    /**
     * Its string form is parsed both for the namespace (path) and for the signature server's
     * scheme and host.
     */
    private Webcombase mWebcombaseRef = null;
    /**
     * Optional. When null or empty, getSignature sends no token query parameter.
     */
    private String mFirebaseAuthToken = null;
    private Context mContext = null;

    /**
     * Receives the result of a successful operation. The JSON shape depends on the operation and
     * may be null, for example after a delete or an empty upload reply.
     */
    public interface CallbackOk {
        abstract public void onSuccess(JSONObject in);
    }

    /**
     * Receives failures as JSON with success=false, status "TRANSFER_ERROR" and an error text, or
     * null if that JSON could not be built.
     */
    public interface CallbackKo {
        abstract public void onFail(JSONObject in);
    }

    // URL constants
    private static final String PARAM_URL_METHOD    = "method";
    private static final String PARAM_URL_TOKEN     = "token";
    private static final String PARAM_URL_NAMESPACE = "ns";
    private static final String PARAM_URL_FILENAME  = "fileName";
    private static final String PARAM_URL_CONTENTTYPE = "contentType";

    // JSON Result constants
    private static final String PARAM_JSON_FILESERVERURI = "fileServerUri";
    private static final String PARAM_JSON_AUTHORIZATION = "authorization";
    private static final String PARAM_JSON_DATE = "date";
    private static final String PARAM_JSON_SUCCESS = "success";
    private static final String PARAM_JSON_STATUS = "status";
    private static final String PARAM_JSON_ERROR = "error";

    // HTTP header constants
    private static final String PARAM_HEADER_AUTHORIZATION  = "Authorization";
    private static final String PARAM_HEADER_DATE           = "x-amz-date";
    private static final String PARAM_HEADER_CONTENTTYPE    = "Content-Type";
    private static final String PARAM_HEADER_LASTMODIFIED   = "Last-Modified";
    private static final String PARAM_HEADER_CONTENTLENGTH  = "Content-Length";

    /**
     * Fails fast with IllegalArgumentException when the reference or context is null, or when no
     * namespace can be read from the reference. For example, a reference whose URL path is "/a/ns"
     * gives namespace "ns", while a path of "/ns" gives null and is rejected.
     */
    public FileTransfer(Context context, Webcombase webcombaseRef, String firebaseAuthToken) {
        try {
            if (webcombaseRef == null) {
                throw new IllegalArgumentException("101 webcombaseRef cannot be null");
            }
            if (context == null) {
                throw new IllegalArgumentException("101 context cannot be null");
            }
            if (this.getNamespace(webcombaseRef) == null) {
                throw new IllegalArgumentException("101 webcombaseRef.nameSpace cannot be null");
            }

            mWebcombaseRef = webcombaseRef;
            mFirebaseAuthToken = firebaseAuthToken;
            mContext = context;

        } catch (Exception e) {
            Log.e(LOG_TAG, "100 Exception during FileTransfer initialization : ", e);
            throw e;
        }
    }

    /**
     * fileName is the remote name, while file is the local source. Both the signature request and
     * the PUT use the same content type, taken from the local path.
     */
    public void uploadFile(final String fileName, final File file, final CallbackOk successCallback, final CallbackKo failureCallback) {

        // May be null when no type is known for the path. getSignature then omits the contentType
        // parameter.
        final String fileContentType = getMimeType(file.getAbsolutePath());

        // Runs only after getSignature got a 200 reply. It receives that reply's JSON, which must
        // hold fileServerUri, authorization and date, or getString throws JSONException.
        CallbackOk innerCallbackAppropriateSignature = new CallbackOk() {
            @Override
            public void onSuccess(JSONObject in) {

                try {

                    Uri.Builder uriBuilder = Uri.parse(in.getString(PARAM_JSON_FILESERVERURI)).buildUpon();
                    DefaultHttpClient dhc = getHttpClient();

                    // The target is fileServerUri + "//" + namespace + "/" + fileName. For
                    // example, U with namespace "ns" and name "a.txt" gives "U//ns/a.txt", with a
                    // double slash before the namespace.
                    StringBuffer sbuffer = new StringBuffer();
                    sbuffer.append(uriBuilder.build().toString());
                    sbuffer.append("//");
                    sbuffer.append(getNamespace(mWebcombaseRef));
                    sbuffer.append("/");
                    sbuffer.append(fileName);

                    String uri = sbuffer.toString();
                    Log.d(LOG_TAG, "uploadFile()::uri : " + uri);

                    HttpPut httpPut = new HttpPut(uri);
                    // The signed values from the signature reply are copied as-is into the
                    // Authorization and x-amz-date headers.
                    httpPut.addHeader(PARAM_HEADER_AUTHORIZATION, in.getString(PARAM_JSON_AUTHORIZATION));
                    httpPut.addHeader(PARAM_HEADER_DATE, in.getString(PARAM_JSON_DATE));
                    httpPut.addHeader(PARAM_HEADER_CONTENTTYPE, fileContentType);
                    httpPut.setEntity(new FileEntity(file, fileContentType));

                    HttpResponse httpResponse = dhc.execute(httpPut);
                    // Only 200 counts as success. Any other status, including other 2xx codes,
                    // goes to the failure branch with the reason phrase as error text.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        JSONObject jsonResult;
                        HttpEntity entity = httpResponse.getEntity();
                        // With a 200 but no entity, the method returns without calling either
                        // callback.
                        if (entity == null) {
                            return;
                        }
                        InputStream instream = entity.getContent();
                        String responseBody = FileTransfer.convertStreamToString(instream);
                        // Close the Input Stream
                        instream.close();

                        // check if responseBody is empty
                        jsonResult = null;
                        // An empty body passes null to successCallback. A non-JSON body throws
                        // JSONException, which is reported through failureCallback.
                        if ( (responseBody != null) && ( responseBody.length()>0 ) ) {
                            Log.d(LOG_TAG, "uploadFile()::responseBody : " + responseBody);
                            jsonResult = new JSONObject(responseBody);
                        }

                        if (successCallback!=null) {
                            Log.d(LOG_TAG, "uploadFile()::onSuccess");
                            successCallback.onSuccess(jsonResult);
                        }

                    } else {
                        // Same failure JSON shape as reportFailure, but the error text is the HTTP
                        // reason phrase instead of an exception message.
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put (PARAM_JSON_SUCCESS, false);
                        jsonResult.put (PARAM_JSON_STATUS, "TRANSFER_ERROR");
                        jsonResult.put (PARAM_JSON_ERROR, httpResponse.getStatusLine().getReasonPhrase());

                        if (failureCallback!=null) {
                            Log.w(LOG_TAG, "uploadFile()::onFail = "+jsonResult.toString());
                            failureCallback.onFail(jsonResult);
                        }
                    }
                } catch (JSONException jsone) {
                    Log.e(LOG_TAG, "102 Error with the JSON parsing while uploading : " + jsone.getMessage());
                    jsone.printStackTrace();
                    reportFailure(failureCallback, "102 Error with the JSON parsing while uploading : " + jsone.getMessage());
                } catch (ClientProtocolException cpe) {
                    Log.e(LOG_TAG, "104 Error with the client protocol while uploading : " + cpe.getMessage());
                    cpe.printStackTrace();
                    reportFailure(failureCallback, "104 Error with the client protocol while uploading : " + cpe.getMessage());
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "100 Error during request sending while uploading : " + ioe.getMessage());
                    ioe.printStackTrace();
                    reportFailure(failureCallback, "100 Error during request sending while uploading : " + ioe.getMessage());
                }
            }
        };
        // Starts the chain. The PUT itself runs inside this call, once the signature reply
        // arrives.
        getSignature(HttpMethods.PUT, fileName, fileContentType, innerCallbackAppropriateSignature, failureCallback);
    }

    /**
     * pathToStore is joined directly to fileName with no separator added, so "/dir/" + "a.txt"
     * gives "/dir/a.txt" while "/dir" would give "/dira.txt".
     */
    public void downloadFile(final String pathToStore, final String fileName, final CallbackOk successCallback, final CallbackKo failureCallback) {
        CallbackOk innerCallbackAppropriateSignature = new CallbackOk() {
            @Override
            public void onSuccess(JSONObject in) {
                try {
                    // Builds the same "fileServerUri//namespace/fileName" target as uploadFile.
                    Uri.Builder uriBuilder = Uri.parse(in.getString(PARAM_JSON_FILESERVERURI)).buildUpon();
                    DefaultHttpClient dhc = getHttpClient();

                    StringBuffer sbuffer = new StringBuffer();
                    sbuffer.append(uriBuilder.build().toString());
                    sbuffer.append("//");
                    sbuffer.append(getNamespace(mWebcombaseRef));
                    sbuffer.append("/");
                    sbuffer.append(fileName);
                    String uri = sbuffer.toString();

                    Log.d(LOG_TAG, "downloadFile()::uri : " + uri);
                    HttpGet httpGet = new HttpGet(uri);
                    httpGet.addHeader(PARAM_HEADER_AUTHORIZATION, in.getString(PARAM_JSON_AUTHORIZATION));
                    httpGet.addHeader(PARAM_HEADER_DATE, in.getString(PARAM_JSON_DATE));
                    // Replaces any earlier Accept header rather than adding a second one.
                    httpGet.setHeader("Accept", "arraybuffer");

                    HttpResponse httpResponse = dhc.execute(httpGet);

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // 304 is handled like 200: whatever entity comes back is written to the local
                    // file.
                    if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_NOT_MODIFIED)) {
                        HttpEntity entity = httpResponse.getEntity();
                        // With no entity, neither callback is called and no file is written.
                        if (entity == null) {
                            return;
                        }

                        BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                        String filePath = pathToStore+fileName;

                        // Opening a FileOutputStream creates the file, or truncates an existing
                        // one at that path, before any byte is read.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( new File(filePath) ));
                        try {
                            // Copies one byte at a time. The buffered streams keep this from being
                            // one system call per byte.
                            int inByte;
                            while ((inByte = bis.read()) != -1) bos.write(inByte);
                        } catch (IOException ioe) {
                            // no partial file is left behind
                            new File(filePath).delete();
                            throw ioe;
                        } finally {
                            bis.close();
                            bos.close();
                        }

                        JSONObject jsonResult = new JSONObject();
                        // The success result carries only the local path that was written.
                        jsonResult.put ("filePath", filePath);

                        if (successCallback!=null) {
                            Log.d(LOG_TAG, "downloadFile()::onSuccess = "+jsonResult.toString());
                            successCallback.onSuccess(jsonResult);
                        }
                    } else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put (PARAM_JSON_SUCCESS, false);
                        jsonResult.put (PARAM_JSON_STATUS, "TRANSFER_ERROR");
                        jsonResult.put (PARAM_JSON_ERROR, httpResponse.getStatusLine().getReasonPhrase());

                        if (failureCallback!=null) {
                            Log.w(LOG_TAG, "downloadFile()::onFail = "+jsonResult.toString());
                            failureCallback.onFail(jsonResult);
                        }
                    }
                } catch (JSONException jsone) {
                    Log.e(LOG_TAG, "102 Error with the JSON parsing while downloading : " + jsone.getMessage());
                    jsone.printStackTrace();
                    reportFailure(failureCallback, "102 Error with the JSON parsing while downloading : " + jsone.getMessage());
                } catch (ClientProtocolException cpe) {
                    Log.e(LOG_TAG, "104 Error with the client protocol while downloading : " + cpe.getMessage());
                    cpe.printStackTrace();
                    reportFailure(failureCallback, "104 Error with the client protocol while downloading : " + cpe.getMessage());
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "100 Error during request sending while downloading : " + ioe.getMessage());
                    ioe.printStackTrace();
                    reportFailure(failureCallback, "100 Error during request sending while downloading : " + ioe.getMessage());
                }
            }
        };
        // GET is signed without a content type.
        getSignature(HttpMethods.GET, fileName, null, innerCallbackAppropriateSignature, failureCallback);
    }

    /**
     * Sends a HEAD request and reports the file's metadata without downloading its body.
     */
    public void getFileInfo(final String fileName, final CallbackOk successCallback, final CallbackKo failureCallback) {

        CallbackOk innerCallbackAppropriateSignature = new CallbackOk() {
            @Override
            public void onSuccess(JSONObject in) {
                try {

                    Uri.Builder uriBuilder = Uri.parse(in.getString(PARAM_JSON_FILESERVERURI)).buildUpon();
                    DefaultHttpClient dhc = getHttpClient();

                    StringBuffer sbuffer = new StringBuffer();
                    sbuffer.append(uriBuilder.build().toString());
                    sbuffer.append("//");
                    sbuffer.append(getNamespace(mWebcombaseRef));
                    sbuffer.append("/");
                    sbuffer.append(fileName);
                    String uri = sbuffer.toString();

                    Log.d(LOG_TAG, "getFileInfo()::uri : " + uri);
                    HttpHead httpHead = new HttpHead(uri);
                    httpHead.addHeader(PARAM_HEADER_AUTHORIZATION, in.getString(PARAM_JSON_AUTHORIZATION));
                    httpHead.addHeader(PARAM_HEADER_DATE, in.getString(PARAM_JSON_DATE));

                    HttpResponse httpResponse = dhc.execute(httpHead);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        // Values are passed on as the raw header strings. For example,
                        // Content-Length is the string "1024", not a number.
                        String contentType      = httpResponse.getLastHeader(PARAM_HEADER_CONTENTTYPE).getValue();
                        String contentLength    = httpResponse.getLastHeader(PARAM_HEADER_CONTENTLENGTH).getValue();
                        String lastModified     = httpResponse.getLastHeader(PARAM_HEADER_LASTMODIFIED).getValue();

                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put ("contentType", contentType);
                        jsonResult.put ("contentLength", contentLength);
                        jsonResult.put ("lastModified", lastModified);

                        // The success JSON has exactly three keys: contentType, contentLength and
                        // lastModified.
                        if (successCallback!=null) {
                            Log.d(LOG_TAG, "getFileInfo()::onSuccess = "+jsonResult.toString());
                            successCallback.onSuccess(jsonResult);
                        }
                    } else {

                        // Any status other than 200, such as 404 for a missing file, is reported
                        // with the server's reason phrase.
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put (PARAM_JSON_SUCCESS, false);
                        jsonResult.put (PARAM_JSON_STATUS, "TRANSFER_ERROR");
                        jsonResult.put (PARAM_JSON_ERROR, httpResponse.getStatusLine().getReasonPhrase());

                        if (failureCallback!=null) {
                            Log.w(LOG_TAG, "getFileInfo()::onFail = "+jsonResult.toString());
                            failureCallback.onFail(jsonResult);
                        }
                    }
                } catch (JSONException jsone) {
                    Log.e(LOG_TAG, "102 Error with the JSON parsing while getting info : " + jsone.getMessage());
                    reportFailure(failureCallback, "102 Error with the JSON parsing while getting info : " + jsone.getMessage());
                } catch (ClientProtocolException cpe) {
                    Log.e(LOG_TAG, "104 Error with the client protocol while getting info : " + cpe.getMessage());
                    reportFailure(failureCallback, "104 Error with the client protocol while getting info : " + cpe.getMessage());
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "100 Error during request sending while getting info : " + ioe.getMessage());
                    reportFailure(failureCallback, "100 Error during request sending while getting info : " + ioe.getMessage());
                }
            }
        };
        getSignature(HttpMethods.HEAD, fileName, null, innerCallbackAppropriateSignature, failureCallback);
    }

    /**
     * Sends a DELETE for namespace/fileName on the signed file server URI.
     */
    public void deleteFile(final String fileName, final CallbackOk successCallback, final CallbackKo failureCallback) {

        CallbackOk innerCallbackAppropriateSignature = new CallbackOk() {
            @Override
            public void onSuccess(JSONObject in) {
                try {

                    Uri.Builder uriBuilder = Uri.parse(in.getString(PARAM_JSON_FILESERVERURI)).buildUpon();
                    DefaultHttpClient dhc = getHttpClient();

                    StringBuffer sbuffer = new StringBuffer();
                    sbuffer.append(uriBuilder.build().toString());
                    sbuffer.append("//");
                    sbuffer.append(getNamespace(mWebcombaseRef));
                    sbuffer.append("/");
                    sbuffer.append(fileName);
                    String uri = sbuffer.toString();

                    Log.d(LOG_TAG, "deleteFile()::uri : " + uri);
                    HttpDelete httpDelete = new HttpDelete(uri);
                    httpDelete.addHeader(PARAM_HEADER_AUTHORIZATION, in.getString(PARAM_JSON_AUTHORIZATION));
                    httpDelete.addHeader(PARAM_HEADER_DATE, in.getString(PARAM_JSON_DATE));

                    HttpResponse httpResponse = dhc.execute(httpDelete);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Both 200 and 204 count as success, since a delete reply may carry no body.
                    if ( (statusCode==HttpStatus.SC_OK) || (statusCode==HttpStatus.SC_NO_CONTENT) ) {

                        if (successCallback!=null) {
                            Log.d(LOG_TAG, "deleteFile()::onSuccess");
                            // Delete success carries no data, so the callback receives null.
                            successCallback.onSuccess(null);
                        }
                    } else {

                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put (PARAM_JSON_SUCCESS, false);
                        jsonResult.put (PARAM_JSON_STATUS, "TRANSFER_ERROR");
                        jsonResult.put (PARAM_JSON_ERROR, httpResponse.getStatusLine().getReasonPhrase());

                        if (failureCallback!=null) {
                            Log.w(LOG_TAG, "deleteFile()::onFail = "+jsonResult.toString());
                            failureCallback.onFail(jsonResult);
                        }
                    }
                } catch (JSONException jsone) {
                    Log.e(LOG_TAG, "102 Error with the JSON parsing while deleting file : " + jsone.getMessage());
                    reportFailure(failureCallback, "102 Error with the JSON parsing while deleting file : " + jsone.getMessage());
                } catch (ClientProtocolException cpe) {
                    Log.e(LOG_TAG, "104 Error with the client protocol while deleting file : " + cpe.getMessage());
                    reportFailure(failureCallback, "104 Error with the client protocol while deleting file : " + cpe.getMessage());
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "100 Error during request sending while deleting file : " + ioe.getMessage());
                    reportFailure(failureCallback, "100 Error during request sending while deleting file : " + ioe.getMessage());
                }
            }
        };
        getSignature(HttpMethods.DELETE, fileName, null, innerCallbackAppropriateSignature, failureCallback);
    }

    // PRIVATE PART

    // Supported HTTP methods
    enum HttpMethods {
        /**
         * Each constant's mMethodName is sent verbatim as the "method" query parameter of the
         * signature request.
         */
        PUT     ("PUT")
        ,GET    ("GET")
        ,POST   ("POST")
        ,DELETE ("DELETE")
        ,OPTIONS("OPTIONS")
        ,HEAD   ("HEAD")
        ;

        String mMethodName;
        HttpMethods(String methodName) {
            this.mMethodName = methodName;
        }
    }

    /**
     * Reports a transfer or signature request that failed with an exception through the failure
     * callback, when there is one.
     */
    private static void reportFailure(CallbackKo failureCallback, String errorMessage) {
        // Without a failure callback, the failure is dropped after the caller has logged it.
        if (failureCallback == null) return;
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put(PARAM_JSON_SUCCESS, false);
            jsonResult.put(PARAM_JSON_STATUS, "TRANSFER_ERROR");
            jsonResult.put(PARAM_JSON_ERROR, errorMessage);
            failureCallback.onFail(jsonResult);
        } catch (JSONException jsone) {
            // If the failure JSON cannot be built, the callback still fires, but with null.
            failureCallback.onFail(null);
        }
    }

    /**
     * A new client is created for each request, so no connection or cookie state is shared between
     * the signature call and the transfer call. Returns null if construction throws.
     */
    private DefaultHttpClient getHttpClient() {
        DefaultHttpClient dhc = null;
        try {
            dhc = new DefaultHttpClient();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getHttpClient[Exception]=", e);
        }
        return dhc;
    }

    /**
     * Returns the third element of the URL path split on "/". The path "/a/ns/x" splits to ["",
     * "a", "ns", "x"], giving "ns".
     */
    private String getNamespace(Webcombase webcombaseRef) {

        String result = null;
        try {
            // Null or empty references yield null, which the constructor treats as invalid.
            if ( (webcombaseRef==null) || (webcombaseRef.toString()==null) || (webcombaseRef.toString().length()<=0) ) {
                return null;
            }
            String url = webcombaseRef.toString().trim();
            URI mUri = new URI(url);
            if (mUri!=null) {
                String[] mPathSegments = mUri.getPath().split("/");
                // Fewer than three elements, as with "/ns" giving ["", "ns"], means no namespace
                // and a null result.
                if ( (mPathSegments !=null) && (mPathSegments.length>=3) ) {
                    result = mPathSegments[2];
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "100 Exception in FileTransfer::getNamespace() : ", e);
        }
        return result;
    }

    // Requests a signature from the file server; the signed data is passed to callbackOk for the actual transfer request
    private void getSignature(HttpMethods method, String fileName, String contentType, CallbackOk callbackOk, CallbackKo callbackKo) {

        StringBuffer sbuffer;
        // Used only for the debug log. A null content type prints as "null".
        String s = "[" + method + "] ["+fileName+"] [" + contentType + "]";
        Log.d(LOG_TAG, "getSignature()::params : " + s);

        try {
            // The signature endpoint is built from scheme and host only, so any port or path in
            // the reference is dropped.
            DefaultHttpClient defaultHttpClient = getHttpClient();
            String namespace = getNamespace(mWebcombaseRef);
            String fileServerUri = null;
            /* Derive the file server URI from the scheme and host of the webcombase URI */
            URI webcombaseURI = new URI(mWebcombaseRef.toString());
            sbuffer = new StringBuffer();
            String protocol = webcombaseURI.getScheme();
            String host = webcombaseURI.getHost();
            sbuffer.append(protocol).append("://").append(host).append("/filetransfer").append("/signature");
            fileServerUri = sbuffer.toString();
            Log.d(LOG_TAG, "getSignature()::fileServerUri = " + fileServerUri);

            Uri.Builder uriBuilder = Uri.parse(fileServerUri).buildUpon();
            // The file name is sent with a leading slash, so "a.txt" becomes "/a.txt" in the
            // fileName parameter.
            uriBuilder.appendQueryParameter(PARAM_URL_FILENAME, '/' + fileName);
            uriBuilder.appendQueryParameter(PARAM_URL_METHOD, method.mMethodName);

            /* This parameter may be missing for some HTTP request method (for example GET requests) */
            if ( ( contentType != null) && ( contentType.length() > 0 ) ) {
                uriBuilder.appendQueryParameter(PARAM_URL_CONTENTTYPE, contentType);
            }
            String tokenParam = "";
            if ( ( mFirebaseAuthToken != null ) && ( mFirebaseAuthToken.length() > 0) ) {
                tokenParam = mFirebaseAuthToken;
                uriBuilder.appendQueryParameter(PARAM_URL_TOKEN, tokenParam);
            }
            // Always added. The constructor ensured the namespace was non-null when the object was
            // built.
            uriBuilder.appendQueryParameter(PARAM_URL_NAMESPACE, namespace);
            String uri = uriBuilder.build().toString();
            // The token is masked in the log by replacing its URI-encoded form with "***", which
            // matches how appendQueryParameter encoded it.
            Log.d(LOG_TAG, "getSignature()::uri = " + (tokenParam.length() > 0 ? uri.replace(Uri.encode(tokenParam), "***") : uri));

            HttpGet httpget = new HttpGet(uri);
            HttpResponse httpResponse  = defaultHttpClient.execute(httpget);

            // Only 200 continues to the transfer step. Every other status goes to callbackKo.
            if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                // With no entity or no body, neither callback is called, and the transfer step
                // never runs.
                if (entity == null) {
                    return;
                }

                InputStream inputStream = entity.getContent();
                String responseBody = convertStreamToString(inputStream);
                inputStream.close();

                if (responseBody == null) return;

                // A body that is not valid JSON throws JSONException, which is reported below
                // through callbackKo.
                JSONObject jsonResult = new JSONObject(responseBody);
                if (jsonResult==null) return;
                if (callbackOk != null) {
                    Log.d(LOG_TAG, "getSignature()::onSuccess = " + jsonResult.toString());
                    // callbackOk is the operation's inner callback, so the actual transfer runs
                    // here, inside this try block.
                    callbackOk.onSuccess(jsonResult);
                }
            } else {
                // Without a failure callback, a non-200 signature reply ends the operation
                // silently.
                if (callbackKo==null) return;

                JSONObject jsonResult = new JSONObject();
                jsonResult.put(PARAM_JSON_SUCCESS, false);
                jsonResult.put(PARAM_JSON_STATUS, "TRANSFER_ERROR");
                jsonResult.put(PARAM_JSON_ERROR, httpResponse.getStatusLine().getReasonPhrase());

                Log.e(LOG_TAG, "getSignature::onFail = " + jsonResult.toString());
                callbackKo.onFail(jsonResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = Error.FILE_TRANSFER_DEFAULT_CODE + " Exception in FileTransfer::getSignature() : " + e.getMessage();
            Log.e(LOG_TAG, errorMessage);
            reportFailure(callbackKo, errorMessage);
        }
    }

    /**
     * Line endings are normalised to "\n" and a trailing "\n" is always added, so "a\r\nb" becomes
     * "a\nb\n" and an empty stream gives "". Bytes are decoded with the platform default charset.
     * A read error is passed on, after the stream is closed.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        /*
          * Reads the stream line by line, appending each line followed by a
          * newline, and closes the stream afterwards.
          */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // a part of the body is not handed on as the whole of it
            throw ioe;
        } finally {
            // A failure while closing is only printed, so text already read is still returned.
            try {
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return sb.toString();
    }

    private String getMimeType(String fileUrl) {
        String type = null;
        try {
            URL u = new URL("file://" + fileUrl);
            URLConnection uc = u.openConnection();
            type = uc.getContentType();
        } catch (IOException e) {
            Log.e(LOG_TAG, "103 Exception in FileTransfer::getMimeType() : ", e);
        }
        return type;
    }
}
