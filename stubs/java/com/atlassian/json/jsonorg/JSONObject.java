// Stand-in for the host's JSON library: hands on to org.json.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
}
