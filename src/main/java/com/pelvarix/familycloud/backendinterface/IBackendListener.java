package com.pelvarix.familycloud.backendinterface;

/**
 * Listens to a backend client (IBackendClient.addListener).
 */
public interface IBackendListener {
}
