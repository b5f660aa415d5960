// Stand-in for the hound tracing client, which no registry serves: only what the filters call.
package com.ztesoft.zsmart.hound.client;

/**
 * Which side of a call an invocation records.
 */
public enum InvocationType {
    Client, Server
}
