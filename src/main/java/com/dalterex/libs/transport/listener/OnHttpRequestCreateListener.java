/*
 * Base for hooks that watch HTTP requests whose URL starts with one of a set of prefixes. match
 * tests a URL against that set. Subclasses implement three callbacks, for request creation,
 * response code and response body, each given an id, the URL and a thread name. An enable flag
 * turns matching off without clearing the prefixes.
 */
package com.dalterex.libs.transport.listener;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashSet;

abstract public class OnHttpRequestCreateListener {
    private boolean enable = true;
    //本类实例期望拦截的所有 url
    private Collection<String> hosts;
    /**
     * Copies the given prefixes into a new set and swaps it in, so later edits to the caller's
     * collection don't change matching and duplicates collapse. Null gives an empty set, and then
     * match always returns false.
     */
    public final void updateHosts(Collection<String> newHosts){
        Collection<String> hs = new HashSet<>();
        if(newHosts != null){
            hs.addAll(newHosts);
        }
        hosts = hs;
    }

    public final void cleanHosts(){
        hosts = new HashSet<>();
    }
    /**
     *
     * @param urls 期望拦截的所有 url
     */
    public OnHttpRequestCreateListener(Collection<String> urls){
        updateHosts(urls);
    }

    /**
     * 只有本类的enable标志是true，同时param以host列表中的某个host开头才返回true
     */
    public final boolean match(String param){
        // A disabled listener matches nothing, whatever prefixes it holds.
        if(!enable){
            return false;
        }
        for(String host: this.hosts){
            // This is a plain prefix test: the prefix "abc" matches "abcd" but not "xabc". A null
            // param throws NullPointerException when the set is not empty.
            if(param.startsWith(host)){
                return true;
            }
        }
        return false;
    }
    public final void setEnable(boolean enable){
        this.enable = enable;
    }
    public abstract void onRequestCreate(int id, String url, String threadName);
    public abstract void onResponseCode(int id, String url, String threadName, int responseCode, HttpURLConnection conn);
    public abstract void onResponseBody(int id, String url, String threadName, String rspBody);
}
