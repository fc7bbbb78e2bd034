// Stand-in for Capacitor's Android host (com.getcapacitor), which no registry here serves as a jar.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the web layer. */
public class JSArray extends JSONArray {
}
