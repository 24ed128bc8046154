/*
 * Checked exception, message only, declared by the client's calls.
 */
package com.ixlatec.util.drupal;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException(String msg) {
        super(msg);
    }
}
