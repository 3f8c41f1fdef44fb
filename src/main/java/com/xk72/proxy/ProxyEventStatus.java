/*
 * How an ended transaction finished; ProxyContext sets it on the event.
 */
package com.xk72.proxy;

public enum ProxyEventStatus {
   COMPLETE, EXCEPTION
}
