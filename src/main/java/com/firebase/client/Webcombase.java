package com.firebase.client;

import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.RepoInfo;
import com.firebase.client.core.RepoManager;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.PriorityUtilities;
import com.firebase.client.utilities.ParsedUrl;
import com.firebase.client.utilities.PushIdGenerator;
import com.firebase.client.utilities.Validation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Webcombase represents a particular location in the database and can be used for
 * reading or writing data to that location.
 * <p>
 * You can write data by calling {@link #setValue setValue()}, {@link #updateChildren updateChildren()},
 * or {@link #push push()}.
 * <p>
 * See {@link com.firebase.client.Query} for details on constructing queries against this
 * location and listeners for these queries.
 */

public class Webcombase extends Query
{
    static final String TAG = "Webcombase";

    /**
     * Uses the given config instead of the default one. parseUrl returns null for a null, empty or
     * malformed URL, and a null parsedUrl throws NullPointerException here.
     */
    private Webcombase( ParsedUrl parsedUrl, Config config){

    	super(RepoManager.getRepo(config, parsedUrl.repoInfo), parsedUrl.path, QueryParams.DEFAULT_PARAMS);
    }

    /**
     * The repo is looked up with whatever getDefaultConfig() returns at construction time.
     */
    private Webcombase( ParsedUrl parsedUrl){
        super(RepoManager.getRepo(getDefaultConfig(), parsedUrl.repoInfo), parsedUrl.path, QueryParams.DEFAULT_PARAMS);
    }
    
    /**
     * Every instance shares this mapper. setValueInternal locks on it and builds a new one if
     * close() cleared it.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    
    /**
     * @param {String} URL to the root of your database
     */
    public Webcombase(String url) {
        this(parseUrl(url));
    }
    
    /**
     * Both fields are static, so this affects every instance. The repos of the dropped config are
     * interrupted, so that none stays connected out of reach of goOffline() and goOnline(). Later
     * writes build a new ObjectMapper, and getDefaultConfig() builds a new Config.
     */
    public void close(){
    	if (defaultConfig != null) {
    		RepoManager.interrupt(defaultConfig);
    	}
    	defaultConfig = null;
    	mapper = null;
    }

    /**
     * @param {Repo} Repo object associated with this location
     * @param {Path} Path to location within that repo
     */
    public Webcombase(Repo repo, Path path) {
        super(repo, path);
    }
    
    /**
     * @param {String} URL to the root of your database
     * @param {Config} configuration to use for the repo
     */
    Webcombase(String url, Config config) {
    	this(parseUrl(url), config);
    }

    /**
     * @return {Webcombase} A relative reference from this location
     * @param {String} pathString
     */
    public Webcombase child(String pathString) {
        // A reference at the root checks the path with the root validator; all other references
        // use the general one.
        if (path.isEmpty()) {
            Validation.validateRootPathString(pathString);
        } else {
            Validation.validatePathString(pathString);
        }
        Path childPath = path.child(pathString);
        return new Webcombase(repo, childPath);
    }

    /**
     * @return {Webcombase} A reference to a new child location with a generated name
     */
    public Webcombase push() {
        // The name is derived from the repo's server time. Nothing is written until a value is set
        // on the returned reference.
        String childName = PushIdGenerator.generatePushChildName(repo.getServerTime());
        return new Webcombase(repo, path.child(childName));
    }

    /**
     * Write data to this location, without priority.
     *
     * @param value The value to be stored at this location
     */
    public void setValue(Object value) {
        setValueInternal(value, PriorityUtilities.parsePriority(null), null);
    }

    /**
     * Write data and a priority to this location.
     *
     * @param value   The value to be stored at this location
     * @param priority The priority for the value
     */
    public void setValue(Object value, Object priority) {
        setValueInternal(value, PriorityUtilities.parsePriority(priority), null);
    }

    /**
     * Write data to this location, without priority, with a completion listener.
     *
     * @param value       The value to be stored at this location
     * @param listener A listener passed on to the repo for this write
     */
    public void setValue(Object value, Firebase.CompletionListener listener) {
        setValueInternal(value, PriorityUtilities.parsePriority(null), listener);
    }

    /**
     * Write data and a priority to this location, with a completion listener.
     *
     * @param value       The value to be stored at this location
     * @param priority The priority for the value
     * @param listener A listener passed on to the repo for this write
     */
    public void setValue(Object value, Object priority, Firebase.CompletionListener listener) {
        setValueInternal(value, PriorityUtilities.parsePriority(priority), listener);
    }

	/**
	 * Validation and conversion run on the caller's thread before scheduling. An invalid path or
	 * an unserializable value therefore throws here, not inside the repo task.
	 */
	private void setValueInternal(Object value, NodePriority priority, final Firebase.CompletionListener listener) {
    	
        // Round-trip the value through JSON to turn it into plain maps, lists and primitives
        final  Node node;  
        Validation.validateWritablePath(path);
        
        try{
	  		// read once, so that a close() meanwhile cannot leave it null here
	  		ObjectMapper lMapper = mapper;
	  		if (lMapper == null) {
	  			lMapper = new ObjectMapper();
	  			mapper = lMapper;
	  		}
	  		
		    // Locks on the mapper so that concurrent writers do not use it at the same time.
		    synchronized (lMapper) {
				// For example, a bean whose getAge() returns 3 becomes the map {age=3}. A null
				// value is written as "null" and reads back as null.
				String valueStr = lMapper.writeValueAsString(value);
				value = lMapper.readValue(valueStr, Object.class);
		    }
		    node = NodeUtilities.NodeFromJSON(value, priority);
        } catch (IOException e) {
            // Serialization failures reach the caller as an unchecked FirebaseException.
            throw new FirebaseException("Failed to parse to snapshot", e);
        }

        // The repo applies the write when it runs this task, using the node and listener captured
        // above.
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
            	repo.setValue(path, node, listener);
            }
        });
    }

    /**
     * Sets a priority for the data at this location.
     *
     * @param priority The priority to set at the specified location
     */
    public void setPriority(Object priority) {
        setPriorityInternal(PriorityUtilities.parsePriority(priority), null);
    }

    /**
     * Sets a priority for the data at this location, with a completion listener.
     *
     * @param priority The priority to set at the specified location
     * @param listener A listener passed on to the repo for this operation
     */
    public void setPriority(Object priority, final Firebase.CompletionListener listener) {
        setPriorityInternal(PriorityUtilities.parsePriority(priority), listener);
    }

    private void setPriorityInternal(final NodePriority priority, final Firebase.CompletionListener listener) {
        Validation.validateWritablePath(path);
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
            	repo.setPriority(path, priority, listener);
            }
        });
    }

    /**
     * Update the specific child keys to the specified values.
     *
     * @param {Map} children
     */
    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    /**
     * Update the specific child keys to the specified values, with a completion listener.
     *
     * @param children The paths to update, along with their values
     * @param listener   A listener passed on to the repo for this update
     */
	public void updateChildren(final Map<String, Object> children, final Firebase.CompletionListener listener) {
    	// Each value goes straight to NodeFromJSON, without the JSON round-trip that setValue
    	// uses. A null map throws NullPointerException here; an empty map still schedules an
    	// update.
    	Validation.validateWritablePath(path);
    	final  Map<String,Node> parsedUpdate = new HashMap<String, Node>(children.size());
        Iterator<Map.Entry<String, Object>> iter = children.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            parsedUpdate.put(entry.getKey(), NodeUtilities.NodeFromJSON(entry.getValue()));
        }
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
            	// The repo receives the original map as well as the parsed nodes.
            	repo.updateChildren(path, parsedUpdate, listener, children);
            }
        });
    }

    /**
     * Remove the data at this location. This is equivalent to calling
     * {@link #setValue(Object) setValue(null)}.
     */
    public void removeValue() {
        // null takes the same JSON round-trip as any other value.
        setValue(null);
    }

    /**
     * Remove the data at this location, with a completion listener.
     *
     * @param listener   Completion listener for this operation
     */
    public void removeValue(Firebase.CompletionListener listener) {
        setValue(null, listener);
    }

    /**
     * @return An OnDisconnect instance for this location
     */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }

    /**
     * Authenticates this client with the given credential.
     *
     * @param credential   An authentication credential
     * @param listener A listener to receive auth callbacks; must not be null
     */
    public void auth(final String credential, final Firebase.AuthListener listener) {
        // Checked before scheduling, so a missing listener fails on the caller's thread.
        if(listener == null) {
            throw new NullPointerException("listener must not be null");
        }

        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                repo.auth(credential, listener);
            }
        });
    }

    /**
     * Unauthenticates this client.
     */
    public void unauth() {
        unauth(null);
    }

    /**
     * Unauthenticates this client, with a completion listener.
     *
     * @param listener A listener passed on to the repo for this operation
     */
    public void unauth(final Firebase.CompletionListener listener) {
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                repo.unauth(listener);
            }
        });
    }

    /**
     * Runs a transaction at this location, firing local events.
     *
     * @see Transaction
     *
     * @param handler The callback to be used for the transaction
     */
    public void runTransaction(final Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    /**
     * Runs a transaction at this location.
     *
     * @see Transaction
     *
     * @param handler      The callback to be used for the transaction
     * @param fireLocalEvents whether local events are fired while the transaction runs
     */
    public void runTransaction(final Transaction.Handler handler, final boolean fireLocalEvents) {
        Validation.validateWritablePath(path);
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
            	repo.startTransaction(path, handler, fireLocalEvents);
            }
        });
    }

    /**
     * Interrupts the repos of the default config.
     *
     * @see #goOnline()
     */
    public static void goOffline() {
        // Uses getDefaultConfig(), so after close() this targets a newly created Config.
        RepoManager.interrupt(getDefaultConfig());
    }

    /**
     * Resumes the repos of the default config.
     */
    public static void goOnline() {
        RepoManager.resume(getDefaultConfig());
    }

    /**
     * @return {String} URL of this location
     */
    public String toString() {
    	// Builds the URL recursively from the root, creating one parent reference per level.
    	// URLEncoder does form encoding and turns spaces into "+", which becomes "%20" here. A
    	// name "a b" is written as "a%20b", while a literal "+" is already encoded as "%2B".
    	Webcombase parent = getParent();
        if (parent == null) {
            return repo.toString();
        } else {
            try {
                return parent.toString() + "/" + URLEncoder.encode(getName(), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new FirebaseException("Failed to URLEncode name: " + getName(), e);
            }
        }
    }

    /**
     * @return {Webcombase} A reference for the parent location, or null if called on the root
     */
    public Webcombase getParent() {
        Path parentPath = path.getParent();
        if (parentPath != null) {
            return new Webcombase(repo, parentPath);
        } else {
            return null;
        }
    }

    /**
     * @return {Webcombase} The root location of the current one
     */
    public Webcombase getRoot() {
        return new Webcombase(repo, new Path(""));
    }

    /**
     * @return {String} The key name for this location, or null at the root
     */
    public String getName() {
        if (path.isEmpty()) {
            return null;
        } else {
            return path.getBack();
        }
    }

    /**
     * @return {boolean} Checks two references for equality by their URLs
     */
    @Override
    public boolean equals(Object o) {
    	
        // Equality compares URLs, not object identity: repo.toString() plus the encoded path.
        if (o instanceof Webcombase) {
        	
            Webcombase other = (Webcombase)o;
            if(other.toString().equals(toString()))
            	return true;
            else
            	return false;
        } else {
            return false;
        }
    }

    /**
     * Derived from toString() like equals, so equal references have equal hashes.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    /**
     * @return {String} version of the client
     */
    public static String getSdkVersion() {
        return "1.0.12-SNAPSHOT";
    }

    void setHijackHash(final boolean hijackHash) {
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
            	repo.setHijackHash(hijackHash);
            }
        });
    }
    
    /**
     * Static default used by every reference built without an explicit config.
     */
    private static Config defaultConfig = new Config();
    
    public static Config getDefaultConfig() {
		if(defaultConfig == null){
			defaultConfig = new Config();
		}
        return defaultConfig;
    }

    /**
     * Replaces the static default only while the current one is not frozen.
     */
    public static void setDefaultConfig(Config config) {
        // The default config cannot be replaced once it is in use
        if (defaultConfig != null && defaultConfig.isFrozen()) {
            throw new FirebaseException("Modifications to Config objects must occur before they are in use");
        }
    	defaultConfig = config;        
    }
    
    // Expects URLs of the form scheme://host/base/<namespace>/<path...>
    private static ParsedUrl parseUrl(String url) {
    	// Returns null for a null or empty URL. Any exception is printed, and null is returned, so
    	// that no reference is built on a part of the URL.
    	ParsedUrl mParsedUrl =null;
		try{
	    	if(url!=null && url.length()>0)
	    	{
	    		url = url.trim();
		    	URI mUri = new URI(url);
		    	if(mUri!=null){
					mParsedUrl =new ParsedUrl();
					RepoInfo mRepoInfo=new RepoInfo();
					// Only https, in any letter case, marks the connection secure. Every other
					// scheme is treated as insecure.
					if(mUri.getScheme().compareToIgnoreCase("https") == 0 ){
						mRepoInfo.secure=true;				
					}else{
						mRepoInfo.secure=false;
					}
					String[] mPathSegments=mUri.getPath().split("/");
					// With fewer than three segments, the namespace and path stay unset.
					if(mPathSegments!=null && mPathSegments.length>=3){
		
						mRepoInfo.namespace=mPathSegments[2];
						String path="";
						for(int i=3;i<mPathSegments.length;i++)
							path+=mPathSegments[i]+"/";
						// With nothing after the namespace, the path is "/".
						if(path.length()==0)
							path="/";
						mParsedUrl.path=new Path(path);
					}
					if(mRepoInfo.secure)
						mRepoInfo.internalHost = mUri.getHost()+"/_wss";
					else
						mRepoInfo.internalHost = mUri.getHost()+"/_ws";
					mRepoInfo.host = mUri.getHost()+"/base/"+mRepoInfo.namespace;					
					mParsedUrl.repoInfo=mRepoInfo;
		    	}
	    	}
		}
		catch(Exception e){
			e.printStackTrace();			
			mParsedUrl = null;
		}
		return mParsedUrl;
    }

}
